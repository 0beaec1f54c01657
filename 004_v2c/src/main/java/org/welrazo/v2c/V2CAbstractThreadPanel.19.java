package org.welrazo.v2c;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {
	static int nScrollBarWidth;
	int charSpace;
	int lineHeight;
	static int nSmoothScrollStep;
	static float fVWheelScrollFactor;
	final boolean bPopup;
	final boolean bTwitter;
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	V2CPopupPanel vppChild;
	int nMode;
	V2CThreadGraph vtgThreadGraph;
	Point pPopupMenu;
	ActiveShape asPopupMenu;
	boolean bPopupMenuShowing;
	boolean bImageChanged;
	JScrollBar jsbVertical;
	JScrollBar jsbHorizontal;
	int lastVerticalScrollBarValue;
	int lastHorizontalScrollBarValue;
	boolean bVSBShown;
	boolean bHSBShown;
	Rectangle rDrawingArea;
	int nThreadDisplayHeight;
	int nContentHeight;
	int nGalleryHeight;
	boolean bAutoScrolling;
	boolean bFixASSpeed;
	int nYSpeedOffset;
	boolean bBLTRequest;
	final ViewPosition vpDispPos = new ViewPosition();
	boolean bSettingVSB;

	// Routines for listener
	public void mouseWheelMoved(MouseWheelEvent evt) {
		// Any wheel move stops auto scroll unless its speed is fixed. With a fixed speed, the
		// wheel adjusts the speed below instead.
		if(bAutoScrolling && !bFixASSpeed) {
			stopAutoScroll(false);
		}
		V2CGestureMap gm = getGestureMap();
		if(gm.mouseWheelMoved(evt))
			return;
		if(nMode == 1) {
			vtgThreadGraph.mouseWheelMoved(evt);
			return;
		}
		// Every modified wheel event is dropped, so it never scrolls the thread.
		if(evt.getModifiers() != 0) { // Ctrl とか ignore
			return;
		}
		if(bAutoScrolling && bFixASSpeed) {
			int r = evt.getWheelRotation();
			if(r > 0) {
				// Each wheel event changes the speed by exactly 1, whatever its rotation amount.
				nYSpeedOffset += 1;
			} else if(r < 0) {
				nYSpeedOffset -= 1;
			}
			return;
		}
		switch(evt.getScrollType()) {
		case MouseWheelEvent.WHEEL_UNIT_SCROLL:
			{
				int ree = evt.getUnitsToScroll();
				if(V2CApp.isMacintosh()) {
					// 加速をある程度抑える
					if(ree > 0) {
						// Integer division damps the step while keeping at least one unit. A value
						// of 7 becomes 2, and 2 becomes 1.
						ree = Math.max(ree / 3, 1);
					} else if(ree < 0) {
						ree = Math.min(ree / 3, -1);
					}
				}
				if(ree > 0) {
					unitDown(ree * fVWheelScrollFactor);
				} else if(ree < 0) {
					unitUp(-ree * fVWheelScrollFactor);
				}
			}
			break;
		case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
			int x = evt.getWheelRotation();
			if(x > 0) {
				pageDown();
			} else if(x < 0) {
				pageUp();
			}
			break;
		}
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent evt) {
		Object o = evt.getSource();
		int newPos = evt.getValue();
		if(o == jsbVertical) {
			// Programmatic setValue calls made inside setVerticalScrollBar arrive here too; this
			// guard keeps them from shifting iResOffset a second time.
			if(bSettingVSB) {
				return;
			}
			int moved = newPos - lastVerticalScrollBarValue;
			if(moved != 0) {
				lastVerticalScrollBarValue = newPos;
				// The offset moves opposite to the bar. Dragging from 100 to 130 gives moved 30,
				// so iResOffset drops by 30.
				vpDispPos.iResOffset -= moved;
				if(bPopup || reallyDrawDirect()) { // スレポップアップ時は BLT に拘らない
					bImageChanged = true;
				} else {
					bBLTRequest = true;
				}
				repaintDrawingArea();
			}
		} else if(o == jsbHorizontal) {
			if(newPos != lastHorizontalScrollBarValue) {
				lastHorizontalScrollBarValue = newPos;
				bImageChanged = true;
				repaintDrawingArea();
			}
		}
	}
	
	
	// スクロールバー関係
	void hideScrollBar() {
		jsbVertical.setVisible(false);
		jsbHorizontal.setVisible(false);
		bVSBShown = false;
		bHSBShown = false;
	}
	void resizeScrollBar() {
		int nWidth = getWidth();
		int w = nWidth;
		int h = nThreadDisplayHeight;
		// The bars use nScrollBarWidth unless the panel is narrower than twice that, in which case
		// they take half. With width 16 and a 20px panel, the bar is 10.
		if(w > nScrollBarWidth * 2) { // パネルが余りに小さいときだけ対策
			w = nScrollBarWidth;
		} else {
			w /= 2;
		}
		if(h > nScrollBarWidth * 2) {
			h = nScrollBarWidth;
		} else {
			h /= 2;
		}
		jsbVertical.setSize(w, nThreadDisplayHeight);
		setVerticalScrollBar();
		// While the vertical bar is shown, the horizontal bar stops short of it.
		jsbHorizontal.setSize(bVSBShown ? nWidth - w : nWidth, h);
		setHorizontalScrollBar();
	}
	void setVerticalScrollBar() {
		setVerticalScrollBar(nMode == 0 ? getDrawingRect().height : getRealDrawingRect().height);
	}
	void setVerticalScrollBar(int nDrawingHeight) {
		// Heights of 2 or less are skipped, which leaves the bar as it was.
		if(nDrawingHeight <= 2) {
			return;
		}
		// Must stay set until the end of this method so that the setValue calls below do not move
		// iResOffset through the adjustment listener.
		bSettingVSB = true;
		getInsets();
		JScrollBar jsb = jsbVertical;
		// Mode 2 sizes the bar by the gallery height; every other mode uses the thread content
		// height.
		int nCont = nMode != 2 ? nContentHeight : nGalleryHeight;
		if(nCont > nDrawingHeight) {
			if(nCont != jsb.getMaximum()) {
				jsb.setMaximum(nCont);
			}
			if(nDrawingHeight != jsb.getVisibleAmount()) {
				if(jsb.getValue() > nContentHeight - nDrawingHeight) { // 大きさを変えたときにずれる分
					jsb.setValue(Math.max(nContentHeight - nDrawingHeight, 0));
				}
				jsb.setVisibleAmount(nDrawingHeight);
			}
			int shift = nCont - nDrawingHeight;
			if(lastVerticalScrollBarValue > shift) {
				lastVerticalScrollBarValue = shift;
			}
			int inc = lineHeight;
			if(inc != jsb.getUnitIncrement()) {
				jsb.setUnitIncrement(inc);
			}
			// The block step is two lines less than a screen, and never less than one line. With
			// height 400 and lineHeight 20 it is 360.
			inc = Math.max(nDrawingHeight - 2 * lineHeight, lineHeight);
			if(inc != jsb.getBlockIncrement()) {
				jsb.setBlockIncrement(inc);
			}
			int x = getWidth() - jsb.getWidth();
			if(x != jsb.getLocation().x) {
				jsb.setLocation(x, 0);
			}
			// The bar is never made visible in mode 1.
			if(!bVSBShown && nMode != 1) {
				jsb.setVisible(true);
				jsb.repaint();
				bVSBShown = true;
				rDrawingArea = null;
			}
			if(!jsb.isEnabled()) {
				jsb.setEnabled(true);
			}
		} else {
			// A thread popup hides its bar when the content fits. Other panels keep it visible but
			// disabled and return to the top.
			if(!bPopup) { // スレポップアップ用
				if(jsb.isEnabled()) {
					jsb.setEnabled(false);
				}
				if(nCont != jsb.getMaximum()) {
					jsb.setMaximum(nCont);
				}
				int val = nDrawingHeight; // visibleAmount の restriction による
				if(val != jsb.getVisibleAmount()) {
					if(jsb.getValue() > nContentHeight - val) { // 大きさを変えたときにずれる分
						jsb.setValue(Math.max(nContentHeight - val, 0));
					}
					jsb.setVisibleAmount(val);
				}
				goToPageTop(false);
				int x = getWidth() - jsb.getWidth();
				if(x != jsb.getLocation().x) {
					jsb.setLocation(x, 0);
				}
				if(!bVSBShown && nMode != 1) {
					jsb.setVisible(true);
					jsb.repaint();
					bVSBShown = true;
					rDrawingArea = null;
				}
			} else if(bVSBShown) {
				goToPageTop(false);
				jsb.setVisible(false);
				repaintDrawingArea();
				bVSBShown = false;
				rDrawingArea = null;
			}
		}
		bSettingVSB = false;
	}
	
	void setHorizontalScrollBar() {
		int nDrawingWidth = getDrawingWidth();
		if(nDrawingWidth <= 2) {
			return;
		}
		int nCont = getMinContentWidth();
		if(nCont > nDrawingWidth) {
			JScrollBar jsb = jsbHorizontal;
			int max = nCont;
			if(max != jsb.getMaximum()) {
				jsb.setMaximum(max);
			}
			if(nDrawingWidth != jsb.getVisibleAmount()) {
				if(jsb.getValue() > nCont - nDrawingWidth) { // 大きさを変えたときにずれる分
					jsb.setValue(Math.max(nCont - nDrawingWidth, 0));
				}
				jsb.setVisibleAmount(nDrawingWidth);
			}
			int inc = charSpace;
			if(inc != jsb.getUnitIncrement()) {
				jsb.setUnitIncrement(inc);
			}
			inc = Math.max(nDrawingWidth - 2 * charSpace, charSpace);
			if(inc != jsb.getBlockIncrement()) {
				jsb.setBlockIncrement(inc);
			}
			// The horizontal bar sits at the bottom of the thread display, one bar thickness up.
			int y = nThreadDisplayHeight - nScrollBarWidth;
			if(y != jsb.getLocation().y) {
				jsb.setLocation(0, y);
			}
			// The horizontal bar only appears in mode 0.
			if(!bHSBShown && nMode == 0) {
				jsb.setVisible(true);
				jsb.repaint();
				rDrawingArea = null;
				bHSBShown = true;
			}
		} else {
			if(bHSBShown) {
				jsbHorizontal.setValue(0);
				jsbHorizontal.setVisible(false);
				bHSBShown = false;
				rDrawingArea = null;
				repaintDrawingArea();
			}
		}
	}
	
	// 状勢見て真っ当に上下スクロール
	void verticalScrollByPixel(int nDispl) {
		if(nDispl == 0) {
			return;
		}
		if(!checkBeforeScroll()) {
			return;
		}
		JScrollBar jsb = jsbVertical;
		int orig = jsb.getValue();
		int nMax = jsb.getMaximum() - jsb.getVisibleAmount();
		if((nDispl > 0 && orig >= nMax) || (nDispl < 0 && orig <= 0)) { // 元から限界
			return;
		}
		int nPos = orig + nDispl; // ターゲット
		if(nPos < 0) {
			nPos = 0;
		} else if(nPos > nMax) {
			nPos = nMax;
		}
		// Uses the same sign rule as adjustmentValueChanged. With orig 100, nDispl 50 and nMax
		// 120, the target clamps to 120 and iResOffset changes by -20.
		int moved = orig - nPos; // 実際の動き
		vpDispPos.iResOffset += moved;
		setLastVerticalScrollBarValue(nPos);
	}
	
	boolean checkKeyForwarding() {
		return vppChild instanceof V2CThreadPopup;
	}
	/**
	 * Closes child popups and the popup timer on every path except graph mode and an open popup
	 * menu. It returns false when the bar is hidden.
	 */
	boolean checkBeforeScroll() {
		if(nMode == 1) { // GraphPane モード
			return false;
		}
		if(bPopupMenuShowing) {
			return false;
		}
		stopPopupTimer(false);
		closeChildPopups();
		return jsbVertical.isVisible();
	}

	private void startScroll(int shift1, int shift2) {
		// With smooth scrolling on, only the pixel distance is requested; neither the offset nor
		// the bar is touched here.
		if(nSmoothScrollStep > 0) {
			requestSmoothScroll(shift2 - shift1);
		} else {
			// Same sign rule: the offset changes by old bar value minus new bar value.
			vpDispPos.iResOffset += shift1 - shift2;
			setLastVerticalScrollBarValue(shift2);
		}
	}
	
	void unitUp(float mult, boolean b) {
		// When b is false and a thread popup is open, the scroll goes to it. The popup gets false
		// as well, so nested popups pass it on down the chain.
		if(!b && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).unitUp(mult, false);
			return;
		}
		if(nMode == 1) {
			vtgThreadGraph.unitMove(true);
			return;
		}
		// Runs before the top-of-bar check, so child popups close even when no scroll follows.
		if(!checkBeforeScroll()) {
			return;
		}
		JScrollBar jsb = jsbVertical;
		int nv = jsb.getValue();
		if(nv == 0) {
			return;
		}
		// The step is truncated. A multiplier of 0.5 with a unit of 20 moves 10 pixels.
		int sh = (int)(mult * jsb.getUnitIncrement());
		int nv2 = nv - sh;
		if(nv2 < 0) {
			nv2 = 0;
		}
		startScroll(nv, nv2);
	}
	
	void pageDown() {
		pageDown(true);
	}
	void pageDown(boolean b) {
		if(!b && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).pageDown(false);
			return;
		}
		JScrollBar jsb = jsbVertical;
		int nv = jsb.getValue();
		int nMax = jsb.getMaximum() - jsb.getVisibleAmount();
		// At the bottom this selects the last res. The check comes before checkBeforeScroll, so it
		// also works while a popup menu is showing.
		if(nv >= nMax) { // 元が限界
			selectLastRes();
			return;
		}
		if(!checkBeforeScroll()) {
			return;
		}
		int nv2 = nv + jsb.getBlockIncrement();
		if(nv2 > nMax) {
			nv2 = nMax;
		}
		startScroll(nv, nv2);
	}
	
	void unitDown(float height) {
		unitDown(height, true);
	}

	void unitDown(boolean b) {
		unitDown(1f, b);
	}
	
	void unitDown(float height, boolean b) {
		if(!b && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).unitDown(height, false);
			return;
		}
		if(nMode == 1) {
			vtgThreadGraph.unitMove(false);
			return;
		}
		if(!checkBeforeScroll()) {
			return;
		}
		JScrollBar jsb = jsbVertical;
		int nv = jsb.getValue();
		int nMax = jsb.getMaximum() - jsb.getVisibleAmount();
		if(nv >= nMax) { // 元が限界
			return;
		}
		int nv2 = nv + (int)(height * jsb.getUnitIncrement());
		if(nv2 > nMax) {
			nv2 = nMax;
		}
		startScroll(nv, nv2);
	}
	
	V2CResItem getResItemOfPopup() {
		V2CResItem ri = getResItem(asPopupMenu);
		if(ri != null) {
			return ri;
		}
		// When no shape holds a res, the res is found from the y of the point where the menu was
		// opened.
		Point p = pPopupMenu;
		return p != null ? getResItemAt(p.y) : null;
	}

	V2CResItem getResItem(ActiveShape as) {
		return as != null ? as.getResItem() : null;
	}

	void popupRes(int[] resNums, Point point, int flags) {
		closeChildPopups();
		if(checkContainsVisibleRes(resNums)) {
			Point poi = point;
			V2CPopupPos pos = new V2CPopupPos(poi);
			vppChild = new V2CThreadPopup(this, 121, pos, resNums, flags);
		}
	}

	abstract void resNumClicked(int resIndex);

	void resNumClicked(ActiveShape as, MouseEvent evt, int clickType) {
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return;
		}
		if(clickType == 1) {
			resNumClicked(ri.getResIndex());
			return;
		} else if(clickType != 2) {
			return;
		}
		Shape sh = as.getShape();
		if(sh == null) {
			return;
		}
		closeChildPopups(false);
		int[] nos = new int[] { ri.getResIndex() };
		V2CPopupPos pos = getPopupPos(evt.getPoint(), sh, evt.getComponent(), true);
		vppChild = new V2CThreadPopup(this, 0, pos, nos, -1, true);
	}

	abstract void resLinkClicked(int resIndex);
	void resLinkClicked(ActiveShape as) {
		V2CTextSegment ts = as.getTextSegment();
		if(ts == null) {
			return;
		}
		int[] nos = ts.getResLinkNumber(vtrThreadRes.getNRes());
		if(nos == null || nos.length <= 0) {
			return;
		}
		// Only the first linked number is used.
		resLinkClicked(nos[0]);
	}

	boolean nameClicked(ActiveShape as, MouseEvent evt) { // 名前メール欄
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return false;
		}
		String actionStr;
		if(bTwitter) {
			int type2 = as.getType2();
			if(type2 == 128) {
				actionStr = "SU";
			} else {
				actionStr = "SN";
			}
		} else {
			actionStr = "NM";
		}
		String sAct = V2CMouseClickManager.checkClickAction(actionStr, evt);
		if(sAct == null) {
			return false;
		}
		closeChildPopups(false);
		if(sAct.equals("JR")) {
			String sName = ri.getNameString();
			if(sName == null || sName.length() == 0 || isNoName(ri)) {
				return false;
			}
			// Reads up to two leading '>' or '＞' followed by a run of digits. The name ">>12"
			// gives index 11.
			Pattern pat = Pattern.compile("[>＞]{0,2}(\\d+)(?!\\d)");
			Matcher mat = pat.matcher(sName);
			if(!mat.lookingAt()) {
				return false;
			}
			int nNo = V2CMiscUtil.parseInt(mat.group(1)) - 1;
			// Numbers out of range, or pointing at this same res, still count as handled but do
			// not jump.
			if(nNo < 0 || nNo >= vtrThreadRes.getNRes() || nNo == ri.getResIndex()) {
				return true;
			}
			jumpToResNumber(nNo);
			return true;
		} else {
			return performResPopupAction(as, evt, sAct, true);
		}
	}
	
	boolean timeClicked(ActiveShape as, MouseEvent evt) {
		if(!bTwitter) {
			return false;
		}
		V2CTextSegment ts = as.getTextSegment();
		if(ts != null && ts.getSubType() == 6) {
			V2CResItem ri = getResItem(as);
			if(ri == null) {
				return false;
			}
			if(V2CSwingUtil.showOKCancelWarningDialog("Tweetを外部ブラウザで開きます。")) {
				V2CTweetItem ti = (V2CTweetItem)ri;
				String u = ti.getURLString(false);
				V2CMiscUtil.openLinkOutside(u, this);
			}
			// Counts as handled even when the dialog is cancelled.
			return true;
		} else {
			return false;
		}
	}
	
	boolean idClicked(ActiveShape as, MouseEvent evt) { // ID
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return false;
		}
		String sAct = V2CMouseClickManager.checkClickAction("ID", evt);
		if(sAct == null) {
			return false;
		}
		closeChildPopups(false);
		if(sAct.equals("IH")) {
			addToNGID(true, null, ri);
		} else if(sAct.equals("IT")) {
			addToNGID(true, "T", ri);
		} else {
			performResPopupAction(as, evt, sAct, true);
		}
		return true;
	}
	
	void stockClicked(ActiveShape as, MouseEvent evt) {
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return;
		}
		String sURL = ri.getStockURLString();
		if(sURL != null) {
			V2CMiscUtil.openLinkWithWebBrowser(sURL, this);
		}
	}
	
	void profileClicked(ActiveShape as, MouseEvent evt) {
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return;
		}
		String sURL = createBeProfileURLString(ri);
		if(sURL == null) {
			return;
		}
		stopTimer(false);
		closeChildPopups(true);
		// Shift opens the profile in the browser. Otherwise the popup is shown only in online
		// mode, 5px to the right of the click.
		if(evt.isShiftDown()) {
			V2CMiscUtil.openLinkWithWebBrowser(sURL, this);
		} else if(V2CMain.isOnlineMode()){
			Point poi = evt.getPoint();
			
			poi.x += 5;
			poi = convertPointToScreenX(poi, evt.getComponent());
			vppChild = new V2CBePopup(this, sURL, poi, ri.getBeID());
		}
	}

	boolean miscClicked(ActiveShape as, MouseEvent evt, int clickType) {
		V2CTextSegment ts = as.getTextSegment();
		if(ts == null) {
			return false;
		}
		int nSub = ts.getSubType();
		if(nSub == 13) {
			resNumClicked(as, evt, clickType);
			return false;
		} else if(nSub != 9) {
			if(!V2CSwingUtil.isSimpleClick(evt)) {
				return false;
			}
		}
		V2CResItem ri = getResItem(as);
		// Only tweet items go on. Every case except 9 returns false.
		if(!(ri instanceof V2CTweetItem)) {
			return false;
		}
		V2CTweetItem ti = (V2CTweetItem)ri;
		switch(nSub) {
		case 8:
			{
				closeChildPopups(false);
				String s = ti.getInReplyToTweetID();
				if(V2CTwitterBBS.getTweetOfID(s, V2CThreadPanel.getTwitterHiddenThreadPanel())) {
					miscPopup(as, evt);
				}
				return false;
			}
		case 9:
			{
				String sAct = V2CMouseClickManager.checkClickAction("SR", evt);
				if(sAct == null) {
					return false;
				}
				closeChildPopups(false);
				return performResPopupAction(as, evt, sAct, true, 'r');
			}
		case 10:
			{
				V2CTwitterBBS.openUserTimeline(ti, 'c', true, vtiThreadItem, null);
				return false;
			}
		}
		return false;
	}
}
