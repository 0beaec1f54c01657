/*
 * Groups Swing actions, each a static nested subclass of V2CAbstractAction, that send a command to
 * whichever panel raised it. Most handlers ask V2CAction.getSourcePanel for the panel, sometimes
 * naming "Favorite", "Board" or "ThreadView", then test its type with instanceof and call one
 * method on the first match. In most handlers a panel of no tested type leaves the action doing
 * nothing. Some handlers first inspect the event source, the invoker or an action command before
 * falling back to the panel. Subclasses such as OpenBoardWithNewTab reuse the parent's handler and
 * only change the bNewTab flag it reads.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;
import javax.swing.JButton;

/**
 * Holds the actions as static nested classes and provides the static helpers they call through
 * V2CAction; nested constructors assign the inherited nInputMapMask and nGestureMapMask fields.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants
{
    /**
     * Opens a thread from a JButton's action command, from a thread list (the gesture start point
     * or the selection), from an RSS entry list, or from a favorites panel.
     */
    static class OpenThread extends V2CAbstractAction
    {
        /**
         * Both flags are fixed at construction, but only the thread-list branch passes bBackground
         * on; the button, RSS and favorites branches use bNewTab alone or not at all.
         */
        boolean bNewTab, bBackground;
        public OpenThread()
        {
            // Defaults to same tab and foreground.
            this(false, false);
        }
        public OpenThread(boolean bNewTab, boolean bBackground)
        {
            super(0);
            // Assigned after super(0) returns, so it replaces whatever value the superclass
            // constructor left in the inherited field.
            nInputMapMask = 8;
            this.bNewTab      = bNewTab;
            this.bBackground  = bBackground;
        }
        public void actionPerformed(ActionEvent ev)
        {
            // A button press is resolved from its action command alone; no panel is consulted.
            if (ev.getSource() instanceof JButton) {
                // the action command holds the thread URL: board part before "dat/", thread key after it
                String cmd = ev.getActionCommand();
                // lastIndexOf takes the final "dat/", so an earlier "dat/" inside the board part
                // cannot split it; e.g. "x/board/dat/123" gives "x/board/" and "123".
                int i = cmd.lastIndexOf("dat/");
                // A command without "dat/" is ignored.
                if (i < 0) return;
                // i + 4 skips the four characters of "dat/".
                V2CThreadItem ti = V2CMain.getThreadItem(cmd.substring(0, i), cmd.substring(i + 4));
                // getThreadItem can return null, in which case nothing opens.
                if (ti != null) ti.open(true, bNewTab);
            } else {
                V2CPanel p = V2CAction.getSourcePanel(ev);
                if (p instanceof V2CThreadList) {
                    // A gesture opens the thread under the point where the stroke began, not the
                    // current selection.
                    if (ev instanceof V2CGestureActionEvent) {
                        ((V2CThreadList) p).selectAndOpenThread(true, bNewTab, bBackground,
                                                               ((V2CGestureActionEvent) ev).getStartPoint());
                    } else {
                        ((V2CThreadList) p).openSelectedThreads(true, bNewTab, bBackground);
                    }
                } else if (p instanceof V2CRSSEntryList) {
                    ((V2CRSSEntryList) p).openSelectedLink(bNewTab, true, true);
                } else if (p instanceof V2CFavoritePanel) {
                    ((V2CFavoritePanel) p).openSelectedItem(true, bNewTab);
                }
            }
        }
    }
    /**
     * Shows recommendations for the thread found from the event; does nothing when no thread is
     * found.
     */
    static class Recommend2ch extends V2CAbstractAction
    {
        public Recommend2ch()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CThreadItem ti = V2CAction.getThreadItem(ev);
            if (ti != null) ti.show2chRecommend();
        }
    }
    /**
     * Same lookup as Recommend2ch, but passes false to show2chKeyword.
     */
    static class Keyword2ch extends V2CAbstractAction
    {
        public Keyword2ch()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CThreadItem ti = V2CAction.getThreadItem(ev);
            if (ti != null) ti.show2chKeyword(false);
        }
    }
    /**
     * Acts only when the source is a thread view panel.
     */
    static class FilterNextThread extends V2CAbstractAction
    {
        public FilterNextThread()
        {
            super(0);
            // Only the input-map mask is set; the gesture mask keeps the superclass value.
            nInputMapMask = 16;
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel)
                ((V2CAbstractThreadPanel) p).filterNextThread();
        }
    }
    /**
     * Gets exactly one thread from a favorites selection, the thread shown in a thread view, or a
     * thread list's selection, and shows its properties.
     */
    static class ShowThreadProperty extends V2CAbstractAction
    {
        public ShowThreadProperty()
        {
            super(0);
            // Both masks are set, unlike most actions here, which leave them at the superclass
            // values.
            nInputMapMask   = 16;
            nGestureMapMask = 16;
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev);
            V2CThreadItem ti = null;
            // Branches are tried in order and the first matching type wins.
            if (p instanceof V2CFavoritePanel) {
                ti = ((V2CFavoritePanel) p).getSelectedThread();
            } else if (p instanceof V2CAbstractThreadPanel) {
                ti = ((V2CAbstractThreadPanel) p).getThreadItem();
            } else if (p instanceof V2CThreadList) {
                V2CThreadItem[] ta = ((V2CThreadList) p).getSelectedThreads();
                // A null, empty or multi-row selection ends the action; e.g. with two rows
                // selected ta.length is 2, so nothing is shown.
                if (ta == null || ta.length != 1) return;
                ti = ta[0];
            }
            // Also catches a panel of no tested type and a panel that returned no thread.
            if (ti == null) return;
            ti.showThreadProperty();
        }
    }
    /**
     * Passes false to moveSelectedItem; MoveFavoriteItemUp passes true.
     */
    static class MoveFavoriteItemDown extends V2CAbstractAction
    {
        public MoveFavoriteItemDown()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).moveSelectedItem(false);
        }
    }
    /**
     * Mirror of MoveFavoriteItemDown with true as the direction flag.
     */
    static class MoveFavoriteItemUp extends V2CAbstractAction
    {
        public MoveFavoriteItemUp()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).moveSelectedItem(true);
        }
    }
    /**
     * Renames the folder in the favorites panel found from the event.
     */
    static class RenameFavoriteFolder extends V2CAbstractAction
    {
        public RenameFavoriteFolder()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).renameFolder();
        }
    }
    /**
     * The lookup names "Favorite", but if it returns a user-defined board tree or an RSS panel,
     * that panel's own pasteItem runs instead.
     */
    static class PasteFavoriteItem extends V2CAbstractAction
    {
        public PasteFavoriteItem()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel) p).pasteItem();
            } else if (p instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree) p).pasteItem();
            } else if (p instanceof V2CRSSPanel) {
                ((V2CRSSPanel) p).pasteItem();
            }
        }
    }
    /**
     * Copies the selected RSS item; only an RSS panel is acted on.
     */
    static class CopyRSSItem extends V2CAbstractAction
    {
        public CopyRSSItem()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CRSSPanel)
                ((V2CRSSPanel) p).copySelectedRSSItem();
        }
    }
    /**
     * The only action here that looks up the panel with "ThreadView".
     */
    static class CopyThreadItem extends V2CAbstractAction
    {
        public CopyThreadItem()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "ThreadView");
            if (p instanceof V2CAbstractThreadPanel)
                ((V2CAbstractThreadPanel) p).copyThreadItem();
        }
    }
    /**
     * Copies the selected board from a board tree.
     */
    static class CopyBoardItem extends V2CAbstractAction
    {
        public CopyBoardItem()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CBoardTree)
                ((V2CBoardTree) p).copySelectedBoard();
        }
    }
    /**
     * Like CopyBoardItem, but copies the selected category.
     */
    static class CopyBoardCategoryItem extends V2CAbstractAction
    {
        public CopyBoardCategoryItem()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CBoardTree)
                ((V2CBoardTree) p).copySelectedBoardCategory();
        }
    }
    /**
     * Copies the selected favorites item.
     */
    static class CopyFavoriteItem extends V2CAbstractAction
    {
        public CopyFavoriteItem()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).copySelectedItem();
        }
    }
    /**
     * Adds nothing to DeleteFavoriteItem; the implicit super() runs its constructor, so it behaves
     * identically.
     */
    static class DeleteFavoriteRSS extends DeleteFavoriteItem
    {
        public DeleteFavoriteRSS()
        {
        }
    }
    /**
     * Identical in behaviour to DeleteFavoriteItem; it only inherits.
     */
    static class DeleteFavoriteBoard extends DeleteFavoriteItem
    {
        public DeleteFavoriteBoard()
        {
        }
    }
    /**
     * Identical in behaviour to DeleteFavoriteItem; it only inherits.
     */
    static class DeleteFavoriteThread extends DeleteFavoriteItem
    {
        public DeleteFavoriteThread()
        {
        }
    }
    /**
     * In a favorites panel it deletes the selected item; in a thread list it removes the selected
     * threads from favorites instead.
     */
    static class DeleteFavoriteItem extends V2CAbstractAction
    {
        public DeleteFavoriteItem()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel) p).deleteSelectedItem();
            } else if (p instanceof V2CThreadList) {
                ((V2CThreadList) p).deleteSelectedThreadsFromFavorite();
            }
        }
    }
    /**
     * Creates a folder in the favorites panel found from the event.
     */
    static class CreateNewFolder extends V2CAbstractAction
    {
        public CreateNewFolder()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).createNewFolder();
        }
    }
    /**
     * Restores tabs through the favorites panel; the counterpart of SaveTabState.
     */
    static class RestoreTabState extends V2CAbstractAction
    {
        public RestoreTabState()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).restoreTabs();
        }
    }
    /**
     * Saves the tab state through the favorites panel.
     */
    static class SaveTabState extends V2CAbstractAction
    {
        public SaveTabState()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).saveTabs();
        }
    }
    /**
     * A toggle action, built with super(2) rather than the super(0) used by every other action
     * here.
     */
    static class ToggleEnableSave extends V2CAbstractAction
    {
        public ToggleEnableSave()
        {
            super(2);
        }
        public void actionPerformed(ActionEvent ev)
        {
            // The new on/off state is read from the control that fired the event.
            boolean bEnableSave = V2CAction.getButtonState(ev.getSource());
            // Runs before the panel lookup, so the action's selected state follows the control
            // even when no favorites panel is found.
            setSelected(bEnableSave);
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).setEnableSaveTabs(bEnableSave);
        }
    }
    /**
     * Deletes a board only from a user-defined board tree.
     */
    static class DeleteUserDefinedBoard extends V2CAbstractAction
    {
        public DeleteUserDefinedBoard()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CUserDefinedBoardTree)
                ((V2CUserDefinedBoardTree) p).deleteUserDefinedBoard();
        }
    }
    /**
     * Renames a board in a user-defined board tree.
     */
    static class RenameBoard extends V2CAbstractAction
    {
        public RenameBoard()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CUserDefinedBoardTree)
                ((V2CUserDefinedBoardTree) p).renameBoard();
        }
    }
    /**
     * Creates a board in a user-defined board tree.
     */
    static class CreateNewUserDefinedBoard extends V2CAbstractAction
    {
        public CreateNewUserDefinedBoard()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CUserDefinedBoardTree)
                ((V2CUserDefinedBoardTree) p).createNewUserDefinedBoard();
        }
    }
    /**
     * Works on either a user-defined board tree or an RSS panel, each with its own deleteCategory.
     */
    static class DeleteCategory extends V2CAbstractAction
    {
        public DeleteCategory()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree) p).deleteCategory();
            } else if (p instanceof V2CRSSPanel) {
                ((V2CRSSPanel) p).deleteCategory();
            }
        }
    }
    /**
     * Same two panel types as DeleteCategory, calling renameCategory on each.
     */
    static class RenameCategory extends V2CAbstractAction
    {
        public RenameCategory()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree) p).renameCategory();
            } else if (p instanceof V2CRSSPanel) {
                ((V2CRSSPanel) p).renameCategory();
            }
        }
    }
    /**
     * Same two panel types as DeleteCategory, calling createNewCategory on each.
     */
    static class CreateNewCategory extends V2CAbstractAction
    {
        public CreateNewCategory()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
            if (p instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree) p).createNewCategory();
            } else if (p instanceof V2CRSSPanel) {
                ((V2CRSSPanel) p).createNewCategory();
            }
        }
    }
    /**
     * Calls delete on the favorites panel itself rather than on a selected item.
     */
    static class DeleteFavoritePanel extends V2CAbstractAction
    {
        public DeleteFavoritePanel()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).delete();
        }
    }
    /**
     * Ignores the event and its panel, calling a static factory directly.
     */
    static class CreateNewFavorite extends V2CAbstractAction
    {
        public CreateNewFavorite()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CFavoritePanel.createNewFavoritePanel();
        }
    }
    /**
     * Unlike most actions here, it has an else branch: without a favorites panel it still opens
     * favorites through the static openFavorite, passing true.
     */
    static class OpenFolderWithNewTab extends V2CAbstractAction
    {
        public OpenFolderWithNewTab()
        {
            super(0);
            // Same mask value as OpenFolder.
            nInputMapMask = 5;
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel) p).openSelectedFolder(true);
            } else {
                // Reached for any other panel, including a null lookup.
                V2CFavoritePanel.openFavorite(true);
            }
        }
    }
    /**
     * Same as OpenFolderWithNewTab, but passes false in both branches.
     */
    static class OpenFolder extends V2CAbstractAction
    {
        public OpenFolder()
        {
            super(0);
            nInputMapMask = 5;
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel) p).openSelectedFolder(false);
            } else {
                V2CFavoritePanel.openFavorite(false);
            }
        }
    }
    /**
     * Sets bNewTab after the OpenFavoriteItem constructor has run; the inherited handler reads it.
     */
    static class OpenFavoriteItemWithNewTab extends OpenFavoriteItem
    {
        public OpenFavoriteItemWithNewTab()
        {
            bNewTab = true;
        }
    }
    static class OpenFavoriteItem extends V2CAbstractAction
    {
        /**
         * Left false by the base constructor; only the subclass sets it true.
         */
        boolean bNewTab;
        public OpenFavoriteItem()
        {
            super(0);
            nInputMapMask = 4;
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev, "Favorite");
            if (p instanceof V2CFavoritePanel)
                ((V2CFavoritePanel) p).openSelectedItem(true, bNewTab);
        }
    }
    /**
     * Takes the board from a toolbar button's item first, then from the source panel.
     */
    static class ShowBoardProperty extends V2CAbstractAction
    {
        public ShowBoardProperty()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CBoardItem bi = null;
            Component src = V2CAction.getInvoker(ev);
            if (src instanceof V2CToolBarItemButton) {
                Object item = ((V2CToolBarItemButton) src).getItem();
                // A non-board item leaves bi null, so the panel lookup below runs.
                if (item instanceof V2CBoardItem)
                    bi = (V2CBoardItem) item;
            }
            if (bi == null) {
                V2CPanel p = V2CAction.getSourcePanel(ev);
                if (p instanceof V2CBoardTree) {
                    bi = ((V2CBoardTree) p).getSelectedBoardItem();
                } else if (p instanceof V2CFavoritePanel) {
                    bi = ((V2CFavoritePanel) p).getSelectedBoardItem();
                } else if (p instanceof V2CThreadList) {
                    V2CThreadItem[] ta = ((V2CThreadList) p).getSelectedThreads();
                    // Needs exactly one selected thread and uses that thread's board; e.g. three
                    // selected rows end the action.
                    if (ta == null || ta.length != 1) return;
                    bi = ta[0].getBoardItem();
                }
            }
            // bi stays null for a panel of no tested type or a panel with no selection, so nothing
            // is shown.
            if (bi != null) bi.showBoardProperty();
        }
    }
    /**
     * Both thread view panels and message-writing panels show the posting provisions.
     */
    static class ShowPostProvisions extends V2CAbstractAction
    {
        public ShowPostProvisions()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showPostProvisions();
            } else if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) p).showPostProvisions();
            }
        }
    }
    /**
     * Same two panel types as ShowPostProvisions, calling showSettingTxt.
     */
    static class ShowSettingTxt extends V2CAbstractAction
    {
        public ShowSettingTxt()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showSettingTxt();
            } else if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) p).showSettingTxt();
            }
        }
    }
    /**
     * Same two panel types as ShowPostProvisions, calling showLocalRule.
     */
    static class ShowLocalRule extends V2CAbstractAction
    {
        public ShowLocalRule()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showLocalRule();
            } else if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) p).showLocalRule();
            }
        }
    }
    /**
     * A toolbar button opens its own item outside; otherwise the board is opened outside from one
     * of four panel types.
     */
    static class OpenBoardOutside extends V2CAbstractAction
    {
        public OpenBoardOutside()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            Component src = V2CAction.getInvoker(ev);
            if (src instanceof V2CToolBarItemButton) {
                ((V2CToolBarItemButton) src).openItemOutside();
            } else {
                // The lookup names "Board", yet favorites, thread list and thread view panels are
                // handled too.
                V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
                if (p instanceof V2CBoardTree) {
                    ((V2CBoardTree) p).openSelectedBoardOutside();
                } else if (p instanceof V2CFavoritePanel) {
                    ((V2CFavoritePanel) p).openSelectedItemOutside();
                } else if (p instanceof V2CThreadList) {
                    ((V2CThreadList) p).openSelectedBoardOutside();
                } else if (p instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) p).openBoardOutside();
                }
            }
        }
    }
    static class OpenBoardOfLink extends V2CAbstractAction
    {
        public OpenBoardOfLink()
        {
            super(0);
        }
        public void actionPerformed(ActionEvent ev)
        {
            V2CPanel p = V2CAction.getSourcePanel(ev);
            String cmd = ev.getActionCommand();
            // new tab when asked for explicitly or when shift is not held
            boolean bNewTab = (cmd != null && cmd.equals("NewTab")
                               || (ev.getModifiers() & 1) == 0);
            // Worked case: shift held and a command other than "NewTab" makes both tests false, so
            // bNewTab is false; any other pairing gives true. Only thread view panels act on it.
            if (p instanceof V2CAbstractThreadPanel)
                ((V2CAbstractThreadPanel) p).openBoardOfLink(bNewTab);
        }
    }
    /**
     * Only sets bNewTab; the handler is OpenBoard's.
     */
    static class OpenBoardWithNewTab extends OpenBoard
    {
        public OpenBoardWithNewTab()
        {
            bNewTab = true;
        }
    }
    /**
     * An action command starting with "http" is treated as a board URL and opened directly; any
     * other command, including null, falls back to the source panel.
     */
    static class OpenBoard extends V2CAbstractAction
    {
        /**
         * Read only in the panel branch below.
         */
        boolean bNewTab;
        public OpenBoard()
        {
            super(0);
            // Assigned after super(0), overriding the superclass's mask value.
            nInputMapMask = 10;
        }
        public void actionPerformed(ActionEvent ev)
        {
            String cmd = ev.getActionCommand();
            if (cmd != null && cmd.startsWith("http")) {
                // An unrecognised URL returns null and nothing opens.
                V2CBoardItem bi = V2CBoardItem.getBoardItem(cmd);
                if (bi != null) {
                    // The tab choice comes from the event through V2CMain.getOpenWithNewTab, not
                    // from bNewTab, so OpenBoardWithNewTab acts like OpenBoard for URL commands.
                    bi.open(true, V2CMain.getOpenWithNewTab(ev));
                }
            } else {
                // Five panel types are tried in turn, and each opens its selected board with
                // bNewTab.
                V2CPanel p = V2CAction.getSourcePanel(ev, "Board");
                if (p instanceof V2CBoardTree) {
                    ((V2CBoardTree) p).openSelectedBoard(bNewTab);
                } else if (p instanceof V2CFavoritePanel) {
                    ((V2CFavoritePanel) p).openSelectedItem(true, bNewTab);
                } else if (p instanceof V2CRSSPanel) {
                    ((V2CRSSPanel) p).openSelectedItem(bNewTab, false);
                } else if (p instanceof V2CThreadList) {
                    ((V2CThreadList) p).openBoardOfSelectedThreads(true, bNewTab);
                } else if (p instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) p).openBoard(bNewTab);
                }
            }
        }
    }
}
