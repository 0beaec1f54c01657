package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import javax.swing.text.JTextComponent;

/**
 * Holds the nested action classes and the static setup that registers them. Implementing the two
 * constant interfaces puts their constants in scope here without qualification.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    /**
     * Takes no panel from the event. createNewFavoritePanel is called the same way wherever the
     * action is invoked from, unlike DeleteFavoritePanel.
     */
    static class CreateNewFavorite extends V2CAbstractAction {

        public CreateNewFavorite() {
            super(0);
        }

        public void actionPerformed(ActionEvent actionevent) {
            V2CFavoritePanel.createNewFavoritePanel();
        }
    }
    
    /**
     * Acts only on the favorite panel that getSourcePanel resolves from the event under the
     * "Favorite" key.
     */
    static class DeleteFavoritePanel extends V2CAbstractAction {

        public DeleteFavoritePanel() {
            super(0);
        }

        public void actionPerformed(ActionEvent actionevent) {
            // getSourcePanel may return any V2CPanel, or null. The instanceof check makes the
            // action a no-op unless the resolved panel is a favorite panel, and null fails the
            // check too.
            V2CPanel v2cpanel = V2CAction.getSourcePanel(actionevent, "Favorite");
            if (v2cpanel instanceof V2CFavoritePanel)
                ((V2CFavoritePanel)v2cpanel).delete();
        }
    }

    /**
     * Starts disabled and sets mask value 1 on both maps.
     */
    static class CloseTreePaneWindow extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            V2CMain.hideTreePaneFrame(true);
        }

        public CloseTreePaneWindow() {
            super(0);
            // Created disabled. The shown code never enables it, so it stays disabled until
            // something outside this class calls setEnabled(true).
            setEnabled(false);

            // Both mask fields are assigned after super(0) and setEnabled(false), replacing
            // whatever values the superclass constructor leaves in them.
            nInputMapMask = 1;
            nGestureMapMask = 1;
        }
    }

    /**
     * On non-Mac platforms it gets the same mask values as CloseTreePaneWindow. Its constructor is
     * the only one here that depends on the platform.
     */
    static class Exit extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            V2CApp.quitApp(false);
        }

        public Exit() {
            super(0);
            // Only non-Mac platforms get the mask values. On Mac the action is disabled, and the
            // masks keep the values left by super(0).
            if (!V2CApp.isMacintosh()) {
                nInputMapMask = 1;
                nGestureMapMask = 1;
            } else {
                setEnabled(false);
            }
        }
    }

    /**
     * Tries two targets in order: the invoking component if it is a V2CEditOperation, otherwise
     * the permanent focus owner if it is a text component.
     */
    static class Cut extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            // The event's action command is passed along when the invoking component handles
            // editing itself. The early return keeps the focus-owner fallback below from cutting a
            // second time.
            Component component = V2CAction.getInvoker(actionevent);
            if (component instanceof V2CEditOperation) {
                ((V2CEditOperation)component).cut(actionevent.getActionCommand());
                return;
            }
            // Falls back to the permanent focus owner, which is not replaced by temporary focus
            // holders such as an open popup menu. A null owner or a non-text owner fails the
            // instanceof test, so the action then does nothing.
            component = KeyboardFocusManager.getCurrentKeyboardFocusManager().
                getPermanentFocusOwner();
            if (component instanceof JTextComponent) {
                ((JTextComponent)component).cut();
            }
        }

        public Cut() {
            super(0);
        }
    }

    /**
     * Differs from DisplayPaneHistoryForward only in the boolean passed to DisplayPaneHistoryMove:
     * false here.
     */
    static class DisplayPaneHistoryBack extends DisplayPaneHistoryMove {

        public DisplayPaneHistoryBack() {
            super(false);
        }
    }

    /**
     * Passes true to DisplayPaneHistoryMove, where DisplayPaneHistoryBack passes false.
     */
    static class DisplayPaneHistoryForward extends DisplayPaneHistoryMove {

        public DisplayPaneHistoryForward() {
            super(true);
        }
    }

    /**
     * Builds the whole action registry in one pass. Two forms are mixed: an instance of an action
     * class, or a name with a value from V2CAbstractAction.createSeqNo() and two boolean flags.
     * Each createSeqNo() call runs at its own point in this list, so moving, inserting or removing
     * a name-only line changes which value every later name receives.
     */
    static void createActions() {
        registerAction(new OpenLocation());
        registerAction(new ToggleOnline());
        registerAction(new ToggleAcceptExtRequest());
        registerAction(new Restart());
        registerAction(new Exit());

        registerAction(new ToggleTitleBar());
        registerAction(new Iconify());
        registerAction(new MaximizeWindow());
        registerAction(new ToggleTreePane());
        registerAction(new ToggleTablePaneHSpan());
        registerAction(new ToggleTreePaneRight());
        registerAction(new Set3PaneMode());
        registerAction(new Set2PaneMode());
        registerAction(new SwitchPaneMode());
        // Both names are registered right after SwitchPaneMode. Each one takes its own
        // createSeqNo() value rather than sharing SwitchPaneMode's.
        registerAction("SwitchPaneModeL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SwitchPaneModeD",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new ToggleRightDividerOrientation());
        registerAction(new ShowTreePane());
        registerAction(new CloseTreePaneWindow());
        registerAction(new ShowTablePane());
        registerAction(new ShowDisplayPane());
        registerAction(new SwitchRightPane());
        registerAction(new ToggleTablePaneBottom());
        registerAction(new ToggleAutoTablePane());
        registerAction(new ShowLog());
        registerAction("ToggleMenuBar",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowPopupMenu",
                V2CAbstractAction.createSeqNo(), true, false);

        registerAction(new ToggleMainToolBar());
        registerAction(new ToggleStatusBar());
        registerAction(new ToggleTreePaneToolBar());
        registerAction(new ToggleTablePaneToolBar());
        registerAction(new ToggleDisplayPaneToolBar());

        registerAction(new ToggleJavaLAF());
        registerAction(new ToggleIgnoreFontDesktopHints());

        // Cut is registered as a class instance, while "Delete" among these edit actions is
        // registered by name only.
        registerAction(new Cut());
        registerAction(new Copy());
        registerAction(new Paste());
        registerAction("Delete",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new SelectAll());

        registerAction("SelEdgeL",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SelEdgeR",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("Unselect",
                V2CAbstractAction.createSeqNo(), true, false);

        registerAction(new GetBoardList());
        registerAction(new SetLauncher());
        registerAction(new MiscAction());

        registerAction(new OpenURLExt());
        registerAction(new ShowLastConfigDialog());
        registerAction("InterruptProgress",
                V2CAbstractAction.createSeqNo(), true, true);

        registerAction("FocusTableSearch",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("FocusDisplaySearch",
                V2CAbstractAction.createSeqNo(), true, false);

        registerAction(new ToggleNewTabWithSimpleClick());

        registerAction("AddToolBarItemButton",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteToolBarItemButton",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowToolBarItemButtonProperty",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("MoveToolBarItemButton",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("OpenThreadTabList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenThreadTabListNT",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new CloseTab());
        registerAction("CloseTabAndForget",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseDeletingLog",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseAllTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseOtherTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseTabsWithoutNewRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseLeftTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseRightTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseErrorTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("LockAllTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("UnlockAllTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleTabLock",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleTabLockM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleRestoreOpenTabs",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleUpdateSelectedTab",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleTabLayout",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectFirstTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectLeftTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectRightTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectFirstColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectLeftColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectRightColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddDefPaneColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddDefPaneColumnL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MergePaneColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MergePaneColumnL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SplitPaneColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabBack",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabForward",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabBackColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabBackColumnN",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabForwardColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabForwardColumnN",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RestoreLastClosedThreadList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RestoreLastClosedThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenBoard",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenBoardOfLink",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenBoardWithNewTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenBoardOutside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowTitlePicture",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowLocalRule",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowSettingTxt",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowPostProvisions",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowBoardProperty",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenFavoriteItem",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("OpenFavoriteItemWithNewTab",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("OpenFolder",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenFolderWithNewTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleEnableSave",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SaveTabState",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RestoreTabState",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CreateNewFolder",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyFavoriteItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new CreateNewFavorite());
        registerAction(new DeleteFavoritePanel());
        registerAction("CreateNewCategory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RenameCategory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteCategory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CreateNewUserDefinedBoard",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RenameBoard",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteUserDefinedBoard",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("PasteFavoriteItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteFavoriteThreadM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteFavoriteBoard",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RenameFavoriteFolder",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("MoveFavoriteItemUp",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("MoveFavoriteItemDown",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleShowCurrRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectPrevRes",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("SelectNextRes",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("SelectResText",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("FilterNextThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ListPastThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("Keyword2ch",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenThread",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("OpenThreadWithNewTab",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("GetThreadWithMoritapo",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenThreadBackground",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenThreadWithNewTabBackground",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenThreadOutside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenNextThreadWithNewRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithNewResWithNewTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithUnreadRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithUnreadResWithNewTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectNextTabWithUnreadRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithUnreadOffline",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithNewResG",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithNewResWithNewTabG",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToFavorite",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToFavoriteM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteFavoriteThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SendToFolder",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CreateNewThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenRSS",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenRSSWithNewTab",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenRSSInside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyRSSItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyBoardCategoryItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyBoardItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new UpdateList());
        registerAction("UpdateAllThreadList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenThreadsWithNewResC",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new OpenThreadsWithNewRes());
        registerAction(new ResetDisplay());
        registerAction("ToggleInactiveColumn",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("Filter",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("FilterPopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("TwitterSearch",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("FilterThreadWithKW",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("FilterThreadWithLog",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ListAllThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("HideDatOchi",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleHideDatOchi",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DeleteLog",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DeleteLogM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("HideSelectedThread",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowSelectedThread",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleThreadTransparentHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("Round",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RoundM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("UpdateAndRoundList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("UpdateAndRoundListM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("StartAutoUpdateCheck",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AutoUpdateCheckAndMail",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("PeriodicRound",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("FitImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToOriginalSize",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AlwaysFitImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MaximizeImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DoubleSizeImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ZoomInImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ZoomInImage120",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ZoomOutImage120",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ZoomOutImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("HalfSizeImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RotateImageL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RotateImageR",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MirrorImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CenterImagePopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DetouchImagePopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseImagePopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleAlwaysPopupImage",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowAnimeController",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SaveImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SaveImageSilent",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowImageProperty",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowSelectedImage",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowPrevImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowNextImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowQuickImageSaveMenu",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new ListImageCache());
        registerAction("ShowImageSource",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("StartSlideShow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("StartSlideShowBackward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("StopSlideShow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ToggleImageWindowAlwaysScale",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleImageWindowThumbnail",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ToggleImageWindowDontWrapTabSel",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleFullScreenImageWindow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("CloseImageWindow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ActivateMainWindow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new OpenImageWindow());
        registerAction(new OpenImageViewer());
        registerAction("CloseImageViewer",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleCheckViewerTab",
                V2CAbstractAction.createSeqNo(), true, true);

        registerAction(new OpenWritePanel());
        registerAction("OpenWritePanelInside",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("OpenWriteWindow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new PostMessage());
        registerAction("PostMessageC",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("PostMessageO",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("PostMessageB",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("PostMessageT",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleFixSage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleMaru",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleBe",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleP2",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ClearWriteMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleUseOutsideEditor",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("UndoWriteMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RedoWriteMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("InsertFillWidthSpace",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("GenerateCharacterReference",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddCitationMark",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DelCitationMark",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("TrimMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new ToggleWritePreview());
        registerAction(new ImportMessageFromFile());
        registerAction(new ToggleFooter());
        registerAction("InsertBugReportTemplate",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("PopupShortPhraseList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("UserNameInputAssist",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectPrevMemo",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectNextMemo",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SetSamba24Time",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction(new UpdateThread());
        registerAction("UpdateThreadTabList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RoundThreadTabList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("UpdateAndRoundThreadTabList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("GetThread",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new ResetThreadViewDisplay());
        registerAction(new ToggleGraphMode());
        registerAction(new ToggleGalleryMode());
        registerAction("ShowGraphController",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("SaveGraph",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ResNumPopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("NamePopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("IDPopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ResAnchorPopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowResNumPM",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowNamePM",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowMailPM",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowIDPM",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("CopyThisRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CopyThisMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CopyThisMessageWithReferenceMark",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyResURL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CopyTitle",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyThreadURL",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyTitleAndURL",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyLocalDatPath",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("FilterResWithLabel",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("FilterResWithKW",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("FilterResWithLink",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CreateNextThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RefCountFilter",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("IncRCFThreshold",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DecRCFThreshold",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseThreadWithNoNewLink",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ConvertToHTML",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("StartAutoScroll",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowAutoReloadController",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowAutoReloadControllerM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("StartAutoReload",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("StopAutoReload",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("TogglePauseAutoReload",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleARPageScrollMode",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleARShortMode",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleARAutoSearchNext",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ResToThisRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ResToSelText",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowRefCountRanking",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleCheckThisRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ClearAllResCheck",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ResToCheckedRes",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("ToggleShowThisResA",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("ToggleHideThisRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleHideThisResTP",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("HideAllRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToNGName",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddToNGMail",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleFixYearString",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddToNGID",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RemoveNGID",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddToNGWord",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowRanking",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowThreadProperty",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleMailPopup",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleScaleByThumbnailClick",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleJumpToNewRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleShowRefCount",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleShowIDNum",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleShowPostDevice",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SetIDHighlight",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("ToggleHighlightRepeatedID",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleRecursiveHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleIDRecursiveHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleTempDisplayNGRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleTransparentHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleIgnoreItemTP",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("TogglePopupTPHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleUseResHideCache",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleAltFont",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleExpandResAnchor",
                V2CAbstractAction.createSeqNo(), true, true);

        // FindNext and FindPrevious follow Find directly; the incremental and Migemo search
        // entries after them are registered by name only.
        registerAction(new Find());
        registerAction(new FindNext());
        registerAction(new FindPrevious());
        registerAction("ISearchBackward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ISearchForward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("MigemoBackward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("MigemoForward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ISearchPrev",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ISearchNext",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new WebThreadSearch());
        registerAction(new LogSearch());
        registerAction("ShowClearLogPanel",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("SelectPrevTableRow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("SelectNextTableRow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("TablePageUp",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("TablePageDown",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("TablePageTop",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("TablePageBottom",
                V2CAbstractAction.createSeqNo(), false, true);

        registerAction(new ThreadPanelLineUp());
        registerAction(new ThreadPanelLineDown());
        registerAction(new ThreadPanelNextRes());
        registerAction(new ThreadPanelNextResB());
        registerAction(new ThreadPanelTopOfNewRes());
        registerAction(new ThreadPanelPreviousRes());
        registerAction(new ThreadPanelPageUp());
        registerAction(new ThreadPanelPageDown());
        registerAction(new ThreadPanelPageTop());
        registerAction(new ThreadPanelPageBottom());
        registerAction("ThreadPanelZoomReset",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ThreadPanelZoomIn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ThreadPanelZoomOut",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new MarkViewPosition());
        registerAction("RememberFilteredState",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RestoreFilteredState",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleFloatResPopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleFixPopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("PopupSourceRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseOnePopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseAllPopups",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new GoToMark());
        registerAction(new ReturnToJumpPosition());
        registerAction("ResetNewThreshold",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SetNewMark",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleBookmark",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleAARes",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleNoAARes",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new GoToBookMark());
        registerAction("GoToInputResNum",
                V2CAbstractAction.createSeqNo(), true, false);
        // Back and Forward are registered one after the other, as separate actions.
        registerAction(new DisplayPaneHistoryBack());
        registerAction(new DisplayPaneHistoryForward());

        registerAction("StopReadingLink",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ImportThreadProperty",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowFavoriteItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyLinkLocation",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenLink",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenLinkOutside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenLinkInside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SelTextFromHere",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("DownloadImageFromHere",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("AddToLocalThread",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("DeleteLinkCache",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ViewImage",
                V2CAbstractAction.createSeqNo(), true, true);

        registerAction("DisableLink",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DisableLinkM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleMosaic",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("IncreaseMosaicSize",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DecreaseMosaicSize",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleProtectCache",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToNGFile",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToNGFileSilent",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SetNGFile",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenResWithExtBrowser",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("GetTweetsFromNext",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("CopyThreadItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteSettingTableEntry",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddSeparator",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("EditSettingTableEntry",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OverwriteSettingTableEntry",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ClearHistory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new OpenThreadViewHistory());
        registerAction(new OpenThreadWriteHistory());
        registerAction("RemoveFromThreadViewHistory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SetToolBarComponent",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleMigemo",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ToggleRegExp",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleCaseSens",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleAndFilter",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleOrFilter",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleRealTime",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleMessageBodyOnly",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("ToggleYTWideMode",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteLocalRes",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("FavThisTweet",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RetweetThisTweet",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleMacFullScreen",
                V2CAbstractAction.createSeqNo(), true, true);

        // Runs once, only after every built-in action above has been registered. An action
        // registered below this line has not been registered yet when restoreActionProperties
        // runs.
        V2CActionMap.restoreActionProperties();
        // External commands are registered last, after both the built-in list and the property
        // restore above.
        V2CExtCommand.registerAction();
    }

    static class FindNext extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            // The target comes from getSource(), unlike Cut, which uses getInvoker(). Only a
            // V2CAbstractMiniSearch source searches within itself.
            Object obj = actionevent.getSource();
            if (obj instanceof V2CAbstractMiniSearch) {
                ((V2CAbstractMiniSearch)obj).findNext(true);
            } else {
                // Any other source, null included, goes to the shared V2CFindPanel.doFind. The
                // argument is true here and false in FindPrevious.
                V2CFindPanel.doFind(true);
            }
        }

        public FindNext() {
            super(0);
            // FindPrevious sets the identical pair, 921 for the input map and 1 for the gesture
            // map.
            nInputMapMask = 921;
            nGestureMapMask = 1;
        }
    }

    static class FindPrevious extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            Object obj = actionevent.getSource();
            if (obj instanceof V2CAbstractMiniSearch) {
                ((V2CAbstractMiniSearch)obj).findNext(false);
            } else {
                // Same routing as FindNext, with false instead of true in both branches.
                V2CFindPanel.doFind(false);
            }
        }

        public FindPrevious() {
            super(0);
            // Same mask pair as FindNext.
            nInputMapMask = 921;
            nGestureMapMask = 1;
        }
    }

    static class GetBoardList extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            // Rebuilds the source panel's board tree with updateTreeModel(false). A panel that is
            // not a V2CBoardTree, or null, makes this a no-op.
            V2CPanel v2cpanel = V2CAction.getSourcePanel(actionevent, "Board");
            if (v2cpanel instanceof V2CBoardTree) {
                ((V2CBoardTree)v2cpanel).updateTreeModel(false);
            }
        }

        public GetBoardList() {
            super(0);
        }
    }

    static class GoToBookMark extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            // Looked up with getGestureSourcePanel rather than getSourcePanel, under the
            // "ThreadView" key. Any panel that is not a V2CAbstractThreadPanel, or null, is
            // ignored.
            V2CPanel v2cpanel = V2CAction.getGestureSourcePanel(actionevent, "ThreadView");
            if (v2cpanel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)v2cpanel).goToBookMark();
            }
        }

        public GoToBookMark() {
            super(0);
            // GoToMark sets the same value, 16, on both maps.
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    static class GoToMark extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            // Same lookup and the same no-op rule as GoToBookMark. Only the method called on the
            // thread panel differs.
            V2CPanel v2cpanel = V2CAction.getGestureSourcePanel(actionevent, "ThreadView");
            if (v2cpanel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)v2cpanel).goToMark();
            }
        }

        public GoToMark() {
            super(0);
            // Same mask values as GoToBookMark.
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Passes true to OTWNR. The name-only entry "OpenThreadsWithNewResC" is registered just before
     * it, with its own createSeqNo() value.
     */
    static class OpenThreadsWithNewRes extends OTWNR {

        public OpenThreadsWithNewRes() {
            super(true);
        }
    }

}
