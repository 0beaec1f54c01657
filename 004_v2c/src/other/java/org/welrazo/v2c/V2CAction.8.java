/*
 * Groups the application's menu, key and gesture commands as small static nested action classes,
 * each extending V2CAbstractAction and doing its work in actionPerformed. Most of them hand off to
 * a static method elsewhere, such as a settings panel or a link opener. Others first look up the
 * invoking component with getInvoker or the source panel with getSourcePanel, and then dispatch on
 * its runtime type. MiscAction routes many commands by the event's action command string. The only
 * per-instance state is the pair of flags in OpenRSS, which its subclasses fix in their
 * constructors.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Serves only as the enclosing scope for the nested action classes below; it declares no fields or
 * methods of its own.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants{



	// 새 탭 설정...
	static class ToggleNewTabWithSimpleClick extends V2CAbstractAction{

		public ToggleNewTabWithSimpleClick(){
			super(2);
		}
		/**
		 * Copies the toggle control's state into the action, then pushes it to the class-wide
		 * setting of whichever history type invoked it. An invoker of any other type changes only
		 * the action's own selected state.
		 */
		public void actionPerformed(ActionEvent e){
			boolean sel = getButtonState(e.getSource());
			setSelected(sel);

			Component comp = getInvoker(e);
			// The setters are called on the classes, not on the cast instances, so the choice
			// covers every list history or every view history at once.
			if (comp instanceof V2CThreadListHistory){
				V2CThreadListHistory hc = (V2CThreadListHistory)comp;
				V2CThreadListHistory.setNewTabWithSimpleClick(sel);
			}
			else if (comp instanceof V2CThreadViewHistory){
				V2CThreadViewHistory hc = (V2CThreadViewHistory)comp;
				V2CThreadViewHistory.setNewTabWithSimpleClick(sel);
			}
		}
	}


	// 최신정보로 RSS 열기
	static class OpenRSS extends V2CAbstractAction{
		/**
		 * Both flags start false in the base class, and each subclass constructor sets one of
		 * them. This gives three variants: plain, new tab, and inside.
		 */
		boolean bNewTab;
		boolean bInside;

		public OpenRSS(){ super(0); }

		public void actionPerformed(ActionEvent e){
			V2CPanel pnl = getSourcePanel(e, "Board");

			// The entry list receives the inverse of bInside as its third argument. So OpenRSS
			// passes (false, false, true), OpenRSSInside passes (false, true, false) and
			// OpenRSSWithNewTab passes (true, false, true). The favorites panel always gets true
			// first, and a panel of any other type does nothing.
			if (pnl instanceof V2CRSSPanel)
				((V2CRSSPanel)pnl).openSelectedItem(this.bNewTab, this.bInside);
			else if (pnl instanceof V2CFavoritePanel)
				((V2CFavoritePanel)pnl).openSelectedItem(true, this.bNewTab, this.bInside);
			else if (pnl instanceof V2CRSSEntryList)
				((V2CRSSEntryList)pnl).openSelectedLink(this.bNewTab, this.bInside, !this.bInside);
		}
	}

	static class OpenRSSWithNewTab extends OpenRSS{
		/**
		 * The base constructor runs before the flag is set, so only bNewTab differs from a plain
		 * OpenRSS.
		 */
		public OpenRSSWithNewTab(){ super(); this.bNewTab = true; }
	}

	static class OpenRSSInside extends OpenRSS{
		public OpenRSSInside(){ super(); this.bInside = true; }
	}



	// 검색 입력 지점으로
	static class FocusTableSearch extends V2CAbstractAction{
		/**
		 * Besides the base setup, this sets the input map mask to 1, which constructors like About
		 * leave untouched.
		 */
		public FocusTableSearch(){ super(0); this.nInputMapMask = 1; }
		public void actionPerformed(ActionEvent e){
			// Asks for instance 1 with false as the second argument rather than always getting a
			// live bar. A null result, or a bar that is not showing, leaves focus where it is.
			V2CAbstractMiniSearch tableSearch = V2CAbstractMiniSearch.getInstance(1, false);
			if (tableSearch != null && tableSearch.isShowing())
				tableSearch.requestFocusToTextField();
		}
	}
	// 검색 입력 지점으로
	static class FocusDisplaySearch extends V2CAbstractAction{
		/**
		 * Differs from FocusTableSearch only in the instance number passed to getInstance.
		 */
		public FocusDisplaySearch(){ super(0); this.nInputMapMask = 1; }
		public void actionPerformed(ActionEvent e){
			V2CAbstractMiniSearch displaySearch = V2CAbstractMiniSearch.getInstance(2, false);
			if (displaySearch != null && displaySearch.isShowing())
				displaySearch.requestFocusToTextField();
		}
	}


	// About
	static class About extends V2CAbstractAction{
		public About(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CMain.showAboutDialog();
		}
	}
	// 새 기능...
	static class OpenReleaseNotes extends V2CAbstractAction{
		public OpenReleaseNotes(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CMain.openReleaseNotes(true);
		}
	}
	// 홈페이지 열기
	static class OpenV2CHP extends V2CAbstractAction{
		public OpenV2CHP(){ super(0); }
		public void actionPerformed(ActionEvent e){
			// Opens the base site address outside the application; OpenV2CManual appends "manual/"
			// to the same base.
			V2CMiscUtil.openLinkOutside(V2CApp.getV2CBaseURLString());
		}
	}
	// 버전 체크
	static class CheckV2CUpdate extends V2CAbstractAction{
		public CheckV2CUpdate(){ super(0); }
		public void actionPerformed(ActionEvent e){
			// Shows the update settings panel rather than checking for a new version directly.
			V2CUpdateSettingPanel.showPanel();
		}
	}
	// 매뉴얼
	static class OpenV2CManual extends V2CAbstractAction{
		public OpenV2CManual(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CMiscUtil.openLinkOutside(V2CApp.getV2CBaseURLString()+"manual/");
		}
	}




	// URL 열기
	static class OpenURLExt extends V2CAbstractAction{
		public OpenURLExt(){ super(0); }
		public void actionPerformed(ActionEvent e){
			// The action command carries the URL itself, so whoever fires this action must put the
			// address there.
			String url = e.getActionCommand();
			if (url == null || !(url.startsWith("http://") || url.startsWith("file:///")))
				return;
			V2CMiscUtil.openLinkOutside(url);
		}
	}


	// 메모리 비우기
	static class GC extends V2CAbstractAction{
		public GC(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CApp.doGC();
		}
	}


	// 그 밖에 아무거나...
	static class MiscAction extends V2CAbstractAction{
		public MiscAction(){ super(0); }
		public void actionPerformed(ActionEvent e){
			// A null command cannot match any name, and returning here keeps the equals and
			// indexOf calls below from running on null.
			String cmd = e.getActionCommand();
			if (cmd == null) return;

			// Both the source panel and the invoking component are fetched up front because
			// different branches below test one or the other.
			V2CPanel pnl = getSourcePanel(e);
			Component comp = getInvoker(e);

			// "접두어$명령" 형식이면 접두어에 맞는 대상에 명령을 넘긴다
			int idx = cmd.indexOf('$');
			// For example, "Favorite$Sort" has its dollar sign at index 8, giving prefix
			// "Favorite" and command "Sort". An unknown or empty prefix, or a target of the wrong
			// type, drops the command silently.
			if (idx >= 0){
				String prefix = cmd.substring(0, idx);
				cmd = cmd.substring(idx+1);

				if (prefix.equals("Tripper")){
					if (comp instanceof V2CTripper)
						((V2CTripper)comp).performAction(cmd);
				}
				else if (prefix.equals("Favorite")){
					if (comp instanceof V2CFavoritePanel)
						((V2CFavoritePanel)comp).performAction(cmd);
				}
				else if (prefix.equals("ReplayList")){
					if (pnl instanceof V2CThreadList)
						((V2CThreadList)pnl).performReplayAction(cmd);
				}

				// Prefixed commands always stop here, so they never reach the plain command chains
				// below, even when the remainder equals one of those names.
				return;
			}


			// 각 매뉴 별 처리 수행...
			// 스레드 열람창계열 메뉴...
			if (pnl instanceof V2CAbstractThreadPanel){
				V2CAbstractThreadPanel tp = (V2CAbstractThreadPanel)pnl;
				boolean match = true;

				if (cmd.equals("CopyThisMessage"))
					tp.copyThisMessage(false);
				else if (cmd.equals("CustomCopy"))
					tp.showCustomCopy();

				else if (cmd.equals("SetTLastWrite"))
					tp.setTLastWriteToThis();
				else if (cmd.equals("ClearTLastWrite"))
					tp.clearTLastWrite();

				else if (cmd.equals("CopyName"))
					tp.copyNMI(cmd);
				else if (cmd.equals("AddToNoName"))
					tp.addToNoName();
				else if (cmd.equals("DeleteNoName"))
					tp.deleteNoName();

				else if (cmd.equals("CopyMail"))
					tp.copyNMI(cmd);

				else if (cmd.equals("CopyID"))
					tp.copyNMI(cmd);
				else if (cmd.equals("DownloadLink"))
					tp.downloadLink();
				else if (cmd.equals("SetNGIDExt"))
					tp.setNGIDExt();
				else if (cmd.equals("SetNGIDExpires"))
					V2CNGWordMatrix.setNGIDExpires();


				else if (cmd.equals("AddToNGBe"))
					tp.setBeLabel(true);
				else if (cmd.equals("SetBeLabel"))
					tp.setBeLabel(false);

				else if (cmd.equals("CopyWithTitleAndURL"))
					tp.copyWithTitleAndURL();
				else if (cmd.equals("AddToKeyword"))
					tp.addSelTextToKeyword();

				else if (cmd.equals("SelTextDrawMarker"))
					tp.selTextDrawMarker();
				else if (cmd.equals("ChangeMarker"))
					tp.changeMarker();
				else if (cmd.equals("SelTextDeleteMarker"))
					tp.deleteMarker(true);
				else if (cmd.equals("DeleteMarker"))
					tp.deleteMarker(false);

				else if (cmd.equals("CreateThumbnailInSelText"))
					tp.createThumbnailInSelText();
				else if (cmd.equals("DeleteThumbnailInSelText"))
					tp.deleteThumbnailInSelText();


				else if (tp instanceof V2CThreadPanel){
					// Only the concrete thread panel type offers these four commands; for other
					// abstract thread panel subtypes they clear match and fall through.
					V2CThreadPanel thp = (V2CThreadPanel)tp;

					if (cmd.equals("FilterResWithLabel"))
						thp.filterResWithLabel();
					else if (cmd.equals("ShowRefCountRanking"))
						thp.showRefCountRanking();
					else if (cmd.equals("FilterResWithMarker"))
						thp.filterResWithMarker();
					else if (cmd.equals("ShowReplayController"))
						thp.showReplayController(false);
					else
						match = false;
				}
				else
					match = false;

				// Because ChangeMarker and DeleteMarker are handled above for thread panels, the
				// same names further down reach the text marker list only when the source panel is
				// not a thread panel.
				if (match) return;
			}

			// RSS 패널 메뉴...
			else if (pnl instanceof V2CRSSPanel){
				// RSS commands do not return after matching. Their names have no branch in the
				// general chain, so falling through there changes nothing.
				V2CRSSPanel rp = (V2CRSSPanel)pnl;
				if (cmd.equals("CreateNewRSS"))
					rp.createNewUserDefinedFeed();
				else if (cmd.equals("RenameRSS"))
					rp.renameRSS();
				else if (cmd.equals("DeleteRSS"))
					rp.deleteUserDefinedRSS();
			}

			// General commands, mostly static calls that ignore the panel. Branches that need a
			// target check the type of pnl or comp and do nothing when it does not match.
			if (cmd.equals("MoritapoLogin"))
				V2C2chBBS.moritapoLogin();

			else if (cmd.equals("CheckV2CFolderConsistency"))
				V2CLocalFileHandler.checkV2CFolderConsistency();

			else if (cmd.equals("ImportDatFile"))
				V2CThreadItem.importDatFile();
			else if (cmd.equals("ImportFromJane"))
				V2CJaneImporter.importFromJane();

			else if (cmd.equals("ListAllLogs"))
				V2CAllLogList.openAllLogs();

			else if (cmd.equals("ReloadResStyle"))
				V2CThreadPanel.notifyDefaultFontChanged();

			else if (cmd.equals("RememberWindowConf"))
				V2CMain.rememberWindowConf();
			else if (cmd.equals("RestoreWindowConf"))
				V2CMain.restoreWindowConf();
			else if (cmd.equals("SetAnimeTT"))
				V2CSKHAnimeProg.setAnimeTT();
			else if (cmd.equals("DeleteWindowConf"))
				V2CMain.deleteWindowConf();
			else if (cmd.equals("Tripper"))
				V2CMain.showTripperWindow();
			else if (cmd.equals("SearchV2CManual"))
				V2CMiscUtil.searchV2CManual();
			else if (cmd.equals("CopyBoardName")){
				// The three board copy commands act only when the invoker itself is a board
				// property panel, not merely when one is open.
				if (comp instanceof V2CBoardPropertyPanel)
					((V2CBoardPropertyPanel)comp).copyBoardName();
			}
			else if (cmd.equals("CopyBoardURL")){
				if (comp instanceof V2CBoardPropertyPanel)
					((V2CBoardPropertyPanel)comp).copyBoardURL();
			}
			else if (cmd.equals("CopyBoardNameAndURL")){
				if (comp instanceof V2CBoardPropertyPanel)
					((V2CBoardPropertyPanel)comp).copyBoardNameAndURL();
			}
			else if (cmd.equals("UnlockAllTabs")){
				// UnlockAllTabs acts on the invoking tabbed pane, while the four lock commands
				// after it always address the main table or display pane, whatever the invoker.
				if (comp instanceof V2CTabbedPane)
					((V2CTabbedPane)comp).unlockAllTabs();
			}
			else if (cmd.equals("LockAllTableTabs"))
				V2CMain.getTablePane().lockAllTabs();
			else if (cmd.equals("UnlockAllTableTabs"))
				V2CMain.getTablePane().unlockAllTabs();
			else if (cmd.equals("LockAllDisplayTabs"))
				V2CMain.getDisplayPane().lockAllTabs();
			else if (cmd.equals("UnlockAllDisplayTabs"))
				V2CMain.getDisplayPane().unlockAllTabs();
			else if (cmd.equals("ManualServerMove")){
				if (pnl instanceof V2CBoardTree)
					((V2CBoardTree)pnl).manualServerMove();
			}
			else if (cmd.equals("UnregisterDatOchi")){
				if (pnl instanceof V2CFavoritePanel)
					((V2CFavoritePanel)pnl).deleteDatOchi();
			}
			else if (cmd.equals("SortFavoriteFolder")){
				if (pnl instanceof V2CFavoritePanel)
					((V2CFavoritePanel)pnl).sortSelectedFolder();
			}
			else if (cmd.equals("SetImageSaveFolder"))
				V2CQuickImageSaveMenu.setFolders();
			else if (cmd.equals("CreateSelectedThumbnail")){
				if (pnl instanceof V2CImageCacheList)
					((V2CImageCacheList)pnl).createSelectedThumbnail();
			}
			else if (cmd.equals("DeleteSelectedThumbnail")){
				if (pnl instanceof V2CImageCacheList)
					((V2CImageCacheList)pnl).deleteSelectedThumbnail();
			}
			else if (cmd.equals("ListAllImageCache")){
				if (pnl instanceof V2CImageCacheList)
					((V2CImageCacheList)pnl).listAllImageCache();
			}
			else if (cmd.equals("ListTextMarker"))
				V2CTextMarkerList.listTextMarkers();
			else if (cmd.equals("ChangeMarker")){
				// Reached for a text marker list source; here the marker is changed through the
				// list's selection rather than at a text position.
				if (pnl instanceof V2CTextMarkerList)
					((V2CTextMarkerList)pnl).changeSelectedMarker();
			}
			else if (cmd.equals("DeleteMarker")){
				if (pnl instanceof V2CTextMarkerList)
					((V2CTextMarkerList)pnl).deleteSelectedMarkers();
			}
			else if (cmd.equals("AddSearchHistoryWithMark"))
				V2CSearchHistoryItem.addSearchHistoryWithMark(comp);
			else if (cmd.equals("DeleteSearchHistory"))
				V2CSearchHistoryItem.deleteSearchHistory(comp);
			else if (cmd.equals("DeleteNormalSearchHistory"))
				V2CSearchHistoryItem.deleteNormalSearchHistory();
			else if (cmd.equals("ConfigMouseClick"))
				V2CMouseClickManager.configMouseClick();
			else if (cmd.equals("SetResLabel"))
				V2CResLabel.setLabel();
			else if (cmd.equals("SetWebSearch"))
				V2CWebSearchEntry.setWebSearchEntry();
			else if (cmd.equals("TestSound"))
				V2CThreadList.playNewResSound();
			else if (cmd.equals("SetMail"))
				V2CSMTPUtil.setMail();
			else if (cmd.equals("TestMail"))
				V2CSMTPUtil.testMail();
			else if (cmd.equals("SetCitationMark"))
				V2CAbstractThreadPanel.setCitationMark();

			else if (cmd.equals("SetRefCountHighlight"))
				V2CCountHighlight.setRefCountHighlight();
			else if (cmd.equals("SetIDCountHighlight"))
				V2CCountHighlight.setIDCountHighlight();
			else if (cmd.equals("DetouchImagePopup")){
				// The image popup commands work only when the popup itself invoked the action.
				if (comp instanceof V2CImagePopup)
					((V2CImagePopup)comp).detouchImagePopup();
			}
			else if (cmd.equals("CloseImagePopup")){
				if (comp instanceof V2CImagePopup)
					((V2CImagePopup)comp).closePopupWindow();
			}

			else if (cmd.equals("BeBrdDefaultOn")){
				// BeBrdDefaultOn and BeBrdDefaultOff differ only in the boolean handed to
				// setBeBrdDefault.
				if (comp instanceof V2C2chNameAndMail)
					((V2C2chNameAndMail)comp).setBeBrdDefault(true);
			}
			else if (cmd.equals("BeBrdDefaultOff")){
				if (comp instanceof V2C2chNameAndMail)
					((V2C2chNameAndMail)comp).setBeBrdDefault(false);
			}

			else if (cmd.equals("PopupShortPhraseList")){
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).popupShortPhraseList(false, -50);
			}
			else if (cmd.equals("ConvertToNBSP")){
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).convertToNBSP();
			}
			else if (cmd.equals("URLEncodeA")){
				// The four URL-encode variants differ only in the charset name given to
				// encodeSelText: ASCII, UTF-8, MS932 or EUC-JP.
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).encodeSelText("ASCII");
			}
			else if (cmd.equals("URLEncodeU")){
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).encodeSelText("UTF-8");
			}
			else if (cmd.equals("URLEncodeS")){
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).encodeSelText("MS932");
			}
			else if (cmd.equals("URLEncodeE")){
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).encodeSelText("EUC-JP");
			}
			else if (cmd.equals("SetDefaultWritePanelHeight")){
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).setDefaultWritePanelHeight();
			}
			else if (cmd.equals("SetAutoPostLabel")){
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).setAutoPostLabel();
			}
			else if (cmd.equals("SetTabWidth")){
				if (pnl instanceof V2CWriteMessagePanel)
					((V2CWriteMessagePanel)pnl).setTabWidth();
			}
			else if (cmd.equals("SetNVIDPW")){
				// Passes false to setNVIDPW, and only for an invoking V2CNVPanel; a thread or
				// write panel source is ignored.
				if (comp instanceof V2CNVPanel)
					((V2CNVPanel)comp).setNVIDPW(false);
			}
			else if (cmd.equals("Test")){
			}
		}
	}

	// 툴바 버튼 이동
	static class MoveToolBarItemButton extends V2CAbstractAction{
		public MoveToolBarItemButton(){ super(0); }
		public void actionPerformed(ActionEvent e){
			// The action command names the move to make and is handed unchanged to the button.
			Component invoker = getInvoker(e);
			if (invoker instanceof V2CToolBarItemButton)
				((V2CToolBarItemButton)invoker).move(e.getActionCommand());
		}
	}

	// 속성
	static class ShowToolBarItemButtonProperty extends V2CAbstractAction{
		public ShowToolBarItemButtonProperty(){ super(0); }
		public void actionPerformed(ActionEvent e){
			Component invoker = getInvoker(e);
			// Property display and deletion both need a toolbar item button as invoker; a click on
			// the panel background does nothing.
			if (invoker instanceof V2CToolBarItemButton)
				((V2CToolBarItemButton)invoker).showProperty();
		}
	}

	// 삭제
	static class DeleteToolBarItemButton extends V2CAbstractAction{
		public DeleteToolBarItemButton(){ super(0); }
		public void actionPerformed(ActionEvent e){
			Component invoker = getInvoker(e);
			if (invoker instanceof V2CToolBarItemButton){
				((V2CToolBarItemButton)invoker).delete();
			}
		}
	}

	// 붙여넣기
	static class AddToolBarItemButton extends V2CAbstractAction{
		public AddToolBarItemButton(){ super(0); }
		public void actionPerformed(ActionEvent e){
			Component invoker = getInvoker(e);
			// Pasting works both on the button panel and on an existing button, so the invoker's
			// type picks which pasteButton runs.
			if (invoker instanceof V2CToolBarButtonPanel)
				((V2CToolBarButtonPanel)invoker).pasteButton();
			else if (invoker instanceof V2CToolBarItemButton)
				((V2CToolBarItemButton)invoker).pasteButton();
		}
	}

	// 종료

	static class Exit extends V2CAbstractAction{
		public Exit(){
			super(0);
			// Outside macOS the exit action gets both its input and gesture map masks set to 1. On
			// macOS it is instead marked to be skipped in menus and is disabled.
			if (!V2CApp.isMacintosh()){
				this.nInputMapMask = 1;
				this.nGestureMapMask = 1;
			}
			else{
				setMenuSkip(true);
				setEnabled(false);
			}
		}
		public void actionPerformed(ActionEvent e){
			V2CApp.quitApp();
		}
	}


	// 외부 명령 설정
	static class SetExtCommand extends V2CAbstractAction{
		public SetExtCommand(){ super(0); }
		public void actionPerformed(ActionEvent e){
			// The remaining actions only open a settings dialog or panel through a static call and
			// keep no state of their own.
			V2CExtCommand.setExtCommand();
		}
	}

	// 외부 브라우저 설정
	static class SetBrowserCommand extends V2CAbstractAction{
		public SetBrowserCommand(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CMiscUtil.setExternalBrowserCommand();
		}
	}


	// 네트워크
	static class SetNetwork extends V2CAbstractAction{
		public SetNetwork(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CProxySetting.showSettingPanel();
		}
	}



	// 색 설정
	static class SetColor extends V2CAbstractAction{
		public SetColor(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CColorSettingPanel.showPanel();
		}
	}

	// 툴바 설정
	static class SetToolBar extends V2CAbstractAction{
		public SetToolBar(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CToolBar.setToolBar();
		}
	}

	// 마우스 설정
	static class SetMouseOperation extends V2CAbstractAction{
		public SetMouseOperation(){ super(0); }
		public void actionPerformed(ActionEvent e){
			// Mouse operation settings open the gesture map's panel, and the keyboard settings
			// below open the input map's panel.
			V2CGestureMap.showSettingPanel();
		}
	}
	// 키보드 설정
	static class SetInputMap extends V2CAbstractAction{
		public SetInputMap(){ super(0); }
		public void actionPerformed(ActionEvent e){
			V2CInputMap.showSettingPanel();
		}
	}

	// 레스 스타일 설정
	static class SetResStyle extends V2CAbstractAction{
		public SetResStyle(){ super(0); }
		public void actionPerformed(ActionEvent e){
			// Res style settings are shown through V2CRectBG's setting panel.
			V2CRectBG.showSettingPanel();
		}
	}

}
