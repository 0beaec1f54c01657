/*
 * Shows, newest entry first, the recently closed threads whose getNResGet is above zero and that
 * have no attached panel, in a modal dialog. showList builds that list and skips the dialog when
 * nothing qualifies. The constructor lays out the panel, and both a double-click in the list and
 * the dialog's first button open every selected thread through openSelectedEntries.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

public class V2CClosedThreadPanel {
	JPanel jPanel;
	JList jlThreads;

	static void showList() {
		Vector vItems=new Vector();
		ArrayList alClosedThreads=V2CMain.getDisplayPane().getClosedThreads();
		// Walks the closed list from its end, so the last stored entry appears at the top.
		for (int i=alClosedThreads.size()-1;i>=0;i--) {
			V2CThreadItem item=(V2CThreadItem)alClosedThreads.get(i);
			if ((item.getNResGet()>0)&&(V2CThreadPanel.getAttachedPanel(item)==null))
				vItems.add(item);
		}

		// With no qualifying thread, an information message replaces the dialog.
		if (vItems.size()==0) {
			V2CSwingUtil.showInformationMessage("閉じた後で現在開いていないスレッドはありません。","最近閉じたスレッド");
			return;
		}
		new V2CClosedThreadPanel(vItems).showDialog();
	}

	V2CClosedThreadPanel(Vector vItems) {
		JPanel jPanel=new JPanel(new GridBagLayout());
		this.jPanel=jPanel;

		GridBagConstraints g=V2CSwingUtil.createGridBagConstraints();
		g.anchor=GridBagConstraints.CENTER;
		g.insets=new Insets(5,5,5,5);
		jPanel.add(new JLabel("選択したスレッドを開きます。"),g);
		g.gridy++;

		JList jlThreads=new JList(vItems);
		this.jlThreads=jlThreads;
		Font f=jlThreads.getFont();
		jlThreads.setFont(f.deriveFont(1.2f*f.getSize()));
		jlThreads.setVisibleRowCount(10);
		// Selecting row 0 lets the open button act without a click; showList only builds the panel
		// with a nonempty list.
		jlThreads.setSelectedIndex(0);
		jlThreads.setBorder(new BevelBorder(BevelBorder.LOWERED));
		jlThreads.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount()==2) openSelectedEntries();
			}
		});
		g.weightx=g.weighty=1;
		jPanel.add(new JScrollPane(jlThreads),g);
	}

	void showDialog() {
		Object[] options=V2CSwingUtil.createJButtonForOptionPane(new String[] {"開く","キャンセル"});
		// Only a result of 0, the first button, opens threads; cancel or closing the dialog
		// returns another value. options[1], the cancel button, is the initial choice.
		if (JOptionPane.showOptionDialog(
			V2CMain.v2cMain,jPanel,"最近閉じたスレッド",
			JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,
			null,options,options[1]
		)==0) openSelectedEntries();
	}

	void openSelectedEntries() {
		Object[] obs=jlThreads.getSelectedValues();
		// Every selected item is opened in turn, so a multi-row selection opens several threads.
		if (obs==null) return;
		for (int i=0;i<obs.length;i++) {
			V2CThreadItem item=(V2CThreadItem)obs[i];
			item.open(false,true);
		}
	}
}
