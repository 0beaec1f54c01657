/*
 * Keeps settings in a HashMap that is loaded from "key=value" text files and written back to them.
 * String keys hold persistent string values, any other key holds transient objects that are never
 * written, and the null key holds an optional signature line. Lookups through get fall back along
 * the chain of parent owners' properties. put and remove mark the map as changed, set a save time
 * ten seconds ahead and register with V2CApp; doSaveState then writes the file. For ".txt" files a
 * save goes to a "_new" file that is then renamed, and restore recovers a leftover "_new" file
 * when the main file is missing.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 ハッシュテーブルを利用し、永続化を実装した全体設定や板単位の設定のためのクラス
*/
public class V2CProperty implements V2CPersistentState {

	/**
	 * Fallback for getColor(String) when the key is missing or cannot be parsed.
	 */
	static Color cDefaultColor = Color.GRAY;
	/**
	 * Owner and parent owner: the parent's property supplies inherited values, and both supply the
	 * level strings.
	 */
	V2CPropertyOwner vpOwner;
	V2CPropertyOwner vpoParent;
	/**
	 * Raw map mixing String keys and values (persistent), non-String keys (transient) and a null
	 * key (signature line).
	 */
	private final HashMap hmProperties = new HashMap();

	File fFile;
	/**
	 * sFileName and fParentFolder are set only by the system constructor, or for a ".txt" file
	 * that has a parent folder; only then are the _new/_old files used.
	 */
	String sFileName, sCharset;
	File fParentFolder;
	boolean bSystem;
	boolean bReadOnly;
	volatile boolean bChanged;

	/**
	 * Ten seconds after the latest put or remove that changed something.
	 */
	long lSaveRequestTime;

	static V2CProperty createSettingTxtProperty( File fFile, V2CBoardItem iParent, String sCharset ) {
		// Uses the board directory as the signature, so a first line starting with that text plus
		// '@' and containing no '=' is kept under the null key.
		return new V2CProperty( fFile, iParent, null, sCharset, iParent.getBoardDir() );
	}

	public V2CProperty( boolean bReadOnly ) {
		this.bReadOnly = bReadOnly;
	}

	public V2CProperty( String sPropString ) {
		// A null or empty string leaves the map empty; with no file set, nothing is ever written.
		if ( sPropString == null || sPropString.length() <= 0 ) return;
		restore( new BufferedReader( new StringReader( sPropString ) ) );
	}

	// Create the System Property
	public V2CProperty( final String sFileName, V2CPropertyOwner vpOwner ) {
		this.vpOwner = vpOwner;
		this.sFileName = sFileName;
		this.fParentFolder = V2CLocalFileHandler.getV2CDir();
		this.fFile = V2CLocalFileHandler.getUserConfigFile( sFileName );
		sCharset = "UTF-8";
		bSystem = true;
		// System settings read the bundled config first and then the user file, so user values
		// overwrite defaults that have the same key.
		restore( (String)null );
	}

	public V2CProperty( File fFile ) {
		this( fFile, null, null, "UTF-8", null );
	}

	public V2CProperty( File fFile, V2CPropertyOwner vpOwner, V2CPropertyOwner vpoParent ) {
		this( fFile, vpOwner, vpoParent, "UTF-8", null );
	}

	public V2CProperty( File fFile, V2CPropertyOwner vpOwner, V2CPropertyOwner vpoParent, String sCharset ) {
		this( fFile, vpOwner, vpoParent, sCharset, null );
	}

	private V2CProperty( File fFile, V2CPropertyOwner vpOwner, V2CPropertyOwner vpoParent, String sCharset, String sSignature ) {
		this.vpOwner = vpOwner;
		this.vpoParent = vpoParent;
		// Without a file there is nothing to load and doSaveState has nowhere to write.
		if ( fFile == null ) return;
		this.fFile = fFile;
		String sFileName = fFile.getName();
		if ( sFileName != null && sFileName.endsWith( ".txt" ) ) {
			File fFileParent = fFile.getParentFile();
			if ( fFileParent != null ) {
				this.sFileName = sFileName; this.fParentFolder = fFileParent;
			}
		}
		this.sCharset = sCharset;
		restore( sSignature );
	}

	HashMap createMap() {
		return new HashMap( hmProperties );
	}

