/*
 * Builds and runs a dialog that sets the folder used for direct image saves, at up to four levels.
 * Index 3 is the global setting. With a saved thread, indexes 2, 1 and 0 add the BBS, the board
 * and the thread, each read from the thread's property array. Each level offers a choice between
 * following its parent and a fixed folder, which can only be filled in through the browse button.
 * showSP shows the dialog and, on OK, postConfig writes each shown level back under
 * Link.ImageSaveDir.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class V2CImageSaveDirSP
		extends JPanel
		implements ActionListener
{
	static V2CImageSaveDirSP createImageSaveDirSP()
	{
		V2CThreadPanel vThreadTab = V2CThreadPanel.getActivePanel();
		// A new thread, or no active thread panel, leaves only the global setting.
		V2CThreadItem vti = vThreadTab != null && !vThreadTab.isNewThread() ?
			vThreadTab.getThreadItem() : null;
		return new V2CImageSaveDirSP(vti);
	}

	static void showSP()
	{
		V2CImageSaveDirSP p = createImageSaveDirSP();
		if(p.showDialog()) p.postConfig();
	}

	// 以下、インスタンス
	final boolean bThread;
	/**
	 * With a thread, this is indexed by level. Without one, only entry 0 is used, taken from the
	 * user property.
	 */
	final V2CProperty[] vlProperty;
	/**
	 * Sized for all four levels. Without a thread, only index 3 is filled.
	 */
	JRadioButton[] jrblFollowParent = new JRadioButton[4];
	JRadioButton[] jrblSet = new JRadioButton[4];
	JTextField[] jtflFolder = new JTextField[4];
	JButton[] jblBrowse = new JButton[4];

	public V2CImageSaveDirSP(V2CThreadItem vti)
	{
		super(new GridBagLayout());
		bThread = vti != null && !(vti instanceof V2CNewThreadItem);
		vlProperty = ( (bThread ? vti.getProperty() : V2CApp.getUserProperty()
					   ).getProperties());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 10, 10, 0);
		add(new JLabel("「画像を直接保存」するフォルダを設定します。"), c);

		c.gridy++;
		c.insets = new Insets(0, 0, 10, 0);
		// The global level is always built, as index 3 with no parent, and that gives its first
		// radio button a different label.
		add(createSinglePanel(3, "全体", null), c);


		if(bThread)
		{
			String strTitle;
			c.gridy++;
			V2CBoardItem vBoardItem  = vti.getBoardItem();
			strTitle = "BBS [" + vBoardItem.getBBS().getName(vBoardItem) + ']';
			add(createSinglePanel(2, strTitle, "全体"), c);

			c.gridy++;
			strTitle = "板 [" + vBoardItem.getName() + ']';
			add(createSinglePanel(1, strTitle, "BBS"), c);

			c.gridy++;
			strTitle = "スレ [" + vti.getTitle() + ']';
			add(createSinglePanel(0, strTitle, "板"), c);

			c.gridy++;
		}
	}

	private JPanel createSinglePanel(int idx, String strTitle, String strParent)
	{
		// Without a thread, this reads entry 0, the user property.
		V2CProperty vProperty = vlProperty[bThread ? idx : 0];
		boolean bTop = strParent == null;

		JPanel sp = new JPanel(new GridBagLayout());
		sp.setBorder(new TitledBorder(strTitle));

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 10, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;

		ButtonGroup bg = new ButtonGroup();
		JRadioButton jrb =
			new JRadioButton(bTop ?
				"最後に（「画像を直接保存」以外で）画像を保存したフォルダ" :
				strParent + "の設定に従う");

		jrb.setFocusable(false);
		bg.add(jrb);
		jrblFollowParent[idx] = jrb;
		sp.add(jrb, c);

		c.gridy++;
		c.gridwidth = 1;
		jrb = new JRadioButton("設定する：");
		jrb.setFocusable(false);
		bg.add(jrb);
		jrblSet[idx] = jrb;
		sp.add(jrb, c);

		c.gridx++;
		String strFolder = vProperty.getLocal("Link.ImageSaveDir");
		// A stored value selects the set button and is shown converted from its relative form. No
		// value selects the follow button, which must already be stored in jrblFollowParent by
		// this point.
		if(strFolder != null)
		{
			strFolder = V2CLocalFileHandler.parseV2CRelativePath(strFolder);
			jrb.setSelected(true);
		}
		else
		{
			jrblFollowParent[idx].setSelected(true);
			strFolder = "";
		}

		JTextField jtf = new V2CTextField(strFolder, 35);
		jtflFolder[idx] = jtf;
		// Read-only, so the text changes only through actionPerformed.
		jtf.setEditable(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0d;
		sp.add(jtf, c);

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0d;
		c.gridx++;
		JButton jb = new JButton("…");
		jblBrowse[idx] = jb;
		jb.setFocusable(false);
		jb.addActionListener(this);
		sp.add(jb, c);

		return sp;
	}

	boolean showDialog()
	{
		return JOptionPane.showConfirmDialog(V2CMain.v2cMain,
			this, "画像保存フォルダの設定",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) ==
				JOptionPane.OK_OPTION;
	}

	void postConfig()
	{
		// Visits only the levels that were built: 0 to 3 with a thread, just 3 without one.
		for(int i = bThread ? 0 : 3; i < 4; i++)
		{
			V2CProperty vProperty = vlProperty[bThread ? i : 0];
			String strFolder = null;
			if(jrblSet[i].isSelected())
				strFolder = jtflFolder[i].getText();

			if(strFolder != null && strFolder.length() > 0)
			{
				File d = new File(strFolder);
				// An existing directory is stored in relative form, and any other text is stored
				// unchanged. Empty text or the follow button removes the key, so the level
				// inherits from its parent.
				if(d.isDirectory())
					strFolder = V2CLocalFileHandler.getV2CRelativePath(d);
				vProperty.put("Link.ImageSaveDir", strFolder);
			}
			else
			{
				vProperty.remove("Link.ImageSaveDir");
			}
		}
	}

	public void actionPerformed(ActionEvent ae)
	{
		Object o = ae.getSource();
		int idx = -1;
		// Finds which level's browse button fired. Any other source is ignored.
		for(int i = 0; i < 4; i++)
		{
			if(o == jblBrowse[i])
			{
				idx = i;
				break;
			}
		}
		if(idx < 0) return;

		String strDir = jtflFolder[idx].getText();
		File current = null;
		// The chooser starts from the field's folder if that folder still exists, otherwise from
		// the last image save folder.
		if(strDir.length() > 0)
		{
			current = new File(strDir);
			if(!current.isDirectory()) current = null;
		}

		if(current == null) current = V2CLink.getLastImageSaveDir();

		JFileChooser jfc = V2CSwingUtil.createFileChooser();
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(current != null && current.isDirectory())
			jfc.setSelectedFile(current);

		if(jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File d = jfc.getSelectedFile();
		if(!d.isDirectory()) return;

		// Choosing a folder also switches that level to the set option.
		jtflFolder[idx].setText(d.getAbsolutePath());
		jrblSet[idx].setSelected(true);
	}
}
