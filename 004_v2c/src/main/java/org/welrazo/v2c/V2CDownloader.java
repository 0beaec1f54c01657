/*
 * Saves a web resource straight to a local file while showing a small non-modal progress dialog.
 * The static download(String) asks the user where to save, and download(String, File) then opens
 * the output stream and starts one downloader per URL. Each downloader runs its transfer on its
 * own thread: setHeaderFields checks the response and sets up the progress bar, and appendBytes
 * writes the received bytes and throttles UI updates. Gzip-encoded bodies pass through a pipe to a
 * second thread that inflates them. Closing the dialog, including by the stop icon, removes the
 * URL entry and interrupts the transfer.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/*** V2CDownloader: URLから直接ファイルを保存 ***/
public class V2CDownloader
	extends JPanel
	implements Runnable
{
	private static final String sSaveDirKey = "DownloadDir";

	/**
	 * A null or malformed URL returns silently. Otherwise the chooser starts in the remembered
	 * download folder and suggests the last path segment as the file name. For example,
	 * "/a/b/pic.jpg" gives "pic.jpg". An existing file needs OK in a warning dialog before it is
	 * overwritten.
	 */
	static void download(String sURL)
	{
		if(sURL == null)
			return;

		File fSaveDir = V2CLocalFileHandler.getObjectSaveDir(sSaveDirKey);
		JFileChooser jfc = V2CSwingUtil.createFileChooser(fSaveDir);
		URL vURL;
		try{
			vURL = new URL(sURL);
		}catch(MalformedURLException ex){
			return;
		}

		String sPath = vURL.getPath();

		if((sPath != null) && (sPath.length() > 0)){
			int nSlash = sPath.lastIndexOf('/');
			if((nSlash >= 0) && (nSlash < sPath.length())){
				String sFileName = sPath.substring(nSlash + 1);
				jfc.setDialogTitle(
					new StringBuffer().append("保存： ").append(sFileName).toString());
				jfc.setSelectedFile(new File(fSaveDir, sFileName));
			}
		}

		if(jfc.showSaveDialog(V2CMain.v2cMain) != JFileChooser.APPROVE_OPTION)
			return;

		File fSaveFile = jfc.getSelectedFile();
		// The chosen folder is remembered before the overwrite check, so it is kept even if the
		// user then cancels.
		V2CLocalFileHandler.saveObjectSaveDir(sSaveDirKey, fSaveFile, true);

		if(fSaveFile.exists()){
			if(!V2CSwingUtil.showOKCancelDialog(V2CJStr.getFileExistsMessage(fSaveFile), "警告", JOptionPane.WARNING_MESSAGE))
				return;
		}

		download(sURL, fSaveFile);
	}

	/**
	 * Maps each URL being downloaded to its dialog, so the same URL is never fetched twice at
	 * once. Access is guarded by synchronizing on the map itself. Entries are removed in
	 * windowClosed.
	 */
	final static HashMap<String, JDialog> hmURLs = new HashMap<String, JDialog>();

	static void download(String sURL, File fSaveFile)
	{
		synchronized(hmURLs){
			// A repeated request for a URL already in progress only brings its dialog to the
			// front, and the chosen file is ignored.
			if(hmURLs.containsKey(sURL)){
				JDialog d = hmURLs.get(sURL);
				if(d != null)
					d.toFront();
			}else{
				BufferedOutputStream bosSaveStream =
					V2CLocalFileHandler.getBufferedOutputStream(fSaveFile);

				if(bosSaveStream == null){
					V2CSwingUtil.showErrorMessage("ファイルを書き込み用に開けませんでした。");
					return;
				}

				V2CDownloader vDownloader = new V2CDownloader(sURL, fSaveFile, bosSaveStream);
				vDownloader.showDialog();
				// Safe to register after showDialog because the dialog is non-modal, so showDialog
				// returns at once. The lock is still held, so the windowClosed removal cannot run
				// before this put.
				hmURLs.put(sURL, vDownloader.jDialog);
			}
		}
	}

	final String sURL;
	final File fSaveFile;
	final BufferedOutputStream bosSaveStream;
	PipedOutputStream pOutputStream;

	boolean bGZIP;

	JDialog jDialog;
	JLabel jlFileName, jlStopButton, jlStatus;
	JProgressBar jProgressBar;

	Thread thDownload;

	/**
	 * Stays -1 unless the server reports a positive length. While it is -1, the bar stays
	 * indeterminate and the status shows "-" for the total.
	 */
	int nContentLength = -1;
	String sErrorMessage;
	long ltLastUpdate;

	public V2CDownloader(String sURL, File fSaveFile, BufferedOutputStream bosSaveStream)
	{
		super(new GridBagLayout());

		this.sURL = sURL;
		this.fSaveFile = fSaveFile;
		this.bosSaveStream = bosSaveStream;

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		jlFileName = new V2CFixedWidthLabel(fSaveFile.getName(), 200);
		gbc.insets = new Insets( 10, 10, 0, 10 );
		add(jlFileName, gbc);

		gbc.gridy++;

		jProgressBar = new JProgressBar();
		jProgressBar.setIndeterminate(true);

		gbc.insets = new Insets( 5, 5, 5, 5 );

		gbc.gridwidth = 1;

		add(jProgressBar, gbc);

		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;

		jlStopButton = new JLabel(V2CSwingUtil.getItemIcon("Stop"));
		jlStopButton.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent me)
			{
				if(V2CSwingUtil.isSimpleClick(me))
					jDialog.dispose();
			}
		});
		gbc.insets = new Insets( 0 , 0, 0, 5 );
		add(jlStopButton, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;

		jlStatus = new V2CFixedWidthLabel(" - / - ", 200);
		gbc.insets = new Insets( 0, 10, 10, 10 );
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jlStatus, gbc);
	}

	void showDialog()
	{
		jDialog = new JDialog(V2CMain.v2cMain, 
			new StringBuffer().append("ダウンロード ").append(fSaveFile.getName()).toString(),
			false
		);

		jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		jDialog.setContentPane(this);

		jDialog.addWindowListener(new WindowAdapter(){
			public void windowClosed(WindowEvent we)
			{
				synchronized(hmURLs){
					hmURLs.remove(sURL);
				}
				Thread thDownload = V2CDownloader.this.thDownload;
				if((thDownload != null) && thDownload.isAlive()){
					thDownload.interrupt();
				}
			}
		});

		// The transfer thread starts before the dialog is packed and shown; jDialog is already
		// assigned, so its callbacks can reach it.
		thDownload = new Thread(this);
		thDownload.start();

		jDialog.pack();
		Point pt = V2CSwingUtil.getMouseLocationOnScreen(null);
		if(pt != null)
			jDialog.setLocation(pt);

		jDialog.setVisible(true);
	}

	/**
	 * The finally block always closes the output, even if the download throws. In gzip mode,
	 * closing the pipe ends the inflater's input, and join waits until all inflated bytes are
	 * written before the file stream closes. The dialog is disposed on the event thread. On error,
	 * a file left empty is deleted before the message is shown.
	 */
	public void run()
	{
		String sError = null;

		try{
			sError = V2CHttpUtil.downloadFile(sURL, 2, this);
		}finally{
			if(bGZIP){
				try{ pOutputStream.close(); }catch(IOException ee){}
				try{ gUnzipper.join(); }catch(InterruptedException ee){}
			}
			try{ bosSaveStream.close(); }catch(IOException ee){}
		}

		// An error from downloadFile overrides any message set earlier by setHeaderFields or
		// appendBytes.
		if(sError != null)
			sErrorMessage = sError;

		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				jDialog.dispose();
				if(sErrorMessage != null){
					if(fSaveFile.exists() && (fSaveFile.length() == 0L))
						fSaveFile.delete();
					Toolkit.getDefaultToolkit().beep();
					V2CSwingUtil.showErrorMessage(sErrorMessage);
				}
			}
		});
	}

	/**
	 * Returns false and stores a message for any status other than 200 or for an I/O failure. A
	 * positive content length switches the bar to a determinate 0..length range. A "gzip" encoding
	 * creates the pipe first, because GUnzipper's constructor connects to pOutputStream, and then
	 * starts the inflater.
	 */
	boolean setHeaderFields(HttpURLConnection huConnection)
	{
		try{
			int nResponseCode = huConnection.getResponseCode();
			if(nResponseCode != HttpURLConnection.HTTP_OK){
				sErrorMessage = 
					new StringBuffer().append("Response Code: ").append(nResponseCode).append(" ").append(huConnection.getResponseMessage()).toString();
				return false;
			}

			nContentLength = huConnection.getContentLength();
			if(nContentLength > 0){
				jProgressBar.setStringPainted(true);
				jProgressBar.setIndeterminate(false);
				jProgressBar.setMinimum(0);
				jProgressBar.setMaximum(nContentLength);
				jProgressBar.setString("0%");
			}

			String sContentEncoding = huConnection.getContentEncoding();
			bGZIP = (sContentEncoding != null) && sContentEncoding.equals("gzip");
			if(bGZIP){
				pOutputStream = new PipedOutputStream();
				gUnzipper = new GUnzipper();
				gUnzipper.start();
			}
			return true;
		}catch(IOException ex){
			ex.printStackTrace();
			sErrorMessage = V2CMiscUtil.getMessage(ex);
			return false;
		}
	}

	GUnzipper gUnzipper;

	private class GUnzipper
		extends Thread
	{
		PipedInputStream pInputStream;

		GUnzipper()
			throws IOException
		{
			pInputStream = new PipedInputStream(pOutputStream); // 1K buffer
		}

		/**
		 * Reads inflated data in 1024-byte chunks and writes them to the save stream until the
		 * pipe reaches end of stream. A failure to read the gzip header ends the thread without
		 * writing anything.
		 */
		public void run()
		{
			byte[] buf = new byte[1024];
			GZIPInputStream gis;
			try{
				gis = new GZIPInputStream(pInputStream);
			}catch(IOException ex){
				return;
			}

			int nRead;

			try{
				while((nRead = gis.read(buf)) >= 0){
					if(Thread.currentThread().isInterrupted())
						return;
					if(nRead > 0)
						bosSaveStream.write(buf, 0, nRead);
				}
			}catch(IOException ex){
			}
		}
	}

	/**
	 * Compressed data goes into the pipe, and plain data goes straight to the file. The UI
	 * refreshes at most once per 50 ms. For example, 512 of 2048 bytes received shows "512 / 2048"
	 * and "25 %". The length is copied into a final local so the queued Runnable uses the value
	 * read now.
	 */
	boolean appendBytes(byte[] buf, int nLength, final int nReceived)
	{
		try{
			if(bGZIP)
				pOutputStream.write(buf, 0, nLength);
			else
				bosSaveStream.write(buf, 0, nLength);
		}catch(IOException ex){
			sErrorMessage = V2CMiscUtil.getMessage(ex);
			return false;
		}

		long ltCurrent = System.currentTimeMillis();
		if(ltCurrent > (ltLastUpdate + 50L)){
			ltLastUpdate = ltCurrent;

			final int contentLength = nContentLength;
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					jlStatus.setText(new StringBuffer().append(nReceived).append(" / ")
						.append((contentLength > 0) ? String.valueOf(contentLength): "-")
						.toString());

					if(contentLength > 0){
						jProgressBar.setValue(nReceived);
						jProgressBar.setString(
							new StringBuffer()
								.append((int)(nReceived * 100.0f / contentLength))
								.append(" %")
								.toString());
					}
				}
			});
		}

		return true;
	}
}
