/*
 * Shows a progress dialog with no buttons during an MS932-to-UTF-8 conversion. showStartupPanel
 * blocks while the dialog is open; other threads update the status line and append errors by
 * running each change on the event thread with invokeAndWait. Calling hideStartupPanel lets
 * showStartupPanel return and dispose of the dialog.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class V2CConfCSConvStPanel extends JPanel {
	/**
	 * The field is volatile because it is assigned by the thread that shows the dialog and read
	 * inside the event-thread runnable of hideStartupPanel.
	 */
	volatile JDialog
		jdConvDialog;
	JLabel
		jlStatus;
	JTextArea
		jtaErrors;
	public V2CConfCSConvStPanel() {
		super(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2,2,2,2);
		add(new JLabel("処理中："), gbc);

		++gbc.gridy;
		jlStatus = new JLabel(" ");
		add(jlStatus, gbc);

		++gbc.gridy;
		jtaErrors = new JTextArea("エラーメッセージ：\n");
		jtaErrors.setEditable(false);
		JScrollPane jsp = new JScrollPane(jtaErrors);
		jsp.setPreferredSize(new Dimension(500, 150));
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = gbc.weighty = 1;
		add(jsp, gbc);

	}

	void showStartupPanel() {
		// An empty options array gives a dialog with no buttons.
		JOptionPane jop = new JOptionPane(
			this, JOptionPane.PLAIN_MESSAGE,
			JOptionPane.DEFAULT_OPTION,
			null, new Object[0], null);
		jdConvDialog = jop.createDialog(null, "MS932 to UTF-8");
		jdConvDialog.show();
		jdConvDialog.dispose();
	}

	void hideStartupPanel() {
		try {
			// If this is called before showStartupPanel has created the dialog, the
			// NullPointerException arrives as an InvocationTargetException and is ignored.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					jdConvDialog.hide();
				}
			});
		} catch (InvocationTargetException ite) {
		} catch (InterruptedException ie) {
		}
	}

	void setStatus(final String s) {
		try {
			// Waits until the label is updated; an interrupt or failure drops the update silently.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					jlStatus.setText(s);
				}
			});
		} catch (InvocationTargetException ite) {
		} catch (InterruptedException ie) {
		}
	}

	void setError(final String s) {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					jtaErrors.append(s);
				}
			});
		} catch (InvocationTargetException ite) {
		} catch (InterruptedException ie) {
		}
	}

}