	/**
	 * Inserts the suffix before the last four characters, for example "setting.txt" becomes
	 * "setting_new.txt" or "setting_old.txt"; names of four characters or fewer give null.
	 */
	private String getNewFileName( boolean bNew ) {
		String sFileName = this.sFileName;
		if ( sFileName == null ) return null;
		int nFileNameLength = sFileName.length();
		if ( nFileNameLength <= 4 ) return null;
		return new StringBuffer()
			.append( sFileName.substring( 0,nFileNameLength - 4 ) )
			.append( bNew ? "_new" : "_old" )
			.append( sFileName.substring( nFileNameLength - 4 ) )
			.toString();
	}

	private void restore( String sSignature ) {
		BufferedReader brIn = null;
		if ( sFileName != null ) {
			if ( bSystem ) {
				brIn = V2CLocalFileHandler.getConfigReader( sFileName );
				if ( brIn != null ) restore( brIn );
			}
			File fFile = this.fFile;
			if ( !fFile.exists() ) { // 保存途中の _new が残っていればそれを使う
				String sNewFileName = getNewFileName( true );
				if ( sNewFileName != null ) {
					File fNew = new File( fParentFolder,sNewFileName );
					if ( fNew.exists() ) fNew.renameTo( fFile );
				}
			}
			restore( V2CLocalFileHandler.getBufferedReader( fFile,sCharset ),sSignature );
		} else if ( fFile != null )
			restore( V2CLocalFileHandler.getBufferedReader( fFile,sCharset ),sSignature );
	}

	/**
	 * The flag is cleared before writing; because put and remove are synchronized too, they cannot
	 * change the map during the save.
	 */
	public synchronized void doSaveState() {
		if ( !bChanged ) return;
		bChanged = false;
		File fFile = this.fFile;
		if ( fFile != null ) {
			// 保存すべき値がなければファイルを削除する
			boolean bContainsStringKey = false;
			Iterator it = hmProperties.keySet().iterator();
			while ( it.hasNext() ) {
				Object oKey = it.next();
				if ( oKey instanceof String && hmProperties.get( oKey ) instanceof String ) {
					bContainsStringKey = true;
					break;
				}
			}
			if ( !bContainsStringKey ) {
				fFile.delete();
				return;
			}
		}
		File fSave = null;
		String sFileName = this.sFileName;
		BufferedWriter bwOut = null;
		// If a stale _new file cannot be deleted, fSave stays null and the main file is
		// overwritten directly.
		if ( sFileName != null ) {
			String sNewFileName = getNewFileName( true );
			if ( sNewFileName != null ) {
				File fNew = new File( this.fParentFolder,sNewFileName );
				if ( fNew.exists() ) fNew.delete();
				if ( !fNew.exists() ) fSave = fNew;
			}
			bwOut = V2CLocalFileHandler.getBufferedWriter( ( fSave != null ) ? fSave : fFile,false,sCharset );
		} else if ( fFile != null )
			bwOut = V2CLocalFileHandler.getBufferedWriter( fFile,false,sCharset );
		if ( bwOut != null ) save( bwOut );
		// Swap: the current file becomes _old for system settings (or is deleted if an old _old
		// cannot be removed), or is simply deleted otherwise; then _new takes its name.
		if ( fSave != null ) {
			String sOldFileName = getNewFileName( false );
			File fOld = new File( this.fParentFolder,sOldFileName );
			if ( bSystem ) { // システム設定は直前のファイルを _old として残す
				if ( fOld.exists() ) fOld.delete();
				if ( fOld.exists() ) fFile.delete();
				else fFile.renameTo( fOld );
			} else fFile.delete(); // 個別設定は _old を残さない
			fSave.renameTo( fFile );
		}
	}

	String get( String sKey, String sDefValue ) {
		String sResult = get( sKey );
		return sResult != null ? sResult : sDefValue;
	}

	/**
	 * Missing keys are looked up recursively in the parent chain, except keys ending in ':', which
	 * are local only.
	 */
	synchronized String get( String sKey ) {
		String sRet = (String)hmProperties.get( sKey );
		if ( sRet == null &&
			vpoParent != null && sKey.charAt( sKey.length() - 1 ) != ':'
		) sRet = vpoParent.getProperty().get( sKey );
		return sRet;
	}

	synchronized String getLocal( String sKey ) {
		return (String)hmProperties.get( sKey );
	}

