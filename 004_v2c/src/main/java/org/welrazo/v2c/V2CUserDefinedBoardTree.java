/*
 * Lets the user edit a Swing tree of user-defined boards, where the root holds category nodes and
 * each category holds leaf board nodes. Each edit command reads the current selection and checks
 * the type of the selected node's user object. It then changes the tree model while holding the
 * dTreeModel monitor and asks classStateSaver to schedule a save, which later calls saveBBSTree on
 * the model. Board registration runs from URL input through validation and board-URL extraction
 * into createBoard and insertBoard, which also drop the board from the model's hidden-board list.
 * Paste reuses moveCategory and insertBoard, detaching a node before putting it back in.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class V2CUserDefinedBoardTree extends V2CBoardTree
{
	static final String sBoardTreeCheckKey = "(ZL,38JL5991*51UQ(HQNW:ZT%g5H]Pni(";

	final ClassStateSaver classStateSaver;

	public V2CUserDefinedBoardTree(V2CBBS bbs)
	{
		super(bbs, true);
		classStateSaver = new ClassStateSaver();
		bUserDefined = true;
	}

	private class ClassStateSaver extends V2CClassStateSaver
	{
		ClassStateSaver()
		{
			super(60);
		}

		/**
		 * Casts the shared model, so the tree must be built over a V2CUserDefinedTreeModel or
		 * every scheduled save fails with a ClassCastException.
		 */
		public void doSaveState()
		{
			((V2CUserDefinedTreeModel) dTreeModel).saveBBSTree();
		}
	}

	void requestSaveAfterDnD()
	{
		// bChanged is inherited and set elsewhere. Clearing it before the request means repeated
		// calls after one change schedule a single save.
		if (!bChanged)
			return;

		bChanged = false;
		classStateSaver.requestSave();
	}

	void createNewCategory()
	{
		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (currentNode == null)
			return;

		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) dTreeModel.getRoot();
		boolean bRoot = (currentNode == rootNode);
		Object currentObject = currentNode.getUserObject();
		if ((!bRoot) && (!(currentObject instanceof V2CBoardCategoryItem)))
		{
			return;
		}

		// With the root selected, the new category is appended at the end. With a category
		// selected, it takes that category's index and pushes it down. For example, with A, B, C
		// and B selected, index 1 places the new category between A and B.
		int index;
		if (bRoot)
		{
			index = rootNode.getChildCount();
		}
		else
		{
			index = rootNode.getIndex(currentNode);
			// A negative index means the selected category is not a direct child of the root, so
			// nothing is inserted.
			if (index < 0)
			{
				return;
			}
		}

		String newCategoryName = JOptionPane.showInputDialog(V2CSwingUtil.wrapString("新しいカテゴリーの名前："));
		// Null comes from cancelling the dialog. An empty name is rejected the same way.
		if ((newCategoryName == null) || (newCategoryName.length() == 0))
		{
			return;
		}

		V2CBoardCategoryItem boardCategoryItem = new V2CBoardCategoryItem(newCategoryName, vBBS);
		DefaultMutableTreeNode newCategoryNode = new DefaultMutableTreeNode(boardCategoryItem);
		// All tree edits in this class lock the model itself, so structural changes from different
		// paths do not interleave.
		synchronized (dTreeModel)
		{
			dTreeModel.insertNodeInto(newCategoryNode, rootNode, index);
		}
		classStateSaver.requestSave();
		scrollPathToVisible(new TreePath(newCategoryNode.getPath()));
	}

	void renameCategory()
	{
		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (currentNode == null)
		{
			return;
		}

		Object currentObject = currentNode.getUserObject();
		if (!(currentObject instanceof V2CBoardCategoryItem))
		{
			return;
		}
		V2CBoardCategoryItem boardCategoryItem = (V2CBoardCategoryItem) currentObject;

		String newCategoryName = JOptionPane.showInputDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString("新しいカテゴリーの名前："), boardCategoryItem.getName());
		if ((newCategoryName == null) || (newCategoryName.length() == 0))
		{
			return;
		}

		// The item is renamed in place. nodeChanged is still required so the tree redraws the
		// node's label.
		boardCategoryItem.setName(newCategoryName);
		classStateSaver.requestSave();
		dTreeModel.nodeChanged(currentNode);
	}

	void deleteCategory()
	{
		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (currentNode == null)
		{
			return;
		}

		Object currentObject = currentNode.getUserObject();
		if (!(currentObject instanceof V2CBoardCategoryItem))
		{
			return;
		}

		// Only a category with no children may be deleted. Otherwise an error dialog is shown and
		// the tree is left unchanged.
		int childCount = currentNode.getChildCount();
		if (childCount > 0)
		{
			V2CSwingUtil.showErrorMessage("空でないカテゴリーは削除できません。");
			return;
		}

		synchronized (dTreeModel)
		{
			dTreeModel.removeNodeFromParent(currentNode);
		}
		classStateSaver.requestSave();
	}

	void createNewUserDefinedBoard(String mode)
	{
		V2CUserDefinedTreeModel dTreeModel = (V2CUserDefinedTreeModel) this.dTreeModel;
		// Mode "T" skips the URL dialog and registers the board of the thread shown in the active
		// panel, placed relative to the current selection.
		if ((mode != null) && (mode.equals("T")))
		{
			V2CThreadPanel threadPanel = V2CThreadPanel.getActivePanel();
			if (threadPanel == null)
			{
				V2CMain.setErrorMessage("スレッドが表示されていません。");
				return;
			}
			V2CBoardItem boardItem = threadPanel.getThreadItem().getBoardItem();
			insertBoard(boardItem);
			dTreeModel.removeHiddenBoard(boardItem);
			return;
		}

		String newBoardUrl = new V2CInputDialog(null, "URL: ",
				"　　[welrazo] http://jbbs.shitaraba.net/computer/351/\n　　[pc7ゴミ箱] http://pc7.2ch.net/pc7tr/",
				null, 30, "ユーザ定義板登録").showDialog();
		if (newBoardUrl == null)
		{
			return;
		}

		newBoardUrl = newBoardUrl.trim();
		// The whole trimmed input must be scheme and host, exactly one path segment and a trailing
		// slash. Group 1 keeps the prefix and group 2 the segment.
		Matcher m = Pattern.compile("(http://[\\w-]+\\.ula\\.cc/)([^/]+)/").matcher(newBoardUrl);
		boolean fUlaUrl = m.matches();
		if (fUlaUrl)
		{
			String suffix = m.group(2);
			// A segment containing characters outside this set, such as non-ASCII letters, is
			// replaced by its UTF-8 percent-encoding so that the strict check below can pass.
			if (!suffix.matches("[-_.!~*'()a-zA-Z0-9;:@=$,%#]+"))
			{
				newBoardUrl = m.group(1) + V2CJPConverter.urlEncode(suffix, "UTF-8") + '/';
			}
		}
		// The URL may use http or https and must consist only of the listed ASCII characters.
		// Anything else ends registration with an error.
		if (!Pattern.compile("https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+").matcher(newBoardUrl).matches())
		{
			V2CSwingUtil.showErrorMessage("不正な文字が含まれています。");
			return;
		}

		// Each extractor returns null for a URL it does not recognize, so the second is tried only
		// after the first fails.
		String boardURL = V2CJBBSShitarabaBBS.extractBoardURL(newBoardUrl);
		if (boardURL == null)
		{
			boardURL = V2C2chEqBBS.extractBoardURL(newBoardUrl);
		}
		if (boardURL == null)
		{
			V2CSwingUtil.showErrorMessage("登録可能なURLではありません。");
			return;
		}

		URL url;
		try
		{
			url = new URL(boardURL);
		}
		catch (MalformedURLException e)
		{
			V2CSwingUtil.showErrorMessage("不正なURLです。");
			return;
		}

		String boardName = null;
		// A board already known under this URL supplies its current name, and no fetch is made.
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(boardURL);
		if (boardItem != null)
		{
			boardName = boardItem.getName();
		}
		if ((boardName == null) || (boardName.length() == 0))
		{
			String settingURL = null;
			String enc = null;

			// When no name is known, the host picks the source. Hosts accepted by isShitarabaHost
			// fetch setting.cgi followed by the URL path in EUC-JP. URLs matched by the first
			// pattern decode the name from the path segment. Hosts ending in the literal suffix
			// get no lookup, and all other hosts fetch SETTING.TXT under the board URL in MS932.
			String host = url.getHost();
			if (V2CJBBSShitarabaBBS.isShitarabaHost(host))
			{
				settingURL = "http://" + host + "/bbs/api/setting.cgi" + url.getPath();
				enc = "EUC-JP";
			}
			else if (fUlaUrl)
			{
				// newBoardUrl may have been rewritten with the encoded segment. Resetting the
				// matcher and matching again refills group 2, and decoding it gives back the typed
				// text.
				m.reset(newBoardUrl);
				if (m.matches())
				{
					boardName = V2CJPConverter.urlDecode(m.group(2), "UTF-8");
				}
			}
			else if (!host.endsWith("machi.to"))
			{
				settingURL = boardURL + "SETTING.TXT";
				enc = "MS932";
			}
			if (settingURL != null)
			{
				// A null result or null contents leaves boardName null, so the name dialog below
				// simply opens empty.
				V2CHttpUtil.CAndC cAndC = V2CHttpUtil.getHTTPFileBG("SETTING.TXT 取得中…", settingURL, enc, "text/plain", 0);
				if (cAndC != null)
				{
					String s = cAndC.getContents();
					if (s != null)
					{
						V2CProperty p = new V2CProperty(s);
						boardName = p.get("BBS_TITLE");
					}
				}
			}
		}
		// The name dialog is prefilled with any name found above. Cancelling it or clearing the
		// field aborts registration.
		boardName = new V2CInputDialog(null, "名前: ", null, boardName, 20, "ユーザ定義板登録").showDialog();
		if ((boardName == null) || (boardName.length() == 0))
		{
			return;
		}
		createBoard(boardURL, boardName);
	}

	void createNewLocalBoard()
	{
		V2CNewUserDefinedItemPanel panel = V2CNewUserDefinedItemPanel.createPanelForLocalBoard();
		if (!panel.showDialog())
		{
			return;
		}
		// The panel's directory string is turned into a local board URL before the shared creation
		// path is taken.
		createBoard(V2CLocalThreadUtil.getLocalBoardURLFromDir(panel.getNewURLString()), panel.getNewName());
	}

	private void createBoard(String boardURL, String boardName)
	{
		V2CUserDefinedTreeModel dTreeModel = (V2CUserDefinedTreeModel) this.dTreeModel;
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(boardURL);
		// A known board is accepted only if its BBS is one of the three listed types and it is not
		// already in this tree. Any other BBS type gets a type-specific error.
		if (boardItem != null)
		{
			boardItem.checkNewDefinedBoardActivity();
			V2CBBS bbs = boardItem.getBBS();
			if ((bbs instanceof V2C2chBBS) || (bbs instanceof V2CJBBSShitarabaBBS) || (bbs instanceof V2C2chEqBBS))
			{
				if (dTreeModel.contains(boardItem))
				{
					V2CSwingUtil.showErrorMessage("同一のユーザ定義板が存在します。");
					return;
				}
			}
			else
			{
				V2CSwingUtil.showErrorMessage(V2CJStr.getCannotDefineBoardErrorMessage(bbs));
				return;
			}
		}
		else
		{
			boardItem = V2CBoardItem.createUserDefinedBoard(boardName, boardURL);
		}
		// createUserDefinedBoard may return null, and then nothing is inserted.
		if (boardItem == null)
		{
			return;
		}

		// The typed name is applied only when vBBS reports no other place holding the board, so a
		// board listed elsewhere keeps its name.
		if ((!vBBS.containedElsewhere(boardItem)) && (boardName.length() > 0))
		{
			boardItem.setName(boardName);
		}
		insertBoard(boardItem);
		dTreeModel.removeHiddenBoard(boardItem);
	}

	void regAllUnRegBrd()
	{
		V2CUserDefinedTreeModel dTreeModel = (V2CUserDefinedTreeModel) this.dTreeModel;
		// Every hidden board is appended to the selected category in array order. The command
		// requires a category to be selected, and one save covers the whole batch.
		V2CBoardItem[] boardItems = dTreeModel.getHiddenBoards();
		if ((boardItems == null) || (boardItems.length == 0))
		{
			return;
		}

		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (currentNode == null)
		{
			return;
		}

		Object currentObject = currentNode.getUserObject();
		if (!(currentObject instanceof V2CBoardCategoryItem))
		{
			return;
		}

 		for (int i = 0; i < boardItems.length; i++)
		{
			V2CBoardItem boardItem = boardItems[i];
			DefaultMutableTreeNode newBoardNode = new DefaultMutableTreeNode(boardItem, false);
 			synchronized (dTreeModel)
 			{
				dTreeModel.insertNodeInto(newBoardNode, currentNode, currentNode.getChildCount());
				dTreeModel.removeHiddenBoard(boardItem);
			}
		}
		classStateSaver.requestSave();
	}

	private DefaultMutableTreeNode getJaneCategory()
	{
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) dTreeModel.getRoot();
		// The scan runs from the last root child to the first, so when several categories share
		// the name the last one is returned. If none matches, one is created at the end of the
		// root.
		for (int i = rootNode.getChildCount() - 1; i >= 0; i--)
		{
			DefaultMutableTreeNode categoryNode = (DefaultMutableTreeNode) rootNode.getChildAt(i);
			Object categoryObject = categoryNode.getUserObject();
			if ((categoryObject instanceof V2CBoardCategoryItem)
			&& (V2CMiscUtil.isEqual(((V2CBoardCategoryItem) categoryObject).getName(), "Jane")))
			{
				return categoryNode;
			}
		}

		V2CBoardCategoryItem categoryItem = new V2CBoardCategoryItem("Jane", vBBS);
		DefaultMutableTreeNode categoryNode = new DefaultMutableTreeNode(categoryItem);
		synchronized (dTreeModel)
		{
			dTreeModel.insertNodeInto(categoryNode, rootNode, rootNode.getChildCount());
		}
		return categoryNode;
	}

	void addJaneBoard(V2CBoardItem[] boardItems)
	{
		V2CUserDefinedTreeModel dTreeModel = (V2CUserDefinedTreeModel) this.dTreeModel;
		DefaultMutableTreeNode categoryNode = null;
 		for (int i = 0; i < boardItems.length; i++)
		{
			V2CBoardItem boardItem = boardItems[i];
			// Only boards that V2CBBS reports as hidden are added. The category is looked up
			// lazily on the first such board, so none is created when no board qualifies.
			if (!V2CBBS.isHiddenBoard(boardItem))
			{
				continue;
			}
			DefaultMutableTreeNode newBoardNode = new DefaultMutableTreeNode(boardItem, false);
 			synchronized (dTreeModel)
 			{
 				if (categoryNode == null)
 				{
 					categoryNode = getJaneCategory();
 				}
				dTreeModel.insertNodeInto(newBoardNode, categoryNode, categoryNode.getChildCount());
				dTreeModel.removeHiddenBoard(boardItem);
			}
		}
		// A save is requested even if no board was added.
		classStateSaver.requestSave();
	}

	// buf の先頭 25 バイトに固定値を書き込む。
	static
	int initBytes(byte[] buf)
	{
		// buf must hold at least 25 bytes, or arraycopy throws IndexOutOfBoundsException. The
		// return value is the constant 9 whatever buf contains.
		byte[] src = {
			(byte) 0x17, (byte) 0x29, (byte) 0x23, (byte) 0x28, (byte) 0x22, (byte) 0xee,
			(byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x21, (byte) 0x15, (byte) 0xf1,
			(byte) 0x02, (byte) 0x08, (byte) 0x2d, (byte) 0x25, (byte) 0x2e, (byte) 0x07,
			(byte) 0x2e, (byte) 0x2b, (byte) 0x23, (byte) 0x24, (byte) 0x31, (byte) 0xef,
			(byte) 0x03,
		};
		System.arraycopy(src, 0, buf, 0, src.length);
		return 9;
	}

	void removeUnknownBoard(V2CBoardItem boardItem)
	{
		V2CUserDefinedTreeModel dTreeModel = (V2CUserDefinedTreeModel) this.dTreeModel;
		dTreeModel.removeUnknownBoard(boardItem);

		// A board is placed only when automatic adding is on and the model still lists the board
		// as hidden after the unknown-board removal.
		if ((!bAutoAdd) || (!dTreeModel.isHiddenBoard(boardItem)))
		{
			return;
		}

		// ここでは最後のカテゴリーを選択する。
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) dTreeModel.getRoot();
		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) rootNode.getLastChild();
		if (currentNode == null)
		{
			return;
		}

		DefaultMutableTreeNode newBoardNode = new DefaultMutableTreeNode(boardItem, false);
		synchronized (dTreeModel)
		{
			dTreeModel.insertNodeInto(newBoardNode, currentNode, currentNode.getChildCount());
		}
		// The save is requested before the board leaves the hidden list, and both happen only
		// after the node has been inserted.
		classStateSaver.requestSave();
		dTreeModel.removeHiddenBoard(boardItem);
	}

	void boardNameChanged(final V2CBoardItem bi)
	{
		final V2CUserDefinedTreeModel tm = (V2CUserDefinedTreeModel) dTreeModel;
		// A hidden board's name change is passed to the model at once, on the calling thread.
		if (tm.isHiddenBoard(bi))
		{
			tm.hiddenBoardNameChanged(bi);
		}
		SwingUtilities.invokeLater
		(
			new Runnable()
			{
				public void run()
				{
					// Hidden state is checked again when the task runs, because it may change
					// before the event thread gets to it. Only a board visible in the tree
					// triggers a save and a node refresh.
					if (!tm.isHiddenBoard(bi))
					{
						DefaultMutableTreeNode boardNode = findNodeWithObject(bi);
						if (boardNode != null)
						{
							classStateSaver.requestSave();
							tm.nodeChanged(boardNode);
						}
					}
					// The tab text and thread-list history are updated whether or not the board is
					// hidden.
					V2CBoardList.setTabText(bi);
					V2CThreadListHistory.entryChanged();
				}
			}
		);
	}

	void renameBoard()
	{
		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (currentNode == null)
		{
			return;
		}

		Object currentObject = currentNode.getUserObject();
		if (!(currentObject instanceof V2CBoardItem))
		{
			return;
		}
		V2CBoardItem boardItem = (V2CBoardItem) currentObject;

		String newBoardName = JOptionPane.showInputDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString("新しい板の名前："), boardItem.getName());
		if ((newBoardName == null) || (newBoardName.length() == 0))
		{
			return;
		}

		// As with categories, the name is changed on the shared item, and nodeChanged makes the
		// tree show the new label.
		boardItem.setName(newBoardName);
		classStateSaver.requestSave();
		dTreeModel.nodeChanged(currentNode);
	}

	void deleteUserDefinedBoard()
	{
		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (currentNode == null)
		{
			return;
		}

		Object currentObject = currentNode.getUserObject();
		if (!(currentObject instanceof V2CBoardItem))
		{
			return;
		}
		V2CBoardItem boardItem = (V2CBoardItem) currentObject;

		if (!V2CSwingUtil.showOKCancelDialog(V2CJStr.getDeleteUserDefinedBoardConfirmMessage(boardItem),
		"ユーザ定義板の削除"))
		{
			return;
		}

		// The node is removed and a save is requested before any cleanup of threads or the board
		// item.
		synchronized (dTreeModel)
		{
			dTreeModel.removeNodeFromParent(currentNode);
		}
		classStateSaver.requestSave();

		V2CBoardList boardList = V2CBoardList.getBoardList(boardItem);
		if (boardItem != null)
		{
			V2CMain.getTablePane().removePanel(boardList);
		}

		// If vBBS still holds the board somewhere else, the board item and its threads are kept.
		if (vBBS.containedElsewhere(boardItem))
		{
			return;
		}

		V2CThreadHashMap boardHashMap = boardItem.getBoardHashMap();
		if (boardItem.isLocalBoard())
		{
			// For a local board with threads left, the user may delete every thread log. The array
			// is walked from its end.
			int size = boardHashMap.size();
			if
			(
				(size > 0)
			&&
				(
					V2CSwingUtil.showOKCancelDialog(
						"ローカル板「" + boardItem + "」にはスレッドが" + size + "個残っています。\n" +
						"残っているスレッドを全て削除しますか？", "ローカルスレッドの削除")
				)
			)
			{
				V2CThreadItem[] threadItems = boardHashMap.getThreads(false);
				if (threadItems != null)
				{
					for (int i = threadItems.length - 1; i >= 0; i--)
					{
						V2CThreadItem threadItem = threadItems[i];
						if (threadItem != null)
						{
							threadItem.tryDeleteLog(false);
						}
					}
				}
			}
		}
		// Threads still in the hash map keep the board as a hidden board, and an empty board is
		// removed entirely. For example, a local board with 3 threads whose deletion is declined
		// becomes hidden.
		if (boardHashMap.size() > 0)
		{
			V2CBBS.addHiddenBoard(boardItem);
		}
		else
		{
			V2CBoardItem.removeBoardItem(boardItem);
		}
	}

	void insertBoard(V2CBoardItem bi)
	{
		if (bi == null)
		{
			return;
		}

		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (currentNode == null)
		{
			return;
		}

		// The board is wrapped in a leaf node, since allowsChildren is false, and placed relative
		// to the selection without detaching anything first.
		insertBoard(new DefaultMutableTreeNode(bi, false), currentNode, false);
	}

	void insertBoard(DefaultMutableTreeNode newBoardNode, DefaultMutableTreeNode selectedNode, boolean bExclude)
	{
		Object selectedObj = selectedNode.getUserObject();
		synchronized (dTreeModel)
		{
			// With a category selected, the board is appended as its last child. With a board
			// selected, it is inserted just before that board in the same parent.
			if (selectedObj instanceof V2CBoardCategoryItem)
			{
				if (bExclude)
				{
					dTreeModel.removeNodeFromParent(newBoardNode);
				}
				dTreeModel.insertNodeInto(newBoardNode, selectedNode, selectedNode.getChildCount());
			}
			else if (selectedObj instanceof V2CBoardItem)
			{
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selectedNode.getParent();
				// With bExclude set, the node is detached first, so the index is taken from the
				// parent after removal. For example, moving C onto A among A, B, C removes C,
				// finds A at 0 and gives C, A, B.
				if (bExclude)
				{
					dTreeModel.removeNodeFromParent(newBoardNode);
				}
				dTreeModel.insertNodeInto(newBoardNode, parentNode, parentNode.getIndex(selectedNode));
			}
			else
			{
				// A selection that is neither a category nor a board leaves the tree unchanged,
				// and no save or scroll follows.
				System.out.println("???");
				return;
			}
		}
		classStateSaver.requestSave();
		scrollPathToVisible(new TreePath(newBoardNode.getPath()));
	}

	void moveCategory(DefaultMutableTreeNode movingNode, DefaultMutableTreeNode pivotNode)
	{
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) dTreeModel.getRoot();
		boolean bRoot = (pivotNode == rootNode);
		Object pivotObject = pivotNode.getUserObject();
		// The pivot must be the root or a category that is a direct child of the root. Anything
		// else is ignored.
		if ((!bRoot) && ((!(pivotObject instanceof V2CBoardCategoryItem)) || (rootNode.getIndex(pivotNode) < 0)))
		{
			return;
		}

		synchronized (dTreeModel)
		{
			dTreeModel.removeNodeFromParent(movingNode);
			// 挿入位置は取り外した後で求める
			int index;
			if (bRoot)
			{
				index = rootNode.getChildCount();
			}
			else
			{
				// Example with A, B, C, moving A onto C: after removal C sits at index 1, which
				// yields B, A, C. An index taken before removal would be 2 and would give B, C, A.
				index = rootNode.getIndex(pivotNode);
			}
			dTreeModel.insertNodeInto(movingNode, rootNode, index);
		}
		classStateSaver.requestSave();
		scrollPathToVisible(new TreePath(movingNode.getPath()));
	}

	void pasteItem()
	{
		Object copiedObject = V2CFavoritePanel.getCopiedObject();
		if (copiedObject == null)
		{
			return;
		}

		// Only an object that already has a node in this model can be pasted, so a paste always
		// moves a node rather than copying it.
		DefaultMutableTreeNode copiedNode = ((V2CUserDefinedTreeModel) dTreeModel).getNode(copiedObject);
		if (copiedNode == null)
		{
			return;
		}

		DefaultMutableTreeNode pivotNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		// Pasting onto the copied node itself is ignored.
		if ((pivotNode == null) || (copiedNode == pivotNode))
		{
			return;
		}

		// moveCategory and insertBoard lock the same model again. Java monitors are reentrant, so
		// holding the lock here does not block them.
		synchronized (dTreeModel)
		{
			if (copiedObject instanceof V2CBoardCategoryItem)
			{
				moveCategory(copiedNode, pivotNode);
			}
			else if (copiedObject instanceof V2CBoardItem)
			{
				insertBoard(copiedNode, pivotNode, true);
			}
		}
	}
}
