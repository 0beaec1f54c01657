/*
 * Shows the progress of an image cache conversion in a dialog that holds a status label, a
 * progress bar and a read-only message area. showStartupPanel blocks its caller in a modal,
 * buttonless dialog until another thread calls hideStartupPanel. setStatus, addMessage and
 * setMaximum hand their work to the event dispatch thread with invokeAndWait, so they are meant to
 * be called from a worker thread. setValue only stores a count, and a 100 ms Swing timer started
 * by the first positive setMaximum copies that count to the bar.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/*
 * 画像キャッシュ変換の進捗表示パネル。
 */
public class V2CImgCacheConvStatusPanel extends JPanel implements ActionListener {

	/**
	 * Assigned just before the modal dialog is shown; volatile so another thread sees the
	 * assignment. hideStartupPanel dereferences it, so it must be non-null by the time that method
	 * runs.
	 */
	volatile JDialog jdConvDialog;

	JLabel jlStatus;
	JProgressBar jProgressBar;
	/**
	 * An nMax of zero or less means the total is unknown and the bar stays indeterminate; nValue
	 * is the latest count, which the bar shows on the next timer tick.
	 */
	int nMax, nValue;
	JTextArea jtaErrors;
	/**
	 * Created by the first positive setMaximum and stopped by hideStartupPanel.
	 */
	Timer tTimer;

	public V2CImgCacheConvStatusPanel(Font font) {
		super(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.insets = new Insets(4, 4, 4, 4);

		JLabel jlLabel = new JLabel(" ");
		this.jlStatus = jlLabel;

		if (font != null) {
			jlLabel.setFont(font);
		}
		gc.anchor = GridBagConstraints.CENTER;
		this.add(jlLabel, gc);
		gc.anchor = GridBagConstraints.WEST;

		gc.gridy++;

		JProgressBar jpb = new JProgressBar(0, 100);
		this.jProgressBar = jpb;
		// Stays indeterminate until setMaximum supplies a positive total.
		jpb.setIndeterminate(true);
		gc.fill = GridBagConstraints.HORIZONTAL;
		this.add(jpb, gc);

		gc.gridy++;

		JTextArea jta = new JTextArea();
		this.jtaErrors = jta;

		if (font != null) {
			jta.setFont(font);
		}
		jta.setEditable(false);

		JScrollPane jsc = new JScrollPane(jta);
		jsc.setPreferredSize(new Dimension(500, 150));
		gc.fill = GridBagConstraints.BOTH;
		// Only the message area gets weights, so any extra space from resizing goes to it.
		gc.weightx = 1.0d;
		gc.weighty = 1.0d;
		this.add(jsc, gc);
	}

	void showStartupPanel() {
		// An empty options array gives the option pane no buttons; with the close box also
		// disabled, only hideStartupPanel can close the dialog.
		Object[] os = new Object[] { };

		JDialog jd = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE,
			JOptionPane.DEFAULT_OPTION, null, os, null
		).createDialog(null, "画像キャッシュ変換");
		jd.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.jdConvDialog = jd;	//準備完了
		// Blocks here until hideStartupPanel hides the dialog; dispose then releases it.
		jd.setVisible(true);	//ModalDlg
		jd.dispose();
	}

	void hideStartupPanel() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					V2CImgCacheConvStatusPanel.this.jdConvDialog.setVisible(false);
					Timer timer = V2CImgCacheConvStatusPanel.this.tTimer;
					if (timer != null) {
						timer.stop();
					}
				}
			});
		} catch(Exception ex) {
			//為す術なし
		}
	}

	void setStatus(final String ss) {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					V2CImgCacheConvStatusPanel.this.jlStatus.setText(ss);
				}
			});
		} catch(Exception ex) {
			//為す術なし
		}
	}

	void addMessage(final String ms) {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					V2CImgCacheConvStatusPanel.this.jtaErrors.append(ms);
				}
			});
		} catch(Exception ex) {
			//為す術なし
		}
	}

	public void actionPerformed(ActionEvent ev) {
		// Timer callback on the event thread; it does nothing while the total is unknown. Example:
		// nValue 37 and nMax 120 set the bar to 37 and show "37/120".
		if (this.nMax <= 0) {
			return;
		}
		this.jProgressBar.setValue(this.nValue);
		this.jProgressBar.setString(new StringBuffer().append(this.nValue).append("/").append(this.nMax).toString());
	}

	void setMaximum(final int i) {
		// Stored before the hop so that both the runnable and later timer ticks read the new
		// total.
		this.nMax = i;
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					if (V2CImgCacheConvStatusPanel.this.nMax > 0) {
						V2CImgCacheConvStatusPanel.this.jProgressBar.setStringPainted(true);
						V2CImgCacheConvStatusPanel.this.jProgressBar.setIndeterminate(false);
						V2CImgCacheConvStatusPanel.this.jProgressBar.setMaximum(V2CImgCacheConvStatusPanel.this.nMax);
						V2CImgCacheConvStatusPanel.this.jProgressBar.setValue(0);
						// Only one timer is ever made, so later positive totals reuse it.
						if (V2CImgCacheConvStatusPanel.this.tTimer == null) {
							Timer timer = new Timer(100, V2CImgCacheConvStatusPanel.this);
							V2CImgCacheConvStatusPanel.this.tTimer = timer;
							timer.start();
						}
					} else {
						// A total of zero or less switches the bar back to indeterminate; a
						// running timer keeps ticking, but actionPerformed returns early.
						V2CImgCacheConvStatusPanel.this.jProgressBar.setStringPainted(false);
						V2CImgCacheConvStatusPanel.this.jProgressBar.setIndeterminate(true);
					}
				}
			});
		} catch(Exception ex) {
			//為す術なし
		}
	}

	void setValue(int i) {
		// No event-thread hop, so frequent calls are cheap; the bar catches up on the next 100 ms
		// tick.
		this.nValue = i;
	}
}