	/**
	 * Clears transient entries and the signature too; bChanged is cleared so that a pending save
	 * returns early instead of recreating the file.
	 */
	synchronized void delete() {
		bChanged = false;
		hmProperties.clear(); // default parents no delete
		if ( fFile != null ) fFile.delete();
	}

	synchronized int size() {
		return hmProperties.size();
	}

	synchronized void clear() {
		hmProperties.clear(); // default parents no delete
	}

	// その値が 0 のときは存在しないという見なし
	int getIntInRangeIfExists( String sKey, int nLow, int nHigh ) {
		int nInt = getInt( sKey,0 );
		return nInt != 0 ? V2CMiscUtil.restrictRange( nLow, nInt, nHigh ) : 0;
	}

	// 不正な数字のときは既定を返す
	int getIntInRangeIfExists( String sKey, int nDefValue, int nLow, int nHigh ) {
		// Integer.MIN_VALUE serves as the "absent" marker, so a stored value equal to it also
		// yields nDefValue.
		int nReadValue = getInt( sKey,Integer.MIN_VALUE );
		return nReadValue != Integer.MIN_VALUE ? V2CMiscUtil.restrictRange( nLow, nReadValue, nHigh ) : nDefValue;
	}

	int getIntInRange( String sKey, int nLow, int nHigh ) {
		return V2CMiscUtil.restrictRange( nLow, getInt( sKey,0 ), nHigh );
	}

	int getInt( String sKey ) {
		return getInt( sKey, 0 );
	}

	int getInt( String sKey, int nDefValue ) {
		String sValue = get( sKey );
		return ( sValue != null ) ? V2CMiscUtil.parseInt( sValue,nDefValue ) : nDefValue;
	}

	long getLong( String sKey ) {
		return getLong( sKey, 0 );
	}

	long getLong( String sKey, long lDefValue ) {
		String sValue = get( sKey );
		if ( sValue != null )
			return V2CMiscUtil.parseLong( sValue,lDefValue );
		return lDefValue;
	}

	float getFloat( String sKey ) {
		return getFloat( sKey, 0 );
	}

	/**
	 * A value that cannot be parsed yields the default.
	 */
	float getFloat( String sKey, float fDefValue ) {
		float fRet = fDefValue;
		String sValue = get( sKey );
		if ( sValue != null )
			try { fRet = Float.parseFloat( sValue ); }
			catch ( NumberFormatException nfex ) {}
		return fRet;
	}

	boolean getBoolean( String sKey ) {
		return getBoolean( sKey,false );
	}

	/**
	 * A stored value other than "true" (case-insensitive) yields false, not the default: with
	 * "yes" and default true, the result is false.
	 */
	boolean getBoolean( String sKey, boolean bDefValue ) {
		boolean bRet = bDefValue;
		String sValue = get( sKey );
		if ( sValue != null ) bRet = Boolean.valueOf( sValue ).booleanValue();
		return bRet;
	}

	V2CPackedPropValue getPackedValue( String sKey ) {
		return getPackedValue( sKey,'\0' );
	}

	V2CPackedPropValue getPackedValue( String sKey, char cFirstDelim ) {
		String sValue = get( sKey );
		return ( sValue != null ) ? new V2CPackedPropValue( sValue,cFirstDelim ) : null;
	}

	V2CPackedPropValue[] getPackedValueArray( String sKey ) {
		return getPackedValueArray( sKey,'\0' );
	}

	V2CPackedPropValue[] getPackedValueArray( String sKey, char cFirstDelim ) {
		return V2CPackedPropValue.createPackedValueArray( get( sKey ),cFirstDelim );
	}

	Color getColor( String sKey ) {
		return getColor( sKey,cDefaultColor );
	}

	/**
	 * Both a missing key and a string that cannot be parsed give cDefault.
	 */
	Color getColor( String sKey, Color cDefault ) {
		Color cResult = V2CSwingUtil.parseColorString( get( sKey ) );
		return ( cResult != null ) ? cResult : cDefault;
	}

	Color getColor( String sKey, int nRGB ) {
		Color cResult = V2CSwingUtil.parseColorString( get( sKey ) );
		return ( cResult != null ) ? cResult : new Color( nRGB );
	}

