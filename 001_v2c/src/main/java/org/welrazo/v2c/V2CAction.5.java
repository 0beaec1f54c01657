package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Holds the action classes. It implements the input map and gesture map constant interfaces so
 * their constants can be used unqualified.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

	/**
	 * Handles the menu, key and gesture commands that have no action class of their own, chosen by
	 * the action command string. Commands are either "Tag$param", passed on to the tag's handler,
	 * or a plain name. Targets are resolved from the source panel or the invoker of the event, and
	 * a type mismatch means nothing happens.
	 */
	static class MiscAction extends V2CAbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			// A null command cannot be dispatched and is ignored.
			if (cmd == null) {
				return;
			}
			e.getSource();
			// Both targets are resolved once before dispatch. Some commands act on the source
			// panel and others on the invoker, so the two checks are not interchangeable.
			V2CPanel sourcePanel = getSourcePanel(e);
			Component invoker = getInvoker(e);

			// commands of the form "Tag$param"
			int separator = cmd.indexOf('$');
			// Only the first '$' splits the command. "Config$a$b" gives tag "Config" and param
			// "a$b", and a trailing '$' gives an empty param. A command with no '$' skips this
			// block and is matched as a whole name further down.
			if (separator >= 0) {
				String tag = cmd.substring(0, separator);
				String param = cmd.substring(separator + 1);
				if (tag.equals("Login")) {
					V2C2chBBS.performLoginAction(param);
				} else if (tag.equals("Config")) {
					performConfigAction(param, e);
				} else if (tag.equals("RldSF")) {
					V2CMain.reloadSettingFile(param);
				} else if (tag.equals("RldSysSc")) {
					// The param is a script name without extension: "RldSysSc$foo" reloads
					// "foo.js".
					V2CSystemScript.reload(param + ".js");
				} else if (tag.equals("RldLclDat")) {
					V2CThreadPanel.reloadLocalDat(param);
				} else if (tag.equals("ID")) {
					if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker)
								.performIDAction(param, e);
					}
				} else if (tag.equals("Twitter")) {
					V2CTwitterBBS.performAction(param,
							getSourcePanel(e));
				} else if (tag.equals("Tweet")) {
					if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker)
								.performTweetAction(param, e);
					}
				} else if (tag.equals("Help")) {
					V2CMain.performHelpAction(param);
				} else if (tag.equals("Favorite")) {
					if (invoker instanceof V2CFavoritePanel) {
						((V2CFavoritePanel) invoker).performAction(param);
					}
				} else if (tag.equals("TVC")) {
					V2CThreadViewPane pane = V2CMain.getDisplayPane();
					// The single thread view pane is found in one of three ways. The invoker may
					// be the pane itself. A menu bar uses the active pane. A panel is looked up to
					// find the pane that owns it. Any other invoker, or a panel with no owning
					// pane, ends the command.
					V2CSingleThreadViewPane stp = null;
					if (invoker instanceof V2CSingleThreadViewPane) {
						stp = (V2CSingleThreadViewPane) invoker;
					} else if (invoker instanceof JMenuBar) {
						stp = (V2CSingleThreadViewPane) pane
								.getActiveSinglePane();
					} else if (invoker instanceof JPanel) {
						stp = (V2CSingleThreadViewPane) pane.vTabbedPaneCenterPanel
								.getSourceSinglePane((JPanel) invoker);
						if (stp == null) {
							return;
						}
					} else {
						return;
					}
					pane.performColumnAction(stp, param);
				} else if (tag.equals("ImageViewer")) {
					if (invoker instanceof V2CImageViewer) {
						((V2CImageViewer) invoker).performAction(param);
					} else if (invoker instanceof V2CImageViewerPanel) {
						((V2CImageViewerPanel) invoker).performAction(param);
					}
				} else if (tag.equals("Tripper")) {
					if (invoker instanceof V2CTripper) {
						((V2CTripper) invoker).performAction(param);
					}
				} else if (tag.equals("CopyBoard")) {
					// Each kind of invoker exposes its board differently. A thread list pane only
					// has one when its selected panel is a board list. If no item is found,
					// nothing is copied.
					V2CBoardItem item = null;
					if (invoker instanceof V2CBoardTree) {
						item = ((V2CBoardTree) invoker).getSelectedBoardItem();
					} else if (invoker instanceof V2CBoardPropertyPanel) {
						item = ((V2CBoardPropertyPanel) invoker).getBoardItem();
					} else if (invoker instanceof V2CFavoritePanel) {
						item = ((V2CFavoritePanel) invoker)
								.getSelectedBoardItem();
					} else if (invoker instanceof V2CThreadList) {
						item = ((V2CThreadList) invoker).getSelectedBoard();
					} else if (invoker instanceof V2CSingleThreadListPane) {
						V2CPanel panel = ((V2CSingleThreadListPane) invoker)
								.getSelectedPanel();
						if (panel instanceof V2CBoardList) {
							item = ((V2CBoardList) panel).getBoardItem();
						}
					}
					if (item != null) {
						item.copy(param);
					}
				} else if (tag.equals("History")) {
					V2CHistory history = null;
					// The invoker may be a component inside the history view. getAncestorOfClass
					// walks up to the enclosing V2CHistory and returns null when there is none.
					if (invoker instanceof V2CHistory) {
						history = (V2CHistory) invoker;
					} else {
						history = (V2CHistory) SwingUtilities
								.getAncestorOfClass(V2CHistory.class, invoker);
					}
					if (history != null) {
						history.performHistoryAction(param);
					}
				} else if (tag.equals("OpenSelTextAsLink")) {
					if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker)
								.openSelTextAsLink(param);
					}
				} else if (tag.equals("ReplayList")) {
					// The thread list is passed as null when the source panel is something else,
					// so performReplayAction must accept null.
					V2CThreadList threadList = (sourcePanel instanceof V2CThreadList) ? ((V2CThreadList) sourcePanel)
							: null;
					V2CThreadList.performReplayAction(param, threadList);
				} else if (tag.equals("ResNote")) {
					// "List" is checked before the invoker type, so it works from any invoker. The
					// other params need a thread panel or a res note list.
					if (param.equals("List")) {
						V2CResNoteList.listResNotes(!isShiftDown(e));
					} else if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker).changeResNote(param);
					} else if (invoker instanceof V2CResNoteList) {
						((V2CResNoteList) invoker).performResNoteAction(param);
					}
				} else if (tag.equals("ResCheck")) {
					if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker).checkRes(param);
					}
				} else if (tag.equals("SlideShow")) {
					if (invoker instanceof V2CSlideShowPanel) {
						((V2CSlideShowPanel) invoker).performAction(param);
					}
				} else if (tag.equals("ColorSel")) {
					if (invoker instanceof V2CColorSelectButton) {
						((V2CColorSelectButton) invoker).performAction(param);
					}
				} else if (tag.equals("NM")) {
					if (invoker instanceof V2CNameAndMail) {
						((V2CNameAndMail) invoker).performEntryAction(param);
					}
				} else if (tag.equals("WMP")) {
					if (invoker instanceof V2CWriteMessagePanel) {
						((V2CWriteMessagePanel) invoker).performAction(param);
					}
				} else if (tag.equals("AutoImgDL")) {
					V2CLink.performAutoImgDLAction(param);
				} else if (tag.equals("KakoLogSoko")) {
					if (invoker instanceof V2CKakoLogWarehouse) {
						((V2CKakoLogWarehouse) invoker).performAction(param, e);
					}
				}

				// Every tagged command stops here, even when no tag matched or the invoker had the
				// wrong type. An unknown tag is silently ignored and is never tried against the
				// plain command names.
				return;
			}

			// Plain commands from a thread panel go first to the panel-specific handlers below.
			// Only a match there returns. Anything unmatched falls through to the general chain at
			// the end, which handles some thread-panel commands itself (SetMosaic, ProtectCache).
			// So adding a name to this list stops it reaching the general chain for thread panels.
			boolean requiresReturn = true;

			if (sourcePanel instanceof V2CAbstractThreadPanel) {
				V2CAbstractThreadPanel atp = (V2CAbstractThreadPanel) sourcePanel;
				if (cmd.equals("CopyVisibleRes")) {
					atp.copyVisibleRes();
				} else if (cmd.equals("CopyResSource")) {
					atp.copyResSource();
				} else if (cmd.equals("CopyInRegForm")) {
					atp.copyInRegForm();
				} else if (cmd.equals("PostBoo2008")) {
					atp.postBoo2008();
				} else if (cmd.equals("CustomCopy")) {
					atp.showCustomCopy();
				} else if (cmd.equals("ScrapToLocalThread")) {
					atp.scrapToLocalThread(false);
				} else if (cmd.equals("ScrapToLocalThreadU")) {
					atp.scrapToLocalThread(true);
				} else if (cmd.equals("SetTLastWrite")) {
					atp.setTLastWriteToThis();
				} else if (cmd.equals("ClearTLastWrite")) {
					atp.clearTLastWrite();
				} else if (cmd.equals("CopyUserName")) {
					// The command name itself is passed on, so copyNMIB picks the field to copy
					// from it. The same applies to CopyName, CopyMail, CopyID and CopyBeID.
					atp.copyNMIB(cmd);
				} else if (cmd.equals("CopyName")) {
					atp.copyNMIB(cmd);
				} else if (cmd.equals("AddToNoName")) {
					atp.addToNoName();
				} else if (cmd.equals("DeleteNoName")) {
					atp.deleteNoName();
				} else if (cmd.equals("ShowNGReason")) {
					atp.showNGReason();
				} else if (cmd.equals("CopyMail")) {
					atp.copyNMIB(cmd);
				} else if (cmd.equals("CopyID")) {
					atp.copyNMIB(cmd);
				} else if (cmd.equals("CopyBeID")) {
					atp.copyNMIB(cmd);
				} else if (cmd.equals("AddBeToLogSearch")) {
					atp.addToLogSearch(true);
				} else if (cmd.equals("DownloadLink")) {
					atp.downloadLink();
				} else if (cmd.equals("ImportImageAsCache")) {
					atp.importImage();
				} else if (cmd.equals("SetNGIDExt")) {
					atp.setNGIDExt();
				} else if (cmd.equals("AddToNGBe")) {
					atp.setBeLabel(true);
				} else if (cmd.equals("SetBeLabel")) {
					atp.setBeLabel(false);
				} else if (cmd.equals("CopyWithTitleAndURL")) {
					atp.copyWithTitleAndURL();
				} else if (cmd.equals("DeleteBeIcon")) {
					atp.deleteBeIcon();
				} else if (cmd.equals("AddToNGFilesTxt")) {
					atp.addToNGFilesTxt(true);
				} else if (cmd.equals("RemoveFromNGFilesTxt")) {
					atp.addToNGFilesTxt(false);
				} else if (cmd.equals("AddToKeyword")) {
					atp.addSelTextToKeyword();
				} else if (cmd.equals("AddToShortPhrase")) {
					atp.addSelTextToShortPhrase();
				} else if (cmd.equals("SelTextDrawMarker")) {
					atp.selTextDrawMarker();
				} else if (cmd.equals("ChangeMarker")) {
					atp.changeMarker();
				} else if (cmd.equals("SelTextDeleteMarker")) {
					atp.deleteMarker(true);
				} else if (cmd.equals("DeleteMarker")) {
					atp.deleteMarker(false);
				} else if (cmd.equals("CreateAllThumbnails")) {
					atp.createAllThumbnails();
				} else if (cmd.equals("CreateThumbnailInSelText")) {
					atp.createThumbnailInSelText();
				} else if (cmd.equals("HideThumbnailInSelText")) {
					atp.deleteThumbnailInSelText(false);
				} else if (cmd.equals("DeleteThumbnailInSelText")) {
					atp.deleteThumbnailInSelText(true);
				} else if (cmd.equals("CopyImageCachePath")) {
					atp.copyImageCachePath();
				} else if (cmd.equals("OpenBTS")) {
					atp.openBTInSelText();
				} else if (sourcePanel instanceof V2CThreadPanel) {
					V2CThreadPanel tp = (V2CThreadPanel) sourcePanel;
					if (cmd.equals("FilterRefRes")) {
						tp.filterRefRes();
					} else if (cmd.equals("FilterResWithResNote")) {
						tp.filterResWithResNote();
					} else if (cmd.equals("FilterResWithMarker")) {
						tp.filterResWithMarker();
					} else if (cmd.equals("ShowFilterDialog")) {
						tp.showFilterDialog();
					} else if (cmd.equals("ShowReplayController")) {
						tp.showReplayController(false);
					} else if (cmd.equals("ToNormalMode")) {
						tp.toNormalMode();
					} else if (cmd.equals("ReplaceLocalRes")) {
						tp.replaceMessage();
					} else if (cmd.equals("MoveLastLocalRes")) {
						tp.moveLastRes();
					} else if (cmd.equals("ChangeLocalThreadTitle")) {
						tp.changeLocalThreadTitle();
					} else {
						requiresReturn = false;
					}
				} else {
					requiresReturn = false;
				}
				if (requiresReturn) {
					return;
				}
			} else if (sourcePanel instanceof V2CRSSPanel) {
				V2CRSSPanel rp = (V2CRSSPanel) sourcePanel;
				if (cmd.equals("CreateNewRSS")) {
					rp.createNewUserDefinedFeed();
				} else if (cmd.equals("RenameRSS")) {
					rp.renameRSS();
				} else if (cmd.equals("DeleteRSS")) {
					rp.deleteUserDefinedRSS();
				}
			}

			// General commands, reached for any source panel except when a thread panel handled
			// the command above. Most of them check the invoker or source panel type themselves
			// and do nothing on a mismatch.
			if (cmd.equals("SetPostViaP2")) {
				V2C2chBBS.setPostViaP2();
			} else if (cmd.equals("DNPC2")) {
				V2CNinjaUtil.discardNinpoCho(false);
			} else if (cmd.equals("DNPCB")) {
				V2CNinjaUtil.discardNinpoCho(true);
			} else if (cmd.equals("DNPCP")) {
				V2C2chBBS.clearP2BBSCookie();
			} else if (cmd.equals("GetThreadWithMoritapo")) {
				V2CAbstractThreadPanel.getThreadWithMoritapo();
			} else if (cmd.equals("ListClosedThreads")) {
				V2CClosedThreadPanel.showList();
			} else if (cmd.equals("ReopenDeletedThread")) {
				V2CDeletedThread.showList();
			} else if (cmd.equals("CheckV2CUpdate")) {
				V2CUpdateSP.showPanel();
			} else if (cmd.equals("CheckLogFolderConsistency")) {
				// Outside the board tree there is no selection to limit the check, and null is
				// passed instead.
				if (sourcePanel instanceof V2CBoardTree) {
					((V2CBoardTree) sourcePanel).checkConsistencyInSelectedItem();
				} else {
					V2CConsistencyChecker.check(null);
				}
			} else if (cmd.equals("CheckV2CFolderConsistency")) {
				V2CLink.checkImageFolder();
			} else if (cmd.equals("DeleteUnusedTwitterIcons")) {
				V2CThreadPanel.deleteUnusedTwitterUserIcons();
			} else if (cmd.equals("ImportDatFile")) {
				V2CThreadItem.importDatFile();
			} else if (cmd.equals("ImportFromJane")) {
				V2CJaneImporter.importFromJane();
			} else if (cmd.equals("ImportJaneSkin")) {
				V2CJaneSkinImporter.importSkin();
			} else if (cmd.equals("RestoreBackup")) {
				V2CRestoreBackupSP.selectBackup();
			} else if (cmd.equals("OpenThreadTabList")) {
				V2CThreadTabList.openThreadTabList(false, !isShiftDown(e),
						false);
			} else if (cmd.equals("ListAllLogs")) {
				V2CAllLogList.openAllLogs(!isShiftDown(e));
			} else if (cmd.equals("ShowKakoLogWarehouse")) {
				V2CKakoLogWarehouse.showKakoLogWarehouse(invoker);
			} else if (cmd.equals("ReloadResStyle")) {
				V2CThreadPanel.reloadThreadStyle();
			} else if (cmd.equals("ShowResStyleCP")) {
				V2CThreadStyleCP.showController();
			} else if (cmd.equals("RememberWindowConf")) {
				V2CMain.rememberWindowConf();
			} else if (cmd.equals("RestoreWindowConf")) {
				V2CMain.restoreWindowConf();
			} else if (cmd.equals("ShowNetworkLog")) {
				V2CLogger.showLog();
			} else if (cmd.equals("ShowTUSConsole")) {
				V2CTwitterUSConsole.showConsole();
			} else if (cmd.equals("ShowScriptConsole")) {
				V2CScriptConsole.showConsole();
			} else if (cmd.equals("ShowLastError")) {
				V2CMain.showLastError();
			} else if (cmd.equals("GC")) {
				V2CApp.doGC();
			} else if (cmd.equals("ShowMI")) {
				V2CMemorySettingInfo.showInitialInfo(false);
			} else if (cmd.equals("DeleteWindowConf")) {
				V2CMain.deleteWindowConf();
			} else if (cmd.equals("PasteAndGo")) {
				if (invoker instanceof V2CAddressBar) {
					((V2CAddressBar) invoker).pasteAndGo(e);
				}
			} else if (cmd.equals("AddressBarOpenWithCurrentTab")) {
				if (invoker instanceof V2CAddressBar) {
					((V2CAddressBar) invoker).openWithCurrentTab();
				}
			} else if (cmd.equals("OpenLinkAsBoard")) {
				if (invoker instanceof V2CAddressBar) {
					((V2CAddressBar) invoker).openLinkAsBoard();
				}
			} else if (cmd.equals("NewURLButton")) {
				if (invoker instanceof V2CToolBarButtonPanel) {
					((V2CToolBarButtonPanel) invoker).newURLButton(null);
				} else if (invoker instanceof V2CToolBarItemButton) {
					((V2CToolBarItemButton) invoker).newURLButton();
				}
			} else if (cmd.equals("NewCMDButton")) {
				if (invoker instanceof V2CToolBarButtonPanel) {
					((V2CToolBarButtonPanel) invoker).newCMDButton(null);
				} else if (invoker instanceof V2CToolBarItemButton) {
					((V2CToolBarItemButton) invoker).newCMDButton();
				}
			} else if (cmd.equals("StartAutoWebSearch")) {
				if (invoker instanceof V2CToolBarItemButton) {
					V2CToolBarButtonPanel
							.startAutoWebSearch((V2CToolBarItemButton) invoker);
				}
			} else if (cmd.equals("SetBoardColor")) {
				// The board comes from getBoardItem rather than from the invoker type. A null item
				// means there is no board to colour.
				V2CBoardItem item = getBoardItem(e);
				if (item != null) {
					item.setColor();
				}
			} else if (cmd.equals("SetBBSMenuURL")) {
				if (invoker instanceof V2CBoardTree) {
					((V2CBoardTree) invoker).getBBS().setBBSMenuURL();
				}
			} else if (cmd.equals("SetBBSMenuLabel")) {
				if (invoker instanceof V2CBoardTree) {
					((V2CBoardTree) invoker).getBBS().setLabel();
				}
			} else if (cmd.equals("CreateLocalBoard")) {
				if (invoker instanceof V2CUserDefinedBoardTree) {
					((V2CUserDefinedBoardTree) invoker).createNewLocalBoard();
				}
			} else if (cmd.equals("RegAllUnRegBrd")) {
				if (invoker instanceof V2CUserDefinedBoardTree) {
					((V2CUserDefinedBoardTree) invoker).regAllUnRegBrd();
				}
			} else if (cmd.equals("HideUnselectedThread")) {
				if (invoker instanceof V2CThreadList) {
					((V2CThreadList) invoker).hideUnselectedThread();
				}
			} else if (cmd.equals("SetDatOchi")) {
				if (invoker instanceof V2CThreadList) {
					((V2CThreadList) invoker).setDatOchi(true);
				}
			} else if (cmd.equals("ResetDatOchi")) {
				if (invoker instanceof V2CThreadList) {
					((V2CThreadList) invoker).setDatOchi(false);
				}
			} else if (cmd.equals("Tripper")) {
				V2CMain.showTripperWindow();
			} else if (cmd.equals("CloseDatOchiTabs")) {
				V2CMain.getDisplayPane().closeDatOchiTabs(false);
			} else if (cmd.equals("CloseFinishedTabs")) {
				V2CMain.getDisplayPane().closeDatOchiTabs(true);
			} else if (cmd.equals("LockAllTableTabs")) {
				V2CMain.getTablePane().lockAllTabs();
			} else if (cmd.equals("UnlockAllTableTabs")) {
				V2CMain.getTablePane().unlockAllTabs();
			} else if (cmd.equals("LockAllDisplayTabs")) {
				V2CMain.getDisplayPane().lockAllTabs();
			} else if (cmd.equals("UnlockAllDisplayTabs")) {
				V2CMain.getDisplayPane().unlockAllTabs();
			} else if (cmd.equals("SetTabTitle")) {
				if (invoker instanceof V2CSingleThreadListPane) {
					((V2CSingleThreadListPane) invoker).setTabTitle();
				} else if (invoker instanceof V2CSingleThreadViewPane) {
					((V2CSingleThreadViewPane) invoker).setTabTitle();
				}
			} else if (cmd.equals("ManualServerMove")) {
				if (sourcePanel instanceof V2CBoardTree) {
					((V2CBoardTree) sourcePanel).manualServerMove();
				}
			} else if (cmd.equals("UnregisterDatOchi")) {
				if (sourcePanel instanceof V2CFavoritePanel) {
					((V2CFavoritePanel) sourcePanel).deleteDatOchi();
				}
			} else if (cmd.equals("ListNGFiles")) {
				V2CNGFileItem.showList();
			} else if (cmd.equals("SetNGURL")) {
				V2CNGUrlSP.showSettingDialog();
			} else if (cmd.equals("SetImageSaveFolder")) {
				V2CImageSaveDirSP.showSP();
			} else if (cmd.equals("SetQuickImageSaveMenu")) {
				V2CQuickImageSaveMenu.setFolders();
			} else if (cmd.equals("CreateSelectedThumbnail")) {
				if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel)
							.createSelectedThumbnail();
				}
			} else if (cmd.equals("HideSelectedThumbnail")) {
				if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel)
							.deleteSelectedThumbnail(false);
				}
			} else if (cmd.equals("DeleteSelectedThumbnail")) {
				if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel)
							.deleteSelectedThumbnail(true);
				}
			} else if (cmd.equals("ListAllImageCache")) {
				if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).listAllImageCache();
				}
			} else if (cmd.equals("ListTextMarker")) {
				V2CTextMarkerList.listTextMarkers(!isShiftDown(e));
			} else if (cmd.equals("ChangeMarker")) {
				if (sourcePanel instanceof V2CTextMarkerList) {
					((V2CTextMarkerList) sourcePanel).changeSelectedMarker();
				}
			} else if (cmd.equals("DeleteMarker")) {
				if (sourcePanel instanceof V2CTextMarkerList) {
					((V2CTextMarkerList) sourcePanel).deleteSelectedMarkers();
				}
			} else if (cmd.equals("AddSearchHistoryWithMark")) {
				V2CSearchHistoryItem.addSearchHistoryWithMark(invoker);
			} else if (cmd.equals("DeleteSearchHistory")) {
				V2CSearchHistoryItem.deleteSearchHistory(invoker);
			} else if (cmd.equals("DeleteNormalSearchHistory")) {
				V2CSearchHistoryItem.deleteNormalSearchHistory();
			} else if (cmd.equals("SetThreadSpeedHighlight")) {
				V2CCountHighlight.setThreadSpeedHighlight();
			} else if (cmd.equals("SetRefCountHighlight")) {
				V2CCountHighlight.setRefCountHighlight();
			} else if (cmd.equals("SetIDCountHighlight")) {
				V2CCountHighlight.setIDCountHighlight();
			} else if (cmd.equals("SetMosaic")) {
				// A thread panel reaches this point because SetMosaic is not in its own list
				// above. It applies the change to the selected text, while an image cache list
				// applies it to its selection.
				if (sourcePanel instanceof V2CAbstractThreadPanel) {
					((V2CAbstractThreadPanel) sourcePanel)
							.setMosaicInSelText(true);
				} else if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).setMosaic(true);
				}
			} else if (cmd.equals("UnsetMosaic")) {
				if (sourcePanel instanceof V2CAbstractThreadPanel) {
					((V2CAbstractThreadPanel) sourcePanel)
							.setMosaicInSelText(false);
				} else if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).setMosaic(false);
				}
			} else if (cmd.equals("ProtectCache")) {
				// The source panel is checked before the invoker. An image viewer invoker is used
				// only when the source panel is neither a thread panel nor an image cache list.
				if (sourcePanel instanceof V2CAbstractThreadPanel) {
					((V2CAbstractThreadPanel) sourcePanel)
							.setProtectCacheInSelText(true);
				} else if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).setProtectCache(true);
				} else if (invoker instanceof V2CImageViewer) {
					((V2CImageViewer) invoker).setProtectCache(true);
				}
			} else if (cmd.equals("UnprotectCache")) {
				if (sourcePanel instanceof V2CAbstractThreadPanel) {
					((V2CAbstractThreadPanel) sourcePanel)
							.setProtectCacheInSelText(false);
				} else if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).setProtectCache(false);
				} else if (invoker instanceof V2CImageViewer) {
					((V2CImageViewer) invoker).setProtectCache(false);
				}
			} else if (cmd.equals("BeBrdDefaultOn")) {
				if (invoker instanceof V2C2chNameAndMail) {
					((V2C2chNameAndMail) invoker).setBeBrdDefault(true);
				}
			} else if (cmd.equals("BeBrdDefaultOff")) {
				if (invoker instanceof V2C2chNameAndMail) {
					((V2C2chNameAndMail) invoker).setBeBrdDefault(false);
				}
			} else if (cmd.equals("ConvertToNBSP")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).convertToNBSP();
				}
			} else if (cmd.equals("SURL")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).shortenURL();
				}
			} else if (cmd.equals("URLEncodeA")) {
				// The suffix picks the charset: A is ASCII, U is UTF-8, S is MS932 and E is
				// EUC-JP.
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).encodeSelText("ASCII");
				}
			} else if (cmd.equals("URLEncodeU")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).encodeSelText("UTF-8");
				}
			} else if (cmd.equals("URLEncodeS")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).encodeSelText("MS932");
				}
			} else if (cmd.equals("URLEncodeE")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).encodeSelText("EUC-JP");
				}
			} else if (cmd.equals("AddToShortPhraseW")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel)
							.addSelTextToShortPhrase();
				}
			} else if (cmd.equals("SetDefaultWritePanelHeight")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel)
							.setDefaultWritePanelHeight();
				}
			} else if (cmd.equals("ExportKHE")) {
				if (invoker instanceof V2CKeywordPanel) {
					((V2CKeywordPanel) invoker).exportSelectedEntry();
				}
			} else if (cmd.equals("SetNVIDPW")) {
				if (invoker instanceof V2CNVPanel) {
					((V2CNVPanel) invoker).setNVIDPW(false);
				}
			} else if (cmd.equals("Test")) {
			}
		}
	}

}
