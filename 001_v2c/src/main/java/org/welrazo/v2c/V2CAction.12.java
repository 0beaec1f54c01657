package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {
	// ToggleTab タブの表示/非表示を切り替える
	static class ToggleTab extends V2CAbstractAction {
		public ToggleTab() {
			super(0);
			nInputMapMask = 1;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			// The second argument is true here, as in the other tab actions of this class.
			V2CSingleTabbedPane pane = V2CAction.getSourceSinglePane(ae, true);
			if (pane != null)
				pane.toggleHideTab();
		}
	}
	// ToggleTabLayout タブの配置を切り替える
	static class ToggleTabLayout extends V2CAbstractAction {
		public ToggleTabLayout() {
			super(0);
			nInputMapMask = 1;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CSingleTabbedPane pane = V2CAction.getSourceSinglePane(ae, true);
			// A thread view pane toggles its own layout. Otherwise the gesture's source pane is
			// used, then the focused pane.
			if (pane instanceof V2CSingleThreadViewPane)
				((V2CSingleThreadViewPane)pane).toggleTabLayout();
			else {
				V2CTabbedPane tabbedPane = V2CAction.getGestureSourcePane(ae);
				if (tabbedPane == null)
					tabbedPane = V2CTabbedPane.getFocusedPane();
				if (tabbedPane != null)
					tabbedPane.toggleTabLayout();
			}
		}
	}
	// ToggleTabLock タブのロックを切り替える
	static class ToggleTabLock extends V2CAbstractAction {
		public ToggleTabLock() {
			super(2);
			nInputMapMask = 17;
			nGestureMapMask = 17;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CSingleTabbedPane pane = V2CAction.getSourceSinglePane(ae, true);
			if (pane != null)
				pane.toggleTabLock();
		}
	}
	// ToggleTabLockM ボタンの状態に合わせてタブをロックする
	static class ToggleTabLockM extends V2CAbstractAction {
		public ToggleTabLockM() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			// The button's state is copied into this action first, so the action's selection
			// follows the button even if no tab lock is applied.
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CSingleTabbedPane)
				((V2CSingleTabbedPane)source).setTabLock(selected);
		}
	}
	// ToggleTablePaneBottom テーブルペインを下側に表示
	static class ToggleTablePaneBottom extends V2CAbstractAction {
		public ToggleTablePaneBottom() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			setSelected(V2CAction.getButtonState(source));
			V2CMain.setTablePaneBottom(isSelected());
		}
	}
	// ToggleTablePaneHSpan テーブルペインを横幅いっぱいで表示
	static class ToggleTablePaneHSpan extends V2CAbstractAction {
		public ToggleTablePaneHSpan() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			setSelected(V2CAction.getButtonState(source));
			V2CMain.setTablePaneHSpan(isSelected());
		}
	}
	// ToggleTablePaneToolBar テーブルペインツールバーを隠す/表示する
	static class ToggleTablePaneToolBar extends ToggleToolBar {
		public ToggleTablePaneToolBar() {
			super("Table", "Top");
		}
	}
	// ToggleTempDisplayNGRes スレッド内のあぼーんレスの一時表示を切り替える
	static class ToggleTempDisplayNGRes extends V2CAbstractAction {
		public ToggleTempDisplayNGRes() {
			super(2);
			nInputMapMask = 16;
			nGestureMapMask = 16;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CPanel source = V2CAction.getGestureSourcePanel(ae, true);
			if (source instanceof V2CThreadPanel)
				((V2CThreadPanel)source).toggleTempShowNGRes();
		}
	}
	// ToggleThreadTransparentHide 一覧の透明あぼーんを隠す
	static class ToggleThreadTransparentHide extends V2CAbstractAction {
		public ToggleThreadTransparentHide() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			V2CBoardList.setThreadHideTransparent(selected);
		}
	}
	// ToggleTitleBar タイトルバーを隠す/表示する
	static class ToggleTitleBar extends V2CAbstractAction {
		public ToggleTitleBar() {
			super(0);
			// On Macintosh the action is disabled and gets no key or gesture mapping.
			if (!V2CApp.isMacintosh()) {
				nInputMapMask = 1;
				nGestureMapMask = 1;
			} else
				setEnabled(false);
		}
		public void actionPerformed(ActionEvent ae) {
			V2CMain.toggleHideTitleBar();
		}
	}
	// ToggleToolBar ツールバーを隠す/表示する
	static class ToggleToolBar extends V2CAbstractAction {
		/**
		 * The toolbar is identified by id and position together, for example "Table" and "Top".
		 */
		String sID, sPos;
		public ToggleToolBar(String id, String pos) {
			super(2);
			sID = id;
			sPos = pos;
			nInputMapMask = 1;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			// A button carries the requested state itself. A key or gesture has no button, so the
			// current selection is inverted instead.
			Object source = ae.getSource();
			if (source instanceof AbstractButton)
				setSelected(V2CAction.getButtonState(source));
			else
				invertSelected();
			boolean selected = isSelected();
			// setToolBarVisible reports the visibility actually reached. If it differs from the
			// request, the selection is resynced so the check mark matches the toolbar.
			boolean visible = V2CToolBar.setToolBarVisible(sID, sPos, selected);
			if (selected != visible)
				setSelected(visible);
		}
	}
	// ToggleTransparentHide 透明あぼーんされたレスを隠す
	static class ToggleTransparentHide extends V2CAbstractAction {
		public ToggleTransparentHide() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			V2CNGWordMatrix.setTransparent(selected, true);
		}
	}
	// ToggleTreePane 板一覧ペインを隠す/表示する
	static class ToggleTreePane extends V2CAbstractAction {
		public ToggleTreePane() {
			super(2);
			nInputMapMask = 1;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CAction.changeButtonState(this, ae);
			V2CMain.showTreePane(isSelected());
		}
	}
	// ToggleTreePaneRight 板一覧ペインをテーブルペインの右側に表示
	static class ToggleTreePaneRight extends V2CAbstractAction {
		public ToggleTreePaneRight() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			setSelected(V2CAction.getButtonState(source));
			V2CMain.setTreePaneRight(isSelected());
		}
	}
	// ToggleTreePaneToolBar 板一覧ペインツールバーを隠す/表示する
	static class ToggleTreePaneToolBar extends ToggleToolBar {
		public ToggleTreePaneToolBar() {
			super("Tree", "Top");
		}
	}
	// ToggleUpdateSelectedTab 更新時に選択されたタブのみを更新する
	static class ToggleUpdateSelectedTab extends V2CAbstractAction {
		public ToggleUpdateSelectedTab() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			Component source = V2CAction.getInvoker(ae);
			// The flag is set on V2CThreadPanel as a whole, not per panel. It is applied only when
			// invoked from a thread view pane, while this action's selection changes either way.
			if (source instanceof V2CSingleThreadViewPane)
				V2CThreadPanel.setUpdateSelectedTab(selected);
		}
	}
	// ToggleUseOutsideEditor 外部テキストエディタ使用フラグの変更
	static class ToggleUseOutsideEditor extends V2CAbstractAction {
		public ToggleUseOutsideEditor() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			V2CTabbedPane source = V2CAction.getSourcePane(ae);
			if (source instanceof V2CWritePanel)
				((V2CWritePanel)source).toggleUseOutsideEditor(this);
		}
	}
	// ToggleUseResHideCache あぼーん判定のキャッシュを使うかどうかを切り替える
	static class ToggleUseResHideCache extends V2CAbstractAction {
		public ToggleUseResHideCache() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			V2CNGWordMatrix.setUseCache(selected);
		}
	}
	// ToggleWritePreview プレビューエリアの表示/非表示を切り替える
	static class ToggleWritePreview extends V2CAbstractAction {
		public ToggleWritePreview() {
			super(2);
			nInputMapMask = 64;
			nGestureMapMask = 256;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CTabbedPane source = V2CAction.getSourcePane(ae);
			if (source instanceof V2CWritePanel)
				((V2CWritePanel)source).toggleWritePreview();
		}
	}
	// ToggleYTWideMode 幅広モード
	static class ToggleYTWideMode extends V2CAbstractAction {
		public ToggleYTWideMode() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			// Only the two YouTube panel types receive the mode. The selection is updated even
			// when the invoker is neither.
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CYTPanel)
				((V2CYTPanel)source).seYTWideMode(selected);
			else if (source instanceof V2CFullPageYTPanel)
				((V2CFullPageYTPanel)source).seYTWideMode(selected);
		}
	}
	// TrimMessage メッセージをtrimする
	static class TrimMessage extends V2CAbstractAction {
		public TrimMessage() {
			super(0);
			nInputMapMask = 64;
			nGestureMapMask = 256;
		}
		public void actionPerformed(ActionEvent ae) {
			String command = ae.getActionCommand();
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CWriteMessagePanel)
				((V2CWriteMessagePanel)source).trimTextComponent(command);
			else {
				V2CPanel writePanel = V2CAction.getGestureSourcePanel(ae, true);
				if (writePanel instanceof V2CWriteMessagePanel) {
					V2CWriteMessagePanel writeMessagePanel = (V2CWriteMessagePanel)writePanel;
					// A gesture trims with the "M" command. A key press with no message panel
					// invoker uses the no-argument trim.
					if (ae instanceof V2CGestureActionEvent)
						writeMessagePanel.trimTextComponent("M");
					else
						writeMessagePanel.trimTextComponent();
				}
			}
		}
	}
	// TwitterSearch Twitter検索
	static class TwitterSearch extends V2CAbstractAction {
		public TwitterSearch() {
			super(0);
			nInputMapMask = 512;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CAbstractMiniSearch minisearch = null;
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CAbstractMiniSearch)
				minisearch = (V2CAbstractMiniSearch)source;
			else {
				Object eventSource = ae.getSource();
				if (eventSource instanceof V2CAbstractMiniSearch)
					minisearch = (V2CAbstractMiniSearch)eventSource;
			}
			if (minisearch != null) {
				// Nothing is searched in Migemo mode, or when the text is empty after trim.
				if (!minisearch.isInMigemoMode()) {
					String string = minisearch.getString().trim();
					if (string.length() > 0)
						V2CTwitterBBS.createSearchThread(V2CTwitterBBS.addSearchFooter(string), true);
				}
			} else {
				// Without a mini search, a search dialog is shown, but only if at least one
				// Twitter user is registered. Otherwise an error message is shown.
				if (V2CTwitterUser.getUsersCount() == 0)
					V2CSwingUtil.showErrorMessage("Twitter検索にはTwitterアカウントを登録する必要があります。");
				else {
					V2CTwitterSearchSP twsearch = new V2CTwitterSearchSP(null);
					twsearch.showDialog();
				}
			}
		}
	}
	// UndoWriteMessage テキスト修正を一つ戻す
	static class UndoWriteMessage extends V2CAbstractAction {
		public UndoWriteMessage() {
			super(0);
			// The action starts disabled.
			setEnabled(false);
			nInputMapMask = 64;
			nGestureMapMask = 256;
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			String command = ae.getActionCommand();
			if (!(source instanceof V2CPanel))
				source = V2CAction.getSourcePanel(ae);
			if (source instanceof V2CWritePanel)
				((V2CWritePanel)source).doUndo(command);
			else if (source instanceof V2CWriteMessagePanel)
				((V2CWriteMessagePanel)source).doUndo(command);
		}
	}
	// UnlockAllTab すべてのタブのロックを解除する
	static class UnlockAllTab extends V2CAbstractAction {
		public UnlockAllTab() {
			super(0);
			nInputMapMask = 17;
			nGestureMapMask = 17;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CSingleTabbedPane pane = V2CAction.getSourceSinglePane(ae, true);
			if (pane != null)
				pane.setAllTabLock(false);
		}
	}
	// Unselect 選択を解除する
	static class Unselect extends V2CAbstractAction {
		public Unselect() {
			super(0);
			nInputMapMask = 32;
		}
		public void actionPerformed(ActionEvent ae) {
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CAbstractThreadPanel)
				((V2CAbstractThreadPanel)source).unselect();
			else {
				// When the invoker is not a thread panel, the permanent focus owner is tried, for
				// example when the action comes from a key press.
				source = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
				if (source instanceof V2CAbstractThreadPanel)
					((V2CAbstractThreadPanel)source).unselect();
			}
		}
	}
	// UpdateAllThreadList すべてのスレッド一覧を更新する
	static class UpdateAllThreadList extends V2CAbstractAction {
		public UpdateAllThreadList() {
			super(0);
			nInputMapMask = 8;
			nGestureMapMask = 8;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CThreadList.updateAllThreadList();
		}
	}
	// UpdateAndRoundList スレッド一覧を更新して巡回する
	static class UpdateAndRoundList extends UpdateAndRoundListM {
		/**
		 * Same behaviour as UpdateAndRoundListM; only the map masks are added here.
		 */
		public UpdateAndRoundList() {
			nInputMapMask = 9;
			nGestureMapMask = 9;
		}
	}
	// UpdateAndRoundListM スレッド一覧を更新して巡回する (キー・ジェスチャー割り当てなし)
	static class UpdateAndRoundListM extends V2CAbstractAction {
		public UpdateAndRoundListM() {
			super(0);
		}
		public void actionPerformed(ActionEvent ae) {
			// Acts on the table pane's selected panel, whatever the event source, and only if it
			// is a V2CThreadList.
			V2CPanel source = V2CMain.getTablePane().getSelectedPanel();
			if (source instanceof V2CThreadList)
				((V2CThreadList)source).updateAndRoundList();
		}
	}
	// UpdateAndRoundThreadTabList スレッドタブ一覧を開いて更新する
	static class UpdateAndRoundThreadTabList extends V2CAbstractAction {
		public UpdateAndRoundThreadTabList() {
			super(0);
			nInputMapMask = 16;
			nGestureMapMask = 16;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CThreadTabList.openThreadTabList(true, true, true);
		}
	}
	// UpdateList スレッド一覧の更新を行う
	static class UpdateList extends V2CAbstractAction {
		public UpdateList() {
			super(0);
			nInputMapMask = 25;
			nGestureMapMask = 25;
		}
		public void actionPerformed(ActionEvent ae) {
			// Events from a JButton are dropped, so only non-button invocations reach the update
			// below.
			boolean isButton = ae.getSource() instanceof JButton;
			if (isButton)
				return;
			V2CPanel source = V2CAction.getSourcePanel(ae);
			// A source that is not a V2CListTable is replaced by the table pane's selected panel.
			if (!(source instanceof V2CListTable))
				source = V2CMain.getTablePane().getSelectedPanel();
			if (source != null) {
				if (source instanceof V2CThreadList) {
					((V2CThreadList)source).checkList(true);
				} else if (source instanceof V2CRSSEntryList) {
					((V2CRSSEntryList)source).openList(true);
				} else if (source instanceof V2CImageCacheList) {
					((V2CImageCacheList)source).openList(false);
				} else if (source instanceof V2CTextMarkerList) {
					((V2CTextMarkerList)source).openList(false);
				}
			} else
				V2CThreadListHistory.openTopItem(ae);
		}
	}
	// UpdateThread スレッドを更新する
	static class UpdateThread extends V2CAbstractAction {
		public UpdateThread() {
			super(0);
			nInputMapMask = 81;
			nGestureMapMask = 272;
		}
		public void actionPerformed(ActionEvent ae) {
			boolean isButton = ae.getSource() instanceof JButton;
			// Button clicks are honoured only when the button sits inside a V2CWritePanel. Any
			// other button press returns without updating.
			if (isButton && SwingUtilities.getAncestorOfClass(V2CWritePanel.class, (Component)ae.getSource()) == null)
				return;
			V2CPanel source = V2CAction.getGestureSourcePanel(ae, "ThreadView");
			if (source != null) {
				if (source instanceof V2CThreadPanel) {
					int ev = ae.getModifiers();
					// On Macintosh a Ctrl-click on the button is ignored. A Shift-click opens the
					// thread tab list for updating instead of updating this thread.
					if (isButton && V2CApp.isMacintosh() && (ev & ActionEvent.CTRL_MASK) != 0)
						return;
					else if (isButton && (ev & ActionEvent.SHIFT_MASK) != 0) {
						V2CThreadTabList.openThreadTabList(true, true, false);
						return;
					} else
						((V2CThreadPanel)source).updateThreadExplicit();
				} else if (source instanceof V2CWebBrowserPanel) {
					((V2CWebBrowserPanel)source).refresh();
				} else {
					// Any other panel type falls back to its enclosing V2CWritePanel, if there is
					// one.
					Container writePanel = SwingUtilities.getAncestorOfClass(V2CWritePanel.class, (Component)source);
					if (writePanel != null)
						((V2CWritePanel)writePanel).updateThread();
				}
			} else
				V2CThreadViewHistory.openTopItem();
		}
	}
	// UpdateThreadTabList すべて更新をかける
	static class UpdateThreadTabList extends V2CAbstractAction {
		public UpdateThreadTabList() {
			super(0);
			nInputMapMask = 16;
			nGestureMapMask = 16;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CThreadTabList.openThreadTabList(true, true, false);
		}
	}
	// UserNameInputAssist 名前欄入力のアシスト
	static class UserNameInputAssist extends V2CAbstractAction {
		public UserNameInputAssist() {
			super(0);
			nInputMapMask = 64;
			nGestureMapMask = 256;
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			boolean isButton = !(source instanceof JMenuItem);
			// Events not coming from a panel are resolved to their source panel. A message panel
			// is then mapped to its write panel.
			if (!(source instanceof V2CPanel))
				source = V2CAction.getSourcePanel(ae);
			if (source instanceof V2CWriteMessagePanel)
				source = ((V2CWriteMessagePanel)source).getWritePanel();
			if (source instanceof V2CWritePanel)
				((V2CWritePanel)source).showUserNameInputAssist();
		}
	}
	// ViewImage ビューアで開く
	static class ViewImage extends V2CAbstractAction {
		public ViewImage() {
			super(0);
			nInputMapMask = 32;
			nGestureMapMask = 224;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CPanel source = V2CAction.getSourcePanel(ae);
			if (source instanceof V2CAbstractThreadPanel) {
				((V2CAbstractThreadPanel)source).viewImage(ae);
			}
		}
	}
	// WebThreadSearch Web上のスレッド検索を行う
	static class WebThreadSearch extends V2CAbstractAction {
		public WebThreadSearch() {
			super(0);
			nInputMapMask = 257;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			// A mini search runs its own web search and skips the selection lookup below.
			if (source instanceof V2CAbstractMiniSearch) {
				((V2CAbstractMiniSearch)source).doWebThreadSearch();
				return;
			}
			String selText = null;
			Component invoker = V2CAction.getInvoker(ae);
			V2CPanel threadPanel = V2CAction.getSourcePanel(ae);
			// Selected text comes from a thread panel if there is one, otherwise from a text
			// component invoker. It stays null when neither applies.
			if (threadPanel instanceof V2CAbstractThreadPanel) {
				selText = ((V2CAbstractThreadPanel)threadPanel).getSelText();
				// Popups of the thread panel are closed first, on UNIX only.
				if (V2CApp.isUNIX())
					((V2CAbstractThreadPanel)threadPanel).closeAllPopups();
			} else if (invoker instanceof JTextComponent)
				selText = ((JTextComponent)invoker).getSelectedText();
			V2CWebThreadSearchPanel.showPanel(selText);
		}
	}
	// ZoomImage 画像の表示倍率を変える (倍率が0以下なら回転する)
	private static class ZoomImage extends V2CAbstractAction {
		final double dFactor;
		final boolean bLeft;
		public ZoomImage(boolean bLeft) {
			this(0.0, bLeft);
		}
		public ZoomImage(double dFactor) {
			this(dFactor, false);
		}
		private ZoomImage(double dFactor, boolean bLeft) {
			super(0);
			this.dFactor = dFactor;
			this.bLeft = bLeft;
			nInputMapMask = 2048;
			nGestureMapMask = 512;
		}
		/**
		 * A factor above zero zooms by that factor. Zero or less rotates instead, using bLeft for
		 * the direction. The boolean constructor passes 0.0 and so always rotates, while the
		 * factor constructor fixes bLeft to false, so bLeft matters only for rotation.
		 */
		public void actionPerformed(ActionEvent ae) {
			V2CPanel source = V2CAction.getSourcePanel(ae);
			if (source instanceof V2CAbstractImagePanel) {
				if (dFactor > 0) {
					((V2CAbstractImagePanel)source).zoomImage(dFactor);
				} else {
					((V2CAbstractImagePanel)source).rotateImage(bLeft);
				}
			}
		}
	}
	static class ZoomInImage extends ZoomImage {
		public ZoomInImage() {
			super(1.5);
		}
	}
	/**
	 * 0.6666666666666666 is 1/1.5, so ZoomInImage followed by ZoomOutImage gives 1.5 × 0.666… ≈
	 * 1.0 and returns to the starting scale.
	 */
	static class ZoomOutImage extends ZoomImage {
		public ZoomOutImage() {
			super(0.6666666666666666);
		}
	}
	static class ZoomInImage120 extends ZoomImage {
		public ZoomInImage120() {
			super(1.2);
		}
	}
	/**
	 * 0.8333333333333334 is 1/1.2, so this undoes ZoomInImage120: 1.2 × 0.833… ≈ 1.0.
	 */
	static class ZoomOutImage120 extends ZoomImage {
		public ZoomOutImage120() {
			super(0.8333333333333334);
		}
	}
}
