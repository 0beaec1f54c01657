/*
 * Defines the application's command actions and registers them in one shared static map so
 * toolbars, menus and key bindings can look them up. Each nested class subclasses
 * V2CAbstractAction. It does not hold its own state: it takes the panel, item or flag it needs
 * from the incoming ActionEvent and passes it to a static method or to the panel the event came
 * from. createActions builds the whole set, either as instances of such classes or as entries made
 * from a name, a sequence number and two flags. Its last step is restoreActionProperties on the
 * same map, which runs after every registration.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Implementing the two constant interfaces lets this class and its nested actions use their
 * constants without qualifying them. The class itself only holds static members, so nothing here
 * depends on an instance of V2CAction.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    /**
     * A static final boolean initialised with a literal is a compile-time constant, so any test of
     * it is settled when the class is compiled rather than at run time.
     */
    private static final boolean bLateLoad = true;

    /**
     * The one map shared by all actions. The reference is final but its contents are not:
     * createActions fills it and then restores stored properties into it. Code that runs before
     * createActions sees it freshly constructed.
     */
    static final   V2CActionMap        amActions = new V2CActionMap();
    /**
     * Static, non-final reference field, so it is null until some code assigns a whole array to
     * it; its rows can hold different lengths.
     */
    static       V2CAbstractAction[][] alInputActions;
    /**
     * Declared the same way as alInputActions and null until assigned. Its name pairs it with the
     * gesture-map constants this class implements.
     */
    static       V2CAbstractAction[][] alGestureActions;

    /**
     * Type code passed to the V2CAbstractAction constructor. Most actions below pass the literal
     * 0, which is the same value.
     */
    static final int          TYPE_BUTTON = 0;
    /**
     * Type code for actions with an on/off state. ToggleWritePreview and
     * ToggleFavoriteRemoveConfirm pass it to the superclass constructor.
     */
    static final int          TYPE_TOGGLEBUTTON = 2;

    /**
     * Opens the post history as a thread list. Whether it goes in a new tab is decided from the
     * triggering event, not fixed by the action.
     */
    static class OpenThreadWriteHistory extends V2CAbstractAction {
        public OpenThreadWriteHistory() {
            // 0 equals TYPE_BUTTON, so this is a plain, stateless command.
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            // getOpenWithNewTab reads the event, so the same action can open in the current tab or
            // a new one depending on how it was triggered.
            V2CThreadViewHistory.openWriteHistoryAsThreadList(V2CMain.getOpenWithNewTab(event));
        }
    }

    /**
     * Same shape as OpenThreadWriteHistory, but lists the viewed-thread history.
     */
    static class OpenThreadViewHistory extends V2CAbstractAction {
        public OpenThreadViewHistory() {
            super(0);
        }

        /**
         * Only the new-tab choice comes from the event; the history module does the rest.
         */
        public void actionPerformed(ActionEvent event) {
            V2CThreadViewHistory.openAsThreadList(V2CMain.getOpenWithNewTab(event));
        }
    }

    /**
     * Opens the list of thread tabs. Two of the three arguments are fixed at false, and only the
     * middle one varies with the event.
     */
    static class OpenThreadTabList extends V2CAbstractAction {
        public OpenThreadTabList() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            // The two false arguments are constants for every invocation of this action; only
            // V2CMain.getOpenWithNewTab(event) changes between calls.
            V2CThreadTabList.openThreadTabList(false, V2CMain.getOpenWithNewTab(event), false);
        }
    }

    /**
     * Toggle-type action that acts only on a write panel; from any other source it does nothing.
     */
    static class ToggleWritePreview extends V2CAbstractAction {
        public ToggleWritePreview() {
            super(TYPE_TOGGLEBUTTON);
            // Assigned after super(...) returns, so this value replaces whatever the superclass
            // constructor stored in the inherited field. PostMessage sets the same value.
            nInputMapMask = 32;
        }

        public void actionPerformed(ActionEvent event) {
            // getSourcePane maps the event to the tabbed pane it came from. The instanceof check
            // below is false for null as well as for other pane types, so both cases fall through
            // silently.
            V2CTabbedPane sourcePane = V2CAction.getSourcePane(event);
            if (sourcePane instanceof V2CWritePanel) {
                ((V2CWritePanel) sourcePane).toggleWritePreview();
            }
        }
    }

    /**
     * Loads message text from a file into the write panel that sent the event; ignored from
     * anywhere else.
     */
    static class ImportMessageFromFile extends V2CAbstractAction {
        public ImportMessageFromFile() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            // Resolved the same way as in ToggleWritePreview, with the same silent no-op when the
            // pane is missing or of another kind.
            V2CTabbedPane sourcePane = V2CAction.getSourcePane(event);
            if (sourcePane instanceof V2CWritePanel) {
                ((V2CWritePanel) sourcePane).importMessageFromFile();
            }
        }
    }

    /**
     * Posts the message being edited. Unlike the two write-panel actions above, it resolves a
     * V2CPanel with getSourcePanel and needs a V2CWriteMessagePanel specifically.
     */
    static class PostMessage extends V2CAbstractAction {
        public PostMessage() {
            super(0);
            // Same mask value as ToggleWritePreview, assigned after the superclass constructor for
            // the same reason.
            nInputMapMask = 32;
        }

        public void actionPerformed(ActionEvent event) {
            // getSourcePanel, not getSourcePane: the target is the panel inside the pane. A null
            // or non-matching result makes the action do nothing.
            V2CPanel sourcePanel = V2CAction.getSourcePanel(event);
            if (sourcePanel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) sourcePanel).postMessage();
            }
        }
    }

    /**
     * Toggle-type action whose state is the setting itself. The setting is copied from the clicked
     * control on each invocation rather than flipped, so it always matches that control.
     */
    static class ToggleFavoriteRemoveConfirm extends V2CAbstractAction {
        public ToggleFavoriteRemoveConfirm() {
            super(TYPE_TOGGLEBUTTON);
        }

        public void actionPerformed(ActionEvent event) {
            // The state is read from event.getSource(), the control that fired, so the value
            // passed on is the one that control shows after the click.
            V2CFavoritePanel.setFavoriteRemoveConfirm(V2CAction.getButtonState(event.getSource()));
        }
    }

    /**
     * Opens the short-phrase settings panel; the event's contents are not used.
     */
    static class SetShortPhrase extends V2CAbstractAction {
        public SetShortPhrase() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            // A static call with no arguments, so the result does not depend on which window or
            // pane triggered the action.
            V2CShortPhraseSettingPanel.showPanel();
        }
    }

    /**
     * Opens the image settings; like SetShortPhrase, it ignores the event.
     */
    static class SetImage extends V2CAbstractAction {
        public SetImage() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            V2CImagePopup.showSettingPanel();
        }
    }

    /**
     * Opens highlight settings through a static call that takes no arguments from the event.
     */
    static class SetHighlight extends V2CAbstractAction {
        public SetHighlight() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            V2CHighlightStyle.setHighlight();
        }
    }

    /**
     * Opens keyword settings for the thread the event most likely refers to.
     */
    static class SetKeyword extends V2CAbstractAction {
        public SetKeyword() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            // guessThreadItem derives the thread from the event, and its result is passed on
            // unchanged. Whatever it yields for a source with no clear thread goes straight to
            // setKeyword.
            V2CKeywordHighlightSet.setKeyword(V2CAction.guessThreadItem(event));
        }
    }

    /**
     * Opens NG-word settings, preferring the thread panel that sent the event and otherwise the
     * one currently selected.
     */
    static class SetNGWord extends V2CAbstractAction {
        public SetNGWord() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            // Fall back to the selected panel of the display pane when the source is not a thread view
            Component sourcePanel = (Component) V2CAction.getSourcePanel(event, "ThreadView");
            if (!(sourcePanel instanceof V2CThreadPanel)) {
                // Cast to Component so it can share the variable with the first lookup. The
                // instanceof test on the next branch rejects a result that is not a thread panel.
                sourcePanel = (Component) V2CMain.getDisplayPane().getSelectedPanel();
            }
            // Stays null when neither the source nor the selected panel is a V2CThreadPanel. For
            // example, if the event comes from a board list while the selected display panel is
            // not a thread, setNGWord receives null.
            V2CThreadPanel panel = null;
            if (sourcePanel instanceof V2CThreadPanel) {
                panel = (V2CThreadPanel) sourcePanel;
            }
            // Called in every case, so the settings open even with no thread panel; only the
            // argument changes.
            V2CNGWordMatrix.setNGWord(panel);
        }
    }

    /**
     * Changes the base font. The kind of change comes from the event's action command string, so
     * one class serves every button or menu item that carries a different command.
     */
    static class ChangeBaseFont extends V2CAbstractAction {
        public ChangeBaseFont() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            // Shift modifier (mask 1) is honoured only on non-Windows platforms
            V2CBaseFont.changeFont(event.getActionCommand(), !V2CApp.isWinType() && (event.getModifiers() & 1) != 0);
        }
    }

    /**
     * Opens thread-title NG-word settings for the board the event most likely refers to.
     */
    static class SetThreadNGWord extends V2CAbstractAction {
        public SetThreadNGWord() {
            super(0);
        }

        public void actionPerformed(ActionEvent event) {
            // Works at board level through guessBoardItem, whereas SetKeyword works at thread
            // level through guessThreadItem.
            V2CThreadNGWordSet.setNGWord(V2CAction.guessBoardItem(event));
        }
    }

    /**
     * Adds no behaviour of its own; it only passes the constant false to the
     * DisplayPaneHistoryMove constructor, which does the work.
     */
    static class DisplayPaneHistoryBack extends DisplayPaneHistoryMove {
        public DisplayPaneHistoryBack() {
            super(false);
        }
    }

    /**
     * Builds every action in the order written. Classes with their own code are registered as
     * instances; the rest are registered by name with a sequence number and two flags. The calls
     * run in source order, so the createSeqNo calls happen in that order too, and inserting or
     * moving a line changes when each later one is made. Each of the fifteen nested classes above
     * is registered exactly once.
     */
    static void createActions() {
        // Window, login, online-state and pane-layout actions, all registered as instances of
        // classes with their own code.
        registerAction(new Login2ch());
        registerAction(new LoginBe2ch());
        registerAction(new ToggleOnline());
        registerAction(new ToggleAcceptExtRequest());
        registerAction(new Iconify());
        registerAction(new MaximizeWindow());
          registerAction(new ToggleUseSystemTray());
        registerAction(new ToggleTreePane());
        registerAction(new ToggleTablePaneHSpan());
          registerAction(new ToggleTreePaneRight());
          registerAction(new Set3PaneMode());
          registerAction(new Set2PaneMode());
          registerAction(new SwitchPaneMode());
          registerAction(new ToggleRightDividerOrientation());
        registerAction(new ShowTreePane());
        registerAction(new CloseTreePaneWindow());
        registerAction(new ShowTablePane());
        registerAction(new ShowDisplayPane());
        registerAction(new SwitchRightPane());
          registerAction(new ToggleAutoTablePane());
        registerAction(new ShowLog());
        registerAction(new ToggleMainToolBar());
        registerAction(new ToggleStatusBar());
          registerAction(new ToggleTreePaneToolBar());
          registerAction(new ToggleTablePaneToolBar());
          registerAction(new ToggleDisplayPaneToolBar());
        registerAction(new ToggleJavaLAF());
        registerAction(new ToggleIgnoreFontDesktopHints());
        // Clipboard and selection commands, registered as instances like the block above.
        registerAction(new Cut());
        registerAction(new Copy());
        registerAction(new Paste());
        registerAction(new SelectAll());
        registerAction(new GetBoardList());
        // ChangeBaseFont is placed among the settings actions. The settings dialogs that follow
        // include the nested SetKeyword, SetHighlight, SetNGWord and SetShortPhrase.
        registerAction(new ChangeBaseFont());
          registerAction(new SetLauncher());
          registerAction(new SetColor());
          registerAction(new SetResStyle());
          registerAction(new SetToolBar());
          registerAction(new SetInputMap());
          registerAction(new SetMouseOperation());
          registerAction(new SetBrowserCommand());
          registerAction(new SetExtCommand());
          registerAction(new SetNetwork());
              registerAction(new SetKeyword());
              registerAction(new SetHighlight());
              registerAction(new SetNGWord());
          registerAction(new SetShortPhrase());
          registerAction(new MiscAction());
        registerAction(new Exit());

        // Link-opening, help and update-check actions, still registered as instances.
        registerAction(new OpenURLExt());
        registerAction(new OpenV2CManual());
          registerAction(new CheckV2CUpdate());
          registerAction(new OpenV2CHP());
        registerAction(new About());

          // First entries registered by name. Each gets a fresh createSeqNo() call and two flags;
          // these two focus actions pass true then false, while the entries after them pass false
          // twice.
          registerAction("FocusTableSearch", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("FocusDisplaySearch", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("GC", V2CAbstractAction.createSeqNo(), false, false);
          registerAction(new OpenReleaseNotes());
            registerAction("ToggleNewTabWithSimpleClick", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("AddToolBarItemButton", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("DeleteToolBarItemButton", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("ShowToolBarItemButtonProperty", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("MoveToolBarItemButton", V2CAbstractAction.createSeqNo(), false, false);

        // Tab handling. It starts with the nested OpenThreadTabList and CloseTab, registered as
        // instances, and continues with named tab commands.
        registerAction(new OpenThreadTabList());
          registerAction(new CloseTab());
            // The five close-tab variants here all pass false then true, a combination distinct
            // from the false/false tab settings that follow.
            registerAction("CloseDeletingLog", V2CAbstractAction.createSeqNo(), false, true);
            registerAction("CloseAllTabs", V2CAbstractAction.createSeqNo(), false, true);
            registerAction("CloseOtherTabs", V2CAbstractAction.createSeqNo(), false, true);
            registerAction("CloseLeftTabs", V2CAbstractAction.createSeqNo(), false, true);
            registerAction("CloseRightTabs", V2CAbstractAction.createSeqNo(), false, true);
            registerAction("ToggleTabLock", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("ToggleScrollTabLayout", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("ToggleRestoreOpenTabs", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("ConfigurePaneTab", V2CAbstractAction.createSeqNo(), false, false);
            // The two tab-selection commands are the only entries in this block with true for both
            // flags.
            registerAction("SelectLeftTab", V2CAbstractAction.createSeqNo(), true, true);
            registerAction("SelectRightTab", V2CAbstractAction.createSeqNo(), true, true);
        // Board-opening commands. Only the two in-app openers pass true as the first flag; the
        // link, outside and information entries pass false twice.
        registerAction("OpenBoard", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("OpenBoardOfLink", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("OpenBoardWithNewTab", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("OpenBoardOutside", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowLocalRule", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowSettingTxt", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowPostProvisions", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowBoardProperty", V2CAbstractAction.createSeqNo(), false, false);
        // Favorites commands. Opening items and folders passes true, false, and editing commands
        // pass false, false, with two instance registrations in between for actions that have
        // their own classes.
        registerAction("OpenFavoriteItem", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("OpenFavoriteItemWithNewTab", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("OpenFolder", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("OpenFolderWithNewTab", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("ToggleEnableSave", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("SaveTabState", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("RestoreTabState", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CreateNewFolder", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyFavoriteItem", V2CAbstractAction.createSeqNo(), false, false);
          registerAction(new CreateNewFavorite());
          registerAction(new DeleteFavoritePanel());
            registerAction("CreateNewCategory", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("RenameCategory", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("DeleteCategory", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("CreateNewUserDefinedBoard", V2CAbstractAction.createSeqNo(), false,
                    false);
            registerAction("RenameBoard", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("DeleteUserDefinedBoard", V2CAbstractAction.createSeqNo(), false,
                    false);
            registerAction("PasteFavoriteItem", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("DeleteFavoriteThread", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("DeleteFavoriteBoard", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("DeleteFavoriteRSS", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("RenameFavoriteFolder", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("MoveFavoriteItemUp", V2CAbstractAction.createSeqNo(), false, false);
            registerAction("MoveFavoriteItemDown", V2CAbstractAction.createSeqNo(), false, false);
        // Three standalone entries between the favorites and thread groups, each registered with
        // its own sequence number.
        registerAction("FilterNextThread", V2CAbstractAction.createSeqNo(), true, false);
        registerAction("Keyword2ch", V2CAbstractAction.createSeqNo(), false, false);
        registerAction("Recommend2ch", V2CAbstractAction.createSeqNo(), false, false);
        // Thread-opening commands. The background and next-thread variants pass true for both
        // flags, while the foreground openers pass true then false.
        registerAction("OpenThread", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("OpenThreadWithNewTab", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("GetThreadWithMoritapo", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("OpenThreadBackground", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("OpenThreadWithNewTabBackground", V2CAbstractAction.createSeqNo(), true,
                  true);
          registerAction("OpenThreadOutside", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("OpenNextThreadWithNewRes", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("OpenNextThreadWithNewResWithNewTab", V2CAbstractAction.createSeqNo(), true,
                  true);
          registerAction("AddToFavorite", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("AddToFavoriteM", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("SendToFolder", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CreateNewThread", V2CAbstractAction.createSeqNo(), false, false);
          // Placed at the end of the thread-opening group; it is the toggle class defined above,
          // so it is registered as an instance.
          registerAction(new ToggleFavoriteRemoveConfirm());
        // RSS commands; all four pass false for both flags.
        registerAction("OpenRSS", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("OpenRSSWithNewTab", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("OpenRSSInside", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyRSSItem", V2CAbstractAction.createSeqNo(), false, false);
        // Thread-list commands. Mixed flag values appear here: for example, DeleteLog and Round
        // pass true twice, while their M variants pass false twice.
        registerAction("CopyBoardCategoryItem", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyBoardItem", V2CAbstractAction.createSeqNo(), false, false);
          registerAction(new TogglePopupObscuredLabel());
          registerAction("ToggleShowIcon", V2CAbstractAction.createSeqNo(), false, false);
          registerAction(new UpdateList());
          registerAction(new ResetDisplay());
          registerAction(new TableColumnSetting());
          registerAction("SetFontSize", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("SetDefaultSortColumn", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleInactiveColumn", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("Filter", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("FilterThreadWithLog", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("ListAllThread", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("DeleteLog", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("DeleteLogM", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("HideSelectedThread", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowSelectedThread", V2CAbstractAction.createSeqNo(), false, false);
          registerAction(new SetThreadTitleKW());
          // The nested class that opens board-level NG-word settings, registered among the
          // thread-list commands.
          registerAction(new SetThreadNGWord());
          registerAction("ToggleThreadTransparentHide", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("TogglePopupObscuredTitle", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleOpenRoundThread", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("Round", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("RoundM", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("UpdateAndRoundList", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("UpdateAndRoundListM", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("StartAutoUpdateCheck", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("AutoUpdateCheckAndMail", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("PeriodicRound", V2CAbstractAction.createSeqNo(), false, false);
        // Image-popup sizing commands. All eight from FitImage to CenterImagePopup pass false then
        // true.
        registerAction("FitImage", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("ToOriginalSize", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("MaximizeImage", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("DoubleSizeImage", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("ZoomInImage", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("ZoomOutImage", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("HalfSizeImage", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("CenterImagePopup", V2CAbstractAction.createSeqNo(), false, true);
        // Image display toggles and saving. SaveImageSilent and ShowImageProperty return to
        // false/true, while the rest pass false twice.
        registerAction("ToggleRenderingQuality", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleAlwaysCenterImage", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleAlwaysPopupImage", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowAnimeController", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("SaveImage", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("SaveImageSilent", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("ShowImageProperty", V2CAbstractAction.createSeqNo(), false, true);
          registerAction(new ListImageCache());
        // Write-panel commands. They begin with the OpenWritePanel instance and include the nested
        // PostMessage, ToggleWritePreview and ImportMessageFromFile.
        registerAction(new OpenWritePanel());
          registerAction("OpenWritePanelInside", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("OpenWriteWindow", V2CAbstractAction.createSeqNo(), true, false);
          // Registered as an instance because PostMessage has its own class; its input-map mask
          // was set in its constructor before this call.
          registerAction(new PostMessage());
          registerAction("SetDefaultPostNameOrMail", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ClearDefaultPostNameOrMail", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("DeleteNameAndMailEntry", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleUseOutsideEditor", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("UndoWriteMessage", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("RedoWriteMessage", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("InsertFillWidthSpace", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("GenerateCharacterReference", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("AddCitationMark", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("DelCitationMark", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("TrimMessage", V2CAbstractAction.createSeqNo(), false, false);
          // Both nested write-panel classes are registered next to each other, followed by the
          // named setting that goes with the file import.
          registerAction(new ToggleWritePreview());
          registerAction(new ImportMessageFromFile());
          registerAction("SetImportMessageFromFile", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("InsertBugReportTemplate", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("PopupShortPhraseList", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("ToggleTruncateWriteToolBarLabel", V2CAbstractAction.createSeqNo(), false,
                  false);
          registerAction("ToggleSavePostMessage", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleCheckRedundantSpace", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleAutoRemoveRedundantSpace", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleCloseAfterWrite", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleCloseAfterWriteAR", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleReloadAfterWrite", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("SetReloadAfterWriteTime", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("SetSamba24Time", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleCountUpAfterWrite", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleDefault2chMaruPost", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleUseDisplayFontForWritePanel", V2CAbstractAction.createSeqNo(), false,
                  false);
        // Thread-view commands: updating, copying, auto-reload, NG entries and display toggles.
        // Auto-reload control entries mostly pass true for both flags.
        registerAction(new UpdateThread());
          registerAction("UpdateThreadTabList", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("UpdateAndRoundThreadTabList", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("GetThread", V2CAbstractAction.createSeqNo(), false, false);
          registerAction(new ResetThreadViewDisplay());
          registerAction(new ToggleGraphMode());
          registerAction("ShowGraphController", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("SaveGraph", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyThisRes", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyThisMessageWithReferenceMark", V2CAbstractAction.createSeqNo(), false,
                  false);
          registerAction("CopyResURL", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyTitle", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyThreadURL", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyTitleAndURL", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyLocalDatPath", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("FilterResWithLink", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("CloseThreadWithNoNewLink", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ConvertToHTML", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("StartAutoScroll", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowAutoReloadController", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ShowAutoReloadControllerM", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleARJumpToNewRes", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleAutoReloadWithoutFocus", V2CAbstractAction.createSeqNo(), false,
                  false);
          registerAction("ToggleStartARImmediately", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleARNextThreadIfAny", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleARKeepInterval", V2CAbstractAction.createSeqNo(), false, false);
          // The auto-reload start, stop and mode entries in this run all pass true for both flags.
          registerAction("StartAutoReload", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("StopAutoReload", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("TogglePauseAutoReload", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ToggleARPageScrollMode", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ToggleARShortMode", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ToggleARAutoSearchNext", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ResToThisRes", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ResToSelText", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleHideThisRes", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("AddToNGName", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("AddToNGMail", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleFixYearString", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("AddToNGID", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("AddToNGWord", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowRanking", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowThreadProperty", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ToggleMailPopup", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("TogglePopupResFromLink", V2CAbstractAction.createSeqNo(), false, false);
          registerAction(new ToggleCreateThumbnail());
          registerAction(new ToggleReleaseThumbnail());
          registerAction("ToggleScaleByThumbnailClick", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowLinkSetting", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleJumpToNewRes", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleDrawNewMark", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleAutoAA", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleUseJDialogForPopup", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleHighlightReferredRes", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleShowPostDevice", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleIDHighlight", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleHighlightRepeatedID", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleDrawDirect", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleRecursiveHide", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleIDRecursiveHide", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleTransparentHide", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleUseResHideCache", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleAltFont", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("SetResPopup", V2CAbstractAction.createSeqNo(), false, false);
          // Search actions with their own classes, registered as instances.
          registerAction(new Find());
          registerAction(new FindNext());
          registerAction(new FindPrevious());
          registerAction(new WebThreadSearch());
          registerAction(new LogSearch());
          registerAction("ShowClearLogPanel", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("TablePageUp", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("TablePageDown", V2CAbstractAction.createSeqNo(), true, false);
          // Thread-panel scrolling actions, registered as instances. Named zoom, mark and popup
          // commands follow.
          registerAction(new ThreadPanelLineUp());
          registerAction(new ThreadPanelLineDown());
          registerAction(new ThreadPanelNextRes());
          registerAction(new ThreadPanelTopOfNewRes());
          registerAction(new ThreadPanelPreviousRes());
          registerAction(new ThreadPanelPageUp());
          registerAction(new ThreadPanelPageDown());
          registerAction(new ThreadPanelPageTop());
          registerAction(new ThreadPanelPageBottom());
          // The two zoom entries pass false then true; the mark and jump entries below mostly pass
          // true twice.
          registerAction("ThreadPanelZoomIn", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("ThreadPanelZoomOut", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("MarkViewPosition", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("RememberFilteredState", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("RestoreFilteredState", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ToggleFixPopup", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("CloseOnePopup", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("CloseAllPopups", V2CAbstractAction.createSeqNo(), true, false);
          registerAction("GoToMark", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ReturnToJumpPosition", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("ToggleBookmark", V2CAbstractAction.createSeqNo(), false, true);
          registerAction("GoToBookMark", V2CAbstractAction.createSeqNo(), true, true);
          registerAction("GoToInputResNum", V2CAbstractAction.createSeqNo(), true, false);
          // Display-pane history navigation. The nested back class is registered just before the
          // forward class.
          registerAction(new DisplayPaneHistoryBack());
          registerAction(new DisplayPaneHistoryForward());
        // Link commands that apply to a selected link, all false/false.
        registerAction("StopReadingLink", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ImportThreadProperty", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ShowFavoriteItem", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("CopyLinkLocation", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("OpenLink", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("OpenLinkOutside", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("OpenLinkInside", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("DownloadLink", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("DeleteLinkCache", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("DisableLink", V2CAbstractAction.createSeqNo(), false, false);
        // Background-image and image settings actions. SetImage is the nested class defined above.
        registerAction(new SetBackgroundImage());
        registerAction(new SetImage());
        // Copying, settings-table editing and history commands, with the two nested history
        // openers registered as instances.
        registerAction("CopyThreadItem", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("DeleteSettingTableEntry", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("EditSettingTableEntry", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ClearHistory", V2CAbstractAction.createSeqNo(), false, false);
          // Registered consecutively: the nested classes for viewed-thread history and post
          // history.
          registerAction(new OpenThreadViewHistory());
          registerAction(new OpenThreadWriteHistory());
          registerAction("RemoveFromThreadViewHistory", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleBoardNameInHistory", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleUpdateOnBoardHistorySel", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleCondUpdateOnThreadHistorySel", V2CAbstractAction.createSeqNo(), false,
                  false);
          registerAction("ToggleAlwaysUpdateOnThreadHistorySel", V2CAbstractAction.createSeqNo(),
                  false, false);
          registerAction("ToggleBBSNameInThreadListHistory", V2CAbstractAction.createSeqNo(), false,
                  false);
          registerAction("ToggleBBSNameInThreadViewHistory", V2CAbstractAction.createSeqNo(), false,
                  false);
          registerAction("SetHistoryMaxSaveNum", V2CAbstractAction.createSeqNo(), false, false);
          // Filter and search option toggles, all false/false, ending the registrations.
          registerAction("SetToolBarComponent", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleRegExp", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleCaseSens", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleAndFilter", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleOrFilter", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleRealTime", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleMessageBodyOnly", V2CAbstractAction.createSeqNo(), false, false);
          registerAction("ToggleNVHideComment", V2CAbstractAction.createSeqNo(), false, false);

        // Called once, after every registration above, as the last step of createActions. New
        // registrations belong above this line so that they come before it.
        amActions.restoreActionProperties();
    } // createActions
} // V2CAction
