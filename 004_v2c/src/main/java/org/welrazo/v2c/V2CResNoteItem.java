/*
 * Holds one note attached to a response number: its text, style index, keyword, creation and
 * modification times, and the text split into line segments. An item is built either from a
 * V2CResNoteSP at a timestamp or from a V2CPackedPropValue keyed by single letters. getSaveValue
 * writes the same keys back, converting times between milliseconds in memory and seconds in the
 * stored value.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

public class V2CResNoteItem {

	boolean bValid;

	int iRes;

	int iNoteStyle;

	String sKeyword;

	long ltCreationTime;
	long ltModificationTime;

	char[] clNote;
	V2CTextSegment[] tslNoteSegments;

	public V2CResNoteItem( int iResNum, long ltTimeStamp, V2CResNoteSP sp ) {
		iRes = iResNum;
		setHighlight( sp, ltTimeStamp );
		// setHighlight fills clNote through parseNote, so the new item is marked valid once that
		// has run.
		bValid = ( clNote != null );
	}
	
	public V2CResNoteItem( V2CPackedPropValue v ) {
		
		iRes = v.getInt( 'R' );
		// Returning early on a negative response number or an empty note leaves bValid false, so
		// getSaveValue returns null for this item.
		if ( iRes < 0 ) return;
	
		String sNote = v.getMultiLineString( 'W' );
		if ( sNote == null || sNote.length() == 0 ) return;
	
		int iVal = v.getIntGE( 'I', 0 );
		// Style indexes of 10 or more fall back to style 0.
		iNoteStyle = ( iVal < 10 ? iVal : 0 );
	
		sKeyword = v.getString( 'K' );
	
		long[] arrVal = v.getLongArrayUpTo( 'T', 2 );
		// Stored times are seconds and are scaled to milliseconds. With a single value both times
		// match, so T=1700 gives 1700000 for each; with no T both stay 0.
		if ( arrVal != null && arrVal.length > 0 ) {
			ltCreationTime = arrVal[ 0 ] * 1000L;
			if ( arrVal.length >= 2 ) ltModificationTime = arrVal[ 1 ] * 1000L;
			else ltModificationTime = ltCreationTime;
		}
	
		parseNote( sNote );
	
		bValid = true;
	}
	
	void invalidate() { bValid = false; }

	boolean isValid() { return bValid; }
	
	/**
	 * Copies the text so that it always ends in a newline, then cuts one segment per line, each
	 * ending before its newline and flagged setNewLineNext; "ab\ncd" becomes "ab\ncd\n" with
	 * segments [0,2) and [3,5).
	 */
	void parseNote( String sNote ) {
		
		int iLen = sNote.length();
		char[] cl;
		if ( sNote.charAt( iLen - 1 ) == '\n' ) {
			cl = new char[ iLen ];
			sNote.getChars( 0, iLen, cl, 0 );
		} else {
			cl = new char[ iLen+1 ];
			sNote.getChars( 0, iLen, cl, 0 );
			cl[ iLen ] = '\n';
			iLen++;
		}
		clNote = cl;
	
		ArrayList al = new ArrayList();
		V2CTextSegment ts;
	
		int sol = 0;
		for ( int i = 0 ; i < iLen ; i++ ) {
			if ( cl[ i ] == '\n' ) {
				ts = new V2CTextSegment( cl, sol, i, 1 );
				ts.setNewLineNext( true );
				al.add( ts );
				sol = i+1;
			}
		}
	
		if ( sol < iLen ) al.add( new V2CTextSegment( cl, sol, iLen, 1 ) );
	
		tslNoteSegments = (V2CTextSegment[])al.toArray( new V2CTextSegment[ al.size() ] );
	}

	void setHighlight( V2CResNoteSP sp, long ltTimeStamp ) {

		// Creation time is set only while it is still unset, so later edits keep the first
		// timestamp.
		if ( ltCreationTime <= 0L ) ltCreationTime = ltTimeStamp;
	
		iNoteStyle = sp.getNoteStyle();
		sKeyword = sp.getKeyword();
	
		char[] oldnote = clNote;
		parseNote( sp.getNote() );
		char[] newnote = clNote;

		// Only a change in the note text, checked character by character against the previous
		// array, counts as a modification. A new style or keyword alone moves the time only while
		// it is earlier than creation, as on a fresh item.
		boolean bModif = false;
		if ( oldnote == null ) bModif = true;
		else if ( newnote.length != oldnote.length ) bModif = true;
		else {
			for ( int i = newnote.length - 1 ; i >= 0 ; i-- ) {
				if ( newnote[ i ] != oldnote[ i ] ) {
					bModif = true;
					break;
				}
			}
		}
		if ( bModif ) ltModificationTime = ltTimeStamp;
		else if ( ltModificationTime < ltCreationTime )
			ltModificationTime = ltTimeStamp;
	}

	V2CPackedPropValue getSaveValue() {

		if ( ! bValid ) return null;
	
		V2CPackedPropValue v = new V2CPackedPropValue( 'W' );
		v.setInt( 'R', iRes );
		v.setInt( 'I', iNoteStyle );
		if ( sKeyword != null && sKeyword.length() > 0 )
			v.setString( 'K', sKeyword );
		// Times are truncated to seconds. A two-element T is written only when modification is
		// later than creation, which matches the constructor copying a lone value to both times.
		if ( ltCreationTime > 0L ) {
			if ( ltModificationTime > ltCreationTime )
				v.setLongArray( 'T', new long[] {
						ltCreationTime / 1000L,
						ltModificationTime / 1000L } );
			else v.setLong( 'T', ltCreationTime / 1000L );
		}
		v.setMultiLineString( 'W', getNote() );
		return v;
	}

	void copyFrom( V2CResNoteItem ri ) {

		if ( ri == null ) return;

		bValid = ri.bValid;

		iRes = ri.iRes;

		iNoteStyle = ri.iNoteStyle;
		sKeyword = ri.sKeyword;

		ltCreationTime     = ri.ltCreationTime;
		ltModificationTime = ri.ltModificationTime;

		// The note and segment arrays are shared with ri, not copied.
		clNote            = ri.clNote;
		tslNoteSegments   = ri.tslNoteSegments;
	}

	int getResIndex() { return iRes; }
	void setResIndex( int i ) { iRes = i; }

	String getKeyword() { return ( sKeyword != null ? sKeyword : "" ); }

	long getCreationTime() { return ltCreationTime; }
	long getModificationTime() { return ltModificationTime; }

	V2CTextSegment[] getNoteSegments() { return tslNoteSegments; }
	String getNote() { return new String( clNote ); }

	int getStyleIndex() { return iNoteStyle; }
	V2CResNoteStyle getStyle() { return V2CResNoteStyle.get( iNoteStyle ); }

}
