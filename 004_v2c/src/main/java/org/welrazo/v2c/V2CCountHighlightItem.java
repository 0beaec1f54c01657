/*
 * Holds one threshold entry of a count highlight together with its style, which is either a named
 * shared style or an inline anonymous one chosen by bSimple. Items are built from a settings
 * panel, from a packed property value, or copied for dialog editing, and getSaveValue writes them
 * back to the same packed keys the loading constructor reads.
 */
package org.welrazo.v2c;

/**
  * スレ一覧/スレ表示ディテールのハイライト項目のクラス。
**/
public class V2CCountHighlightItem implements V2CHighlightItem
{
	int nThreshold ;
	boolean bSimple ;
	String sStyleName ;
	V2CHighlightStyle vStyle ;
	V2CAnonHighlightStyle vAnonStyle ;
	String sLabel ;

	public V2CCountHighlightItem( int nThreshold , V2CHighlightSelectionPanel vSP )
	{
		this.nThreshold = nThreshold ;
		// bSimple is true when the panel does not use a named style; exactly one of vStyle or
		// vAnonStyle is set here.
		if( ! ( bSimple = ! vSP.getUseStyle() ) ){

			// スタイルをそのまま保存
			vStyle = vSP.getHighlightStyle() ;
			// 未選択の場合はデフォルトのスタイルを使う
			if( vStyle == null ) vStyle = V2CHighlightStyle.getDefault() ;
			sStyleName = vStyle.getName() ;
		}
		else{

			// 必ずstyleを作成しておく
			vAnonStyle = new V2CAnonHighlightStyle( vSP ) ;
		}
	}

	public V2CCountHighlightItem( V2CPackedPropValue vValue )
	{
		nThreshold = vValue.getInt( 'T' ) ;
		// Reads 'T' as the threshold, 'd' as the inline flag and, for named styles, 'N' as the
		// style name, which getSaveValue writes back.
		if( ! ( bSimple = vValue.getBoolean( 'd' ) ) ){

			sStyleName = vValue.getString( 'N' ) ;
			vStyle = V2CHighlightStyle.get( sStyleName ) ;
		}
		else{

			vAnonStyle = new V2CAnonHighlightStyle( vValue ) ;
		}
	}

	// 設定ダイアログ表示用
	public V2CCountHighlightItem( V2CCountHighlightItem vSrc )
	{
		nThreshold = vSrc.nThreshold ;
		bSimple = vSrc.bSimple ;
		sStyleName = vSrc.sStyleName ;
		// Style objects are shared with the source rather than copied; change assigns new ones
		// instead of modifying them.
		vStyle = vSrc.vStyle ;
		vAnonStyle = vSrc.vAnonStyle ;
		sLabel = vSrc.sLabel ;
	}

	public V2CHighlightStyle getStyle()
	{
		return bSimple ? (V2CHighlightStyle)vAnonStyle : vStyle ;
	}

	int getThreshold()
	{
		return nThreshold ;
	}

	void setThreshold( int nThreshold )
	{
		// sLabelは次回toString時に再生成させる
		this.nThreshold = nThreshold ;
		this.sLabel = null ;
	}

	void change( int nThreshold, V2CHighlightSelectionPanel vSP )
	{
		if( ! ( bSimple = ! vSP.getUseStyle() ) ){

			// スタイルをそのまま保存
			vStyle = vSP.getHighlightStyle() ;
			// 未選択の場合はデフォルトのスタイルを使う
			if( vStyle == null ) vStyle = V2CHighlightStyle.getDefault() ;
			sStyleName = vStyle.getName() ;
		}
		else{

			// 必ずstyleを作成しておく
			vAnonStyle = new V2CAnonHighlightStyle( vSP ) ;
		}

		// sLabel更新待ち用意
		setThreshold( nThreshold ) ;
	}

	V2CPackedPropValue getSaveValue()
	{
		V2CPackedPropValue vValue ;
		// Inline styles save their own packed value plus 'd'; named styles save only the name, and
		// both add the threshold under 'T'.
		if( bSimple ){

			vValue = vAnonStyle.getSaveValue() ;
			vValue.setBoolean( 'd' , true ) ;
		}
		else{

			vValue = new V2CPackedPropValue() ;
			vValue.setString( 'N' , sStyleName ) ;
		}

		// 閾値の記録
		vValue.setInt( 'T', nThreshold ) ;
		return vValue ;
	}

	// 表示用ラベル。初回呼び出し時に生成する
	public String toString()
	{
		if( sLabel == null ){

			// The label comes from the style's description and stays until setThreshold clears it.
			sLabel = getStyle().getDescription() ;
		}
		return sLabel ;
	}

}
