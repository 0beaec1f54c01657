/*
 * Builds a panel with a status label, a progress bar and, optionally, a read-only text area for
 * appended results, and shows it in a dialog whose close button is labelled "中止". showPanel stores
 * a worker thread, and the panel's paintComponent starts it on the first paint, so the work begins
 * only after the dialog is drawn. Worker code then calls setMessage, addResult and setValue, which
 * hand their updates to the event dispatch thread when called from elsewhere. hidePanel sets
 * bFinished and hides the dialog. showPanel returns the value of bFinished at the time the dialog
 * call returns.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
	 * モーダルダイアログとして表示される、プログレスバーをもつダイアログ( 同期ダイアログ)<br>
	 */
public class V2CProgressPanel {
	JPanel jPanel;
	JLabel jlStatus;
	String sDialogTitle;
	JProgressBar jProgressBar;
	JTextArea jtaResult;
	/**
	 * Written by hidePanel, possibly on the worker thread, and read by showPanel; volatile makes
	 * the write visible across those threads.
	 */
	volatile boolean bFinished;

	/**
	 * Worker waiting to be started by the first paint; startThread clears it afterwards.
	 */
	Thread vThread;

	public V2CProgressPanel( String sMessage, int nMaximum ) {
		this( sMessage, nMaximum, null, false );
	}

	public V2CProgressPanel( String sMessageOnly, String sTitle ) {
		this( sMessageOnly, 0, sTitle, false );
	}

	public V2CProgressPanel( String sMessageOnly, int nMaximum, String sTitle ) {
		this( sMessageOnly, nMaximum, sTitle, false );
	}

	// 結果をJTextAreaにappendする ( Resultとはこのメッセージの意味 )
	public V2CProgressPanel( String sMessage, String sTitle, boolean bAddResult ) {
		this( sMessage, 0, sTitle, bAddResult );
	}

	/**
	 * A maximum of zero or less gives an indeterminate bar, a null title becomes "Progress", and
	 * bAddResult adds the scrolling result area.
	 */
	private V2CProgressPanel( String sMessage, int nMaximum, String sTitle,
		boolean bAddResult ) {
		// Every repaint calls startThread, but only the first one finds vThread set, so the worker
		// starts once and only after the panel is visible.
		JPanel jPanel = new JPanel() {
			protected void paintComponent( Graphics g ) {
				super.paintComponent( g );
				startThread();
			}
		};
		jPanel.setLayout( new GridBagLayout() );
		this.jPanel = jPanel;
		sDialogTitle = ( sTitle != null ) ? sTitle : "Progress";

		// Single-column layout: each row reuses these constraints and increments gridy.
		GridBagConstraints wGBC = new GridBagConstraints();
		wGBC.gridx = 0; wGBC.gridy = 0;
		wGBC.insets = new Insets( 5,5,5,5 );

		jlStatus = new JLabel( sMessage );
		jPanel.add( jlStatus, wGBC );
		wGBC.gridy ++;

		JProgressBar jProgressBar = new JProgressBar( 0,100 );
		this.jProgressBar = jProgressBar;
		if ( nMaximum > 0 ) {
			jProgressBar.setMaximum( nMaximum );
			jProgressBar.setValue( 0 );
		} else {
			jProgressBar.setIndeterminate( true );
		}
		// The bar stretches to the width of the result area only when that area exists; otherwise
		// it keeps its preferred size.
		if ( bAddResult ) wGBC.fill = GridBagConstraints.HORIZONTAL;
		jPanel.add( jProgressBar, wGBC );
		wGBC.gridy ++;

		if ( bAddResult ) {

			JTextArea jtaResult = new JTextArea();
			this.jtaResult = jtaResult;

			jtaResult.setEditable( false );

			JScrollPane jsp = new JScrollPane( jtaResult );
			jsp.setPreferredSize( new Dimension( 400,150 ) );

			// BOTH with non-zero weights lets the result area absorb any extra space when the
			// dialog is resized.
			wGBC.fill = GridBagConstraints.BOTH;
			wGBC.weightx = 1.0;
			wGBC.weighty = 1.0;

			jPanel.add( jsp, wGBC );
		}
	}

