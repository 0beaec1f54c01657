/*
 * Keeps a threshold-to-style highlight list for each of three count types (thread speed, reference
 * count, ID count) and holds one shared instance per type, loaded lazily from the user property
 * under its key. A settings dialog edits a copy made by duplicate or by the dialog object itself.
 * postConfig then saves that copy, swaps it in as the shared instance and reports or repaints the
 * changes. Lookups go through getStyle, which picks the item with the highest threshold not above
 * the count and caches the results for small counts.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
  * コンパレータとして使用されることがある
  * 出現回数ハイライトクラス
**/
public class V2CCountHighlight implements Comparator
{
	// ハイライトの種類を示す定数
	private final static int THREADSPEED = 0 ;
	private final static int REFCOUNT = 1 ;
	private final static int IDCOUNT = 2 ;

	private final static int CACHE_SIZE = 10 ;

	private static V2CCountHighlight vThreadSpeedHighlight ;
	private static V2CCountHighlight vRefCountHighlight ;
	private static V2CCountHighlight vIDCountHighlight ;

	static {

		// デフォルト設定
		if( V2CApp.isFirstTime() ){

			V2CProperty prop = V2CApp.getUserProperty() ;

			prop.put( "ThreadView.RefCountHighlight",
				"d:F#ff0000\tT3" ) ;
			prop.put( "ThreadView.IDCountHighlight",
				"d:F#ff0000\tT5" ) ;
		}
	}

	// 設定ダイアログ用に複製を生成する
	static V2CCountHighlight duplicate( int nType )
	{
		V2CCountHighlight vHighlight ;
		switch( nType ){
		case THREADSPEED:
			vHighlight = getThreadSpeedHighlight(); break ;
		case REFCOUNT:
			vHighlight = getRefCountHighlight(); break ;
		case IDCOUNT:
			vHighlight = getIDCountHighlight(); break ;
		default:
			return null ;
		}
		return new V2CCountHighlight( vHighlight ) ;
	}

	private static V2CCountHighlight getThreadSpeedHighlight()
	{
		// Lazily built on first use; postConfig may later replace this reference with an edited
		// copy.
		if( vThreadSpeedHighlight == null )
			vThreadSpeedHighlight = new V2CCountHighlight(
				"ThreadList.ThreadSpeedHighlight" , THREADSPEED ) ;
		return vThreadSpeedHighlight ;
	}

	private static V2CCountHighlight getRefCountHighlight()
	{
		if( vRefCountHighlight == null )
			vRefCountHighlight = new V2CCountHighlight(
				"ThreadView.RefCountHighlight" , 0 ) ;
		return vRefCountHighlight ;
	}

	private static V2CCountHighlight getIDCountHighlight()
	{
		if( vIDCountHighlight == null )
			vIDCountHighlight = new V2CCountHighlight(
				"ThreadView.IDCountHighlight" , 1 ) ;
		return vIDCountHighlight ;
	}

	// ハイライトSP生成用関数
	static V2CCountHighlightSP createThreadSpeedHighlightSP()
	{
		return new V2CCountHighlightSP( THREADSPEED, "123456789.0" ,
			"スレ速度（勢い）のカラムを値によりハイライト表示します" ,
			false, null , false, null , false, null ) ;
	}

	static V2CCountHighlightSP createRefCountHighlightSP()
	{
		return new V2CCountHighlightSP( REFCOUNT, "0123456789" ,
			"レスが参照されている数によってレス番号をハイライト表示します" ,
			V2CThreadStyle.getShowRefCount(),"レス表示欄に被参照回数を表示" ,
			V2CAbstractThreadPanel.bHighlightReferredRes,
			"参照されたレス番号に下線",
			V2CAbstractThreadPanel.bHighlightResRef,
			"参照元のレスアンカーもハイライト") ;
	}

	static V2CCountHighlightSP createIDCountHighlightSP()
	{
		return new V2CCountHighlightSP( IDCOUNT, "abc+XYZ/012" ,
			"スレ内のID出現数によって\"ID:\"をハイライト表示します" ,
			V2CThreadStyle.getShowIDNum(),"レス表示欄にID出現回数を表示" ,
			V2CAbstractThreadPanel.bHighlightRepeatedID,
			"複数出現したID・補助情報に下線",
			V2CAbstractThreadPanel.bHighlightIDInRes,
			"レス本文中のIDもハイライト") ;
	}

	// 設定ダイアログ表示用関数
	static void setThreadSpeedHighlight(){

		setCountHighlight( THREADSPEED, "123456789.0" ,
			false, null , false, null, false, null ) ;
	}

