/*
 * Presents three exclusive choices for the directory that holds logs and settings: the default
 * home location, the launcher's folder, or an absolute path picked with a folder chooser. The
 * choice is encoded as "" for the default, "." for the launcher folder, or the path text. In
 * first-start mode the preselection comes from setInitialInitialValue; otherwise it comes from
 * V2CLauncher.getNextV2CDirectory. showDialog repeats until a usable choice is made and exits the
 * application on anything but OK. bJP switches between Japanese and English labels depending on
 * whether the panel font can show a kanji.
 */
package org.welrazo.v2c;

import java.awt.Font;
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

public class V2CDirectorySP extends JPanel implements ActionListener{

	@SuppressWarnings("unused")
	private static final boolean bSamplePicture = false;

	// ****************************************************************
	// Static service routines
	// ****************************************************************

	/***
	 * Show the configuration panel
	 * 
	 * @return Selected directory
	 */
	static String showPanel(){
		return new V2CDirectorySP(true).showDialog();
	} // showPanel()

	// ****************************************************************
	// Construction & Initialization
	// ****************************************************************
	boolean bJP;
	JRadioButton jrbHomeDir, jrbAppDir, jrbSpecifiedDir;
	JTextField jtfDirName;                               

	/***
	 * Constructor
	 * 
	 * @param initial true=configuration on 1st startup, false=configuration in
	 *            Preference
	 */
	public V2CDirectorySP(boolean initial){
		super(new GridBagLayout());
		Font f = getFont();
		// getFont may be null on a new panel, in which case English labels are used.
		boolean bJP = f != null && f.canDisplay('亜');
		this.bJP = bJP;
		if(!initial)
			setBorder(new TitledBorder(bJP ?
					"ログ・設定保存用フォルダ" : "Directory for saving logs & settings"));
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.weightx = 1; // 全域
		gc.gridwidth = 2;
		// ins0 is the default insets of GridBagConstraints and is used for the chooser button.
		// ins1 indents the radio buttons, and ins2 indents the path lines under them further.
		Insets ins0 = gc.insets, ins1 = new Insets(0, 20, 0, 10), ins2 = new Insets(0, 50, 5, 10);
		ButtonGroup bg = new ButtonGroup();
		if(initial){
			gc.insets = new Insets(5, 10, 10, 10);
			JLabel jl = new JLabel(bJP ? "V2Cのログを保存するフォルダを設定します。" : "Configure the location for " + "saving logs & settings");
			Font fl = jl.getFont();
			jl.setFont(fl.deriveFont(fl.getSize2D() * 1.2f));
			add(jl, gc);
			gc.gridy++;
		}

		final File fAppl;
		{//１つ目のグループ
			//デフォルト場所
			JRadioButton jrb = jrbHomeDir = new JRadioButton(new StringBuffer().append(bJP ?
					"デフォルト（ホームフォルダ" : "Default ( HOME").append(System.getProperty("file.separator")).
					append(V2CLocalFileHandler.getRelativeDefaultDir()).append(bJP ? "）" : " )").toString());
			jrb.setFocusable(false);
			bg.add(jrb);
			gc.insets = ins1;
			add(jrb, gc);
			gc.gridy++;
			gc.insets = ins2;
			add(new JLabel(V2CLocalFileHandler.getDefaultV2CDir().toString()), gc);
			gc.gridy++;
			//アプリケーションの所在するフォルダ
			fAppl = V2CLauncher.getApplicationDir();
			String sAppl;
			boolean bAppFolderEnabled = true;
			if(fAppl != null){
				sAppl = fAppl.getAbsolutePath();
			}else{
				sAppl = "???";
				bAppFolderEnabled = false;
			}
			jrb = jrbAppDir = new JRadioButton(bJP ? "ランチャーのフォルダ" : "Launcher directory");
			// On a Mac, the launcher-folder option is disabled when the launcher folder's parent
			// is /Users, meaning the folder is itself a home folder. It is also disabled when the
			// path ends in /Desktop and its grandparent is /Users, as in a path of the form
			// /Users/someone/Desktop.
			if(bAppFolderEnabled && V2CApp.isMacintosh() && fAppl != null){
				// Mac ホームフォルダ自体とデスクトップは不許可
				File dir = fAppl.getParentFile();
				if(dir != null){
					if(dir.getPath().equals("/Users")){
						bAppFolderEnabled = false;
					}else if(sAppl.endsWith("/Desktop")
							&& dir != null
							&& (dir = dir.getParentFile()) != null
							&& dir.getPath().equals("/Users")){
						bAppFolderEnabled = false;
					}
				}
			}
			jrb.setEnabled(bAppFolderEnabled);
			jrb.setFocusable(false);
			bg.add(jrb);
			gc.insets = ins1;
			add(jrb, gc);
			gc.gridy++;
			gc.insets = ins2;
			add(new JLabel(sAppl), gc);
			gc.gridy++;
			//指定したフォルダ
			jrb = jrbSpecifiedDir = new JRadioButton(bJP ? "絶対パスを指定" : "Absolute path");
			jrb.setFocusable(false);
			bg.add(jrb);
			gc.insets = ins1;
			add(jrb, gc);
			gc.gridy++;
			jtfDirName = new JTextField(30);
			jtfDirName.setEditable(false);
			gc.gridwidth = 1;
			gc.insets.left = 20;
			gc.insets = ins2;
			add(jtfDirName, gc);
			gc.gridx++;
			JButton jb = new JButton(bJP ? "参照…" : "...");
			jb.setFocusable(false);
			jb.addActionListener(this);
			gc.insets = ins0;
			add(jb, gc);
		}//build 1st group
		if(initial){
			setInitialInitialValue(fAppl);
		}else{
			//非初回に選択済みの値を確認
			final String s = V2CLauncher.getNextV2CDirectory();
			// Reverses the encoding used by getDirectory: empty or null selects the default, "."
			// selects the launcher folder, and anything else is treated as an explicit path.
			if(s == null || s.length() == 0)
				// デフォルト場所
				jrbHomeDir.setSelected(true);
			else if(s.equals("."))
				// アプリケーションの所在するフォルダ
				jrbAppDir.setSelected(true);
			else{
				// 指定したフォルダ
				jrbSpecifiedDir.setSelected(true);
				jtfDirName.setText(s);
			}
		}
	}//new V2CDirectorySP

