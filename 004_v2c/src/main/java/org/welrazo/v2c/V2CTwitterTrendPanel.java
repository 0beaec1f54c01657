/*
 * Lists trend entries in a larger font and opens a search tab for each selected entry on a double
 * click. It also shows the creation time taken from the first entry.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class V2CTwitterTrendPanel {
	JPanel jPanel;
	JList jlTrendList;
	
	/**
	 * aEntry must hold at least one entry, because the first entry's time is read and index 0 is
	 * pre-selected.
	 */
	V2CTwitterTrendPanel(V2CTwitterTrendEntry[] aEntry){
		JPanel p = new JPanel(new GridBagLayout());
		jPanel = p;
		GridBagConstraints gridBagConstraints = V2CSwingUtil.createGridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		
		JList jl = new JList(aEntry);
		jlTrendList = jl;
		jl.setSelectedIndex(0);
		Font font = jl.getFont();
		jl.setFont(font.deriveFont(font.getSize() * 1.2f));
		jl.setBorder(new BevelBorder(BevelBorder.LOWERED));
		jl.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount() == 2) openSelectedEntries();
			}
		});
		gridBagConstraints.weightx = 1.0d;
		gridBagConstraints.weighty = 1.0d;
		p.add(jl, gridBagConstraints);
		
		gridBagConstraints.weightx = 0.0d;
		gridBagConstraints.weighty = 0.0d;
		
		gridBagConstraints.gridy++;
		long vCreatedTime = aEntry[0].vCreatedTime;
		// The time label is added only for a positive timestamp and is shown as hours, minutes and
		// seconds, for example "14:05:09".
		if(vCreatedTime > 0L){
			p.add(new JLabel("作成時刻： " + new SimpleDateFormat("HH:mm:ss").format(new Date(vCreatedTime))), gridBagConstraints);
		}
	}
	
	JPanel getPanel(){
		return jPanel;
	}
	
	/**
	 * Opens every selected entry in list order and ignores each open result.
	 */
	void openSelectedEntries(){
		Object[] av = jlTrendList.getSelectedValues();
		if(av == null) return;
		for(int i=0; i<av.length; i++) ((V2CTwitterTrendEntry)av[i]).open();
	}
}
