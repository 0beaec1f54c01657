/*
 * Lets the user pick a broadcaster board and a past time window, downloads the dated thread log
 * for that board and keeps the threads whose first matching line falls inside the window, then
 * queues them for replay. showDialog validates the input, stores it as the next default, and
 * stores the board, URLs and start/end calendars in fields. It then starts run on a worker thread
 * while the progress panel blocks. The worker fills tilLiveThreads or sErrorMessage and fetches
 * missing dat files one at a time. When the panel closes, showDialog reads those fields back.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CSaboMiniLiveSP extends JPanel implements Runnable {
	/**
	 * Index-matched with slStationNames: the combo box index picks the board directory here.
	 */
	private static final String[] slBoards = { "livenhk", "liveetv", "liventv", "livetbs", "livecx", "liveanb", "livetx" };
	private static final String[] slStationNames = { "NHK総合", "NHK教育", "日本テレビ", "TBSテレビ", "フジテレビ", "テレビ朝日", "テレビ東京" };
	/**
	 * Lower bound passed to the time panel so earlier days cannot be chosen; showDialog checks the
	 * same limit again against the chosen start time.
	 */
	private static final Date dMinimumDate;
	
	/* static {{{ */
	
	static {{{
		// 最小の日付を2006/02/11にする。
		Calendar cal = Calendar.getInstance();
		// Clears the time of day so the first default date is today's midnight. dLastDate is later
		// replaced by the user's last choice.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		dLastDate = cal.getTime();
		
		cal.set(Calendar.YEAR, 2006);
		cal.set(Calendar.MONTH, Calendar.FEBRUARY);
		cal.set(Calendar.DAY_OF_MONTH, 11);
		dMinimumDate = cal.getTime();
	}}}
	
	/* }}} */
	/* 前回設定値 {{{ */
	
	private static Date dLastDate;
	/**
	 * Static so the previous hour, minute and span survive between dialogs and pre-fill the next
	 * one.
	 */
	private static int nLastHour;
	private static int nLastMinute;
	private static int nLastSpan = 30;
	/**
	 * Upper limit in minutes for the span, checked in showDialog and shown to the user as 180 in
	 * the hint label.
	 */
	static final int nMaxSpan = 180;
	
	/* }}} */
	/* インスタンス変数 {{{ */

	JComboBox jcbStation;
	V2CTimeSpanPanel vTimeSpanPanel;
	V2CBoardItem biBoard;
	String[] slListURL;
	Calendar calStart, calEnd;
	V2CProgressPanel vProgressPanel;
	V2CThreadItem[] tilLiveThreads;
	String sErrorMessage;
	
	/* }}} */
	/* showDialog {{{ */

	static void getMiniLiveThread() {
		new V2CSaboMiniLiveSP().showDialog();
	}
	
	/**
	 * Each validation failure shows a message and returns before any field is stored for the
	 * worker, so run is only started with complete input.
	 */
	void showDialog() {
		int nRet = JOptionPane.showOptionDialog(
			V2CMain.v2cMain,
			this,
			"最速スレッドリストの取得",
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			null,
			null,
			null
		);
		if (nRet != JOptionPane.OK_OPTION) {
			return;
		}
		
		// check time
		Date date = vTimeSpanPanel.getDate();
		int nHour = vTimeSpanPanel.getHour();
		int nMin = vTimeSpanPanel.getMin();
		int nSpan = vTimeSpanPanel.getSpan();
		// Accepted spans are 1 to 180 minutes inclusive; 0, negative and 181 are rejected.
		if (nSpan <= 0 || nSpan > nMaxSpan) {
			V2CSwingUtil.showErrorMessage("時間間隔が正しくありません。");
			return;
		}
		
		// Only the hour and minute are overwritten; the date part comes from the time panel.
		Calendar calStart = Calendar.getInstance();
		this.calStart = calStart;
		calStart.setTime(date);
		calStart.set(Calendar.HOUR_OF_DAY, nHour);
		calStart.set(Calendar.MINUTE, nMin);
		Date dStart = calStart.getTime();
		
		// Built with the default time zone at midnight, so any start earlier than that local
		// midnight is refused.
		Calendar calMin = new GregorianCalendar(2006, Calendar.FEBRUARY, 11);
		Date dMin = calMin.getTime();
		if (dStart.compareTo(dMin) < 0) {
			V2CSwingUtil.showErrorMessage("2006/02/11より前の情報は取得できません。");
			return;
		}
		
		Calendar calEnd = (Calendar) calStart.clone();
		this.calEnd = calEnd;
		// The end is start plus the span, e.g. 23:45 plus 30 minutes gives 00:15 on the next day.
		calEnd.add(Calendar.MINUTE, nSpan);

		Date dEnd = calEnd.getTime();
		Date dNow = new Date();
		// An end equal to the current instant also counts as future, so the whole window must
		// already be over.
		if (dEnd.compareTo(dNow) >= 0) {
			V2CSwingUtil.showErrorMessage("未来の情報は取得できません。");
			return;
		}
		
		// 次のために保存 {{{
		
		dLastDate = date;
		// Saved only after all time checks pass, so a rejected entry does not become the next
		// default.
		nLastHour = nHour;
		nLastMinute = nMin;
		nLastSpan = nSpan;
		
		/* }}} */
		
		// 板を特定
		String sOneBoard = slBoards[jcbStation.getSelectedIndex()];
		// A null result means no known board has this directory, and nothing is downloaded.
		V2CBoardItem bi = V2C2chTreeModel.getActiveBoardFromDir(sOneBoard);
		if (bi == null) {
			V2CSwingUtil.showErrorMessage("板を特定できませんでした。");
			return;
		}
		
		this.biBoard = bi;

		// ログリスト作成
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String sStartDate = sdf.format(calStart.getTime());
		String d1 = createSabo2URL(sOneBoard, sStartDate);
		String[] slURLs;
		String d2 = sdf.format(calEnd.getTime());
		// One log per day: a window crossing midnight, such as 23:45 to 00:15, needs both days'
		// logs, which downloadLiveThreadInfo joins in this order.
		if (d2.equals(sStartDate)) {
			slURLs = new String[] { d1 };
		} else {
			slURLs = new String[] { d1, createSabo2URL(sOneBoard, d2) };
		}
		this.slListURL = slURLs;
		
		// 進行状況を表示
		V2CProgressPanel vpp = new V2CProgressPanel("情報取得中…", "一部の実況板監視所");
		this.vProgressPanel = vpp;
		// The worker reads slListURL, biBoard, calStart and calEnd, so they must be set before
		// start.
		Thread thread = new Thread(this);
		thread.start();
		// Blocks until the worker calls hidePanel in its finally block; false means the user
		// cancelled, and the worker is interrupted so its dat loop stops.
		boolean bResult = vpp.showPanel();
		if (!bResult) {
			thread.interrupt();
			return;
		}
		
		// Every null return from downloadLiveThreadInfo sets sErrorMessage, so when it is null
		// here the worker has set tilLiveThreads.
		if (sErrorMessage != null) {
			V2CSwingUtil.showErrorMessage(sErrorMessage);
			return;
		}
		
		V2CThreadItem[] tilThreads = tilLiveThreads;
		ArrayList v1 = new ArrayList();
		ArrayList v2 = new ArrayList();
		// Threads with at least one fetched reply are usable; the rest are listed to the user as
		// missing logs.
		for (int i = 0; i < tilThreads.length; ++i) {
			V2CThreadItem ti = tilThreads[i];
			if (ti.getNResGet() > 0) {
				v1.add(ti);
			} else {
				v2.add(ti);
			}
		}
		int nAvail = v1.size();
		int nUnavail = v2.size();
		
		// With no usable thread the whole request fails with an error instead of a warning.
		if (nAvail == 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("以下のログ全てが存在しません：");
			sb.append("\n\n");
			for (int i = 0; i < tilThreads.length; ++i) {
				sb.append(tilThreads[i].getTitle());
				sb.append('\n');
			}
			
			V2CSwingUtil.showErrorMessage(sb.toString());
			return;
		}
		
		// Partial failure only warns, and the usable threads are still queued.
		if (nUnavail > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("以下のログが存在しません：");
			sb.append("\n\n");
			for (int i = 0; i < nUnavail; ++i) {
				sb.append(((V2CThreadItem) v2.get(i)).getTitle());
				sb.append('\n');
			}
			
			V2CSwingUtil.showWarningMessage(sb.toString());
		}
		
		tilThreads = new V2CThreadItem[nAvail];
		for (int i = 0; i < nAvail; ++i) {
			tilThreads[i] = (V2CThreadItem) v1.get(i);
		}
		
		// The replay list is cleared and replaced, so a previous request's threads do not remain
		// in it.
		if (tilLiveThreads != null && tilLiveThreads.length > 0) {
			V2CThreadPanel.clearReplayList();
			V2CThreadPanel.addToReplayList(tilThreads);
			V2CThreadPanel.showReplayList();
		}
	}
	
	/* }}} */
	
	public V2CSaboMiniLiveSP() {/*{{{*/
		// compose dialog
		super(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(1, 1, 1, 3);
		add(new JLabel("放送局："), gbc);
		gbc.gridx++;
		JComboBox jcb = V2CSwingUtil.createComboBox(slStationNames);
		this.jcbStation = jcb;
		jcb.setFocusable(false);
		jcb.setSelectedIndex(0);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jcb, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		add(new JLabel("時間："), gbc);
		gbc.gridx++;
		V2CTimeSpanPanel vtsp = new V2CTimeSpanPanel(
			dLastDate, dMinimumDate, true,
			nLastHour, nLastMinute, nLastSpan, null
		);
		this.vTimeSpanPanel = vtsp;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(vtsp, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.EAST;
		add(new JLabel("（日付は2006/02/11から後、時間は最大180分間）"), gbc);
	}/*}}}*/
	
	/**
	 * Builds the log URL from the board directory and a yyyyMMdd day; the directory appears twice,
	 * once as the folder and once in the file name.
	 */
	private static String createSabo2URL(String sOneBoard, String sDate) {/*{{{*/
		StringBuffer sb = new StringBuffer();
		sb.append("http://sabo2.kakiko.com/minlive/");
		sb.append(sOneBoard);
		sb.append('/');
		sb.append(sDate);
		sb.append('-');
		sb.append(sOneBoard);
		sb.append(".txt");
		
		return sb.toString();
	}/*}}}*/
	
	/**
	 * Runs on the worker thread. The finally block always hides the progress panel so showPanel in
	 * showDialog returns, including on early returns and exceptions.
	 */
	public void run() {/*{{{*/
		V2CProgressPanel vpi = this.vProgressPanel;
		try {
			V2CThreadItem[] tilLive = downloadLiveThreadInfo();
			if (tilLive == null) {
				return;
			}
			
			if (sErrorMessage != null) {
				return;
			}
			
			tilLiveThreads = tilLive;

			// Kept because the interrupt flag set by showDialog on cancel is checked before each
			// dat request.
			Thread thSelf = Thread.currentThread();
			ArrayList v = new ArrayList();
			for (int i = 0; i < tilLive.length; ++i) {
				V2CThreadItem ti = tilLive[i];
				if (ti.getNResGet() == 0) {
					v.add(ti);
				}
			}
			
			int nCount = v.size();

			// Missing dat files are fetched only in online mode and when checkMaruLogin(false)
			// returns true; otherwise the threads stay at zero replies and showDialog reports
			// them.
			if (nCount > 0 && V2CMain.isOnlineMode() && V2C2chBBS.checkMaruLogin(false)) {
				vpi.setMaximum(nCount);
				
				// wait() needs this object's monitor; it is held for the whole loop and released
				// while waiting.
				synchronized (this) {
					for (int i = 0, cnt = 0; i < nCount; ++i) {
						if (thSelf.isInterrupted()) {
							return;
						}
						
						if (!V2CMain.isOnlineMode()) {
							break;
						}
						
						V2CThreadItem ti = (V2CThreadItem) v.get(i);
						V2CThreadOpenRequest to = new V2CThreadOpenRequest();
						// The request is given this panel as its wait object, and wait() below
						// blocks until something notifies this object.
						to.setWaitObject(this);
						// 進行状況を表示
						vpi.setMessage("dat取得中… " + ti.getTitle());
						V2CSwingUtil.openThreadLater(ti, true, false, to);
						try {
							// An interrupt, for example from cancel, ends the loop; the remaining
							// threads are not fetched.
							wait();
						} catch (InterruptedException ie) {
							break;
						}
						
						// cnt counts finished requests and drives the progress bar up to nCount.
						vpi.setValue(++cnt);
					}
				}
			}
		} finally {
			vpi.hidePanel();
		}
	}/*}}}*/
	
	/**
	 * Returns one item per distinct thread key found in the window, or null after setting
	 * sErrorMessage. The item order comes from a HashMap, not from the log.
	 */
	public V2CThreadItem[] downloadLiveThreadInfo() {/*{{{*/
		String[] slListURL = this.slListURL;
		
		String sResult = null;
		// Any failed or empty download aborts the whole request, even if another day's log was
		// fetched.
		for (int i = 0; i < slListURL.length; ++i) {
			V2CHttpUtil.CAndC cc = V2CHttpUtil.getTextFile(slListURL[i]);
			if (cc == null) {
				this.sErrorMessage = "情報取得エラー：\n" + slListURL[i];
				return null;
			}
			
			String sCurrent = cc.getContents();
			if (sCurrent == null || sCurrent.length() == 0) {
				this.sErrorMessage = "情報取得エラー：\n" + slListURL[i];
				return null;
			}

			// Logs are concatenated in URL order, so the lines stay in time order across midnight.
			if (sResult == null) {
				sResult = sCurrent;
			} else {
				sResult += sCurrent;
			}
		}
		
		V2CBoardItem biBoard = this.biBoard;
		HashMap v = new HashMap();
		
		// list of Live threads
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Thread keys must be exactly ten digits; other values in that column are skipped.
		Matcher mServerKey = Pattern.compile("\\d{10}").matcher("");
		// Matches a trailing reply count such as " (123)", which is cut from the title.
		Matcher mResKey = Pattern.compile(" \\(\\d+\\)$").matcher("");
		Date dFrom = calStart.getTime();
		Date dTo = calEnd.getTime();
		// The subject hold key is released in the finally block, including when reading fails.
		Object oSubjectHoldKey = biBoard.checkSubjectTxtLoaded();
		try {
			boolean bCheckOldest = true;
			BufferedReader br = new BufferedReader(new StringReader(sResult));
			// Each line needs five tab-separated fields: date, unused, thread key, unused, title.
			for (String sLine; (sLine = br.readLine()) != null; ) {
				String[] sl = V2CMiscUtil.split(sLine, '\t', false);
				if (sl == null || sl.length != 5) {
					continue;
				}
				
				// 日付の解析
				Date dDate;
				try {
					dDate = sdf.parse(sl[0]);
				} catch (ParseException pe) {
					continue;
				}
				
				// Lines before the window are skipped only until the first in-range line. After
				// that only the end is checked, and the first line past the end stops reading,
				// because the lines are taken to be in ascending time order.
				if (bCheckOldest) {
					if (dDate.compareTo(dFrom) < 0) {
						continue;
					}
					if (dDate.compareTo(dTo) > 0) {
						break;
					}
				} else {
					if (dDate.compareTo(dTo) > 0) {
						break;
					}
				}
				
				// Reached only for a line inside the window, so from here on earlier timestamps
				// are no longer filtered.
				bCheckOldest = false;
				
				// 種の数字を取得
				String sNum = sl[2];
				// The first occurrence of a key wins; later lines for the same thread are ignored.
				Object o = v.get(sNum);
				if (o != null) {
					continue;
				}
				
				mServerKey.reset(sNum);
				if (!mServerKey.matches()) {
					continue;
				}
				
				// The board is searched for an existing item first, so its state, such as its
				// fetched reply count, is reused. Otherwise a new item is made from the dat name.
				sNum += ".dat";
				V2CThreadItem ti = biBoard.getThreadItem(sNum);
				if (ti == null) {
					ti = new V2CThreadItem(sNum, biBoard, biBoard.getURLString());
				}
				
				// For "Some title (250)" the title becomes "Some title"; a title without the
				// suffix leaves the item's title unchanged.
				mResKey.reset(sl[4]);
				if (mResKey.find()) {
					ti.setTitle(sl[4].substring(0, mResKey.start()));
				}
				
				// Keyed by the bare digits, matching the lookup above, not by the ".dat" name.
				v.put(sl[2], ti);
			}
		} catch (IOException ie) {
			ie.printStackTrace();
			this.sErrorMessage = ie.getMessage();
			return null;
		} finally {
			biBoard.releaseSubjectHoldKey(oSubjectHoldKey);
		}
		
		// No matching line in the window is reported as an error, not as an empty result.
		if (v.size() == 0) {
			this.sErrorMessage = "該当するスレッドが存在しません。";
			return null;
		}
		ArrayList v2 = new ArrayList();
		for (Iterator it = v.values().iterator(); it.hasNext(); ) {
			v2.add(it.next());
		}
		return (V2CThreadItem[]) v2.toArray(new V2CThreadItem[v2.size()]);
	}/*}}}*/

	/* local testing {{{ */
	
	private static final boolean bLocalTest = false;
	
	/* }}} */
}