	/**
	 * Expects exactly two integers, as written by putPoint; any other count or a non-number gives
	 * null.
	 */
	Point getPoint( String sKey ) {
		String sValue = get( sKey );
		if ( sValue == null || sValue.length() == 0 ) return null;
		String[] saValues = V2CMiscUtil.split( sValue );
		if ( saValues.length != 2 ) return null;
		try {
			return new Point(
				Integer.parseInt( saValues[ 0 ] ),
				Integer.parseInt( saValues[ 1 ] )
			);
		} catch ( NumberFormatException nfe ) {}
		return null;
	}

	Dimension getDimension( String sKey ) {
		String sValue = get( sKey );
		if ( sValue == null || sValue.length() == 0 ) return null;
		String[] saValues = V2CMiscUtil.split( sValue );
		if ( saValues.length != 2 ) return null;
		try {
			return new Dimension(
				Integer.parseInt( saValues[ 0 ] ),
				Integer.parseInt( saValues[ 1 ] )
			);
		} catch ( NumberFormatException nfe ) {}
		return null;
	}

	/**
	 * Expects four integers in the order written by putBounds: x, y, width, height.
	 */
	Rectangle getBounds( String sKey ) {
		String sValue = get( sKey );
		if ( sValue == null || sValue.length() == 0 ) return null;
		String[] saValues = V2CMiscUtil.split( sValue );
		if ( saValues.length != 4 ) return null;
		try {
			return new Rectangle(
				Integer.parseInt( saValues[ 0 ] ),
				Integer.parseInt( saValues[ 1 ] ),
				Integer.parseInt( saValues[ 2 ] ),
				Integer.parseInt( saValues[ 3 ] )
			);
		} catch ( NumberFormatException nfe ) {}
		return null;
	}

	/**
	 * String keys always return null here, so persistent values never come through this path;
	 * parents are not consulted.
	 */
	synchronized Object getTransient( Object oKey ) {
		if ( oKey == null ) return null;
		if ( !( oKey instanceof String ) ) return hmProperties.get( oKey ); // no parents check
		return null;
	}

	synchronized void putTransient( Object oKey, Object oObject ) {
		// String keys are refused so that transient objects never reach save or keys(); null is
		// refused because it holds the signature line.
		if ( oKey == null || oKey instanceof String ) return;
		hmProperties.put( oKey,oObject );
	}

	/**
	 * Null is stored as "", a read-only map only logs, and writing an equal local value schedules
	 * no save. A value equal to the inherited one is still stored locally.
	 */
	synchronized void put( String sKey, String sValue ) {
		if ( bReadOnly ) {
			System.out.println( "put into readonly property !!" );
			return;
		}
		if ( sValue == null ) sValue = "";
		String sLocalValue = (String)hmProperties.get( sKey );
		if ( sLocalValue == null || !sLocalValue.equals( sValue ) ) {
			hmProperties.put( sKey,sValue );
			bChanged = true;
			lSaveRequestTime = System.currentTimeMillis() + 10 * 1000;
			V2CApp.registerStateSave( this );
		}
	}

	void putInt( String sKey, int nValue ) {
		put( sKey,String.valueOf( nValue ) );
	}

	void putLong( String sKey, long lValue ) {
		put( sKey,String.valueOf( lValue ) );
	}

	void putFloat( String sKey, float fValue ) {
		put( sKey,String.valueOf( fValue ) );
	}

	void putBoolean( String sKey, boolean bValue ) {
		put( sKey,String.valueOf( bValue ) );
	}

	/**
	 * false removes the key instead of storing "false", so get may then return the parent's value.
	 */
	void putBooleanOrRemoveIfFalse( String sKey, boolean bValue ) {
		if ( bValue ) put( sKey,String.valueOf( true ) );
		else remove( sKey );
	}

	/**
	 * An empty save string removes the key.
	 */
	void putPackedValue( String sKey, V2CPackedPropValue vPackedPropValue ) {
		String sSaveString = vPackedPropValue != null ? vPackedPropValue.getSaveString() : "";
		if ( sSaveString.length() > 0 ) put( sKey,sSaveString );
		else remove( sKey );
	}

	void putPackedValueArray( String sKey, V2CPackedPropValue[] vPackedPropValueArray ) {
		String sArraySaveString = vPackedPropValueArray != null ? V2CPackedPropValue.createArraySaveString( vPackedPropValueArray ) : "";
		if ( sArraySaveString.length() > 0 ) put( sKey,sArraySaveString );
		else remove( sKey );
	}

