/*
 * Shows one favorites tree per instance as a Swing panel, and keeps in static state the ordered
 * list of every favorites panel, the text file they are loaded from and saved to, and their
 * folder-expansion state in the user properties. Each instance mirrors the threads, boards and RSS
 * feeds in its tree in the map hmItems, keyed by item key, and that map is what every duplicate
 * check consults. Tree edits go through the shared DefaultTreeModel and are followed by
 * classStateSaver.requestSave() and by clearing the cached popup menu, so the file and menus
 * follow the tree. Mouse input runs through an inner listener that handles gestures, click
 * selection, shift-range selection and a rubber-band rectangle. Copy and paste between panels
 * share one static CopiedNode holder.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class V2CFavoritePanel extends V2CTree
{       //========== instance ==========
	/**
	 * Maps a thread or board map key, or an RSS URL string, to the item registered in this tree.
	 * URL and command items are never put here, so the duplicate checks in insertItem, isAddable
	 * and contains only ever block threads, boards and RSS feeds. deleteNodeTree must run for
	 * every subtree that leaves the tree, or stale keys would block re-adding the same item.
	 */
	final HashMap hmItems = new HashMap();
	/**
	 * Panel title, taken from the root folder's name by the constructor or by restoreFavorites,
	 * and updated when the root folder is renamed; toString returns it, so dialogs that list
	 * panels show this name.
	 */
	String sName;
	/**
	 * Gate for saveTabs, set through setEnableSaveTabs and reflected in the root popup's toggle
	 * and save actions.
	 */
	boolean bTabSaveEnabled;
	/**
	 * Soft reference to the popup menu built by showFavoritePopupMenu; every change to the tree or
	 * to item labels nulls it so the next click rebuilds the menu from the current tree.
	 */
	Reference refFavoriteMenu;
	boolean bDefault;
	Color cTabColor;
	/**
	 * Reset by pasteItem before a cross-panel copy and incremented by cloneNodeTree for each item
	 * it drops because it has no key or its key is already registered here.
	 */
	private int nSkippedItems; // paste 時のスキップ数
	/**
	 * Rubber-band rectangle in tree coordinates, built by the listener while dragging from empty
	 * space, drawn by paintComponent, and cleared on press and on release.
	 */
	Rectangle rSelRect;
	static final String sKeyPrefix = "Favorite.";
	static final String sShowIconKey = sKeyPrefix + "ShowIcon";

	/**
	 * A null node gives a model with no root; restoreV2CFavoritePanels uses that form and lets
	 * restoreFavorites set the root, name and tab color from the file.
	 */
	public V2CFavoritePanel( DefaultMutableTreeNode dmTreeNode )
	{	super( new DefaultTreeModel( dmTreeNode ), true, false );
		bAllowBGDrop = true;
		if ( dmTreeNode != null )
			sName = dmTreeNode.getUserObject().toString();
		getSelectionModel().setSelectionMode(
			TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
		MyRenderer mr = new MyRenderer();
		if ( fTreeFont != null )
			mr.setFont( fTreeFont );
		setCellRenderer( mr );
		setTextColors();
		vGestureMap = V2CGestureMap.getGestureMap( "Favorite" );
		PopupListener pListener = new PopupListener();
		addMouseListener( pListener );
		addMouseMotionListener( pListener );
		V2CInputMap.setKeyBind( this, WHEN_FOCUSED, "Favorite" );
	}
	//================================ public ===============================
	// タイトル文字列を返す。
	public String getTitleString() { return sName; }
	// Icon を返す
	public Icon getIcon() { return iFavoriteIcon; }
	// デフォルトの Icon を返す
	public Icon getDefaultIcon() { return iFavoriteIcon; }

	/**
	 * Position in vFavoriteList, or -1 once removed; V2CMain addresses panels by this index, so
	 * delete must call it before taking the panel out of the list.
	 */
	int getIndex() { return vFavoriteList.indexOf( this ); }

	//================================= package ==============================
	static boolean bRemoveConfirm;
	/**
	 * Read by MyRenderer on every cell; setShowIcon changes it and rebuilds the UI of each
	 * favorites tree.
	 */
	static boolean bShowIcon;
	/**
	 * When true, thread labels carry a prefix from getResNumToGetForLabel, so thread updates must
	 * re-render nodes instead of only repainting.
	 */
	static boolean bShowResToGet;
	/**
	 * Set by notifyUpdateThread before it queues a refresh and cleared by the first queued run, so
	 * several calls before the event thread runs lead to one pass over the panels.
	 */
	static boolean bFireStructureChange;

	static final String sTreeStateKey = sKeyPrefix + "TreeState";
	static final String sRemoveConfirmKey = sKeyPrefix + "RemoveConfirm";
	static final String sSortConfKey = sKeyPrefix + "SortConf";
	static final String sConfKey = sKeyPrefix + "Conf";
	/**
	 * Upper bound on how many thread, board and RSS items restoreTabs opens, also used as the
	 * temporary thread-cache size while it does so.
	 */
	static final int nMaxRestorePanelCount = 100;
	// お気に入りの消去確認
	static void setFavoriteRemoveConfirm( boolean b )
	{       if( !V2CApp.setBooleanUserProperty
			( sRemoveConfirmKey, bRemoveConfirm, b, true ) )
			return;
		bRemoveConfirm = b;
	}

	// お気に入りでアイコンを表示
	static void setShowIcon( boolean b )
	{	if ( !V2CApp.setBooleanUserProperty
			( sShowIconKey, bShowIcon, b, true ) )
			return;
		bShowIcon = b;
		// Every tree from V2CMain.getTrees that is a favorites panel gets updateUI, which rebuilds
		// the renderer's UI and repaints the icons with the new setting.
		Object[] ao = V2CMain.getTrees();
		for ( int i = 0; i < ao.length; i ++ )
		{	Object o = ao[i];
			if ( o instanceof V2CFavoritePanel )
				( (V2CFavoritePanel)o ).updateUI();
		}
	}

	//================ static =============
	private static final File fSaveFile = V2CLocalFileHandler.getUserConfigFile( "favorite.txt" );
	static Icon iFavoriteIcon = V2CSwingUtil.getItemIcon( "Favorite" );
	/**
	 * One clipboard shared by all panels, so nodes copied in one panel can be pasted into another.
	 */
	static final CopiedNode cnCopiedNode = new CopiedNode();
	static JWindow jwPopupWindow;

	// お気に入りパネルのリスト
	static final Vector vFavoriteList = new Vector();

	// 使用されているお気に入りの数を返す
	static int getFavoriteCount() { return vFavoriteList.size(); }

	// 使用されているお気に入りの配列を返す
	static V2CFavoritePanel[] getFavoritePanels()
	{       int n = vFavoriteList.size();
		// Snapshot array in list order; later list changes do not affect it.
		V2CFavoritePanel vaResult[] = new V2CFavoritePanel[n];
		for ( int i = 0; i < n; i ++ )
			vaResult[i] = (V2CFavoritePanel)vFavoriteList.get( i );
		return vaResult;
	}

	// 指定した番号のお気に入りを返す
	static V2CFavoritePanel getFavoritePanel( int nPanel )
	{       if ( nPanel < 0 || nPanel >= vFavoriteList.size() )
			return null;
		return (V2CFavoritePanel)vFavoriteList.get( nPanel );
	}

	// 指定した名前のお気に入りを返す
	static V2CFavoritePanel getFavoritePanel( String sName )
	{       if ( sName == null || sName.length() == 0 )
			return null;
		for ( int i = 0; i < vFavoriteList.size(); i ++ )
		{       V2CFavoritePanel fp = (V2CFavoritePanel)vFavoriteList.get( i );
			if ( sName.equals( fp.sName ) )
				return fp;
		}
		return null;
	}

	// お気に入りをデフォルトに設定する。
	static void setDefaultPanel( V2CFavoritePanel favoritePanel )
	{       movePanel( favoritePanel, 0 );
	}

	// お気に入りを番号の位置に移動する。
	static boolean movePanel( V2CFavoritePanel panelObject, int pos )
	{       if ( panelObject == null || pos < 0 )
			return false;
		Vector vector = vFavoriteList;
		int i, s = vector.size();
		if ( pos >= s )
			return false;
		for ( i = s - 1; i >= 0; i -- ){        if ( vector.get( i ) == panelObject ){        if ( i == pos )
					return true;
				vector.remove( i );
				vector.add( pos, panelObject );
				classStateSaver.requestSave();
				V2CSendToMenu.favoriteChanged();
				V2CMain.favoritePanelMoved( i, pos );
				return true;
			}
		}
		return false;
	}

	// --------------------------------------------------------------------
	// フォルダ内にあるサブフォルダのノードを配列で取得する。
	static DefaultMutableTreeNode[] getSubFolderNodes( DefaultMutableTreeNode dmTreeNode )
	{       ArrayList al = null;
		// Only direct children whose user object is a folder count; the result is null, not an
		// empty array, when there are none.
		int n = dmTreeNode.getChildCount();
		for ( int i = 0; i < n; i ++ ){        DefaultMutableTreeNode ch = (DefaultMutableTreeNode)dmTreeNode.getChildAt( i );
			Object o = ch.getUserObject();
			if ( o instanceof V2CFavoriteFolder ){        if ( al == null )
					al = new ArrayList();
				al.add( ch );
			}
		}
		if ( al == null )
			return null;
		else
			return (DefaultMutableTreeNode[])al.toArray(
				new DefaultMutableTreeNode[al.size()] );
	}

	// --------------------------------------------------------------------
	static void restoreFavorites()
	{       restoreV2CFavoritePanels();
		int nFavoriteCount = vFavoriteList.size();
		for ( int i = 0; i < nFavoriteCount; i ++ )
			V2CMain.registerFavoritePanel(
				(V2CFavoritePanel)vFavoriteList.get( i ) );
		if ( nFavoriteCount <= 1 )
			V2CAction.setEnabled( "DeleteFavoritePanel", false );
	}

	// 復帰する。
	static void restoreV2CFavoritePanels()
	{       BufferedReader rr = V2CLocalFileHandler.getSaveFileReader( fSaveFile );
		if ( rr == null ){        createDefaultPanel();
			return;
		}
		// Each pass creates an empty panel and lets restoreFavorites consume lines up to the blank
		// separator that saveV2CFavoritePanels writes after each tree; a parse failure ends the
		// application through errorExit.
		try {   while ( rr.ready() ){
				V2CFavoritePanel fnTree = new V2CFavoritePanel( null );
				if ( fnTree.restoreFavorites( rr ) )
					vFavoriteList.add( fnTree );
				else    V2CApp.errorExit( "お気に入りのフォーマットエラー" );
			}
		} catch( IOException e ){ System.out.println( e.getMessage() ); }
		finally {       V2CLocalFileHandler.closeReader( rr );
		}
		// Tree states are applied only after all panels exist, because each entry names its panel
		// by list index.
		restoreTreeStates();
	}

	// デフォルトのお気に入りを作成
	static void createDefaultPanel()
	{       DefaultMutableTreeNode dmTreeNode = new DefaultMutableTreeNode( new V2CFavoriteFolder( "お気に入り" ) );
		V2CFavoritePanel tree = new V2CFavoritePanel( dmTreeNode );
		vFavoriteList.add( tree );
	}

	// 展開状態を復帰
	static void restoreTreeStates()
	{       String sKey  = V2CMain.getUserProperty().get( sTreeStateKey );
		if ( sKey == null || sKey.length() == 0 )
			return;
		String[] sa = sKey.split( "," );
		for ( int i = 0; i < sa.length; i ++ ){        String s = sa[i];
			if ( s == null || s.length() == 0 )
				continue;
			int nColon = s.indexOf( ':' );
			if ( nColon <= 0 )
				continue;
			int nFavoritePanel = 0;
			try {
				nFavoritePanel = Integer.parseInt(
					s.substring( 0, nColon ) );
			} catch( NumberFormatException ex ){ continue; }
			if ( nFavoritePanel >= vFavoriteList.size() )
				continue;
			V2CFavoritePanel fp = (V2CFavoritePanel)vFavoriteList.get( nFavoritePanel );
			s = s.substring( nColon + 1 );
			if( s.indexOf( '+' ) >= 0 ){
				// 表示位置を含む形式
				V2CSwingUtil.restoreViewPosition( fp, s );
			} else {
				// 展開フォルダのみの形式
				V2CSwingUtil.restoreExpandedFolder( fp, s );
			}
		}
	}

	static void requestSave()
	{       classStateSaver.requestSave();
	}

	// 保存する。
	static boolean saveV2CFavoritePanels()
	{       V2CSaveFile sf = new V2CSaveFile( fSaveFile );
		BufferedWriter ww = sf.getWriter();
		if ( ww == null )
			return false;
		try {   for ( int i = 0; i < vFavoriteList.size(); i ++ ){
				( (V2CFavoritePanel)vFavoriteList.get( i ) ).saveFavorites( ww );
				ww.newLine();
			}
			sf.setOK();
		} catch( IOException e ){
			System.out.println( e.getMessage() );
			System.out.println( "  in saveV2CFavoritePanels" );
		}
		finally {       V2CLocalFileHandler.closeWriter( ww );
		}
		sf.replaceTmpFile();
		return false;
	}

	// 展開状態を保存
	static void saveTreeStates()
	{       StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < vFavoriteList.size(); i ++ )
			V2CSwingUtil.getTreeStateString(
				(V2CFavoritePanel)vFavoriteList.get( i ), sb,
				String.valueOf( i ) + ":" );
		int n = sb.length();
		if ( n > 0 && sb.charAt( n - 1 ) == ',' )
			sb.setLength( n - 1 );
		V2CMain.getUserProperty().put( sTreeStateKey, sb.toString() );
	}

	// 新しいお気に入りを作成
	static V2CFavoritePanel createNewFavoritePanel()
	{       return createNewFavoritePanel( null );
	}

	/**
	 * A null name opens an input dialog; cancel or an empty name creates nothing. The new panel is
	 * appended, shown and registered, the delete action is enabled once there are two or more
	 * panels, a save is requested and the root is expanded.
	 */
	static V2CFavoritePanel createNewFavoritePanel( String sName )
	{       if ( sName == null )
			sName = JOptionPane.showInputDialog(
				V2CSwingUtil.wrapString( "新しいお気に入りの名前：" ) );
		if ( sName == null || sName.length() == 0 )
			return null;
		DefaultMutableTreeNode dmTreeNode =
			new DefaultMutableTreeNode( new V2CFavoriteFolder( sName ) );
		V2CFavoritePanel fp = new V2CFavoritePanel( dmTreeNode );
		vFavoriteList.add( fp );
		V2CMain.getDefaultPane( "Favorite" ).showPanel( fp );
		V2CMain.registerFavoritePanel( fp );
		if ( vFavoriteList.size() > 1 )
			V2CAction.setEnabled( "DeleteFavoritePanel", true );
		classStateSaver.requestSave();
		V2CSendToMenu.favoriteChanged();
		fp.setExpandedState( new TreePath( dmTreeNode ), true );
		return fp;
	}

	// 指定された板 ( null なら全て ) のスレのノードを更新
	void nodeMayChanged( V2CBoardItem bi )
	{       refFavoriteMenu = null;
		DefaultTreeModel model = dTreeModel;
		for ( Enumeration e = getNodeEnumeration();
			e.hasMoreElements(); )
		{       DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement();
			Object n = tn.getUserObject();
			if ( n instanceof V2CThreadItem
				&& ( bi == null || ( (V2CThreadItem)n ).getBoardItem() == bi ) )
				model.nodeChanged( tn );
		}
	}

	// スレの更新を通知
	static void notifyUpdateThread( final V2CBoardItem bi )
	{       if ( !bShowResToGet && bi != null )
		{       for ( int i = 0; i < vFavoriteList.size(); i ++ )
			{       V2CFavoritePanel fp = (V2CFavoritePanel)vFavoriteList.get( i );
				if ( fp.isShowing() )
					fp.repaint();
				fp.refFavoriteMenu = null;
			}
			return;
		}
		bFireStructureChange = true;
		SwingUtilities.invokeLater( new Runnable()
		{       public void run()
			{       if ( !bFireStructureChange )
					return;
				bFireStructureChange = false;
				for ( int i = 0; i < vFavoriteList.size(); i ++ )
					( (V2CFavoritePanel)vFavoriteList.get( i ) ).nodeMayChanged( bi );
			}
		} );
	}

	/**
	 * Only panels whose map holds the thread's key re-render its node.
	 */
	static void notifyUpdateThread( V2CThreadItem ti )
	{       for ( int i = 0; i < vFavoriteList.size(); i ++ )
		{       V2CFavoritePanel fp = (V2CFavoritePanel)vFavoriteList.get( i );
			if ( fp.contains( ti ) )
				fp.objectChanged( ti );
		}
	}

	// デフォルトのお気に入りを開く
	static void openFavorite( boolean bNew )
	{       V2CFavoritePanel fp = null;
		if ( getFavoriteCount() > 0 )
			fp = getFavoritePanel( 0 );
		if ( fp != null )
			fp.open( true, bNew );
	}

	// スレを含むお気に入りでスレを表示
	static void showThreadItem( V2CThreadItem ti )
	{       ArrayList al = new ArrayList();
		for ( int i = 0; i < vFavoriteList.size(); i ++ )
		{       V2CFavoritePanel fp = (V2CFavoritePanel)vFavoriteList.get( i );
			if ( fp.contains( ti ) )
				al.add( fp );
		}
		if ( al.size() == 0 )
			return;
		V2CFavoritePanel fp;
		if ( al.size() == 1 )
			fp = (V2CFavoritePanel)al.get( 0 );
		else
		{       Object[] ao = al.toArray();
			Object o = JOptionPane.showInputDialog( V2CMain.v2cMain,
				V2CSwingUtil.wrapString( "表示するお気に入りを選択してください：" ),
				"Select Favorite", JOptionPane.QUESTION_MESSAGE, null, ao, ao[0] );
			if ( o == null )
				return;
			fp = (V2CFavoritePanel)o;
		}
		if ( fp == null )
			return;
		fp.showItem( ti );
	}

	// スクリプト板のコマンドを集める
	static void getTLBSCMDs( ArrayList al )
	{       for ( int i = 0; i < getFavoriteCount(); i ++ )
		{       for ( Enumeration e = getFavoritePanel( i ).getNodeEnumeration();
				e.hasMoreElements(); )
			{       Object n = ( (DefaultMutableTreeNode)e.nextElement() ).getUserObject();
				if ( !( n instanceof V2CExtCommand ) )
					continue;
				V2CExtCommand xi = (V2CExtCommand)n;
				if ( xi.getOpenAction() == 1 )
					al.add( xi );
			}
		}
	}

	// スレが登録されているお気に入りの数
	static int numFavoriteRegister( V2CThreadItem ti )
	{       int n = 0;
		for ( int i = 0; i < vFavoriteList.size(); i ++ )
			if ( ( (V2CFavoritePanel)vFavoriteList.get( i ) ).contains( ti ) )
				n ++;
		return n;
	}

	// いずれかのお気に入りに板が登録されているか
	static boolean containAnyBoard()
	{       Class c = V2CBoardItem.class;
		for ( int i = vFavoriteList.size() - 1; i >= 0; i -- )
			if ( ( (V2CFavoritePanel)vFavoriteList.get( i ) ).contains( c ) )
				return true;
		return false;
	}

	//==========
	static class ClassStateSaver extends V2CClassStateSaver
	{
		ClassStateSaver( int nDelay ){ super( nDelay ); }
		public void doSaveState(){ saveV2CFavoritePanels(); }
		void requestSave( boolean bRightNow )
		{
			super.requestSave( bRightNow );
			// お気に入り popup の更新
			for ( int i = 0; i < vFavoriteList.size(); i ++ )
			{
				((V2CFavoritePanel)vFavoriteList.get( i )).
					refFavoriteMenu = null;
			}
			V2CExtCommand.clearCMDButtons();
		}
	}

	/**
	 * Created with a delay of 60 passed to the saver base class; all panels share this one
	 * instance, so saves from different panels go through one writer.
	 */
	static final ClassStateSaver classStateSaver = new ClassStateSaver( 60 );
	static
	{
		// On the first run the config key gets the value "n", which turns the response-count
		// prefix on; postConfig later stores "n" when enabling and removes the key when disabling,
		// and the 'n' flag read here restores that choice.
		V2CProperty pUserConfig = V2CApp.getUserProperty();
		bRemoveConfirm = pUserConfig.getBoolean( sRemoveConfirmKey, true );
		bShowIcon = pUserConfig.getBoolean( sShowIconKey, true );
		if ( V2CApp.isFirstTime() )
			pUserConfig.put( sConfKey, "n" );
		V2CPackedPropValue prop = pUserConfig.getPackedValue( sConfKey );
		if ( prop != null )
			bShowResToGet = prop.getBoolean( 'n' );
	}

	// 取得レス数表示の設定
	static void postConfig( boolean b )
	{       if ( b == bShowResToGet )
			return;
		bShowResToGet = b;
		V2CProperty pUserConfig = V2CApp.getUserProperty();
		if ( b )
			pUserConfig.put( sConfKey, "n" );
		else
			pUserConfig.remove( sConfKey );
		notifyUpdateThread( (V2CBoardItem)null );
	}

	// お気に入りを削除
	synchronized void delete()
	{       if ( vFavoriteList.size() <= 1 )
			return;
		if ( JOptionPane.showConfirmDialog( V2CMain.v2cMain,
			V2CSwingUtil.wrapString( V2CJStr.getAskDeleteFavoritePanelMessage( this ) ),
			"お気に入りの解除", JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE ) != JOptionPane.YES_OPTION )
			return;
		V2CFavoriteList.closeFavorite( this );
		V2CThreadListHistory.deleteFromHistory( this );
		V2CMain.unregisterFavoritePanel( getIndex() );
		if ( !vFavoriteList.remove( this ) )
		{       System.out.println( "couldn't remove favorite !!" );
			return;
		}
		if ( vFavoriteList.size() <= 1 )
			V2CAction.setEnabled( "DeleteFavoritePanel", false );
		classStateSaver.requestSave();
		deleteNodeTree( getRoot() );
		V2CSendToMenu.favoriteChanged();
	}

	// キーが登録されているか
	boolean contains( String sKey )
	{       synchronized ( hmItems ){ return hmItems.containsKey( sKey ); }
	}

	boolean contains( V2CThreadItem ti )
	{ return contains( ti.getMapKey() ); }

	boolean contains( V2CBoardItem bi )
	{ return contains( bi.getMapKey() ); }

	// 指定したクラスのアイテムを含むか
	boolean contains( Class c )
	{       for ( Enumeration e = getNodeEnumeration();
			e.hasMoreElements(); )
			if ( ( (DefaultMutableTreeNode)e.nextElement() ).getUserObject().getClass() == c )
				return true;
		return false;
	}

	// ノードがこのツリーに含まれるか
	boolean containsNode( DefaultMutableTreeNode dmTreeNode )
	{ if ( dmTreeNode == null ) return false;
		DefaultMutableTreeNode root = getRoot();
		for ( int i = 0; i < 10000; i ++ )
		{ if ( dmTreeNode == root ) return true;
			dmTreeNode = (DefaultMutableTreeNode)dmTreeNode.getParent();
			if ( dmTreeNode == null ) return false;
		}
		return false; // cyclic tree  ?
	}

	// お気に入り内のアイテムをすべて削除
	void removeAllItems(){ if ( clearFolder( getRoot() ) ) synchronized ( hmItems ){ hmItems.clear(); } }

	// フォルダ内のアイテムをすべて削除
	boolean clearFolder( DefaultMutableTreeNode dmTreeNode )
	{ if ( !containsNode( dmTreeNode ) ) return false;
		int n = dmTreeNode.getChildCount();
		if ( n <= 0 ) return false;
		DefaultTreeModel model = dTreeModel;
		for ( int i = n - 1; i >= 0; i -- )
		{ DefaultMutableTreeNode tn = (DefaultMutableTreeNode)dmTreeNode.getChildAt( i );
			model.removeNodeFromParent( tn );
			deleteNodeTree( tn );
		}
		classStateSaver.requestSave();
		refFavoriteMenu = null;
		return true;
	}

	// ノードを削除
	void removeNode( DefaultMutableTreeNode dmTreeNode )
	{ if ( !containsNode( dmTreeNode ) ) return;
		dTreeModel.removeNodeFromParent( dmTreeNode );
		classStateSaver.requestSave();
		refFavoriteMenu = null;
		deleteNodeTree( dmTreeNode );
	}

	// スレを配列分削除
	void removeThread( V2CThreadItem[] vaThreadItems )
	{ for ( int i = 0; i < vaThreadItems.length; i ++ ) removeThread( vaThreadItems[i] ); }

	// スレを削除
	void removeThread( V2CThreadItem threadItem )
	{ if ( !contains( threadItem ) ) return;
		removeItem( threadItem ); }

	//==========================
	// 一致する最初のアイテムを削除
	synchronized void removeItem( Object o )
	{
		if ( o instanceof DefaultMutableTreeNode )
		{
			if ( o == dTreeModel.getRoot() )
				return; // don't remove root anyway
			o = ( (DefaultMutableTreeNode)o ).getUserObject();
		}
		for ( Enumeration e = getNodeEnumeration();
			e.hasMoreElements(); )
		{
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement();
			if ( tn.getUserObject() == o )
			{
				dTreeModel.removeNodeFromParent( tn );
				classStateSaver.requestSave();
				refFavoriteMenu = null;
				deleteNodeTree( tn );
				return;
			}
		}
	}

	// スレの変更をツリーに反映
	synchronized void objectChanged( V2CThreadItem threadItem )
	{
		if ( threadItem == null || !contains( threadItem ) )
			return;
		for ( Enumeration e = getNodeEnumeration();
			e.hasMoreElements(); )
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			if ( node.getUserObject() == threadItem )
			{
				dTreeModel.nodeChanged( node );
				refFavoriteMenu = null;
				return;
			}
		}
	}

	// ノード以下の登録をマップから削除
	void deleteNodeTree( DefaultMutableTreeNode dmTreeNode )
	{       Object n = dmTreeNode.getUserObject();
		if ( n instanceof V2CThreadItem ){        V2CThreadItem CThreadItem = (V2CThreadItem)n;
			synchronized ( hmItems ) {      hmItems.remove( CThreadItem
					.getMapKey() );
			}
			if ( !containedElsewhere( CThreadItem, this ) ){        CThreadItem.setFavoriteRegistered( false );
				V2CThreadPanel.favoriteRegistrationChanged
					( CThreadItem );
				V2CThreadViewHistory.notifyUpdateThread( CThreadItem );
			}
			V2CThreadList.notifyFavoriteRegistrationChange( CThreadItem );
		} else if ( n instanceof V2CBoardItem ){        V2CBoardItem bi = (V2CBoardItem)n;
			synchronized ( hmItems ){       hmItems.remove( bi.getMapKey() ); }
		} else if ( n instanceof V2CRSSItem ){ V2CRSSItem ri = (V2CRSSItem)n;
			synchronized( hmItems ){hmItems.remove( ri.getURLString() ); }
		} else if ( n instanceof V2CFavoriteFolder ){ int nChildCount = dmTreeNode.getChildCount();
			for ( int i = 0; i < nChildCount; i ++ ){ DefaultMutableTreeNode ch = (DefaultMutableTreeNode)dmTreeNode.getChildAt( i );
				deleteNodeTree( ch );
			}
		}
	}

	// フォルダの名称を変更
	void renameFolder()
	{       DefaultMutableTreeNode dmTreeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		Object n = dmTreeNode.getUserObject();
		if ( !( n instanceof V2CFavoriteFolder ) )
			return;
		boolean bIsRoot = dmTreeNode.isRoot();
		V2CFavoriteFolder fn = (V2CFavoriteFolder)n;
		String newName = JOptionPane.showInputDialog
			( V2CSwingUtil.wrapString( bIsRoot ? "お気に入りの名前" : "フォルダの名前" ),
			fn.getName() );
		// Cancel or an empty name leaves everything unchanged.
		if ( newName == null || newName.length() == 0 ) return;
		synchronized ( this ){
			fn.setName( newName );
			dTreeModel.nodeChanged( dmTreeNode );
			classStateSaver.requestSave();
			refFavoriteMenu = null;
			if ( bIsRoot ){        sName = newName;
				Container parent = SwingUtilities.getAncestorOfClass( V2CTabbedPane.class, this );
				if ( parent != null )
					( (V2CTabbedPane)parent ).
						titleChanged( this );
				V2CFavoriteList.setTabText( this, newName );
				V2CThreadListHistory.entryChanged();
				V2CToolBarButtonPanel.requestSave();
				V2CMain.renameFavoritePanel( getIndex(), newName );
			}
		}
	}

	// ログの検索
	void logSearch()
	{       logSearchInItem( getRoot() );
	}

	// ログの検索
	void logSearchInSelectedItem( ActionEvent aEvent )
	{       DefaultMutableTreeNode dmTreeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		if ( dmTreeNode == null )
		{       if ( !( aEvent instanceof V2CGestureActionEvent ) )
				return;
			V2CGestureActionEvent gaEvent = (V2CGestureActionEvent)aEvent;
			if ( gaEvent.getComponent() != this )
				return;
			Point p = gaEvent.getStartPoint();
			TreePath tPath = getPathForLocation( p.x, p.y );
			if ( tPath == null )
				return;
			setSelectionPath( tPath );
			dmTreeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
			if ( dmTreeNode == null )
				return;
		}
		logSearchInItem( dmTreeNode );
	}

	/**
	 * A board searches that board's logs. A folder collects every thread in its subtree in
	 * preorder, nested folders included, and searches those; other items, or a folder with no
	 * threads, do nothing.
	 */
	private void logSearchInItem( DefaultMutableTreeNode dmTreeNode )
	{       Object n = dmTreeNode.getUserObject();
		if ( n instanceof V2CBoardItem )
		{       V2CBoardItem bi = (V2CBoardItem)n;
			V2CLogSearchPanel.showPanel(
				new V2CBoardItem[] { bi },
				bi.getName(), false );
			return;
		}
		if ( !( n instanceof V2CFavoriteFolder ) )
			return;
		ArrayList al = new ArrayList();
		for ( Enumeration e = dmTreeNode.preorderEnumeration();
			e.hasMoreElements(); )
		{       Object o = ( (DefaultMutableTreeNode)e.nextElement()
				).getUserObject();
			if ( !( o instanceof V2CThreadItem ) )
				continue;
			al.add( (V2CThreadItem)o );
		}
		int n2 = al.size();
		if ( n2 == 0 )
			return;
		V2CThreadItem threadArray[] = new V2CThreadItem[n2];
		for ( int i = 0; i < n2; i ++ ){        threadArray[i] = (V2CThreadItem)al.get( i );
		}
		V2CLogSearchPanel.showPanel( threadArray, "お気に入りフォルダ" );
	}

	// ログクリア
	void showClearLogPanel()
	{       DefaultMutableTreeNode dmTreeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		Object n = dmTreeNode.getUserObject();
		if ( !( n instanceof V2CBoardItem ) )
			return;
		V2CBoardItem bi = (V2CBoardItem)n;
		V2CClearLogPanel panel = new V2CClearLogPanel(
			bi.getName() );
		if ( !panel.showDialog() )
			return;
		V2CBoardItem.clearLogs(
			new V2CBoardItem[] { bi },
			panel.getDeleteActive() );
	}

	// 選択されたアイテムの配列を取得する。
	Object[] getSelectedItems()
	{       TreePath[] tpSelected = getSelectionPaths();
		if ( tpSelected == null || tpSelected.length == 0 )
			return null;
		ArrayList listItems = new ArrayList();
		int nLength = tpSelected.length;
		DefaultMutableTreeNode[] ua = new DefaultMutableTreeNode[nLength];
		for ( int i = 0; i < nLength; i ++ )
		{       Object item = ( (DefaultMutableTreeNode)tpSelected[i]
				.getLastPathComponent() ).getUserObject();
			listItems.add( item );
		}
		return listItems.toArray();
	}

	// 選択されたアイテムを取得する。
	Object getSelectedItem()
	{       return ( (DefaultMutableTreeNode)getLastSelectedPathComponent() )
			.getUserObject();
	}

	// 選択されたスレを取得する。
	V2CThreadItem[] getSelectedThreads()
	{       Object[] items = getSelectedItems();
		if ( items == null || items.length == 0 )
			return null;
		ArrayList threads = new ArrayList();
		for ( int i = 0; i < items.length; ++i ){        Object item = items[i];
			if ( item instanceof V2CThreadItem )
				threads.add( item );
		}
		int nThreads = threads.size();
		if ( nThreads == 0 )
			return null;
		return (V2CThreadItem[])threads.toArray( new V2CThreadItem[nThreads] );
	}

	// 選択されたスレを取得する。
	V2CThreadItem getSelectedThread(){        Object item = getSelectedItem();
		if ( !( item instanceof V2CThreadItem ) )
			return null;
		return (V2CThreadItem)item;
	}

	// 選択された板を取得する。
	V2CBoardItem getSelectedBoardItem(){        Object item = getSelectedItem();
		if ( !( item instanceof V2CBoardItem ) )
			return null;
		return (V2CBoardItem)item;
	}

	// 選択された RSS を取得する。
	V2CRSSItem getSelectedRSSItem(){        Object item = getSelectedItem();
		if ( !( item instanceof V2CRSSItem ) )
			return null;
		return (V2CRSSItem)item;
	}

	// 選択されたアイテムを外部で開く。
	void openSelectedItemOutside()
	{       Object item = getSelectedItem();
		if ( item instanceof V2CThreadItem ){        V2CThreadItem CThreadItem = (V2CThreadItem)item;
			V2CMiscUtil.openLinkOutside( CThreadItem
				.getFormalURLString() );
		} else if ( item instanceof V2CBoardItem ){        V2CBoardItem bi = (V2CBoardItem)item;
			V2CMiscUtil.openLinkOutside( bi.getURLString() );
		} else if ( item instanceof V2CURLItem ){        V2CURLItem ui = (V2CURLItem)item;
			V2CMiscUtil.openLinkOutside( ui.getURLString() );
		} else if ( item instanceof V2CExtCommand ){
		}
	}

	// お気に入りの名前を取得する
	String getFavoriteName()
	{ return sName; }

	public String toString()
	{ return sName; }

	// 選択された板に新スレを立てる
	void createNewThread()
	{       V2CBoardItem bi = getSelectedBoardItem();
		if ( bi == null )
			return; // 現状では board にのみ対応する
		bi.createNewThread();
	}

	// Send to Folder
	void showSendToFolderMenu()
	{       V2CThreadItem threadItems[] = getSelectedThreads();
		if ( threadItems == null || threadItems.length == 0 )
			return;
		V2CPopupListener.showPopup(
			new V2CSendToFolderMenu( threadItems, this ),
			null, this );
	}

	protected void paintComponent( Graphics g )
	{       super.paintComponent( g );
		Rectangle r = rSelRect;
		if ( r == null )
			return;
		Graphics2D g2d = (Graphics2D)g;
		g2d.setColor( Color.GRAY );
		g2d.drawRect( r.x, r.y, r.width, r.height );
	}

	/**
	 * Picks the popup by the kind of the lead node, checking the root first so the root folder
	 * gets the root menu rather than the folder menu. Action states are set before the menu is
	 * shown: copy actions for threads, the embedded-RSS action from the browser check, and
	 * AddToFavoriteM from whether the active thread panel's thread can go into the default panel.
	 */
	void showPopup( MouseEvent mEvent, Point pSelection )
	{       DefaultMutableTreeNode dmTreeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		Object n = dmTreeNode.getUserObject();
		V2CThreadItem[] vaSelectedThreads = null;
		String sPopupName = null;
		if ( dmTreeNode == getRoot() ){        sPopupName = "FavoriteRoot";
			// ルートのタブ保存設定の選択
			V2CAction.setSelected( "ToggleEnableSave", bTabSaveEnabled );
			V2CAction.setEnabled( "SaveTabState", bTabSaveEnabled );
			V2CSendToMenu.setItemAndPoint( this, pSelection );
		}else if ( n instanceof V2CThreadItem ){        sPopupName = "FavoriteThread";
			V2CAction.setEnabled( "SendToFolder",
				V2CSendToFolderMenu.checkItem( n ) );
			V2CAction.setEnabled( "CopyTitle", true );
			V2CAction.setEnabled( "CopyThreadURL", true );
			V2CAction.setEnabled( "CopyTitleAndURL", true );
			V2CAction.setEnabled( "CopyLocalDatPath", true );
			vaSelectedThreads = getSelectedThreads();
		}else if ( n instanceof V2CBoardItem ){        sPopupName = "FavoriteBoard";
		}else if ( n instanceof V2CRSSItem ){ sPopupName = "FavoriteRSS";
			V2CAction.setEnabled( "OpenRSSInside",
				V2CWebBrowserUtil.checkJDIC() );
		}else if ( n instanceof V2CURLItem ){        sPopupName = "FavoriteURL";
		}else if ( n instanceof V2CExtCommand ){        sPopupName = "FavoriteCMD";
		}else if ( n instanceof V2CFavoriteFolder ){        sPopupName = "FavoriteFolder";
		}
		JPopupMenu popup = V2CMain.getPopupMenu( sPopupName );
		if ( popup == null )
			return;
		V2CThreadPanel pp = V2CThreadPanel.getActivePanel();
		if ( pp != null )
			V2CAction.setEnabled( "AddToFavoriteM",
				isAddableToDefault( pp.getThreadItem() ) );
		V2CAction.setEnabled( "DeleteFavoriteThreadM", true ); // omajinai ...
		if ( vaSelectedThreads != null )
			V2CThreadLabelMenu.setSelectedThread(
				vaSelectedThreads, popup );
		V2CPopupListener.showPopup( popup, mEvent, this,
					    pSelection.x, pSelection.y );
	}

	/**
	 * Adds per-type icons and colors and the response-count prefix to the base item renderer.
	 */
	private static class MyRenderer extends V2CTree.ItemRenderer
	{
		static Icon iFolderIcon = V2CSwingUtil.getItemIcon( "Folder" );
		static Icon iFolderOpenIcon = V2CSwingUtil.getItemIcon( "FolderOpen" );
		/**
		 * Length of the prefix put in front of the current thread title; 0 when there is none,
		 * which skips the overpaint.
		 */
		int nResToGetCharCount;
		/**
		 * Text bounds rectangle of the label UI, read through reflection; null when the UI is not
		 * a BasicLabelUI or the field cannot be read, in which case the prefix is not overpainted.
		 */
		Rectangle vTextRect;
		Icon icBoard = V2CBoardItem.getIcon();
		Icon icRSS = V2CRSSItem.getIcon();
		Font vLastFont;
		FontMetrics vLastFontMetrics;

		MyRenderer()
		{       setClosedIcon( iFolderIcon );
			setOpenIcon( iFolderOpenIcon );
		}

		// テキスト描画位置を BasicLabelUI から取得する
		public void updateUI()
		{       super.updateUI();
			LabelUI ui = getUI();
			Rectangle r = null;
			if ( ui instanceof BasicLabelUI )
			{       try {
					Field f = BasicLabelUI.class.getDeclaredField( "paintTextR" );
					if ( f != null )
					{       f.setAccessible( true );
						Object o = f.get( ui );
						if ( o instanceof Rectangle )
							r = (Rectangle)o;
					}
				} catch ( Exception e ){}
			}
			vTextRect = r;
		}

		/**
		 * Only non-folder items replace the icon, so folders keep the open and closed icons set in
		 * the constructor; with icons off, every icon, folder icons included, is removed. Threads
		 * take the color of their thread label and boards their own color, both stored for the
		 * base renderer's painting.
		 */
		public Component getTreeCellRendererComponent( JTree tree, Object value,
			boolean bSelected, boolean bExpanded, boolean bLeaf, int nRow,
			boolean bHasFocus )
		{       super.getTreeCellRendererComponent( tree, value, bSelected,
				bExpanded, bLeaf, nRow, bHasFocus );
			Object n = ( (DefaultMutableTreeNode)value ).getUserObject();
			if ( V2CFavoritePanel.bShowIcon )
			{       if ( n instanceof V2CThreadItem )
					setIcon( ( (V2CThreadItem)n ).getIconForFP() );
				else if ( n instanceof V2CBoardItem )
					setIcon( icBoard );
				else if ( n instanceof V2CRSSItem )
					setIcon( icRSS );
				else if ( n instanceof V2CURLItem )
					setIcon( ( (V2CURLItem)n ).getIcon() );
				else if ( n instanceof V2CExtCommand )
					setIcon( ( (V2CExtCommand)n ).getIcon() );
			} else
				setIcon( null );
			Color c = null;
			nResToGetCharCount = 0;
			if ( n instanceof V2CThreadItem )
			{       V2CThreadItem ti = (V2CThreadItem)n;
				String sTitle = ti.getTitleOrAlias();
				V2CThreadLabel tl = ti.getThreadLabel();
				if ( tl != null )
					c = tl.getColor();
				if ( V2CFavoritePanel.bShowResToGet )
				{       String sRes = ti.getResNumToGetForLabel();
					if ( sRes != null )
					{       nResToGetCharCount = sRes.length();
						sTitle = sRes + sTitle;
					}
				}
				// The text is replaced only when it differs from the plain title, so unchanged
				// titles keep the text set by the base renderer.
				if ( !V2CMiscUtil.isEqual( ti.getTitle(), sTitle ) )
					setText( sTitle );
			} else if ( n instanceof V2CBoardItem )
				c = ( (V2CBoardItem)n ).getColor( false );
			cLabelColor = c;
			this.bSelected = bSelected;
			return this;
		}

		// 取得レス数の部分を元の色で描き直す
		public void paintComponent( Graphics g )
		{       Color c = g.getColor();
			super.paintComponent( g );
			int nCount = nResToGetCharCount;
			if ( nCount <= 0 )
				return;
			Rectangle r = vTextRect;
			if ( r == null )
				return;
			if ( r.width <= 0 || r.height <= 0 )
				return;
			g.setColor( c );
			FontMetrics fm = vLastFontMetrics;
			if ( vLastFont != getFont() )
			{       fm = g.getFontMetrics();
				vLastFontMetrics = fm;
			}
			// The prefix is drawn at the text rectangle's x plus one and at its top plus the font
			// ascent, the baseline of the first line; a text shorter than the count is left alone.
			String s = getText();
			if ( s != null && s.length() >= nCount )
				g.drawString( s.substring( 0, nCount ), r.x + 1,
					r.y + fm.getAscent() );
		}
	}

	private class PopupListener extends V2CTree.LabelPopupListener
	{
		/**
		 * pPress anchors the rubber band. tpSelectedPath is the row pressed in a single click, or
		 * null when the press was off the rows; release opens an item only when it is set, and
		 * drag starts a band only when it is null. tpAnchorPath is the start of shift-range
		 * selection.
		 */
		Point pPress;
		TreePath tpSelectedPath, tpAnchorPath;
		/**
		 * Modifier sets passed to checkMask: for a range selection button 1 and shift must be
		 * down, and none of control, meta, alt or alt-graph may be.
		 */
		static final int LEAD_ONMASK =
			MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK;
		static final int LEAD_OFFMASK =
			MouseEvent.CTRL_DOWN_MASK | MouseEvent.META_DOWN_MASK
			| MouseEvent.ALT_DOWN_MASK | MouseEvent.ALT_GRAPH_DOWN_MASK;

		/**
		 * Events not defined by V2CPopupListener are ignored. The extended modifiers are stored
		 * for later checkMask calls. A double click keeps the earlier tpSelectedPath so the
		 * release can still open that row.
		 */
		public void mousePressed( MouseEvent mEvent )
		{       if( !V2CPopupListener.isDefined( mEvent ) ) return;
			pPress = mEvent.getPoint();
			rSelRect = null;
			nModifiersEx = mEvent.getModifiersEx();
			int nClickCount = mEvent.getClickCount();
			if ( nClickCount == 1 ){        tpSelectedPath = null;
			}
			TreePath tPath = getPathForLocation( mEvent.getX(),
							     mEvent.getY() );
			// The gesture map sees the press first; its second argument is true except on
			// Macintosh when the press lands on a row.
			if ( vGestureMap.mousePressed( mEvent,
					!V2CApp.isMacintosh() || tPath == null ) )
			{       V2CFavoritePanel.this.showPopup( mEvent );
				return;
			}
			// Only single clicks with button 1 or 2 go on to selection handling.
			int nButton = mEvent.getButton();
			if ( nClickCount != 1 || !( nButton == MouseEvent.BUTTON1 ||
				nButton == MouseEvent.BUTTON2 ) )
				return;
			if ( tPath != null ){        setSelectionPath( tPath );
				tpSelectedPath = tPath;
				return;
			}

			// A press below or beside the rows uses the nearest row. A plain button-1 press, or a
			// button-2 press without shift, control, meta or alt-graph, selects that row alone and
			// makes it the anchor.
			tPath = getClosestPathForLocation( mEvent.getX(), mEvent.getY() );
			if ( tPath != null )
			{       if ( checkMask( MouseEvent.BUTTON1_DOWN_MASK,
					LEAD_OFFMASK | MouseEvent.SHIFT_DOWN_MASK )
				|| checkMask( MouseEvent.BUTTON2_DOWN_MASK,
					MouseEvent.SHIFT_DOWN_MASK |
						MouseEvent.CTRL_DOWN_MASK |
						MouseEvent.META_DOWN_MASK |
						MouseEvent.ALT_GRAPH_DOWN_MASK ) ){
					clearSelection();
					setSelectionPath( tPath );
					tpAnchorPath = tPath;
				}
				else if ( checkMask( LEAD_ONMASK, LEAD_OFFMASK ) ){
					// Shift with button 1 extends from the anchor when there is one; without an
					// anchor the selection is cleared and this row becomes the anchor.
					if ( tpAnchorPath != null )
						selectRange( tPath );
					else
					{
						clearSelection();
						tpAnchorPath = tPath;
					}
				}
			}
		}

		/**
		 * Adds each row between the anchor and the target, inclusive in either direction, whose
		 * path has the anchor's length and the same parent path object and whose node is a thread.
		 * A root anchor (path length 1) selects nothing. Example: anchor at row 3 and target at
		 * row 7 scan rows 3 to 7, and a row inside a subfolder has a longer path and is skipped.
		 */
		private void selectRange( TreePath selPath )
		{
			int i;
			int row0 = getRowForPath( tpAnchorPath );
			int row1 = getRowForPath( selPath );
			if ( row0 < 0 || row1 < 0 )
				return;
			if ( row0 > row1 ){        int s = row0;
				row0 = row1;
				row1 = s;
			}
			int s = tpAnchorPath.getPathCount();
			if ( s == 1 )
				return;
			TreePath tp = tpAnchorPath.getParentPath();
			for ( i = row0; i <= row1; i ++ ){        TreePath tt = getPathForRow( i );
				if ( tt.getPathCount() != s
					|| tt.getParentPath() != tp )
					continue;
				DefaultMutableTreeNode tn = (DefaultMutableTreeNode)
					tt.getLastPathComponent();
				if ( !( tn.getUserObject()
					instanceof V2CThreadItem ) )
					continue;
				addSelectionRow( i );
			}
		}

		public void mouseReleased( MouseEvent mEvent )
		{       if ( !V2CPopupListener.isDefined( mEvent ) )
				return;
			// The area of the last band is repainted with one extra pixel, because drawRect covers
			// width plus one and height plus one.
			if ( rSelRect != null )
			{       repaint( rSelRect.x, rSelRect.y,
					rSelRect.width + 1, rSelRect.height + 1 );
				rSelRect = null;
			}
			// The gesture state is read before the gesture map handles the release, since that
			// call may end the gesture.
			boolean bInGesture = V2CGestureMap.isInGesture();
			if ( vGestureMap.mouseReleased( mEvent ) ){        V2CFavoritePanel.this.showPopup( mEvent );
				return;
			}
			// On Macintosh a gesture blocks opening only if the pointer moved; elsewhere any
			// gesture in progress blocks it.
			if ( V2CApp.isMacintosh() ){        if ( bInGesture && V2CGestureMap.hasPointerMoved() )
					return;
			} else {
				if ( bInGesture )
					return;
			}
			if ( tpSelectedPath == null )
				return;
			// The release must be over a row, and a simple click must end on the same row it
			// pressed, before the item opens in the mode the click manager gives for "G".
			TreePath tp = getPathForLocation( mEvent.getX(), mEvent.getY() );
			if ( tp == null
		|| ( V2CSwingUtil.isSimpleClick( mEvent )
		&& !tp.equals( tpSelectedPath ) ) )
				return;
			openSelectedItem( true, V2CMouseClickManager
				.checkClickAction( "G", mEvent ) );
		}

		/**
		 * A band is drawn only for a plain button-1 drag that began off the rows.
		 */
		public void mouseDragged( MouseEvent aEvent )
		{       if ( vGestureMap.mouseDragged( aEvent ) ) return;
			if ( !checkMask( MouseEvent.BUTTON1_DOWN_MASK,
				LEAD_OFFMASK | MouseEvent.SHIFT_DOWN_MASK ) ) return;
			if ( tpSelectedPath == null ) calcSelRect( aEvent );
		}

		/**
		 * Builds the band from the press point and the current point with both sides widened by
		 * one, so a drag of zero distance is a 1 by 1 box. Example: press (10,40) and current
		 * (4,20) give x=4, y=20, w=7, h=21. The repaint covers the union with the previous band,
		 * computed into r0, so old edges are erased.
		 */
		void calcSelRect( MouseEvent aEvent )
		{       Point p0 = pPress;
			if ( p0 == null ) return;
			Rectangle r0 = rSelRect;
			Point p1 = aEvent.getPoint();
			int x = Math.min( p0.x, p1.x );
			int y = Math.min( p0.y, p1.y );
			int w = Math.abs( p1.x - p0.x ) + 1;
			int h = Math.abs( p1.y - p0.y ) + 1;
			rSelRect = new Rectangle( x, y, w, h );
			if ( r0 != null )
				SwingUtilities.computeUnion( x, y, w, h, r0 );
			else	r0 = rSelRect;
			repaint( r0.x, r0.y, r0.width + 1, r0.height + 1 );
			// 以前の選択をクリアして選択スレの更新
			clearSelection();
			// Selection mirrors selectRange: rows nearest both corners bound the scan, and only
			// thread siblings of the upper row's node are added; a root upper row selects nothing.
			int row0 = getClosestRowForLocation( p0.x, p0.y );
			int row1 = getClosestRowForLocation( p1.x, p1.y );
			if ( row1 < row0 ){        int s = row0; row0 = row1; row1 = s;
			}
			TreePath tp = getPathForRow( row0 );
			int j = tp.getPathCount();
			if ( j == 1 )
				return;
			Rectangle rRow1 = getRowBounds( row1 );
			// When the bottom of the lower row is above the band's top, the band lies below the
			// last row and selects nothing.
			if ( rRow1.y + rRow1.height < y )
				return;
			TreePath tParent = tp.getParentPath();
			for ( int i = row0; i <= row1; i ++ ){        tp = getPathForRow( i );
				if ( tp.getPathCount() != j
					|| tp.getParentPath() != tParent )
					continue;
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)
					tp.getLastPathComponent();
				if ( !( node.getUserObject()
					instanceof V2CThreadItem ) )
					continue;
				addSelectionRow( i );
			}
		}
	}

	// ルートノードを取得する
	DefaultMutableTreeNode getRoot()
	{ return (DefaultMutableTreeNode)dTreeModel.getRoot(); }

	// お気に入りのエントリ リストを取得する
	Enumeration getNodeEnumeration()
	{
		// Preorder from the root, root included, so every walk built on it also sees the root
		// folder.
		return ( (DefaultMutableTreeNode)dTreeModel.getRoot() )
			.preorderEnumeration();
	}

	// お気に入りのツリーを復帰する
	boolean restoreFavorites( BufferedReader rr )
	{
		Stack vStack = new Stack();
		DefaultMutableTreeNode parent = null;
		DefaultMutableTreeNode newNode = null;

		while ( true ){       String line;
			try {
				line = rr.readLine();
			} catch( IOException e )
			{ System.out.println( e.getMessage() ); return false; }
			if ( line == null || line.length() == 0 ) return true;
			int len = line.length();
			int nLevel = 0, i;
			char c = 0;
			for ( i = 0; i < len; i ++ )
			{ c = line.charAt( i );
				if ( c < '0' || c > '9' ) break;
				nLevel = nLevel * 10 + ( c - '0' );
			}
			if ( i == 0 ) return false;
			if ( c != ',' ) for ( ; i < len; i ++ )
			{ c = line.charAt( i );
				if ( c == ',' ) break;
				if ( c != ' ' ) return false;
			}
			// A missing comma or a payload of fewer than two characters ends the loop, and the
			// method then returns false.
			if ( c != ',' || i >= len - 2 ) break;
			i ++;
			// Equal level keeps the parent, one deeper makes the last node read the parent and
			// pushes it, and a smaller level pops back. Example: root at 0 leaves the stack size
			// at 1; a folder at 1 keeps the root as parent; a thread at 2 equals size plus one, so
			// the folder becomes parent and size is 2; a later line at 1 pops once and the root is
			// parent again.
			int ss = vStack.size();
			if ( nLevel < ss )
			{ for ( int j = 0; j < ss - nLevel; j ++ ) vStack.pop();
				parent = (DefaultMutableTreeNode)vStack.peek();
			}
			else if ( nLevel == ss + 1 )
			{ parent = newNode;
				vStack.push( newNode );
			}
			// A payload whose second character is a comma is given to V2CFavoriteFolder.restore.
			if ( line.charAt( i + 1 ) == ',' )
			{ V2CFavoriteFolder f = V2CFavoriteFolder
					.restore( line, i );
				if ( f != null )
					newNode = new DefaultMutableTreeNode( f );
			}else if ( line.regionMatches( i, "URL:", 0, 4 ) )
			{ V2CURLItem ui = V2CURLItem
					.restoreItem(
						line.substring( i + 4 ) );
				// URL and command items are placed in the tree but not in the map; lines the item
				// classes cannot restore are skipped.
				if ( ui == null )
					continue;
				newNode = new DefaultMutableTreeNode( ui, false );
			}else if ( line.regionMatches( i, "CMD:", 0, 4 ) )
			{ V2CExtCommand xi = V2CExtCommand
					.restoreItem(
						line.substring( i + 4 ) );
				if ( xi == null )
					continue;
				newNode = new DefaultMutableTreeNode( xi, false );
			}else{ int nComma = line.indexOf( ',', i );
				if ( nComma < 0 )
				{ String sTitle = line.substring( i );
					if( sTitle.startsWith( "RSS:" ) ){
						V2CRSSItem ri = V2CRSSItem.
							getRSSItem( sTitle.substring( 4 ) );
						if( ri == null )
							continue;
						hmItems.put( ri.getURLString(), ri );
						newNode = new DefaultMutableTreeNode( ri, false ); }
					else
					{ V2CBoardItem bi = V2CBoardItem.getBoardItem( sTitle );
						if ( bi == null )
							continue;
						hmItems.put( bi.getMapKey(), bi );
						newNode = new DefaultMutableTreeNode( bi, false );
					}
				}else{  String sBBS = line.substring( i, nComma );
					i = nComma + 1;
					nComma = line.indexOf( ',', i );
					if ( nComma < 0 )
						continue;
					String sKey = line.substring( i, nComma );
					V2CThreadItem ti =
						V2CThreadItem.getThreadItem( sBBS, sKey );
					if ( ti == null )
					{       System.out.println( "V2CThreadItem null: "
							+ sBBS + "," + sKey );
						continue;
					}
					ti.setFavoriteRegistered( true );
					hmItems.put( ti.getMapKey(), ti );
					newNode = new DefaultMutableTreeNode( ti, false );
				}
			}
			// The first node read becomes the root and supplies the panel name and tab color,
			// which saveFavorites writes back only on the root line.
			if( parent == null ){ // 最初のフォルダをルートにする
				Object o = newNode.getUserObject();
				if( !( o instanceof V2CFavoriteFolder ) )
					return false;
				V2CFavoriteFolder ff = (V2CFavoriteFolder)o;
				sName = ff.getName();
				cTabColor = ff.vTabColor;
				dTreeModel.setRoot( newNode );
				parent = newNode;
				vStack.push( newNode );
				continue;
			}
			dTreeModel.insertNodeInto( newNode, parent, parent.getChildCount() );
		} //while end
		return false;
	}

	// お気に入りのツリーを保存
	boolean saveFavorites( BufferedWriter ww ) throws IOException
	{       StringBuffer sbIndent = new StringBuffer();
		return saveFavorites( (DefaultMutableTreeNode)dTreeModel.getRoot(),
				      ww, sbIndent );
	}

	// お気に入りのツリーを保存
	synchronized boolean saveFavorites( DefaultMutableTreeNode tNode,
		BufferedWriter ww, StringBuffer sbIndent ) throws IOException
	{       int nIndentLength = sbIndent.length();
		int i;
		Object n = tNode.getUserObject();
		if( n instanceof V2CThreadItem )
		{       V2CThreadItem CThreadItem = (V2CThreadItem)n;
			ww.write( String.valueOf( nIndentLength ) );
			ww.write( ',' );
			ww.write( CThreadItem.getFavoriteSaveString() );
			ww.newLine();
			return true;
		}
		if( n instanceof V2CBoardItem )
		{       V2CBoardItem bi = (V2CBoardItem)n;
			ww.write( String.valueOf( nIndentLength ) );
			ww.write( ',' );
			ww.write( bi.getURLString() );
			ww.newLine();
			return true;
		}
		if( n instanceof V2CRSSItem )
		{       V2CRSSItem ri = (V2CRSSItem)n;
			ww.write( String.valueOf( nIndentLength ) );
			ww.write( ',' );
			ww.write( "RSS:" );
			ww.write( ri.getURLString() );
			ww.newLine();
			return true;
		}
		if( n instanceof V2CURLItem )
		{       V2CURLItem ui = (V2CURLItem)n;
			String sURL = ui.getSaveString();
			ww.write( String.valueOf( nIndentLength ) );
			ww.write( ',' );
			ww.write( "URL:" );
			if( sURL != null ) ww.write( sURL );
			ww.newLine();
			return true;
		}
		if( n instanceof V2CExtCommand )
		{       V2CExtCommand xi = (V2CExtCommand)n;
			V2CPackedPropValue ppv = xi.getSaveValue();
			if( ppv == null ) return true;
			String sCMD = ppv.getSaveString();
			ww.write( String.valueOf( nIndentLength ) );
			ww.write( ',' );
			ww.write( "CMD:" );
			if( sCMD != null ) ww.write( sCMD );
			ww.newLine();
			return true;
		}
		if( n instanceof V2CFavoriteFolder )
		{       V2CFavoriteFolder fn = (V2CFavoriteFolder)n;
			ww.write( String.valueOf( nIndentLength ) );
			// Folder lines write no comma here; the folder's save string supplies the rest, and
			// only the root line carries the tab color.
			ww.write( fn.getSaveString( nIndentLength == 0 ? cTabColor : null ) );
			ww.newLine();
			int nChildCount = tNode.getChildCount();
			if( nChildCount == 0 ) return true;
			sbIndent.append( ' ' );
			for( i = 0; i < nChildCount; i++ ){      DefaultMutableTreeNode ch = (DefaultMutableTreeNode)tNode.getChildAt( i );
				if( !saveFavorites( ch, ww, sbIndent ) ) return false;
			}
			sbIndent.setLength( nIndentLength );
			return true;
		}
		return false;
	}

	// タブをお気に入りに保存
	synchronized void saveTabs(){
		if ( !bTabSaveEnabled )
			return;
		int i;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)
			dTreeModel.getRoot();
		ArrayList v = getThreadItems();
		root.removeAllChildren();
		synchronized ( hmItems )
		{       hmItems.clear();
			for ( i = 0; i < v.size(); i ++ ){        V2CThreadList.notifyFavoriteRegistrationChange(
					(V2CThreadItem)v.get( i ) );
			}
			v.clear();
			V2CTabbedPane tbp = V2CMain.getDefaultPane( "ThreadList" );
			if ( tbp != null )
			{       for ( i = 0; i < tbp.getPanelCount(); i ++ ){        V2CPanel panel = tbp.getPanelAt( i );
					Object n = null;
					String key;
					if ( panel instanceof V2CBoardList ){        n = ( (V2CBoardList)panel ).getItem();
						key = ( (V2CBoardItem)n ).getURLString();
					} else if ( panel instanceof V2CRSSEntryList ){        n = ( (V2CRSSEntryList)panel ).getItem();
						key = ( (V2CRSSItem)n ).getURLString();
					} else    continue;
					if ( hmItems.containsKey( key ) ) continue;
					DefaultMutableTreeNode ch =
						new DefaultMutableTreeNode( n, false );
					dTreeModel.insertNodeInto( ch, root,
								   root.getChildCount() );
					hmItems.put( key, n );
				}
			}
			tbp = V2CMain.getDefaultPane( "ThreadView" );
			if ( tbp != null )
			{       for ( i = 0; i < tbp.getPanelCount(); i ++ ){        V2CPanel panel = tbp.getPanelAt( i );
					if ( !( panel instanceof V2CThreadPanel ) ) continue;
					V2CThreadItem threadItem = ( (V2CThreadPanel)
						panel ).getThreadItem();
					if ( threadItem instanceof V2CNewThreadItem )
						continue;
					String key = threadItem.getMapKey();
					if ( hmItems.containsKey( key ) ) continue;
					DefaultMutableTreeNode ch =
						new DefaultMutableTreeNode( threadItem, false );
					dTreeModel.insertNodeInto
						( ch, root,
						root.getChildCount() );
					hmItems.put( key, threadItem );
					V2CThreadList.notifyFavoriteRegistrationChange( threadItem );
				}
			}
		}
		dTreeModel.nodeStructureChanged( root );
		classStateSaver.requestSave();
		refFavoriteMenu = null;
	}

	// タブ データをお気に入りから復帰
	void restoreTabs(){
		V2CTabbedPane tabbedPane = V2CMain
			.getDefaultPane( "ThreadList" );
		if ( tabbedPane != null )
			tabbedPane.removeAllTabs( true );
		tabbedPane = V2CMain.getDefaultPane( "ThreadView" );
		if ( tabbedPane != null )
			tabbedPane.removeAllTabs( true );
		Enumeration i = getNodeEnumeration();
		int nThreads = 0;
		V2CThreadPanel.setMaxThreadCache( nMaxRestorePanelCount );
		try {
			while ( i.hasMoreElements() ){
				Object n = ( (DefaultMutableTreeNode)i.nextElement() ).getUserObject();
				if ( n instanceof V2CThreadItem )
					V2CThreadPanel.openWithoutLoading( (V2CThreadItem)n );
				else if ( n instanceof V2CBoardItem )
					( (V2CBoardItem)n ).open( false, true );
				else if( n instanceof V2CRSSItem )
					( (V2CRSSItem)n ).open( false, true, false );
				else    continue;
				if ( ++ nThreads >= nMaxRestorePanelCount )
					break;
			}
		}
		finally { V2CThreadPanel.restoreDefaultMaxThreadCache(); }
	}

	//  お気に入りから Thread item の ArrayList を取得する
	ArrayList getThreadItems()
	{
		ArrayList result = new ArrayList();
		for ( Enumeration i = getNodeEnumeration();
			i.hasMoreElements(); )
		{ Object o = ( (DefaultMutableTreeNode)i.nextElement() )
				.getUserObject();
			if ( !( o instanceof V2CThreadItem ) )
				continue;
			if ( !result.contains( o ) ) result.add( o );
		}
		return result;
	}

	// お気に入りを開く
	void open( boolean bSelect, String sOpenMode )
	{
		if ( sOpenMode == null )
			return;
		boolean bNew = false;
		boolean bBackNew = false;
		if ( sOpenMode.equals( "ON" ) )
			bNew = true;
		else if ( sOpenMode.equals( "BN" ) )
		{
			bNew = true;
			bBackNew = true;
		}
		open( bSelect, bNew, bBackNew );
	}
	void open( boolean bSelect, boolean bNew )
	{ open( bSelect, bNew, false ); }
	private void open( boolean bSelect, boolean bNew, boolean bBackNew )
	{
		V2CMain.hideTreePaneFrame( false );
		V2CFavoriteList.openFavorite( this, bSelect, bNew, bBackNew );
	}

	//==========================
	// お気に入りフォルダへの登録可否
	boolean isAddable( Object n )
	{
		if ( n instanceof V2CThreadItem[] ){        V2CThreadItem[] vThreads = (V2CThreadItem[])n;
			for ( int i = 0; i < vThreads.length; i ++ ){        if ( !isAddable( vThreads[i] ) )
					return false;
			}
			return true;
		}
		String key;
		if( n instanceof V2CThreadItem )
		{       V2CThreadItem thread =
				(V2CThreadItem)n;
			// スレの nres 0 はお気に入りに登録しない
			if ( thread.getNResGet() == 0 ){
				return false;
			}
			key = thread.getMapKey();
		}
		else if ( n instanceof V2CBoardItem )
			key = ( (V2CBoardItem)n ).getMapKey();
		else if( n instanceof V2CRSSItem )
			key = ( (V2CRSSItem)n ).getURLString();
		else if( n instanceof V2CURLItem )
			return true;
		else if( n instanceof V2CExtCommand )
			return true;
		else    return false;
		if( key != null && !contains( key ) )
			return true;
		return false;
	}

	// お気に入りフォルダ内を選択位置でスクロール
	void scrollToPathVertically( TreePath path )
	{
		if ( path == null )
			return;
		makeVisible( path );
		Rectangle nodeBounds = getPathBounds( path );
		if ( nodeBounds == null )
			return;
		Rectangle viewBounds = getVisibleRect();
		scrollRectToVisible( new Rectangle( viewBounds.x,
			nodeBounds.y, viewBounds.width, nodeBounds.height ) );
	}

	// V2C Item インスタンスの mapKey を取得
	private static String getObjectKeyString( Object o )
	{
		if ( o instanceof V2CThreadItem ) return ( (V2CThreadItem)o ).getMapKey();
		if ( o instanceof V2CBoardItem ) return ( (V2CBoardItem)o ).getMapKey();
		if( o instanceof V2CRSSItem )    return ( (V2CRSSItem)o ).getURLString();
		if( o instanceof V2CURLItem ) return "";
		if( o instanceof V2CExtCommand ) return "";
		return null;
	}

	// お気に入りフォルダにアイテムを登録
	boolean insertItem( Object o ){ return insertItem( o, null, false ); }
	// お気に入りフォルダにアイテムを登録 ( 選択項目の後ろに挿入するか指定 )
	boolean insertItem( Object o, boolean bInsertAfter ){ return insertItem( o, null, bInsertAfter ); }

	// お気に入りフォルダにアイテムを登録 ( 複数のスレも可 )
	synchronized boolean insertItem( Object o, DefaultMutableTreeNode tNode, boolean bInsertAfter )
	{
		DefaultMutableTreeNode ti = null;
		if ( o instanceof V2CThreadItem[] ){        V2CThreadItem[] vThreads = (V2CThreadItem[])o;
			boolean result = true;
			if ( bInsertAfter ){        for ( int i = vThreads.length - 1; i >= 0; -- i ){        if ( !insertItem( vThreads[i], tNode, true ) )
						result = false;
				}
			} else {        for ( int i = 0; i < vThreads.length; i ++ ){        if ( !insertItem( vThreads[i], tNode, false ) )
						result = false;
				}
			}
			return result;
		}
		String key = getObjectKeyString( o );
		if ( key == null )
			return false;
		synchronized ( hmItems )
		{       if ( hmItems.containsKey( key ) )
				return false;
			// The target falls back to the lead selection and then to the root. A folder target
			// appends the item as its last child; an item target puts it before or after that item
			// in the same parent.
			if ( tNode == null )
				tNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
			if ( tNode == null )
				tNode = (DefaultMutableTreeNode)dTreeModel.getRoot();
			ti = new DefaultMutableTreeNode( o, false );
			Object n = tNode.getUserObject();
			if ( n instanceof V2CFavoriteFolder ){        dTreeModel.insertNodeInto( ti, tNode, tNode.getChildCount() );
			}else if ( isNormalItem( n ) ){        // フォルダ以外の場合はその前後に挿入
				DefaultMutableTreeNode parent =
					(DefaultMutableTreeNode)tNode.getParent();
				int nLocation = parent.getIndex( tNode );
				dTreeModel.insertNodeInto( ti, parent,
					bInsertAfter ? ( nLocation + 1 ) : nLocation );
			} else {
				System.out.println( "?: " + n );
				return false;
			}
			classStateSaver.requestSave();
			refFavoriteMenu = null;
			scrollToPathVertically( new TreePath( ti.getPath() ) );
			// URL, Command はマップに登録を許さない
			if ( o instanceof V2CURLItem ) return true;
			if ( o instanceof V2CExtCommand ) return true;
			hmItems.put( key, o );
		}
		// Thread flags and notifications run after the map lock is released.
		if ( o instanceof V2CThreadItem ){        V2CThreadItem ti2 = (V2CThreadItem)o;
			ti2.setFavoriteRegistered( true );
			V2CThreadPanel.favoriteRegistrationChanged( ti2 );
			V2CThreadList.notifyFavoriteRegistrationChange( ti2 );
			V2CThreadViewHistory.notifyUpdateThread( ti2 );
		}
		return true;
	}

	// お気に入りフォルダにアイテムを登録
	DefaultMutableTreeNode insertItem( Object o, DefaultMutableTreeNode tnTarget,
		int nInsertIndex, boolean scrollVisible )
	{ DefaultMutableTreeNode dmNode = (DefaultMutableTreeNode)dTreeModel.getRoot();
		DefaultMutableTreeNode dmFolderNode = null;
		if ( o instanceof DefaultMutableTreeNode )
		{ if ( o == dmNode ) return null;
			DefaultMutableTreeNode dmSource = (DefaultMutableTreeNode)o;
			o = dmSource.getUserObject();
			if ( o instanceof V2CFavoriteFolder ) dmFolderNode = dmSource;
		}
		if ( o == null ) return null;
		boolean bIsFolder = o instanceof V2CFavoriteFolder;
		boolean bIsInRoot = false;
		DefaultMutableTreeNode tn = tnTarget;
		for ( int i = 0; i < 1000; i ++ )
		{ if ( tn == null ) return null;
			if ( tn == dmFolderNode ) return null;
			if ( tn == dmNode ){ bIsInRoot = true; break; }
			tn = (DefaultMutableTreeNode)tn.getParent();
		}
		if ( !bIsInRoot ) return null;
		if ( dmFolderNode != null )
		{ bIsInRoot = false;
			tn = dmFolderNode;
			for ( int i = 0; i < 1000; i ++ )
			{ tn = (DefaultMutableTreeNode)tn.getParent();
				if ( tn == null ) return null;
				if ( tn == dmNode ){ bIsInRoot = true; break; }
			}
			if ( !bIsInRoot ){ System.out.println( "not in the same fav !" );
				return null; }
		}
		// Folders have no key; other objects without one are refused.
		String key = bIsFolder ? null : getObjectKeyString( o );
		if ( !bIsFolder && key == null ) return null;
		synchronized ( hmItems )
		{ if ( bIsFolder )
			{ if ( dmFolderNode != null )
				{ collapsePath( new TreePath( dmFolderNode ) );
					dTreeModel.removeNodeFromParent( dmFolderNode );
				}
			}else removeItem( o );
			if ( dmFolderNode == null )
				dmFolderNode = new DefaultMutableTreeNode( o, bIsFolder );
			dTreeModel.insertNodeInto( dmFolderNode, tnTarget, nInsertIndex );
			classStateSaver.requestSave();
			refFavoriteMenu = null;
			if ( scrollVisible )
				scrollToPathVertically( new TreePath( dmFolderNode.getPath() ) );
			// URL, Command はマップに登録を許さない
			if ( key != null && !( o instanceof V2CURLItem ) && !( o instanceof V2CExtCommand ) )
				hmItems.put( key, o );
		}//synchronized hmItems
		if ( o instanceof V2CThreadItem )
		{ 	V2CThreadItem ti2 = (V2CThreadItem)o;
			ti2.setFavoriteRegistered( true );
			V2CThreadPanel.favoriteRegistrationChanged( ti2 );
			V2CThreadList.notifyFavoriteRegistrationChange( ti2 );
			V2CThreadViewHistory.notifyUpdateThread( ti2 );
		}
		return dmFolderNode;
	}

	//==========================
	// 選択されたアイテムを上下へ移動
	synchronized void moveSelectedItem( boolean bUp )
	{
		TreePath tp = getSelectionPath();
		if ( tp == null )
			return;
		MutableTreeNode selectedNode =
			(MutableTreeNode)tp.getLastPathComponent();
		if ( selectedNode == null )
			return;
		MutableTreeNode parentNode =
			(MutableTreeNode)selectedNode.getParent();
		if ( parentNode == null )
			return;
		int nChildIndex =
			parentNode.getIndex( selectedNode );
		if ( nChildIndex < 0 )
			return;
		if ( bUp )
		{
			if ( nChildIndex == 0 )
				return;
			dTreeModel.removeNodeFromParent
				( selectedNode );
			dTreeModel.insertNodeInto
				( selectedNode, parentNode, nChildIndex - 1 );
		}
		else
		{
			if ( nChildIndex >= parentNode.getChildCount() - 1 )
				return;
			dTreeModel.removeNodeFromParent
				( selectedNode );
			dTreeModel.insertNodeInto
				( selectedNode, parentNode, nChildIndex + 1 );
		}
		classStateSaver.requestSave();
		refFavoriteMenu = null;
		// 再選択
		TreePath pp = tp.getParentPath();
		if ( pp == null )
			return;
		pp = pp.pathByAddingChild( selectedNode );
		if ( pp == null )
			return;
		setSelectionPath( pp );
	}

	/**
	 * 'B' sorts by thread creation time, any other code by title grouped by board. Folders with
	 * subfolders are refused. Non-thread children stay in front, because the sorted threads are
	 * taken out and appended after them. Sort options come from packed flags: D descending title,
	 * E descending date, C case-sensitive, S remove spaces; the key is removed when all are at
	 * their defaults.
	 */
	void sortSelectedFolder( char cOrder )
	{       final boolean bDateOrder = ( cOrder == 'B' ); // 'B' : birthday
		DefaultMutableTreeNode ff = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		Object o = ff.getUserObject();
		if ( !( o instanceof V2CFavoriteFolder ) )
			return;
		ArrayList vTagItems = new ArrayList(),
			vThreadNodes = new ArrayList();
		int ff_count = ff.getChildCount();
		for ( int i = 0; i < ff_count; i ++ )
		{       DefaultMutableTreeNode ch = (DefaultMutableTreeNode)ff.getChildAt( i );
			Object n = ch.getUserObject();
			if ( n instanceof V2CFavoriteFolder ){        V2CSwingUtil
					.showErrorMessage
					( "サブフォルダを含むフォルダはソートできません。" );
				return;
			}
			( (n instanceof V2CThreadItem)
				? vThreadNodes : vTagItems ).add( ch );
		}
		int nThreadNodes = vThreadNodes.size();
		if ( nThreadNodes == 0 )
			return;
		V2CBoardItem[] aBoardItems;
		if ( bDateOrder )
			aBoardItems = null;
		else {
			aBoardItems = V2CBBS.getAllBoards();
			if ( aBoardItems == null )
				return;
		}
		V2CProperty pFolderSort = V2CApp.getUserProperty();
		V2CPackedPropValue ppFolderSort =
			pFolderSort.getPackedValue( sSortConfKey );
		boolean bAscending, bCaseSensitive, bRemoveSpace, bAscending2;
		if ( ppFolderSort != null ){
			bAscending   = !ppFolderSort
				.getBoolean( 'D' );
			bCaseSensitive = ppFolderSort
				.getBoolean( 'C' );
			bRemoveSpace = ppFolderSort
				.getBoolean( 'S' );
			bAscending2  = !ppFolderSort
				.getBoolean( 'E' );
		}else{  bAscending = true;
			bCaseSensitive = false;
			bRemoveSpace = false;
			bAscending2 = true;
		}
		V2CSortFolderSP sp = new V2CSortFolderSP(
			bDateOrder ? bAscending2 : bAscending,
			bCaseSensitive,
			bRemoveSpace,
			bDateOrder );
		// The dialog shows only the options of the chosen mode, and only those are read back.
		if( !sp.showDialog() ) return;
		if ( bDateOrder ){
			bAscending2 = sp.isAscending();
		}else{  bAscending = sp.isAscending();
			bCaseSensitive = sp.isCaseSensitive();
			bRemoveSpace = sp.isRemoveSpace();
		}
		if ( bAscending && !bCaseSensitive && !bRemoveSpace && bAscending2 )
		{       pFolderSort.remove( sSortConfKey );
		}else{  ppFolderSort = new V2CPackedPropValue();
			ppFolderSort.setBoolean(
				'C', bCaseSensitive );
			ppFolderSort.setBoolean(
				'D', !bAscending );
			ppFolderSort.setBoolean(
				'E', !bAscending2 );
			ppFolderSort.setBoolean(
				'S', bRemoveSpace );
			pFolderSort.putPackedValue( sSortConfKey, ppFolderSort );
		}
		final boolean bTitleAscending = bAscending, bDateAscending = bAscending2;
		Comparator cThreadItems = new Comparator(){
			public int compare( Object o1, Object o2 )
			{
				int n2;
				if ( bDateOrder ){        long l1 = ( (FolderSortEntry)o1 ).lBirthday,
						l2 = ( (FolderSortEntry)o2 ).lBirthday;
					n2 = l1 < l2 ? -1 : ( l1 > l2 ? 1 : 0 );
					return bDateAscending ? n2 : -n2;
				} else {
					n2 = ( (FolderSortEntry)o1 ).sTitle.
						compareTo( ( (FolderSortEntry)o2 ).sTitle );
					return bTitleAscending ? n2 : -n2;
				}
			}
		};
		FolderSortEntry fse[] = new FolderSortEntry[nThreadNodes];
		if ( bDateOrder ){        for ( int i = 0; i < nThreadNodes; i ++ )
			{       DefaultMutableTreeNode fn =
					(DefaultMutableTreeNode)vThreadNodes.get( i );
				V2CThreadItem CThreadItem =
					(V2CThreadItem)fn.getUserObject();
				fse[i] = new FolderSortEntry( fn,
					bCaseSensitive, bRemoveSpace, true );
			}
			Arrays.sort( fse, cThreadItems );
		} else {
			// Threads are grouped in the order of V2CBBS.getAllBoards, and each group is sorted on
			// its own. Threads whose board is not in that list are sorted together at the end.
			// Example: boards [P,Q] and threads a(Q), b(P), c(Q) give b, then a and c sorted by
			// title.
			int nStart, nRemainCount, i, j;
			for ( nStart = 0, i = 0; i < aBoardItems.length; i ++ )
			{       V2CBoardItem bi = aBoardItems[i];
				nRemainCount = nStart;
				for ( j = vThreadNodes.size() - 1; j >= 0; j -- )
				{       DefaultMutableTreeNode fn =
						(DefaultMutableTreeNode)vThreadNodes.get( j );
					V2CThreadItem CThreadItem =
						(V2CThreadItem)fn
							.getUserObject();
					if ( bi != CThreadItem.getBoardItem() )
						continue;
					vThreadNodes.remove( j );
					fse[nStart ++] = new FolderSortEntry(
						fn, bCaseSensitive, bRemoveSpace, false );
				}
				nRemainCount = nStart - nRemainCount;
				if ( nRemainCount <= 0 || nRemainCount <= 1 )
					continue;
				Arrays.sort( fse, nStart - nRemainCount,
					     nStart, cThreadItems );
			}
			nRemainCount = vThreadNodes.size();
			if ( nRemainCount > 0 )
			{       i = nStart;
				for ( j = vThreadNodes.size() - 1; j >= 0; j -- )
					fse[nStart ++] = new FolderSortEntry(
						(DefaultMutableTreeNode)vThreadNodes.get( j ),
						bCaseSensitive, bRemoveSpace, false );
				if ( nRemainCount > 1 )
					Arrays.sort( fse, i, fse.length, cThreadItems );
			}
		}
		// All sorted nodes are detached first and then appended in sorted order, so the final
		// order does not depend on their old positions.
		for ( int i = 0; i < nThreadNodes; i ++ )
			dTreeModel.removeNodeFromParent( fse[i].dmTreeNode );
		for ( int i = 0; i < nThreadNodes; i ++ )
			dTreeModel.insertNodeInto( fse[i].dmTreeNode, ff, ff.getChildCount() );
		classStateSaver.requestSave();
		refFavoriteMenu = null;
	}

	/**
	 * Sort key for one thread node: either its creation time or its title after the space and case
	 * options have been applied.
	 */
	private static class FolderSortEntry
	{       DefaultMutableTreeNode dmTreeNode;
		String sTitle;
		long   lBirthday;

		FolderSortEntry( DefaultMutableTreeNode aTreeNode,
			boolean bCaseSensitive, boolean bRemoveSpace, boolean bBirthOrder )
		{       dmTreeNode = aTreeNode;
			Object o = aTreeNode.getUserObject();
			if ( bBirthOrder ){        if ( o instanceof V2CThreadItem )
					lBirthday = ( (V2CThreadItem)o )
						.getBirthday();
			} else {
				// compareTo( o2 ) should not be null
				String sWork = ( o instanceof V2CThreadItem )
					? ( (V2CThreadItem)o ).getTitle() : "";
				if ( bRemoveSpace )
					sWork = V2CMiscUtil.
						removeWhiteSpaces( sWork );
				if ( !bCaseSensitive )
					sWork = V2CMiscUtil.
						normalizeCase( sWork );
				sTitle = sWork;
			}
		}
	}

	// 選択されたアイテムを開く。
	void openSelectedItem( boolean bSelect, String sOpenMode )
	{
		if ( sOpenMode == null )
			return;
		boolean bNew = false;
		boolean bBackNew = false;
		if ( sOpenMode.equals( "ON" ) )
			bNew = true;
		else if ( sOpenMode.equals( "BN" ) )
		{
			bNew = true;
			bBackNew = true;
		}
		openSelectedItem( bSelect, bNew, false, bBackNew );
	}

	void openSelectedItem( boolean bSelect, boolean bNew )
	{ openSelectedItem( bSelect, bNew, false, false ); }
	void openSelectedItem( boolean bSelect, boolean bNew, boolean bBackNew )
	{ openSelectedItem( bSelect, bNew, false, bBackNew ); }

	/**
	 * With several rows selected and at least one thread among them, all selected threads open
	 * together. Otherwise the lead node decides: the root opens the whole panel, other folders
	 * expand, and leaf items open by type, threads in the background when asked.
	 */
	void openSelectedItem
	( boolean bSelect, boolean bNew, boolean bBackground, boolean bBackNew )
	{
		// 複数のスレが選択されていればまとめて開く
		if ( getSelectionCount() > 1 )
		{
			V2CThreadItem[] vaThreads = getSelectedThreads();
			if ( vaThreads != null && vaThreads.length > 0 )
			{
				V2CMain.hideTreePaneFrame( false );
				V2CThreadItem.open( vaThreads, bSelect, bNew );
				return;
			}
		}
		DefaultMutableTreeNode tn =
			(DefaultMutableTreeNode)getLastSelectedPathComponent();
		Object n = tn.getUserObject();
		if ( n instanceof V2CFavoriteFolder )
		{
			if ( tn == dTreeModel.getRoot() )
			{
				openSelectedFolder( bNew, bBackground );
				return;
			}
			TreePath tp = getSelectionPath();
			if ( tp != null )
				expandTreeFolder( tp, tn );
		}
		else if ( n instanceof V2CThreadItem )
		{
			V2CThreadOpenRequest request = null;
			if ( bBackground )
			{
				request = new V2CThreadOpenRequest();
				request.setOpenBackground( true );
			}
			V2CMain.hideTreePaneFrame( false );
			( (V2CThreadItem)n ).open( bSelect, bNew, request );
		}
		else if ( n instanceof V2CBoardItem )
		{
			V2CMain.hideTreePaneFrame( false );
			( (V2CBoardItem)n ).open( bSelect, bNew, bBackground );
		}
		else if( n instanceof V2CRSSItem )
		{
			V2CMain.hideTreePaneFrame( false );
			( (V2CRSSItem)n ).open( bSelect, bNew, bBackground, bBackNew );
		}
		else if( n instanceof V2CURLItem )
		{
			V2CMain.hideTreePaneFrame( false );
			( (V2CURLItem)n ).open( bNew, false );
		}
		else if( n instanceof V2CExtCommand )
		{
			V2CMain.hideTreePaneFrame( false );
			( (V2CExtCommand)n ).performAction( bSelect, bNew );
		}
	}

	// 選択されたフォルダを開く。
	void openSelectedFolder( boolean bNew )
	{ openSelectedFolder( bNew, false ); }
	void openSelectedFolder( boolean bNew, boolean bBackNew )
	{ open( true, bNew, bBackNew ); }

	// 次スレを絞込む
	void filterNextThread()
	{
		V2CThreadItem selThread = getSelectedThread();
		if( selThread == null ) return;
		V2CThreadPanel threadPanel =
			V2CThreadPanel.getAttachedPanel( selThread );
		if( threadPanel == null )
			threadPanel = V2CThreadPanel
				.loadThreadIfNotLoaded( selThread );
		threadPanel.filterNextThread( true );
	}

	// Favorite 選択ボタンクリック時の popup menu 表示
	void showFavoritePopupMenu( JButton button )
	{
		if ( button == null )
			return;
		V2CFavoriteMenu menu = null;
		if( refFavoriteMenu != null )
			menu = (V2CFavoriteMenu)refFavoriteMenu.get();
		if ( menu == null )
		{
			menu = new V2CFavoriteMenu( this );
			refFavoriteMenu = new SoftReference( menu );
		}
		V2CPopupListener.showPopup
			( menu, null, button, 0, button.getHeight() );
	}

	// コマンドの実際の処理
	void performAction( String key )
	{
		if ( key == null ) return;
		// 選択されたフォルダ内のスレを開く
		if ( key.startsWith( "OAT" ) )
		{   boolean bActiveOnly = ( key.length() == 4 && key.charAt( 3 ) == 'A' );
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)getLastSelectedPathComponent();
			if ( tn == null ) return;
			Object n = tn.getUserObject();
			if ( !( n instanceof V2CFavoriteFolder ) ) return;
			Enumeration iNodes = tn.preorderEnumeration();
			ArrayList al = new ArrayList();
			while ( iNodes.hasMoreElements() ){
				n = ( (DefaultMutableTreeNode)iNodes.nextElement() ).getUserObject();
				if ( !( n instanceof V2CThreadItem ) ) continue;
				V2CThreadItem ti = (V2CThreadItem)n;
				if ( bActiveOnly && !ti.isActive() ) continue;
				al.add( n );
			}
			int s = al.size();
			if ( s > 50 ) if ( !V2CSwingUtil
		.showOKCancelWarningDialog( "50以上のスレッドを開こうとしています。\n"
		+ "続行しますか？" ) ) return;
			for ( int i = 0; i < s; i ++ )
				V2CThreadPanel.openWithoutLoading( (V2CThreadItem)al.get( i ) );
		}
		else if ( key.equals( "RURL" ) ) // URL の新規登録
		{   V2CURLPropSP us = new V2CURLPropSP( false );
			if ( !us.showDialog() ) return;
			V2CURLItem ui = us.getURLItem();
			if ( ui != null ) insertItem( ui );
		}
		else if ( key.equals( "CURL" ) ) // URL の設定の変更
		{   Object n = getSelectedItem();
			if ( !( n instanceof V2CURLItem ) ) return;
			V2CURLItem ui = (V2CURLItem)n;
			V2CURLPropSP us = new V2CURLPropSP( ui, false );
			if ( !us.showDialog() ) return;
			ui.set( us );
			synchronized ( this ){ classStateSaver.requestSave(); }
			refFavoriteMenu = null;
			( (DefaultTreeModel)getModel() ).
				nodeChanged( (TreeNode)getLastSelectedPathComponent() );
		}
		else if ( key.equals( "RCMD" ) ) // コマンドの新規登録
		{   V2CCMDPropSP cs = new V2CCMDPropSP( false );
			if ( !cs.showDialog() ) return;
			V2CExtCommand xi = cs.getExtCommand();
			if ( xi != null ) insertItem( xi );
		}
		else if ( key.equals( "CCMD" ) ) // コマンドの設定の変更
		{   Object n = getSelectedItem();
			if ( !( n instanceof V2CExtCommand ) ) return;
			V2CExtCommand xi = (V2CExtCommand)n;
			// The old label, command, icon and open action are kept so that only an actual change
			// is reported to the script thread lists.
			String sO = xi.getLabel();
			String sC = xi.getCommand();
			String sI = xi.getIconName();
			int    nA = xi.getOpenAction();
			V2CCMDPropSP cs = new V2CCMDPropSP( xi, false );
			if ( !cs.showDialog() ) return;
			synchronized ( this ){ classStateSaver.requestSave(); }
			boolean bO = !V2CMiscUtil.isEqual( sO, xi.getLabel() );
			boolean bC = !V2CMiscUtil.isEqual( sC, xi.getCommand() );
			boolean bI = !V2CMiscUtil.isEqual( sI, xi.getIconName() );
			int     n2 = xi.getOpenAction();
			if ( bO || bC || bI || n2 != nA )
				V2CThreadListByScript.cmdChanged( xi, bO, bC, bI );
			refFavoriteMenu = null;
			( (DefaultTreeModel)getModel() ).
				nodeChanged( (TreeNode)getLastSelectedPathComponent() );
		}
		else if ( key.equals( "EXTB" ) )
		{   openSelectedItemOutside();
		}
		else if ( key.equals( "DSEL" ) )
		{   deleteSelectedItem();
		}
		else if( key.equals( "XRF" ) )
		{   // 選択されたフォルダの内容を上の階層に移してフォルダを削除
			// Moves a folder's children into its parent at the folder's former index, from last to
			// first so the order is kept: children a,b,c at index 2 are inserted as c, then b,
			// then a at index 2.
			DefaultMutableTreeNode aSel = (DefaultMutableTreeNode)getLastSelectedPathComponent();
			if( aSel == null ) return;
			DefaultMutableTreeNode aParent = (DefaultMutableTreeNode)aSel.getParent();
			Object oSel = aSel.getUserObject();
			if( aParent == null || !( oSel instanceof V2CFavoriteFolder ) ) return;
			if( !V2CSwingUtil.showOKCancelWarningDialog( "選択されたフォルダの内容を上の階層に移動して\n"
				+ "元のフォルダを削除します。" ) ) return;
			int nSelIndex = aParent.getIndex( aSel );
			DefaultTreeModel model = dTreeModel;
			model.removeNodeFromParent( aSel );
			for( int i = aSel.getChildCount() - 1; i >= 0; i-- )
			{   DefaultMutableTreeNode aChild = (DefaultMutableTreeNode)aSel.getChildAt( i );
				model.insertNodeInto( aChild, aParent, nSelIndex );
			}
			synchronized ( this ){ classStateSaver.requestSave(); }
			refFavoriteMenu = null;
		}
		else if( key.equals( "DEF" ) ) // このお気に入りをデフォルトにする
		{   setDefaultPanel( this );
		}
		else if ( key.equals( "RT" ) )
		{   // スレの題名変更
			DefaultMutableTreeNode aSel = (DefaultMutableTreeNode)getLastSelectedPathComponent();
			Object oSel = aSel.getUserObject();
			if( !( oSel instanceof V2CThreadItem ) ) return;
			if( oSel instanceof V2CNewThreadItem ) return;
			V2CThreadItem aThread = (V2CThreadItem)oSel;
			V2CThreadAliasSP sp = new V2CThreadAliasSP( aThread );
			if( !sp.showDialog() ) return;
			if( aThread.setTitleAlias( sp ) )
				dTreeModel.nodeChanged( aSel );
		}
		else if( key.equals( "STC" ) ) // タブの色の変更
			setTabColor();
		else if ( key.length() == 2 && key.charAt(0) == 'S' )
		{   // 選択されたフォルダ内をソート
			sortSelectedFolder( key.charAt(1) );
		}
	}

	// タブ色の設定
	void setTabColor()
	{   V2CFavColorSP cs = new V2CFavColorSP( this );
		if ( !cs.showDialog() ) return;
		Color c = cs.getFavColor();
		if ( V2CMiscUtil.isEqual( c, cTabColor ) ) return;
		cTabColor = c;
		classStateSaver.requestSave();
		V2CMain.getTablePane().updateAllTabColors();
		V2CMain.v2cMain.repaint();
	}

	Color getTabColor(){ return cTabColor; }

	// ルートを選択する
	void selectRoot(){ selectAndShowItem( getRoot().getUserObject(), false ); }

	// アイテムを選択して表示する
	void showItem( Object item )
	{ selectAndShowItem( item, true ); }

	// アイテムを選択する
	void selectItem( Object item )
	{       selectAndShowItem( item, false ); }

	// アイテムを選択/表示する
	void selectAndShowItem( Object item, boolean bScroll )
	{       if( bScroll )
		{       V2CMain.showTreePane();
			V2CMain.vtpTreePane.showPanel( this );
		}
		synchronized( dTreeModel )
		{
			for ( Enumeration i = getNodeEnumeration();
				i.hasMoreElements(); )
			{
				DefaultMutableTreeNode ddn = ( (DefaultMutableTreeNode)i
					.nextElement() );
				if ( ddn.getUserObject() == item )
				{
					TreePath tp =
						new TreePath( ddn.getPath() );
					setSelectionPath( tp );
					if ( bScroll )
						scrollToPathVertically( tp );
					return;
				}
			}
		}
	}

	// 選択項目をコピー
	void copySelectedItem()
	{       TreePath[] tpSelections = getSelectionPaths();
		if ( tpSelections == null || tpSelections.length == 0 )
			return;
		int n = tpSelections.length;
		DefaultMutableTreeNode[] tnl = new DefaultMutableTreeNode[n];
		for ( int i = 0; i < n; i ++ )
			tnl[i] = (DefaultMutableTreeNode)tpSelections[i]
				.getLastPathComponent();
		copyItem( tnl );
	}

	// 項目をコピー ( 同じ親で同じ深さのノードのみ )
	void copyItem( DefaultMutableTreeNode[] tnl )
	{       cnCopiedNode.clear();
		if ( tnl == null || tnl.length == 0 )
			return;
		DefaultMutableTreeNode tn = tnl[0];
		TreeNode parent = tn.getParent();
		int nDepth = tn.getDepth();
		for ( DefaultMutableTreeNode n : tnl )
			if ( n.getDepth() != nDepth
				|| n.getParent() != parent )
				return;
		cnCopiedNode.copy( this, tnl );
	}

	// 選択項目にコピー項目を貼り付け
	synchronized void pasteItem()
	{
		DefaultMutableTreeNode[] tnl;
		if ( cnCopiedNode.nt == CopiedNode.TYPE_BOARD )
		{ insertItem( cnCopiedNode.bi ); return; }
		if ( cnCopiedNode.nt == CopiedNode.TYPE_THREAD )
		{ insertItem( cnCopiedNode.ti ); return; }
		if ( cnCopiedNode.nt == CopiedNode.TYPE_RSS )
		{ insertItem( cnCopiedNode.ri ); return; }
		if ( cnCopiedNode.nt == CopiedNode.TYPE_URL )
		{ insertItem( cnCopiedNode.ui ); return; }
		if ( cnCopiedNode.nt != CopiedNode.TYPE_NODE )
			return;
		tnl = cnCopiedNode.tnl;
		if ( tnl == null || tnl.length == 0 )
			return;
		int nLength = tnl.length;
		if ( cnCopiedNode.fp == null )
			return;
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)
			getLastSelectedPathComponent();
		if( tn == null ) return;
		// The clipboard is not cleared after a move, so pasting again moves the same nodes again.
		boolean bIsCopy = cnCopiedNode.fp != this;
		int i;
		if ( !bIsCopy ){        DefaultMutableTreeNode rootNode =
				(DefaultMutableTreeNode)dTreeModel.getRoot();
			int s;
			// コピー元がまだこのツリーにあるか確認する
			boolean bCanBePasted = false;
			DefaultMutableTreeNode dmn = tnl[0];
			for ( s = 0; s < 100; s ++ ){        dmn = (DefaultMutableTreeNode)dmn.getParent();
				if ( dmn == null ){        cnCopiedNode.clear();
					return;
				}
				if ( dmn == rootNode ){        bCanBePasted = true;
					break;
				}
			}
			if ( bCanBePasted == false ){        return;
			}
			// フォルダを自身の枝の中に paste できないようにする
			bCanBePasted = false;
			for ( s = 0, dmn = tn; ; s ++ ){        if ( dmn == null ){        cnCopiedNode.clear();
					return;
				}
				for ( i = 0; i < tnl.length; i ++ ){        if ( dmn == tnl[i] ){        Toolkit.getDefaultToolkit().beep();
						return;
					}
				}
				if ( dmn == rootNode ){        bCanBePasted = true;
					break;
				}
				if ( s == 99 ){        return;
				}
				dmn = (DefaultMutableTreeNode)dmn.getParent();
			}
			if ( bCanBePasted == false ) return;
			for ( i = 0; i < nLength; i ++ )
				dTreeModel.removeNodeFromParent( tnl[i] );
		} else {        DefaultMutableTreeNode tnl2[] = new DefaultMutableTreeNode[nLength];
			DefaultMutableTreeNode tn2;
			int nAddCount = 0;
			nSkippedItems = 0;
			for ( i = 0; i < nLength; i ++ )
				if ( ( tn2 = cloneNodeTree( tnl[i] ) ) != null ){        tnl2[nAddCount ++] = tn2;
				}
			tnl = tnl2;
			nLength = nAddCount;
		}
		Object n = tn.getUserObject();
		if ( n instanceof V2CFavoriteFolder ){        int nIndex = tn.getChildCount();
			for ( i = 0; i < nLength; i ++ )
				dTreeModel.insertNodeInto
					( tnl[i], tn, nIndex ++ );
		}
		else if ( isNormalItem( n ) ){        tn = (DefaultMutableTreeNode)tn.getParent();
			if ( tn == null )
				return;
			int nIndex = tn.getIndex
				( (DefaultMutableTreeNode)
				  getLastSelectedPathComponent() );
			for ( i = 0; i < nLength; i ++ )
				dTreeModel.insertNodeInto( tnl[i], tn, nIndex ++ );
		}
		classStateSaver.requestSave();
		refFavoriteMenu = null;
		if ( bIsCopy == true && nSkippedItems > 0 )        V2CSwingUtil.showWarningMessage
			( "重複登録を避けるため " + nSkippedItems
			+ " 個の要素の登録をスキップしました。",
			"お気に入りのコピー" );
	}

	//===============
	/**
	 * お気に入りツリーのノードを子ノードも含めて複製する。
	 * ユーザオブジェクトは共有し、既に登録されている項目はスキップする。
	 * @param dmNode 複製するツリー以下の DefaultMutableTreeNode オブジェクト
	 * @return 複製された新しい DefaultMutableTreeNode オブジェクト ( スキップ時は null )
	 */
	DefaultMutableTreeNode cloneNodeTree( DefaultMutableTreeNode dmNode )
	{
		// 本体のクローンを獲得 ( 子ノード参照はクローンされない )
		DefaultMutableTreeNode dmClone =
				(DefaultMutableTreeNode)dmNode.clone();
		// Folders clone their children recursively and leave out the ones that were dropped. URL
		// and command items are cloned without a key. Other items are registered in this panel's
		// map while cloning, and threads are flagged and announced at once.
		Object n = dmNode.getUserObject();
		if ( n instanceof V2CFavoriteFolder ){        // フォルダを再帰的に複製
			int nChildCount = dmNode.getChildCount();
			for ( int i = 0; i < nChildCount; i ++ ){        DefaultMutableTreeNode ch =
					(DefaultMutableTreeNode)dmNode.getChildAt( i );
				DefaultMutableTreeNode chClone =
						cloneNodeTree( ch );
				if ( chClone != null )
					dmClone.add( chClone );
			}
		} else if ( ( n instanceof V2CURLItem )
		|| ( n instanceof V2CExtCommand ) ){
		} else {        String key = getObjectKeyString( n );
			if ( key == null ){        ++nSkippedItems;
				return null;
			}
			synchronized ( hmItems ){        if ( hmItems.containsKey( key ) ){        ++nSkippedItems;
					return null;
				}
				hmItems.put( key, n );
			}
			if ( n instanceof V2CThreadItem ){        V2CThreadItem ti2 = (V2CThreadItem)n;
				ti2.setFavoriteRegistered( true );
				V2CThreadPanel.favoriteRegistrationChanged( ti2 );
				V2CThreadList.notifyFavoriteRegistrationChange( ti2 );
				V2CThreadViewHistory.notifyUpdateThread( ti2 );
			}
		}
		return dmClone;
	}

	boolean isFavoritePanel(){ return true; }

	//================ Drag & Drop ================
	// data flavor の種類をチェック
	DataFlavor checkDataFlavor( DropTargetEvent aDropTargetEvent )
	{
		// The superclass's flavors are tried first, then thread, board and RSS flavors in that
		// order.
		DataFlavor df;
		df = super.checkDataFlavor( aDropTargetEvent );
		if ( df != null )
			return df;
		df = V2CTransferable.getFlavor( V2CThreadItem.class );
		if ( V2CDnDUtil.isDataFlavorSupported( aDropTargetEvent, df ) )
			return df;
		df = V2CTransferable.getFlavor( V2CBoardItem.class );
		if ( V2CDnDUtil.isDataFlavorSupported( aDropTargetEvent, df ) ) return df;
		df = V2CTransferable.getFlavor( V2CRSSItem.class );
		if ( V2CDnDUtil.isDataFlavorSupported( aDropTargetEvent, df ) ) return df;
		return null;
	}

	// 未登録のアイテムか
	boolean checkTransferItemData( Object o )
	{
		// Only items with a non-empty key that is not yet registered here can be dropped, so URL
		// items, commands and unknown types are refused.
		String sKey = getObjectKeyString( o );
		return sKey != null && sKey.length() > 0 ? !contains( sKey ) : false;
	}

	// 移動可否判別
	boolean checkTransferData( Object o, DefaultMutableTreeNode pNode, int nMarkerState )
	{
		if ( super.checkTransferData( o, pNode, nMarkerState ) ) return true;
		return checkTransferItemData( o );
	}

	// 移動作業処理
	int doDropAction( Object data, DefaultMutableTreeNode pNode, int nDropAction )
	{
		// A non-zero result means the superclass handled the drop. Otherwise the item is inserted
		// at the target node, after it when the marker state is 3, and bChanged makes
		// requestSaveAfterDnD save once.
		int nDnDResult = super.doDropAction( data, pNode, nDropAction );
		if ( nDnDResult != 0 ) return nDnDResult;
		if ( pNode == null ) return 0;
		int nMarkerState = this.nMarkerState;
		// 個片のチェック
		if ( !checkTransferItemData( data ) ) return 0;
		insertItem( data, pNode, nMarkerState == 3 );
		bChanged = true;
		return nDropAction;
	}

	// 変更の保存をリクエスト
	void requestSaveAfterDnD()
	{ if ( !bChanged ) return; bChanged = false;
		classStateSaver.requestSave();
		refFavoriteMenu = null;
	}

	// タブ保存の有効/無効
	void setEnableSaveTabs( boolean b )
	{ bTabSaveEnabled = b; }

	// 新しいフォルダを作成
	V2CFavoriteFolder createNewFolder()
	{ return createNewFolder( null ); }

	/**
	 * A null name opens a dialog; cancel or an empty name creates nothing. The folder goes into
	 * the lead node when that node allows children, which folder nodes do and leaf items created
	 * with false do not, and otherwise before the item in its parent.
	 */
	V2CFavoriteFolder createNewFolder( String sFolderName )
	{       if ( sFolderName == null )
			sFolderName = JOptionPane.showInputDialog(
				V2CSwingUtil.wrapString( "新しいフォルダの名前" ) );
		if ( sFolderName == null || sFolderName.length() == 0 )
			return null;
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		if ( tn == null )
			tn = getRoot();
		V2CFavoriteFolder ff = new V2CFavoriteFolder( sFolderName );
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode( ff );
		synchronized ( this )
		{       if ( tn.getAllowsChildren() )
				dTreeModel.insertNodeInto( newNode, tn, tn.getChildCount() );
			else
			{       DefaultMutableTreeNode parent = (DefaultMutableTreeNode)tn.getParent();
				if ( parent == null )
					return null;
				dTreeModel.insertNodeInto( newNode, parent, parent.getIndex( tn ) );
			}
			classStateSaver.requestSave();
			refFavoriteMenu = null;
		}
		scrollToPathVertically( new TreePath( newNode.getPath() ) );
		return ff;
	}

	// 選択されたフォルダ内の dat 落ちスレの登録を解除
	void deleteDatOchi()
	{       DefaultMutableTreeNode tn = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		if ( !( tn.getUserObject() instanceof V2CFavoriteFolder ) )
			return;
		ArrayList al = new ArrayList();
		for ( Enumeration e = tn.preorderEnumeration();
			e.hasMoreElements(); )
		{       Object n = ( (DefaultMutableTreeNode)e.nextElement() ).getUserObject();
			if ( !( n instanceof V2CThreadItem ) )
				continue;
			V2CThreadItem ti = (V2CThreadItem)n;
			if ( !ti.isActive() )
				al.add( ti );
		}
		int s = al.size();
		if ( s == 0 )
			return;
		if ( JOptionPane.showConfirmDialog( V2CMain.v2cMain,
			V2CSwingUtil.wrapString( s + "個のdat落ちスレッドの登録を解除します。" ),
			"dat落ちスレの登録解除", JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION )
			return;
		for ( int i = 0; i < s; i ++ )
			removeThread( (V2CThreadItem)al.get( i ) );
	}

	// 選択されたアイテムを削除
	void deleteSelectedItem()
	{
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)
			getLastSelectedPathComponent();
		if ( tn == dTreeModel.getRoot() )
		{       V2CSwingUtil.showErrorMessage
				( "ルートフォルダを削除することはできません。" );
			return;
		}

		Object n = null;
		// Multiple selection 時はノードではなく Item objects が選択される
		if ( getSelectionCount() > 1 )
		{       V2CThreadItem[] threads = getSelectedThreads();
			if ( threads != null ){        if ( threads.length == 1 )
					n = threads[0];
				else if ( threads.length > 1 )
					n = threads;
			}
		}
		if ( n == null )
			n = tn.getUserObject();
		boolean bDeleteThreadLog = false;
		if ( bRemoveConfirm )
		{       String sConfirm;
			if ( n instanceof V2CFavoriteFolder ){        sConfirm =
				          "お気に入りのフォルダ\n\n"
					+ "「" + ( (V2CFavoriteFolder)n ).getName() + "」\n\n"
					+ "とその内容の登録を解除しますか？";
			}
			else if ( n instanceof V2CThreadItem[] ){        sConfirm =
				           "お気に入りに登録されている"
					+ ( (V2CThreadItem[])n ).length
					+ "個の\nスレッドの登録を解除しますか？";
			} else if ( n instanceof V2CThreadItem )
			{
				sConfirm =
					V2CJStr.getDeleteFavoriteThreadConfirmMessage( (V2CThreadItem)n );
			} else if ( n instanceof V2CBoardItem )
			{
				sConfirm =
					V2CJStr.getDeleteFavoriteBoardConfirmMessage( (V2CBoardItem)n );
			}else if( n instanceof V2CRSSItem )
			{
				sConfirm =
					V2CJStr.getDeleteFavoriteRSSConfirmMessage( (V2CRSSItem)n );
			}else if( n instanceof V2CURLItem )
			{
				sConfirm =
					V2CJStr.getDeleteFavoriteURLConfirmMessage( (V2CURLItem)n );
			}else if( n instanceof V2CExtCommand )
			{
				sConfirm =
					  "お気に入りに登録されているスクリプト板\n\n"
					+ "「" + ( (V2CExtCommand)n ).getLabel() + "」\n\n"
					+ "の登録を解除しますか？";
			}else return;
			V2CRemoveFavoriteItemConfirmPanel panel = new V2CRemoveFavoriteItemConfirmPanel( n, sConfirm );
			if ( !panel.showDialog() ) return;
			bDeleteThreadLog = panel.getDeleteLog();
		}
		else if ( !( n instanceof V2CFavoriteFolder )
			&& !( n instanceof V2CThreadItem[] )
			&& !( n instanceof V2CThreadItem )
			&& !( n instanceof V2CBoardItem )
			&& !( n instanceof V2CRSSItem )
			&& !( n instanceof V2CURLItem )
			&& !( n instanceof V2CExtCommand ) )
			return;
		synchronized ( this )
		{
			if ( n instanceof V2CThreadItem[] )
				removeThread( (V2CThreadItem[])n );
			else {
				dTreeModel.removeNodeFromParent( tn );
				deleteNodeTree( tn );
				classStateSaver.requestSave();
				refFavoriteMenu = null;
			}
		}
		if ( !bDeleteThreadLog ) return;
		if ( n instanceof V2CThreadItem[] ){        V2CThreadItem[] aThreads = (V2CThreadItem[])n;
			for ( int i2 = 0; i2 < aThreads.length; i2 ++ ){        aThreads[i2].tryDeleteLog( false );
			}
		}
		else if ( n instanceof V2CThreadItem )
			( (V2CThreadItem)n ).tryDeleteLog( false );
	}

	// 指定されたお気に入り以外にもスレが登録されているか
	static boolean containedElsewhere( V2CThreadItem CThreadItem, V2CFavoritePanel fn )
	{
		int nPanelCount = vFavoriteList.size();
		if ( nPanelCount <= 1 )
			return false;
		for ( int i = 0; i < nPanelCount; ++i ){        V2CFavoritePanel panel = (V2CFavoritePanel)
				vFavoriteList.get( i );
			if ( panel != fn && panel.contains( CThreadItem ) )
				return true;
		}
		return false;
	}

	// 元のスレを含むお気に入りに新しいスレを登録する。
	static void insertThreadAfter
	( V2CThreadItem newThreadItem, V2CThreadItem threadBase,
		boolean bInsertAfter, boolean bRemoveOld )
	{
		for ( int i = 0; i < vFavoriteList.size(); ++i ){        V2CFavoritePanel panelObject = (V2CFavoritePanel)vFavoriteList.get( i );
			if ( panelObject.contains( threadBase ) ){        if ( !panelObject.contains( newThreadItem ) ){        panelObject.selectItem( threadBase );
					panelObject.insertItem( newThreadItem, null, bInsertAfter );
					panelObject.selectItem( newThreadItem );
				}
				if ( bRemoveOld )
					panelObject.removeThread( threadBase );
			}
		}
	}

	// いずれかのお気に入りに登録可能かどうかをチェック
	static boolean isAddableToSomewhere( Object o )
	{
		for ( int i = 0; i < vFavoriteList.size(); i ++ ){        V2CFavoritePanel panel = (V2CFavoritePanel)vFavoriteList.get( i );
			if ( panel.isAddable( o ) ) return true;
		}
		return false;
	}

	// デフォルトのお気に入りに登録可能かどうかをチェック
	static boolean isAddableToDefault( Object o )
	{
		// Uses whichever panel getDefaultPanel picks, so the answer follows the tree pane's
		// current selection.
		V2CFavoritePanel panelObject = getDefaultPanel();
		return panelObject != null && panelObject.isAddable( o );
	}

	// デフォルトのお気に入りにスレを登録
	static void addToFavorite( V2CThreadItem ti )
	{
		// Threads with zero fetched responses are refused here as in isAddable.
		if ( ti == null || ti.getNResGet() == 0 ) return;
		addToFavorite( null, ti );
	}

	// デフォルトのお気に入りに板を登録
	static void addToFavorite( V2CBoardItem bi )
	{ addToFavorite( null, bi ); }

	// デフォルトのお気に入りに RSS を登録
	static void addToFavorite( V2CRSSItem ri )
	{ addToFavorite( null, ri ); }

	// デフォルトのお気に入りに URL を登録
	static void addToFavorite( V2CURLItem ui )
	{ addToFavorite( null, ui ); }

	// デフォルトのお気に入りに Command を登録
	static void addToFavorite( V2CExtCommand xi )
	{ addToFavorite( null, xi ); }

	//==========
	// 指定されたお気に入りにアイテムを登録
	static void addToFavorite( V2CFavoritePanel panelObject, Object n )
	{
		// A null panel means the default panel; with no panel at all nothing is added.
		if ( n == null )
			return;
		if ( panelObject == null )
		{       panelObject = getDefaultPanel();
			if ( panelObject == null )
				return;
		}
		panelObject.insertItem( n );
	}

	/**
	 * The favorites panel selected in the tree pane counts as the default; only when another kind
	 * is selected does list index 0 serve.
	 */
	static V2CFavoritePanel getDefaultPanel()
	{
		V2CPanel p = V2CMain.getTreePane()
			.getSelectedPanel();
		if ( p instanceof V2CFavoritePanel )
			return (V2CFavoritePanel)p;
		return vFavoriteList.size() > 0
			? (V2CFavoritePanel)vFavoriteList.get( 0 ) : null;
	}

	/**
	 * Leaf kinds: these are inserted next to a target item, while folders receive items as
	 * children.
	 */
	static boolean isNormalItem( Object n )
	{
		return n instanceof V2CThreadItem
			|| n instanceof V2CBoardItem
			|| n instanceof V2CRSSItem
			|| n instanceof V2CURLItem
			|| n instanceof V2CExtCommand;
	}

	//============================================================
	// copy & paste 機能 用のクラス
	private static class CopiedNode
	{       int nt;

		// target の type
		static final int TYPE_NONE          = 0;
		static final int TYPE_NODE          = 1;
		static final int TYPE_BOARDCATEGORY = 2;
		static final int TYPE_BOARD         = 3;
		static final int TYPE_THREAD        = 4;
		static final int TYPE_RSS           = 5;
		static final int TYPE_URL           = 6;
		static final int TYPE_COMMAND       = 7;

		V2CFavoritePanel fp;
		DefaultMutableTreeNode[] tnl;
		V2CBoardCategoryItem bci;
		V2CBoardItem         bi;
		V2CRSSItem           ri;
		V2CThreadItem        ti;
		V2CURLItem           ui;
		V2CExtCommand        xi;

		void clear()
		{       // セットされている性質を失うだけならば
			// type のクリアだけで十分である。
			nt = TYPE_NONE;
		}
		void copy( V2CFavoritePanel fp, DefaultMutableTreeNode[] tnl )
		{       this.fp  = fp;
			this.tnl = tnl;
			nt = TYPE_NODE;
		}
		void copy( V2CBoardCategoryItem bci )
		{       this.bci = bci;
			nt = TYPE_BOARDCATEGORY;
		}
		void copy( V2CBoardItem bi )
		{       this.bi = bi;
			nt = TYPE_BOARD;
		}
		void copy( V2CRSSItem ri )
		{       this.ri = ri;
			nt = TYPE_RSS;
		}
		void copy( V2CThreadItem ti )
		{       this.ti = ti;
			nt = TYPE_THREAD;
		}
		void copy( V2CURLItem ui )
		{       this.ui = ui;
			nt = TYPE_URL;
		}
		void copy( V2CExtCommand xi )
		{       this.xi = xi;
			nt = TYPE_COMMAND;
		}
	}

	// copy & paste ( null ならクリア )
	static void copyBoardCategoryItem( V2CBoardCategoryItem bci )
	{       if ( bci == null ) cnCopiedNode.clear();
		else cnCopiedNode.copy( bci );
	}

	static void copyBoardItem( V2CBoardItem bi )
	{       if ( bi == null ) cnCopiedNode.clear();
		else cnCopiedNode.copy( bi );
	}

	static void copyRSSItem( V2CRSSItem ri )
	{       if ( ri == null ) cnCopiedNode.clear();
		else cnCopiedNode.copy( ri );
	}

	static void copyURLItem( V2CURLItem ui )
	{       if ( ui == null ) cnCopiedNode.clear();
		else cnCopiedNode.copy( ui );
	}

	static void copyExtCommand( V2CExtCommand xi )
	{       if ( xi == null ) cnCopiedNode.clear();
		else cnCopiedNode.copy( xi );
	}

	static void copyThreadItem( V2CThreadItem ti )
	{       if ( ti == null ) cnCopiedNode.clear();
		else cnCopiedNode.copy( ti );
	}

	// コピーされたオブジェクトを取得
	static Object getCopiedObject()
	{       DefaultMutableTreeNode[] tnl;
		switch ( cnCopiedNode.nt )
		{       case CopiedNode.TYPE_BOARDCATEGORY:
				return cnCopiedNode.bci;
			case CopiedNode.TYPE_BOARD:
				return cnCopiedNode.bi;
			case CopiedNode.TYPE_THREAD:
				return cnCopiedNode.ti;
			case CopiedNode.TYPE_RSS:
				return cnCopiedNode.ri;
			case CopiedNode.TYPE_URL:
				return cnCopiedNode.ui;
			case CopiedNode.TYPE_COMMAND:
				return cnCopiedNode.xi;
			case CopiedNode.TYPE_NODE:
				tnl = cnCopiedNode.tnl;
				if ( tnl == null || tnl.length != 1 )
					return null;
				Object n = tnl[0].getUserObject();
				if ( n instanceof V2CFavoriteFolder )
					return cnCopiedNode.fp;
				return n;
		}
		return null;
	}

	/**
	 * Removes the thread from every panel that holds it.
	 */
	static void removeThreadItem( V2CThreadItem ti )
	{
		for ( int i = 0; i < vFavoriteList.size(); ++ i )
		{        V2CFavoritePanel fp = (V2CFavoritePanel)vFavoriteList.get( i );
			fp.removeThread( ti );
		}
	}



}