	static void setRefCountHighlight(){

		setCountHighlight( REFCOUNT, "0123456789" ,
			V2CThreadStyle.getShowRefCount(),"レス表示欄に被参照回数を表示" ,
			V2CAbstractThreadPanel.bHighlightReferredRes,
			"参照されたレス番号に下線",
			V2CAbstractThreadPanel.bHighlightResRef,
			"参照元のレスアンカーもハイライト") ;

	}

	static void setIDCountHighlight(){

		setCountHighlight( IDCOUNT, "abc+XYZ/012" ,
			V2CThreadStyle.getShowIDNum(),"レス表示欄にID出現回数を表示" ,
			V2CAbstractThreadPanel.bHighlightRepeatedID,
			"複数出現したID・補助情報に下線",
			V2CAbstractThreadPanel.bHighlightIDInRes,
			"レス本文中のIDもハイライト" ) ;
	}

	static void setCountHighlight( int nType, String sFigure,
		boolean bShowCountFlag,String sShowCountTitle,
		boolean bUnderlineFlag,String sUnderlineTitle,
		boolean bBodyFlag,String sBodyTitle
		){

		V2CCountHighlightSP vSP = new V2CCountHighlightSP(
			nType, sFigure, null,
			bShowCountFlag, sShowCountTitle,
			bUnderlineFlag, sUnderlineTitle,
			bBodyFlag, sBodyTitle ) ;

		if( vSP.showDialog() == false ) return ;

		// 設定内容を登録する
		postConfig( vSP, true ) ;
	}

	// 設定内容を登録する
	// 戻り値: 変更内容を示すビットの論理和
	static int postConfig( V2CCountHighlightSP vSP, boolean bRepaintNow )
	{
		V2CCountHighlight vCH = vSP.getCountHighlight() ;
		int nCountType = vSP.getCountHighlightIndex() ;
		int nReturnCode = 0 ;

		// ハイライトの内容そのものの変更
		if( vCH.bChanged ){
			// saveItems also clears bCached on the copy, so its style cache is rebuilt under the
			// new items once it becomes the shared instance.
			vCH.saveItems() ;
			switch( nCountType )
			{
			case THREADSPEED:
				vThreadSpeedHighlight = vCH ;
				break ;
			case REFCOUNT:
				vRefCountHighlight = vCH ;
				break ;
			case IDCOUNT:
				vIDCountHighlight = vCH ;
				break ;
			}

			// ハイライトの設定が変更されたことを記録
			nReturnCode |= 1 ;
		}// ハイライトの設定が変更されたときここまで

		// ハイライト以外の見た目の変更
		if( nCountType == REFCOUNT ){

			// 被参照回数表示欄(有無/下線)と参照元レスアンカーハイライト(有無)
			// のどれかの変更
			nReturnCode |=	V2CThreadStyle.setShowRefCount(
				( vSP.getShowCount() ), false ) |
				V2CAbstractThreadPanel.setHighlightReferredRes(
				( vSP.getUnderline() ), ( vSP.getHighlightInRes() ) ) ;
		}
		else if( nCountType == IDCOUNT ){

			// ID出現回数表示欄(有無/下線)とID出現レス本文ハイライト(有無)
			// のどれかの変更
			nReturnCode |=	V2CThreadStyle.setShowIDNum(
				( vSP.getShowCount() ), false ) |
				V2CAbstractThreadPanel.setHighlightRepeatedID(
				( vSP.getUnderline() ), ( vSP.getHighlightInRes() ) ) ;
		}

		// リペイントまたは変更要求
		if( bRepaintNow ){
			if( nCountType == THREADSPEED ){

				// The thread list is repainted only when something changed, whereas thread views
				// always receive the code, even 0.
				if( nReturnCode > 0 ){
					V2CMain.getTablePane().repaintActivePanel() ;
				}
			}
			else{

				V2CThreadPanel.requestChange( nReturnCode ) ;
			}
		}

		// 変化が合ったことを返す
		return nReturnCode ;
	}

	// スレ勢いハイライトに設定されているスタイルを返す
	static V2CHighlightStyle getThreadSpeedHilightStyle( float fBPH )
	{
		// The fractional speed is truncated toward zero before the threshold lookup, so 2.9 is
		// looked up as 2.
		return getThreadSpeedHighlight().getStyle( (int)fBPH ) ;
	}

	// レスアンカーハイライトに設定されているスタイルを返す
	static V2CHighlightStyle getRefHilightStyle( int nCount )
	{
		return getRefCountHighlight().getStyle( nCount ) ;
	}

	// ID出現回数ハイライトに設定されているスタイルを返す
	static V2CHighlightStyle getIDHilightStyle( int nIDNum )
	{
		return getIDCountHighlight().getStyle( nIDNum ) ;
	}

	/**
		これ以降は非スタティックメソッドな世界
	**/