	// 変化があったときのみ true を返す
	boolean putOrRemoveBoolean( String sKey, boolean bNewValue, boolean bDefault ) {
		return putOrRemoveBoolean( sKey,getBoolean( sKey,bDefault ),bNewValue,bDefault );
	}

	/**
	 * Stores only values that differ from the default. For example, with old false, new true and
	 * default false, "true" is stored and true is returned; setting false later removes the key.
	 */
	boolean putOrRemoveBoolean( String sKey, boolean bOldValue, boolean bNewValue, boolean bDefault ) {
		if ( bNewValue != bOldValue ) {
			if ( bNewValue != bDefault ) putBoolean( sKey,bNewValue );
			else remove( sKey );
			return true;
		}
		return false;
	}

	void putColor( String sKey, Color cColor ) {
		put( sKey,V2CSwingUtil.colorToString( cColor ) );
	}

	/**
	 * Null is ignored; the "x,y" format is the one getPoint reads.
	 */
	void putPoint( String sKey, Point ptSet ) {
		if ( ptSet != null )
			put( sKey,new StringBuffer().append( ptSet.x ).append(',').append( ptSet.y ).toString() );
	}

	void putDimension( String sKey, Dimension dmSet ) {
		if ( dmSet != null )
			put( sKey,new StringBuffer().append( dmSet.width ).append(',').append( dmSet.height ).toString() );
	}

	void putBounds( String sKey, Rectangle rcSet ) {
		if ( rcSet != null )
			put( sKey,new StringBuffer()
				.append( rcSet.x ).append(',').append( rcSet.y ).append(',').append( rcSet.width ).append(',').append( rcSet.height )
				.toString()
			);
	}

	/**
	 * Affects only the local map, so get may afterwards return an inherited value.
	 */
	synchronized void remove( String sKey ) {
		if ( hmProperties.containsKey( sKey ) ) {
			bChanged = true;
			hmProperties.remove( sKey );
			lSaveRequestTime = System.currentTimeMillis() + 10 * 1000;
			V2CApp.registerStateSave( this );
		}
	}

	/**
	 * Excludes the null signature key and transient keys.
	 */
	synchronized String[] keys() {
		ArrayList vArrayList = new ArrayList();
		Iterator it = hmProperties.keySet().iterator();
		while ( it.hasNext() ) {
			Object oKey = it.next();
			if ( oKey instanceof String )
				vArrayList.add( oKey );
		}
		int nKeys = vArrayList.size();
		String[] saKeys = new String[ nKeys ];
		for ( int i = 0; i < nKeys; i++ )
			saKeys[ i ] = (String)vArrayList.get( i );
		return saKeys;
	}

	synchronized boolean containsKey( Object oKey ) {
		return hmProperties.containsKey( oKey );
	}

	void setReadOnly( boolean bReadOnly ) {
		this.bReadOnly = bReadOnly;
	}

	/** PropertyOwner Position Info */
	String getLevelString() {
		return vpOwner.getLevelString( true );
	}

	String[] getLevelArray( boolean bWithChildPath ) {
		return getLevelArray( 0, bWithChildPath );
	}

	// ReverseArray
	private String[] getLevelArray( int nDepth, boolean bWithChildPath ) {
		String[] saLevelString;
		if ( vpoParent == null ) saLevelString = new String[ nDepth + 1 ];
		else saLevelString = vpoParent.getProperty().getLevelArray( nDepth + 1, bWithChildPath );
		if ( vpOwner != null ) saLevelString[ nDepth ] = vpOwner.getLevelString( bWithChildPath );
		else saLevelString[ nDepth ] = null;
		return saLevelString;
	}

	V2CProperty[] getProperties() {
		return getProperties( 0 );
	}

	/**
	 * Same reverse filling as getLevelArray: index 0 is this property and the last index is the
	 * root.
	 */
	private V2CProperty[] getProperties( int nDepth ) {
		V2CProperty[] vpFullProperties;
		if ( vpoParent == null ) vpFullProperties = new V2CProperty[ nDepth + 1 ];
		else vpFullProperties = vpoParent.getProperty().getProperties( nDepth + 1 );
		vpFullProperties[ nDepth ] = this;
		return vpFullProperties;
	}

