package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

public class V2CMain extends JFrame implements ClipboardOwner, Runnable,
		ComponentListener, PropertyChangeListener {
	static int nMaxRelSeqNum;
	static V2CProperty v2cUserProperty;
	static V2CCenterPanel vCenterPanel;
	static V2CBoardTreePane vtpTreePane;
	static V2CThreadListPane vtpTablePane;
	static V2CThreadViewPane vtpDisplayPane;
	static boolean b2PaneMode;
	static boolean bTablePaneShown;
	static JComponent jcMainComponent;
	static boolean bShowTreePane = true;
	static boolean bTablePaneHSpan;
	static boolean bTreePaneRight;
	static boolean bTablePaneBottom;
	static boolean bTreePaneInWindow;
	static JFrame jfTreePane;
	static boolean bRightVerticalSplit;
	static V2CSplitPane vspMain;
	static V2CSplitPane vspRight;
	static int nMainDividerLocation;
	static int nRightDividerLocation;
	static int nRightHorizontalDividerLocation;
	static Rectangle rBounds;
	int nRunPhase;

	static void restoreOpenDisplayTabs() {
		String sOpenTabs;
		sOpenTabs = v2cUserProperty.get("DisplayPane.OpenTabs");
		if (sOpenTabs != null && sOpenTabs.length() != 0) {
			// Each entry is "<kind><flags>:<body>"; 'T' opens a thread tab,
			// 'S' moves on to the next display pane.
			String[] asOpenTabs = V2CMiscUtil.split(sOpenTabs, ',', false);
			int nSelectedTabIndex = -1;
			int ns = 0;
			int nSelectedPaneIndex = 0;
			int nTabIndex = 0;
			for (int nh = 0; nh < asOpenTabs.length; ++nh) {
				String sTabSpec = asOpenTabs[nh];
				int ni = sTabSpec.indexOf(':');
				// Skips entries with no colon or an empty kind.
				if (ni <= 0) {
					continue;
				}
				// Flag characters between the kind and the colon: 'l' locks the tab and 's' marks
				// it, or the following pane, as selected.
				String sMode = sTabSpec.substring(1, ni);
				String sTabSpecBody = sTabSpec.substring(ni + 1);
				char chTabSpecId = sTabSpec.charAt(0);
				try {
					if (chTabSpecId == 'T') {
						final int nj = sTabSpecBody.lastIndexOf('/');
						if (nj >= 0) {
							// The board URL keeps its trailing slash, and the text after the last
							// slash is the thread number.
							String sBoardUrl = sTabSpecBody.substring(0, nj + 1);
							String sThreadNo = sTabSpecBody.substring(nj + 1);
							V2CThreadItem vThreadItem = V2CThreadItem
									.getThreadItem(sBoardUrl, sThreadNo);
							// An unknown thread is recreated from its board. The entry is dropped
							// if the board is unknown too.
							if (vThreadItem == null) {
								V2CBoardItem vBoardItem = V2CBoardItem
										.getBoardItem(sBoardUrl);
								if (vBoardItem == null) {
									continue;
								}
								vThreadItem = new V2CThreadItem(sThreadNo,
										vBoardItem, sBoardUrl);
								vThreadItem.registerLocalThreadStatus();
							}
							V2CThreadOpenRequest vThreadOpenRequest = new V2CThreadOpenRequest();
							vThreadOpenRequest.setPaneIndex(ns);
							if (sMode.indexOf('l') >= 0) {
								vThreadOpenRequest.setTabLock(true);
							}
							V2CThreadPanel.openWithoutLoading(vThreadItem,
									true, vThreadOpenRequest);
							if (sMode.indexOf('s', 0) >= 0) {
								nSelectedTabIndex = nTabIndex;
							}
							++nTabIndex;
						}
					} else if (chTabSpecId == 'S') {
						// The selected tab of the pane just finished is applied before moving to
						// the next pane. The last pane is flushed after the loop.
						if (nSelectedTabIndex >= 0) {
							vtpDisplayPane.setInitialSelectedIndex(
									nSelectedTabIndex, ns);
							nSelectedTabIndex = -1;
						}
						ns++;
						if (sMode.indexOf('s', 0) >= 0) {
							// ns is already incremented, so the 's' flag on a separator selects
							// the pane that follows it. Pane 0 is selected by default.
							nSelectedPaneIndex = ns;
						}
						nTabIndex = 0;
					}
				} catch (Exception vme) {
					vme.printStackTrace();
				}
			}
			if (nSelectedTabIndex >= 0) {
				vtpDisplayPane.setInitialSelectedIndex(nSelectedTabIndex, ns);
			}
			vtpDisplayPane.setInitialSelectedSinglePane(nSelectedPaneIndex);
			return;
		}
	}

	static void openReleaseNotes(boolean bOpenForcibly) {
		boolean bMacintosh = V2CApp.isMacintosh();
		V2CProperty vUserProperty = V2CApp.getUserProperty();
		int nCurrentRelSeqNum = V2CReleaseInfo.getReleaseSequenceNumber();
		int nFromRelSeqNum = 575;
		if (!bOpenForcibly) {
			final int nLastRelSeqNum = V2CApp.getLastRelSeqNum();
			int nMaxRelSeqNum = V2CMain.nMaxRelSeqNum;
			// The first run with an unset maximum seeds it from the last run's sequence number.
			if (nMaxRelSeqNum == 0 && nLastRelSeqNum > 0) {
				nMaxRelSeqNum = nLastRelSeqNum;
				vUserProperty.putInt("Main.MaxRelSeqNum", nMaxRelSeqNum);
			}
			if (nMaxRelSeqNum >= nCurrentRelSeqNum) {
				return;
			}
			// The new maximum is stored before anything is shown, so the notes appear only once
			// per release. When there was no earlier run the notes are skipped entirely.
			vUserProperty.putInt("Main.MaxRelSeqNum", nCurrentRelSeqNum);
			if (nLastRelSeqNum <= 0) {
				return;
			}
			nFromRelSeqNum = nMaxRelSeqNum;
		}
		StringBuffer sbAggregatedNotesBuf = new StringBuffer(
				"<html><head><title>V2C Release Notes</title>" + "<base href=\""
						+ V2CApp.getV2CBaseURLString() + "\"></head><body>");
		appendRelNotes(String.valueOf(nCurrentRelSeqNum), sbAggregatedNotesBuf);
		appendRelNotes("knownbug", sbAggregatedNotesBuf);
		// Collects notes from the current release down to, but not including, the start number. A
		// missing file is skipped and a read error stops the loop.
		for (int ni = nCurrentRelSeqNum - 1; ni > nFromRelSeqNum; --ni) {
			if (!appendRelNotes(String.valueOf(ni), sbAggregatedNotesBuf)) {
				break;
			}
		}
		sbAggregatedNotesBuf.append("</body></html>");
		if (bMacintosh) {
			// Offset 12 is just after "<html><head>", so the charset meta tag comes first inside
			// head. This is needed because the file is saved as UTF-8 and opened in a browser.
			sbAggregatedNotesBuf.insert(12,
					"<meta http-equiv=\"Content-Type\" "
							+ "content=\"text/html; charset=UTF-8\">");
			File vRelNotesFile = V2CLocalFileHandler.getTempFile("relnotes.html");
			if (V2CLocalFileHandler.saveToFile(vRelNotesFile,
					sbAggregatedNotesBuf.toString(), "UTF-8")) {
				try {
					V2CMiscUtil.openLinkWithWebBrowserLater(vRelNotesFile
							.toURI().toURL().toString(), true,
							bOpenForcibly || !V2CLocalFileHandler
									.isLockFileAlreadyExists(), true);
				} catch (MalformedURLException vme) {
					return;
				}
			}
		} else {
			V2CTextPanel.openHTMLTab(sbAggregatedNotesBuf.toString(), "リリースノート");
			showDisplayPane(false);
		}
	}

	/**
	 * Appends one release's notes from the jar as MS932, joining its lines without separators and
	 * ending with a single newline. Returns false only on a read error. An absent file returns
	 * true so the caller keeps going.
	 */
	private static boolean appendRelNotes(String sRelSeq,
			StringBuffer sbAggregatedNotesBuf) {
		BufferedReader vrReader = V2CLocalFileHandler.getJarFileReader(
				"org/welrazo/v2c/relnotes/" + sRelSeq + ".html", "MS932");
		if (vrReader == null) {
			return true;
		}
		try {
			for (String sLine; (sLine = vrReader.readLine()) != null;) {
				sbAggregatedNotesBuf.append(sLine);
			}
			sbAggregatedNotesBuf.append('\n');
		} catch (IOException vie) {
			System.out.println(vie.getMessage());
			return false;
		} finally {
			V2CLocalFileHandler.closeReader(vrReader);
		}
		return true;
	}

	private static void removeSplitPaneComponents(JSplitPane vspTarget) {
		Component[] aspTablePaneComponents = vspTarget.getComponents();
		if (aspTablePaneComponents != null) {
			for (int ni = 0; ni < aspTablePaneComponents.length; ++ni) {
				Component vTargetComponent = aspTablePaneComponents[ni];
				// Only pane and split-pane children are removed. Other children such as the
				// divider stay in place.
				if (vTargetComponent instanceof V2CTabbedPane
						|| vTargetComponent instanceof JSplitPane) {
					vspTarget.remove(vTargetComponent);
				}
			}
		}
	}

	void restorePaneConfig(final boolean b2Pane, final boolean bShowTree,
			final boolean bRightVerticalSplit, final boolean bTableShown,
			final boolean bTableHSpan, final boolean bTreeRight,
			final boolean bTableBottom) {
		restorePaneConfig(b2Pane, bShowTree, bRightVerticalSplit, bTableShown,
				bTableHSpan, bTreeRight, bTableBottom, 0, 0, 0, false);
	}

	void restorePaneConfig(final boolean b2Pane, final boolean bShowTree,
			final boolean bRightVerticalSplit, final boolean bTableShown,
			final boolean bTableHSpan, final boolean bTreeRight,
			final boolean bTableBottom, final boolean bForceRestore) {
		restorePaneConfig(b2Pane, bShowTree, bRightVerticalSplit, bTableShown,
				bTableHSpan, bTreeRight, bTableBottom, 0, 0, 0, bForceRestore);
	}

	/**
	 * Rebuilds the main layout from the given flags. Before nRunPhase leaves 0 only a forced call
	 * does anything. Zero divider positions mean "keep the remembered or default location".
	 */
	void restorePaneConfig(final boolean bNew2PaneMode,
			final boolean bNewShowTreePane,
			final boolean bNewRightVerticalSplit,
			final boolean bNewTablePaneShown, final boolean bNewTablePaneHSpan,
			final boolean bNewTreePaneRight,
			final boolean bNewTablePaneBottom, final int nMainDividerPos,
			final int nRightDividerPos, final int nRightHorizontalDividerPos,
			final boolean bForceRestore) {
		if (!bForceRestore && nRunPhase == 0) {
			return;
		}
		// Remembers the current divider positions before the layout is torn down, so switching
		// layouts and back keeps them. Vertical and horizontal right splits are stored separately
		// because they measure height and width.
		if (!bForceRestore) {
			if (bShowTreePane) {
				V2CTree.clearObscuredTitlePopup();
				int nCurrentMainDividerLocation = getMainDividerLocation();
				if (nCurrentMainDividerLocation >= 0) {
					nMainDividerLocation = nCurrentMainDividerLocation;
				}
			}
			int nCurrentRightDividerLocation = getRightDividerLocation();
			if (nCurrentRightDividerLocation >= 0) {
				if (bRightVerticalSplit) {
					nRightDividerLocation = nCurrentRightDividerLocation;
				} else {
					nRightHorizontalDividerLocation = nCurrentRightDividerLocation;
				}
			}
		}
		vtpTreePane.closeChildPopups();
		vtpTablePane.closeChildPopups();
		vtpDisplayPane.closeChildPopups();
		// Skips the rebuild when nothing that affects the component tree changed. Table visibility
		// matters only in 2-pane mode, orientation and bottom placement only in 3-pane mode,
		// horizontal span only in 3-pane mode with a vertical split and a visible tree, and tree
		// side only when the tree is shown.
		if (!bForceRestore && bNew2PaneMode == b2PaneMode
				&& bNewShowTreePane == bShowTreePane
				&& (bNew2PaneMode ? bNewTablePaneShown == bTablePaneShown
						: bNewRightVerticalSplit == bRightVerticalSplit)
				&& (bNew2PaneMode || !bNewShowTreePane
						|| !bNewRightVerticalSplit || bNewTablePaneHSpan == bTablePaneHSpan)
				&& (!bNewShowTreePane || bNewTreePaneRight == bTreePaneRight)
				&& (bNew2PaneMode || bNewTablePaneBottom == bTablePaneBottom)) {
			bRightVerticalSplit = bNewRightVerticalSplit;
			bTablePaneHSpan = bNewTablePaneHSpan;
			bTreePaneRight = bNewTreePaneRight;
			// In 2-pane mode vspRight is not on screen, so a changed bottom flag only needs the
			// resize weight updated for later use.
			if (bNew2PaneMode && bNewTablePaneBottom != bTablePaneBottom) {
				bTablePaneBottom = bNewTablePaneBottom;
				vspRight.setResizeWeight(bNewTablePaneBottom ? 1.0 : 0.0);
			}
			setDividerLocations(nMainDividerPos, nRightDividerPos,
					nRightHorizontalDividerPos, bForceRestore, false);
			return;
		}
		b2PaneMode = bNew2PaneMode;
		bShowTreePane = bNewShowTreePane;
		bRightVerticalSplit = bNewRightVerticalSplit;
		bTreePaneRight = bNewTreePaneRight;
		bTablePaneBottom = bNewTablePaneBottom;
		bTablePaneHSpan = bNewTablePaneHSpan;
		if (bNew2PaneMode) {
			bTablePaneShown = bNewTablePaneShown;
		}
		V2CAbstractAction vaction = V2CAction.getAction("ShowTablePane");
		if (vaction != null) {
			vaction.setMenuLabel(bNew2PaneMode ? "スレ一覧ペインの表示" : "スレ一覧にフォーカス");
		}
		vaction = V2CAction.getAction("ShowDisplayPane");
		if (vaction != null) {
			vaction.setMenuLabel(bNew2PaneMode ? "レス表示ペインの表示" : "レス表示にフォーカス");
		}
		vaction = V2CAction.getAction("ShowTreePane");
		if (vaction != null) {
			vaction.setMenuLabel(bNewShowTreePane ? "板一覧にフォーカス" : "板一覧を別ウィンドウで表示");
		}
		V2CAction.setEnabled("SwitchRightPane", bNew2PaneMode);
		V2CAction.setSelected("Set3PaneMode", !bNew2PaneMode);
		V2CAction.setSelected("Set2PaneMode", bNew2PaneMode);
		V2CAction.setSelected("ToggleTreePane", bShowTreePane);
		V2CAction.setSelected("ToggleRightDividerOrientation",
				!bRightVerticalSplit);
		V2CAction.setSelected("ToggleTreePaneRight", bTreePaneRight);
		V2CAction.setSelected("ToggleTablePaneBottom", bTablePaneBottom);
		V2CAction.setSelected("ToggleTablePaneHSpan", bTablePaneHSpan);
		if (jcMainComponent != null) {
			vCenterPanel.removeContent(jcMainComponent);
		}
		// Docking the tree pane pulls it back out of its separate window.
		if (bShowTreePane && bTreePaneInWindow) {
			bTreePaneInWindow = false;
			jfTreePane.getContentPane().remove(vtpTreePane);
		}
		// Detaches the panes and any nested split pane from both split panes before reassembly,
		// because a component can have only one parent. In the spanning layout vspMain itself sits
		// inside vspRight.
		removeSplitPaneComponents(vspRight);
		removeSplitPaneComponents(vspMain);
		// Spanning layout: the table pane runs the full width and vspMain (tree plus display) is
		// nested inside vspRight.
		if (bTablePaneHSpan && !bNew2PaneMode && bShowTreePane
				&& bRightVerticalSplit) {
			if (bNewTreePaneRight) {
				vspMain.setLeftComponent(vtpDisplayPane);
				vspMain.setRightComponent(vtpTreePane);
				// Weight 1.0 gives extra space to the left or top side, so the tree or table pane
				// on the other side keeps its size when the window is resized.
				vspMain.setResizeWeight(1.0);
			} else {
				vspMain.setLeftComponent(vtpTreePane);
				vspMain.setRightComponent(vtpDisplayPane);
				vspMain.setResizeWeight(0.0);
			}
			vspRight.setOrientation(JSplitPane.VERTICAL_SPLIT);
			if (bNewTablePaneBottom) {
				vspRight.setTopComponent(vspMain);
				vspRight.setBottomComponent(vtpTablePane);
				vspRight.setResizeWeight(1.0);
			} else {
				vspRight.setTopComponent(vtpTablePane);
				vspRight.setBottomComponent(vspMain);
				vspRight.setResizeWeight(0.0);
			}
			jcMainComponent = vspRight;
		} else {
			JComponent vComponent;
			if (bNew2PaneMode) {
				vComponent = bNewTablePaneShown ? vtpTablePane : vtpDisplayPane;
			} else {
				vComponent = vspRight;
				vspRight
						.setOrientation(bNewRightVerticalSplit ? JSplitPane.VERTICAL_SPLIT
								: JSplitPane.HORIZONTAL_SPLIT);
				if (bNewTablePaneBottom) {
					vspRight.setTopComponent(vtpDisplayPane);
					vspRight.setBottomComponent(vtpTablePane);
					vspRight.setResizeWeight(1.0);
				} else {
					vspRight.setTopComponent(vtpTablePane);
					vspRight.setBottomComponent(vtpDisplayPane);
					vspRight.setResizeWeight(0.0);
				}
			}
			if (bShowTreePane) {
				jcMainComponent = vspMain;
				if (bNewTreePaneRight) {
					vspMain.setLeftComponent(vComponent);
					vspMain.setRightComponent(vtpTreePane);
					vspMain.setResizeWeight(1.0);
				} else {
					vspMain.setLeftComponent(vtpTreePane);
					vspMain.setRightComponent(vComponent);
					vspMain.setResizeWeight(0.0);
				}
			} else {
				jcMainComponent = vComponent;
			}
		}
		vCenterPanel.addContent(jcMainComponent);
		setDividerLocations(nMainDividerPos, nRightDividerPos,
				nRightHorizontalDividerPos, bForceRestore, true);
		vCenterPanel.setPopupEnabled();
		repaint();
	}

	private void setDividerLocations(final int nMainDividerPos,
			final int nRightDividerPos,
			final int nRightHorizontalDividerPos, final boolean bForceRestore,
			final boolean bLateUpdate) {
		boolean bLayoutNeedsUpdate = false;
		Container vcontentpane = getContentPane();
		int nActualMainDividerPos;
		int nActualRightDividerPos;
		if (bShowTreePane) {
			nActualMainDividerPos = nMainDividerPos;
			// Fallback order for each divider: the explicit position, then the remembered location
			// (forced or late update only), then a fixed default (forced only).
			if ((bForceRestore || bLateUpdate) && nActualMainDividerPos <= 0) {
				nActualMainDividerPos = nMainDividerLocation;
			}
			if (bForceRestore && nActualMainDividerPos <= 0) {
				nActualMainDividerPos = 200;
			}
			if (nActualMainDividerPos > 0) {
				if (!vspMain.requestDividerLocation(nActualMainDividerPos)) {
					bLayoutNeedsUpdate = true;
				}
			}
		}
		nActualRightDividerPos = bRightVerticalSplit ? nRightDividerPos
				: nRightHorizontalDividerPos;
		if ((bForceRestore || bLateUpdate || b2PaneMode)
				&& nActualRightDividerPos <= 0) {
			nActualRightDividerPos = bRightVerticalSplit ? nRightDividerLocation
					: nRightHorizontalDividerLocation;
		}
		if (bForceRestore && nActualRightDividerPos <= 0) {
			nActualRightDividerPos = 150;
		}
		if (nActualRightDividerPos > 0) {
			// A failed request on vspRight in 2-pane mode needs no relayout because that split
			// pane is not shown.
			if (!vspRight.requestDividerLocation(nActualRightDividerPos)
					&& !b2PaneMode) {
				bLayoutNeedsUpdate = true;
			}
		}
		// A late update always revalidates, since the component tree has just been replaced.
		if (bLateUpdate || bLayoutNeedsUpdate) {
			vcontentpane.invalidate();
			getRootPane().revalidate();
		}
		if (V2CApp.needsToolBarUITweak()) {
			V2CToolBar.updateAllUI(null);
		}
	}

	private int getMainDividerLocation() {
		int nDividerLocation = vspMain.getDividerLocation();
		// With the tree on the right, the value is measured from the right edge so it always means
		// the tree width. Example: width 1000, divider size 5, location 795 gives 200. A location
		// of 0 or less gives 0.
		if (bTreePaneRight) {
			if (nDividerLocation > 0) {
				return getContentPane().getWidth()
						- vspMain.getDividerSize() - nDividerLocation;
			} else {
				return 0;
			}
		} else {
			return nDividerLocation;
		}
	}

	private int getRightDividerLocation() {
		V2CSplitPane vTargetPane = vspRight;
		int nDividerLocation = vTargetPane.getDividerLocation();
		// With the table at the bottom, the value is the table pane's height, or its width for a
		// horizontal split, using the same arithmetic as the main divider.
		if (bTablePaneBottom) {
			if (nDividerLocation > 0) {
				return (bRightVerticalSplit ? vTargetPane.getHeight()
						: vTargetPane.getWidth()) - vTargetPane.getDividerSize()
						- nDividerLocation;
			} else {
				return 0;
			}
		} else {
			return nDividerLocation;
		}
	}

	void restoreWindowConfig(V2CWindowConfig vposition) {
		Rectangle rTreePaneBounds = vposition.rTreeBounds;
		if (rTreePaneBounds == null) {
			hideTreePaneFrame(true);
		}
		boolean bAlreadyMaximized = (getExtendedState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0;
		// Bounds are applied only when not maximized, after being checked against the screen.
		if ((vposition.nState & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0) {
			if (!bAlreadyMaximized) {
				setExtendedState(Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT);
			}
		} else {
			if (bAlreadyMaximized) {
				setExtendedState(Frame.NORMAL);
			}
			Rectangle vBounds = vposition.rBounds;
			if (vBounds != null) {
				V2CSwingUtil.checkWindowPosition(vBounds);
				setBounds(vBounds);
			}
		}
		int nMainDividerPos = 0;
		int nRightDividerPos = 0;
		int nRightHorizontalDividerPos = 0;
		int[] anDividerPos = vposition.nlDividerLocations;
		// An array shorter than three leaves all positions 0, so remembered or default locations
		// are used.
		if (anDividerPos != null && anDividerPos.length >= 3) {
			nMainDividerPos = anDividerPos[0];
			nRightDividerPos = anDividerPos[1];
			nRightHorizontalDividerPos = anDividerPos[2];
		}
		restorePaneConfig(vposition.b2PaneMode, vposition.bShowTreePane,
				vposition.bRightVerticalSplit, vposition.bTablePaneShown,
				vposition.bTablePaneHSpan, vposition.bTreePaneRight,
				vposition.bTablePaneBottom, nMainDividerPos,
				nRightDividerPos, nRightHorizontalDividerPos, false);
		setToolBarVisible("Main", "Top", "ToggleMainToolBar",
				vposition.bMainToolBar);
		setToolBarVisible("Main", "Bottom", "ToggleStatusBar",
				vposition.bStatusBar);
		setToolBarVisible("Tree", "Top", "ToggleTreePaneToolBar",
				vposition.bTreeToolBar);
		setToolBarVisible("Table", "Top", "ToggleTablePaneToolBar",
				vposition.bTableToolBar);
		setToolBarVisible("Display", "Top", "ToggleDisplayPaneToolBar",
				vposition.bDisplayToolBar);
		if (vposition.ilThreadListColumns != null) {
			V2CThreadList.restoreColumnSettingArray(vposition.ilThreadListColumns);
		}
		// The separate tree window is shown last, after the main layout has been rebuilt.
		if (rTreePaneBounds != null) {
			showTreePane(rTreePaneBounds);
		}
	}

	private static void setToolBarVisible(String sToolBarId,
			String sToolBarPosition, String sActionId, boolean bVisible) {
		V2CToolBar.setToolBarVisible(sToolBarId, sToolBarPosition, bVisible);
		V2CAction.setSelected(sActionId, bVisible);
	}

	private V2CWindowConfig createWindowConfig(String sLayoutName,
			boolean bTrackTableSetting) {
		V2CWindowConfig vconfig = new V2CWindowConfig(sLayoutName);
		vconfig.rBounds = getBounds();
		// Tree bounds are saved only while the tree window is visible and not iconified. A null
		// value makes restoreWindowConfig hide that window.
		if (jfTreePane != null && jfTreePane.isShowing()
				&& (jfTreePane.getExtendedState() & Frame.ICONIFIED) == 0) {
			vconfig.rTreeBounds = jfTreePane.getBounds();
		}
		vconfig.nState = getExtendedState();
		vconfig.bShowTreePane = bShowTreePane;
		// The 2-pane fields are written only in 2-pane mode and otherwise keep the config's
		// defaults.
		if (b2PaneMode) {
			vconfig.b2PaneMode = true;
			vconfig.bTablePaneShown = bTablePaneShown;
		}
		vconfig.bRightVerticalSplit = bRightVerticalSplit;
		vconfig.bTablePaneHSpan = bTablePaneHSpan;
		vconfig.bTreePaneRight = bTreePaneRight;
		vconfig.bTablePaneBottom = bTablePaneBottom;
		// Slots are main, right vertical and right horizontal. Only the active orientation is
		// measured and the other keeps its remembered value. A zero reading falls back to the
		// remembered value, and negatives are clamped to 0.
		int[] anDividerLocations = new int[3];
		int nDividerLocation = getMainDividerLocation();
		if (nDividerLocation == 0) {
			nDividerLocation = nMainDividerLocation;
		}
		anDividerLocations[0] = Math.max(nDividerLocation, 0);
		nDividerLocation = 0;
		if (bRightVerticalSplit) {
			nDividerLocation = getRightDividerLocation();
		}
		if (nDividerLocation == 0) {
			nDividerLocation = nRightDividerLocation;
		}
		anDividerLocations[1] = Math.max(nDividerLocation, 0);
		nDividerLocation = 0;
		if (!bRightVerticalSplit) {
			nDividerLocation = getRightDividerLocation();
		}
		if (nDividerLocation == 0) {
			nDividerLocation = nRightHorizontalDividerLocation;
		}
		anDividerLocations[2] = Math.max(nDividerLocation, 0);
		vconfig.nlDividerLocations = anDividerLocations;
		vconfig.bMainToolBar = V2CToolBar.isToolBarVisible("Main", "Top");
		vconfig.bStatusBar = V2CToolBar.isToolBarVisible("Main", "Bottom");
		vconfig.bTreeToolBar = V2CToolBar.isToolBarVisible("Tree", "Top");
		vconfig.bTableToolBar = V2CToolBar.isToolBarVisible("Table", "Top");
		vconfig.bDisplayToolBar = V2CToolBar.isToolBarVisible("Display", "Top");
		if (bTrackTableSetting) {
			vconfig.ilThreadListColumns = V2CThreadList
					.getColumnSettingArray();
		}
		return vconfig;
	}

	static void saveTableTabs() {
		saveOpenTabs(vtpTablePane, "TablePane.OpenTabs");
	}

	static void saveDisplayTabs() {
		saveOpenTabs(vtpDisplayPane, "DisplayPane.OpenTabs");
	}

	static void saveCurrentState() {
		saveTableTabs();
		saveDisplayTabs();
	}

}