	private final String sSaveKey ;
	/**
	 * Kept sorted by strictly ascending thresholds; add, change and the property constructor all
	 * keep this order, and getStyle0 depends on it.
	 */
	V2CCountHighlightItem[] vlItems ;
	/**
	 * True once vlStyleCache holds styles for counts 0 to CACHE_SIZE-1; only saveItems resets it.
	 */
	boolean bCached ;
	/**
	 * Set by add, remove and change; tells saveItems and postConfig that the items must be
	 * written.
	 */
	boolean bChanged ;
	final int nMinimumThreshold ; // 最小しきい値
	final V2CHighlightStyle[] vlStyleCache = new V2CHighlightStyle[ CACHE_SIZE ] ;

	public V2CCountHighlight( String sSaveKey , int nMinimumThreshold )
	{
		this.nMinimumThreshold = nMinimumThreshold ;
		this.sSaveKey = sSaveKey ;

		V2CProperty prop = V2CApp.getUserProperty() ;
		// Each packed value becomes one item; a missing key gives an empty list.
		V2CPackedPropValue[] vlValue = prop.getPackedValueArray( sSaveKey ) ;

		if( vlValue == null ){

			vlItems = new V2CCountHighlightItem[0] ;
			return ;
		}

		int nLastThreshold = -1 ;

		int nLen = vlValue.length ;
		int nPos ;

		ArrayList vTemp = new ArrayList() ;
		for( nPos = 0 ; nPos < nLen ; nPos++ ){

			V2CCountHighlightItem vItem =
				new V2CCountHighlightItem( vlValue[ nPos ] ) ;

			int nThreshold = vItem.nThreshold ;

			// しきい値が昇順になっている項目だけを採用する
			if( nThreshold >= 0 && nThreshold > nLastThreshold ){

				nLastThreshold = nThreshold ;
				vTemp.add( vItem ) ;
			}
		}

		if( ( nLen = vTemp.size() ) > 0 ){

			vlItems = (V2CCountHighlightItem[])
				(V2CCountHighlightItem[])vTemp.toArray(
					new V2CCountHighlightItem[nLen] ) ;
		}
		else{

			vlItems = new V2CCountHighlightItem[0] ;
		}
	}

	// 設定ダイアログ表示用
	public V2CCountHighlight( V2CCountHighlight vHighlight )
	{
		sSaveKey = vHighlight.sSaveKey ;
		this.nMinimumThreshold = vHighlight.nMinimumThreshold ;

		V2CCountHighlightItem[] vOrigItems = vHighlight.vlItems ;
		// Items are copied one by one, so edits to the copy's array and items leave the original
		// alone. bCached starts false, so the copy builds its own cache.
		int nLen = vOrigItems.length ;
		V2CCountHighlightItem[] vDupeItems = new V2CCountHighlightItem[nLen] ;
		for( int i = 0 ; i < nLen ; i++ ){
			vDupeItems[i] = new V2CCountHighlightItem( vOrigItems[i] ) ;
		}
		vlItems = vDupeItems ;
	}

	V2CHighlightStyle getStyle( int nCount )
	{
		// Counts below CACHE_SIZE are served from the cache, which is filled all at once on the
		// first such call; larger counts are computed every time.
		if( nCount < CACHE_SIZE ){

			if( bCached == false ){

				bCached = true ;
				for( int i = 0 ; i < CACHE_SIZE ; i++ ){

					vlStyleCache[i] = getStyle0( i ) ;
				}
			}
			return vlStyleCache[nCount] ;
		}
		return getStyle0( nCount ) ;
	}

	private V2CHighlightStyle getStyle0( int nCount )
	{
		V2CCountHighlightItem[] vlItems = this.vlItems ;
		int nPos = vlItems.length ;
		V2CCountHighlightItem vItem ;
		// Scans from the highest threshold down and returns the first item whose threshold is at
		// or below the count. Example: thresholds 3 and 5 give the threshold-3 style for a count
		// of 4 and null for a count of 2.
		while( ( --nPos ) >= 0 ){

			vItem = vlItems[ nPos ] ;
			if( nCount >= vItem.nThreshold ){

				return vItem.getStyle() ;
			}
		}

		return null ;
	}

	int size()
	{
		return vlItems.length ;
	}

	V2CCountHighlightItem get( int nPos )
	{
		// ArrayIndexOutOfBoundsException....ではなくnullを返す
		return ( nPos < vlItems.length ) ? vlItems[ nPos ] : null ;
	}