	V2CProperty getAncestor( int nAggression ) {
		// Climbs nAggression parents, with 0 returning this; the chain must be at least that long.
		if ( nAggression > 0 ) return vpoParent.getProperty().getAncestor( nAggression - 1 );
		return this;
	}

	V2CProperty getAncestor( String sPropertyClassString ) {
		// Needs an owner at every level it visits.
		if ( vpOwner.getPropertyClassString().equals( sPropertyClassString ) ) return this;
		if ( vpoParent != null ) return vpoParent.getProperty().getAncestor( sPropertyClassString );
		return null;
	}

	private synchronized void restore( BufferedReader brIn ) {
		restore( brIn,null );
	}

	/**
	 * Handles a first-line BOM (skipping the line if it holds only the BOM) and an optional
	 * signature line. Blank lines, '#' lines and lines without '=' are skipped. The key is the
	 * text before the first '=', so "a=b=c" gives key "a" and value "b=c", and "a=" gives "".
	 * Later duplicates overwrite earlier ones, and an I/O error ends reading silently.
	 */
	private synchronized void restore( BufferedReader brIn, String sSignature ) {
		if ( brIn == null ) return;
		try {
			String sLine;
			boolean bFirstLine = true;
			while ( ( sLine = brIn.readLine() ) != null ) {
				int nLine = sLine.length();

				if ( bFirstLine ) {
					bFirstLine = false;
					if ( nLine > 0 && sLine.charAt( 0 ) == '\ufeff' ) { // 先頭の BOM を除く
						if ( nLine==1 ) continue;
						else { sLine = sLine.substring( 1 ); nLine--; }
					}
					// シグネチャ行は null キーで保持する
					if ( sSignature != null && sLine.indexOf( '=' ) < 0 && sLine.startsWith( new StringBuffer().append( sSignature ).append('@').toString() ) ) {
						hmProperties.put( null,sLine );
						continue;
					}
				}

				if ( nLine <= 0 ) continue;

				// Comment // ( BOM )
				char cFirstChar = sLine.charAt( 0 );
				if ( cFirstChar == '#' || cFirstChar == '\ufeff' )
					continue;

				// HashMap
				int nEqualIndex = sLine.indexOf( '=' );
				if ( nEqualIndex < 0 ) continue; // インヴァリッドライン
				String sValue = ( nEqualIndex + 1 < nLine ) ? sLine.substring( nEqualIndex + 1 ) : "";
				hmProperties.put(
					sLine.substring( 0,nEqualIndex ),
					sValue
				);
			}
		} catch ( IOException eIgnore ) {
		} finally {
			V2CLocalFileHandler.closeReader( brIn );
		}
	}

	/**
	 * Writes in HashMap iteration order, skips transient and signature entries, and always closes
	 * the writer; write errors are dropped.
	 */
	synchronized void save( BufferedWriter bwOut ) {
		Iterator it = hmProperties.keySet().iterator();
		try {
			while ( it.hasNext() ) {
				Object oKey = it.next();
				if ( !( oKey instanceof String ) ) continue;
				String sKey = (String)oKey;
				Object oValue = hmProperties.get( sKey );
				if ( !( oValue instanceof String ) ) continue;
				String sValue = (String)oValue;
				bwOut.write( sKey );
				bwOut.write( '=' );
				bwOut.write( sValue );
				bwOut.newLine();
			}
		} catch ( IOException eIgnore ) {
		} finally {
			V2CLocalFileHandler.closeWriter( bwOut );
		}
	}

	/**
	 * Only the target file changes; the _new/_old names still come from sFileName and
	 * fParentFolder.
	 */
	void setFile( File fFile ) {
		this.fFile = fFile;
	}

	public long getSaveRequestTime() {
		return lSaveRequestTime;
	}

	// Debug
	public synchronized String toString() {
		// Lists only String keys, leaving out the signature line and transient entries.
		StringBuffer sbOut = new StringBuffer();
		Iterator it = hmProperties.keySet().iterator();
		while ( it.hasNext() ) {
			Object oKey = it.next();
			if ( !( oKey instanceof String ) ) continue;
			String sKey = (String)oKey;
			sbOut.append( sKey ).append( '=' ).append( hmProperties.get( sKey ) ).append( '\n' );
		}
		return sbOut.toString();
	}
}
