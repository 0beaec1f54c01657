/*
 * Shows a dialog with a status label and an indeterminate progress bar while log folders are
 * checked and converted. showStartupPanel blocks its caller in a modal dialog with no buttons and
 * no working close box, so another thread must call hideStartupPanel to let it return. setStatus
 * and hideStartupPanel run their change on the event thread and wait for it.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class V2CLogFolderConvStatusPanel extends JPanel {
	/**
	 * Volatile because one thread sets it when showing the dialog and another reads it when hiding
	 * it.
	 */
	volatile JDialog jdConvDialog;
	JLabel jlStatus;
	JProgressBar jProgressBar;

	public V2CLogFolderConvStatusPanel(Font font){
		super(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(4,4,4,4);

		JLabel label = new JLabel("ログ保存フォルダのチェック中…");
		jlStatus = label;
		if (font != null){
			label.setFont(font);
		}
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		add(label, gridBagConstraints);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridy++;

		final JProgressBar bar = new JProgressBar(0,100);
		jProgressBar = bar;
		bar.setIndeterminate(true);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(bar,gridBagConstraints);
	}

	void showStartupPanel(){
		// With no buttons, only hideStartupPanel can end the dialog.
		Object[] options = new Object[]{
		};
		final JOptionPane jp = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, null);
		jdConvDialog = jp.createDialog(null, "ログ保存フォルダ変換");
		jdConvDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		jdConvDialog.setVisible(true);
		// Reached once the dialog is hidden; dispose frees its window resources.
		jdConvDialog.dispose();
	}

	void hideStartupPanel(){
		// Exceptions from the event-thread call, including interruption, are ignored.
		try{
			EventQueue.invokeAndWait(new Runnable(){
				public void run(){
					jdConvDialog.setVisible(false);
				}
			});
		}catch(Exception ex){
		}
	}

	void setStatus(final String text){
		try{
			EventQueue.invokeAndWait(new Runnable(){
				public void run(){
					jlStatus.setText(text);
				}
			});
		}catch(Exception ex){
		}
	}
}