	int add( int nThreshold , V2CHighlightSelectionPanel vSP )
	{
		// Returns -1 for a negative threshold or a duplicate; the duplicate case also shows an
		// error message.
		if( nThreshold < 0 ) return -1 ;

		int i ;
		int nLen = vlItems.length ;
		int nInsertPos = nLen ;
		int nHighlightThreshold ;

		// Stops at the first threshold greater than the new one, keeping the order. Example:
		// adding 4 to [3,5] inserts it at 1, giving [3,4,5].
		for( i = 0 ; i < nLen ; i++ ){
			nHighlightThreshold = vlItems[i].nThreshold ;
			if( nThreshold == nHighlightThreshold ){

				V2CSwingUtil.showErrorMessage( "しきい値が重複しています。" ) ;
				return -1 ;
			}
			else if( nThreshold < nHighlightThreshold ){

				nInsertPos = i ;
				break ;
			}
		}

		// 一時的に配列を再生成
		V2CCountHighlightItem[] vTempItem =
			new V2CCountHighlightItem[nLen+1] ;
		if( nInsertPos > 0 ){
			System.arraycopy( vlItems, 0, vTempItem, 0, nInsertPos ) ;
		}
		vTempItem[nInsertPos] = new V2CCountHighlightItem( nThreshold , vSP ) ;
		if( nInsertPos < nLen ){
			System.arraycopy( vlItems, nInsertPos,
				vTempItem, nInsertPos+1, nLen - nInsertPos ) ;
		}

		vlItems = vTempItem ;
		bChanged = true ;

		// 追加した位置を返す
		return nInsertPos ;
	}

	boolean remove( int nItemPos )
	{
		int nLen = vlItems.length ;
		// Returns false without changing anything when the position is out of range.
		if( nItemPos < 0 || nItemPos >= nLen ){

			return false ;
		}

		// 一時的に配列を再生成
		V2CCountHighlightItem[] vTempItem =
			new V2CCountHighlightItem[ nLen-1 ] ;
		if( nItemPos > 0 ){
			System.arraycopy( vlItems, 0, vTempItem, 0, nItemPos ) ;
		}
		if( nItemPos+1 < nLen ){
			System.arraycopy( vlItems, nItemPos+1,
				vTempItem, nItemPos, nLen - nItemPos - 1 ) ;
		}

		vlItems = vTempItem ;
		bChanged = true ;
		return true ;
	}

	boolean change( int nItemPos, int nThreshold, V2CHighlightSelectionPanel vSP )
	{
		int nCnt = vlItems.length ;
		if( nItemPos < 0 || nItemPos >= nCnt ){

			return false ;
		}

		// A negative threshold keeps the item's current threshold and updates only its style; a
		// duplicate check skips the item itself.
		if( nThreshold >= 0 ){

			for( int i = 0 ; i < nCnt ; i++ ){
				if( i == nItemPos ) continue ;
				if( nThreshold == vlItems[i].nThreshold ){

					V2CSwingUtil.showErrorMessage( "しきい値が重複しています。" ) ;
					return false ;
				}
			}
		}
		else{

			nThreshold = vlItems[nItemPos].nThreshold ;
		}

		vlItems[nItemPos].change( nThreshold, vSP ) ;
		// Sorting restores ascending order after a threshold change, so the item may move away
		// from nItemPos.
		Arrays.sort( vlItems, this ) ; // use this.compare
		bChanged = true ;
		return true ;
	}

	void saveItems()
	{
		// The cache is invalidated even when nothing changed, so the next getStyle rebuilds it.
		bCached = false ;
		if( bChanged == false ) return ;

		bChanged = false ;
		ArrayList vTemp = new ArrayList() ;

		V2CCountHighlightItem[] vlItems = this.vlItems ;
		V2CCountHighlightItem vItem ;
		V2CPackedPropValue vValue ;
		int nLen = vlItems.length ;
		for( int i = 0 ; i < nLen ; i++ ){
			vItem = vlItems[i] ;
			vValue = vItem.getSaveValue() ;
			if( vValue != null ){
				vTemp.add( vValue ) ;
			}
		}

		V2CProperty prop = V2CApp.getUserProperty() ;

		// An empty list removes the key, so the next load yields no items.
		if( ( nLen = vTemp.size() ) > 0 ){

			prop.putPackedValueArray( sSaveKey,
				(V2CPackedPropValue[])(V2CPackedPropValue[])vTemp.toArray(
					new V2CPackedPropValue[nLen]) ) ;
		}
		else{

			prop.remove( sSaveKey ) ;
		}
	}

	int getMinimumThreshold()
	{
		return nMinimumThreshold ;
	}

	public int compare( Object v1 , Object v2 )
	{
		// Orders items by ascending threshold for Arrays.sort in change.
		return ((V2CCountHighlightItem)v1).nThreshold -
			((V2CCountHighlightItem)v2).nThreshold ;
	}

}