	/**
	 * Determination of initial value
	 */
	private void setInitialInitialValue(File fAppl){
		final File dzHome = V2CLocalFileHandler.getDefaultV2CDir();
		//前回の設定場所の記録をファイルから読み出す
		if(dzHome.isFile()){
			String ss = V2CLocalFileHandler.restoreFromFile(dzHome,
					V2CApp.isWinType() ? "MS932" : "UTF-8");
			if(ss != null && ss.length() > 0){
				File f;
				// The remembered path is used only if it is absolute and names an existing
				// directory. Otherwise the platform rules below decide.
				if((f = new File(ss)).isAbsolute()
						&& f.isDirectory()){ // 妥当なフォルダを取得
					jrbSpecifiedDir.setSelected(true);
					jtfDirName.setText(ss);
					return;
				}
			}
		}

		//デフォルトとアプリケーションフォルダの選択。
		//Windowsではホームフォルダにフォルダがなければアプリケーションフォルダ、Macintoshでは常にデフォルト。
		boolean bUseAppFolder = false;
		// Windows uses the launcher folder only when the default home directory does not exist.
		// Mac always uses the default. Other systems use the launcher folder when it holds
		// relseqno.txt and is not the default directory itself.
		if(V2CApp.isWinType()){
			bUseAppFolder = !dzHome.isDirectory();
		}else if(V2CApp.isMacintosh()){
		}else if(fAppl != null && 
				new File(fAppl, "relseqno.txt").isFile()
				// relseqno.txt があるか
				&& ! fAppl.equals(dzHome)){
			// ログをアプリケーションの所在するフォルダに保存する
			bUseAppFolder = true;
		}
		if(bUseAppFolder)
			jrbAppDir.setSelected(true);
		else
			jrbHomeDir.setSelected(true);
	}//setInitialInitialValue

	// ****************************************************************
	//設定されたディレクトリーを取得
	// ****************************************************************
	String getDirectory(){
		// デフォルト場所
		if(jrbHomeDir.isSelected())
			return "";
		else if(jrbAppDir.isSelected())
			// アプリケーションの所在するフォルダ
			return ".";
		else if(jrbSpecifiedDir.isSelected()){
			// 指定したフォルダ
			final String s = jtfDirName.getText();
			if(s != null && s.length() > 0)
				return s;
		}
		// Reached when the path option has empty text or nothing is selected.
		return null;
	}//getDirectory()

	/***
	 * Show the configuration panel
	 * 
	 * @return Selected directory
	 */
	String showDialog(){
		//パネルを表示
		final Object[] options = {" OK ", "Exit"};
		for(;;){
			int result = JOptionPane.showOptionDialog(null, this, "V2C保存用フォルダの設定",
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, options[0]); // null：デフォルトアイコン
			// The custom options return their index. " OK " is index 0, which equals OK_OPTION, so
			// "Exit" (1) or closing the dialog (-1) terminates the application.
			if(result != JOptionPane.OK_OPTION){ // OK以外は終了
				V2CApp.immediateExit(0);
			}
			String dir;
			if(jrbHomeDir.isSelected())
				// デフォルト場所
				dir = "";
			else if(jrbAppDir.isSelected())
				// アプリケーションの所在するフォルダ
				dir = ".";
			else if(jrbSpecifiedDir.isSelected()){
				// 指定したフォルダ
				dir = jtfDirName.getText();
				// An empty path reopens the dialog rather than returning.
				if(dir == null || dir.length() == 0)
					continue;
			}else{ // ありえない状況。
				V2CApp.immediateExit(0);
				continue;
			}
			return dir;
		}
	}//showDialog()

	// ****************************************************************
	// ActionListener implementation
	// ****************************************************************

	public void actionPerformed(ActionEvent ae){
		JFileChooser jfc = V2CSwingUtil.createFileChooser();
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		File fp = null;
		String s = jtfDirName.getText();
		if(s != null && s.length() > 0){
			// The chooser starts at the typed folder only if it exists as a directory. Otherwise
			// it starts at V2CLocalFileHandler.getV2CDir().
			if(new File(s).isDirectory())
				fp = new File(s);
		}
		if(fp == null)
			fp = V2CLocalFileHandler.getV2CDir();
		jfc.setSelectedFile(fp);
		// ファイル選択ダイアログを表示。選択された場合実行
		int result = jfc.showDialog(this, bJP ? "選択" : "Choose");
		if(result != JFileChooser.APPROVE_OPTION)
			return;
		// The text field is not editable, so the chooser is the only way to fill in the path.
		jtfDirName.setText(jfc.getSelectedFile().getAbsolutePath());
	}//actionPerformed()

}//class V2CDirectorySP
