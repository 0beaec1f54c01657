/*
 * Shows the notes returned by V2CResNote.createResNoteList in a sortable table, opened as a panel
 * in the main tabbed pane. One instance is kept behind a soft reference and is rebuilt on demand.
 * openList loads rows on a background thread, guarded by bUpdating, and hands them to the table
 * model on the event dispatch thread. Each row is an Object array: its first seven slots are the
 * visible columns, and its RESNOTEITEM and THREADITEM slots hold the note and its thread. Editing,
 * deleting, click-to-open and sorting read those two slots back. Deleting only marks an item
 * invalid, so the row stays and is drawn gray.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class V2CResNoteList extends V2CListTable {
	
	/**
	 * Each entry pairs a display label, the first element, which getRealColumnName returns, with
	 * an ASCII name. Entry order must match the column constants CTIME through BOARD.
	 */
	static final String[][] slColumnLabel = new String[][] {
		{ "\u4f5c\u6210\u6642\u523b","CTIME"   }, // CTIME
		{ "\u7de8\u96c6\u6642\u523b","MTIME"   }, // MTIME
		{ "\u30b9\u30bf\u30a4\u30eb","STYLE"   }, // STYLE
		{ "\u30ad\u30fc\u30ef\u30fc\u30c9","KEYWORD" }, // KEYWORD
		{ "\u30ec\u30b9\u756a\u53f7","RESNUM"  }, // RESNUM
		{ "\u30bf\u30a4\u30c8\u30eb", "TITLE"  }, // TITLE
		{ "\u677f"        , "BOARD"  }  // BOARD
	};
	static final int CTIME   = 0;
	static final int MTIME   = 1;
	static final int STYLE   = 2;
	static final int KEYWORD = 3;
	static final int RESNUM  = 4;
	static final int TITLE   = 5;
	static final int BOARD   = 6;
	/**
	 * These slots sit past the seven labelled columns, so they are never shown but travel with the
	 * row when it is sorted.
	 */
	static final int RESNOTEITEM  = 7;
	static final int THREADITEM   = 8;
	static final int ARRAYSIZE    = 9;

	/**
	 * Preferred widths are indexed by column constant. The array length equals the number of
	 * labels, so setColumnState's nlColWidth[i] stays in range for every model column.
	 */
	static int[] nlColWidth = new int[ slColumnLabel.length ];
	static {
		nlColWidth[ CTIME ] = 100;
		nlColWidth[ MTIME ] = 100;
		nlColWidth[ STYLE ] = 100;
		nlColWidth[ KEYWORD ] = 120;
		nlColWidth[ RESNUM ] = 50;
		nlColWidth[ TITLE ] = 250;
		nlColWidth[ BOARD ] = 100;
	}

	static Reference refResNoteList = null;
	static Icon icDefault;
	static {
		icDefault = V2CSwingUtil.getItemIcon( "Tag" );
	}

	/**
	 * Returns the cached table. When bCreate is true and the soft reference is unset or has been
	 * cleared, a new one is built and cached. With bCreate false it may return null, so callers
	 * check for that.
	 */
	static V2CResNoteList getResNoteList( boolean bCreate ) {
		
		V2CResNoteList rnl;
		
		if ( refResNoteList != null )
			rnl = (V2CResNoteList)refResNoteList.get();
		else
			rnl = null;

		if ( rnl == null && bCreate ) {
			rnl = new V2CResNoteList();
			refResNoteList = new SoftReference( rnl );
		}
		
		return rnl;
	}

	static void fontSizeChanged( Font f, int i1 ) {
		// Only an existing table is updated; no table is created just to change its font.
		V2CResNoteList rnl = getResNoteList( false );
		if ( rnl != null ) {
			rnl.setFont( f );
			rnl.setRowHeight( i1 );
		}
	}
	
	static void setBGColor() {
		V2CResNoteList rnl = getResNoteList( false );
		if ( rnl == null ) return;
		rnl.setBackground( cOddBG );
	}
	
	// ------------------------------

	static final Object oHistoryKey = new byte[0];

	static void listResNotes( boolean bNewTab ) {
		getResNoteList( true ).openResNoteList( bNewTab );
	}
	
	// ------------------------------

	ResNoteTableModel icTableModel;

	/**
	 * Volatile because the loader thread and the event thread both touch this flag; changes go
	 * through the synchronized setUpdating.
	 */
	volatile boolean bUpdating;

	// ------------------------------
	
	public V2CResNoteList() {

		icTableModel = new ResNoteTableModel();
		// The model must be installed before setColumnState walks the column model, and the
		// renderer must be assigned before setColumnState(true) puts it on each column.
		setModel( icTableModel );
		dTCRenderer = new ListRenderer();
		setColumnState();

		vGestureMap = V2CGestureMap.getGestureMap( "Other" );
	
		JTableHeader th = getTableHeader();
		// Columns keep their positions, so the header column index handed to sortColumn stays the
		// model column that compare switches on.
		th.setReorderingAllowed( false );
	
		TableHeaderListener thl = new TableHeaderListener();
		th.addMouseListener( thl );
		th.addMouseMotionListener( thl );
		
		PopupListener pl = new PopupListener();
		addMouseListener( pl );
		addMouseMotionListener( pl );
		addMouseWheelListener( this );
	}

	// ------------------------------

	public String getTitleString() { return "\u4ed8\u7b8b\u4e00\u89a7"; }

	public Icon getIcon() { return icDefault; }

	public void detouch() { close(); }

	public boolean close() { return true; }

	public V2CProgressState getProgressState() { return psProgState; }

	// ------------------------------

	public Icon getDefaultIcon() { return icDefault; }

	Object getItem() { return oHistoryKey; }

	void setColumnWidths() { setColumnState( false ); }

	void setColumnState() { setColumnState( true ); }

	void setColumnState( boolean bRenderer ) {

		TableColumnModel cm = getColumnModel();
		int iNCol = cm.getColumnCount();

		for ( int i = 0 ; i < iNCol ; i++ ) {
			int iWidth = nlColWidth[ i ];
			cm.getColumn( i ).setPreferredWidth( iWidth );
			if ( bRenderer )
				cm.getColumn( i ).setCellRenderer( dTCRenderer );
		}

	}

	synchronized boolean setUpdating( boolean b ) {
		// A start request while a load is running returns false, so only one load runs at a time.
		// Clearing the flag always succeeds and returns false. The progress bar is shown only on
		// start.
		if ( b && bUpdating ) return false;  // already in progress
		bUpdating = b;
		psProgState.setInProgress( bUpdating );
		if ( bUpdating ) V2CProgressBar.setState( this, psProgState );
		return bUpdating;
	}
	
	// ------------------------------

	void openResNoteList( boolean bNewTab ) {

		V2CTabbedPane tp = V2CMain.getTablePane();

		// An existing tab is reused. Otherwise a new tab is added when asked for or when there are
		// no panels; failing both, the selected panel is replaced, and a selection index of -1 is
		// clamped to 0.
		int iLoc = tp.indexOfPanel( this );
		if ( iLoc < 0 ) {
			if ( bNewTab || tp.getPanelCount() == 0 )
				iLoc = tp.addPanel( this );
			else {
				iLoc = Math.max( tp.getSelectedIndex(), 0 );
				tp.setPanelAt( iLoc, this );
			}
		}
		tp.setSelectedIndex( iLoc );
		V2CThreadListHistory.moveToHistoryTop( oHistoryKey );
		V2CMain.showTablePane( false );

		openList( false );
	}

	void openList( boolean bReload ) {
		
		// A second request during a load is dropped with a console message.
		if ( !setUpdating( true ) ) {
			System.out.println( "already updating !" );
			return;
		}
		
		new Thread() {
			public void run() {
				psProgState.setThread();
				try {
					displayList( bReload );
					V2CSwingUtil.armRequestFocus( V2CResNoteList.this );
				} finally {
					// Runs in finally so the flag clears even if loading throws; otherwise every
					// later openList call would be refused.
					setUpdating( false );
				}
				V2CMemoryGauge.update();
			}
		}.start();
	}

	boolean displayList( boolean bReload ) {

		final ArrayList resnotelist = V2CResNote.createResNoteList();

		// Model updates happen on the event dispatch thread. When called from the loader thread
		// they are posted with invokeLater, which is why the list is held in a final local.
		if ( SwingUtilities.isEventDispatchThread() ) {
			icTableModel.setNewList( resnotelist );
			scrollToRow( 0 );
			indicateSortColumn( -1 );
		} else SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					icTableModel.setNewList( resnotelist );
					scrollToRow( 0 );
					indicateSortColumn( -1 );
				}
			} );

		return true;
	}

	// ------------------------------

	void performResNoteAction( String act ) {

		if ( act == null ) return;

		if ( act.equals( "Edit" ) ) editSelectedResNote();
		else if ( act.equals( "Delete" ) ) deleteSelectedResNotes();
	}

	int[] getActiveRowIndices() {

		// Keeps, in place, only the selected rows whose items are still valid. The original array
		// is returned when all are valid and null when none are; a selection of [2,5,7] with row 5
		// deleted gives [2,7].
		int[] rows = getSelectedRows();
		if ( rows == null || rows.length == 0 ) return null;
	
		int j = 0;
		for ( int i = 0 ; i < rows.length ; i++ ) {
			int iRow = rows[ i ];
			V2CResNoteItem ri = icTableModel.getResNoteItem( iRow );
			if ( ri.isValid() ) {
				if ( j < i )
					rows[ j ] = iRow;
				j++;
			}
		}
	
		if ( j == 0 ) return null;
		if ( j == rows.length ) return rows;

		int[] newrows = new int[ j ];
		System.arraycopy( rows, 0, newrows, 0, j );
	
		return newrows;
	}

	void editSelectedResNote() {

		int[] rows = getActiveRowIndices();
		if ( rows == null ) return;
		
		// Only a single note can be edited; any other count shows an error message. A successful
		// edit refreshes just that row's cells.
		if ( rows.length == 1 ) {
			int i = rows[ 0 ];
			if ( V2CResNote.editResNote(
					 icTableModel.getThreadItem( i ),
					 icTableModel.getResNoteItem( i ) ) )
				icTableModel.resNoteItemUpdated( i );
		} else {
			V2CSwingUtil.showErrorMessage(
				"\u4e00\u5ea6\u306b\u8907\u6570\u306e\u4ed8\u7b8b\u3092\u5909\u66f4\u3059\u308b\u3053\u3068\u306f\u3067\u304d\u307e\u305b\u3093\u3002" );
		}
	}

	void deleteSelectedResNotes() {

		int[] rows = getActiveRowIndices();
		if ( rows == null ) return;
		
		// Confirmation is asked only when more than one note is selected, so a single note is
		// deleted without a prompt. Rows are never removed here, so the stored indices stay
		// correct throughout the loop.
		if ( rows.length <= 1 ||
			 V2CSwingUtil.showOKCancelDialog(
				 rows.length + "\u500b\u306e\u4ed8\u7b8b\u3092\u524a\u9664\u3057\u307e\u3059\u3002",
				 "\u4ed8\u7b8b\u306e\u524a\u9664",
				 2 ) ) {

			for ( int i = 0 ; i < rows.length ; i++ ) {
				int iRow = rows[ i ];
				if ( V2CResNote.deleteResNote(
						 icTableModel.getThreadItem( iRow ),
						 icTableModel.getResNoteItem( iRow ) ) )
					icTableModel.resNoteItemDeleted( iRow );
			}

		}
	}

	// ------------------------------

	void doSortColumn( int nColSort ) {
		icTableModel.sort( nColSort );
	}

	// ------------------------------

	String getRowURLString( int iRow ) { return null; }

	String getPanelURLString() { return null; }	

	// ------------------------------

	void showPopup( MouseEvent me, Point pt ) {

		int iRow = rowAtPoint( pt );
		if ( iRow < 0 ) return;

		if ( me != null ) me.consume();

		// A right-click outside the current selection selects that row, so the menu acts on it. A
		// click inside a multi-row selection keeps the whole selection.
		if ( ! isRowSelected( iRow ) )
			changeSelection( iRow, 0, false, false );

		JPopupMenu pm = V2CMain.getPopupMenu( "ResNote" );
		if ( pm == null ) return;

		V2CPopupListener.showPopup( pm, me, this, pt.x, pt.y );
	}

	// ------------------------------

	int getTitleColumnIndex() { return KEYWORD; }
	V2CListTableModel getListTableModel() { return icTableModel; }

	// ------------------------------	
	
	private static class ResNoteTableModel extends V2CListTableModel {

		String getTitle( int iRow ) {
			return (String)getValueAt( iRow, KEYWORD );
		}

		public int getColumnCount() { return slColumnLabel.length; }

		String getRealColumnName( int iCol ) { return slColumnLabel[ iCol ][ 0 ]; }

		public Object getValueAt( int iRow, int iCol ) {

			// Returns null until a list has been loaded.
			if ( olTemp == null ) return null;

			Object[] ar = (Object[])olTemp[ iRow ];
			if ( ar == null ) return null;

			return ar[ iCol ];
		}

		void resNoteItemUpdated( int iRow ) {
			V2CResNoteItem ri = getResNoteItem( iRow );
			Object[] ar = (Object[])olTemp[ iRow ];
			// Only the MTIME, STYLE and KEYWORD cells can change on an edit. MTIME is reformatted
			// to the same "yy/MM/dd HH:mm" text form.
			ar[ MTIME ] = new SimpleDateFormat( "yy/MM/dd HH:mm" ).format( new Date( ri.getModificationTime() ) );
			ar[ STYLE ] = new Integer( ri.getStyleIndex() );
			ar[ KEYWORD ] = ri.getKeyword();
			fireTableRowsUpdated( iRow, iRow );
		}

		void resNoteItemDeleted( int iRow ) {
			// The row stays in the table; the renderer draws invalid items gray, and
			// getActiveRowIndices skips them.
			getResNoteItem( iRow ).invalidate();
		}

		V2CResNoteStyle getResNoteStyle( int iRow ) {
			// The STYLE cell holds an Integer style index, not text.
			return V2CResNoteStyle.get( (Integer)getValueAt( iRow, STYLE ) );
		}
		V2CResNoteItem getResNoteItem( int iRow ) {
			return (V2CResNoteItem)getValueAt( iRow, RESNOTEITEM );
		}
		V2CThreadItem getThreadItem( int iRow ) {
			return (V2CThreadItem)getValueAt( iRow, THREADITEM );
		}

		// ------------------------------

		void sort( int iCol ) {
			// Clicking the same column again flips the direction. A new column starts with
			// bAscending false. Only the first getRowCount() entries are sorted.
			bAscending = ( iCol == nColSort ? !bAscending : false );
			nColSort = iCol;
			Arrays.sort( olTemp, 0, getRowCount(), this );
			fireTableDataChanged();
		}

		/**
		 * Times, style and response number are compared from the item itself; other columns are
		 * compared as row strings, with null first. With bAscending false, creation times of 2000
		 * for n1 and 1000 for n2 give ltVal -1000, iRet -1 and a return of 1, so older rows come
		 * first. Strings "a" and "b" return 1, putting "b" first.
		 */
		public int compare( Object o1, Object o2 ) {

			Object[] a1 = (Object[])o1;
			Object[] a2 = (Object[])o2;

			V2CResNoteItem n1 = (V2CResNoteItem)a1[ RESNOTEITEM ];
			V2CResNoteItem n2 = (V2CResNoteItem)a2[ RESNOTEITEM ];
			
			int iRet;

			if ( nColSort == CTIME ) {
				long ltVal = ( n2.getCreationTime() -
							   n1.getCreationTime() );
				if ( ltVal < 0L ) iRet = -1;
				else if ( ltVal > 0L ) iRet = 1;
				else iRet = 0;
			} else if ( nColSort == MTIME ) {
				long ltVal = ( n2.getModificationTime() -
							   n1.getModificationTime() );
				if ( ltVal < 0L ) iRet = -1;
				else if ( ltVal > 0L ) iRet = 1;
				else iRet = 0;
			} else if ( nColSort == STYLE ) {
				iRet = n1.getStyleIndex() - n2.getStyleIndex();
			} else if ( nColSort == RESNUM ) {
				iRet = n1.getResIndex() - n2.getResIndex();
			} else {
				Object val1 = a1[ nColSort ];
				Object val2 = a2[ nColSort ];
				if ( val1 == null )
					iRet = ( val2 == null ? 0 : -1 );
				else if ( val2 == null )
					iRet = 1;
				else
					iRet = ((String)val1).compareTo((String)val2);
			}
			
			return ( bAscending ? iRet : -iRet );
		}
	}

	// ------------------------------

	private class ListRenderer extends ListItemRenderer {
		public Component getTableCellRendererComponent( JTable table, Object value,
														boolean isSelected, boolean isFocused, int iRow, int iCol ) {

			super.getTableCellRendererComponent(table, value, isSelected, isFocused, iRow, iCol);

			int iAl = RIGHT;
			// Time and response-number cells are right-aligned; all other cells are left-aligned.
			if ( iCol != CTIME && iCol != MTIME && iCol != RESNUM ) iAl = LEFT;
			setHorizontalAlignment( iAl );

			// The style cell always takes its note style's colors, even when selected, with a
			// default foreground if the style has none. Other cells get alternating row colors
			// only when not selected, keeping the selection colors otherwise.
			if ( iCol == STYLE ) {
				V2CResNoteStyle rs = icTableModel.getResNoteStyle( iRow );
				setBackground( rs.getBackground() );
				Color c = rs.getForeground();
				if ( c == null ) c = V2CThreadStyle.getDefaultForeground();
				setForeground( c );
				setText( rs.toString() );
			} else if ( ! isSelected ) {
				setForeground( cTextFG );
				setBackground( ( iRow % 2 == 0 ? cOddBG : cEvenBG ) );
			}
			// Deleted items are grayed last, overriding any color set above.
			if ( ! icTableModel.getResNoteItem( iRow ).isValid() )
				setForeground( Color.GRAY );

			return this;
		}
	}

	// ------------------------------
	
	private class PopupListener extends TitlePopupListener {
		boolean isActiveColumn( int i ) { return true; }
		void doClickAction( MouseEvent me, int iRow, int iCol ) {
			V2CThreadItem ti = icTableModel.getThreadItem( iRow );
			V2CResNoteItem ri = icTableModel.getResNoteItem( iRow );
			int iRes = ri.iRes;

			V2CThreadOpenRequest ror = new V2CThreadOpenRequest();
			ror.setResNumToGo( iRes );

			// Opens the note's thread at its response number. A null action from the click manager
			// does nothing, and the second open argument is true only for the action "ON".
			String act = V2CMouseClickManager.checkClickAction( "G", me );
			if ( act != null ) ti.open( false, ( act != null && act.equals( "ON" ) ), ror );
		}
	}

	// ------------------------------

	private class TableHeaderListener extends MouseInputAdapter {

		/**
		 * Counts drag events since the press. A release sorts only on a single left click with
		 * fewer than two drag events, so dragging on the header does not sort.
		 */
		int nDragCount;
		
		public void mouseDragged( MouseEvent me ) { nDragCount++; }

		public void mousePressed( MouseEvent me ) { nDragCount = 0; }

		public void mouseReleased( MouseEvent me ) {
			if ( ! me.isPopupTrigger() && me.getClickCount() == 1 &&
				 nDragCount < 2 && me.getButton() == MouseEvent.BUTTON1 ) {
				int iCol = V2CResNoteList.this.getColumnModel().getColumnIndexAtX( me.getX() );
				sortColumn( iCol );
			}
		}
	}

}
