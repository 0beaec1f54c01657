/*
 * Shows a row of toggle buttons: one per tweet-filter item, then a rest button and an all button.
 * The class is both the click handler and the layout manager of its own panel. The buttons act
 * like a radio group: a click deselects the previous button and derives a filter bitmask. The mask
 * and the clicked button's saved view position go to the thread panel, and the position it returns
 * is stored for the button just left. Moving, inserting or deleting a filter rebuilds the button
 * and position arrays and renumbers the action commands, which hold each button's index. A popup
 * listener records a static target for the static delete and change methods.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class V2CThreadFilterSelector implements ActionListener, LayoutManager {
	private static final Color cNewResColor = new Color(255, 99, 71);	// tomato
	/**
	 * Set only by ButtonPopupListener.setupAction, together with jtbPopupTarget; being static, the
	 * latest setup from any selector decides what deleteFilter and changeFilter act on.
	 */
	private static V2CTweetFilter vTargetFilter = null;
	private static JToggleButton jtbPopupTarget = null;

	private class ButtonPopupListener extends V2CPopupListener {
		final JToggleButton jtbTarget;

		ButtonPopupListener(final JToggleButton jtbTarget, boolean filter) {
			// Filter-item buttons get the "TweetFilterButton" popup, the rest and all buttons get
			// "TweetFilter".
			super(filter ? "TweetFilterButton" : "TweetFilter");
			this.jtbTarget = jtbTarget;
		}

		void setupAction(MouseEvent evMouse) {
			vTargetFilter = vTweetFilter;
			jtbPopupTarget = jtbTarget;
		}
	}

	final V2CThreadPanel vThreadPanel;
	final V2CTweetFilter vTweetFilter;
	final JPanel jPanel;

	JToggleButton[] lToggleButton;
	JToggleButton jtbRest, jtbAll, jtbLastSelected;
	/**
	 * nFilterMask is 0 for all, -1 (every bit) for rest and 1 << i for filter button i; iSaveIndex
	 * is 0 for all, -1 for rest and i + 1 for filter button i.
	 */
	int nFilterMask, iSaveIndex;
	/**
	 * One saved view position per button: filter button i at index i, rest at lToggleButton.length
	 * and all at lToggleButton.length + 1, so this array stays two longer than the button array.
	 */
	V2CAbstractThreadPanel.ViewPosition [] vViewPositions;

	/**
	 * Filled by preferredLayoutSize; layoutContainer uses nPreferredHeight as every button's
	 * height, so it is 0 until a preferred size has been computed.
	 */
	int nPreferredWidth, nPreferredHeight;

	static void deleteFilter() {
		final V2CTweetFilter vTweetFilter = vTargetFilter;
		final JToggleButton jtbTarget = jtbPopupTarget;
		// Both targets stay null until a setupAction has run, so nothing happens before that.
		if (vTweetFilter == null || jtbTarget == null) return;
		final String strNum = jtbTarget.getActionCommand();
		// Rest and all buttons carry a null action command, which stops here.
		if (strNum == null) return;
		vTweetFilter.deleteFilter(V2CMiscUtil.parseInt(strNum, -1));
	}

	static void changeFilter(final String strCmd) {		
		final V2CTweetFilter vTweetFilter = vTargetFilter;
		final JToggleButton jtbTarget = jtbPopupTarget;
		if (vTweetFilter == null || jtbTarget == null) return;
		// The action command holds the button's index in the filter list.
		final int nIndex = V2CMiscUtil.parseInt(jtbTarget.getActionCommand(), -1);
		if (strCmd.equals("DupFilter"))
			vTweetFilter.duplicateFilter(nIndex);
		else if(strCmd.equals("DelFilter"))
			vTweetFilter.deleteFilter(nIndex);
		else if(strCmd.equals("NewFilter"))
			vTweetFilter.configFilter(nIndex, true);
		else if(strCmd.equals("ConfigFilter"))
			vTweetFilter.configFilter(nIndex, false);
		else if(strCmd.equals("FilterToLeft"))
			vTweetFilter.moveFilter(nIndex, true);
		else if(strCmd.equals("FilterToRight"))
			vTweetFilter.moveFilter(nIndex, false);
	}

	public V2CThreadFilterSelector(
		final V2CThreadPanel vThreadPanel,
		final V2CTweetFilter vTweetFilter,
		final int iSaveIndex,
		final V2CAbstractThreadPanel.ViewPosition[] vpViewPositions
	) {
		this.vThreadPanel = vThreadPanel;
		this.vTweetFilter = vTweetFilter;
		final JPanel jPanel = new JPanel(this);
		this.jPanel = jPanel;
		JToggleButton[] lToggleButton;
		if (vTweetFilter != null) {
			final int nCount = vTweetFilter.getNumFilter();
			lToggleButton = new JToggleButton[nCount];
			for (int i = 0; i < nCount; i++) {
				final V2CTweetFilterItem vFilter = vTweetFilter.getFilterItem(i);
				lToggleButton[i] = createToggleButton(vFilter.getLabel(), String.valueOf(i), true, jPanel, -1);
			}
		} else
			lToggleButton = new JToggleButton[0];
		this.lToggleButton = lToggleButton;

		final V2CAbstractThreadPanel.ViewPosition[] vNewPositions =
			new V2CAbstractThreadPanel.ViewPosition[lToggleButton.length + 2];

		// Saved positions beyond the new length are dropped, e.g. 5 saved positions for 2 filters
		// copies only the first 4.
		final int nCopy = Math.min((vpViewPositions == null ? 0 : vpViewPositions.length), vNewPositions.length);
		int i = nCopy;
		while(--i >= 0)	// copy from old array
			vNewPositions[i] = new V2CAbstractThreadPanel.ViewPosition(vpViewPositions[i]);
		i = vNewPositions.length;
		while(--i >= nCopy)	// set current position as default
			vNewPositions[i] = new V2CAbstractThreadPanel.ViewPosition(vThreadPanel.vpDispPos);
		this.vViewPositions = vNewPositions;
		// Rest and all are added after the filter buttons, so filter button i is panel component
		// i; filterMoved and delOrInsFilter rely on this when they remove and add by index.
		jtbRest = createToggleButton("残り", null, false, jPanel, -1);
		jtbAll = createToggleButton("全て", null, false, jPanel, -1);
		jtbAll.setSelected(true);
		jtbLastSelected = jtbAll;
		// A nonzero iSaveIndex restores an earlier selection by clicking its button; 0 means all,
		// already selected above.
		if (iSaveIndex != 0) {
			this.iSaveIndex = iSaveIndex;
			selectFilter(iSaveIndex, true);
		}
	}

	boolean showSelector(boolean bShow) {
		final JPanel panel = jPanel;
		// Returns true only when the visibility actually changed.
		if (panel.isVisible() == bShow)
			return false;
		panel.setVisible(bShow);
		return true;
	}

	boolean filterMoved(int i, int j, boolean bToLeft) {
		final JToggleButton [] l = lToggleButton;
		final JToggleButton jtb1 = l[i], jtb2 = l[j];
		jtb1.setActionCommand(String.valueOf(j));
		jtb2.setActionCommand(String.valueOf(i));
		l[i] = jtb2;
		l[j] = jtb1;
		final V2CAbstractThreadPanel.ViewPosition [] vpos = this.vViewPositions;
		V2CAbstractThreadPanel.ViewPosition vpTmp = vpos[i];
		vpos[i]= vpos[j];
		vpos[j] = vpTmp;
		final JPanel jPanel = this.jPanel;
		// Removing component i and re-adding jtb1 at j swaps the two buttons when j is next to i,
		// the one-step move the single-bit mask shift below also assumes.
		jPanel.remove(i);
		jPanel.add(jtb1, j);
		boolean bRevalidate = false;
		final JToggleButton jtbLastSelected = this.jtbLastSelected;
		if (jtbLastSelected == jtb1) {
			final int nFilterMask = this.nFilterMask;
			// The selected filter's bit follows its button, e.g. moving the selected button from 3
			// to 2 turns mask 8 into 4.
			if (bToLeft)
				this.nFilterMask = nFilterMask >> 1;
			else
				this.nFilterMask = nFilterMask << 1;
			bRevalidate = true;
		} else if (jtbLastSelected == jtb2) {
			final int nFilterMask = this.nFilterMask;
			if (bToLeft)
				this.nFilterMask = nFilterMask << 1;
			else
				this.nFilterMask = nFilterMask >> 1;
			bRevalidate = true;
		}
		if (bRevalidate)
			vThreadPanel.setTweetFilterMask(this.nFilterMask);
		jPanel.revalidate();
		return true;
	}

	boolean filterDeleted(int nIndex) {
		return delOrInsFilter(nIndex, null, false);
	}
	boolean filterInserted(int nIndex, V2CTweetFilterItem vFilterItem) {
		return delOrInsFilter(nIndex, vFilterItem, true);
	}
	private boolean delOrInsFilter(
		final int nIndex, final V2CTweetFilterItem vFilterItem, final boolean bInsert
	) {
		final JToggleButton [] lNow = this.lToggleButton;
		final V2CAbstractThreadPanel.ViewPosition [] vpNow = this.vViewPositions;
		final int nLength = lNow.length;
		final int nNewLength = nLength + (bInsert ? 1 : -1);
		// An insert accepts nIndex from 0 to the old length, a delete from 0 to the old length
		// minus 1.
		if (bInsert ? (nIndex >= nNewLength) : (nIndex > nNewLength))
			return false;	// 指定されたボタンが存在しない (通常は起きない)
		final JToggleButton [] l = new JToggleButton[nNewLength];
		final V2CAbstractThreadPanel.ViewPosition [] vposNew =
			new V2CAbstractThreadPanel.ViewPosition[nNewLength + 2];
		if (nIndex > 0) {	// 挿入/削除不要な左半分同士をコピー
			System.arraycopy(lNow, 0, l, 0, nIndex);
			System.arraycopy(vpNow, 0, vposNew, 0, nIndex);
		}
		if (bInsert) {	// 追加するボタンを作成
			l[nIndex] = createToggleButton(vFilterItem.getLabel(), String.valueOf(nIndex), true, jPanel, nIndex);
			vposNew[nIndex] = new V2CAbstractThreadPanel.ViewPosition(vThreadPanel.vpDispPos);
		} else {	// 指定されたボタンを削除
			jPanel.remove(nIndex);
		}
		boolean bRestoreFilter = false;
		JToggleButton jtb;
		int n, nDiff;
		final JToggleButton jtbLastSelected = this.jtbLastSelected;
		// Insert shifts buttons after nIndex one slot right (source n - 1), delete shifts them one
		// slot left (source n + 1); each moved button gets its new index as action command.
		for (n = nIndex + (bInsert ? 1 : 0), nDiff = (bInsert ? -1 : 1); n < nNewLength; n++) {
			l[n] = jtb = lNow[n + nDiff];
			jtb.setActionCommand(String.valueOf(n));
			if (jtb == jtbLastSelected)
				bRestoreFilter = true;
		}
		lToggleButton = l;	// 作成/削除の結果を設定
		// The copy carries the remaining filter positions plus the trailing rest and all slots,
		// e.g. deleting index 1 of 4 copies old slots 2 to 5 into new slots 1 to 4.
		if (bInsert)
			System.arraycopy(vpNow, nIndex, vposNew, nIndex + 1, nNewLength + 1 - nIndex);
		else
			System.arraycopy(vpNow, nIndex + 1, vposNew, nIndex, nNewLength + 2 - nIndex);
		vViewPositions = vposNew;
		if (bRestoreFilter) {
			int nFilterMask = this.nFilterMask;
			// A selected button that shifted keeps its selection by shifting its bit the same way.
			this.nFilterMask = nFilterMask = (bInsert ? (nFilterMask << 1) : (nFilterMask >> 1));
			vThreadPanel.setTweetFilterMask(nFilterMask);
		} else if (!bInsert && lNow[nIndex].isSelected()) {
			this.nFilterMask = 0;
			vThreadPanel.setTweetFilterMask(0);
			jtbAll.setSelected(true);
			this.jtbLastSelected = jtbAll;
		}
		jPanel.revalidate();
		return true;
	}

	private JToggleButton createToggleButton(
		final String strLabel, final String strCommand, boolean bFilter, final JPanel jPanel, int index
	) {
		final JToggleButton jtb = new JToggleButton(strLabel);
		final Insets vInsets = jtb.getMargin();
		// Horizontal margin is the smaller of the vertical margin sum and the mean horizontal
		// margin, but at least 6, e.g. insets 2,14,2,14 give min(4, 14) = 4, raised to 6.
		int hINS = Math.max(Math.min(vInsets.top + vInsets.bottom, (vInsets.left + vInsets.right) / 2), 6);
		jtb.setMargin(new Insets(vInsets.top, hINS, vInsets.bottom, hINS));
		jtb.setActionCommand(strCommand);
		// Not focusable, so clicking a button does not take keyboard focus.
		jtb.setFocusable(false);
		jtb.addActionListener(this);
		jtb.addMouseListener(new ButtonPopupListener(jtb, bFilter));
		if (index >= 0)
			jPanel.add(jtb, index);
		else
			jPanel.add(jtb);
		return jtb;
	}

	JPanel getPanel() {
		return jPanel;
	}

	boolean updateLabel(int index, final String strLabel) {
		final JToggleButton [] l = this.lToggleButton;
		if (index < 0 || index >= l.length)
			return false;
		final JToggleButton jtb = l[index];
		// Returns false for an out-of-range index or an unchanged label, skipping the revalidate.
		if (jtb.getText().equals(strLabel))
			return false;
		jtb.setText(strLabel);
		jPanel.revalidate();
		return true;
	}

	int getSaveIndex() {
		return iSaveIndex;
	}

	V2CAbstractThreadPanel.ViewPosition [] getViewPositions() {
		return vViewPositions;
	}

	void selectFilter(int index) {
		selectFilter(index, false);
	}

	/**
	 * Index 0 picks all and 1 to length picks filter button index - 1. Rest is picked by 9 in a
	 * normal call or by -1 on restore, the -1 being what iSaveIndex holds for rest. doClick runs
	 * actionPerformed as a user click would.
	 */
	private void selectFilter(int index, boolean bRestore) {
		JToggleButton jtb = null;
		if (index == 0)
			jtb = jtbAll;
		else if (index == (bRestore ? -1 : 9))
			jtb = jtbRest;
		else if (lToggleButton != null && index > 0 && index <= lToggleButton.length)
			jtb = lToggleButton[index - 1];
		if (jtb != null)
			jtb.doClick();
	}

	public void actionPerformed(ActionEvent evThis) {
		final Object objSource = evThis.getSource();
		if (!(objSource instanceof JToggleButton))
			return;
		final JToggleButton jtbThis = (JToggleButton) objSource;
		// Clicking the already selected button deselects it; reselecting it keeps exactly one
		// button selected.
		if (!jtbThis.isSelected()) {
			jtbThis.setSelected(true);
			return;
		}
		final JToggleButton [] l = lToggleButton;
		jtbLastSelected.setSelected(false);
		jtbLastSelected = jtbThis;
		int nMask = -1, nSave = -1;
		if (jtbThis == jtbAll) {
			nMask = 0;
		} else if (jtbThis == jtbRest) {
			nMask = -1;
			nSave = -2;
		} else {
			// The bit shifts once per button passed, so filter button i gets 1 << i.
			nMask = 1;
			for (int i = 0; i < l.length ; i++) {
				if (jtbThis == l[i]) {
					nSave = i;
					break;
				}
				nMask <<= 1;
			}
		}
		nFilterMask = nMask;
		// Slot of the button being left, taken from iSaveIndex before it is overwritten.
		int nLastSave = iSaveIndex - 1;
		iSaveIndex = nSave + 1;
		// Negative saves map past the filter slots: -2 (rest) to length, -1 (all) to length + 1.
		if (nSave < 0)
			nSave = l.length + nSave + 2;
		final V2CAbstractThreadPanel.ViewPosition vpNew =
			vThreadPanel.tweetFilterSelectionChanged(nMask, vViewPositions[nSave]);
		if (vpNew != null) {
			V2CAbstractThreadPanel.ViewPosition [] vpos = vViewPositions;
			if (nLastSave < 0)
				nLastSave = l.length + nLastSave + 2;
			if (nLastSave >= 0 && nLastSave < vpos.length)
				vViewPositions[nLastSave] = vpNew;
		}
	}

	public void addLayoutComponent(String name, Component comp) {}
	public void removeLayoutComponent(Component comp) {}

	/**
	 * wMax holds the tallest preferred height; both totals are cached for layoutContainer.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		final int nCount = parent.getComponentCount();
    	int wTotal = 0, wMax = 0, h;
    	Dimension dim;
        for (int i = nCount - 1; i >= 0; i--) {
			dim = parent.getComponent(i).getPreferredSize();
			wTotal += dim.width;
			if (wMax < (h = dim.height))
				wMax = h;
        }
        nPreferredWidth = wTotal;
        nPreferredHeight = wMax;
        return new Dimension(wTotal, wMax);
    }

    public Dimension minimumLayoutSize(Container parent) {
        // A zero minimum lets the panel get narrower than its buttons, which layoutContainer then
        // shrinks.
        return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent) {
		final int nCount = parent.getComponentCount();
        if (nCount <= 0)
        	return;
        final int w = parent.getWidth(), h = nPreferredHeight;
        final int [] lWidth = new int[nCount];
        int wTotal = 0, i, j, n;
        for (i = 0; i < nCount; i++)
        	wTotal += (lWidth[i] = parent.getComponent(i).getPreferredSize().width);
        if (wTotal > w) {
        	// distribute the available width evenly, shrinking each button by what does not fit
        	final int [] lRest = new int[nCount];
	        System.arraycopy(lWidth, 0, lRest, 0, nCount);
	        j = w;
	        i = nCount;
	        // Each round gives every button still short of its width a share n = max(j / i, 1) of
	        // the remaining width j. Here i is how many buttons still had width to receive in the
	        // previous round (all at first). E.g. width 100 for buttons 30, 80, 60 ends with 30,
	        // 35, 35.
	        while(j > 0) {
		        n = Math.max(j / i, 1);
		        i = 0;
		        for (int k = 0; k < nCount; k++) {
		        	final int r = lRest[k];
		        	if (r > 0) {
		        		i++;
			        	if (r <= n) {
			        		lRest[k] = 0;
			        		j -= r;
			        	} else {
			        		lRest[k] = r - n;
			        		j -= n;
			        	}
		        		if (j <= 0)
		        			break;
		        	}
		        }
	        }
	        // lRest now holds what each button did not receive, so this leaves the width it was
	        // granted.
	        for (i = 0; i < nCount; i++)
	        	lWidth[i] -= lRest[i];
        }
        // Buttons are placed left to right, each starting where the previous one ended, all at the
        // cached preferred height.
        for (i = j = 0; i < nCount; i++, j += n)
        	parent.getComponent(i).setBounds(j, 0, n = lWidth[i], h);
	}

	void setButtonColor(int nResMask, boolean bRestNew, boolean bAllNew) {
		jtbRest.setForeground(bRestNew ? cNewResColor : null);
		jtbAll.setForeground(bAllNew ? cNewResColor : null);
		final JToggleButton[] lToggleButton = this.lToggleButton;
		for (int i = 0; i < lToggleButton.length; i++) {
			// Bit i of nResMask colours filter button i; the unsigned shift brings the next bit
			// down without sign fill, and null restores the inherited foreground.
			lToggleButton[i].setForeground((nResMask & 1) != 0 ? cNewResColor : null);
			nResMask >>>= 1;
		}
	}
}
