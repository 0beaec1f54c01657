package org.welrazo.v2c;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

public class V2CFavoriteMenu extends JPopupMenu implements ActionListener, MouseMotionListener, MouseWheelListener {
	/**
	 * Builds the popup menu for a favorites panel with one nested menu per folder.
	 */
	public V2CFavoriteMenu(V2CFavoritePanel vPanel) {
		super();

		// Asks for a non-lightweight popup; the scroll code below moves the popup's ancestor
		// window, and the wheel code ignores a JFrame ancestor.
		setLightWeightPopupEnabled(false);

		createMenu(vPanel);
		addMouseWheelListener(this);
	}

	void createMenu(V2CFavoritePanel vPanel) {
		createMenu(this, (DefaultMutableTreeNode)vPanel.getModel().getRoot());
	}

	/**
	 * Walks the tree recursively in child order, adding a submenu for each folder and an entry for
	 * each item that has a label.
	 */
	private void createMenu(JPopupMenu vPopupMenu, DefaultMutableTreeNode node) {
		int iSize = node.getChildCount();
		for (int iIndex = 0; iIndex < iSize; iIndex++) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(iIndex);
			Object oItem = childNode.getUserObject();

			if (oItem instanceof V2CFavoriteFolder) {
				JMenu vMenu = new JMenu(((V2CFavoriteFolder)oItem).getName());
				vMenu.addMouseMotionListener(this);
				vPopupMenu.add(vMenu);

				JPopupMenu vChildPopupMenu = vMenu.getPopupMenu();
				vChildPopupMenu.setLightWeightPopupEnabled(false);

				vChildPopupMenu.addMouseWheelListener(this);
				createMenu(vChildPopupMenu, childNode);
			} else {
				String sText = null;
				Icon vIcon = null;
				if (oItem instanceof V2CThreadItem) {
					V2CThreadItem vThreadItem = (V2CThreadItem)oItem;
					// An inactive thread keeps sText null and gets no entry, as does any user
					// object of an unlisted type.
					if (vThreadItem.isActive()) {
						sText = vThreadItem.getTitle();
						vIcon = vThreadItem.getIconForFP();
					}
				} else if (oItem instanceof V2CBoardItem) {
					sText = ((V2CBoardItem)oItem).getName();
					vIcon = V2CBoardItem.getIcon();
				} else if (oItem instanceof V2CRSSItem) {
					sText = ((V2CRSSItem)oItem).getName();
					vIcon = V2CRSSItem.getIcon();
				} else if (oItem instanceof V2CURLItem) {
					V2CURLItem vURLItem = (V2CURLItem)oItem;
					sText = vURLItem.getLabel();
					vIcon = vURLItem.getIcon();
				}

				if (sText != null) {
					FavoriteMenuItem menuItem = new FavoriteMenuItem(sText, vIcon, oItem);
					menuItem.addActionListener(this);
					menuItem.addMouseMotionListener(this);
					vPopupMenu.add(menuItem);
				}
			}
		}