	// Indetモードと Maxモードを切り替える
	void setMaximum( int nMaximum ) {
		// A positive maximum switches back to determinate mode and restarts from 0; zero or less
		// keeps the old maximum and only turns on indeterminate mode.
		if ( nMaximum > 0 ) {
			jProgressBar.setIndeterminate( false );
			jProgressBar.setMaximum( nMaximum );
			jProgressBar.setValue( 0 );
		} else {
			jProgressBar.setIndeterminate( true );
		}
	}

	void setMessage( String sMessage ) {
		// From a non-EDT thread the change is queued with invokeLater, so the label may update
		// after this method returns.
		if ( EventQueue.isDispatchThread() ) {
			jlStatus.setText( sMessage );
		} else {
			EventQueue.invokeLater( new Runnable() {
				public void run() { jlStatus.setText( sMessage ); }
			} );
		}
	}

	// AdditionalResult は JTextArea を append する
	// あくまで末尾に追加する
	void addResult( String sAdditionalResult ) {
		final JTextArea jtaResult = this.jtaResult;
		// Without a result area, which happens when bAddResult was false, the text is dropped.
		if ( jtaResult == null ) return;
		if ( EventQueue.isDispatchThread() ) {
			jtaResult.append( sAdditionalResult );
		} else {
			EventQueue.invokeLater( new Runnable() {
				public void run() { jtaResult.append( sAdditionalResult ); }
			} );
		}
	}

	String getResult() {
		// Requires a panel built with bAddResult, because otherwise jtaResult is null.
		return jtaResult.getText();
	}

	void setValue( final int nValue ) {
		if ( EventQueue.isDispatchThread() ) {
			jProgressBar.setValue( nValue );
		} else {
			try {
				// invokeAndWait blocks the worker until the bar shows the value; interruption and
				// errors thrown from run are swallowed.
				EventQueue.invokeAndWait( new Runnable() {
					public void run() { jProgressBar.setValue( nValue ); }
				} );
			} catch ( Exception eIgnore ) {}
		}
	}
	boolean showPanel() {
		return showPanel( null );
	}

	// 表示後の最初の描画で vThread を開始する
	boolean showPanel( Thread vThread ) {
		// bFinished is already true if hidePanel ran before the dialog was shown, so the dialog is
		// never opened.
		if ( bFinished ) return true; // remain cancelled
		this.bFinished = false;
		this.vThread = vThread;
		// The dialog gets the window that contains the tree pane as its owner only when that
		// window is a visible JFrame; otherwise it is shown without an owner.
		Window wOwner = SwingUtilities.getWindowAncestor( V2CMain.getTreePane() ); // レイアウトオブジェクトから Window は取れる
		if ( wOwner instanceof JFrame && wOwner.isVisible() ) {
			V2CSwingUtil.showDialogWithClose( (JFrame)wOwner,
				jPanel,
				null,
				sDialogTitle,
				"中止"
			);
		} else {
			V2CSwingUtil.showDialogWithClose( jPanel,
				null,
				sDialogTitle,
				"中止"
			);
		}
		return bFinished;
	}
	void hidePanel() {
		// Set before hiding so that showPanel reports true once the dialog closes, and so that a
		// later showPanel call returns at once.
		bFinished = true;
		final Window w = SwingUtilities.getWindowAncestor( jPanel );
		// If the panel is not inside a JDialog yet, there is nothing to hide, but the flag is
		// still set.
		if ( !( w instanceof JDialog ) ) return;
		if ( EventQueue.isDispatchThread() ) {
			( (JDialog)w ).setVisible( false ); // hide the dialog
		} else {
			final JDialog d = (JDialog)w;
			EventQueue.invokeLater( new Runnable() { public void run() { d.setVisible( false ); } } );
		}
	}

	private void startThread() {
		// Clearing the field after start() matters because Thread.start throws
		// IllegalThreadStateException when it is called a second time.
		if ( vThread == null ) return;
		vThread.start();
		vThread = null;
	}
}
