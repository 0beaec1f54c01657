package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * アクション。<br>
 * 各種アクションの実装を提供します。
 */
@SuppressWarnings("serial")
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    //----------------------------------------------------------------------------------------------------
    // 各種アクションの実装
    //----------------------------------------------------------------------------------------------------

    /**
     * Close Tab : タブを閉じる
     */
    static class CloseTab extends V2CAbstractAction {
        /**
         * Resolves the target in a fixed order: gesture tabbed pane, then invoker, then permanent
         * focus owner, then source pane. The first match closes its tab and returns, so one call
         * never closes more than one tab.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            //タブ付きペイン上のジェスチャー?
            V2CSingleTabbedPane singleTabbedPane = getGestureSourceSTP(e, true);
            // A non-null gesture pane wins over every later check, even when an invoker or focus
            // owner is also present.
            if (singleTabbedPane != null) {
                singleTabbedPane.removeSelectedTab();
                return;
            }

            //呼び出し元コンポーネント?
            Component invoker = getInvoker(e);
            if (invoker instanceof V2CSingleTabbedPane) {
                ((V2CSingleTabbedPane)invoker).removeSelectedTab();
                return;
            } else if (invoker instanceof V2CImageViewer) {
                ((V2CImageViewer)invoker).closeSelectedTab();
                return;
            }

            //フォーカスを持つコンポーネント?
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            // The permanent focus owner is consulted only when the invoker was neither a
            // V2CSingleTabbedPane nor a V2CImageViewer.
            if (focusOwner instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)focusOwner).closeTab();
                return;
            }

            //ソースのタブ付きペイン
            V2CTabbedPane tabbedPane = getSourcePane(e, true);
            // When no source pane is found the action does nothing.
            if (tabbedPane != null) tabbedPane.removeSelectedTab();
        }

        /**
         * Input-map and gesture-map masks are set separately after super(0) and differ for this
         * action.
         */
        public CloseTab() {
            super(0);
            nInputMapMask = 2073;
            nGestureMapMask = 537;
        }
    }

    /**
     * Close tab and forget : タブを閉じて履歴を忘れる
     */
    static class CloseTabAndForget extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only thread list and thread view panes have a history singleton. Any other pane
            // leaves history null and the action does nothing.
            V2CHistory history = null;
            V2CTabbedPane tabbedPane = getSourcePane(e); 
            if (tabbedPane instanceof V2CThreadListPane) {
                history = V2CThreadListHistory.getInstance();
            } else if (tabbedPane instanceof V2CThreadViewPane) {
                history = V2CThreadViewHistory.getInstance();
            }
            if (history != null) {
                // Clearing and tab removal both go through the history singleton, not through the
                // source pane.
                history.clearHistoryAndRemoveTab();
            }
        }

        public CloseTabAndForget() {
            super(0);
            nInputMapMask = 24;
            nGestureMapMask = 24;
        }
    }

    /**
     * Close Tabs without New Response : 新着のないスレのタブを閉じる
     */
    static class CloseTabsWithoutNewRes extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ignores the event and acts on the whole display pane.
            V2CMain.getDisplayPane().removeThreadPanelsWithoutNewRes();
        }

        public CloseTabsWithoutNewRes() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Close Thread With No New Link : リンクの新着のないスレを閉じる
     */
    static class CloseThreadWithNoNewLink extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadPanel.closeThreadWithNoNewLink();
        }

        public CloseThreadWithNoNewLink() {
            super(0);
        }
    }

    /**
     * Close Tree Pane window : ツリーペインウィンドウを閉じる
     */
    static class CloseTreePaneWindow extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ignores the event source and always hides the tree pane frame.
            V2CMain.hideTreePaneFrame(true);
        }

        public CloseTreePaneWindow() {
            super(0);
            // Starts disabled, so components bound to this action stay disabled until it is
            // enabled.
            setEnabled(false);
            nInputMapMask = 1;
            nGestureMapMask = 1;
        }
    }

    /**
     * Convert to HTML : HTMLに変換
     */
    static class ConvertToHTML extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // Panels that are not thread panels are ignored silently.
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).convertToHTML();
            }
        }

        public ConvertToHTML() {
            super(0);
        }
    }

    /**
     * Copy: コピー
     */
    static class Copy extends V2CAbstractAction {
        /**
         * The topmost thread popup with selected text takes priority over everything else,
         * gestures included.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            //最前面のスレポップアップの選択テキストをコピー
            if (V2CThreadPanel.copyTopThreadPopupSelText()) return;

            //ジェスチャー以外
            boolean isGesture = e instanceof V2CGestureActionEvent;
            // Gesture events skip invoker dispatch and go straight to the focus owner. Other
            // events stop at the first invoker type that matches.
            if (!isGesture) {
                //ボタンなどのコンポーネントから呼ばれたか?
                Component invoker = getInvoker(e);
                boolean done = true;
                if (invoker instanceof V2CMessageField) {
                    ((V2CMessageField)invoker).copyMessage();
                } else if (invoker instanceof V2CEditOperation) {
                    ((V2CEditOperation)invoker).copy(e.getActionCommand());
                } else if (invoker instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel)invoker).copySelText();
                } else if (invoker instanceof V2CTextPopup2) {
                    ((V2CTextPopup2)invoker).copyText();
                } else if (invoker instanceof V2CHTMLPane) {
                    ((V2CHTMLPane)invoker).copyText();
                } else if (invoker instanceof JTextComponent) {
                    // V2CTextPopup2 is tested before JTextComponent, so a text field inside a text
                    // popup copies through the popup rather than through the field.
                    // getAncestorOfClass returns null when there is no such ancestor.
                    V2CTextPopup2 textPopup = (V2CTextPopup2)SwingUtilities.getAncestorOfClass(
                        V2CTextPopup2.class, invoker);
                    if (textPopup != null) {
                        textPopup.copyText();
                    } else {
                        ((JTextComponent)invoker).copy();
                    }
                } else {
                    // Only an invoker of an unlisted type falls through to the focus-owner branch.
                    done = false;
                }
                if (done) return;
            }

            //フォーカスを持つコンポーネントのコピー機能を実行
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusOwner instanceof JTextComponent) {
                ((JTextComponent)focusOwner).copy();
            } else if (focusOwner instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)focusOwner).copySelText();
            } else {
                // When the focus owner is neither a text component nor a thread panel, the
                // application-wide selection is copied.
                V2CMain.copySelection();
            }
        }

        public Copy() {
            super(0);
            nInputMapMask = 33;
            nGestureMapMask = 129;
        }
    }

    /**
     * Copy: 板カテゴリをコピー
     */
    static class CopyBoardCategoryItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The category and the single-board copy both look up the "Board" source panel. Only a
            // V2CBoardTree reacts.
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).copySelectedBoardCategory();
            }
        }

        public CopyBoardCategoryItem() {
            super(0);
        }
    }

    /**
     * Copy: 板をコピー
     */
    static class CopyBoardItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).copySelectedBoard();
            }
        }

        public CopyBoardItem() {
            super(0);
        }
    }

    /**
     * Copy: お気に入りアイテムをコピー
     */
    static class CopyFavoriteItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).copySelectedItem();
            }
        }

        public CopyFavoriteItem() {
            super(0);
        }
    }

    /**
     * Copy: リンク先をコピー
     */
    static class CopyLinkLocation extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            String action = e.getActionCommand();
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CImageCacheList) {
                ((V2CImageCacheList)panel).copySelectedLinkLocation();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                // A Shift modifier on the event sets the flag passed to both copy variants.
                boolean headingUrl = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
                // The command "S" limits copying to links in the selected text. A null or any
                // other command copies the link location normally.
                if (action != null && action.equals("S")) {
                    ((V2CAbstractThreadPanel)panel).copyLinkLocationInSelText(headingUrl);                        
                } else {
                    ((V2CAbstractThreadPanel)panel).copyLinkLocation(headingUrl);
                }
            } else if (panel instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel)panel).copyLinkLocation();
            } else {
                //呼び出し元コンポーネント
                Component invoker = getInvoker(e);
                // Invoker types are checked only when the source panel matched none of the panel
                // types above.
                if (invoker instanceof V2CImageViewer) {
                    ((V2CImageViewer)invoker).copyLinkLocation(action);
                } else if (invoker instanceof V2CSlideShowPanel) {
                    ((V2CSlideShowPanel)invoker).copyLinkLocation();
                } else if (invoker instanceof V2CThumbnailStrip) {
                    ((V2CThumbnailStrip)invoker).copyLinkLocation();
                }
            }
        }

        public CopyLinkLocation() {
            super(0);
        }
    }

    /**
     * Copy: スレのローカルdatパスをコピー
     */
    static class CopyLocalDatPath extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadItem[] items = getThreadItems(e);
            String cmd = e.getActionCommand();
            // The command "F" selects copyLocalDatFile. A null or any other command copies the
            // path.
            if (cmd != null && cmd.equals("F")) {
                V2CThreadItem.copyLocalDatFile(items);
            } else {
                V2CThreadItem.copyLocalDatPath(items);
            }
        }

        public CopyLocalDatPath() {
            super(0);
        }
    }

    /**
     * Copy: RSSアイテムをコピー
     */
    static class CopyRSSItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)panel).copySelectedRSSItem();
            }
        }

        public CopyRSSItem() {
            super(0);
        }
    }

    /**
     * Copy: 該当レスのURLをコピー
     */
    static class CopyResURL extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                V2CAbstractThreadPanel abstractPanel = (V2CAbstractThreadPanel)panel;
                // Non-gesture invocations (keys, menus) pass a null start point.
                Point startPoint = (e instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent)e).getStartPoint() : null;
                abstractPanel.copyResURL(startPoint, e.getActionCommand());
            }
        }

        public CopyResURL() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Copy: このメッセージをコピー
     */
    static class CopyThisMessage extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                V2CAbstractThreadPanel abstractPanel = (V2CAbstractThreadPanel)panel;
                Point startPoint = (e instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent)e).getStartPoint() : null;
                abstractPanel.copyThisMessage(startPoint, e.getActionCommand());
            }
        }

        public CopyThisMessage() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Copy: このレスをコピー(参照マーク付き)
     */
    static class CopyThisMessageWithReferenceMark extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).copyThisMessage(true);
            }
        }

        public CopyThisMessageWithReferenceMark() {
            super(0);
        }
    }

    /**
     * Copy: このレスをコピー
     */
    static class CopyThisRes extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                V2CAbstractThreadPanel abstractPanel = (V2CAbstractThreadPanel)panel;
                Point startPoint = (e instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent)e).getStartPoint() : null;
                abstractPanel.copyThisRes(startPoint, e.getActionCommand());
            }
        }

        public CopyThisRes() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Copy: スレアイテムをコピー
     */
    static class CopyThreadItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).copyThreadItem();
            }
        }

        public CopyThreadItem() {
            super(0);
        }
    }

    /**
     * Copy: スレのURLをコピー
     */
    static class CopyThreadURL extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadItem[] items = getThreadItems(e);
            // A null item array means nothing is copied. CopyTitle, CopyThreadURL and
            // CopyTitleAndURL differ only in the two boolean flags.
            if (items != null) V2CThreadItem.copyTitleAndURL(items, false, true);
        }

        public CopyThreadURL() {
            super(0);
        }
    }

    /**
     * Copy: スレのタイトルをコピー
     */
    static class CopyTitle extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadItem[] items = getThreadItems(e);
            if (items != null) V2CThreadItem.copyTitleAndURL(items, true, false);
        }

        public CopyTitle() {
            super(0);
        }
    }

    /**
     * Copy: タイトル＋URLをコピー
     */
    static class CopyTitleAndURL extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadItem[] items = getThreadItems(e);
            if (items != null) V2CThreadItem.copyTitleAndURL(items, true, true);
        }

        public CopyTitleAndURL() {
            super(0);
        }
    }

    /**
     * Create a new category: カテゴリを新規作成
     */
    static class CreateNewCategory extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            // The same action serves both user-defined board trees and RSS panels. Any other panel
            // is ignored.
            if (panel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)panel).createNewCategory();
            } else if (panel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)panel).createNewCategory();
            }
        }

        public CreateNewCategory() {
            super(0);
        }
    }

    /**
     * Create new Favorite: お気に入りを新規作成
     */
    static class CreateNewFavorite extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CFavoritePanel.createNewFavoritePanel();
        }

        public CreateNewFavorite() {
            super(0);
        }
    }

    /**
     * Create a New Folder: フォルダを新規作成(お気に入り)
     */
    static class CreateNewFolder extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).createNewFolder();
            }
        }

        public CreateNewFolder() {
            super(0);
        }
    }

    /**
     * Create a New Thread: スレを新規作成
     */
    static class CreateNewThread extends V2CAbstractAction {
        /**
         * The command "TL" or "TV" targets the currently selected tab of the table pane or display
         * pane, whatever component fired the event. A tab of the wrong type shows an error instead
         * of falling back.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            //アクションコマンドで選択中のスレ一覧/レス表示タブが指定された場合
            String action = e.getActionCommand();
            if (action != null) {
                if (action.equals("TL")) {
                    V2CPanel panel = V2CMain.getTablePane().getSelectedPanel();
                    if (panel instanceof V2CBoardList) {
                        ((V2CBoardList)panel).createNewThread();
                    } else {
                        V2CSwingUtil.showErrorMessage("板のスレ一覧が選択されていません。");
                    }
                    return;
                } else if (action.equals("TV")) {
                    V2CPanel panel = V2CMain.getDisplayPane().getSelectedPanel();
                    if (panel instanceof V2CThreadPanel) {
                        ((V2CThreadPanel)panel).createNewThread(false, null, null);
                    } else {
                        V2CSwingUtil.showErrorMessage("レス表示タブが選択されていません。");
                    }
                    return;
                }
            }

            //ツールバーのボードアイテムに対する新スレ作成
            V2CPanel panel = null;
            Component invoker = getInvoker(e);
            // A toolbar button whose item is not a V2CBoardItem falls through to getSourcePanel
            // with panel still null.
            if (invoker instanceof V2CToolBarItemButton) {
                Object obj = ((V2CToolBarItemButton)invoker).getItem();
                if (obj instanceof V2CBoardItem) {
                    ((V2CBoardItem)obj).createNewThread();
                    return;
                }
            } else if (invoker instanceof V2CSingleThreadListPane) {
                // Uses the list pane's selected tab in preference to the event's source panel.
                panel = ((V2CSingleThreadListPane)invoker).getSelectedPanel(); 
            }

            // Also covers a V2CSingleThreadListPane whose getSelectedPanel returned null.
            if (panel == null) {
                panel = getSourcePanel(e);
            }

            //パネルの種類に応じて新スレ作成
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).createNewThread();
            } else if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).createNewThread();
            } else if (panel instanceof V2CBoardList) {
                ((V2CBoardList)panel).getBoardItem().createNewThread();
            } else if (panel instanceof V2CThreadList) {
                ((V2CThreadList)panel).createNewThread();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                // Only this branch passes the gesture start point and the action command on. A
                // command other than "TL" or "TV" reaches here unchanged, and a non-gesture event
                // gives a null start point.
                Point startPoint = (e instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent)e).getStartPoint() : null;
                ((V2CAbstractThreadPanel)panel).createNewThread(true, startPoint, action);
            }
        }

        public CreateNewThread() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Create a new user defined board: ユーザ定義板を新規作成
     */
    static class CreateNewUserDefinedBoard extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)panel).createNewUserDefinedBoard(e.getActionCommand());
            }
        }

        public CreateNewUserDefinedBoard() {
            super(0);
        }
    }

    /**
     * Cut : 切り取り
     */
    static class Cut extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            Component invoker = getInvoker(e);
            // An edit-operation invoker receives the action command. Otherwise only a text
            // component holding permanent focus is cut, and any other focus owner is left alone.
            if (invoker instanceof V2CEditOperation) {
                ((V2CEditOperation)invoker).cut(e.getActionCommand());
                return;
            }

            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusOwner instanceof JTextComponent) {
                ((JTextComponent)focusOwner).cut();
            }
        }

        public Cut() {
            super(0);
        }
    }

    /**
     * Decrease RCF Threshold : RCF閾値を下げる
     */
    static class DecRCFThreshold extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only a V2CThreadPanel reacts. The false argument lowers the threshold.
            V2CPanel panel = getGestureSourcePanel(e, true);
            if (panel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)panel).changeRCFThreshold(false);
            }
        }

        public DecRCFThreshold() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * 画像モザイク減少
     */
    static class DecreaseMosaicSize extends IncreaseMosaicSize {
        /**
         * Has no handler of its own; IncreaseMosaicSize's behaviour runs with the flag set to
         * false.
         */
        public DecreaseMosaicSize() {
            super(false);
        }
    }

    /**
     * 参照マークの削除
     */
    static class DelCitationMark extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).deleteCitationMark();
            }
        }

        public DelCitationMark() {
            super(0);
        }
    }

    /**
     * Delete : 削除
     */
    static class Delete extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusOwner instanceof JTextComponent) {
                JTextComponent text = (JTextComponent)focusOwner;
                // Only an editable text component is touched, so read-only text is never altered.
                if (text != null && text.isEditable()) {
                    // Delegates to the component's own "delete-next" entry (the Swing
                    // DefaultEditorKit delete-next-character action), passing the same event. If
                    // the map lacks it, nothing happens.
                    Action action = text.getActionMap().get("delete-next");
                    if (action != null) action.actionPerformed(e);
                }
            }
        }

        public Delete() {
            super(0);
            // Only the input-map mask is set here. The gesture-map mask keeps whatever the
            // superclass constructor left.
            nInputMapMask = 1;
        }
    }

    /**
     * Delete: Category
     */
    static class DeleteCategory extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)panel).deleteCategory();
            } else if (panel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)panel).deleteCategory();
            }
        }

        public DeleteCategory() {
            super(0);
        }
    }

    /**
     * Delete: Favorite board
     */
    static class DeleteFavoriteBoard extends DeleteFavoriteItem {
        /**
         * Adds nothing, so it behaves exactly like DeleteFavoriteItem.
         */
        public DeleteFavoriteBoard() {}
    }

    /**
     * Delete selected item(s) from the Favorite: お気に入りから選択アイテム(スレ/板)の削除
     */
    static class DeleteFavoriteItem extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Removing from favorites is dispatched on panel type: the selected favorite items,
            // the selected threads in a thread list, or the thread shown in a thread panel.
            V2CPanel panel = getGestureSourcePanel(e, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).deleteSelectedItem();
            } else if (panel instanceof V2CThreadList) {
                ((V2CThreadList)panel).deleteSelectedThreadsFromFavorite();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).removeFromFavorite();
            }
        }

        public DeleteFavoriteItem() {
            super(0);
        }
    }

    /**
     * Delete: Favorite Panel
     */
    static class DeleteFavoritePanel extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Favorite");
            // Deletes the whole favorite panel, not just its selected items.
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).delete();
            }
        }

        public DeleteFavoritePanel() {
            super(0);
        }
    }

}
