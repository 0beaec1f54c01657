/*
 * Asks the user to confirm converting V2C settings files from MS932 to UTF-8 and exits the program
 * if they decline, then converts files in place while a progress panel shows each path and any
 * error. Files are handled in a fixed order: a fixed list of user config files, then two named
 * files in each subdirectory of "BBS", then matching files anywhere under "log". One temp file is
 * shared by the BBS and log passes and deleted at the end. The panel is hidden in a finally block,
 * even if a conversion throws.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JOptionPane;

public class V2CMS932ToUTF8
{
	static void convertIfNecessary(){
		String[] options = {"変換開始","変換せず終了"};
		// YES_OPTION equals 0, so only the first button continues; the second button or closing
		// the dialog exits.
		if(JOptionPane.showOptionDialog(null,
			"◎設定ファイルの文字コードをMS932（MS版Shift_JIS）から\n"+
			"　UTF-8に変換します。\n"+
			"◎V2Cのディレクトリのバックアップを取っていない場合は\n"+
			"　一旦終了し、バックアップすることをお勧めします。\n"+
			"◎この変換は途中で中断することはできません。\n"+
			"◎変換後の設定ファイルは以前のバージョンのV2Cとの互換性がなくなります。\n"+
			"　（以前のバージョンを実行すると設定ファイルが壊れます。）",
			"File Charset Conversion",
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.WARNING_MESSAGE,
			null,
			options,
			options[0]) != JOptionPane.YES_OPTION){
			System.exit(0);
		}
		final V2CConfCSConvStPanel startupPanel=new V2CConfCSConvStPanel();
		// The panel is shown on the event thread, while the conversion below runs on the calling
		// thread.
		EventQueue.invokeLater(new Runnable(){
				public void run(){
					startupPanel.showStartupPanel();
				}
			});
		try{
			// The temp directory must exist before getTempFile targets are written.
			V2CLocalFileHandler.createTmpDir();
			File f=null;
			final String[] sFileList={"basefont.txt",
							"font.txt",
							"usrprops.txt",
							"favorite.txt",
							"tbbutton.txt",
							"shrtphrs.txt",
							"extcmd.txt",
							"listhist.txt"};

			for(int i=0;i<sFileList.length;i++){
				f=V2CLocalFileHandler.getUserConfigFile(sFileList[i]);
				startupPanel.setStatus(f.toString());
				// A non-null result is an error message; it is reported and the loop moves on to
				// the next file.
				String tmpError=V2CLocalFileHandler.convertMS932ToUTF8(
					f,
					V2CLocalFileHandler.getTempFile(sFileList[i]));

				if(tmpError!=null){
					System.out.println(tmpError);
					startupPanel.setError(f.toString()+"\n"+tmpError+"\n");
				}
			}

			File tmpFile=V2CLocalFileHandler.getTempFile("convtmp.txt");
			final String[] sDirFileList={"bbstree.txt",
							   "bbsprops.txt"};
			f=new File(V2CLocalFileHandler.getV2CDir(),"BBS");
			// listFiles returns null when "BBS" is missing or not a directory, so that pass is
			// skipped.
			File[] files=f.listFiles();
			File dir;

			if(files!=null){
				for(int i=0;i<files.length;i++){
					dir=files[i];
					if(!dir.isDirectory()){
						continue;
					}
					for(int j=0;j<sDirFileList.length;j++){
						File f1=new File(dir,sDirFileList[j]);
						startupPanel.setStatus(f1.toString());
						String tmpError=V2CLocalFileHandler.convertMS932ToUTF8(
							f1,
							tmpFile);
						if(tmpError!=null){
							System.out.println(tmpError);
							startupPanel.setError(f1.toString()+"\n"+tmpError+"\n");
						}
					}
				}
			}
			convertMS932ToUTF8InLogDir(
				new File(V2CLocalFileHandler.getV2CDir(),"log"),
				tmpFile,
				startupPanel);

			if(tmpFile.exists()){
				tmpFile.delete();
			}
		}finally{
			startupPanel.hideStartupPanel();
		}
	}
	private static void convertMS932ToUTF8InLogDir(
		File logDir,
		File tmpFile,
		V2CConfCSConvStPanel startupPanel)
	{
		String tmpError;
		// Null when the directory is absent, which ends this branch of the recursion.
		File[] files=logDir.listFiles();
		if(files==null){
			return;
		}
		File logDir0;
		File f;
		for(int i=0;i<files.length;i++){
			logDir0=files[i];
			if(logDir0.isDirectory()){
				convertMS932ToUTF8InLogDir(
					logDir0,
					tmpFile,
					startupPanel);
			}else if(logDir0.isFile()){
				if(needsCodeConversion(logDir0.getName())){
					startupPanel.setStatus(logDir0.toString());
					tmpError=V2CLocalFileHandler.convertMS932ToUTF8(logDir0,tmpFile);
					if(tmpError!=null){
						System.out.println(tmpError);
						startupPanel.setError(
							logDir0.toString()+"\n"+
							tmpError+"\n");
					}
				}
			}
		}
	}
	private static boolean needsCodeConversion(String sFileName)
	{
		if(sFileName==null){
			return false;
		}
		// These two names are converted regardless of the numeric-name rule below.
		if(sFileName.equals("brdprops.txt")){
			return true;
		}
		if(sFileName.equals("threadst.txt")){
			return true;
		}
		int len=sFileName.length();
		// Accepts a 9- or 10-digit name plus ".txt": "1234567890.txt" has length 14, so indices 9
		// down to 0 must all be digits.
		if(!(13<=len&&len<=14)){
			return false;
		}
		if(!sFileName.endsWith(".txt")){
			return false;
		}
		for(int i=len-5;i>=0;i--){
			char c=sFileName.charAt(i);
			if(!('0'<=c&&c<='9')){
				return false;
			}
		}
		return true;
	}
	
}
