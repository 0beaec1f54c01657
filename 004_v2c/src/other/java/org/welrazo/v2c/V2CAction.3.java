/*
 * Groups the program's Swing actions as static nested subclasses of V2CAbstractAction, each with
 * an actionPerformed that finds a target for the event and calls one method on it. The target
 * comes from inherited helpers: getSourcePanel, getSourcePane or getInvoker. Its runtime type is
 * tested in a fixed order, and the first match wins. An event whose target matches none of the
 * tested types does nothing. Most actions built with super(2) read the button's selected state
 * with getButtonState, mirror it with setSelected and pass it to a static setter, so those
 * settings are held in statics of other classes rather than in these actions.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    /**
     * Tests the source panel before the invoker, so an RSS entry list wins whatever the invoking
     * component is. Only when the panel is not such a list does an address bar or movie panel
     * invoker decide; any other invoker is ignored.
     */
    static class OpenLinkInside extends V2CAbstractAction {

        public OpenLinkInside() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // The RSS list receives the fixed flags false, true, false, whereas OpenLinkOutside
            // passes the Shift state, false, true to the same method.
            if (panel instanceof V2CRSSEntryList) {
                ((V2CRSSEntryList)panel).openSelectedLink(false, true, false);
            } else {
                Component invoker = getInvoker(e);
                if (invoker instanceof V2CAddressBar) {
                    ((V2CAddressBar)invoker).openLinkInside();
                } else if (invoker instanceof V2CMoviePanel) {
                    ((V2CMoviePanel)invoker).openLinkInside();
                }
            }
        }
    }

    static class OpenLinkOutside extends V2CAbstractAction {

        public OpenLinkOutside() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // A thread panel is checked before the RSS list, and the modifier test matters only in
            // the RSS branch. For example, modifiers of SHIFT_MASK plus CTRL_MASK give a nonzero
            // AND with SHIFT_MASK, so true is passed as the first argument.
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).openLinkOutside();
            } else if (panel instanceof V2CRSSEntryList) {
                ((V2CRSSEntryList)panel).openSelectedLink(
                    (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0,
                    false,
                    true
                );
            } else {
                // Only a movie panel invoker is handled here; an address bar has no outside
                // variant in this action.
                Component invoker = getInvoker(e);
                if (invoker instanceof V2CMoviePanel) {
                    ((V2CMoviePanel)invoker).openLinkOutside();
                }
            }
        }
    }

    static class OpenLink extends V2CAbstractAction {

        public OpenLink() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CAbstractThreadPanel) {
                String arg = e.getActionCommand();
                // Only the command "S" on a thread panel does anything. The null test runs first
                // so equals is never called on null, and any other command is a no-op.
                if (arg != null && arg.equals("S")) {
                    ((V2CAbstractThreadPanel)panel).openLinkInSelText();
                }
            }
        }
    }

    static class CopyLinkLocation extends V2CAbstractAction {

        public CopyLinkLocation() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // The image cache list is tested before the thread panel, so a panel that is both
            // would copy its selected cache entry's link.
            if (panel instanceof V2CImageCacheList) {
                ((V2CImageCacheList)panel).copySelectedLinkLocation();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).copyLinkLocation();
            }
        }
    }

    static class ToggleUseDisplayFontForWritePanel extends V2CAbstractAction {

        public ToggleUseDisplayFontForWritePanel() {
            super(2);
            // On every platform where isMacintosh is false the option is forced on: it is marked
            // selected and then disabled, so the user cannot clear it. On Macintosh it keeps
            // whatever state the superclass constructor set.
            if (!V2CApp.isMacintosh()) {
                setSelected(true);
                setEnabled(false);
            }
        }

        public void actionPerformed(ActionEvent e) {
            // The selection is read from the event source, mirrored into this action with
            // setSelected, and only then stored in the static write panel setting. The same read,
            // mirror, store order is used by the other toggles that call getButtonState, except
            // ToggleFavoriteRemoveConfirm.
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CWriteMessagePanel.setUseDisplayFont(selected);
        }
    }

    static class ToggleDefault2chMaruPost extends V2CAbstractAction {

        public ToggleDefault2chMaruPost() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2C2chNameAndMail.setDefault2chMaruPost(selected);
        }
    }

    static class ToggleCountUpAfterWrite extends V2CAbstractAction {

        public ToggleCountUpAfterWrite() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CWritePanelCounter.setCountUpAfterWrite(selected);
        }
    }

    static class SetSamba24Time extends V2CAbstractAction {

        public SetSamba24Time() {
            super(0);
        }

        /**
         * The time is set on the particular message panel instance. SetReloadAfterWriteTime, by
         * contrast, calls a static method and ignores the event.
         */
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).setSamba24Time();
            }
        }
    }

    static class SetReloadAfterWriteTime extends V2CAbstractAction {

        public SetReloadAfterWriteTime() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            // Does not consult the event or any panel, so it acts the same from any source.
            V2CWritePanelCounter.setReloadAfterWriteTime();
        }
    }

    static class ToggleReloadAfterWrite extends V2CAbstractAction {

        public ToggleReloadAfterWrite() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CWritePanelCounter.setReloadAfterWrite(selected);
        }
    }

    static class ToggleCloseAfterWriteAR extends V2CAbstractAction {

        public ToggleCloseAfterWriteAR() {
            super(2);
        }

        /**
         * Stores its flag on V2CAutoReloader, separate from the flag that ToggleCloseAfterWrite
         * stores on V2CWritePanel; changing one leaves the other as it was.
         */
        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CAutoReloader.setCloseAfterWrite(selected);
        }
    }

    static class ToggleCloseAfterWrite extends V2CAbstractAction {

        public ToggleCloseAfterWrite() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CWritePanel.setCloseAfterWrite(selected);
        }
    }

    static class ToggleAutoRemoveRedundantSpace extends V2CAbstractAction {

        public ToggleAutoRemoveRedundantSpace() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CWritePanel.setAutoRemoveRedundantSpace(selected);
        }
    }

    static class ToggleCheckRedundantSpace extends V2CAbstractAction {

        public ToggleCheckRedundantSpace() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CWritePanel.setCheckRedundantSpace(selected);
        }
    }

    static class ToggleSavePostMessage extends V2CAbstractAction {

        public ToggleSavePostMessage() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CWritePanel.setSavePostMessage(selected);
        }
    }

    static class ToggleTruncateWriteToolBarLabel extends V2CAbstractAction {

        public ToggleTruncateWriteToolBarLabel() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CNameAndMail.setTruncateWriteToolBarLabel(selected);
        }
    }

    static class ToggleWritePreview extends V2CAbstractAction {

        public ToggleWritePreview() {
            super(2);
            // Unlike the other toggles, it never reads or mirrors a button state. It resolves a
            // tabbed pane with getSourcePane, not a panel, and lets that write panel flip its own
            // preview.
            nInputMapMask = 32;
        }

        public void actionPerformed(ActionEvent e) {
            V2CTabbedPane pane = getSourcePane(e);
            if (pane instanceof V2CWritePanel) {
                ((V2CWritePanel)pane).toggleWritePreview();
            }
        }
    }

    static class TrimMessage extends V2CAbstractAction {

        public TrimMessage() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            // The action command is forwarded unchanged, so the trimming variant is chosen by the
            // command string the binding supplies.
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).trimTextComponent(e.getActionCommand());
            }
        }
    }

    static class DelCitationMark extends V2CAbstractAction {

        public DelCitationMark() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).deleteCitationMark();
            }
        }
    }

    static class AddCitationMark extends V2CAbstractAction {

        public AddCitationMark() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).addCitationMark();
            }
        }
    }

    static class GenerateCharacterReference extends V2CAbstractAction {

        public GenerateCharacterReference() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // A message panel source is preferred; only otherwise does a name-and-mail invoker
            // receive the same action command.
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).generateCharacterReference(e.getActionCommand());
            } else {
                Component invoker = getInvoker(e);
                if (invoker instanceof V2CNameAndMail) {
                    ((V2CNameAndMail)invoker).generateCharacterReference(e.getActionCommand());
                }
            }
        }
    }

    static class InsertBugReportTemplate extends V2CAbstractAction {

        public InsertBugReportTemplate() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).insertBugReportTemplate();
            }
        }
    }

    static class SetImportMessageFromFile extends V2CAbstractAction {

        public SetImportMessageFromFile() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            // Calls a static on V2CWritePanel and ignores the event. ImportMessageFromFile instead
            // acts on the specific write panel that the pane lookup returns.
            V2CWritePanel.setImportMessageFromFile();
        }
    }

    static class ImportMessageFromFile extends V2CAbstractAction {

        public ImportMessageFromFile() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CTabbedPane pane = getSourcePane(e);
            if (pane instanceof V2CWritePanel) {
                ((V2CWritePanel)pane).importMessageFromFile();
            }
        }
    }

    static class PopupShortPhraseList extends V2CAbstractAction {

        public PopupShortPhraseList() {
            super(0);
            nInputMapMask = 32;
        }

        public void actionPerformed(ActionEvent e) {
            // Uses the event source directly when it is already a V2CPanel and otherwise asks
            // getSourcePanel. A message panel is then replaced by the write panel its
            // getWritePanel returns, so a write panel and a message panel both reach the same
            // popup call with the fixed arguments true and -50.
            Object obj = e.getSource();
            if (!(obj instanceof V2CPanel)) {
                obj = getSourcePanel(e);
            }

            if (obj instanceof V2CWriteMessagePanel) {
                obj = ((V2CWriteMessagePanel)obj).getWritePanel();
            }

            if (obj instanceof V2CWritePanel) {
                ((V2CWritePanel)obj).popupShortPhraseList(true, -50);
            }
        }
    }

    static class InsertFillWidthSpace extends V2CAbstractAction {

        public InsertFillWidthSpace() {
            super(0);
            nInputMapMask = 32;
        }

        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            // Only the event source itself is tested; there is no getSourcePanel fallback, so an
            // event sourced elsewhere does nothing.
            if (obj instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)obj).insertFullWidthSpace();
            }
        }
    }

    static class RedoWriteMessage extends V2CAbstractAction {

        public RedoWriteMessage() {
            super(0);
            // Created disabled, so it does nothing while disabled; UndoWriteMessage starts the
            // same way.
            setEnabled(false);
            nInputMapMask = 32;
        }

        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            String arg = e.getActionCommand();
            // As in PopupShortPhraseList, the source is used directly if it is a panel and
            // otherwise looked up. The write panel is tested before the message panel, and the
            // action command goes to doRedo unchanged.
            if (!(obj instanceof V2CPanel)) {
                obj = getSourcePanel(e);
            }
            if (obj instanceof V2CWritePanel) {
                ((V2CWritePanel)obj).doRedo(arg);
            } else
            if (obj instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)obj).doRedo(arg);
            }
        }
    }

    static class UndoWriteMessage extends V2CAbstractAction {

        public UndoWriteMessage() {
            super(0);
            setEnabled(false);
            nInputMapMask = 32;
        }

        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            String arg = e.getActionCommand();
            if (!(obj instanceof V2CPanel)) {
                obj = getSourcePanel(e);
            }
            // Mirrors RedoWriteMessage: the same target order, and the action command passed
            // unchanged to doUndo.
            if (obj instanceof V2CWritePanel) {
                ((V2CWritePanel)obj).doUndo(arg);
            } else
            if (obj instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)obj).doUndo(arg);
            }
        }
    }

    static class ToggleUseOutsideEditor extends V2CAbstractAction {

        public ToggleUseOutsideEditor() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            V2CTabbedPane pane = getSourcePane(e);
            if (pane instanceof V2CWritePanel) {
                ((V2CWritePanel)pane).toggleUseOutsideEditor(this);
            }
        }
    }

    static class ClearDefaultPostNameOrMail extends V2CAbstractAction {

        public ClearDefaultPostNameOrMail() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            // The invoker must be a name-and-mail component. The action command is passed
            // unchanged to name what is cleared, and SetDefaultPostNameOrMail and
            // DeleteNameAndMailEntry follow the same pattern.
            Component invoker = getInvoker(e);
            if (invoker instanceof V2CNameAndMail) {
                ((V2CNameAndMail)invoker).clearDefaultPostNameOrMail(e.getActionCommand());
            }
        }
    }

    static class SetDefaultPostNameOrMail extends V2CAbstractAction {

        public SetDefaultPostNameOrMail() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            Component invoker = getInvoker(e);
            if (invoker instanceof V2CNameAndMail) {
                ((V2CNameAndMail)invoker).setDefaultPostNameOrMail(e.getActionCommand());
            }
        }
    }

    static class DeleteNameAndMailEntry extends V2CAbstractAction {

        public DeleteNameAndMailEntry() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            Component invoker = getInvoker(e);
            if (invoker instanceof V2CNameAndMail) {
                ((V2CNameAndMail)invoker).deleteEntry(e.getActionCommand());
            }
        }
    }

    static class PostMessage extends V2CAbstractAction {

        public PostMessage() {
            super(0);
            nInputMapMask = 32;
        }

        public void actionPerformed(ActionEvent e) {
            // Posting starts only from a message panel source; a write panel pane or any other
            // source does nothing here.
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).postMessage();
            }
        }
    }

    static class SendToFolder extends V2CAbstractAction {

        public SendToFolder() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // The favorite panel is tested first, then the thread list, then the thread panel;
            // each shows its own folder menu.
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).showSendToFolderMenu();
            } else if (panel instanceof V2CThreadList) {
                ((V2CThreadList)panel).showSendToFolderMenu();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).showSendToFolderMenu();
            }
        }
    }

    /**
     * Inherits actionPerformed unchanged. Its implicit super call runs AddToFavoriteM, and through
     * it super(0), before the two mask fields are set to 16, so those assignments override
     * whatever the superclass constructor left.
     */
    static class AddToFavorite extends AddToFavoriteM {

        public AddToFavorite() {
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    static class AddToFavoriteM extends V2CAbstractAction {

        public AddToFavoriteM() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // When the source is neither a thread panel nor a thread list, it falls back to the
            // selected panel of the default ThreadView pane. That may be null, which ends the
            // action, or another type, which matches no branch and does nothing.
            if (!(panel instanceof V2CAbstractThreadPanel) &&
                !(panel instanceof V2CThreadList)
            ) {
                panel = V2CMain.getDefaultPane("ThreadView").getSelectedPanel();
            }
            if (panel == null) {
                return;
            } else
            if (panel instanceof V2CAbstractThreadPanel) {
                V2CThreadItem item = ((V2CAbstractThreadPanel)panel).getThreadItem();
                // Skips a missing item and a V2CNewThreadItem, so only a thread that exists as a
                // regular item is added.
                if (item != null &&
                    !(item instanceof V2CNewThreadItem)
                ) {
                    V2CFavoritePanel.addToFavorite(item);
                }
            } else
            if (panel instanceof V2CThreadList) {
                V2CThreadItem item[] = ((V2CThreadList)panel).getSelectedThreads();
                // A null selection returns early and an empty array runs the loop zero times.
                // Duplicate entries in the array are each passed to addToFavorite, since no
                // deduplication happens here.
                if (item == null) {
                    return;
                }
                for (int i=0;i<item.length;i++) {
                    V2CFavoritePanel.addToFavorite(item[i]);
                }
            }
        }
    }

    static class ToggleFavoriteRemoveConfirm extends V2CAbstractAction {

        public ToggleFavoriteRemoveConfirm() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the button state straight to the static setter without calling setSelected,
            // unlike the other getButtonState toggles.
            V2CFavoritePanel.setFavoriteRemoveConfirm(
                getButtonState(e.getSource())
            );
        }
    }

    static class CreateNewThread extends V2CAbstractAction {

        public CreateNewThread() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            Component invoker = getInvoker(e);
            // A toolbar button holding a board item takes precedence and returns at once. A button
            // holding anything else falls through to the panel checks, tried in the order board
            // tree, favorite panel, thread list, thread panel.
            if (invoker instanceof V2CToolBarItemButton) {
                Object item = ((V2CToolBarItemButton)invoker).getItem();
                if (item instanceof V2CBoardItem) {
                    ((V2CBoardItem)item).createNewThread();
                    return;
                }
            }
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).createNewThread();
            } else if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).createNewThread();
            } else if (panel instanceof V2CThreadList) {
                ((V2CThreadList)panel).createNewThread();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).createNewThread();
            }
        }
    }

    static class SetShortPhrase extends V2CAbstractAction {

        public SetShortPhrase() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CShortPhraseSettingPanel.showPanel();
        }
    }

    static class SetImage extends V2CAbstractAction {

        public SetImage() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CImagePopup.showSettingPanel();
        }
    }

    static class SetHighlight extends V2CAbstractAction {

        public SetHighlight() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CHighlightStyle.setHighlight();
        }
    }

    static class SetKeyword extends V2CAbstractAction {

        public SetKeyword() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the result of the inherited guessThreadItem straight to the keyword editor,
            // with no type check here.
            V2CKeywordHighlightSet.setKeyword(
                guessThreadItem(e)
            );
        }
    }

    static class SetNGWord extends V2CAbstractAction {

        public SetNGWord() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            // The lookup result is cast to Component, so it must be a Component or null. A
            // non-thread panel falls back to the display pane's selected panel, not the ThreadView
            // default pane that SetBackgroundImage uses.
            Component panel = (Component)getSourcePanel(e, "ThreadView");
            if (!(panel instanceof V2CThreadPanel)) {
                panel = (Component)V2CMain.getDisplayPane().getSelectedPanel();
            }
            // If neither lookup gives a thread panel, setNGWord receives null.
            V2CThreadPanel tp = (panel instanceof V2CThreadPanel) ? (V2CThreadPanel)panel : null;
            V2CNGWordMatrix.setNGWord(tp);
        }
    }

    static class SetBackgroundImage extends V2CAbstractAction {

        public SetBackgroundImage() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            Component panel = (Component)getSourcePanel(e, "ThreadView");
            if (!(panel instanceof V2CThreadPanel)) {
                panel = (Component)V2CMain.getDefaultPane("ThreadView").getSelectedPanel();
            }
            V2CProperty prop = null;
            // With a thread panel, the dialog edits that thread item's property and uses the panel
            // as parent. Otherwise both are replaced, by the user property and V2CMain.v2cMain, so
            // the dialog always gets a non-thread-panel parent only in that fallback case.
            if (panel instanceof V2CThreadPanel) {
                V2CThreadPanel tp = (V2CThreadPanel)panel;
                prop = tp.getThreadItem().getProperty();
            } else {
                prop = V2CApp.getUserProperty();
                panel = V2CMain.v2cMain;
            }
            V2CBackgroundImageSettingPanel.showPanel(panel, prop);
        }
    }

    static class ChangeBaseFont extends V2CAbstractAction {

        public ChangeBaseFont() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            // The second argument is true only when isWinType is false and Shift is held. For
            // example, Shift on a system where isWinType is true still gives false, because of the
            // left side of the AND.
            V2CBaseFont.changeFont(
                e.getActionCommand(),
                !V2CApp.isWinType() && ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0)
            );
        }
    }

    static class ListImageCache extends V2CAbstractAction {

        public ListImageCache() {
            super(0);
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // Stays null when the source is not a thread panel, and listImageCache is still called
            // with null and the action command.
            V2CAbstractThreadPanel atp = null;
            if (panel instanceof V2CAbstractThreadPanel) {
                atp = (V2CAbstractThreadPanel)panel;
            }
            V2CImageCacheList.listImageCache(atp, e.getActionCommand());
        }
    }

    static class ShowImageProperty extends V2CAbstractAction {

        public ShowImageProperty() {
            super(0);
            nGestureMapMask = 32;
        }

        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // Only an image panel source is acted on, whether the action comes from a key or from
            // the gesture mask set in the constructor.
            if (panel instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel)panel).showImageProperty();
            }
        }
    }
}
