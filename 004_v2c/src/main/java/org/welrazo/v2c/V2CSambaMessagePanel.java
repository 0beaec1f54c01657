/*
 * Shows a non-modal countdown dialog when posting must wait, and blocks the calling thread until
 * the dialog closes. The calling thread sleeps, and the dialog's close handler interrupts it. The
 * result is true if the countdown plus the chosen margin ran out with auto-send on, or if the user
 * pressed the write-now button. ESC, the cancel button and the window close button give false. The
 * auto-send flag, margin seconds and window position are stored as one packed user property.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

public class V2CSambaMessagePanel extends JPanel implements ActionListener {
	private static final String sConfKey = "WritePanel.SambaConf";
	
	/**
	 * Range for the margin spinner and for the stored margin value.
	 */
	private static final int NMINWTIME = 1;
	private static final int NMAXWTIME = 120;

	/* インスタンス変数 {{{ */
	
	final Thread thPostThread = Thread.currentThread();
	String sDialogTitle;
	Timer tTimer;
	int nSec;
	JScrollPane vScrollPane;
	JCheckBox jcbSendMessageAutomatically;
	JLabel jlRemainingTime;
	JToggleButton jtbHideMessage;
	JSpinner jsMarginTime;
	/**
	 * volatile because it is set on the event thread and read by getResult on the calling thread.
	 */
	volatile JDialog jDialog;
	
	Point pPos;
	
	JButton jbWrite, jbCancel;
	
	boolean bAutoSend;
	boolean bWrite;
	volatile boolean bResult;
	/**
	 * Keeps the close handler from running its body twice if windowClosed fires more than once.
	 */
	boolean bClosed;
	
	/* }}} */
	
	static boolean showNinpoChoMessage(String sMessage, int nWriteTime, V2CThreadItem ti) {/*{{{*/
		return showMessage(sMessage, nWriteTime, ti, "忍法帖: ");
	}/*}}}*/
	
	static boolean showIwashiMessage(String sMessage, int nWriteTime, V2CThreadItem ti) {/*{{{*/
		return showMessage(sMessage, nWriteTime, ti, "鰯は何処へ: ");
	}/*}}}*/
	
	static boolean showMessage(String sMessage, int nSec, V2CThreadItem ti) {/*{{{*/
		return showMessage(sMessage, nSec, ti, "Samba24: ");
	}/*}}}*/
	
	private static boolean showMessage(String sMessage, int nSec, V2CThreadItem ti, String sDialogTitle) {/*{{{*/
		// compose dialog
		final V2CSambaMessagePanel swp = new V2CSambaMessagePanel(sMessage, nSec, ti, sDialogTitle);
		
		// show dialog and start waiting
		try {
			// The dialog is built on the event thread; invokeAndWait returns once it is shown,
			// because it is non-modal.
			EventQueue.invokeAndWait(
				new Runnable() {
					public void run() {
						swp.showMessage();
					}
				}
			);
			// Sleeps long enough that only the close handler's interrupt normally ends it; the
			// resulting exception is swallowed on purpose.
			Thread.sleep(86400000000L);
		} catch (Exception e) {
		}
		
		// getResult also stops the timer and disposes the dialog if the sleep ended some other
		// way.
		return swp.getResult();
	}/*}}}*/
	
	private V2CSambaMessagePanel(String sMessage, int nSec, V2CThreadItem ti, String sDialogTitle) {/*{{{*/
		// create viewer
		super(new GridBagLayout());
		this.nSec = nSec;
		this.sDialogTitle = sDialogTitle;
		
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		String sSec = String.valueOf(nSec);
		
		V2CHTMLPane jtaSambaMessage = new V2CHTMLPane(sMessage);
		jtaSambaMessage.setHonorDisplayProperties(false);
		JScrollPane jscSambaMessage = new JScrollPane(jtaSambaMessage);
		this.vScrollPane = jscSambaMessage;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		add(jscSambaMessage, gbc);

		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy++;
		JLabel jl = new JLabel("あと " + sSec + " sec たたないと書けません ");
		this.jlRemainingTime = jl;
		jl.setForeground(Color.RED);
		gbc.gridwidth = 2;
		add(jl, gbc);
		gbc.gridx = 2;
		JToggleButton jtb = new JToggleButton("メッセージを隠す");
		this.jtbHideMessage = jtb;
		jtb.setFocusable(false);
		jtb.addActionListener(this);
		gbc.anchor = GridBagConstraints.EAST;
		add(jtb, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy++;
		V2CProperty prop = V2CApp.getUserProperty();
		V2CPackedPropValue prConfSamba = prop.getPackedValue(sConfKey);
		
		// Defaults apply when nothing is stored: auto-send on, margin 3 seconds, no saved
		// position.
		boolean bAutoSend = true;
		int nMarginTime = 3;
		if (prConfSamba != null) {
			// The stored flag is the inverse of auto-send, so an absent flag means on.
			bAutoSend = !prConfSamba.getBoolean('a');
			nMarginTime = prConfSamba.getIntInRange('T', 3, NMINWTIME, NMAXWTIME);
			pPos = prConfSamba.getPoint('P');
		}
		
		gbc.gridwidth = 1;
		JCheckBox jcb = new JCheckBox("自動的に再度書き込む（", bAutoSend);
		this.jcbSendMessageAutomatically = jcb;
		jcb.setFocusable(false);
		add(jcb, gbc);
		gbc.gridx++;

		JSpinner js = new JSpinner(new SpinnerNumberModel(nMarginTime, NMINWTIME, NMAXWTIME, 1));
		jsMarginTime = js;
		js.setFocusable(false);
		add(js, gbc);
		gbc.gridx++;
		add(new JLabel("秒余裕を見る）"), gbc);
	}/*}}}*/
	
	/**
	 * Must run on the event thread; it wires the buttons, ESC key, close handler and timer, then
	 * shows the dialog.
	 */
	void showMessage() {/*{{{*/
		String[] bnsButtons = { "今すぐ再書き込み", "キャンセル" };
		JButton[] btnButtons = (JButton[]) V2CSwingUtil.createJButtonForOptionPane(bnsButtons, true);
		JButton jb;
		jb = btnButtons[0];
		this.jbWrite = jb;
		jb.addActionListener(this);
		jb = btnButtons[1];
		this.jbCancel = jb;
		jb.addActionListener(this);
		JOptionPane jop = new JOptionPane(
			this,
			JOptionPane.WARNING_MESSAGE,
			JOptionPane.DEFAULT_OPTION,
			null,
			btnButtons,
			null
		);
		final JDialog jMessage = jop.createDialog(V2CMain.v2cMain, sDialogTitle);
		jDialog = jMessage;
		jMessage.setModal(false);
		jMessage.setResizable(true);
		jMessage.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JRootPane jrp = jMessage.getRootPane();
		// ESC disposes the dialog like the cancel button, which leads to a false result.
		jrp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
		   .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "disposeDialogByESC");
		jrp.getActionMap().put(
				"disposeDialogByESC",
				new AbstractAction() {
					public void actionPerformed(ActionEvent event) {
						jDialog.dispose();
					}
				});
		jMessage.addWindowListener(
			new WindowAdapter() {
				public void windowClosed(WindowEvent event) {
					if (bClosed) {
						return;
					}
					
					bClosed = true;
					tTimer.stop();
					// True if the timer triggered auto-send or write-now was pressed; ESC, cancel
					// and the close button leave both flags false.
					bResult = bAutoSend || bWrite;
					// Wakes the calling thread from its long sleep in showMessage.
					thPostThread.interrupt();
					
					// On cancel only the position is updated, so the stored auto-send and margin
					// values are kept.
					if (!bResult) {/*{{{*/
						// キャンセルした場合は位置だけを保存
						V2CProperty prop = V2CApp.getUserProperty();
						V2CPackedPropValue prOldSamba = prop.getPackedValue(sConfKey);
						V2CPackedPropValue prToPut = prOldSamba == null ? new V2CPackedPropValue() : prOldSamba;
						prToPut.setPoint('P', jMessage.getLocation());
						prop.putPackedValue(sConfKey, prToPut);
						return;
					}/*}}}*/
					
					boolean bNewAutoSend = jcbSendMessageAutomatically.isSelected();
					int nNewMarginTime = V2CSwingUtil.getInt(jsMarginTime);
					V2CPackedPropValue prConfSamba = new V2CPackedPropValue();
					prConfSamba.setBoolean('a', !bNewAutoSend);
					// The default of 3 is not stored; reading falls back to 3 when the value is
					// absent.
					if (nNewMarginTime != 3) {
						prConfSamba.setInt('T', nNewMarginTime);
					}
					prConfSamba.setPoint('P', jMessage.getLocation());
					V2CApp.getUserProperty().putPackedValue(sConfKey, prConfSamba);
				}
			}
		);
		// Ticks once per second with its own copy of the remaining seconds.
		this.tTimer = new Timer(1000, new SambaTimer(nSec));
		tTimer.start();
		V2CMain.vTmp = tTimer;
		// The stored position is passed to checkWindowPosition before it is applied.
		if (pPos != null) {
			V2CSwingUtil.checkWindowPosition(pPos);
			jMessage.setLocation(pPos);
		}
		jMessage.setVisible(true);
	}/*}}}*/
	
	/**
	 * Called on the calling thread after it wakes; it reads the flag first, then stops the timer
	 * and closes the dialog if either is still active.
	 */
	boolean getResult() {/*{{{*/
		boolean bValue = bResult;	
		Timer tt = tTimer;
		if (tt != null && tt.isRunning()) {
			tt.stop();
		}
		JDialog d = jDialog;
		if (d != null && d.isVisible()) {
			d.dispose();
		}
		return bValue;
	}/*}}}*/
	
	public void actionPerformed(ActionEvent ae) {/*{{{*/
		Object o = ae.getSource();
		// Hiding the message and calling pack() shrinks the dialog to the countdown row and
		// controls.
		if (o == jtbHideMessage) {
			vScrollPane.setVisible(!jtbHideMessage.isSelected());
			jDialog.pack();
			return;
		}
		
		// Write-now sets bWrite before dispose so the close handler sees it; cancel only disposes.
		if (o instanceof JButton) {
			if (o == jbWrite) {
				bWrite = true;
			}

			jDialog.dispose();
		}
	}/*}}}*/
	
	/**
	 * The counter keeps going below zero, so the label can show negative seconds while the margin
	 * runs.
	 */
	private class SambaTimer implements ActionListener {
		int nSec;
		boolean bColorChanged;
		
		SambaTimer(int nSec) {/*{{{*/
			this.nSec = nSec;
		}/*}}}*/
		
		public void actionPerformed(ActionEvent ae) {/*{{{*/
			int nValue = --nSec;
			// The label turns from red to black once when the wait has run out.
			if (!bColorChanged && nValue <= 0) {
				bColorChanged = true;
				jlRemainingTime.setForeground(Color.BLACK);
			}
			jlRemainingTime.setText("あと " + nValue + " sec たたないと書けません ");
			
			// With auto-send unchecked the dialog stays open and only the label updates.
			if (!jcbSendMessageAutomatically.isSelected()) {
				return;
			}
			
			Object o = jsMarginTime.getValue();
			if (o instanceof Integer) {
				int n = ((Integer)o).intValue();
				
				// Closing waits for the margin past zero: with 10 seconds and a margin of 3, the
				// 13th tick gives -3 + 3 = 0 and closes the dialog with a true result.
				if (nValue + n <= 0) {
					bAutoSend = true;
					jDialog.dispose();
				}
			}
		}/*}}}*/
	}
}
