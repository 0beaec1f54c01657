/*
 * Hosts a write panel in its own non-modal dialog instead of inside the thread view. The saved
 * dialog bounds and a shrink flag come from one packed user property and are saved when the dialog
 * hides or the flag changes. setPanelVisible creates or disposes the dialog and registers this
 * object as a window listener on both windows and as a tab-selection listener. When shrinking is
 * enabled, activating the main window collapses the dialog content to one pixel high and
 * activating the dialog restores it. After a restore, a one-shot resize timer keeps re-packing the
 * dialog while its size still equals the shrunk size.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * カキコウィンドウ
 **/
public
class V2CWriteWindow
	extends V2CWritePanel
	implements ActionListener,
			   WindowListener,
			   V2CTabSelectionListener
{
	//設定

	private static final String sConfKey = "WritePanel.WindowConf";

	static Rectangle rWindow;
	static boolean bShrinkable;

	static {
		// 'B' holds the bounds and 'S' the shrink flag; if the property is missing, the bounds
		// stay null and the flag false.
		V2CPackedPropValue ppv = V2CApp.getUserProperty().getPackedValue(sConfKey);
		if (ppv != null) {
			rWindow = ppv.getRectangle('B');
			bShrinkable = ppv.getBoolean('S');
		}
	}

	static
	boolean
	isShrinkable()
	{
		return bShrinkable && isShrinkSupported();
	}

	static
	boolean
	isShrinkSupported()
	{
		return true;
	}

	static
	void
	setShrinkable(boolean b)
	{
		if (isShrinkSupported() && b != bShrinkable) {
			bShrinkable = b;
			saveWindowConf();
		}
	}

	static
	void
	saveWindowConf()
	{
		V2CProperty vp = V2CApp.getUserProperty();
		// With nothing worth storing, the key is removed rather than written empty.
		if (rWindow == null && !bShrinkable) {
			vp.remove(sConfKey);
		} else {
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			if (rWindow != null) ppv.setRectangle('B', rWindow);
			ppv.setBoolean('S', bShrinkable);
			vp.putPackedValue(sConfKey, ppv);
		}
	}

	//コンポーネント

	JDialog jDialog;
	JPanel jpWarning;
	boolean bWarning;

	//状態

	Timer tResizeTimer;
	int nResizeCount;
	Dimension dShrinked, dFullSize, dRestoredSize;
	Rectangle rDialogBounds;

	//ctor

	public
	V2CWriteWindow(V2CThreadPanel vThreadPanel)
	{
		super(vThreadPanel);

		// 縮小サイズのまま元に戻された場合は詰め直す
		if ( V2CApp.isWinType() ) {
			// On Windows, if the dialog comes back at its shrunk size after a restore, it is
			// packed again when the content resizes.
			addComponentListener(new ComponentAdapter() {
					public void
					componentResized(ComponentEvent e)
					{
						Dimension dRS = dRestoredSize;
						JDialog jd = jDialog;

						if (dRS != null && jd != null) {
							if (jd.getSize().equals(dShrinked)) {
								jd.pack();
							}
							// Cleared so each restore is handled only once.
							dRestoredSize = null;
						}
					}
				});
		}
	}

	// ツールバーの作成（オーバライド）
	void
	createToolBar()
	{
		createToolBar("WriteWindow");

		// 差し替え
		AbstractButton abTogglePreview = this.abTogglePreview;
		if (abTogglePreview != null) {
			V2CAbstractAction oldAction = (V2CAbstractAction)abTogglePreview.getAction();
			V2CAbstractAction newAction = new V2CAction.ToggleWritePreview();
			newAction.setName("ToggleWritePreview");
			Icon icon0 = abTogglePreview.getIcon();
			abTogglePreview.setAction(newAction);
			abTogglePreview.setIcon(icon0);
			oldAction.removeButton(abTogglePreview);
		}
	}

	// 警告パネル

	JPanel
	createWarning()
	{
		JPanel jpWarning = new JPanel();
		this.jpWarning = jpWarning;
		jpWarning.setBackground(Color.RED);
		// A strip 10 px wide that may grow vertically to 100 px; it shows red only while opaque.
		jpWarning.setPreferredSize(new Dimension(10, 10));
		jpWarning.setMaximumSize(new Dimension(10, 100));

		return jpWarning;
	}

	// パネルの表示・非表示がトグルできる場合は trueをリターン。
	// ウィンドウ内ならtrueをリターン。
	boolean
	isInWindow()
	{
		return true;
	}

	// WritePanelを表示する戦略
	// ＊WriteWindowの場合、新しいウィンドウを出すだけ
	boolean
	setPanelVisible(boolean b)
	{
		JDialog jVisible = jDialog;

		if (b) {
			// The warning is cleared whenever the panel is shown.
			bWarning = false;
			if (jpWarning != null) jpWarning.setOpaque(false);

			if (jVisible == null) {
				JDialog jd = new JDialog(V2CMain.v2cMain,
										 (bNewThread ?
										  vThreadPanel.getThreadItem().getTitle() :
										  '『'+vThreadPanel.getTitleString()+"』にレス"),
										 false);
				jDialog = jd; // *before* addNotify() is called.
				if (V2CApp.isWinType()) {
					jd.getRootPane().enableInputMethods(false);
				}

				// The close box is routed to windowClosing instead of closing the dialog directly.
				jd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				jd.getContentPane().add(this, BorderLayout.CENTER);

				if (rWindow != null) {
					Rectangle r = rWindow;
					V2CSwingUtil.checkWindowPosition(r);
					jd.setBounds(r); //旧ウィンドウ位置を復元
				} else {
					// Without saved bounds the dialog opens at 400x300.
					jd.setSize(400, 300);
				}

				jd.addWindowListener(this);
				// Listening to the main window lets its activation shrink this dialog.
				V2CMain.v2cMain.addWindowListener(this);
				V2CMain.getDisplayPane().addTabSelectionListner(this);
				jd.setVisible(true);
			} else {
				jVisible.toFront();
				if (!jVisible.isVisible()) jVisible.setVisible(true);
			}
			return true;
		} // end of if b {...}

		if (jVisible != null) {
			V2CMain.v2cMain.removeWindowListener(this);
			V2CMain.getDisplayPane().removeTabSelectionListner(this);
			Rectangle r = jVisible.getBounds();
			Dimension dfs = dFullSize;
			// If the dialog is hidden while shrunk, the saved size is the full content size plus
			// insets. Example: content 380x250 with insets of 4 on each side and 24 on top gives
			// 388x278.
			if (dfs != null) {
				Insets ins = jVisible.getInsets();
				r.width = dfs.width + ins.left + ins.right;
				r.height = dfs.height + ins.top + ins.bottom;
				dFullSize = null;
			}
			rWindow = r;
			saveWindowConf();
			jVisible.setVisible(false);
			jVisible.dispose();
			// The panel is removed from the disposed dialog so a later show can add it to a new
			// one.
			jVisible.getContentPane().remove(this);
			jDialog = null;
		}

		//アクティブ表スレに戻す
		V2CWriteMessagePanel vMessagePanel = (V2CWriteMessagePanel)getSelectedPanel();
		// Returns true when no message panel is selected.
		return (vMessagePanel != null ? vMessagePanel.writePanelHidden() : true);
	}

	void
	armRequestFocus(boolean bResetDefaultButton)
	{
		// A shrunk dialog is restored before focus is requested.
		if (dFullSize != null ) {
			setShrink(false);
		}
		super.armRequestFocus(bResetDefaultButton);
	}

	// V2CTabSelectionListenerによるインターフェース

	public
	void
	tabSelected(V2CPanel vNewPanel)
	{
		// The warning stays on whenever the selected tab is not this panel's thread.
		boolean bNewWarning = (vNewPanel != vThreadPanel);
		if (bNewWarning != bWarning) {
			bWarning = bNewWarning;
			if (jpWarning != null) {
				jpWarning.setOpaque(bWarning);
				jpWarning.repaint();
			}
		}
	}

	// even handlers

	public
	void
	actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == tResizeTimer) { //resize timer
			// Re-packing is skipped while the dialog is shrunk again.
			if (dFullSize != null) return;
			JDialog jDialog = this.jDialog;
			Dimension dShrinked = this.dShrinked;

			if (jDialog == null ||
				nResizeCount <= 0 ||
				dShrinked == null)
			{
				return;
			}

			Dimension dNow = jDialog.getSize();
			// A size that differs from the shrunk one means the dialog is already restored: it is
			// recorded for componentResized and re-packing stops.
			if (!dNow.equals(dShrinked)) {
				dRestoredSize = dNow;
				return;
			}

			// Allows at most 30 re-packs, 100 ms apart, while the size stays at the shrunk value.
			nResizeCount --;

			jDialog.pack();
			tResizeTimer.start();
		}
	}

	void
	setShrink(boolean bShrink)
	{
		// Shrink requests are dropped when shrinking is off, but restore requests always pass.
		if (bShrink && !isShrinkable()) return;

		final boolean bShrinkFinal = bShrink;

		// Deferred to the event queue so the resize runs after the current event.
		EventQueue.invokeLater(new Runnable() {
				public void
				run()
				{
					setShrink0(bShrinkFinal);
				}
			});
	}

	private
	void
	setShrink0(boolean bShrink)
	{
		Dimension dOld = dFullSize;
		boolean bShrinkingOrShrinked = (dOld != null);

		// When shrinking is enabled, only a request that changes the state acts; otherwise only a
		// restore of a shrunk dialog acts.
		if (!(isShrinkable() ?	//一時的にサイズ固定状態解除のモードのとき
			  (bShrink != bShrinkingOrShrinked) :
			  (!bShrink && bShrinkingOrShrinked)))
		{ //縮め・やめ　どちらでもないとき
			return;
		}

		JDialog jDialog = this.jDialog;
		if (jDialog == null) return;

		boolean bToggleSize = !bShrink;
		jDialog.getContentPane();

		if (bToggleSize) {
			// The shrunk size is recorded so the resize timer can tell whether the restore took
			// effect.
			dShrinked = jDialog.getSize();

			int nHeight = getHeight();
			// The restored height is at least the current panel height plus 100. Example: saved
			// 120 with a panel height of 50 gives 150.
			if (dOld.height < nHeight + 100) dOld.height = nHeight+100;
			setPreferredSize(dOld);
			invalidate();
			jDialog.pack();
			dFullSize = null;
			nResizeCount = 30;

			Timer t = tResizeTimer;
			if (t == null) {
				// A non-repeating timer that actionPerformed restarts after each re-pack.
				tResizeTimer = t = new Timer(100, this);
				t.setRepeats(false);
			}

			t.start();
		} else {
			dShrinked = null;
			rDialogBounds = jDialog.getBounds();
			Rectangle r = getBounds();
			// The full size is kept for restoring and for saveWindowConf.
			dFullSize = new Dimension(r.width, r.height);

			// A preferred height of 1 makes pack collapse the content.
			setPreferredSize(new Dimension(r.width, 1));
			invalidate();
			jDialog.pack();
		}

		// On Mac OS X, the glass pane covers the dialog while shrunk.
		if (V2CApp.isMacintosh()) {
			Component cp = jDialog.getGlassPane();
			if (cp instanceof JComponent) ((JComponent)cp).setOpaque(bShrink);
			cp.setVisible(bShrink);
		}
	}

	// WindowEvent handlers

	public void windowOpened(WindowEvent we) {}

	public
	void
	windowClosing(WindowEvent we)
	{
		// Closing events from the main window are ignored.
		if (we.getComponent() != jDialog) return;

		// Closing a new-thread dialog removes the whole thread panel; otherwise only the write
		// panel closes.
		if ( vThreadPanel.isNewThread() ) {
			V2CMain.getDisplayPane().removePanel(vThreadPanel);
		} else {
			vThreadPanel.closeWritePanel(false);
		}
	}

	public void windowClosed(WindowEvent we) {}
	public void windowIconified(WindowEvent we) {}
	public void windowDeiconified(WindowEvent we) {}

	public
	void
	windowActivated(WindowEvent we)
	{
		boolean bShrink;
		Object o = we.getComponent();

		// Activating the dialog asks for a restore, and activating the main window asks for a
		// shrink.
		if (o == jDialog) {
			bShrink = false;
		} else if (o == V2CMain.v2cMain) {
			bShrink = true;
		} else {
			return;
		}

		// Any pending restore marker is discarded on activation.
		dRestoredSize = null;

		boolean bShrinkingOrShrinked = (dFullSize != null);

		if (isShrinkable() ?
			(bShrink != bShrinkingOrShrinked) :
			(!bShrink && bShrinkingOrShrinked))
		{ //戻し・やめのいずれかだけ許可
			setShrink(bShrink);
		}
	}

	public void windowDeactivated(WindowEvent we) {}
}
