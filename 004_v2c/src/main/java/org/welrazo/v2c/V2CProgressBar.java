/*
 * Shows the status bar progress indicator: an owner icon, a progress bar and a stop label. A
 * single shared instance is created lazily. setState may be called from any thread; it stores the
 * state and runs updateProgressBar on the event dispatch thread, either directly or through
 * invokeLater with this Runnable. While a state is in progress, a 200 ms timer keeps polling it.
 * Changes reach the JProgressBar only through the Changed flags. When bMacSpecial is set,
 * disabling the stop label starts a 100 ms fade timer that counts nFadeFactor down and repaints
 * this bar and the memory gauge.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class V2CProgressBar extends V2CStatusBarComponent
	implements Runnable, ActionListener
{
	static V2CProgressBar vProgressBar;
	static V2CPanel vpOwner;

	static Icon icStop, icOnline, icOffline;

	static {
		icStop = V2CSwingUtil.getItemIcon("Stop");
		icOnline = V2CSwingUtil.getItemIcon("Online");
		icOffline = V2CSwingUtil.getItemIcon("Offline");
	}

	static V2CProgressBar getInstance() {
		V2CProgressBar vProgressBar = V2CProgressBar.vProgressBar;

		if (vProgressBar == null) {
			vProgressBar = new V2CProgressBar();
			V2CProgressBar.vProgressBar = vProgressBar;
		}

		return vProgressBar;
	}

	static void stopProgress() {
		getInstance().stopProgressIfPossible();
	}

	public static void setState
		(V2CPanel vPanel, V2CProgressState vProgState)
	{
		if (vPanel == null || vProgState == null)
			return;

		getInstance().setProgState(vPanel, vProgState);
	}

	static void notifyOnlineStateChange() {
		getInstance().onlineStateChanged();
	}

	JLabel jTargetLabel, jStopLabel;
	JProgressBar jProgressBar;

	public V2CProgressBar() {
		super(new GridBagLayout(), null);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		Insets insets = c.insets = new Insets(0, 2, 0, 1);
		c.fill = GridBagConstraints.VERTICAL;

		jTargetLabel = new JLabel();
		setIdleIcon();

		add(jTargetLabel, c);

		c.gridx++;
		jProgressBar = new JProgressBar(0, 100);
		// Only the width of 100 matters here; fill BOTH with weighty 1 stretches the bar to the
		// row height.
		jProgressBar.setPreferredSize(new Dimension(100, 8));
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;

		add(jProgressBar, c);

		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = insets;

		c.gridx++;

		jStopLabel = new JLabel(icStop);
		jStopLabel.addMouseListener(new StopButtonListener());
		jStopLabel.setEnabled(false);

		add(jStopLabel, c);

		c.gridx++;

		tTimer = new Timer(200, this);
		tFadeTimer = new Timer(100, this);
	}

	/**
	 * Fixed width of 130; the same size is returned as minimum, preferred and maximum, so layouts
	 * never resize it.
	 */
	public Dimension getPreferredSize() { return new Dimension(130, nHeight); }
	public Dimension getMaximumSize() { return getPreferredSize(); }
	public Dimension getMinimumSize() { return getPreferredSize(); }

	void onlineStateChanged() {
		Icon ic = jTargetLabel.getIcon();

		// Only an idle icon is swapped; an owner icon shown during progress is left in place.
		if (ic == icOnline || ic == icOffline) {
			setIdleIcon();
		}
	}

	void setIdleIcon() {
		setIcon(V2CMain.isOnlineMode() ? icOnline : icOffline);
	}

	void setIcon(Icon ic) {
		if (jTargetLabel.getIcon() != ic)
			jTargetLabel.setIcon(ic);
	}

	synchronized void setProgState(V2CPanel vPanel,
		V2CProgressState vProgressState)
	{
		// A state that is not in progress is stored as null, which checkInProgress treats as
		// finished.
		if (vProgressState != null && vProgressState.isInProgress())
			this.psProgState = vProgressState;
		else
			psProgState = null;

		setOwnerIcon(vPanel);

		if (EventQueue.isDispatchThread())
			updateProgressBar();
		else
			EventQueue.invokeLater(this);
	}

	void setOwnerIcon(V2CPanel vPanel) {
		Icon ic = null;

		if (vPanel != null)
			ic = vPanel.getDefaultIcon();

		// The owner's icon is shown only while in progress and only if the panel supplies one;
		// otherwise the online or offline icon is used.
		if (psProgState != null && psProgState.isInProgress() && ic != null)
			setIcon(ic);
		else
			setIdleIcon();
	}

	/**
	 * Returns the new mode; setProgState uses a true result to skip copying bounds and value.
	 */
	boolean setIndeterminateMode(boolean bIndetMode) {
		if (bIndetMode != this.bIndetMode) {
			bIndetModeChanged = true;
			this.bIndetMode = bIndetMode;
		}

		return bIndetMode;
	}

	void setProgressBound(int nMin, int nMax) {
		if (this.nMin != nMin) {
			bBoundChanged = true;
			this.nMin = nMin;
		}
		if (this.nMax != nMax) {
			bBoundChanged = true;
			this.nMax = nMax;
		}
	}

	void setProgressValue(int nValue) {
		if (this.nValue != nValue) {
			bValueChanged = true;
			this.nValue = nValue;
		}
	}

	boolean bIndetModeChanged, bBoundChanged, bValueChanged;
	int nMin, nMax, nValue;
	boolean bIndetMode;
	V2CProgressState psProgState;

	Timer tTimer, tFadeTimer;

	/**
	 * Acts only on transitions: entering progress starts the poll timer, and leaving it stops the
	 * timer and resets the widgets in doStartStopProgress.
	 */
	boolean checkInProgress() {
		boolean bInProgress =
			psProgState != null && psProgState.isInProgress();

		boolean bChanged = false;

		if (bInProgress) {
			if (!this.bInProgress) {
				this.bInProgress = true;
				tTimer.start();
				bChanged = true;
			}
		}
		else if (this.bInProgress) {
			tTimer.stop();
			this.bInProgress = false;
			bChanged = true;
		}

		if (bChanged)
			doStartStopProgress(this.bInProgress);

		return bInProgress;
	}

	void doStartStopProgress(boolean bInProgress) {
		jProgressBar.setStringPainted(bInProgress);

		if (!bInProgress) {
			jProgressBar.setValue(0);
			setIdleIcon();
			enableStopLabel(false);

			bIndetMode = false;
			jProgressBar.setIndeterminate(bIndetMode);
		}
		else {
			// Marks everything dirty, so the first update after starting pushes the full state
			// even if the values match the last run.
			bIndetModeChanged = true;
			bBoundChanged = true;
			bValueChanged = true;
		}
	}

	boolean bInProgress;

	boolean setProgState() {
		if (!checkInProgress())
			return false;

		enableStopLabel(psProgState.isStoppable());

		// In indeterminate mode the bounds and value are not copied, because they would not be
		// shown.
		if (setIndeterminateMode(psProgState.isIndetMode()))
			return true;

		if (!psProgState.isIndetMode()) {
			setProgressBound(psProgState.nMin, psProgState.nMax);
			setProgressValue(psProgState.nValue);
		}

		return true;
	}

	public void run() {
		updateProgressBar();
	}

	public void actionPerformed(ActionEvent ev) {
		Object s = ev.getSource();

		if (s == tTimer) {
			updateProgressBar();
		}
		else if (s == tFadeTimer) {
			int nFadeFactor = this.nFadeFactor;

			// Counts down one step per tick. From 10, ticks give 9, 8, ... 0, which is ten
			// repaints; at 0 the timer is stopped. A factor already at 0 or -1 goes negative, so
			// nothing is stored or repainted.
			if (--nFadeFactor <= 0)
				tFadeTimer.stop();

			if (nFadeFactor >= 0) {
				this.nFadeFactor = nFadeFactor;
				repaint();
				V2CMemoryGauge.getInstance().repaint();
			}
		}
	}

	synchronized void updateProgressBar() {
		// Stops when nothing is in progress; otherwise only the parts whose flags were set are
		// pushed to the bar, and each flag is then cleared.
		if ( !  setProgState())
			return;

		if (bIndetModeChanged) {
			jProgressBar.setIndeterminate(bIndetMode);
			jProgressBar.setStringPainted(!bIndetMode);
			bIndetModeChanged = false;
		}

		if (bBoundChanged) {
			jProgressBar.setMinimum(nMin);
			jProgressBar.setMaximum(nMax);
			bBoundChanged = false;
		}

		if (bValueChanged) {
			jProgressBar.setValue(nValue);
			bValueChanged = false;
		}
	}

	void enableStopLabel(boolean b) {
		boolean bEnabled = jStopLabel.isEnabled();
		jStopLabel.setEnabled(b);

		if (bMacSpecial && b != bEnabled) {
			Timer tFadeTimer = this.tFadeTimer;

			if (b) {
				if (tFadeTimer.isRunning())
					tFadeTimer.stop();
				// -1 marks no fade in progress; the fade only runs when the label goes from
				// enabled to disabled.
				nFadeFactor = -1;
				repaint();
				V2CMemoryGauge.getInstance().repaint();
			}
			else {
				// Starts the fade at 10 steps; a timer that is already running is not restarted,
				// but the count is reset.
				nFadeFactor = 10;
				if (!tFadeTimer.isRunning())
					tFadeTimer.start();
			}
		}
	}

	public void paintComponent(Graphics g) {
		if (bMacSpecial) {
			checkFadeFactor((Graphics2D)g);

			Insets insets = getInsets();

			int nX = insets.left;
			int nY = insets.top;
			int nWidth = getWidth() - nX - insets.right;
			int nHeight = getHeight() - nY - insets.bottom;

			g.setColor(cMacBG);
			g.fillRect(nX, nY, nWidth, nHeight);
		}

		super.paintComponent(g);
	}

	void stopProgressIfPossible() {
		if (!jStopLabel.isEnabled())
			return;

		// Copied to a local because setProgState may replace or clear the field from another
		// thread.
		V2CProgressState psProgState = this.psProgState;
		if (psProgState != null) {
			psProgState.stop();
			enableStopLabel(false);
		}
	}

	class StopButtonListener extends MouseAdapter {
		public void mouseClicked(MouseEvent ev) {
			// A click stops the current state and disables the label; it does nothing when no
			// state is set.
			if (psProgState == null)
				return;

			psProgState.stop();
			enableStopLabel(false);
		}
	}
}
