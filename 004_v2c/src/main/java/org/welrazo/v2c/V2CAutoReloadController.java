/*
 * Provides the toolbar shown with a thread panel during auto reload. It holds start, pause and
 * stop buttons, toggles for next-thread, page scroll and one-line mode, a countdown label, and
 * buttons for settings and closing. Clicks are forwarded to the owning V2CThreadPanel or to
 * V2CAutoReloader, while the reloader's state is reported back through started and stopped.
 * Between those calls a one-second Swing Timer refreshes the countdown from the reloader's
 * remaining time and colours it by how near the reload is.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class V2CAutoReloadController extends JPanel implements ActionListener
{
	private static final Color cNormal = new Color(0x87CEEB);
	private static final Color cWarning = Color.YELLOW;
	private static final Color cPaused = new Color(0x98FB98);
	private static final Color cStopping = Color.RED;

	private static final int nReloadTimeUnit = 1800;
	/**
	 * Colour thresholds in seconds: warning at 360 or less (1800 / 5) and stopping at 180 or less
	 * (1800 / 10).
	 */
	private static final int nWarningLimit = nReloadTimeUnit / 5;
	private static final int nStoppingLimit = nReloadTimeUnit / 10;

	V2CThreadPanel vThreadPanel;

	JButton jbStart;
	JButton jbPause;
	JButton jbStop;
	JToggleButton jtbNextThread;
	JToggleButton jtbPage;
	JToggleButton jtbOneLineMode;
	JLabel jlTimeIndicator;
	JButton jbSet;
	JButton jbClose;

	/**
	 * Set by started and cleared by stopped. setCount ignores timer updates while it is false, so
	 * a late tick cannot repaint a stopped indicator.
	 */
	boolean bRunning;

	private Timer tUpdateTimer;

	public V2CAutoReloadController(V2CThreadPanel vtp)
	{
		super(new GridBagLayout());
		if (V2CApp.isMacintosh())
			setOpaque(true);

		vThreadPanel = vtp;

		V2CAutoReloader va = vtp.vAutoReloader;

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.VERTICAL;

		Insets ins = new Insets(2, 7, 2, 7);
		jbStart = createButton("arstart", ins, gbc);
		jbPause = createButton("arpause", ins, gbc);
		jbStop = createButton("arstop", ins, gbc);

		ins = new Insets(2, 2, 2, 2);
		jtbNextThread = createToggleButton("arnextth", true, ins, gbc);

		// The initial page-scroll state comes from the panel's existing reloader, or from the
		// static default when the panel has none yet.
		jtbPage = createToggleButton("arpagesc",
			(va != null ? va.bPageScroll : V2CAutoReloader.bPageScroll0),
			ins, gbc);

		boolean b = vtp.isOneLineMode();
		jtbOneLineMode = createToggleButton("ar1lmode", b, ins, gbc);

		jlTimeIndicator = new JLabel("00:00:00");
		jlTimeIndicator.setBorder(BorderFactory.createEmptyBorder(
			2, 4, 2, 4));
		jlTimeIndicator.setFont(
			jlTimeIndicator.getFont().deriveFont(Font.BOLD, 12.0f));
		jlTimeIndicator.setOpaque(true);
		resetCount();
		add(jlTimeIndicator, gbc);
		gbc.gridx++;
		jbSet = createButton("arset", ins, gbc);
		jbClose = createButton("arclose", ins, gbc);

		// When the panel is not already in one-line mode but the reloader or the default asks for
		// it, the toggle and the panel are switched later on the event queue, after this
		// constructor has returned.
		if (!b) {
			b = (va != null ? va.bOneLineMode : V2CAutoReloader.bOneLineMode0);
			if (b) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						jtbOneLineMode.setSelected(true);
						vThreadPanel.setOneLineMode(true);
					}
				});
			}
		}
	}

	/**
	 * Returning true makes revalidate calls from inside this toolbar stop here rather than laying
	 * out the containers above it again.
	 */
	public boolean isValidateRoot()
	{
		return true;
	}

	/**
	 * Adds the button at the current column and advances gbc.gridx, so the call order in the
	 * constructor sets the left-to-right order.
	 */
	private JButton createButton(String s, Insets ins,
			GridBagConstraints gbc)
	{
		JButton jb = new JButton(V2CSwingUtil.getSystemIcon(s));
		jb.setFocusable(false);
		if (V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak()) {
			V2CMacQuaquaSupport.resetVisualMargin(jb);
			V2CMacQuaquaSupport.setSquareButtonStyle(jb);
		}
		jb.setMargin(ins);
		jb.addActionListener(this);
		add(jb, gbc);
		gbc.gridx++;
		return jb;
	}

	private JToggleButton createToggleButton(String s, boolean b, Insets ins,
			GridBagConstraints gbc)
	{
		JToggleButton jb = new JToggleButton(V2CSwingUtil.getSystemIcon(s));
		jb.setFocusable(false);
		if (V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak()) {
			V2CMacQuaquaSupport.resetVisualMargin(jb);
			V2CMacQuaquaSupport.setSquareButtonStyle(jb);
		}
		if (b) {
			jb.setSelected(b);
		}
		jb.setMargin(ins);
		jb.addActionListener(this);
		add(jb, gbc);
		gbc.gridx++;
		return jb;
	}

	boolean isPageMode()
	{
		return jtbPage.isSelected();
	}

	void togglePageMode()
	{
		jtbPage.setSelected(!jtbPage.isSelected());
	}

	boolean isOneLineMode()
	{
		return jtbOneLineMode.isSelected();
	}

	void setOneLineMode(boolean b)
	{
		jtbOneLineMode.setSelected(b);
	}

	/**
	 * bRunning must be set before updateCount, which otherwise returns without drawing.
	 */
	void started()
	{
		bRunning = true;
		updateCount();
		startUpdateTimer();
	}

	void stopped()
	{
		bRunning = false;
		stopUpdateTimer();
		resetCount();
	}

	void setMode(V2CAutoReloadController vc)
	{
		if (vc != null) {
			setNextThread(vc.getNextThread());
			jtbPage.setSelected(vc.jtbPage.isSelected());
			jtbOneLineMode.setSelected(vc.jtbOneLineMode.isSelected());
		}
	}

	void toggleNextThread()
	{
		setNextThread(!getNextThread());
	}

	void setNextThread(boolean b)
	{
		jtbNextThread.setSelected(b);
	}

	boolean getNextThread()
	{
		return jtbNextThread.isSelected();
	}

	void resetCount()
	{
		setCount(0, false);
	}

	void updateCount()
	{
		V2CAutoReloader va = vThreadPanel.vAutoReloader;
		setCount(va != null ? va.getRemainingTime() : 0, true);
	}

	/**
	 * Formats seconds as hh:mm:ss, with negative input clamped to 0; for example, 3725 gives
	 * 01:02:05. Hours are not capped, so 100 hours shows as 100:00:00. A reset (bUpdating false)
	 * clears the background to null; otherwise the paused colour wins over the time thresholds.
	 */
	void setCount(int nSec, boolean bUpdating)
	{
		if (bUpdating && !bRunning)
			return;

		if (nSec < 0)
			nSec = 0;
		StringBuffer sb = new StringBuffer();
		int nTemp;
		nTemp = nSec / 3600;
		if (nTemp < 10)
			sb.append('0');
		sb.append(nTemp);
		sb.append(':');
		nTemp = nSec / 60 % 60;
		if (nTemp < 10)
			sb.append('0');
		sb.append(nTemp);
		sb.append(':');
		nTemp = nSec % 60;
		if (nTemp < 10)
			sb.append('0');
		sb.append(nTemp);
		jlTimeIndicator.setText(sb.toString());

		Color cB;
		if (bUpdating) {
			V2CAutoReloader va = vThreadPanel.vAutoReloader;
			if (va != null && va.isPaused()) {
				cB = cPaused;
			} else if (nSec <= nStoppingLimit) {
				cB = cStopping;
			} else if (nSec <= nWarningLimit) {
				cB = cWarning;
			} else {
				cB = cNormal;
			}
		} else {
			cB = null;
		}
		jlTimeIndicator.setBackground(cB);
	}

	/**
	 * Reuses one timer, created on first use with this panel as its listener. Restarting a running
	 * timer makes the next tick come a full second after the call.
	 */
	void startUpdateTimer()
	{
		if (tUpdateTimer == null) {
			tUpdateTimer = new Timer(1000, this);
		} else if (tUpdateTimer.isRunning()) {
			tUpdateTimer.stop();
		}
		tUpdateTimer.start();
	}

	void stopUpdateTimer()
	{
		if (tUpdateTimer != null && tUpdateTimer.isRunning()) {
			tUpdateTimer.stop();
		}
	}

	/**
	 * Timer ticks arrive here too and are told apart from button clicks by their source.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == jbStart) {
			vThreadPanel.startAutoReload(true);
		} else if (src == jbPause) {
			vThreadPanel.togglePauseAutoReload();
		} else if (src == jbStop) {
			vThreadPanel.stopAutoReload();
		} else if (src == jtbPage) {
			vThreadPanel.setScrollMode(jtbPage.isSelected());
		} else if (src == jtbOneLineMode) {
			vThreadPanel.setOneLineMode(jtbOneLineMode.isSelected());
		} else if (src == jbSet) {
			V2CAutoReloader.setAutoReload();
		} else if (src == jbClose) {
			vThreadPanel.hideAutoReloadController(true);
		} else if (src == tUpdateTimer) {
			updateCount();
		}
	}
}