		// A menu left empty, including a folder whose items were all skipped, gets one disabled
		// placeholder entry.
		if (vPopupMenu.getComponentCount() == 0) {
			JMenuItem vMenuItem = new JMenuItem("（なし）");
			vMenuItem.setEnabled(false);
			vPopupMenu.add(vMenuItem);
		}
	}

	public void actionPerformed(ActionEvent event) {
		Object oSource = event.getSource();
		int iModifiers = event.getModifiers();

		if (oSource instanceof FavoriteMenuItem) {
			// The click action is looked up under "G" with 'B' when Shift is held and 'A'
			// otherwise; only "ON" opens in a new window.
			String sAction =
				V2CMouseClickManager.getMouseAction("G",
									(iModifiers & (ActionEvent.SHIFT_MASK)) != 0 ? 'B' :'A');

			boolean bOpenNewWindow = (sAction != null && sAction.equals("ON"));

			Object oItem = ((FavoriteMenuItem)oSource).oItem;
			if (oItem instanceof V2CThreadItem)
				((V2CThreadItem)oItem).open(true, bOpenNewWindow);
			else if (oItem instanceof V2CBoardItem)
				((V2CBoardItem)oItem).open(true, bOpenNewWindow);
			else if (oItem instanceof V2CRSSItem)
				((V2CRSSItem)oItem).open(true, bOpenNewWindow, false);
			else if (oItem instanceof V2CURLItem)
				((V2CURLItem)oItem).open(bOpenNewWindow, false);
		} else if (oSource instanceof Timer) {
			Timer vTimer = (Timer)oSource;
			// A tick from a timer that is no longer the current one clears the field and does
			// nothing else.
			if (vTimer != tScrollTimer) {
				tScrollTimer = null;
				return;
			}

			Window vPopupWindow = wPopupWindow;
			if (vPopupWindow == null) {
				tScrollTimer = null;
				return;
			}

			Point vPoint = V2CSwingUtil.getMouseLocationOnScreen(null);
			Rectangle bounds = V2CSwingUtil.getScreenBoundsAt(vPoint);

			Rectangle vPopupBounds = vPopupWindow.getBounds();

			int iMouseX = vPoint.x;
			int iMouseY = vPoint.y;

			// Scrolling stops unless the mouse is still horizontally within the popup and within 5
			// pixels of the same screen edge that started it.
			if (!(iMouseX > vPopupBounds.x && iMouseX < vPopupBounds.x + vPopupBounds.width
				  && (bOnTop ? iMouseY < bounds.y + 5 : iMouseY > bounds.y + bounds.height - 5))) {
				tScrollTimer = null;
				return;
			}

			int iPopupY = vPopupBounds.y;
			if (bOnTop) {
				if (iPopupY >= bounds.y) {
					tScrollTimer = null;
					return;
				} else
					// 一度に 20 ドット動く
					iPopupY = Math.min(bounds.y, iPopupY + 20);
			} else {
				if ((iPopupY + vPopupBounds.height) <= (bounds.y + bounds.height)) {
					tScrollTimer = null;
					return;
				} else
					iPopupY =
						Math.max(bounds.y + bounds.height - vPopupBounds.height,
								 iPopupY - 20);
			}

			vPopupWindow.setBounds(new Rectangle(vPopupBounds.x, iPopupY,
												 vPopupBounds.width, vPopupBounds.height));
			// 再度タイマーが起動されるように
			vTimer.start();
		}
	}

	public void mouseDragged(MouseEvent event) {
	}

	public void mouseMoved(MouseEvent event) {
		// Edge scrolling is off on Java before 1.5 unless running on a Macintosh.
		if (V2CApp.javaVersionLessThan(1, 5) && !V2CApp.isMacintosh())
			return;

		// 既に TIMER が起動されている時
		if (tScrollTimer != null)
			return;

		Window vPopupWindow = SwingUtilities.getWindowAncestor(event.getComponent());
		// ポップアップウィンドウに所属していないコンポーネント上で
		// このリスナが動作したときは
		if (vPopupWindow == null)
			return;
		else
			wPopupWindow = vPopupWindow;

		Point vPoint = event.getPoint();

		// スクリーンのサイズ（タスクバーによっては作業エリアのサイズ）を取得
		Rectangle bounds = V2CSwingUtil.getScreenBoundsAt(vPoint);

		// マウスカーソルがスクリーンの上下端に内側に接しているかチェック
		Point vMouseEventPoint = V2CSwingUtil.getMouseLocationOnScreen(event);
		int iMouseY = vMouseEventPoint.y;
		// Within 5 pixels of the top edge scrolls down toward it, within 5 of the bottom scrolls
		// up; elsewhere nothing starts.
		if (iMouseY < bounds.y + 5)
			bOnTop = true;
		else if (iMouseY > bounds.y + bounds.height - 5)
			bOnTop = false;
		else
			return;

		Rectangle vPopupBounds = vPopupWindow.getBounds();
		// 既に一番上又は一番下に行っているのなら
		// それ以上スクロールする必要はない
		if (bOnTop) {
			// ウィンドウの上端がスクリーンの上端内側に接しているときは
			if (vPopupBounds.y >= bounds.y)
				// スクロールする必要はない
				return;
		} else {
			// ウィンドウの下端がスクリーンの下端内側に接しているときは
			if ((vPopupBounds.y + vPopupBounds.height) <= (bounds.y + bounds.height))
				// スクロールする必要はない
				return;
		}

		// 50 ミリ秒後にスクロールを開始する
		tScrollTimer = new Timer(50, this);
		// A single 50 ms tick; actionPerformed starts it again for each further step.
		tScrollTimer.setRepeats(false);
		tScrollTimer.start();
	}

	public void mouseWheelMoved(MouseWheelEvent event) {
		Window vPopupWindow = SwingUtilities.getWindowAncestor(event.getComponent());
		// Nothing moves unless the component sits in a popup window rather than a frame.
		if (vPopupWindow == null || vPopupWindow instanceof JFrame)
			return;

		int iUnits = event.getUnitsToScroll();
		// Mac ではスクロール量を 1/3 にする
		if (V2CApp.isMacintosh()) {
			// Example: 3 units become 1, and 1 unit becomes max(0, 1) = 1, so a small turn still
			// moves; -2 becomes -1.
			if (iUnits > 0)
				iUnits = Math.max(iUnits / 3, 1);
			else if (iUnits < 0)
				iUnits = Math.min(iUnits / 3, -1);
		}

		Point vPoint = V2CSwingUtil.getMouseLocationOnScreen(event);
		Rectangle vPopupBounds = vPopupWindow.getBounds();

		int iMouseY = vPoint.y;
		int iPopupY = vPopupBounds.y;

		// Positive units lift the window. Example: y = 0, height 500, mouse y 300, 3 units: limit
		// 490, max(-30, -190) = -30, so y becomes -30 and the bottom never rises within 10 pixels
		// of the mouse.
		if (iUnits > 0) {
			// ウィンドウの下端から 10 ドット上に離したところを北限とする
			int iPopupN = iPopupY + vPopupBounds.height - 10;
			// 既に北限を超えている場合は
			if (iPopupN <= iMouseY)
				// 動かさない
				return;

			// マウスカーソルとウィンドウの北限の距離と
			// 「1 回につき 10 ドットで動かそうとしたとき」のどちらがより
			// 少なく動かそうとしているのか
			vPopupBounds.y = iPopupY + Math.max(-10 * iUnits, iMouseY - iPopupN);
		} else {
			// ウィンドウの上端から 10 ドット下に離したところを南限とする
			int iPopupS = iPopupY + 10;
			// 既に南限を割っている場合は
			if (iPopupS >= iMouseY)
				// 動かさない
				return;

			// マウスカーソルとウィンドウの南限の距離と
			// 「1 回につき 10 ドットで動かそうとしたとき」のどちらがより
			// 少なく動かそうとしているのか
			vPopupBounds.y = iPopupY + Math.min(-10 * iUnits, iMouseY - iPopupS);
		}

		vPopupWindow.setBounds(vPopupBounds);
	}

	/**
	 * Menu entry that carries the favorite object it opens when chosen.
	 */
	static class FavoriteMenuItem extends JMenuItem {
		Object oItem;

		FavoriteMenuItem(String sText, Icon vIcon, Object oItem) {
			super(sText, vIcon);

			this.oItem = oItem;
		}
	}

	// 必要なときに適宜オブジェクトを生成させる
	Timer tScrollTimer;

	/**
	 * True when the current edge scroll targets the top edge, false for the bottom; read by each
	 * timer tick.
	 */
	boolean bOnTop;

	/**
	 * Popup window found by the mouseMoved call that started the timer; the ticks move this
	 * window.
	 */
	Window wPopupWindow;
}
