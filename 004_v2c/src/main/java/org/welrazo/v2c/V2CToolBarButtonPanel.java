/*
 * Keeps named horizontal strips of toolbar shortcut buttons, each bound to a board, board
 * category, thread, favorites panel, RSS feed, URL or external command. Panels live in a static
 * registry keyed by name. restoreButtons rebuilds them from the user config file one line at a
 * time, and insertButton, moveButton, deleteButton and the property dialogs ask the shared
 * ClassStateSaver to save, which writes every panel back through saveButtons using each button's
 * getSaveString. Buttons arrive by paste, by drag and drop or from new-item dialogs, and all of
 * these routes end in insertButton. Static query and notify methods walk each panel's components
 * while holding that panel's monitor, the same lock the instance mutators take.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class V2CToolBarButtonPanel extends Box {

	// Name of the per-user config file that saveButtons writes; restoreButtons reads the same name
	// through a literal.
	static final String sFileName = "tbbutton.txt";
	// Horizontal border on each side of a panel and the width of an empty panel, never less than 5
	// pixels.
	static final int nSeparatorWidth;
	static {
		// the look and feel may not define a separator size
		Dimension dSeparator = UIManager.getDimension("ToolBar.separatorSize");
		nSeparatorWidth = (dSeparator != null) ? Math.max(dSeparator.width, 5) : 5;
	}
	// One saver shared by all panels; every requestSave goes through it and ends in saveButtons,
	// so one save writes every toolbar. It is constructed with 60 as nsec.
	static V2CToolBarButtonPanel.ClassStateSaver classStateSaver = new V2CToolBarButtonPanel.ClassStateSaver(
			60);
	// Registry from toolbar name to panel. Entries are only ever added, through getButtonPanel.
	// Its iteration order decides the order in which toolbars are saved, and a HashMap does not
	// fix that order.
	static final HashMap hmButtonPanels = new HashMap();
	// Size reported by an empty panel: separator width by 16 pixels, so it keeps a nonzero area
	// that can still be clicked or dropped on.
	static final Dimension dMinimum = new Dimension(
			V2CToolBarButtonPanel.nSeparatorWidth, 16);
	static final Dimension dMaximum = new Dimension(32767, 32767);
	// X coordinate of the last popup click or drop on the panel background; insertButton(Object,
	// boolean, boolean) compares it with half the width to choose front or end.
	int nXPos;
	JPanel jpLeft;
	JPanel jpRight;
	JPanel jpPopup;

	static void requestSave() {
		V2CToolBarButtonPanel.classStateSaver.requestSave();
	}

	// Lazily creates and registers a panel, so repeated calls with one name return the same
	// instance. Callers such as restoreButtons and getTLBSCMDs can create empty panels as a side
	// effect.
	static V2CToolBarButtonPanel getButtonPanel(String sName) {
		V2CToolBarButtonPanel vButtonPanel = (V2CToolBarButtonPanel) V2CToolBarButtonPanel.hmButtonPanels
				.get(sName);
		if (vButtonPanel == null) {
			vButtonPanel = new V2CToolBarButtonPanel(sName);
			V2CToolBarButtonPanel.hmButtonPanels.put(sName, vButtonPanel);
		}
		return vButtonPanel;
	}

	// True for exactly the seven item kinds that can become a toolbar button. URL and command
	// property dialogs are accepted by insertButton but are not listed here.
	static boolean checkItem(Object vItem) {
		if (vItem instanceof V2CBoardCategoryItem) {
			return true;
		} else if (vItem instanceof V2CBoardItem) {
			return true;
		} else if (vItem instanceof V2CThreadItem) {
			return true;
		} else if (vItem instanceof V2CFavoritePanel) {
			return true;
		} else if (vItem instanceof V2CRSSItem) {
			return true;
		} else if (vItem instanceof V2CURLItem) {
			return true;
		} else if (vItem instanceof V2CExtCommand) {
			return true;
		}
		return false;
	}

	// Reads the config file written by saveButtons. A "ToolBar" line selects the current panel,
	// and every later button line is added to it. Button lines that come before any ToolBar line
	// are skipped, as are empty lines and lines starting with '#'. A missing file leaves the
	// toolbars empty.
	static void restoreButtons() {
		Object vButton = null;
		BufferedReader bufReader = V2CLocalFileHandler
				.getUserConfigReader("tbbutton.txt");
		if (bufReader == null)
			return;
		try {
			V2CToolBarButtonPanel vButtonPanel = null;

			String sLine = null;
			while ((sLine = bufReader.readLine()) != null) {
				if (sLine.length() == 0)
					continue;
				if (sLine.charAt(0) == '#')
					continue;
				// URL and CMD lines carry a packed property value after their four-character
				// prefix, so they bypass the token split that the other button kinds use.
				if (sLine.startsWith("URL,")) {
					if (vButtonPanel == null)
						continue;
					vButton = new V2CToolBarButtonPanel.URLButton(sLine
							.substring(4));
					vButtonPanel.add((Component) vButton);
				} else if (sLine.startsWith("CMD,")) {
					if (vButtonPanel == null)
						continue;
					vButton = new V2CToolBarButtonPanel.CMDButton(sLine
							.substring(4));
					vButtonPanel.add((Component) vButton);
				} else {
					// For the remaining lines the first token names the kind, for example "Board"
					// or "Thread", and addButton maps it to a button class.
					String[] sTokens = V2CMiscUtil.split(sLine);
					int soFar = sTokens.length;
					String sType = sTokens[0];
					if (sType.equals("ToolBar")) {
						// A ToolBar line with no name is ignored, and the current panel stays as
						// it was.
						if (soFar < 2)
							continue;
						vButtonPanel = V2CToolBarButtonPanel.getButtonPanel(sTokens[1]);
					} else {
						if (soFar < 2)
							continue;
						if (vButtonPanel == null)
							continue;
						// Unknown kinds and lines whose item can no longer be resolved are dropped
						// inside addButton.
						vButtonPanel.addButton(sTokens);
					}
				}
			}
		} catch (IOException ioexc) {
			// A read error stops the restore; buttons already added stay, and the reader is still
			// closed by the finally block.
			System.out.println(ioexc.getMessage());
		} finally {
			V2CLocalFileHandler.closeReader(bufReader);
		}
	}

	// Writes one "ToolBar,<name>" header per panel, then one line per button, then a blank line.
	// restoreButtons reads this same layout back.
	static void saveButtons() {
		String lf = System.getProperty("line.separator");
		StringBuffer sbReturn = new StringBuffer();
		for (Object obj : hmButtonPanels.keySet()) {
			String sName = (String) obj;
			V2CToolBarButtonPanel vButtonPanel = (V2CToolBarButtonPanel) hmButtonPanels.get(sName);
			sbReturn.append("ToolBar,").append(sName).append(lf);
			synchronized (vButtonPanel) {
				int soFar = vButtonPanel.getComponentCount();
				for (int i = 0; i < soFar; ++i) {
					// Every child of a panel is a V2CToolBarItemButton, because only buttons are
					// ever added, so the cast holds.
					V2CToolBarItemButton vButton = (V2CToolBarItemButton) vButtonPanel.getComponent(i);
					sbReturn.append(vButton.getSaveString()).append(lf);
				}
			}
			sbReturn.append(lf);
		}
		V2CLocalFileHandler.saveUserConfig(sFileName, sbReturn.toString());
	}

	// Searches all panels for URL buttons whose URL string equals sURL. A match whose item has
	// open action 2 wins at once; otherwise the first match found is returned, or null if none
	// matches.
	static V2CURLItem getURLButton(String sURL) {
		V2CURLItem vRet = null;
		for (Object obj : hmButtonPanels.values()) {
			V2CToolBarButtonPanel vButtonPanel = (V2CToolBarButtonPanel) obj;
			synchronized (vButtonPanel) {
				int soFar = vButtonPanel.getComponentCount();
				for (int i = 0; i < soFar; ++i) {
					Component vComp = vButtonPanel.getComponent(i);
					if (vComp instanceof V2CToolBarButtonPanel.URLButton) {
						V2CToolBarButtonPanel.URLButton vURLButton = (V2CToolBarButtonPanel.URLButton) vComp;
						if (vURLButton.isURLEqual(sURL)) {
							V2CURLItem vURLItem = vURLButton.vURLItem;
							if (vURLItem.getOpenAction() == 2)
								return vURLItem;
							else if (vRet == null)
								vRet = vURLItem;
						}
					}
				}
			}
		}
		return vRet;
	}

	// Collects commands with open action 1 from the Main, Table and Display toolbars, in that
	// order, because the array is walked backwards. Any of these panels that is missing gets
	// created empty.
	static void getTLBSCMDs(ArrayList alCmds) {
		String[] sCategoryNames = { "Display", "Table", "Main" };
		for (int j = sCategoryNames.length - 1; j >= 0; --j) {
			V2CToolBarButtonPanel vButtonPanel = V2CToolBarButtonPanel.getButtonPanel(sCategoryNames[j]);
			synchronized (vButtonPanel) {
				int soFar = vButtonPanel.getComponentCount();
				for (int i = 0; i < soFar; ++i) {
					Component vComp = vButtonPanel.getComponent(i);
					if (vComp instanceof V2CToolBarButtonPanel.CMDButton) {
						V2CExtCommand vCMDItem = ((V2CToolBarButtonPanel.CMDButton) vComp).vExtCommand;
						if (vCMDItem.getOpenAction() == 1)
							alCmds.add(vCMDItem);
					}
				}
			}
		}
	}

	// Starts the automatic run for a URL or command button; buttons of any other kind are ignored.
	static void startAutoWebSearch(V2CToolBarItemButton vButton) {
		if (vButton instanceof V2CToolBarButtonPanel.URLButton)
			((V2CToolBarButtonPanel.URLButton) vButton).startAutoWebSearch();
		else if (vButton instanceof V2CToolBarButtonPanel.CMDButton)
			((V2CToolBarButtonPanel.CMDButton) vButton).startAutoTLBS();
	}

	// Recolours every button tied to obj, which is either a URL string matched by text or a
	// command matched by identity. The button turns red when posted, blue when only responded, and
	// goes back to the default foreground (null) when neither flag is set. Any other kind of obj
	// is ignored.
	static void webSearchStateChanged(Object obj, boolean bPosted, boolean bResponsed) {
		String sURL = null;
		V2CExtCommand vExse = null;
		if (obj instanceof String)
			sURL = (String) obj;
		else if (obj instanceof V2CExtCommand)
			vExse = (V2CExtCommand) obj;
		else
			return;

		for (Object o : hmButtonPanels.values()) {
			V2CToolBarButtonPanel vButtonPanel = (V2CToolBarButtonPanel) o;
			synchronized (vButtonPanel) {
				int soFar = vButtonPanel.getComponentCount();
				for (int i = 0; i < soFar; ++i) {
					Component vComp = vButtonPanel.getComponent(i);
					if (sURL != null) {
						if (vComp instanceof V2CToolBarButtonPanel.URLButton) {
							V2CToolBarButtonPanel.URLButton vURLButton = (V2CToolBarButtonPanel.URLButton) vComp;
							if (!vURLButton.isURLEqual(sURL))
								continue;
						} else
							continue;
					} else if (vExse != null) {
						if (vComp instanceof V2CToolBarButtonPanel.CMDButton) {
							V2CToolBarButtonPanel.CMDButton vCMDButton = (V2CToolBarButtonPanel.CMDButton) vComp;
							if (!vCMDButton.isCMDEqual(vExse))
								continue;
						} else
							continue;
					} else
						break;
					Color col = null;
					if (bPosted)
						col = Color.RED;
					else if (bResponsed)
						col = Color.BLUE;
					vComp.setForeground(col);
					vComp.repaint();
				}
			}
		}
	}

	// Refreshes the icon of every thread button on all panels, for example after thread states
	// change in bulk.
	static void notifyUpdateThread() {
		for (Object o : hmButtonPanels.values()) {
			V2CToolBarButtonPanel vButtonPanel = (V2CToolBarButtonPanel) o;
			synchronized (vButtonPanel) {
				int soFar = vButtonPanel.getComponentCount();
				for (int i = 0; i < soFar; ++i) {
					V2CToolBarItemButton vComp = (V2CToolBarItemButton) vButtonPanel.getComponent(i);
					if (vComp instanceof V2CToolBarButtonPanel.ThreadButton) {
						V2CToolBarButtonPanel.ThreadButton vThreadButton = (V2CToolBarButtonPanel.ThreadButton) vComp;
						vThreadButton.checkIcon();
					}
				}
			}
		}
	}

	static void deleteThreadButton(V2CThreadItem vThreadItem) {
		notifyUpdateThread(vThreadItem, true);
	}

	static void notifyUpdateThread(V2CThreadItem vThreadItem) {
		notifyUpdateThread(vThreadItem, false);
	}

	// Shared worker for the delete and refresh cases. It matches thread buttons by item identity,
	// so every button for that thread on every panel is affected.
	private static void notifyUpdateThread(V2CThreadItem vThreadItem, boolean bDelete) {
		for (Object obj : hmButtonPanels.values()) {
			V2CToolBarButtonPanel vButtonPanel = (V2CToolBarButtonPanel) obj;
			synchronized (vButtonPanel) {
				int soFar = vButtonPanel.getComponentCount();
				// walk backwards so that deleting a button keeps the remaining indices valid
				for (int i = soFar - 1; i >= 0; --i) {
					V2CToolBarItemButton vComp = (V2CToolBarItemButton) vButtonPanel.getComponent(i);
					if (vComp instanceof V2CToolBarButtonPanel.ThreadButton) {
						V2CToolBarButtonPanel.ThreadButton vThreadButton = (V2CToolBarButtonPanel.ThreadButton) vComp;
						// Deleting from inside this loop is safe because deleteButton locks the
						// same monitor again, which Java allows since monitors are reentrant.
						if (vThreadButton.vThreadItem == vThreadItem) {
							if (bDelete)
								vButtonPanel.deleteButton(vThreadButton);
							else
								vThreadButton.checkIcon();
						}
					}
				}
			}
		}
	}

	// Reports whether any panel holds a thread button for this exact thread item, compared by
	// identity.
	static boolean isRegistered(V2CThreadItem vThreadItem) {
		for (Object obj : hmButtonPanels.values()) {
			V2CToolBarButtonPanel vButtonPanel = (V2CToolBarButtonPanel) obj;
			synchronized (vButtonPanel) {
				int soFar = vButtonPanel.getComponentCount();
				for (int i = 0; i < soFar; ++i) {
					V2CToolBarItemButton vComp = (V2CToolBarItemButton) vButtonPanel.getComponent(i);
					if (vComp instanceof V2CToolBarButtonPanel.ThreadButton) {
						V2CToolBarButtonPanel.ThreadButton vThreadButton = (V2CToolBarButtonPanel.ThreadButton) vComp;
						if (vThreadButton.vThreadItem == vThreadItem) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public V2CToolBarButtonPanel(String sName) {
		// Zero is the X axis, so buttons line up left to right.
		super(0);
		this.setName(sName);
		this.setBorder(new EmptyBorder(0, V2CToolBarButtonPanel.nSeparatorWidth, 0,
				V2CToolBarButtonPanel.nSeparatorWidth));
		this.setAlignmentY(0.5f);
		// The popup listener records where a right-click happened so that a later paste knows
		// which side to insert on.
		this.addMouseListener(new V2CToolBarButtonPanel.PopupListener());
		// Registers this panel as a drop target, served by DnDListener, for buttons dragged from
		// toolbars and for items dragged from elsewhere.
		new DropTarget(this, new V2CToolBarButtonPanel.DnDListener());
	}

	// With no buttons the layout would report zero width; the fixed dMinimum keeps an empty
	// toolbar visible.
	public Dimension getMinimumSize() {
		if (this.getComponentCount() > 0) {
			Dimension dSuper = super.getMinimumSize();
			return dSuper;
		}
		return V2CToolBarButtonPanel.dMinimum;
	}

	public Dimension getPreferredSize() {
		if (this.getComponentCount() > 0) {
			Dimension dSuper = super.getPreferredSize();
			return dSuper;
		}
		return V2CToolBarButtonPanel.dMinimum;
	}

	public Dimension getMaximumSize() {
		if (this.getComponentCount() > 0) {
			Dimension dSuper = super.getMaximumSize();
			dSuper = new Dimension(32767, dSuper.width);
			return dSuper;
		}
		return V2CToolBarButtonPanel.dMaximum;
	}

	// Builds a button from tokens split by restoreButtons. Board, RSS and Favorite need
	// sTokens[1]; Thread and Category check for at least three tokens themselves. Constructors
	// throw IllegalArgumentException when the item cannot be resolved, and the line is then
	// dropped silently.
	void addButton(String[] sTokens) {
		V2CToolBarItemButton vButton = null;
		String sType = sTokens[0];
		try {
			if (sType.equals("Board"))
				vButton = new V2CToolBarButtonPanel.BoardButton(sTokens);
			else if (sType.equals("Thread"))
				vButton = new V2CToolBarButtonPanel.ThreadButton(sTokens);
			else if (sType.equals("Favorite"))
				vButton = new V2CToolBarButtonPanel.FavoriteButton(sTokens);
			else if (sType.equals("RSS"))
				vButton = new V2CToolBarButtonPanel.RSSButton(sTokens);
			else if (sType.equals("Category"))
				vButton = new V2CToolBarButtonPanel.BoardCategoryButton(sTokens);
			else
				return;
		} catch (IllegalArgumentException illexc) {
			return;
		}
		// No save is requested here, so rebuilding the toolbars from the file does not schedule a
		// write.
		this.add(vButton);
	}

	// A paste with no object takes whatever V2CFavoritePanel currently holds as copied.
	void pasteButton() {
		this.insertButton((Object) null, false, false);
	}

	void insertButton(Object obj, boolean bToRight) {
		this.insertButton(obj, bToRight, false);
	}

	// Picks the base button from the last click position. If bToRight is false and the click was
	// in the left half, the new button goes before the first one; otherwise it is appended. For
	// example, with width 200 and nXPos 40 it goes to the front, and with nXPos 150 it goes to the
	// end.
	synchronized void insertButton(Object obj, boolean bToRight, boolean bCopy) {
		V2CToolBarItemButton vButtonBase = null;
		if (this.getComponentCount() > 0 && !bToRight)
			if (this.nXPos < this.getWidth() / 2)
				vButtonBase = (V2CToolBarItemButton) this.getComponent(0);
		this.insertButton(vButtonBase, obj, bCopy);
	}

	void pasteButton(V2CToolBarItemButton vButtonBase) {
		this.insertButton(vButtonBase, (Object) null, false);
	}

	void insertButton(V2CToolBarItemButton vButtonBase, Object obj) {
		this.insertButton(vButtonBase, obj, false);
	}

	// Inserts a button for obj just before vButtonBase, or at the end when the base is null. A
	// base that is not a child of this panel cancels the insert. An existing button is copied when
	// bCopy is set and moved otherwise.
	synchronized void insertButton(V2CToolBarItemButton vButtonBase,
			Object obj, boolean bCopy) {
		if (vButtonBase != null) {
			if (!this.isAncestorOf(vButtonBase)) {
				return;
			}
		}
		if (obj == null)
			obj = V2CFavoritePanel.getCopiedObject();
		if (obj == null)
			return;
		V2CToolBarItemButton vButton = null;
		if (obj instanceof V2CToolBarItemButton) { // from self
			V2CToolBarItemButton vButtonFS = (V2CToolBarItemButton) obj;
			// A copy made through copyButton shows an icon only if the source button shows one.
			if (bCopy)
				vButton = vButtonFS.copyButton();
			else {
				// Dropping a button onto itself as a move would change nothing, so it stops here.
				if (vButtonFS == vButtonBase)
					return;
				Container vParentContainerFS = vButtonFS.getParent();
				if (vParentContainerFS != null) {
					// The button is taken out of its old panel, which may be this one, before the
					// base index is searched below. The index therefore reflects positions after
					// the removal.
					vParentContainerFS.remove((Component) vButtonFS);
					if (vParentContainerFS instanceof JComponent)
						((JComponent) vParentContainerFS).revalidate();
				}
				vButton = vButtonFS;
			}
		} else if (obj instanceof V2CBoardCategoryItem) {
			V2CBoardCategoryItem vBoardCategoryItem = (V2CBoardCategoryItem) obj;
			vButton = new V2CToolBarButtonPanel.BoardCategoryButton(vBoardCategoryItem, vButtonBase);
		} else if (obj instanceof V2CBoardItem) {
			V2CBoardItem vBoardItem = (V2CBoardItem) obj;
			vButton = new V2CToolBarButtonPanel.BoardButton(vBoardItem, vButtonBase);
		} else if (obj instanceof V2CThreadItem) {
			V2CThreadItem vThreadItem = (V2CThreadItem) obj;
			vButton = new V2CToolBarButtonPanel.ThreadButton(vThreadItem, vButtonBase);
		} else if (obj instanceof V2CFavoritePanel) {
			V2CFavoritePanel vFavoritePanel = (V2CFavoritePanel) obj;
			vButton = new V2CToolBarButtonPanel.FavoriteButton(vFavoritePanel, vButtonBase);
		} else if (obj instanceof V2CRSSItem) {
			V2CRSSItem vRSSItem = (V2CRSSItem) obj;
			vButton = new V2CToolBarButtonPanel.RSSButton(vRSSItem, vButtonBase);
		} else if (obj instanceof V2CURLItem) {
			V2CURLItem vURLItem = (V2CURLItem) obj;
			vButton = new V2CToolBarButtonPanel.URLButton(vURLItem, vButtonBase);
		} else if (obj instanceof V2CURLPropSP) {
			V2CURLPropSP vURLPropSP = (V2CURLPropSP) obj;
			// Property dialogs come from newURLButton and newCMDButton, and the button takes the
			// item the dialog built.
			vButton = new V2CToolBarButtonPanel.URLButton(vURLPropSP, vButtonBase);
		} else if (obj instanceof V2CExtCommand) {
			V2CExtCommand vCMDItem = (V2CExtCommand) obj;
			vButton = new V2CToolBarButtonPanel.CMDButton(vCMDItem, vButtonBase);
		} else if (obj instanceof V2CCMDPropSP) {
			V2CCMDPropSP vCMDPropSP = (V2CCMDPropSP) obj;
			vButton = new V2CToolBarButtonPanel.CMDButton(vCMDPropSP, vButtonBase);
		} else
			return;

		// If the base was not found, which also covers the base being null, the button is
		// appended.
		int nIndex = -1;
		int soFar = this.getComponentCount();
		if (vButtonBase != null) {
			for (int i = 0; i < soFar; ++i) {
				Component vComp = this.getComponent(i);
				if (vComp == vButtonBase) {
					nIndex = i;
					break;
				}
			}
		}
		if (nIndex >= 0)
			this.add((Component) vButton, nIndex);
		else
			this.add((Component) vButton);
		this.revalidate();
		V2CToolBarButtonPanel.classStateSaver.requestSave();
	}

	// Opens an empty URL property dialog and inserts the result before vButtonBase; if the dialog
	// is cancelled, nothing changes.
	void newURLButton(V2CToolBarItemButton vButtonBase) {
		V2CURLPropSP vURLPropSP = new V2CURLPropSP(true);
		if (!vURLPropSP.showDialog())
			return;
		this.insertButton(vButtonBase, vURLPropSP);
	}

	void newCMDButton(V2CToolBarItemButton vButtonBase) {
		V2CCMDPropSP vCMDPropSP = new V2CCMDPropSP(true);
		if (!vCMDPropSP.showDialog())
			return;
		this.insertButton(vButtonBase, vCMDPropSP);
	}

	// Removes the button only if it is a child of this panel; a null or foreign button is ignored
	// and no save is requested.
	synchronized void deleteButton(V2CToolBarItemButton vButtonBase) {
		if (vButtonBase != null) {
			if (this.isAncestorOf(vButtonBase)) {
				this.remove(vButtonBase);
				this.revalidate();
				V2CToolBarButtonPanel.classStateSaver.requestSave();
			}
		}
	}

	// Swaps the button with its neighbour on one side. For example, a button at index 2 of 5 moved
	// right is removed and re-added at index 3, landing after the button that was there. At either
	// end the call does nothing.
	synchronized void moveButton(V2CToolBarItemButton vButtonBase, boolean bToRight) {
		if (vButtonBase != null) {
			if (this.isAncestorOf(vButtonBase)) {
				int nIndex = -1;
				int soFar = this.getComponentCount();
				for (int i = 0; i < soFar; ++i) {
					Component vComp = this.getComponent(i);
					if (vComp == vButtonBase) {
						nIndex = i;
						break;
					}
				}
				if (nIndex == -1)
					return;
				if ((!bToRight) && (nIndex == 0))
					return;
				if (bToRight && (nIndex == soFar - 1))
					return;
				this.remove(nIndex);
				this.add((Component) vButtonBase, (bToRight ? nIndex + 1
						: nIndex - 1));
				this.revalidate();
				V2CToolBarButtonPanel.classStateSaver.requestSave();
			}
		}
	}

	private class DnDListener implements DropTargetListener {

		/**
		 * Returns the first supported flavor in this order. The toolbar-button flavor is checked
		 * first, so dragging a button is never treated as dragging its item.
		 */
		DataFlavor checkDataFlavor(DropTargetEvent vEvent) {
			DataFlavor[] dataFlavors = {
					V2CToolBarItemButtonTransferable.dfItemButtonFlavor,
					V2CTransferable.getFlavor(V2CThreadItem.class),
					V2CTransferable.getFlavor(V2CBoardItem.class),
					V2CTransferable.getFlavor(V2CRSSItem.class),
					V2CTransferable.getFlavor(V2CBoardCategoryItem.class),
					V2CTransferable.getFlavor(V2CFavoritePanel.class),
					V2CTransferable.getFlavor(V2CURLItem.class)
			};
			for (DataFlavor dFlavor : dataFlavors) {
				if (V2CDnDUtil.isDataFlavorSupported(vEvent, dFlavor))
					return dFlavor;
			}
			return null;
		}

		void checkDrag(DropTargetDragEvent vEvent) {
			// Three is the mask for copy and move, so drags that offer neither are refused.
			if ((vEvent.getSourceActions() & 3) == 0) {
				vEvent.rejectDrag();
				return;
			}
			DataFlavor dFlavor = checkDataFlavor(vEvent);
			if (dFlavor == null) {
				vEvent.rejectDrag();
				return;
			}
			// One is the copy action. Items from outside the toolbars are always copied, and only
			// toolbar buttons honour the user's chosen move or copy.
			int nAction = 1;
			if (dFlavor
					.equals(V2CToolBarItemButtonTransferable.dfItemButtonFlavor))
				nAction = vEvent.getDropAction();
			else {
				Point vPoint = vEvent.getLocation();
				Component vCompTarget = SwingUtilities.getDeepestComponentAt(
						V2CToolBarButtonPanel.this, vPoint.x, vPoint.y);
				if (vCompTarget instanceof V2CToolBarButtonPanel.FavoriteButton) {
					V2CToolBarButtonPanel.FavoriteButton vFavoriteButton = (V2CToolBarButtonPanel.FavoriteButton) vCompTarget;
					// Over a favorites button the dragged item itself is fetched and checked with
					// isAddable, so the cursor already shows whether the drop would be accepted.
					// On older Java versions this check is skipped during the drag.
					if (V2CApp.javaVersionEqualOrGreaterThan(1, 5)) {
						Object obj = null;
						try {
							Transferable vTrans = V2CJ2SE5Util
									.getTransferable(vEvent);
							obj = vTrans.getTransferData(dFlavor);
						} catch (Exception excpt) {
							vEvent.rejectDrag();
							return;
						}
						if (!vFavoriteButton.vFavoritePanel.isAddable(obj)) {
							vEvent.rejectDrag();
							return;
						}
					}
				}
			}
			vEvent.acceptDrag(nAction);
		}

		@Override
		public void dragEnter(DropTargetDragEvent vEvent) {
			this.checkDrag(vEvent);
		}

		@Override
		public void dragExit(DropTargetEvent vEvent) {
		}

		@Override
		public void dragOver(DropTargetDragEvent vEvent) {
			this.checkDrag(vEvent);
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent vEvent) {
			this.checkDrag(vEvent);
		}

		@Override
		public void drop(DropTargetDropEvent vEvent) {
			boolean bSucceeded = false;
			Transferable vTransferable = null;
			Object obj = null;

			// Only drops that start inside this same application are accepted.
			if (!vEvent.isLocalTransfer()) {
				vEvent.rejectDrop();
				return;
			}

			// Narrows the action to one the source allows, then requires it to be copy or move.
			int nSourceAction = vEvent.getSourceActions()
					& vEvent.getDropAction();
			if ((nSourceAction & 3) == 0) { // COPY OR MOVE
				vEvent.rejectDrop();
				return;
			}
			DataFlavor dFlavor = checkDataFlavor(vEvent);
			if (dFlavor == null) {
				vEvent.rejectDrop();
				return;
			}
			boolean bItemButton = dFlavor
					.equals(V2CToolBarItemButtonTransferable.dfItemButtonFlavor);
			if (!bItemButton)
				nSourceAction = 1;
			vEvent.acceptDrop(nSourceAction);
			final boolean bCopy = (nSourceAction == 1);

			try {
				vTransferable = vEvent.getTransferable();
				obj = vTransferable.getTransferData(dFlavor);
			} catch (Exception excpt) {
				vEvent.dropComplete(false);
				return;
			}

			bSucceeded = true;
			final Point vPoint = vEvent.getLocation();
			final Component vCompTarget = SwingUtilities.getDeepestComponentAt(
					V2CToolBarButtonPanel.this, vPoint.x, vPoint.y);

			// A non-button item dropped on a favorites button is added to that favorites panel
			// instead of becoming a new toolbar button.
			if ((!bItemButton) && (vCompTarget instanceof V2CToolBarButtonPanel.FavoriteButton)) {
				V2CToolBarButtonPanel.FavoriteButton vFavoriteButton = (V2CToolBarButtonPanel.FavoriteButton) vCompTarget;
				V2CFavoritePanel vFavoritePanel = vFavoriteButton.vFavoritePanel;
				bSucceeded = vFavoritePanel.isAddable(obj);
				if (bSucceeded) {
					vFavoritePanel.insertItem(obj);
				}
			} else {
				final Object fobj = obj;
				// Placing a new toolbar button is deferred to the event queue, so dropComplete
				// below reports success before the button exists.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Dropped on a button, the new button goes before it; dropped on bare
						// panel space, the drop x decides front or end, as a popup click does.
						if (vCompTarget instanceof V2CToolBarItemButton) {
							insertButton((V2CToolBarItemButton)vCompTarget, fobj, bCopy);
						} else {
							nXPos = vPoint.x;
							insertButton(fobj, false, bCopy);
						}
					}
				});
			}

			vEvent.dropComplete(bSucceeded);
		}

	}

	private class PopupListener extends V2CPopupListener {

		PopupListener() {
			super("ToolBarButtonPanel");
		}

		@Override
		void setupAction(MouseEvent vEvent) {
			// Stores the click x that insertButton(Object, boolean, boolean) later compares with
			// half the panel width.
			V2CToolBarButtonPanel.this.nXPos = vEvent.getX();
		}

	}

	private static class CMDButton extends V2CToolBarItemButton {

		V2CExtCommand vExtCommand;

		/**
		 * Restores from the packed text after "CMD,". A command that cannot be restored throws
		 * IllegalArgumentException, which ends that line in restoreButtons. The 'i' flag records
		 * whether the icon was shown.
		 */
		CMDButton(String sLine) throws IllegalArgumentException {
			V2CPackedPropValue vPPV = new V2CPackedPropValue(sLine);
			V2CExtCommand vCMDItem = null;

			vCMDItem = V2CExtCommand.restoreItem(vPPV);
			if (vCMDItem == null)
				throw new IllegalArgumentException();
			vCMDItem.setToolBarButton(true);
			this.vExtCommand = vCMDItem;

			boolean bFound = vPPV.getBoolean('i'); // icon
			if (bFound)
				this.setIcon(vCMDItem.getIcon());
			this.setText(vCMDItem.getLabel());
		}

		CMDButton(V2CCMDPropSP vCMDPropSP, V2CToolBarItemButton vButtonFS) {
			V2CExtCommand vCMDItem = vCMDPropSP.getExtCommand();
			vCMDItem.setToolBarButton(true);
			this.vExtCommand = vCMDItem;
			if (vCMDPropSP.getShowIcon())
				this.setIcon(vCMDItem.getIcon());
			this.setText(vCMDItem.getLabel());
		}

		/**
		 * Wraps a new V2CExtCommand made from the given one, so isCMDEqual, which compares by
		 * identity, matches only this button and not the source.
		 */
		CMDButton(V2CExtCommand vCMDItem, V2CToolBarItemButton vButtonFS) {
			vCMDItem = new V2CExtCommand(vCMDItem);
			vCMDItem.setToolBarButton(true);
			this.vExtCommand = vCMDItem;
			if ((vButtonFS == null) || (vButtonFS.getIcon() != null))
				this.setIcon(vCMDItem.getIcon());
			this.setText(vCMDItem.getLabel());
		}

		@Override
		void doAction(MouseEvent vEvent) {
			String sButtonAction = V2CMouseClickManager.checkButtonClickAction("G", vEvent);
			if (sButtonAction == null)
				return;
			boolean bShift = sButtonAction.equals("ON");
			this.vExtCommand.performAction(true, bShift);
		}

		void startAutoTLBS() {
			this.vExtCommand.startAutoTLBS();
		}

		@Override
		String getSaveString() {
			V2CExtCommand vExse = this.vExtCommand;
			V2CPackedPropValue vPPV = vExse.getSaveValue();
			if (vPPV == null)
				return null;
			Icon icon = this.getIcon();
			if (icon != null)
				vPPV.setBoolean('i', true);
			return new StringBuffer().append("CMD,")
					.append(vPPV.getSaveString()).toString();
		}

		@Override
		String getOriginalName() {
			return this.vExtCommand.getLabel();
		}

		@Override
		void setIcon(boolean bSet) {
			Icon icon = null;
			if (bSet)
				icon = this.vExtCommand.getIcon();
			this.setIcon(icon);
		}

		@Override
		void showProperty() {
			final V2CExtCommand vExse = this.vExtCommand;
			boolean bLabelChanged = false;
			boolean bCommandChanged = false;
			boolean bIconChanged = false;
			String sLabel = vExse.getLabel();
			String sCommand = vExse.getCommand();
			String sIcon = vExse.getIconName();
			int nOriginalOpenAction = vExse.getOpenAction();
			V2CCMDPropSP vCMDPropSP = new V2CCMDPropSP(vExse, this, true);
			if (!vCMDPropSP.showDialog())
				return;
			bLabelChanged = (!V2CMiscUtil.isEqual(sLabel, vExse.getLabel()));
			bCommandChanged = (!V2CMiscUtil.isEqual(sCommand, vExse.getCommand()));
			bIconChanged = (!V2CMiscUtil.isEqual(sIcon, vExse.getIconName()));
			int nNewOpenAction = vExse.getOpenAction();
			if (bLabelChanged || bCommandChanged || bIconChanged
					|| (nOriginalOpenAction != nNewOpenAction))
				V2CThreadListByScript.cmdChanged(vExse, bLabelChanged, bCommandChanged, bIconChanged);
			// Leaving open action 1 clears any red or blue colour that webSearchStateChanged may
			// have set.
			if ((nOriginalOpenAction == 1) && (nNewOpenAction != 1))
				this.setForeground(null);
			this.setText(vExse.getLabel());
			this.setIcon(vCMDPropSP.getShowIcon());
			V2CToolBarButtonPanel.requestSave();
		}

		boolean isCMDEqual(V2CExtCommand vExse) {
			return (vExse == this.vExtCommand);
		}

		@Override
		String getPopupMenuName() {
			return "ToolBarCMDButton";
		}

		@Override
		V2CToolBarItemButton copyButton() {
			return new V2CToolBarButtonPanel.CMDButton(this.vExtCommand, this);
		}

	}

	private static class URLButton extends V2CToolBarItemButton {

		V2CURLItem vURLItem;

		/**
		 * Restores from the packed text after "URL,". An unreadable item throws
		 * IllegalArgumentException, and 'i' controls the icon as for command buttons.
		 */
		URLButton(String sLine) throws IllegalArgumentException {
			V2CPackedPropValue vPPV = new V2CPackedPropValue(sLine);
			V2CURLItem vURLItem = null;

			vURLItem = V2CURLItem.restoreItem(vPPV);
			if (vURLItem == null)
				throw new IllegalArgumentException();
			this.vURLItem = vURLItem;

			boolean bFound = vPPV.getBoolean('i'); // icon
			if (bFound)
				this.setIcon(vURLItem.getIcon());
			this.setText(vURLItem.getLabel());
		}

		URLButton(V2CURLPropSP vURLPropSP, V2CToolBarItemButton vButtonFS) {
			V2CURLItem vURLItem = vURLPropSP.getURLItem();
			this.vURLItem = vURLItem;
			if (vURLPropSP.getShowIcon())
				this.setIcon(vURLItem.getIcon());
			this.setText(vURLItem.getLabel());
		}

		URLButton(V2CURLItem vURLItem, V2CToolBarItemButton vButtonFS) {
			// Stores a new V2CURLItem built from the argument, while the icon and the stored
			// item's label give the button its look.
			this.vURLItem = new V2CURLItem(vURLItem);
			if ((vButtonFS == null) || (vButtonFS.getIcon() != null))
				this.setIcon(vURLItem.getIcon());
			this.setText(this.vURLItem.getLabel());
		}

		@Override
		void doAction(MouseEvent vEvent) {
			String sButtonAction = V2CMouseClickManager.checkButtonClickAction("G", vEvent);
			if (sButtonAction != null)
				this.vURLItem.open(sButtonAction.equals("ON"), true);
		}

		void startAutoWebSearch() {
			this.vURLItem.startAutoWebSearch();
		}

		@Override
		String getSaveString() {
			V2CURLItem vURLItem = this.vURLItem;
			V2CPackedPropValue vPPV = new V2CPackedPropValue();
			vURLItem.setProperty(vPPV);
			Icon icon = this.getIcon();
			if (icon != null)
				vPPV.setBoolean('i', true);
			return new StringBuffer().append("URL,")
					.append(vPPV.getSaveString()).toString();
		}

		@Override
		String getOriginalName() {
			return this.vURLItem.getLabel();
		}

		@Override
		void setIcon(boolean bSet) {
			Icon icon = null;
			if (bSet)
				icon = this.vURLItem.getIcon();
			this.setIcon(icon);
		}

		@Override
		void showProperty() {
			V2CURLItem vURLItem = this.vURLItem;
			String sOriginalURL = vURLItem.getURLString();
			int nOriginalOpenAction = vURLItem.getOpenAction();
			V2CURLPropSP vURLPropSP = new V2CURLPropSP(vURLItem, this, true);
			if (!vURLPropSP.showDialog())
				return;
			URL uNewURL = vURLPropSP.getURL();
			int nNewOpenAction = vURLPropSP.getOpenAction();
			if (nOriginalOpenAction == 2) {
				if ((nNewOpenAction != 2) || (!sOriginalURL.equals(uNewURL.toString()))) {
					V2CWebSearchItem vWSItem = new V2CWebSearchItem(vURLItem, true);
					V2CWebSearchList.stopAutoChecking(vWSItem);
				}
			}
			vURLItem.set(vURLPropSP);
			if ((nOriginalOpenAction == 2) && (nNewOpenAction != 2))
				this.setForeground(null);
			this.setText(vURLItem.getLabel());
			this.setIcon(vURLPropSP.getShowIcon());
			V2CToolBarButtonPanel.requestSave();
		}

		/**
		 * sURL must not be null; comparison is exact string equality with the item's URL text.
		 */
		boolean isURLEqual(String sURL) {
			return sURL.equals(this.vURLItem.getURLString());
		}

		@Override
		String getPopupMenuName() {
			return "ToolBarURLButton";
		}

		@Override
		V2CToolBarItemButton copyButton() {
			return new V2CToolBarButtonPanel.URLButton(this.vURLItem, this);
		}

	}

	private static class RSSButton extends V2CToolBarItemButton {

		V2CRSSItem vRSSItem;

		/**
		 * Tokens: [1] feed URL, [2] "i" to show the icon, [3] button text. Trailing tokens are
		 * optional, and an unknown URL throws IllegalArgumentException.
		 */
		RSSButton(String[] sTokens) throws IllegalArgumentException {
			V2CRSSItem vRSSItem = null;
			int soFar = sTokens.length;
			vRSSItem = V2CRSSItem.getRSSItem(sTokens[1]);
			if (vRSSItem == null)
				throw new IllegalArgumentException();
			this.vRSSItem = vRSSItem;
			if (soFar >= 3) {
				if (sTokens[2].equals("i"))
					this.setIcon(V2CRSSItem.getIcon());
			}
			if (soFar >= 4)
				this.setText(sTokens[3]);
		}

		RSSButton(V2CRSSItem vRSSItem, V2CToolBarItemButton vButtonFS) {
			this.vRSSItem = vRSSItem;
			if ((vButtonFS == null) || (vButtonFS.getIcon() != null))
				this.setIcon(V2CRSSItem.getIcon());
			this.setText(vRSSItem.getName());
		}

		@Override
		void doAction(MouseEvent vEvent) {
			// The click action is passed on as is, even when null; the RSS item decides what that
			// means.
			String sButtonAction = V2CMouseClickManager.checkButtonClickAction("G", vEvent);
			this.vRSSItem.open(true, sButtonAction);
		}

		@Override
		String getSaveString() {
			return new StringBuffer().append("RSS,")
					.append(this.vRSSItem.getURLString())
					.append(this.getIconSaveString())
					.append(V2CMiscUtil.escapeComma(this.getText())).toString();
		}

		@Override
		String getOriginalName() {
			return this.vRSSItem.getName();
		}

		@Override
		void setIcon(boolean bSet) {
			Icon icon = null;
			if (bSet)
				icon = V2CRSSItem.getIcon();
			this.setIcon(icon);
		}

		@Override
		V2CToolBarItemButton copyButton() {
			return new V2CToolBarButtonPanel.RSSButton(this.vRSSItem, this);
		}

	}

	private static class FavoriteButton extends V2CToolBarItemButton {

		V2CFavoritePanel vFavoritePanel;

		/**
		 * Tokens: [1] favorites name, [2] "i" to show the icon, [3] button text. An unknown name
		 * throws IllegalArgumentException.
		 */
		FavoriteButton(String[] sTokens) throws IllegalArgumentException {
			V2CFavoritePanel vFavoritePanel = null;
			int soFar = sTokens.length;
			vFavoritePanel = V2CFavoritePanel.getFavoritePanel(sTokens[1]);
			if (vFavoritePanel == null)
				throw new IllegalArgumentException();
			this.vFavoritePanel = vFavoritePanel;
			if (soFar >= 3) {
				if (sTokens[2].equals("i"))
					this.setIcon(vFavoritePanel.getIcon());
			}
			if (soFar >= 4)
				this.setText(sTokens[3]);
		}

		FavoriteButton(V2CFavoritePanel vFavoritePanel, V2CToolBarItemButton vButtonFS) {
			this.vFavoritePanel = vFavoritePanel;
			if ((vButtonFS == null) || (vButtonFS.getIcon() != null))
				this.setIcon(vFavoritePanel.getIcon());
			this.setText(vFavoritePanel.getFavoriteName());
		}

		@Override
		void doAction(MouseEvent vEvent) {
			// A middle-button click shows the favorites popup next to the button instead of
			// opening the panel.
			if (vEvent.getButton() == 2) {
				this.vFavoritePanel.showFavoritePopupMenu(this);
				return;
			}
			String sButtonAction = V2CMouseClickManager.checkButtonClickAction("G", vEvent);
			this.vFavoritePanel.open(true, sButtonAction);
		}

		@Override
		String getSaveString() {
			return new StringBuffer().append("Favorite,")
					.append(V2CMiscUtil.escapeComma(this.vFavoritePanel
							.getFavoriteName()))
					.append(this.getIconSaveString())
					.append(V2CMiscUtil.escapeComma(this.getText())).toString();
		}

		@Override
		String getOriginalName() {
			return this.vFavoritePanel.getFavoriteName();
		}

		@Override
		void setIcon(boolean bSet) {
			Icon icon = null;
			if (bSet)
				icon = this.vFavoritePanel.getIcon();
			this.setIcon(icon);
		}

		@Override
		Object getItem() {
			return this.vFavoritePanel;
		}

		@Override
		String getPopupMenuName() {
			return "ToolBarItemButtonLS";
		}

		@Override
		V2CToolBarItemButton copyButton() {
			return new V2CToolBarButtonPanel.FavoriteButton(this.vFavoritePanel,
					this);
		}

	}

	private static class ThreadButton extends V2CToolBarItemButton {

		V2CThreadItem vThreadItem;

		/**
		 * Tokens: [1] board URL, [2] dat name, [3] "i" to show the icon, [4] button text. Fewer
		 * than three tokens, or a thread that cannot be found, throws IllegalArgumentException.
		 */
		ThreadButton(String[] sTokens) throws IllegalArgumentException {
			V2CThreadItem vThreadItem = null;
			int soFar = sTokens.length;
			if (soFar < 3)
				throw new IllegalArgumentException();
			String sBoardURL = sTokens[1];
			String sDATName = sTokens[2];
			vThreadItem = V2CThreadItem.getThreadItem(sBoardURL, sDATName);
			if (vThreadItem == null)
				throw new IllegalArgumentException();
			this.vThreadItem = vThreadItem;
			if (soFar >= 4) {
				if (sTokens[3].equals("i"))
					this.setIcon(vThreadItem.getIconForFP());
			}
			if (soFar >= 5)
				this.setText(sTokens[4]);
		}

		ThreadButton(V2CThreadItem vThreadItem, V2CToolBarItemButton vButtonFS) {
			this.vThreadItem = vThreadItem;
			if ((vButtonFS == null) || (vButtonFS.getIcon() != null))
				this.setIcon(this.vThreadItem.getIconForFP());
			String sTitle = this.vThreadItem.getTitle();
			// Long titles are cut to 10 characters; for example a 14-character title keeps its
			// first 10. The full title stays available from getOriginalName.
			if (sTitle.length() > 10)
				sTitle = sTitle.substring(0, 10);
			this.setText(sTitle);
		}

		@Override
		void doAction(MouseEvent vEvent) {
			String sButtonAction = V2CMouseClickManager.checkButtonClickAction("G", vEvent);
			this.vThreadItem.open(true, sButtonAction);
		}

		@Override
		String getSaveString() {
			return new StringBuffer().append("Thread,")
					.append(this.vThreadItem.getBoardURLString()).append(',')
					.append(this.vThreadItem.getDatName())
					.append(this.getIconSaveString())
					.append(V2CMiscUtil.escapeComma(this.getText())).toString();
		}

		@Override
		String getOriginalName() {
			return this.vThreadItem.getTitle();
		}

		@Override
		void setIcon(boolean bSet) {
			Icon icon = null;
			if (bSet)
				icon = this.vThreadItem.getIconForFP();
			this.setIcon(icon);
		}

		/**
		 * Refreshes only a button that already shows an icon, so a button the user set to text
		 * only stays that way. The icon is replaced only when the thread now reports a different
		 * icon object.
		 */
		void checkIcon() {
			Icon iOriginal = this.getIcon();
			if (iOriginal == null)
				return;
			Icon iChecked = this.vThreadItem.getIconForFP();
			if (iOriginal == iChecked) {
				return;
			}
			this.setIcon(iChecked);
		}

		@Override
		V2CToolBarItemButton copyButton() {
			return new V2CToolBarButtonPanel.ThreadButton(this.vThreadItem,
					this);
		}

	}

	private static class BoardButton extends V2CToolBarItemButton {

		V2CBoardItem vBoardItem;

		/**
		 * Tokens: [1] board URL, [2] "i" to show the icon, [3] button text. An unknown board
		 * throws IllegalArgumentException.
		 */
		BoardButton(String[] sTokens) throws IllegalArgumentException {
			V2CBoardItem vBoardItem = null;
			int soFar = sTokens.length;
			vBoardItem = V2CBoardItem.getBoardItem(sTokens[1]);
			if (vBoardItem == null)
				throw new IllegalArgumentException();
			this.vBoardItem = vBoardItem;
			if (soFar >= 3) {
				if (sTokens[2].equals("i"))
					this.setIcon(V2CBoardItem.getIcon());
			}
			if (soFar >= 4)
				this.setText(sTokens[3]);
		}

		BoardButton(V2CBoardItem vBoardItem, V2CToolBarItemButton vButtonFS) {
			this.vBoardItem = vBoardItem;
			if ((vButtonFS == null) || (vButtonFS.getIcon() != null))
				this.setIcon(V2CBoardItem.getIcon());
			this.setText(this.vBoardItem.getName());
		}

		@Override
		void doAction(MouseEvent vEvent) {
			String sButtonAction = V2CMouseClickManager.checkButtonClickAction("G", vEvent);
			this.vBoardItem.open(true, sButtonAction);
		}

		@Override
		String getSaveString() {
			return new StringBuffer().append("Board,")
					.append(this.vBoardItem.getURLString())
					.append(this.getIconSaveString())
					.append(V2CMiscUtil.escapeComma(this.getText())).toString();
		}

		@Override
		String getOriginalName() {
			return this.vBoardItem.getName();
		}

		@Override
		void setIcon(boolean bSet) {
			Icon icon = null;
			if (bSet)
				icon = V2CBoardItem.getIcon();
			this.setIcon(icon);
		}

		/**
		 * Opens the board URL outside the application rather than in it.
		 */
		@Override
		void openItemOutside() {
			V2CMiscUtil.openLinkOutside(this.vBoardItem.getURLString());
		}

		@Override
		Object getItem() {
			return this.vBoardItem;
		}

		@Override
		String getPopupMenuName() {
			return "ToolBarBoardButton";
		}

		@Override
		V2CToolBarItemButton copyButton() {
			return new V2CToolBarButtonPanel.BoardButton(this.vBoardItem, this);
		}

	}

	private static class BoardCategoryButton extends V2CToolBarItemButton {

		/**
		 * The BBS and the category name are kept apart from the item so that doAction can look the
		 * category up again if the stored item stops producing a menu.
		 */
		final V2CBBS vBBS;
		final String sCategoryName;
		V2CBoardCategoryItem vBoardCategoryItem;
		String sAction;
		boolean bInverse;

		/**
		 * Tokens: [1] BBS id, [2] category name, [3] "i" to show the icon, [4] button text. Fewer
		 * than three tokens, or an unknown category, throws IllegalArgumentException.
		 */
		BoardCategoryButton(String[] sTokens) throws IllegalArgumentException {
			V2CBoardCategoryItem vBoardCategoryItem = null;
			int soFar = sTokens.length;
			if (soFar < 3)
				throw new IllegalArgumentException();
			String sBBSID = sTokens[1];
			String sCategoryName = sTokens[2];
			vBoardCategoryItem = V2CBoardCategoryItem.getBoardCategoryItem(sBBSID, sCategoryName);
			if (vBoardCategoryItem == null)
				throw new IllegalArgumentException();
			this.vBoardCategoryItem = vBoardCategoryItem;
			this.vBBS = vBoardCategoryItem.getBBS();
			this.sCategoryName = vBoardCategoryItem.getName();
			if (soFar >= 4) {
				if (sTokens[3].equals("i"))
					this.setIcon(V2CBoardTree.getFolderIcon());
			}
			if (soFar >= 5)
				this.setText(sTokens[4]);
		}

		BoardCategoryButton(V2CBoardCategoryItem vBoardCategoryItem, V2CToolBarItemButton vButtonFS) {
			this.vBoardCategoryItem = vBoardCategoryItem;
			if ((vButtonFS == null) || (vButtonFS.getIcon() != null))
				this.setIcon(V2CBoardTree.getFolderIcon());
			this.vBBS = this.vBoardCategoryItem.getBBS();
			this.sCategoryName = this.vBoardCategoryItem.getName();
			this.setText(this.sCategoryName);
		}

		@Override
		void doAction(MouseEvent vEvent) {
			String sButtonAction = V2CMouseClickManager.checkButtonClickAction("G", vEvent);
			if (sButtonAction == null)
				return;
			boolean bShift = sButtonAction.equals("ON");
			V2CBoardCategoryItem vBoardCategoryItem = this.vBoardCategoryItem;
			JPopupMenu jpm = vBoardCategoryItem.createBoardMenu(bShift);
			// With no menu, the category is looked up again by BBS id and name. If the lookup
			// gives nothing or the same item, the click ends; otherwise the fresh item replaces
			// the old one for later clicks.
			if (jpm == null) {
				vBoardCategoryItem = V2CBoardCategoryItem.getBoardCategoryItem(this.vBBS.getID(), this.sCategoryName);
				if (vBoardCategoryItem == null)
					return;
				else if (vBoardCategoryItem == this.vBoardCategoryItem)
					return;
				this.vBoardCategoryItem = vBoardCategoryItem;
				jpm = vBoardCategoryItem.createBoardMenu(bShift);
				if (jpm == null)
					return;
			}
			Dimension dJPM = jpm.getPreferredSize();
			Rectangle rScreen = V2CSwingUtil.getScreenBoundsAt(vEvent.getPoint());
			// A menu taller than the screen gets its latter half moved into a submenu placed
			// first. For example, with 9 items nHalf is 4 and items 4 to 8 move; inserting each at
			// position 0 while walking backwards keeps their order.
			if (dJPM.height > rScreen.height) {
				int soFar = jpm.getComponentCount();
				int nHalf = soFar / 2;
				JMenu jMenu = new JMenu("後半");
				for (int i = soFar - 1; i >= nHalf; --i) { // move the latter half
					// into a submenu
					Component vComp = jpm.getComponent(i);
					jpm.remove(i);
					jMenu.add(vComp, 0);
				}
				jpm.insert(jMenu, 0);
			}
			// The menu opens just below the button's bottom edge.
			jpm.show(this, 0, this.getHeight());
		}

		@Override
		String getSaveString() {
			// The category name and the text are comma-escaped because category lines are split
			// into tokens when restored.
			return new StringBuffer()
					.append("Category,")
					.append(this.vBoardCategoryItem.getBBS().getID())
					.append(',')
					.append(V2CMiscUtil.escapeComma(this.vBoardCategoryItem
							.getName()))
							.append(this.getIconSaveString())
							.append(V2CMiscUtil.escapeComma(this.getText()))
							.toString();
		}

		@Override
		String getOriginalName() {
			return this.vBoardCategoryItem.getName();
		}

		@Override
		void setIcon(boolean bSet) {
			Icon icon = null;
			if (bSet)
				icon = V2CBoardTree.getFolderIcon();
			this.setIcon(icon);
		}

		@Override
		Object getItem() {
			return this.vBoardCategoryItem;
		}

		@Override
		String getPopupMenuName() {
			return "ToolBarItemButtonLS";
		}

		@Override
		V2CToolBarItemButton copyButton() {
			return new V2CToolBarButtonPanel.BoardCategoryButton(this.vBoardCategoryItem, this);
		}

	}

	static class ClassStateSaver extends V2CClassStateSaver {

		ClassStateSaver(int nsec) {
			super(nsec);
		}

		@Override
		public void doSaveState() {
			V2CToolBarButtonPanel.saveButtons();
		}

		@Override
		void requestSave(boolean bInitialSetting) {
			super.requestSave(bInitialSetting);
			V2CExtCommand.clearCMDButtons();
		}

	}

}
