/*
 * Implements the 2ch and BBSPINK board family on top of V2CBBS: it recognizes and normalizes
 * board, thread and past-log URLs, builds read, past-log and dat-ochi download URLs, renders local
 * write previews, and posts replies or new threads. Posting runs a loop of up to eight requests
 * that reacts to the server's status tag by waiting, logging into Maru or Be again, or resending
 * with the fields from a confirmation form. Login state for Maru, Be and Moritapo lives in static
 * fields shared with the one instance that createInstance builds. restoreMaruConf and
 * restoreBeState must run after that instance exists, because they read its properties. Changes to
 * that state are written back through the save methods and announced to registered
 * V2C2chNameAndMail listeners. A Swing timer starts background MaruLoginThread runs to keep the
 * session fresh, and tryMaruLogin joins a running one instead of starting a second login.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

public class V2C2chBBS extends V2CBBS {
	/**
	 * Maru login states. setMaruLoginStatus stores the number in the packed configuration under
	 * 'l', leaving out LOGIN_NOTSET (0). Renumbering them would make stored settings be read back
	 * as a different state.
	 */
	static final int LOGIN_NOTSET = 0;
	static final int LOGIN_NOTYET = 1;
	static final int LOGIN_OK = 2;
	static final int LOGIN_LOGOUT = 3;
	static final int LOGIN_TIMEOUT = 4;
	static final int LOGIN_FAILED = 5;
	/**
	 * Legacy property keys. restoreMaruConf reads them once, moves their values into the packed
	 * sMaruConfKey entry and deletes them.
	 */
	static final String sLoginStatusKey = "2ch.LoginStatus:";
	static final String sIDKey = "2ch.ID:";
	static final String sPWKey = "2ch.PW:";
	static final String sMaruConfKey = "2ch.MaruConf:";
	static final String s2chSessionIDKey = "2ch.SessionID:";
	/**
	 * Property key for the last accepted posting provision. showWriteConfirmMessage compares each
	 * new provision with it to skip the dialog, and getPostProvision returns it.
	 */
	static final String sPostProvisionKey = "Post.Provisions:";
	/**
	 * Text searched for in an error response. When a Be item is in use, finding it triggers one Be
	 * login retry and a resend.
	 */
	static final String sBeUserInfoError = "Be\u30e6\u30fc\u30b6\u30fc\u60c5\u5831\u30a8\u30e9\u30fc";
	/**
	 * Matches the tail of a nine-digit past-log path whose key must begin with its three-digit
	 * directory. In kako/987/987654321.html, group 2 is 987654321; kako/988/987654321.html does
	 * not match.
	 */
	private static final Pattern pPastLink1 =
		Pattern.compile("(\\d{3})/(\\1\\d{6}).html$");
	/**
	 * Matches the ten-digit past-log layout, where each directory is a prefix of the next.
	 * kako/1234/12345/1234567890.html yields group 3 1234567890. kako/1234/12399/1234567890.html
	 * fails because 12399 does not begin with 1234.
	 */
	private static final Pattern pPastLink2 =
		Pattern.compile("(\\d{4})/(\\1\\d{1})/(\\2\\d{5}).html$");
	/**
	 * Extracts the wait in seconds from the parenthesized N sec notice of an error page. That
	 * number is passed to showIwashiMessage before the request is sent again.
	 */
	private static final Pattern pIwashi =
		Pattern.compile("\\(\u3042\u3068 *(\\d+) *sec\\)");
	/**
	 * Maps a computed past-log URL to the old-layout URL it was parsed from. checkKakoLog fills it
	 * and getKakoThreadURL substitutes the old URL. Every access synchronizes on the map itself.
	 */
	private static final HashMap hmOldKakoLog = new HashMap();
	/**
	 * The single instance created by createInstance. The static restore and save methods read its
	 * properties, so it must be set before they run.
	 */
	private static V2C2chBBS v2chBBS;
	/**
	 * Listeners notified of Maru and Be login changes and of some p2 setting changes.
	 * addLoginStateListener keeps each listener at most once.
	 */
	private static final ArrayList alLoginStateListener = new ArrayList();
	// maru
	static boolean bNoOfflaw2;
	/**
	 * Guards restoreMaruConf so the stored Maru configuration is read only once per run.
	 */
	private static boolean bMaruConfRestored;
	private static String sMaruID, sMaruPW;
	/**
	 * When true, checkMaruLogin uses a session already in LOGIN_OK for posting without its 23-hour
	 * re-login check. Stored under 'd'.
	 */
	static boolean bDontMaruLoginBeforePost;
	private static String sMaruSessionID;
	/**
	 * Milliseconds since the epoch, with 0 meaning unknown or cleared. They are saved in whole
	 * seconds, so any sub-second part is lost across restarts: 5,500 ms is stored as 5 and
	 * restored as 5,000.
	 */
	private static long ltLastMaruLoginTime, ltLastMaruLoginFailTime;
	/**
	 * Volatile because the timer callback, login threads and posting threads read it while other
	 * threads change it.
	 */
	private static volatile int nMaruLoginState;
	/**
	 * Set only on a transition into LOGIN_OK, and never stored.
	 */
	private static boolean bMaruLoginInThisSession;
	/**
	 * The most recent background login started by the timer. tryMaruLogin waits for it while it is
	 * alive instead of logging in a second time.
	 */
	private static volatile MaruLoginThread vMaruLoginThread;
	// be
	private static final String sBeIDListName = "BEIDList.txt";
	private static final String sBeIDsName = "beid.txt";
	private static final String sBeConfKey = "Be.Conf:";
	private static final String sUseBeInBBSPinkKey = "Be.UseInBBSPink:";
	/**
	 * Names of the two Be cookies that restoreBeState moves out of the cookie store and into the
	 * default item.
	 */
	private static final String sBeMailName = "DMDM";
	private static final String sBeCodeName = "MDMD";
	static final String s2chDomain = ".2ch.net", sBBSPinkDomain = ".bbspink.com";
	static final boolean bUseBeInBBSPink = false;
	private static final URL uBe;
	/**
	 * The Be account edited through beLogin. Its credentials and cookies are stored under
	 * sBeConfKey.
	 */
	private static V2CBeIDListItem vDefBeIDItem;
	/**
	 * True while the default item is logged in or an ID list exists. Silent logins from beLogin
	 * are refused while it is false.
	 */
	private static boolean bBeLoginState;
	/**
	 * Items listed in BEIDList.txt, or null when that file is missing, empty or has no usable
	 * lines. saveBeIDs deletes beid.txt when this is null.
	 */
	static V2CBeIDListItem[] vlBEIDListItems;
	/**
	 * Once true, the timer uses the 12-hour re-login interval instead of the 10-minute first-check
	 * interval.
	 */
	private static boolean bPeriodicMaruLoginChecked;
	/**
	 * Non-null once the periodic checker exists, which keeps startCheckMaruLogin from creating a
	 * second timer.
	 */
	private static Timer vMaruLoginChecker;
	// moritapo
	private static final String sMoriConfKey = "Moritapo.Conf:";
	private static final String sMoriLoginKey = "AUTH_COOKIE_SEARCH_2CH_NET";
	/**
	 * Guards restoreMoriConf. The getters below call it, so the Moritapo and p2 settings are read
	 * before first use.
	 */
	private static boolean bMoriConfRestored;
	private static String sMoriID, sMoriPW;
	private static boolean bMoriRememberCookie;
	private static boolean bCheckKosoEnq;
	static String sKosoEnqNotifySound;
	static boolean bKosoEnqMenuNotify;
	static boolean bPostViaP2;
	static boolean bP2OnOff;
	static boolean bP2ByBoard;
	static boolean bP2Hanazono;
	static boolean bP2IgnoreCIP;
	/**
	 * Board directories loaded from the hanazono.txt resource the first time isHanazono needs
	 * them.
	 */
	static HashSet hsHanazonoBoardDir;

	/**
	 * Outcome of a write-confirmation page: whether to resend, the provision text, the extra form
	 * fields to append, and the submit button's value.
	 */
	private static class WriteConfirmResult {
		boolean bConfirmed;
		String
			sProvision,
			sAdditionalField,
			sSubmitValue;
	}

	/**
	 * Runs one Maru login off the calling thread. Foreground instances own a progress panel that
	 * the starting thread shows; background instances run without any user interface.
	 */
	private static class MaruLoginThread extends Thread {
		final boolean bBGThread;
		V2CProgressPanel vProgressPanel;
		boolean bSucceed;
		MaruLoginThread(boolean bBGThread) {
			this.bBGThread = bBGThread;
			if (!bBGThread) {
				this.vProgressPanel = new V2CProgressPanel(
					"2ch\u25cf\u30ed\u30b0\u30a4\u30f3\u4e2d\u2026",
					"2ch\u25cf\u30ed\u30b0\u30a4\u30f3"
				);
			}
		}
		V2CProgressPanel getProgressPanel() {
			return vProgressPanel;
		}
		boolean loginSucceeded() {
			return bSucceed;
		}
		/**
		 * Hides the panel once the login call returns, so the caller's blocking showPanel call
		 * ends when the attempt ends.
		 */
		public void run() {
			bSucceed = V2CHttpUtil.login2ch(sMaruID, sMaruPW, vProgressPanel, bBGThread);
			if (!bBGThread) {
				vProgressPanel.hidePanel();
			}
		}
	}

	private static final String sBooTripKey = "Boo.TripKey:";
	static Pattern pQueryURL;
	final static String[] slQuotedName = { "\u7ba1\u7406", "\u524a\u9664", "\u7ba1\u76f4" };
	final static String[] slMacButtonLabels =
		{ "\u8868\u793a\u3059\u308b", "\u66f8\u304d\u8fbc\u3080", "\u30ad\u30e3\u30f3\u30bb\u30eb" };

	static {
		// uBe stays null if this constant fails to parse, because the exception is ignored.
		URL url = null;
		try {
			url = new URL("http://be.2ch.net/");
		} catch (MalformedURLException mue) {}
		uBe = url;
	}

	/**
	 * Adds the listener only once; registering the same object again leaves the list unchanged.
	 */
	static void addLoginStateListener(V2C2chNameAndMail listener) {
		if (!alLoginStateListener.contains(listener)) {
			alLoginStateListener.add(listener);
		}
	}

	static void removeLoginStateListener(V2C2chNameAndMail listener) {
		alLoginStateListener.remove(listener);
	}

	/**
	 * Calls each listener in registration order on the calling thread, which may be a login or
	 * timer thread rather than the event thread.
	 */
	static void notifyLoginStateChange() {
		for (int i = 0; i < alLoginStateListener.size(); ++i) {
			V2C2chNameAndMail listener = (V2C2chNameAndMail) alLoginStateListener.get(i);
			listener.loginStateChanged();
		}
	}

	/**
	 * Dispatches a login menu command by its ID: Maru, Be2ch or Moritapo. Any other ID does
	 * nothing.
	 */
	static void performLoginAction(String loginID) {
		if (loginID.equals("Maru")) {
			maruLogin();
		} else if (loginID.equals("Be2ch")) {
			beLogin(false, null);
		} else if (loginID.equals("Moritapo")) {
			moritapoLogin();
		}
	}

	/**
	 * Shows the credential dialog and runs a foreground login thread behind its progress panel. A
	 * cancelled dialog, offline mode or a dismissed panel ends without a message. Otherwise a
	 * state other than LOGIN_OK afterwards shows an error. The periodic checker is then started in
	 * non-first-time mode, so its first tick comes after a full ten minutes and uses the 12-hour
	 * interval.
	 */
	static void maruLogin() {
		V2C2chLoginPanel loginPanel = new V2C2chLoginPanel(sMaruID, sMaruPW);
		if (!loginPanel.showDialog()) {
			return;
		}
		if (!V2CMain.isOnlineMode()) {
			return;
		}
		MaruLoginThread thread = new MaruLoginThread(false);
		thread.start();
		V2CProgressPanel progressPanel = thread.getProgressPanel();
		if (!progressPanel.showPanel()) {
			return;
		}
		if (nMaruLoginState != LOGIN_OK) {
			V2CSwingUtil.showErrorMessage("\u25cf\u30ed\u30b0\u30a4\u30f3\u3067\u304d" +
				"\u307e\u305b\u3093\u3067\u3057\u305f\u3002", "2ch\u30ed\u30b0\u30a4\u30f3\u30a8\u30e9\u30fc");
		}
		startCheckMaruLogin(false);
	}

	/**
	 * If a background login is running, waits for it and returns its result. If that wait is
	 * interrupted, the login thread is interrupted and whatever result it has at that moment is
	 * returned. Otherwise it logs in synchronously on the calling thread without a panel.
	 */
	private static boolean tryMaruLogin() {
		MaruLoginThread thread = vMaruLoginThread;
		if (thread != null && thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException ie) {
				thread.interrupt();
			}
			return thread.loginSucceeded();
		} else {
			return V2CHttpUtil.login2ch(sMaruID, sMaruPW, null, false);
		}
	}

	/**
	 * Creates the single repeating timer that keeps the Maru session fresh, ticking every ten
	 * minutes on the event thread. It does nothing when auto-login is not possible or the timer
	 * already exists. With bFirstTime the first tick runs at once and still uses the short
	 * first-check interval.
	 */
	static void startCheckMaruLogin(boolean bFirstTime) {
		if (!isMaruAutoLoginPossible()) {
			return;
		}
		if (vMaruLoginChecker != null) {
			return;
		}
		if (!bFirstTime) {
			bPeriodicMaruLoginChecked = true;
		}
		Timer timer = new Timer(
			10*60*1000,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (V2CApp.isQuitting()) {
						return;
					}
					if (!isMaruAutoLoginPossible()) {
						return;
					}
					if (!V2CMain.isOnlineMode()) {
						return;
					}
					// The first check logs in again once 10 minutes have passed since the last
					// login, later checks after 12 hours. A recorded failure also allows a retry
					// one hour after it. Example: with the last login 30 minutes ago, the first
					// tick logs in, while a later tick waits until 12 hours have passed.
					boolean bFirstCheck = !bPeriodicMaruLoginChecked;
					MaruLoginThread thread = vMaruLoginThread;
					// A login still running from an earlier tick makes this tick do nothing, so at
					// most one timer login runs at a time.
					if (thread != null && thread.isAlive()) {
						return;
					}
					long ltNow = System.currentTimeMillis();
					long ltLastLogin = ltLastMaruLoginTime;
					long ltLastLoginFail = ltLastMaruLoginFailTime;
					if (
						ltLastLogin <= 0 ||
						ltNow >= ltLastLogin + (bFirstCheck ? 10*60*1000 : 12*3600*1000) ||
						(ltLastLoginFail > 0 && ltNow >= ltLastLoginFail + 60*60*1000)
					) {
						if (bFirstCheck) {
							bPeriodicMaruLoginChecked = true;
						}
						thread = new MaruLoginThread(true);
						thread.start();
						// Stored after start so the next tick and tryMaruLogin both see the live
						// thread.
						vMaruLoginThread = thread;
					}
				}
			}
		);
		vMaruLoginChecker = timer;
		if (bFirstTime) {
			timer.setInitialDelay(0);
		}
		timer.start();
	}

	static boolean isMaruLoggedIn() {
		return nMaruLoginState == LOGIN_OK;
	}

	/**
	 * True once a login has succeeded since the program started.
	 */
	static boolean isMaruLoginInThisSession() {
		return bMaruLoginInThisSession;
	}

	/**
	 * Loads the Maru credentials, session, times, state and flags once. Values under the legacy
	 * separate keys are read first and deleted; the packed entry, when present, replaces them. A
	 * missing ID or password becomes an empty string. When legacy keys were found, the result is
	 * saved in packed form at once, so they are not read again.
	 */
	static void restoreMaruConf() {
		if (bMaruConfRestored) {
			return;
		}
		bMaruConfRestored = true;
		String sID;
		String sPW;
		String sSession;
		int nLoginStatus;
		{
			sID = null;
			sPW = null;
			sSession = null;
			nLoginStatus = LOGIN_NOTSET;
			V2CProperty prop = v2chBBS.getProperty();
			boolean bSave = false;
			{
				if (prop.containsKey(sIDKey) || prop.containsKey(sPWKey)) {
					sID = V2CMiscUtil.hexDecode(prop.get(sIDKey));
					sPW = V2CMiscUtil.hexDecode(prop.get(sPWKey));
					prop.remove(sIDKey);
					prop.remove(sPWKey);
					bSave = true;
				}
				if (prop.containsKey(s2chSessionIDKey)) {
					sSession = prop.get(s2chSessionIDKey);
					prop.remove(s2chSessionIDKey);
					bSave = true;
				}
				if (prop.containsKey(sLoginStatusKey)) {
					nLoginStatus = prop.getInt(sLoginStatusKey);
					prop.remove(sLoginStatusKey);
					bSave = true;
				}
			}
			{
				V2CPackedPropValue value = prop.getPackedValue(sMaruConfKey);
				if (value != null) {
					// The ID and password are kept as a Base64 pair separated by NUL. If decoding
					// fails, the legacy values, or nothing, remain.
					String[] ary = V2CMiscUtil.decodeNullSeparatedBase64Pair(value.getString('i'));
					if (ary != null) {
						sID = ary[0];
						sPW = ary[1];
					}
					sSession = V2CMiscUtil.decodeBase64(value.getString('s'));
					// Times are stored in seconds, so multiplying by 1000 gives milliseconds
					// again.
					ltLastMaruLoginTime = value.getLong('t') * 1000L;
					ltLastMaruLoginFailTime = value.getLong('f') * 1000L;
					nLoginStatus = value.getInt('l');
					bDontMaruLoginBeforePost = value.getBoolean('d');
					bNoOfflaw2 = value.getBoolean('o');
				}
			}
			if (sID == null) {
				sID = "";
			}
			if (sPW == null) {
				sPW = "";
			}
			if (bSave) {
				V2C2chBBS.sMaruID = sID;
				V2C2chBBS.sMaruPW = sPW;
				V2C2chBBS.sMaruSessionID = sSession;
				V2C2chBBS.nMaruLoginState = nLoginStatus;
				saveMaruConf();
			} else {
				V2C2chBBS.sMaruID = sID;
				V2C2chBBS.sMaruPW = sPW;
				V2C2chBBS.sMaruSessionID = sSession;
				V2C2chBBS.nMaruLoginState = nLoginStatus;
			}
		}
	}

	static void setOfflaw2(boolean bNoOfflaw2OnOff) {
		if (bNoOfflaw2OnOff != bNoOfflaw2) {
			bNoOfflaw2 = bNoOfflaw2OnOff;
			saveMaruConf();
		}
	}

	/**
	 * Writes the packed Maru entry when both ID and password are non-empty or either flag is set,
	 * and otherwise removes it, so clearing the credentials with both flags off also drops the
	 * stored session and times. ID and password are joined with a NUL character before Base64
	 * encoding. Times are cut to whole seconds, and state 0 is left out.
	 */
	static void saveMaruConf() {
		V2CProperty prop = v2chBBS.getProperty();
		String sID = sMaruID;
		String sPW = sMaruPW;
		if (
			(sID != null && sID.length() > 0 && sPW != null && sPW.length() > 0) ||
			bDontMaruLoginBeforePost || bNoOfflaw2
		) {
			V2CPackedPropValue value = new V2CPackedPropValue();
			value.setString(
				'i',
				V2CMiscUtil.encodeBase64(
					new StringBuffer().append(sID).append('\0').append(sPW).toString()
				)
			);
			value.setString('s', V2CMiscUtil.encodeBase64(sMaruSessionID));
			if (ltLastMaruLoginTime > 0) {
				value.setLong('t', ltLastMaruLoginTime/1000L);
			}
			if (ltLastMaruLoginFailTime > 0) {
				value.setLong('f', ltLastMaruLoginFailTime/1000L);
			}
			if (nMaruLoginState > 0) {
				value.setInt('l', nMaruLoginState);
			}
			value.setBoolean('d', bDontMaruLoginBeforePost);
			value.setBoolean('o', bNoOfflaw2);
			prop.putPackedValue(sMaruConfKey, value);
		} else {
			prop.remove(sMaruConfKey);
		}
	}

	static void setDontMaruLoginBeforePost(boolean bDontMaruLoginOnOff) {
		if (bDontMaruLoginOnOff != bDontMaruLoginBeforePost) {
			bDontMaruLoginBeforePost = bDontMaruLoginOnOff;
			saveMaruConf();
		}
	}

	/**
	 * Null values are stored as empty strings, so the length checks in saveMaruConf treat them as
	 * unset.
	 */
	static void setMaruLoginInfo(String sID, String sPW) {
		if (sID == null) {
			sID = "";
		}
		sMaruID = sID;
		if (sPW == null) {
			sPW = "";
		}
		sMaruPW = sPW;
		saveMaruConf();
	}

	static String getLoginServerURLString() {
		return "https://2chv.tora3.net/futen.cgi";
	}

	/**
	 * Returns null after logging the exception if the URL cannot be parsed.
	 */
	static URL getLoginServerURL() {
		String sURL = getLoginServerURLString();
		URL url = null;
		try {
			url = new URL(sURL);
		} catch (MalformedURLException mue) {
			V2CMiscUtil.printMalformedURLException(mue);
		}
		return url;
	}

	/**
	 * Sets bMaruLoginInThisSession only on a transition into LOGIN_OK, then saves and notifies
	 * listeners on the calling thread.
	 */
	static void setMaruLoginStatus(int newStatus) {
		if (nMaruLoginState != LOGIN_OK && newStatus == LOGIN_OK) {
			bMaruLoginInThisSession = true;
		}
		nMaruLoginState = newStatus;
		saveMaruConf();
		notifyLoginStateChange();
	}

	/**
	 * The session is cleared before the state change, so the save inside setMaruLoginStatus no
	 * longer holds it.
	 */
	static void logout() {
		sMaruSessionID = null;
		setMaruLoginStatus(LOGIN_LOGOUT);
	}

	/**
	 * Always records the failure time, which lets the timer retry one hour later. Only a manual
	 * failure sets LOGIN_FAILED, which makes isMaruAutoLoginPossible false and so stops the timer
	 * from trying again.
	 */
	static void maruLoginFailed(boolean bAuto) {
		ltLastMaruLoginFailTime = System.currentTimeMillis();
		if (!bAuto) {
			setMaruLoginStatus(LOGIN_FAILED);
		}
	}

	/**
	 * Clears the failure time, then ignores an automatic result while the state is LOGIN_LOGOUT or
	 * LOGIN_NOTSET, so a timer login cannot restore a session the user ended. Otherwise it stores
	 * the time, the session and LOGIN_OK.
	 */
	static void setMaruSessionID(String sessionID, boolean bAutoLogin) {
		ltLastMaruLoginFailTime = 0;
		int previousStatus = nMaruLoginState;
		if (
			bAutoLogin &&
			(previousStatus == LOGIN_LOGOUT || previousStatus == LOGIN_NOTSET)
		) {
			return;
		} else {
			ltLastMaruLoginTime = System.currentTimeMillis();
			sMaruSessionID = sessionID;
			setMaruLoginStatus(LOGIN_OK);
		}
	}

	/**
	 * Auto-login is allowed for LOGIN_NOTYET, LOGIN_OK, LOGIN_TIMEOUT and any unknown value.
	 */
	static boolean isMaruAutoLoginPossible() {
		int nStatus = nMaruLoginState;
		return
			nStatus != LOGIN_NOTSET &&
			nStatus != LOGIN_LOGOUT &&
			nStatus != LOGIN_FAILED;
	}

	static void setMaruSessionExpired() {
		setMaruLoginStatus(LOGIN_TIMEOUT);
	}

	/**
	 * Decides whether a Maru session is ready before posting. NOTSET, LOGOUT and FAILED return
	 * false without trying. OK returns true unless bForceLogin is set, bDontMaruLoginBeforePost is
	 * off and 23 hours have passed since the last login; in that case it logs in again. NOTYET,
	 * TIMEOUT and any other value always try a login.
	 */
	static boolean checkMaruLogin(boolean bForceLogin) {
		switch (nMaruLoginState) {
			case LOGIN_NOTSET:
			case LOGIN_LOGOUT:
			case LOGIN_FAILED:
				return false;
			case LOGIN_OK:
				if (!bForceLogin || bDontMaruLoginBeforePost) {
					return true;
				} else {
					long ltLastLogin = ltLastMaruLoginTime;
					long ltNow = System.currentTimeMillis();
					if (ltNow >= ltLastLogin + 23*3600*1000) {
						return tryMaruLogin();
					} else {
						return true;
					}
				}
			case LOGIN_NOTYET:
			case LOGIN_TIMEOUT:
			default:
				return tryMaruLogin();
		}
	}

	/**
	 * IDs shorter than three characters are parsed whole. Otherwise the last digit and the one
	 * before it must both be at least 2, or the leading part is returned unchanged. Example:
	 * 360634 gives leading part 3606, so 3606 + 3 - 4 - 5 = 3600 and 3 * 3 * 4 = 36, which divides
	 * evenly and returns 100. If the division leaves a remainder, the leading part is returned
	 * instead.
	 */
	static int decodeBeID(String sID) {
		int length = sID.length();
		if (length < 3) {
			return V2CMiscUtil.parseInt(sID);
		}
		int value = V2CMiscUtil.parseInt(sID, 0, length - 2, 0);
		int index1 = sID.charAt(length - 1) - '0';
		int index2 = sID.charAt(length - 2) - '0';
		if (index1 < 2 || index2 < 2) {
			return value;
		}
		// the last two digits encode the divisor and offset of the real ID
		int encoded = value + index2 - index1 - 5;
		int base = 3 * index2 * index1;
		int quot = encoded/base;
		if (quot * base == encoded) {
			return quot;
		} else {
			return value;
		}
	}

	/**
	 * Runs the Be login on a worker thread while a progress panel blocks. Every call here
	 * synchronizes on the cookie store's Be monitor, so these logins run one at a time. Returns
	 * null when the panel is dismissed. Otherwise it returns the two values held in the cookie
	 * store's static fields afterwards, either of which may be null or empty when the login
	 * failed.
	 */
	private static String[] getBeLoginCookie(V2CBeIDListItem item, V2CProxyItem proxy) {
		final String sID = item.sBeID, sPW = item.sBePW;
		String[] ary = new String[2];
		synchronized (V2CCookie.getBeLoginMonitor()) {
			final V2CProgressPanel vpp = new V2CProgressPanel(
				"\u30ed\u30b0\u30a4\u30f3\u4e2d\u2026",  "Be \u30ed\u30b0\u30a4\u30f3"
			);
			Thread thread = new Thread(
				new Runnable() {
					public void run() {
						try {
							doBeLogin(sID, sPW, proxy);
						} finally {
							vpp.hidePanel();
						}
					}
				}
			);
			thread.start();
			if (!vpp.showPanel()) {
				thread.interrupt();
				return null;
			}
			ary[0] = V2CCookie.sDMDMValue;
			ary[1] = V2CCookie.sMDMDValue;
			return ary;
		}
	}

	/**
	 * Asks for a new password with the ID fixed. Returns false on cancel or an empty password,
	 * leaving the item unchanged.
	 */
	private static boolean inputBePassword(V2CBeIDListItem item) {
		String sID = item.sBeID, sPW = item.sBePW;
		V2CLoginPanel loginPanel = new V2CLoginPanel(
			sID,
			sPW,
			"\u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9\uff1a",
			"\u30d1\u30b9\u30ef\u30fc\u30c9\uff1a",
			"Be \u30ed\u30b0\u30a4\u30f3",
			30,
			true
		);
		loginPanel.setIDEditable(false);
		if (!loginPanel.showDialog()) {
			return false;
		}
		sPW = loginPanel.getPasswordString();
		if (sPW == null || sPW.length() == 0) {
			return false;
		}
		item.setPassword(sPW);
		return true;
	}

	/**
	 * Logs a Be item in again before or during a post. The default item goes through the silent
	 * path of beLogin. Any other item is first asked for a password if it has none. If the login
	 * then yields no cookies and the password was not just entered, the user is asked once more
	 * and the login repeated. Success stores the cookies on the item and rewrites beid.txt.
	 */
	static boolean retryBeLogin(V2CBeIDListItem item, V2CProxyItem proxy) {
		if (item == null) {
			return false;
		}
		if (item == vDefBeIDItem) {
			return beLogin(true, proxy);
		}
		String sDMDM = null;
		String sMDMD = null;
		String sPW = item.sBePW;
		boolean bNeedNewPassword = !item.isPasswordSet();
		if (bNeedNewPassword) {
			if (!inputBePassword(item)) {
				return false;
			} else {
				saveBeIDs();
			}
		}
		{
			String[] ary = getBeLoginCookie(item, proxy);
			if (ary == null) {
				return false;
			}
			sDMDM = ary[0];
			sMDMD = ary[1];
		}
		if (
			(sDMDM == null || sDMDM.length() == 0) ||
			(sMDMD == null || sMDMD.length() == 0)
		) {
			if (bNeedNewPassword) {
				return false;
			}
			if (!inputBePassword(item)) {
				return false;
			}
			saveBeIDs();
			{
				String[] ary = getBeLoginCookie(item, proxy);
				if (ary == null) {
					return false;
				}
				sDMDM = ary[0];
				sMDMD = ary[1];
			}
		}
		if (
			(sDMDM == null || sDMDM.length() == 0) ||
			(sMDMD == null || sMDMD.length() == 0)
		) {
			return false;
		}
		item.setCookie(sDMDM, sMDMD);
		saveBeIDs();
		return true;
	}

	/**
	 * Logs the default Be account in or out. Silent mode, used while posting, works only while Be
	 * is logged in with no ID list and the default item holds credentials; it saves new cookies
	 * without notifying listeners. Interactive mode shows a dialog. When logged in, option 0 logs
	 * out by clearing the cookies; when logged out, the entered ID and password are used. A
	 * negative dialog result or a dismissed progress panel returns false.
	 */
	static boolean beLogin(boolean bSilent, V2CProxyItem proxy) {
		if (bSilent && (!bBeLoginState || vlBEIDListItems != null)) {
			return false;
		}
		final V2CBeIDListItem defItem = vDefBeIDItem;
		String sID = defItem.sBeID;
		String sPW = defItem.sBePW;
		String sDMDM = defItem.sDMDM;
		String sMDMD = defItem.sMDMD;
		boolean bLoggedIn = defItem.isLoggedIn();
		boolean bDoLogin = false;
		int nOption = 0;
		if (bSilent) {
			if (
				!bLoggedIn ||
				sID == null || sID.length() == 0 ||
				sPW == null || sPW.length() == 0
			) {
				return false;
			}
			bDoLogin = true;
		} else {
			V2CBeLoginPanel panel = new V2CBeLoginPanel(bLoggedIn, sID, sPW);
			if ((nOption = panel.showDialog()) < 0) {
				return false;
			}
			if (bLoggedIn) {
				if (nOption == 0) {
					sDMDM = null;
					sMDMD = null;
				}
			} else {
				sID = panel.getID();
				sPW = panel.getPassword();
				bDoLogin = true;
			}
		}
		// Changed credentials are saved before the network request. If either the ID or the
		// password is empty, the item is cleared and no request is made.
		if (bDoLogin) {
			if (!V2CMiscUtil.isEqual(sID, defItem.sBeID) || !V2CMiscUtil.isEqual(sPW, defItem.sBePW)) {
				if (sID.length() > 0 && sPW.length() > 0) {
					defItem.setIDPW(sID, sPW);
				} else {
					defItem.clear();
				}
				saveDefBeCookie();
			}
			if (sID.length() > 0 && sPW.length() > 0) {
				String[] ary = getBeLoginCookie(defItem, proxy);
				if (ary == null) {
					return false;
				}
				sDMDM = ary[0];
				sMDMD = ary[1];
				// Empty cookies show an error. In interactive mode the empty values are still
				// saved below and listeners are notified.
				if (
					(sDMDM == null || sDMDM.length() == 0) ||
					(sMDMD == null || sMDMD.length() == 0)
				) {
					V2CSwingUtil.showErrorMessage("Be\u306b\u30ed\u30b0\u30a4\u30f3\u3067" +
						"\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
					if (bSilent) {
						return false;
					}
				} else if (bSilent) {
					saveDefBeCookie(sDMDM, sMDMD);
					return true;
				}
			} else {
				sDMDM = null;
				sMDMD = null;
			}
		}
		saveDefBeCookie(sDMDM, sMDMD);
		// The state stays true while an ID list exists, whatever the default item's state.
		bBeLoginState = defItem.isLoggedIn() || vlBEIDListItems != null;
		notifyLoginStateChange();
		return true;
	}

	/**
	 * Posts the EUC-JP encoded address and password to the Be login form through the chosen proxy.
	 * getBeLoginCookie reads the cookie values afterwards. This returns false only when postForm
	 * returns null.
	 */
	private static boolean doBeLogin(String sID, String sPW, V2CProxyItem proxy) {
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("m=").append(V2CJPConverter.urlEncode(sID, "EUC-JP"));
		buffer.append("&p=").append(V2CJPConverter.urlEncode(sPW, "EUC-JP"));
		buffer.append("&submit=%C5%D0%CF%BF");
		V2CHttpUtil.CAndC cnc = V2CHttpUtil.postForm(
			"http://be.2ch.net/test/login.php",
			"http://be.2ch.net/test/login.php",
			buffer.toString(),
			"EUC-JP",
			null,
			true,
			proxy
		);
		if (cnc == null) {
			return false;
		}
		cnc.getConnection();
		return true;
	}

	/**
	 * Returns the default item only while it is logged in; otherwise null.
	 */
	static V2CBeIDListItem getDefBeIDListItem() {
		V2CBeIDListItem defItem = vDefBeIDItem;
		return defItem.isLoggedIn() ? defItem : null;
	}

	/**
	 * Rebuilds the Be state at startup. Any DMDM and MDMD cookies for the 2ch domain are removed
	 * from the cookie store for both domains; when both were non-empty, they are moved into the
	 * default item. beid.txt supplies stored items keyed by ID. BEIDList.txt then decides which
	 * IDs are listed and in what order, reusing stored items and creating bare ones for the rest.
	 */
	private static void restoreBeState() {
		V2CProperty prop = v2chBBS.getProperty();
		V2CBeIDListItem defItem = V2CBeIDListItem.createItem(prop.getPackedValue(sBeConfKey));
		if (defItem == null) {
			defItem = new V2CBeIDListItem();
		}
		vDefBeIDItem = defItem;
		String sDMDM = V2CCookie.getOneCookieValue(sBeMailName, s2chDomain, "/");
		if (sDMDM != null) {
			removeBeCookie(sBeMailName);
		}
		String sMDMD = V2CCookie.getOneCookieValue(sBeCodeName, s2chDomain, "/");
		if (sMDMD != null) {
			removeBeCookie(sBeCodeName);
		}
		if (sDMDM != null && sDMDM.length() > 0 && sMDMD != null && sMDMD.length() > 0) {
			saveDefBeCookie(sDMDM, sMDMD);
		}
		HashMap hmIDList = new HashMap();
		File fBeIDFile = V2CLocalFileHandler.getFileInBBSDir(v2chBBS, sBeIDsName);
		BufferedReader reader = V2CLocalFileHandler.getBufferedReader(fBeIDFile, "UTF-8");
		if (reader != null) {
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					V2CBeIDListItem item = V2CBeIDListItem.createItem(new V2CPackedPropValue(line));
					if (item != null) {
						String sID = item.sBeID;
						if (sID != null && sID.length() > 0) {
							hmIDList.put(sID, item);
						}
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				V2CLocalFileHandler.closeReader(reader);
			}
		}
		V2CBeIDListItem[] ary = null;
		String sList = V2CLocalFileHandler.restoreFromFile(
			V2CLocalFileHandler.getUserConfigFile(sBeIDListName)
		);
		if (sList != null && sList.length() > 0) {
			reader = new BufferedReader(new StringReader(sList));
			HashMap hmItems = new HashMap();
			ArrayList alBEIDs = new ArrayList();
			String sLine;
			try {
				while ((sLine = reader.readLine()) != null) {
					// Only lines with a colon after at least one character count, and the text
					// before the colon is the ID.
					int index = sLine.indexOf(':');
					if (index > 0) {
						String sID = sLine.substring(0, index);
						V2CBeIDListItem item = (V2CBeIDListItem) hmIDList.get(sID);
						if (item == null) {
							item = new V2CBeIDListItem(sID);
						}
						alBEIDs.add(item);
						String sName = item.sLabel;
						// When two items share a label, both get their IDs as labels so the list
						// can tell them apart. The map keeps the first item under the old label,
						// so a third item with that label relabels itself and, again, that first
						// item.
						if (hmItems.containsKey(sName)) {
							item.sLabel = item.sBeID;
							item = (V2CBeIDListItem) hmItems.get(sName);
							item.sLabel = item.sBeID;
						} else {
							hmItems.put(item.sLabel, item);
						}
					}
				}
			} catch (IOException ioe) {}
			finally {
				try {
					reader.close();
				} catch (IOException ioe) {}
			}
			int size = alBEIDs.size();
			if (size > 0) {
				ary = (V2CBeIDListItem[]) alBEIDs.toArray(new V2CBeIDListItem[size]);
			}
		}
		bBeLoginState = defItem.isLoggedIn() || ary != null;
		vlBEIDListItems = ary;
	}

	/**
	 * Writes each listed item as one packed line in beid.txt, or deletes the file when there is no
	 * list. If no writer can be opened, nothing is saved.
	 */
	static void saveBeIDs() {
		V2CBeIDListItem[] itemList = vlBEIDListItems;
		File fBeIDFile = V2CLocalFileHandler.getFileInBBSDir(v2chBBS, sBeIDsName);
		if (itemList == null) {
			fBeIDFile.delete();
			return;
		}
		BufferedWriter writer = V2CLocalFileHandler.getBufferedWriter(fBeIDFile, "UTF-8");
		if (writer == null) {
			return;
		}
		try {
			for (int i = 0; i < itemList.length; ++i) {
				V2CBeIDListItem item = itemList[i];
				writer.write(item.getSaveValue().getSaveString());
				writer.newLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			V2CLocalFileHandler.closeWriter(writer);
		}
	}

	private static void setDefBeIDPW(String sID, String sPW) {
		saveDefBeCookie();
	}

	/**
	 * Stores the cookies on the default item and saves it under sBeConfKey together with its
	 * stored value.
	 */
	private static void saveDefBeCookie(String sDMDM, String sMDMD) {
		vDefBeIDItem.setCookie(sDMDM, sMDMD);
		saveDefBeCookie();
	}

	private static void saveDefBeCookie() {
		V2CProperty prop = v2chBBS.getProperty();
		prop.putPackedValue(
			sBeConfKey, vDefBeIDItem.getSaveValue(prop.getPackedValue(sBeConfKey))
		);
	}

	/**
	 * Removes the named cookie for both the 2ch and BBSPINK domains, path /.
	 */
	private static void removeBeCookie(String name) {
		V2CCookie.removeCookie(name, s2chDomain, "/");
		V2CCookie.removeCookie(name, sBBSPinkDomain, "/");
	}

	private static String createBeCookieString(String name, String value, String domain) {
		StringBuffer buffer = new StringBuffer(64);
		buffer.append(name).append("=").append(value);
		buffer.append("; domain=").append(domain).append("; path=/");
		buffer.append("; expires=Thursday, 05-Jan-2030 00:00:01 GMT");
		return buffer.toString();
	}

	static boolean getBeLoginState() {
		return bBeLoginState;
	}

	/**
	 * Reads the Moritapo and p2 settings once. ID and password are stored as Base64 of their UTF-8
	 * bytes and decoded here; an absent value becomes an empty string. When no packed entry
	 * exists, the fields keep their defaults: null credentials and all flags false.
	 */
	static void restoreMoriConf() {
		if (bMoriConfRestored) {
			return;
		}
		bMoriConfRestored = true;
		V2CProperty prop = v2chBBS.getProperty();
		V2CPackedPropValue value = prop.getPackedValue(sMoriConfKey);
		if (value == null) {
			return;
		}
		{
			String sID = value.getString('I');
			if (sID != null && sID.length() > 0) {
				try {
					sID = new String(
						V2CMiscUtil.decodeBase64(
							sID.getBytes("UTF-8")
						),
						"UTF-8"
					);
				} catch (UnsupportedEncodingException uee) {}
			}
			if (sID == null) {
				sID = "";
			}
			sMoriID = sID;
			String sPW = value.getString('P');
			if (sPW != null && sPW.length() > 0) {
				try {
					sPW = new String(
						V2CMiscUtil.decodeBase64(
							sPW.getBytes("UTF-8")
						),
						"UTF-8"
					);
				} catch (UnsupportedEncodingException uee) {}
			}
			if (sPW == null) {
				sPW = "";
			}
			sMoriPW = sPW;
		}
		bMoriRememberCookie = value.getBoolean('R');
		bCheckKosoEnq = value.getBoolean('K');
		sKosoEnqNotifySound = value.getString('S');
		bKosoEnqMenuNotify = value.getBoolean('M');
		bPostViaP2 = value.getBoolean('P');
		bP2Hanazono = value.getBoolean('h');
		bP2OnOff = value.getBoolean('s');
		bP2ByBoard = value.getBoolean('b');
		bP2IgnoreCIP = value.getBoolean('i');
	}

	/**
	 * Stores only the values that are set; each one present marks the entry as worth keeping. When
	 * nothing is set, the property is removed instead of saving an empty entry.
	 */
	static void saveMoriConf() {
		V2CPackedPropValue value = new V2CPackedPropValue();
		boolean bModified = false;
		{
			String s = sMoriID;
			if (s != null && s.length() > 0) {
				try {
					value.setString(
						'I',
						new String(
							V2CMiscUtil.encodeBase64(s.getBytes("UTF-8")),
							"UTF-8"
						)
					);
					bModified = true;
				} catch (UnsupportedEncodingException uee) {}
			}
			s = sMoriPW;
			if (s != null && s.length() > 0) {
				try {
					value.setString(
						'P',
						new String(
							V2CMiscUtil.encodeBase64(s.getBytes("UTF-8")),
							"UTF-8"
						)
					);
					bModified = true;
				} catch (UnsupportedEncodingException uee) {}
			}
		}
		if (bMoriRememberCookie) {
			value.setBoolean('R', true);
			bModified = true;
		}
		if (bCheckKosoEnq) {
			value.setBoolean('K', true);
			bModified = true;
		}
		if (sKosoEnqNotifySound != null) {
			value.setString('S', sKosoEnqNotifySound);
			bModified = true;
		}
		if (bKosoEnqMenuNotify) {
			value.setBoolean('M', true);
			bModified = true;
		}
		if (bPostViaP2) {
			value.setBoolean('P', true);
			bModified = true;
		}
		if (bP2Hanazono) {
			value.setBoolean('h', true);
			bModified = true;
		}
		if (bP2OnOff) {
			value.setBoolean('s', true);
			bModified = true;
		}
		if (bP2ByBoard) {
			value.setBoolean('b', true);
			bModified = true;
		}
		if (bP2IgnoreCIP) {
			value.setBoolean('i', true);
			bModified = true;
		}
		V2CProperty prop = v2chBBS.getProperty();
		if (bModified) {
			prop.putPackedValue(sMoriConfKey, value);
		} else {
			prop.remove(sMoriConfKey);
		}
	}

	/**
	 * Requires restored p2 credentials, an active tab showing an existing 2ch thread, and the
	 * user's confirmation before asking p2 to drop the board cookie for that thread's host. Null
	 * credentials mean no Moritapo entry was found, since restoreMoriConf otherwise sets them to
	 * at least empty strings.
	 */
	static void clearP2BBSCookie() {
		restoreMoriConf();
		if (sMoriID == null || sMoriPW == null) {
			return;
		}
		V2CThreadPanel tp = V2CThreadPanel.getActivePanel();
		if (tp == null || tp.isNewThread()) {
			V2CSwingUtil.showErrorMessage(
				"\u5fcd\u6cd5\u5e16\u3092\u5ec3\u68c4\u3059\u308b\u30b5\u30fc\u30d0\u306e" +
				"\u30b9\u30ec\u30c3\u30c9\n\u30ec\u30b9\u8868\u793a\u30bf\u30d6\u3067\u958b" +
				"\u3044\u3066\u304f\u3060\u3055\u3044\u3002",
				"p2.2ch.net"
			);
			return;
		}
		V2CThreadItem threadItem = tp.getThreadItem();
		if (!threadItem.is2ch()) {
			V2CSwingUtil.showErrorMessage(
				"2ch\u4ee5\u5916\u3067\u5fcd\u6cd5\u5e16\u3092\u5ec3\u68c4" +
				"\u3059\u308b\u3053\u3068\u306f\u3067\u304d\u307e\u305b\u3093\u3002",
				"p2.2ch.net"
			);
			return;
		}
		if (!V2CSwingUtil.showOKCancelDialog(
			new StringBuffer()
				.append(threadItem.getURL().getHost())
				.append(" \u306e\u63b2\u793a\u677fCookie\u3092\u524a\u9664\u3057\u307e\u3059")
				.toString(),
			"p2.2ch.net",
			JOptionPane.WARNING_MESSAGE
		)) {
			return;
		}
		V2CP2Util.clearBBSCookie(threadItem, sMoriID, sMoriPW);
	}

	static boolean getP2IgnoreCIP() {
		restoreMoriConf();
		return bP2IgnoreCIP;
	}

	/**
	 * Logged in means the login cookie for find.2ch.net, path /, is present and non-empty.
	 */
	static boolean isMoritapoLoggedIn() {
		final String sLoginMark = "AUTH_COOKIE_SEARCH_2CH_NET";
		String sValue = V2CCookie.getOneCookieValue(sLoginMark, "find.2ch.net", "/");
		return sValue != null && sValue.length() > 0;
	}

	/**
	 * Returns null unless logged in with checking turned on; otherwise the checker's status text.
	 */
	static String getKosoEnqStatus() {
		if (!isMoritapoLoggedIn()) {
			return null;
		}
		if (!bCheckKosoEnq) {
			return null;
		}
		return V2CKosoEnqChecker.getStatusString();
	}

	/**
	 * Uses the system beep when no sound file is set.
	 */
	static void playKosoEnqNotifySound() {
		if (sKosoEnqNotifySound != null) {
			V2CSoundUtil.playSoundFile(sKosoEnqNotifySound);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Removes the login cookie, then restarts checking with a cleared count. Because the user is
	 * no longer logged in, that call stops the checker.
	 */
	static void moritapoLogout() {
		V2CCookie.removeCookie("AUTH_COOKIE_SEARCH_2CH_NET", "find.2ch.net", "/");
		startKosoEnqCheck(true);
	}

	/**
	 * Edits the Moritapo settings and logs in or out to match them. All dialog values are saved
	 * first. An empty ID or password while logged in logs out. With both present, it logs in again
	 * unless already logged in with the same ID, password and remember setting. The login runs on
	 * a worker thread behind a progress panel, success is judged only by the login cookie, and
	 * checking restarts afterwards.
	 */
	static void moritapoLogin() {
		restoreMoriConf();
		String sID = sMoriID;
		String sPW = sMoriPW;
		boolean bRemember = bMoriRememberCookie;
		boolean bCheck = bCheckKosoEnq;
		String sNotifySound = sKosoEnqNotifySound;
		boolean bNotify = bKosoEnqMenuNotify;
		V2CMoriLoginPanel loginPanel = new V2CMoriLoginPanel(
			sID, sPW, bRemember, bCheck, sNotifySound, bNotify
		);
		if (!loginPanel.showDialog()) {
			return;
		}
		String sNewID = V2CMiscUtil.trim(loginPanel.getID());
		sMoriID = sNewID;
		String sNewPW = V2CMiscUtil.trim(loginPanel.getPassword());
		sMoriPW = sNewPW;
		boolean bNewRemember = loginPanel.getRemeberLogin();
		bMoriRememberCookie = bNewRemember;
		bCheckKosoEnq = loginPanel.getKosoEnqCheck();
		sKosoEnqNotifySound = loginPanel.getKosoEnqNotifySound();
		bKosoEnqMenuNotify = loginPanel.getKosoEnqMenuNotify();
		saveMoriConf();
		if (
			(sNewID.length() == 0 || sNewPW.length() == 0) &&
			isMoritapoLoggedIn()
		) {
			moritapoLogout();
			return;
		}
		if (
			(sNewID.length() > 0 && sNewPW.length() > 0) &&
			(
				!isMoritapoLoggedIn() || !sNewID.equals(sID) ||
				!sNewPW.equals(sPW) || bNewRemember != bRemember
			)
		) {
			final V2CProgressPanel vpp = new V2CProgressPanel(
				"\u30ed\u30b0\u30a4\u30f3\u4e2d\u2026", "\u30e2\u30ea\u30bf\u30dd \u30ed\u30b0\u30a4\u30f3"
			);
			Thread t = new Thread(
				new Runnable() {
					public void run() {
						doMoritapoLogin();
						vpp.hidePanel();
					}
				}
			);
			t.start();
			if (!vpp.showPanel()) {
				t.interrupt();
				return;
			}
			if (!isMoritapoLoggedIn()) {
				V2CSwingUtil.showErrorMessage("\u30e2\u30ea\u30bf\u30dd\u306b" +
					"\u30ed\u30b0\u30a4\u30f3\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
				return;
			}
		}
		startKosoEnqCheck(true);
	}

	/**
	 * Posts the EUC-JP encoded login form. The response is not read; callers find out whether it
	 * worked through isMoritapoLoggedIn. REMEMBER_LOGIN is sent only when the remember flag is
	 * set.
	 */
	static void doMoritapoLogin() {
		restoreMoriConf();
		StringBuffer buffer = new StringBuffer(128);
		buffer.append("FWD=&ENQ=&STR=&EMAIL=").append(V2CJPConverter.urlEncode(sMoriID, "EUC-JP"));
		buffer.append("&PW=").append(V2CJPConverter.urlEncode(sMoriPW, "EUC-JP"));
		if (bMoriRememberCookie) {
			buffer.append("&REMEMBER_LOGIN=t");
		}
		buffer.append("&BUTTON.x=1&BUTTON.y=1&BUTTON=%BD%F4%C3%ED%B0%D5%A4%CB%C6%C5%C6%B1%A1%F5%A5%ED%A5%B0%A5%A4%A5%F3");
		buffer.append("&BUTTON=%BD%F4%C3%ED%B0%D5%A4%CB%C6%C5%C6%B1%A1%F5%A5%ED%A5%B0%A5%A4%A5%F3");
		V2CHttpUtil.postForm(
			"http://find.2ch.net/moritapo/login.php",
			"http://find.2ch.net/moritapo/notlogin.php",
			buffer.toString(),
			"EUC-JP"
		);
	}

	/**
	 * Starts the checker with a reset count when logged in with checking on. Otherwise it stops
	 * the checker, but only when bClearCount is set.
	 */
	static void startKosoEnqCheck(boolean bClearCount) {
		restoreMoriConf();
		if (isMoritapoLoggedIn() && bCheckKosoEnq) {
			V2CKosoEnqChecker.start(true);
		} else if (bClearCount){
			V2CKosoEnqChecker.stop();
		}
	}

	/**
	 * Like startKosoEnqCheck, but keeps the count and never stops the checker.
	 */
	static void continueKosoEnqCheck() {
		if (isMoritapoLoggedIn() && bCheckKosoEnq) {
			V2CKosoEnqChecker.start(false);
		}
	}

	/**
	 * Each of these getters restores the stored settings on first use, so they return saved values
	 * even before any dialog has opened.
	 */
	boolean getPostViaP2() {
		restoreMoriConf();
		return bPostViaP2;
	}

	static boolean getP2Hanazono() {
		restoreMoriConf();
		return bP2Hanazono;
	}

	static boolean getP2OnOff() {
		restoreMoriConf();
		return bP2OnOff;
	}

	static boolean getP2ByBoard() {
		restoreMoriConf();
		return bP2ByBoard;
	}

	/**
	 * Shows the p2 dialog until the input is consistent: turning p2 on with an empty ID or
	 * password shows an error and reopens it. New values are then saved, and changed credentials
	 * while logged in cause a logout. Listeners are told only when p2 use is switched, or when,
	 * with p2 in use, its hanazono or per-board setting changes.
	 */
	static void setPostViaP2() {
		restoreMoriConf();
		String sID = sMoriID;
		String sPW = sMoriPW;
		boolean bLoggedIn = isMoritapoLoggedIn();
		boolean bOldIgnoreCIP = bP2IgnoreCIP;
		boolean bOldUse = bPostViaP2;
		boolean bOldHanazono = bP2Hanazono;
		boolean bOldOnOff = bP2OnOff;
		boolean bOldBoard = bP2ByBoard;
		final V2CP2Panel p2Panel = new V2CP2Panel(
			sID, sPW, bOldIgnoreCIP, bOldUse, bOldHanazono, bOldOnOff, bOldBoard
		);
		String sNewID;
		String sNewPW;
		boolean bIgnoreCIP;
		boolean bOnOff;
		boolean bHanazono;
		boolean bBoard;
		boolean bUse;
		while (true) {
			if (!p2Panel.showDialog()) {
				return;
			}
			sNewID = V2CMiscUtil.trim(p2Panel.getID());
			sNewPW = V2CMiscUtil.trim(p2Panel.getPassword());
			bIgnoreCIP = p2Panel.getP2IgnoreCIP();
			bUse = p2Panel.getPostViaP2();
			bHanazono = p2Panel.getP2Hanazono();
			bOnOff = p2Panel.getP2OnOff();
			bBoard = p2Panel.getP2ByBoard();
			if (bUse && (sNewID.length() == 0 || sNewPW.length() == 0)) {
				V2CSwingUtil.showErrorMessage("\u30a2\u30ab\u30a6\u30f3\u30c8\u60c5"
					+ "\u5831\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b" +
					"\u3093\u3002");
				continue;
			}
			break;
		}
		sMoriID = sNewID;
		sMoriPW = sNewPW;
		if (bLoggedIn && (!sNewID.equals(sID) || !sNewPW.equals(sPW))) {
			moritapoLogout();
		}
		bPostViaP2 = bUse;
		bP2Hanazono = bHanazono;
		bP2OnOff = bOnOff;
		bP2ByBoard = bBoard;
		bP2IgnoreCIP = bIgnoreCIP;
		saveMoriConf();
		if (
			bUse != bOldUse ||
			(
				bUse && (
					bHanazono != bOldHanazono ||
					bBoard != bOldBoard
				)
			)
		) {
			notifyLoginStateChange();
		}
	}

	/**
	 * Checks, in this order: the host must be a 2ch.net board, then hayabusa hosts, then board
	 * directories ending in plus or saloon or containing anime, then the list from hanazono.txt.
	 * Example: the directory newsplus matches by its suffix without the list being read. The list
	 * is loaded once and kept in hsHanazonoBoardDir.
	 */
	static boolean isHanazono(V2CBoardItem boardItem) {
		if (boardItem == null || !boardItem.is2ch()) {
			return false;
		}
		String sURL = boardItem.getURLString();
		if (sURL.indexOf(".2ch.net") <= 0) {
			return false;
		}
		if (sURL.startsWith("http://hayabusa.")) {
			return true;
		}
		String sBoard = boardItem.getBoardDir();
		if (
			sBoard.endsWith("plus") ||
			sBoard.endsWith("saloon") ||
			sBoard.indexOf("anime") >= 0
		) {
			return true;
		}
		HashSet boardSet = hsHanazonoBoardDir;
		if (boardSet == null) {
			boardSet = new HashSet();
			{
				String sBoards = V2CLocalFileHandler.restoreTextResource("hanazono.txt");
				if (sBoards != null) {
					String[] ary = V2CMiscUtil.split(sBoards, '\n', true);
					if (ary != null) {
						for (int i = ary.length - 1; i >= 0; --i) {
							boardSet.add(ary[i]);
						}
					}
				}
			}
			hsHanazonoBoardDir = boardSet;
		}
		boolean bHanazono = false;
		synchronized (boardSet) {
			bHanazono = boardSet.contains(sBoard);
		}
		return bHanazono;
	}

	/**
	 * Asks for a trip key and saves it when changed. It then builds a query with the MS932-encoded
	 * thread URL, the time and the optional key, and opens it in the web browser. A non-empty key
	 * is sent after %23, the encoded # character. Cancelling the dialog opens nothing.
	 */
	static void postBoo2008(String sURL, String sTime) {
		V2CProperty prop = v2chBBS.getProperty();
		String sTrip = prop.get(sBooTripKey, "");
		String sMsg = V2CSwingUtil.showInputDialog(
			new StringBuffer()
				.append(sURL)
				.append(
					"\n\u304cproxy\u7d4c\u7531\u306e\u66f8\u304d\u8fbc\u307f\u304b\u3069" +
					"\u3046\u304b\u3092Boo2008\u3067\u30c1\u30a7\u30c3\u30af\u3057\u307e" +
					"\u3059\u3002\nBoo2008\u7528\u30c8\u30ea\u30c3\u30d7\u30ad\u30fc\uff08" +
					"\u5148\u982d\u306e#\u306f\u4e0d\u8981\uff09\uff1a"
				)
				.toString(),
			sTrip
		);
		if (sMsg == null) {
			return;
		}
		if (!sMsg.equals(sTrip)) {
			prop.put(sBooTripKey, sMsg);
		}
		String charset = "MS932";
		StringBuffer buffer = new StringBuffer();
		buffer.append("http://boo.2ch.net/boo2008.cgi?");
		buffer.append("type=red&boo2008_uri=").append(V2CJPConverter.urlEncode(sURL, charset));
		buffer.append("&boo2008_time=").append(V2CJPConverter.urlEncode(sTime, charset));
		buffer.append("&boo2008_id=&boo2008_port=&boo2008_trip=");
		if (sMsg.length() > 0) {
			buffer.append("%23").append(V2CJPConverter.urlEncode(sMsg, charset));
		}
		buffer.append("&boo2008_red=%83%7C%83%60%82%C1%82%C6%82%C8%81%F4");
		V2CMiscUtil.openLinkWithWebBrowser(buffer.toString());
	}

	/**
	 * Creates the one instance and then restores the Maru and Be state, which both read its
	 * properties. Later calls return that same object whatever IDs they pass.
	 */
	static synchronized V2C2chBBS createInstance(String sBBSID, String sBBSName) {
		if (v2chBBS != null) {
			return v2chBBS;
		}
		v2chBBS = new V2C2chBBS(sBBSID, sBBSName);
		V2C2chBBS.restoreMaruConf();
		V2C2chBBS.restoreBeState();
		return v2chBBS;
	}

	private V2C2chBBS(String sBBSID, String sBBSName) {
		super(sBBSID, sBBSName);
		// Sets MS932 text, .dat files, the bbs.cgi paths and the form field names used when
		// building posts and new threads.
		bSetting = bHead = bFileEndCheck = bUseRangeRequestHeader = true;
		sCharset = "MS932";
		sDatContentType = "text/plain";
		nDatFieldOffset = 0;
		sDatExt = ".dat";
		// Matches a subject.txt line: 1234567890.dat<>Title (45) gives the dat name, the title
		// without the space before the parenthesis, and 45 as the response count.
		pSubject = Pattern.compile("([0-9]{9,10}\\.dat)<>(.+?) ?\\(([0-9]+)\\)");
		bUpdateModelSupported = bCreateThreadSupported = bPostSupported =
			bWritePreviewSupported = bResURLSupported = bCanChangeBBSMenuURL = true;
		sDefaultBBSMenuURL = "http://menu.2ch.net/bbsmenu.html";
		sBBSCGI = "/test/bbs.cgi";
		sSubBBSCGI = "/test/subbbs.cgi";
		sSubmitInputValue = "\u66f8\u304d\u8fbc\u3080";
		sCreateThreadSubmitInputValue = "\u65b0\u898f\u30b9\u30ec\u30c3\u30c9\u4f5c\u6210";
		sTitleInputName = "subject";
		sNameInputName = "FROM";
		sMailInputName = "mail";
		sMessageInputName = "MESSAGE";
		sBBSInputName = "bbs";
		sKeyInputName = "key";
		sTimeInputName = "time";
	}

	boolean is2ch() {
		return true;
	}

	void createTreeModel() {
		vTreeModel = new V2C2chTreeModel(this);
	}

	boolean resToGetExists(V2CThreadItem threadItem) {
		return !threadItem.isOverNThread();
	}

	/**
	 * Writable only up to the 512000-byte log limit and while the thread is not over its response
	 * count.
	 */
	boolean isWritable(V2CThreadItem threadItem) {
		return !threadItem.isOverNThread() && threadItem.getLogSize() <= 512000;
	}

	/**
	 * Finished once it is over or stopped, over 512000 bytes, or past 1000 responses.
	 */
	boolean isFinished(V2CThreadItem threadItem) {
		return
			threadItem.isOverOrStopped() ||
			threadItem.getLogSize() > 512000 ||
			threadItem.getNRes() > 1000;
	}

	/**
	 * True only when the whole URL is a board URL, with nothing after the slash that ends the
	 * board directory.
	 */
	boolean containsBoard(String sURL) {
		return startsWith2chBoard(sURL) == sURL.length();
	}

	private static int startsWith2chBoard(String sURL) {
		if (!sURL.startsWith("http://")) {
			return -1;
		}
		int index1 = sURL.indexOf('/', 7);
		if (index1 < 0) {
			return -1;
		}
		int index2 = sURL.indexOf('/', index1 + 1);
		if (index2 < 0 || index2 == index1 + 1) {
			return -1;
		}
		int index3;
		if (
			index1 > 8 && sURL.regionMatches(index1 - 8, s2chDomain, 0, 8)
		) {
			index3 = index1 - 8;
		} else if (
			index1 > 12 && sURL.regionMatches(index1 - 12, sBBSPinkDomain, 0, 12)
		) {
			index3 = index1 - 12;
		} else {
			return -1;
		}
		if (index3 <= 7) {
			return -1;
		}
		for (int i = 7; i < index3; ++i) {
			if (!V2CBoardItem.isHostChar(sURL.charAt(i), false)) {
				return -1;
			}
		}
		for (int i = index1 + 1; i < index2; ++i) {
			if (!V2CBoardItem.isBoardDirChar(sURL.charAt(i))) {
				return -1;
			}
		}
		return index2 + 1;
	}

	/**
	 * Reduces a thread or board URL to its board URL, or returns null. read.cgi and read.html
	 * paths lose their /test/ part, and the query form bbs=newsplus&key=1234567890 is rewritten to
	 * /newsplus/1234567890/ before the board prefix is taken.
	 */
	static String extractBoardURL(String sURL) {
		if (sURL.indexOf("/test/") > 0) {
			String sNewURL = V2CMiscUtil.replaceFirst(sURL, "/test/read.cgi", "");
			if (sNewURL.length() == sURL.length()) {
				sNewURL = V2CMiscUtil.replaceFirst(sURL, "/test/read.html", "");
			} else if (sNewURL.indexOf('?') > 0) {
				Pattern pattern = pQueryURL;
				if (pattern == null) {
					pattern = Pattern.compile("(?:/2ch)?\\?bbs=(\\w+)&(?:amp)?key=(\\d+)");
					pQueryURL = pattern;
				}
				sNewURL = pattern.matcher(sNewURL).replaceFirst("/$1/$2/");
			}
			sURL = sNewURL;
		}
		int index = startsWith2chBoard(sURL);
		return index > 0 ? sURL.substring(0, index) : null;
	}

	static boolean isBBSPink(V2CBoardItem boardItem) {
		if (boardItem == null) {
			return false;
		}
		URL boardURL = boardItem.getURL();
		if (boardURL == null) {
			return false;
		}
		String sHost = boardURL.getHost();
		return sHost.endsWith(sBBSPinkDomain);
	}

	/**
	 * Map keys starting with P belong to BBSPINK boards; every other board uses the instance name.
	 */
	String getName(V2CBoardItem boardItem) {
		if (boardItem != null) {
			String sMapKey = boardItem.getMapKey();
			if (sMapKey != null && sMapKey.charAt(0) == 'P') {
				return "BBSPINK";
			}
		}
		return sName;
	}

	/**
	 * Maps the first character of the map key to a directory prefix: 2 gives 2ch_, P gives
	 * bbspink_, and anything else null.
	 */
	String getHostDir(String sMapKey) {
		if (sMapKey == null || sMapKey.length() == 0) {
			return null;
		}
		char letter = sMapKey.charAt(0);
		String sDir;
		if (letter == '2') {
			sDir = "2ch_";
		} else if (letter == 'P') {
			sDir = "bbspink_";
		} else {
			sDir = null;
		}
		return sDir;
	}

	static String createBoardKey(String sURL) {
		if (!sURL.startsWith("http://")) {
			return null;
		}
		int index1 = sURL.indexOf('/', 7);
		if (index1 < 0) {
			return null;
		}
		++index1;
		int index2 = sURL.length() - 1;
		if (sURL.charAt(index2) != '/') {
			return null;
		}
		int index3;
		// the key starts with '2' for 2ch and 'P' for BBSPINK
		char prefix;
		// index1 now points past the slash, so the domain suffix ends one character earlier than
		// in startsWith2chBoard.
		if (
			index1 > 9 && sURL.regionMatches(index1 - 9, s2chDomain, 0, 8)
		) {
			index3 = index1 - 9;
			prefix = '2';
		} else if (
			index1 > 13 && sURL.regionMatches(index1 - 13, sBBSPinkDomain, 0, 12)
		) {
			index3 = index1 - 13;
			prefix = 'P';
		} else {
			return null;
		}
		if (index3 <= 7) {
			return null;
		}
		for (int i = 7; i < index3; ++i) {
			if (!V2CBoardItem.isHostChar(sURL.charAt(i), false)) {
				return null;
			}
		}
		for (int i = index1; i < index2; ++i) {
			if (!V2CBoardItem.isBoardDirChar(sURL.charAt(i))) {
				return null;
			}
		}
		char[] cAry = new char[index2 - index1 + 2];
		cAry[0] = prefix;
		sURL.getChars(index1, index2 + 1, cAry, 1);
		return new String(cAry);
	}

	/**
	 * Returns null when the URL is null or is not a 2ch or BBSPINK board URL.
	 */
	V2CBoardItem createUserDefinedBoard(String sName, String sURL) {
		if (sURL == null) {
			return null;
		}
		String sKey = createBoardKey(sURL);
		if (sKey == null) {
			return null;
		}
		return V2CBoardItem.getBoardItem(sName, sURL, sKey, this, 2);
	}

	V2CBoardItem convertToActiveBoard(String sURL) {
		V2CBoardItem boardItem;
		if (containsBoard(sURL)) {
			boardItem = V2C2chTreeModel.convertToActiveBoard(sURL);
		} else {
			boardItem = null;
		}
		return boardItem;
	}

	/**
	 * Downloads use the c.2ch.net form /test/-/board/key/ when both parts are known; every other
	 * case uses the normal read.cgi URL.
	 */
	String getMobileThreadURLString(V2CThreadItem threadItem, boolean bDownload) {
		String sURL = null;
		if (bDownload) {
			String sBoard = threadItem.getBoardItem().getBoardDir();
			String sKey = threadItem.getThreadKey();
			if (sBoard != null && sKey != null) {
				sURL = new StringBuffer()
					.append("http://c.2ch.net/test/-/")
					.append(sBoard)
					.append('/')
					.append(sKey)
					.append('/')
					.toString();
			}
		}
		if (sURL != null) {
			return sURL;
		}
		return getFormalThreadURLString(threadItem);
	}

	String getFormalThreadURLString(V2CThreadItem threadItem) {
		String sBoardURL = threadItem.getBoardURLString();
		int index = sBoardURL.length() - 2;
		while (index >= 0 && sBoardURL.charAt(index) != '/') {
			--index;
		}
		if (index < 0) {
			return "";
		}
		String sDatName = threadItem.getDatNameAnyway();
		int extindex = sDatName.indexOf('.');
		if (extindex > 0) {
			sDatName = sDatName.substring(0, extindex);
		}
		return new StringBuffer(100)
			.append(sBoardURL.substring(0, index))
			.append("/test/read.cgi/")
			.append(sBoardURL.substring(index + 1))
			.append(sDatName)
			.append("/")
			.toString();
	}

	/**
	 * Picks the download URL by thread status: 2 to 5 use the past-log archive, 1 the dat-ochi
	 * server with the Maru session, and anything else the normal thread URL.
	 */
	URL getRealThreadURL(V2CThreadItem threadItem, int status, int number, int maxLen) {
		URL url;
		switch (status) {
			case 2:
			case 3:
			case 4:
			case 5:
				url = getKakoThreadURL(threadItem);
				break;
			case 1:
				url = getDatOchiThreadURL(threadItem, maxLen);
				break;
			default:
				url = getThreadURL(threadItem);
				break;
		}
		return url;
	}

	/**
	 * Builds the gzip past-log URL from the dat name. Names starting with 9 use one three-digit
	 * directory, so 987654321.dat gives kako/987/987654321.dat.gz. Others use two directories, so
	 * 1234567890.dat gives kako/1234/12345/1234567890.dat.gz. An old-layout URL registered by
	 * checkKakoLog replaces the result.
	 */
	URL getKakoThreadURL(V2CThreadItem threadItem) {
		String sDat = threadItem.getDatName();
		String sURL =
			new StringBuffer().append(threadItem.getBoardURLString()).append("kako/").toString();
		if (sDat.charAt(0) == '9') {
			sURL = new StringBuffer()
				.append(sURL)
				.append(sDat.substring(0, 3))
				.append('/')
				.append(sDat)
				.append(".gz")
				.toString();
		} else {
			sURL = new StringBuffer()
				.append(sURL)
				.append(sDat.substring(0, 4))
				.append('/')
				.append(sDat.substring(0, 5))
				.append('/')
				.append(sDat)
				.append(".gz")
				.toString();
		}
		String sOldBase;
		synchronized (hmOldKakoLog) {
			sOldBase = (String) hmOldKakoLog.get(sURL);
		}
		if (sOldBase != null) {
			sURL = sOldBase;
		}
		URL url;
		try {
			url = new URL(sURL);
		} catch (MalformedURLException mue) {
			V2CMiscUtil.printMalformedURLException(mue);
			url = null;
		}
		return url;
	}

	URL getDatOchiThreadURL(V2CThreadItem threadItem, int maxLen) {
		StringBuffer buffer = new StringBuffer(300);
		buffer.append("http://rokka.");
		URL boardURL;
		try {
			boardURL = new URL(threadItem.getBoardURLString());
		} catch (MalformedURLException mue) {
			V2CMiscUtil.printMalformedURLException(mue);
			boardURL = null;
		} catch (Exception e) {
			return null;
		}
		String s = boardURL.getHost();
		int index = s.indexOf('.');
		if (index <= 0) {
			return null;
		}
		buffer.append(s.substring(index + 1)).append('/');
		buffer.append(s.substring(0, index)).append(boardURL.getPath());
		s = threadItem.getDatName();
		int extindex = s.indexOf('.');
		if (extindex < 0) {
			return null;
		}
		buffer.append(s.substring(0, extindex)).append("/?raw=0.");
		buffer.append(0).append("&sid=");
		String sSession = sMaruSessionID;
		if (sSession != null) {
			buffer.append(V2CJPConverter.urlEncode(sSession, "UTF-8"));
		}
		URL url;
		try {
			url = new URL(buffer.toString());
		} catch (MalformedURLException mue) {
			V2CMiscUtil.printMalformedURLException(mue);
			url = null;
		}
		return url;
	}

	/**
	 * Fills parseResult for a 2ch or BBSPINK link. After read.cgi, read.html and query forms are
	 * normalized as in extractBoardURL, an exact match against known boards is tried first. If
	 * that fails and the match level is above 1, the URL is split at the board prefix and tried as
	 * a past-log link, then as a plain thread link on a board that may be unknown.
	 */
	void parseURLString(String sURL, V2CParseLinkResult parseResult, boolean bGetResNumbers) {
		int offset = sURL.indexOf(".2ch.");
		if (offset < 0) {
			offset = sURL.indexOf(".bbspink.");
		}
		if (offset < 0) {
			return;
		}
		String sNewURL;
		if (sURL.indexOf("/test/") > 0) {
			sNewURL = V2CMiscUtil.replaceFirst(sURL, "/test/read.cgi", "");
			if (sNewURL.length() == sURL.length()) {
				sNewURL = V2CMiscUtil.replaceFirst(sURL, "/test/read.html", "");
			} else if (sNewURL.indexOf('?') > 0) {
				Pattern pattern = pQueryURL;
				if (pattern == null) {
					pattern = Pattern.compile("(?:/2ch)?\\?bbs=(\\w+)&(?:amp)?key=(\\d+)");
					pQueryURL = pattern;
				}
				sNewURL = pattern.matcher(sNewURL).replaceFirst("/$1/$2/");
			}
		} else {
			sNewURL = sURL;
		}
		if (checkURLExact(sNewURL, parseResult, bGetResNumbers)) {
			return;
		}
		if (parseResult.getMatchLevel() <= 1) {
			return;
		}
		int index = startsWith2chBoard(sNewURL);
		if (index < 0) {
			return;
		}
		String sBoardURL = sNewURL.substring(0, index);
		String sDirURL = sNewURL.substring(index);
		if (checkKakoLog(sBoardURL, sDirURL, parseResult, bGetResNumbers)) {
			return;
		}
		if (checkDomain(sBoardURL, sDirURL, parseResult, bGetResNumbers)) {
			return;
		}
	}

	/**
	 * Accepts a remainder that starts with a 10- or 9-digit key followed by a slash. An unknown
	 * board becomes a hidden user-defined board when possible, otherwise a bare board item. The
	 * thread is looked up while the subject list is held, and the match level is set to 1.
	 */
	boolean checkDomain(
		String sBoardURL, String sDirURL, V2CParseLinkResult parseResult, boolean bGetResNumbers
	) {
		int offset;
		int length = sDirURL.length();
		if (length > 10 && sDirURL.charAt(10) == '/') {
			offset = 10;
		} else if (length > 9 && sDirURL.charAt(9) == '/') {
			offset = 9;
		} else {
			return false;
		}
		for (int i = 0; i < offset; ++i) {
			char letter = sDirURL.charAt(i);
			if (letter < '0' || letter > '9') {
				return false;
			}
		}
		String sDat = new StringBuffer().append(sDirURL.substring(0, offset)).append(".dat").toString();
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(sBoardURL);
		if (boardItem == null) {
			boardItem = createUserDefinedBoard(null, sBoardURL);
			if (boardItem != null) {
				addHiddenBoard(boardItem);
			} else {
				boardItem = V2CBoardItem.getBoardItem(null, sBoardURL, this, 0);
			}
		}
		Object holdSubjectKey = boardItem.checkSubjectTxtLoaded();
		V2CThreadItem threadItem = boardItem.getThreadItem(sDat);
		boardItem.releaseSubjectHoldKey(holdSubjectKey);
		if (threadItem == null) {
			threadItem = new V2CThreadItem(sDat, boardItem, sBoardURL);
		}
		parseResult.setThreadItem(threadItem);
		parseResult.setMatchLevel(1);
		return true;
	}

	boolean checkKakoLog(
		String sBoardURL, String sDirURL, V2CParseLinkResult parseResult, boolean bGetResNumbers
	) {
		String sOldKakoURL = null;
		String sKakoLog = null;
		int length = sDirURL.length();
		if (length == 23 || length == 31) {
		} else {
			// The tail after index + 1 is then exactly 23 characters, the nine-digit layout.
			int index = length - 24;
			if (!sDirURL.regionMatches(index, "/kako/", 0, 6)) {
				return false;
			}
			int i;
			for (i = index - 1; i >= 0; --i) {
				if (!V2CBoardItem.isBoardDirChar(sDirURL.charAt(i))) {
					return false;
				}
			}
			i = sBoardURL.length() - 2;
			while (i >= 0 && sBoardURL.charAt(i) != '/') {
				--i;
			}
			sOldKakoURL = new StringBuffer()
				.append(sBoardURL)
				.append(sDirURL.substring(0, length - 5))
				.append(".dat.gz")
				.toString();
			sKakoLog = sBoardURL.substring(i + 1, sBoardURL.length() - 1);
			sBoardURL = new StringBuffer()
				.append(sBoardURL.substring(0, i + 1))
				.append(sDirURL.substring(0, index + 1))
				.toString();
			sDirURL = sDirURL.substring(index + 1);
			length = sDirURL.length();
		}
		if (sOldKakoURL == null) {
			if (!sDirURL.startsWith("kako/")) {
				return false;
			}
		}
		// The search starts at 5 to skip kako/; both patterns are anchored at the end of the text.
		int index = 5;
		String sDat;
		{
			String sOldDir;
			if (length == 23) {
				Matcher matcher = pPastLink1.matcher(sDirURL);
				if (!matcher.find(index)) {
					return false;
				}
				sOldDir = matcher.group(2);
			} else if (length == 31) {
				Matcher matcher = pPastLink2.matcher(sDirURL);
				if (!matcher.find(index)) {
					return false;
				}
				sOldDir = matcher.group(3);
			} else {
				return false;
			}
			sDat = new StringBuffer().append(sOldDir).append(".dat").toString();
		}
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(sBoardURL);
		if (boardItem == null) {
			boardItem = V2CBoardItem.getBoardItem(null, sBoardURL, this, 0);
		}
		Object holdSubjectKey = boardItem.checkSubjectTxtLoaded();
		V2CThreadItem threadItem = boardItem.getThreadItem(sDat);
		boardItem.releaseSubjectHoldKey(holdSubjectKey);
		if (threadItem == null) {
			threadItem = new V2CThreadItem(sDat, boardItem, sBoardURL);
		}
		// Records which old-layout file the computed past-log URL stands for, so getKakoThreadURL
		// downloads from the place the link named.
		if (sOldKakoURL != null) {
			URL url = getKakoThreadURL(threadItem);
			if (url != null) {
				synchronized (hmOldKakoLog) {
					hmOldKakoLog.put(url.toExternalForm(), sOldKakoURL);
				}
			}
		}
		if (sKakoLog != null) {
			threadItem.registerKakoDir(sKakoLog);
		}
		parseResult.setThreadItem(threadItem);
		parseResult.setMatchLevel(threadItem.isStateUnknown() ? 1 : 0);
		return true;
	}

	static V2CBoardItem getBoardItem(String sURL) {
		if (sURL == null) {
			return null;
		}
		sURL = V2CMiscUtil.replaceFirst(sURL, "/test/read.cgi", "");
		int index1 = sURL.indexOf('/', 8);
		if (index1 < 0) {
			return null;
		}
		int index2 = sURL.indexOf('/', index1 + 1);
		if (index2 < 0) {
			return null;
		}
		++index2;
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(sURL.substring(0, index2));
		return
			boardItem != null && boardItem.getBBS() == v2chBBS ? boardItem : null;
	}

	/**
	 * Accepts only a complete board or thread URL on a 2ch or BBSPINK host, with an optional
	 * read.cgi path and key. A known board is returned; any other is created and added as a hidden
	 * user-defined board.
	 */
	V2CBoardItem getBoardIfPossible(String sURL) {
		if (sURL == null) {
			return null;
		}
		if (
			sURL.indexOf(s2chDomain) <= 0 && sURL.indexOf(sBBSPinkDomain) <= 0
		) {
			return null;
		}
		Matcher matcher = Pattern
			.compile("(http://[-0-9A-Za-z]+\\.(?:2ch\\.net|bbspink\\.com)/)(?:test/read\\.cgi/)?([-0-9A-Za-z]+/)(?:\\d{9,10}/)?")
			.matcher(sURL);
		if (!matcher.matches()) {
			return null;
		}
		sURL = new StringBuffer().append(matcher.group(1)).append(matcher.group(2)).toString();
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(sURL);
		if (boardItem != null) {
			return boardItem;
		}
		boardItem = createUserDefinedBoard("", sURL);
		if (boardItem == null || !boardItem.getBBS().is2ch()) {
			return null;
		}
		addHiddenBoard(boardItem);
		return boardItem;
	}

	/**
	 * Matches a URL against a board of this BBS that is already known. After the board prefix it
	 * accepts a 10- or 9-digit key with a slash, a bare 10-digit key, a bare 9-digit key starting
	 * with 9, or the one 5-digit key 90187 on the lobby board. When requested, text after the
	 * key's slash is read as response numbers. Example: .../newsplus/1234567890/5-10 gives
	 * 1234567890.dat and the numbers parsed from 5-10.
	 */
	boolean checkURLExact(
		String sURL, V2CParseLinkResult parseResult, boolean bGetResNumer
	) {
		int offset = sURL.indexOf('/', 8);
		if (offset < 0) {
			return false;
		}
		offset = sURL.indexOf('/', offset + 1);
		if (offset < 0) {
			return false;
		}
		++offset;
		String sBoardURL = sURL.substring(0, offset);
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(sBoardURL);
		if (boardItem == null || boardItem.getBBS() != this) {
			return false;
		}
		Object holdSubjectKey = boardItem.checkSubjectTxtLoaded();
		parseResult.setBoardItem(boardItem);
		sURL = sURL.substring(offset);
		String sDat;
		int length = sURL.length();
		int datLength;
		if (length > 10 && sURL.charAt(10) == '/') {
			datLength = 10;
		} else if (length > 9 && sURL.charAt(9) == '/') {
			datLength = 9;
		} else if (length == 10) {
			datLength = 10;
		} else if (length == 9) {
			if (sURL.charAt(0) != '9') {
				return false;
			} else {
				datLength = 9;
			}
		} else if (length == 6) {
			if (sURL.equals("90187/") && V2CMiscUtil.isEqual(boardItem.getBoardDir(), "lobby")) {
				datLength = 5;
			} else {
				return false;
			}
		} else {
			return false;
		}
		for (int i = 0; i < datLength; ++i) {
			char letter = sURL.charAt(i);
			if (letter < '0' || letter > '9') {
				return false;
			}
		}
		sDat = new StringBuffer().append(sURL.substring(0, datLength)).append(".dat").toString();
		V2CThreadItem threadItem = boardItem.getThreadItem(sDat);
		boardItem.releaseSubjectHoldKey(holdSubjectKey);
		if (threadItem == null) {
			threadItem = new V2CThreadItem(sDat, boardItem, sBoardURL);
		}
		parseResult.setThreadItem(threadItem);
		if (bGetResNumer && datLength + 1 < length) {
			int[] resNumbers =
				V2CResItem.getNumberInString(sURL.substring(datLength + 1), 1003, 1000, false);
			if (resNumbers != null) {
				parseResult.setResNumbers(resNumbers);
			}
		}
		parseResult.setMatchLevel(threadItem.isStateUnknown() ? 1 : 0);
		return true;
	}

	V2CNameAndMail createNameAndMail(V2CWritePanel writePanel) {
		return new V2C2chNameAndMail(writePanel);
	}

	/**
	 * Builds a preview response that imitates the server's rendering from the board settings and
	 * the post's name, mail and message. The name passes through a fixed chain of rewrites in
	 * order; the date string gets weekday and year parts from the board settings, and the ID is
	 * appended.
	 */
	V2CResItem createResItemForPreview(
		V2CThreadRes parentFrame,
		V2CThreadItem threadItem,
		String sPostName,
		String sPostMail,
		String sID,
		String sMessage,
		V2CResItem firstResItem,
		String sExtra
	) {
		V2CBoardItem boardItem = threadItem.getBoardItem();
		V2CProperty settingProperty = boardItem.getSettingProperty();
		String sName = sPostName;
		String sMail = sPostMail;
		boolean bCasPeka = false;
		// A # in the mail cuts it and everything after it off and marks the name for the suffix
		// added near the end. A name equal to the board's default name is then dropped, so only
		// that suffix remains.
		if (sMail != null) {
			int index = sMail.indexOf('#');
			if (index >= 0) {
				bCasPeka = true;
				sMail = sMail.substring(0, index);
				if (V2CMiscUtil.isEqual(boardItem.getSettingNoName(), sName)) {
					sName = null;
				}
			}
		}
		if (sName != null) {
			// The # position is taken before checkTrip, so the trip part can be split off after
			// conversion, kept out of the name filters below, and joined back afterwards.
			int index = sName.indexOf('#');
			sName = checkTrip(sName, boardItem);
			String sTrip = null;
			if (index >= 0) {
				sTrip = sName.substring(index);
				sName = sName.substring(0, index);
			}
			if (sName.indexOf('&') >= 0) {
				sName = V2CMiscUtil.replaceAll(sName, "&r", "");
			}
			if (sName.indexOf('\u25c6') >= 0) {
				sName = V2CMiscUtil.replaceAll(sName, "\u25c6", "\u25c7");
			}
			if (sName.indexOf('\u2605') >= 0) {
				sName = V2CMiscUtil.replaceAll(sName, "\u2605", "\u2606");
			}
			if (sTrip != null) {
				sName = new StringBuffer().append(sName).append(sTrip).toString();
			}
			// The first of these names found, in list order, is replaced with the host name
			// between closing and reopening bold tags.
			final String[] cTarget = { "fusianasan", "\u5c71\u5d0e\u6e09" };
			int nPos = -1;
			String sMatch = null;
			for (int i = 0; i < cTarget.length; ++i) {
				nPos = sName.indexOf(cTarget[i]);
				if (nPos >= 0) {
					sMatch = cTarget[i];
					break;
				}
			}
			final String sMatchAA = "tasukeruyo";
			String sDir = boardItem.getBoardDir();
			// On the operate and ipv6 boards, tasukeruyo also appends the agent name to the
			// message. It also counts as a host-name request unless an earlier name matched or it
			// directly follows a character from U+FF66 to U+FF9F.
			if (sDir.equals("operate") || sDir.equals("ipv6")) {
				int nPosAA = sName.indexOf(sMatchAA);
				if (nPosAA >= 0) {
					sMessage = new StringBuffer()
						.append(sMessage)
						.append(" <hr><font color=\"blue\">")
						.append(V2CHttpUtil.getV2CUAName())
						.append("</font>")
						.toString();
					if (sMatch == null) {
						boolean bHosh = true;
						if (nPosAA > 0) {
							char letter = sName.charAt(nPosAA - 1);
							bHosh = letter < '\uff66' || letter > '\uff9f';
						}
						if (bHosh) {
							sMatch = sMatchAA;
							nPos = nPosAA;
						}
					}
				}
			}
			// Example: abcfusianasan matches at 3 and becomes abc</b>host<b>, where host comes
			// from getHostName, which gets true on the ipv6 board.
			if (sMatch != null) {
				String sReplace = V2CMiscUtil.getHostName(sDir.equals("ipv6"));
				StringBuffer buffer = new StringBuffer();
				if (nPos > 0) {
					buffer.append(sName.substring(0, nPos));
				}
				buffer.append("</b>").append(sReplace).append("<b>");
				if (nPos + sMatch.length() < sName.length()) {
					buffer.append(sName.substring(nPos + sMatch.length()));
				}
				sName = buffer.toString();
			}
			// Every !ninja becomes a level block showing the stored level (a negative level
			// becomes 0), with T added from level 10 up, and the board's timeclose value or 0.
			if (sName.indexOf("!ninja") >= 0) {
				int nLv = V2CNinjaUtil.getNinjaLevel(boardItem);
				if (nLv < 0) {
					nLv = 0;
				}
				String sTimeClose = settingProperty.get("timeclose");
				int nCloseTime;
				if (sTimeClose != null) {
					nCloseTime = V2CMiscUtil.parseInt(sTimeClose, 0);
				} else {
					nCloseTime = 0;
				}
				sName = sName.replaceAll(
					"!ninja",
					new StringBuffer()
						.append(" </b>")
						.append("\u5fcd\u6cd5\u5e16\u3010Lv=")
						.append(nLv)
						.append(",xxxP")
						.append(nLv >= 10 ? "T" : "")
						.append("\u3011(0+0\uff1a")
						.append(nCloseTime)
						.append(")<b> ")
						.toString()
				);
			}
			// Only the first tag found in this order is replaced, and only its first occurrence;
			// any other tags stay in the name.
			if (sName.indexOf("!denki") >= 0) {
				sName = sName.replaceFirst(
					"!denki",
					" </b>\u3010\u6771\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!hokuden") >= 0) {
				sName = sName.replaceFirst(
					"!hokuden",
					" </b>\u3010\u5317\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!touhokuden") >= 0) {
				sName = sName.replaceFirst(
					"!touhokuden",
					" </b>\u3010\u6771\u5317\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!touden") >= 0) {
				sName = sName.replaceFirst(
					"!touden",
					" </b>\u3010\u6771\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!kanden") >= 0) {
				sName = sName.replaceFirst(
					"!kanden",
					" </b>\u3010\u95a2\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!rikuden") >= 0) {
				sName = sName.replaceFirst(
					"!rikuden",
					" </b>\u3010\u5317\u9678\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!chuden") >= 0) {
				sName = sName.replaceFirst(
					"!chuden",
					" </b>\u3010\u4e2d\u90e8\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!chugokuden") >= 0) {
				sName = sName.replaceFirst(
					"!chugokuden",
					" </b>\u3010\u4e2d\u56fd\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!yonden") >= 0) {
				sName = sName.replaceFirst(
					"!yonden",
					" </b>\u3010\u56db\u56fd\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!kyuden") >= 0) {
				sName = sName.replaceFirst(
					"!kyuden",
					" </b>\u3010\u4e5d\u5dde\u96fb 00.0 %\u3011<b> "
				);
			} else if (sName.indexOf("!okiden") >= 0) {
				sName = sName.replaceFirst(
					"!okiden",
					" </b>\u3010\u6c96\u7e04\u96fb 00.0 %\u3011<b> "
				);
			}
			// !kab at the end of the name, or followed by anything but -, becomes a fixed block in
			// place of its 4 characters, while !kab- is removed. Example: abc!kab- becomes abc,
			// and a name that is exactly !kab becomes the block alone.
			index = sName.indexOf("!kab");
			if (index >= 0) {
				String sReplace;
				int nLen;
				if (index >= sName.length() - 4) {
					sReplace = " </b>\u682a\u4fa1\u3010000\u3011<b> ";
					nLen = 4;
				} else if (sName.charAt(index + 4) != '-') {
					sReplace = " </b>\u682a\u4fa1\u3010000\u3011<b> ";
					nLen = 4;
				} else {
					sReplace = "";
					nLen = 5;
				}
				if (sName.length() > nLen) {
					StringBuffer buffer = new StringBuffer(sName);
					buffer.replace(index, index + nLen, sReplace);
					sName = buffer.toString();
				} else {
					sName = sReplace;
				}
			}
			// Each reserved word in slQuotedName is wrapped in quotation marks wherever it occurs.
			for (int i = 0; i < slQuotedName.length; ++i) {
				String sTargetAA = slQuotedName[i];
				if (sName.indexOf(sTargetAA) >= 0) {
					sName = sName.replaceAll(
						sTargetAA,
						new StringBuffer().append("\u201d").append(sTargetAA).append("\u201d").toString()
					);
				}
			}
			// Boards whose BBS_JP_CHECK is checked get a fixed suffix placed outside the bold
			// name.
			String sJPCheck = settingProperty.get("BBS_JP_CHECK");
			if (sJPCheck != null && sJPCheck.equals("checked")) {
				sName = new StringBuffer().append(sName).append("</b>(\u770c\u540d)<b>").toString();
			}
		}
		if (bCasPeka) {
			if (sName != null) {
				sName = new StringBuffer()
					.append(sName)
					.append("\uff20\u30ad\u30e3\u30c3\u30d7 \u2605")
					.toString();
			} else {
				sName = "\u30ad\u30e3\u30c3\u30d7 \u2605";
			}
		}
		String sTime;
		Date date = new Date();
		// When the first response shows sub-second times, the longer format is used with its last
		// character dropped.
		if (firstResItem != null && firstResItem.hasSubSecond()) {
			String sResult = dfForWritePreviewSS.format(date);
			sTime = sResult.substring(0, sResult.length() - 1);
		} else {
			sTime = dfForWritePreview.format(date);
		}
		// BBS_YMD_WEEKS is a slash-separated list of weekday names. The name at position nDay is
		// put in parentheses after the first 8 characters of the time. Example: a/b/c/d/e/f/g with
		// nDay 2 passes two slashes to index 4 and takes c. With too few slashes, nothing is
		// inserted.
		String sDays = settingProperty.get("BBS_YMD_WEEKS");
		if (sDays != null && sDays.length() > 0) {
			int nDay = V2CResItem.getDayOfWeek(date.getTime());
			int index = 0;
			for (int i = 0; i < nDay; ++i) {
				index = sDays.indexOf('/', index);
				if (index < 0) {
					break;
				}
				++index;
			}
			if (index >= 0) {
				int index2 = nDay < 6 ?
					sDays.indexOf('/', index) : sDays.length();
				if (index2 > index) {
					sTime = new StringBuffer()
						.append(sTime.substring(0, 8))
						.append('(')
						.append(sDays.substring(index, index2))
						.append(')')
						.append(sTime.substring(8))
						.toString();
				}
			}
		}
		// BBS_YMD_NAME puts the setting's text and the current year plus BBS_YMD_OFFSET, followed
		// by fixed text and ,20, in front of the time.
		String sPrefix = settingProperty.get("BBS_YMD_NAME");
		if (sPrefix != null && sPrefix.length() > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int nYear = calendar.get(Calendar.YEAR);
			nYear += settingProperty.getInt("BBS_YMD_OFFSET");
			sTime = new StringBuffer()
				.append(sPrefix)
				.append(nYear)
				.append("\u5e74,20")
				.append(sTime)
				.toString();
		}
		if (sID != null && sID.length() > 0) {
			sTime = new StringBuffer().append(sTime).append(sID).toString();
		}
		// sssp: links in the message are shown as http: links.
		sMessage = V2CMiscUtil.replaceAll(sMessage, "sssp:", "http:");
		return new V2CResItem(
			0, sName, sMail, sTime, sMessage, null, parentFrame
		);
	}

	/**
	 * Creates a new thread, sending up to eight requests as the server asks. A Be item that is not
	 * logged in is logged in first. When p2 posting is on and chosen for this post, the whole job
	 * goes to V2CP2Util. Otherwise each round sends the form, any confirmation fields and the Maru
	 * session, then acts on the response's status tag.
	 */
	boolean createThread(
		String sSubject,
		V2CNameAndMail nameAndMail,
		String sMessage,
		V2CThreadItem localThreadItem
	) {
		restoreMoriConf();
		V2C2chNameAndMail nameAndMail2ch = (V2C2chNameAndMail) nameAndMail;
		V2CBeIDListItem beItem = nameAndMail2ch.getBeIDListItem();
		V2CProxyItem proxyItem = nameAndMail2ch.getWriteProxy();
		if (beItem != null && !beItem.isLoggedIn()) {
			if (!retryBeLogin(beItem, proxyItem)) {
				return false;
			}
		}
		if (bPostViaP2 && nameAndMail2ch.postViaP2()) {
			return V2CP2Util.createThread(
				sSubject,
				nameAndMail2ch,
				sMessage,
				localThreadItem,
				beItem,
				proxyItem,
				sMoriID,
				sMoriPW,
				this
			);
		}
		V2CBoardItem boardItem = localThreadItem.getBoardItem();
		String sCharset = boardItem.getCharsetString();
		String sPostData = createCreateThreadMessage(
			sCreateThreadSubmitInputValue,
			V2CJPConverter.replaceWaveDash(sSubject, sCharset),
			V2CJPConverter.replaceWaveDash(nameAndMail2ch.getPostName(), sCharset),
			V2CJPConverter.replaceWaveDash(nameAndMail2ch.getPostMail(), sCharset),
			V2CJPConverter.replaceWaveDash(sMessage, sCharset),
			localThreadItem.getBBSKeyTime(),
			sCharset
		);
		// Maru posting checks the session before the first request and logs in again if the
		// session is older than 23 hours.
		boolean bUseSessionID = nameAndMail2ch.useSessionID();
		if (bUseSessionID && !checkMaruLogin(true)) {
			return false;
		}
		boolean bTriedBe = false, bTriedMaru = false;
		String sAdditionalField = null;
		// Each continue starts another request. After eight rounds the post ends as failed.
		loop: for (int i = 0; i < 8; ++i) {
			String sToSend = sPostData;
			if (sAdditionalField != null) {
				sToSend = new StringBuffer().append(sToSend).append(sAdditionalField).toString();
			}
			// The session is read on every round, so a new login made inside the loop is used.
			if (bUseSessionID) {
				sToSend = new StringBuffer()
					.append(sToSend)
					.append("&sid=")
					.append(V2CJPConverter.urlEncode(sMaruSessionID, "UTF-8"))
					.toString();
			}
			long currentTime = System.currentTimeMillis();
			V2CHttpUtil.CAndC cnc = V2CHttpUtil.postMessage(
				getCreateThreadURL(localThreadItem, false),
				localThreadItem.getReferer(),
				sToSend,
				beItem,
				proxyItem,
				sCharset
			);
			// An interrupt during the request cancels the post without any dialog.
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			String sHTML = null;
			if (cnc == null || (sHTML = cnc.getContents()) == null) {
				String sError = null;
				if (cnc != null) {
					sError = cnc.getErrorMessage();
				}
				if (sError == null) {
					sError = "unknown reason";
				}
				V2CSwingUtil.showErrorMessage(
					new StringBuffer().append("write error\n(").append(sError).append(")")
						.toString()
				);
				return false;
			}
			// The write time is recorded for every response that has a body, whatever its status.
			V2CBoardItem.setWriteTime(boardItem, currentTime, cnc);
			checkNinpochoSet(cnc, nameAndMail);
			Matcher matcher = pPostStatusTag.matcher(sHTML);
			// Without a status tag, the body decides: the fixed success text means posted, the
			// fixed error text shows an error, and anything else shows a warning.
			if (!matcher.find()) {
				if (sHTML.indexOf("\u66f8\u304d\u3053\u307f\u307e\u3057\u305f") > 0) {
					return true;
				} else if (sHTML.indexOf("\uff25\uff32\uff32\uff2f\uff32") > 0) {
					showWriteErrorMessage(sHTML);
				} else {
					showWriteWarningMessage(sHTML);
				}
				return false;
			}
			String status = matcher.group(1);
			// For either ninja message, whatever the status, the wait is read: for creation
			// through parseNinpochoCreationTime, otherwise from the seconds in the error text. A
			// wait of 0 shows a warning and stops. After the user accepts the wait dialog, the
			// same data is sent again.
			if (
				sHTML.indexOf("<b>\uff25\uff32\uff32\uff2f\uff32\uff1a\u4fee\u884c\u304c" +
					"\u8db3\u308a\u307e\u305b\u3093") >= 0 || sHTML.indexOf("<b>\u3088" +
					"\u3046\u3053\u305d\uff1a\u8cb4\u65b9\u306e\u5fcd\u6cd5\u5e16\u3092" +
					"\u4f5c\u6210\u3057\u307e\u3059\u3002") >= 0
			) {
				V2CNinjaUtil.checkErrorMessage(sHTML, boardItem, false);
				int nSec = 0;
				if (sHTML.indexOf("<b>\u3088\u3046\u3053\u305d\uff1a\u8cb4\u65b9\u306e" +
					"\u5fcd\u6cd5\u5e16\u3092\u4f5c\u6210\u3057\u307e\u3059\u3002") >= 0
				) {
					nSec = parseNinpochoCreationTime(sHTML);
				} else {
					matcher = Pattern.compile(
						"<b>\uff25\uff32\uff32\uff2f\uff32\uff1a\u4fee\u884c\u304c\u8db3\u308a\u307e" +
						"\u305b\u3093\\([^(=]+=(\\d+)\\)\u3002\u3057\u3070\u3089\u304f\u305f\u3063\u3066" +
						"\u304b\u3089\u6295\u7a3f\u3057\u3066\u304f\u3060\u3055\u3044\u3002\\((\\d+) *sec\\)"
					)
					.matcher(sHTML);
					if (matcher.find()) {
						nSec = V2CMiscUtil.parseInt(matcher.group(2));
					}
				}
				if (nSec <= 0) {
					showWriteWarningMessage(sHTML);
					return false;
				}
				if (!V2CSambaMessagePanel.showNinpoChoMessage(sHTML, nSec, localThreadItem)) {
					return false;
				}
				continue loop;
			}
			if (status.equals("true")) {
				return true;
			}
			// A false status is shown as a warning, but the post still counts as made.
			if (status.equals("false")) {
				showWriteWarningMessage(sHTML);
				return true;
			}
			// For error, the checks are in turn: the notice for which showYararetadeGozaru offers
			// to discard the HAP cookie, one Maru login retry, one Be login retry, then a wait
			// read with pIwashi or checkSamba24. If the user declines the HAP discard, handling
			// goes on to the Be and wait checks.
			if (status.equals("error")) {
				String sMaruNG = "\u518d\u5ea6\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u306d";
				if (sHTML.indexOf("<b>\u3084\u3089\u308c\u305f\u3067\u3054\u3056" +
					"\u308b\uff1a") >= 0
				) {
					if (showYararetadeGozaru(sHTML, boardItem)) {
						continue loop;
					}
				} else if (bUseSessionID && sHTML.indexOf(sMaruNG) >= 0) {
					if (bTriedMaru) {
						showWriteErrorMessage(sHTML);
						return false;
					}
					bTriedMaru = true;
					if (tryMaruLogin()) {
						continue loop;
					}
					return false;
				}
				if (beItem != null && sHTML.indexOf(sBeUserInfoError) >= 0) {
					if (bTriedBe) {
						showWriteErrorMessage(sHTML);
						return false;
					}
					bTriedBe = true;
					if (!retryBeLogin(beItem, proxyItem)) {
						showWriteErrorMessage(sHTML);
						return false;
					}
					continue loop;
				}
				matcher = pIwashi.matcher(sHTML);
				int nSambaTime;
				// A wait from pIwashi comes first. Otherwise checkSamba24 must find a positive
				// wait, which is stored for the board before its dialog is shown.
				if (matcher.find() && (nSambaTime = V2CMiscUtil.parseInt(matcher.group(1))) > 0) {
					if (!V2CSambaMessagePanel.showIwashiMessage(sHTML, nSambaTime, localThreadItem)) {
						return false;
					}
				} else {
					nSambaTime = checkSamba24(sHTML, localThreadItem, false);
					if (nSambaTime <= 0) {
						showWriteErrorMessage(sHTML);
						return false;
					}
					setSamba24Time(nSambaTime, boardItem);
					if (!V2CSambaMessagePanel.showMessage(sHTML, nSambaTime, localThreadItem)) {
						return false;
					}
				}
				continue loop;
			}
			// check is shown as a warning and counts as posted. Any status other than cookie ends
			// the post as failed.
			if (status.equals("check")) {
				showWriteWarningMessage(sHTML);
				return true;
			}
			if (!status.equals("cookie")) {
				return false;
			}
			// For cookie, once the user accepts the confirmation, the form's extra fields are
			// appended to every later round.
			WriteConfirmResult confirmResult =
				showWriteConfirmMessage(sHTML, sCharset, localThreadItem.getDate());
			if (!confirmResult.bConfirmed) {
				return false;
			}
			sAdditionalField = confirmResult.sAdditionalField;
		}
		return false;
	}

	/**
	 * Marks the name-and-mail settings once a response has a Set-Cookie header starting with HAP=.
	 * After that, calls return at once.
	 */
	static void checkNinpochoSet(V2CHttpUtil.CAndC cnc, V2CNameAndMail nameAndMail) {
		if (nameAndMail.isNinpochoSet()) {
			return;
		}
		HttpURLConnection connection = cnc.getConnection();
		if (connection == null) {
			return;
		}
		Object obj = connection.getHeaderFields().get("Set-Cookie");
		if (obj instanceof List) {
			List list = (List) obj;
			for (int i = 0; i < list.size(); ++i) {
				String sCookieHeader = (String) list.get(i);
				if (sCookieHeader.startsWith("HAP=")) {
					nameAndMail.setNinpochoSet(true);
					break;
				}
			}
		}
	}

	/**
	 * Reads the ninja creation wait from the response as seconds or minutes, accepting ASCII and
	 * full-width digits. Example: 12 in the minutes form gives 720. The default of 20 stays when
	 * nothing matches or the number is 0.
	 */
	private static int parseNinpochoCreationTime(String sText) {
		int nSec = 20;
		final String sPattern =
			"<b>\u3088\u3046\u3053\u305d\uff1a\u8cb4\u65b9\u306e\u5fcd\u6cd5\u5e16\u3092\u4f5c" +
			"\u6210\u3057\u307e\u3059\u3002(?:([0-9\uff10-\uff19]+)\u79d2|([0-9\uff10-\uff19]+)" +
			"\u5206)";
		Matcher matcher = Pattern.compile(sPattern).matcher(sText);
		if (matcher.find()) {
			boolean bMinute = false;
			String sMatch = matcher.group(1);
			if (sMatch == null) {
				sMatch = matcher.group(2);
				bMinute = true;
			}
			if (sMatch != null) {
				int nValue = 0;
				for (int i = 0; i < sMatch.length(); ++i) {
					char letter = sMatch.charAt(i);
					nValue = nValue*10 + (
						letter - (letter <= '9' ? '0' : '\uff10'));
				}
				if (nValue > 0) {
					if (bMinute) {
						nValue *= 60;
					}
					nSec = nValue;
				}
			}
		}
		return nSec;
	}

	/**
	 * Posts a reply with the same eight-round loop as createThread, with these differences. A 302
	 * response warns that the board may have moved and stops. Ninja waits are recognized only for
	 * error and cookie statuses, and a zero wait ends without a message. A declined HAP discard
	 * ends the post. A further fixed error text reloads subject.txt once and resends only if the
	 * board URL changed.
	 */
	boolean postMessage(
		V2CNameAndMail nameAndMail, String sMessage, V2CThreadItem localThreadItem
	) {
		restoreMoriConf();
		V2C2chNameAndMail nameAndMail2ch = (V2C2chNameAndMail) nameAndMail;
		V2CBeIDListItem beItem = nameAndMail2ch.getBeIDListItem();
		V2CProxyItem proxyItem = nameAndMail2ch.getWriteProxy();
		if (beItem != null && !beItem.isLoggedIn()) {
			if (!retryBeLogin(beItem, proxyItem)) {
				return false;
			}
		}
		if (bPostViaP2 && nameAndMail2ch.postViaP2()) {
			return V2CP2Util.postMessage(
				nameAndMail2ch,
				sMessage,
				localThreadItem,
				beItem,
				proxyItem,
				sMoriID,
				sMoriPW,
				this
			);
		}
		V2CBoardItem boardItem = localThreadItem.getBoardItem();
		String sCharset = boardItem.getCharsetString();
		String sPostData = createPostMessage(
			V2CJPConverter.replaceWaveDash(nameAndMail2ch.getPostName(), sCharset),
			V2CJPConverter.replaceWaveDash(nameAndMail2ch.getPostMail(), sCharset),
			V2CJPConverter.replaceWaveDash(sMessage, sCharset),
			localThreadItem.getBBSKeyTime(),
			sCharset
		);
		boolean bUseSessionID = nameAndMail2ch.useSessionID();
		if (bUseSessionID && !checkMaruLogin(true)) {
			return false;
		}
		boolean bTriedBe = false, bTriedMaru = false, bTridDatOch = false;
		String sAdditionalField = null;
		loop: for (int i = 0; i < 8; ++i) {
			String sToSend = sPostData;
			if (sAdditionalField != null) {
				sToSend = new StringBuffer().append(sToSend).append(sAdditionalField).toString();
			}
			if (bUseSessionID) {
				sToSend = new StringBuffer()
					.append(sToSend)
					.append("&sid=")
					.append(V2CJPConverter.urlEncode(sMaruSessionID, "UTF-8"))
					.toString();
			}
			long currentTime = System.currentTimeMillis();
			V2CHttpUtil.CAndC cnc = V2CHttpUtil.postMessage(
				getPostURL(localThreadItem),
				localThreadItem.getReferer(),
				sToSend,
				beItem,
				proxyItem,
				sCharset
			);
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
			// A 302 is treated as a possible board move: a warning is queued for later display and
			// the post stops.
			if (cnc != null && cnc.getResponseCode() == 302) {
				V2CSwingUtil.showMessageLater(
					"\u677f\u304c\u79fb\u8ee2\u3057\u305f\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002" +
					"\n\n\u677f\u4e00\u89a7\u307e\u305f\u306f\u677f\u306e\u30b9\u30ec\u4e00\u89a7\u3092" +
					"\u66f4\u65b0\u3057\u3066\u307f\u3066\u304f\u3060\u3055\u3044\u3002",
					"\u66f8\u304d\u8fbc\u307f\u8b66\u544a",
					JOptionPane.WARNING_MESSAGE
				);
				return false;
			}
			String sHTML = null;
			if (cnc == null || (sHTML = cnc.getContents()) == null) {
				String sError = null;
				if (cnc != null) {
					sError = cnc.getErrorMessage();
				}
				if (sError == null) {
					sError = "unknown reason";
				}
				V2CSwingUtil.showErrorMessage(
					new StringBuffer().append("write error\n(").append(sError).append(")")
						.toString()
				);
				return false;
			}
			V2CBoardItem.setWriteTime(localThreadItem, currentTime, cnc);
			checkNinpochoSet(cnc, nameAndMail);
			Matcher matcher = pPostStatusTag.matcher(sHTML);
			if (!matcher.find()) {
				if (sHTML.indexOf("\u66f8\u304d\u3053\u307f\u307e\u3057\u305f") > 0) {
					return true;
				} else if (sHTML.indexOf("\uff25\uff32\uff32\uff2f\uff32") > 0) {
					showWriteErrorMessage(sHTML);
				} else {
					showWriteWarningMessage(sHTML);
				}
				return false;
			}
			String status = matcher.group(1);
			if (
				(status.equals("error") || status.equals("cookie")) &&
				(
					sHTML.indexOf("<b>\uff25\uff32\uff32\uff2f\uff32\uff1a\u4fee\u884c\u304c" +
						"\u8db3\u308a\u307e\u305b\u3093") >= 0 || sHTML.indexOf("<b>\u3088" +
						"\u3046\u3053\u305d\uff1a\u8cb4\u65b9\u306e\u5fcd\u6cd5\u5e16\u3092" +
						"\u4f5c\u6210\u3057\u307e\u3059\u3002") >= 0
				)
			) {
				V2CNinjaUtil.checkErrorMessage(sHTML, boardItem, false);
				int nSec = 0;
				if (sHTML.indexOf("<b>\u3088\u3046\u3053\u305d\uff1a\u8cb4\u65b9\u306e" +
					"\u5fcd\u6cd5\u5e16\u3092\u4f5c\u6210\u3057\u307e\u3059\u3002") >= 0
				) {
					nSec = parseNinpochoCreationTime(sHTML);
				} else {
					matcher = Pattern.compile(
						"<b>\uff25\uff32\uff32\uff2f\uff32\uff1a\u4fee\u884c\u304c\u8db3\u308a" +
						"\u307e\u305b\u3093\\([^(=]+=(\\d+)\\)\u3002\u3057\u3070\u3089\u304f\u305f" +
						"\u3063\u3066\u304b\u3089\u6295\u7a3f\u3057\u3066\u304f\u3060\u3055\u3044" +
						"\u3002\\((\\d+) *sec\\)"
					)
					.matcher(sHTML);
					if (matcher.find()) {
						nSec = V2CMiscUtil.parseInt(matcher.group(2));
					}
				}
				if (nSec <= 0) {
					return false;
				}
				if (!V2CSambaMessagePanel.showNinpoChoMessage(sHTML, nSec, localThreadItem)) {
					return false;
				}
				continue loop;
			}
			if (status.equals("true")) {
				return true;
			}
			if (status.equals("false")) {
				showWriteWarningMessage(sHTML);
				return true;
			}
			if (status.equals("error")) {
				String sMaruNG = "\u518d\u5ea6\u30ed\u30b0\u30a4\u30f3\u3057\u3066\u306d";
				if (sHTML.indexOf("<b>\u3084\u3089\u308c\u305f\u3067\u3054\u3056" +
					"\u308b\uff1a") >= 0
				) {
					if (!showYararetadeGozaru(sHTML, boardItem)) {
						return false;
					}
				} else if (bUseSessionID && sHTML.indexOf(sMaruNG) >= 0) {
					if (bTriedMaru) {
						showWriteErrorMessage(sHTML);
						return false;
					}
					bTriedMaru = true;
					// An interrupt during the login cancels the post, and a failed login shows the
					// server's message.
					boolean bLoginResult = tryMaruLogin();
					if (Thread.currentThread().isInterrupted()) {
						return false;
					}
					if (!bLoginResult) {
						showWriteErrorMessage(sHTML);
						return false;
					}
				} else if (beItem != null && sHTML.indexOf(sBeUserInfoError) >= 0) {
					if (bTriedBe) {
						showWriteErrorMessage(sHTML);
						return false;
					}
					bTriedBe = true;
					if (!retryBeLogin(beItem, proxyItem)) {
						showWriteErrorMessage(sHTML);
						return false;
					}
				} else if (sHTML.indexOf("\u30e6\u30fc\u30b6\u30fc\u8a2d\u5b9a" +
					"\u304c\u6d88\u5931\u3057\u3066\u3044\u307e\u3059") >= 0
				) {
					if (bTridDatOch) {
						showWriteErrorMessage(sHTML);
						return false;
					}
					bTridDatOch = true;
					// The board URL is compared before and after reloading subject.txt, and the
					// post is sent again only if the reload moved the board.
					String sBoardURL = boardItem.getURLString();
					boardItem.getAndParseSubjectTxt(true);
					if (Thread.currentThread().isInterrupted()) {
						return false;
					}
					if (sBoardURL.equals(boardItem.getURLString())) {
						showWriteErrorMessage(sHTML);
						return false;
					}
				} else {
					matcher = pIwashi.matcher(sHTML);
					int nSambaTime;
					if (matcher.find() && (nSambaTime = V2CMiscUtil.parseInt(matcher.group(1))) > 0) {
						if (!V2CSambaMessagePanel.showIwashiMessage(sHTML, nSambaTime, localThreadItem)) {
							return false;
						}
					} else {
						nSambaTime = checkSamba24(sHTML, localThreadItem, false);
						if (nSambaTime <= 0) {
							showWriteErrorMessage(sHTML);
							return false;
						}
						setSamba24Time(nSambaTime, boardItem);
						if (!V2CSambaMessagePanel.showMessage(sHTML, nSambaTime, localThreadItem)) {
							return false;
						}
					}
				}
				continue loop;
			}
			if (status.equals("check")) {
				showWriteWarningMessage(sHTML);
				return true;
			}
			if (!status.equals("cookie")) {
				return false;
			}
			WriteConfirmResult confirmResult =
				showWriteConfirmMessage(sHTML, sCharset, localThreadItem.getDate());
			if (!confirmResult.bConfirmed) {
				return false;
			}
			sAdditionalField = confirmResult.sAdditionalField;
		}
		return false;
	}

	/**
	 * On the event thread, shows the server's message with a red question asking whether to
	 * discard the HAP cookie for 2ch or BBSPINK. Declining, or any exception while showing the
	 * dialog, returns false and keeps the cookie.
	 */
	boolean showYararetadeGozaru(final String epMessage, V2CBoardItem boardItem) {
		final boolean bBBSPink = isBBSPink(boardItem);
		final boolean[] yResult = { false };
		try {
			EventQueue.invokeAndWait(
				new Runnable() {
					public void run() {
						JPanel panel = new JPanel(new GridBagLayout());
						GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
						V2CHTMLPane textArea = new V2CHTMLPane(epMessage);
						textArea.listenToHyperlinkEvent(false);
						V2CSwingUtil.createBoundedScrollPane(textArea, 0.5, 0.5);
						gbc.fill = gbc.BOTH;
						gbc.weightx = gbc.weighty = 1.0;
						panel.add(textArea, gbc);
						++gbc.gridy;
						gbc.fill = gbc.HORIZONTAL;
						gbc.weighty = 0.0;
						gbc.insets = new Insets(5, 5, 5, 5);
						JLabel label =
							new JLabel(
								new StringBuffer()
									.append(bBBSPink ? "BBSPINK" : "2ch")
									.append(
										"\u306e\u5fcd\u6cd5\u5e16\u3092\u5ec3\u68c4\u3057\u3066" +
										"\u7d9a\u884c\u3057\u307e\u3059\u304b\uff1f"
									)
									.toString()
							);
						label.setFont(label.getFont().deriveFont((float) 18));
						label.setForeground(Color.RED);
						panel.add(label, gbc);
						yResult[0] = V2CSwingUtil.showOKCancelDialog(
							panel, "\u66f8\u304d\u8fbc\u307f\u30a8\u30e9\u30fc\uff08\u5fcd\u6cd5\u5e16\uff09"
						);
					}
				}
			);
		} catch (Exception e) {}
		if (!yResult[0]) {
			return false;
		}
		V2CCookie.discardHAP(bBBSPink);
		return true;
	}

	/**
	 * Looks up the board's samba24 wait: first the cache, then a setting for the board directory,
	 * then one for the host, else 0. A value found in the settings is cached, and a board without
	 * a URL gives 0.
	 */
	int getSamba24Time(V2CBoardItem boardItem) {
		int nSec = getSamba24TimeCache(boardItem);
		if (nSec >= 0) {
			return nSec;
		}
		V2CProperty samba24 = getSamba24Property();
		nSec = samba24.getInt(boardItem.getBoardDir(), -1);
		if (nSec >= 0) {
			cacheSamba24Time(nSec, boardItem);
			return nSec;
		}
		URL url = boardItem.getURL();
		if (url == null) {
			return 0;
		}
		nSec = samba24.getInt(url.getHost(), -1);
		if (nSec >= 0) {
			cacheSamba24Time(nSec, boardItem);
			return nSec;
		}
		return 0;
	}

	/**
	 * Ignores negative or unchanged values. The new value replaces the board's entry when there is
	 * one, otherwise the host entry, so it then applies to every board on that host that has no
	 * entry of its own.
	 */
	void setSamba24Time(int nSeconds, V2CBoardItem boardItem) {
		if (nSeconds < 0 || nSeconds == getSamba24Time(boardItem)) {
			return;
		}
		clearSamba24Cache();
		V2CProperty samba24 = getSamba24Property();
		String sDir = boardItem.getBoardDir();
		if (samba24.containsKey(sDir)) {
			samba24.putInt(sDir, nSeconds);
		} else {
			URL url = boardItem.getURL();
			if (url != null) {
				samba24.putInt(url.getHost(), nSeconds);
			}
		}
		cacheSamba24Time(nSeconds, boardItem);
	}

	/**
	 * Picks one of two prompt labels, depending on whether the board has its own samba24 entry.
	 */
	String getSamba24SPMessage(V2CBoardItem boardItem) {
		String sMessage;
		if (boardItem != null &&
			getSamba24Property().containsKey(boardItem.getBoardDir())
		) {
			sMessage = "\u677f\u306eSamba\u6642\u9593\u306e\u8a2d\u5b9a[\u79d2]\uff1a";
		} else {
			sMessage = "\u30b5\u30fc\u30d0\u306eSamba\u6642\u9593\u306e\u8a2d\u5b9a[\u79d2]\uff1a";
		}
		return sMessage;
	}

	/**
	 * Be is required on be.2ch.net boards and wherever the board settings give a non-empty
	 * BBS_BE_ID.
	 */
	static boolean needsBeLogin(V2CBoardItem boardItem) {
		String sURL = boardItem.getURLString();
		if (sURL.startsWith("http://be.2ch.net/")) {
			return true;
		}
		V2CProperty prop = boardItem.getSettingProperty();
		String sMarker;
		if (prop != null) {
			sMarker = prop.get("BBS_BE_ID");
			if (sMarker != null && sMarker.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the confirmation on the shared 2ch instance and returns only whether it was accepted.
	 */
	static boolean checkWriteConfirm(String sMessage, String sCharset, long localTime) {
		return get2chBBS().showWriteConfirmMessage(sMessage, sCharset, localTime).bConfirmed;
	}

	/**
	 * Decides whether to resend after a confirmation page. A parsable form whose page has no
	 * provision text and whose submit value equals the fixed label is accepted without asking, as
	 * is a provision identical to the one accepted before. Otherwise a dialog shows either the
	 * provision, if it is longer than 100 characters, or the whole page. An accepted long
	 * provision is remembered with the given local time.
	 */
	WriteConfirmResult showWriteConfirmMessage(
		String sMessage, String sCharset, long localTime
	) {
		WriteConfirmResult result = new WriteConfirmResult();
		String sProvision = null;
		String sSubmitValue = null;
		V2CProperty prop = getProperty();
		if (checkPostConf(sMessage, sCharset, result)) {
			sProvision = result.sProvision;
			sSubmitValue = result.sSubmitValue;
			if (
				sProvision == null && sSubmitValue != null &&
				sSubmitValue.equals("\u78ba\u8a8d\u3057\u3066\u66f8\u304d\u8fbc\u3080")
			) {
				result.bConfirmed = true;
				return result;
			} else {
				V2CPackedPropValue pack = prop.getPackedValue(sPostProvisionKey, 'P');
				String sCache = pack != null ? pack.getString('P') : null;
				if (
					sCache != null && sCache.equals(sProvision)
				) {
					result.bConfirmed = true;
					return result;
				}
			}
		}
		JEditorPane pane;
		final Object[] options =
			V2CSwingUtil.createJButtonForOptionPane(
				new String[] {
					"\u4e0a\u8a18\u5168\u3066\u3092\u627f\u8afe\u3057\u3066\u66f8\u304d\u8fbc" +
					"\u3080",
					"\u30ad\u30e3\u30f3\u30bb\u30eb"
				}
			);
		boolean bSave =
			sProvision != null && sProvision.length() > 100;
		if (bSave) {
			pane = new V2CHTMLPane(
				new StringBuffer()
					.append("<html><body>")
					.append(sProvision)
					.append("</body></html>")
					.toString()
			);
		} else {
			// On a Macintosh, a first dialog offers three choices: the second accepts without
			// showing the page, the first shows it, and anything else cancels.
			if (V2CApp.isMacintosh()) {
				int nResult = JOptionPane.showOptionDialog(
					V2CMain.v2cMain,
					"\u30af\u30c3\u30ad\u30fc\u78ba\u8a8d\u306e\u8868\u793a\u306b\u306f\u975e\u5e38" +
					"\u306b\n\u6642\u9593\u304c\u304b\u304b\u308b\u53ef\u80fd\u6027\u304c\u3042\u308a" +
					"\u307e\u3059\u3002\n\u8868\u793a\u3057\u307e\u3059\u304b\uff1f",
					"\u66f8\u304d\u8fbc\u307f\u78ba\u8a8d", JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE, null,
							slMacButtonLabels, slMacButtonLabels[0]
				);
				if (nResult == 1) {
					result.bConfirmed = true;
					return result;
				}
				if (nResult != 0) {
						return result;
				}
			}
			pane = new V2CHTMLPane(sMessage);
			// Buttons in the page, whether direct children or one container deep, are disabled so
			// that only the dialog's own options act.
			int nNumComps = pane.getComponentCount();
			for (int i = 0; i < nNumComps; ++i) {
				Component comp = pane.getComponent(i);
				if (comp instanceof JButton) {
					((JButton) comp).setEnabled(false);
				} else if (comp instanceof Container) {
					Container cont = (Container) comp;
					int compNum1 = cont.getComponentCount();
					for (int j = 0; j < compNum1; ++j) {
						comp = cont.getComponent(j);
						if (comp instanceof JButton) {
							((JButton) comp).setEnabled(false);
						}
					}
				}
			}
		}
		final JScrollPane jsp =
			V2CSwingUtil.createBoundedScrollPane(pane, 0.5, 0.5);
		try {
			// The dialog runs on the event thread while this thread waits. An exception there
			// leaves bConfirmed false.
			EventQueue.invokeAndWait(
				new Runnable() {
					public void run() {
						int nResult = JOptionPane.showOptionDialog(
							V2CMain.v2cMain,
							jsp,
							"\u66f8\u304d\u8fbc\u307f\u78ba\u8a8d",
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options,
							options[0]
						);
						// With custom options the result is the chosen index, and OK_OPTION is 0,
						// so only the first button confirms.
						result.bConfirmed =
							nResult == JOptionPane.OK_OPTION;
					}
				}
			);
		} catch (InvocationTargetException ite) {
		} catch (InterruptedException ite) {}
		if (bSave) {
			if (result.bConfirmed) {
				V2CPackedPropValue value = new V2CPackedPropValue('P');
				value.setString('P', sProvision);
				if (localTime > 0) {
					value.setLong('D', localTime);
				}
				prop.putPackedValue(sPostProvisionKey, value);
			}
		}
		return result;
	}

	/**
	 * Returns the remembered provision wrapped as HTML with its stored time, or null if none was
	 * accepted.
	 */
	V2CPostProvision getPostProvision() {
		V2CPackedPropValue value =
			getProperty().getPackedValue(sPostProvisionKey, 'P');
		if (value == null) {
			return null;
		}
		return new V2CPostProvision(
			new StringBuffer()
				.append("<html><body>")
				.append(value.getString('P'))
				.append("</body></html>")
				.toString(),
			value.getLong('D')
		);
	}

	/**
	 * Returns group 1 of the first pattern that matches, so a quoted value wins over an unquoted
	 * one. If none match, returns an empty string.
	 */
	private static String findAttrValue(Pattern[] ary, String tag) {
		for (int i = 0; i < ary.length; ++i) {
			Matcher attr = ary[i].matcher(tag);
			if (attr.find()) {
				return attr.group(1);
			}
		}
		return "";
	}

	/**
	 * Parses the first form of a confirmation page. Submit inputs are counted and the last one's
	 * value kept. Each of the seven standard post fields is matched at most once by name, ignoring
	 * case. Any other input is added as &name=value, encoded in the board charset. Parsing fails
	 * unless there is exactly one submit and at most one standard field is missing. Example: a
	 * reply form without subject but with a hidden extra=1 gives &extra=1.
	 */
	private static boolean checkPostConf(
		String sMessage, String sCharset, WriteConfirmResult result
	) {
		Matcher matcher = Pattern.compile("<form .+?>", Pattern.CASE_INSENSITIVE)
			.matcher(sMessage);
		if (!matcher.find()) {
			return false;
		}
		int nBegin = matcher.start();
		int nEnd = matcher.end();
		matcher = Pattern.compile("</form>", Pattern.CASE_INSENSITIVE)
			.matcher(sMessage);
		if (!matcher.find(nEnd)) {
			return false;
		}
		int nFormEnd = matcher.start();
		matcher = Pattern.compile("<input( .+?>)", Pattern.CASE_INSENSITIVE)
			.matcher(sMessage.substring(nEnd, nFormEnd));
		Pattern[] typeName = {
			Pattern.compile("\\stype=\"(.*?)\"(?:\\s|>)", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\stype=(.*?)(?:\\s|>)", Pattern.CASE_INSENSITIVE)
		};
		Pattern[] attrName = {
			Pattern.compile("\\sname=\"(.*?)\"(?:\\s|>)", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\sname=(.*?)(?:\\s|>)", Pattern.CASE_INSENSITIVE)
		};
		Pattern[] attrValue = {
			Pattern.compile("\\svalue=\"(.*?)\"(?:\\s|>)", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\svalue=(.*?)(?:\\s|>)", Pattern.CASE_INSENSITIVE)
		};
		String[] ignoreFields = {
			"subject", "FROM", "mail", "MESSAGE", "bbs", "time", "key"
		};
		ArrayList fieldList = new ArrayList();
		for (int i = 0; i < ignoreFields.length; ++i) {
			fieldList.add(ignoreFields[i]);
		}
		StringBuffer additionalBuffer = new StringBuffer();
		int nSubmit = 0;
		String sType, sName, sValue;
		int nPrevStart = 0;
		loop: while (matcher.find(nPrevStart)) {
			nPrevStart = matcher.end();
			String sTag = matcher.group(1);
			sType = findAttrValue(typeName, sTag);
			sName = findAttrValue(attrName, sTag);
			sValue = findAttrValue(attrValue, sTag);
			if (sType.equalsIgnoreCase("submit")) {
				++nSubmit;
				result.sSubmitValue = sValue;
				continue loop;
			}
			for (int i = 0; i < fieldList.size(); ++i) {
				if (sName.equalsIgnoreCase((String) fieldList.get(i))) {
					fieldList.remove(i);
					continue loop;
				}
			}
			additionalBuffer.append('&')
				.append(sName).append('=')
				.append(V2CJPConverter.urlEncode(sValue, sCharset));
		}
		if (nSubmit != 1 || fieldList.size() > 1) {
			return false;
		}
		result.sAdditionalField = additionalBuffer.toString();
		// The provision starts at the last heading match before the form. It begins at a
		// one-letter opening tag such as <b> when one sits just before the heading, otherwise
		// right after the >; line breaks are removed. A match at position 0 is never found, so it
		// leaves sProvision unset.
		String sPreMessage = sMessage.substring(0, nBegin);
		final String sMatch = ">\\s*\u6295\u7a3f\u78ba\u8a8d\\s*<";
		matcher = Pattern.compile(sMatch).matcher(sPreMessage);
		nPrevStart = 0;
		while (matcher.find(nPrevStart + 1)) {
			nPrevStart = matcher.start();
		}
		if (nPrevStart > 0) {
			sType = sPreMessage.substring(
				nPrevStart + (sPreMessage.charAt(nPrevStart - 2) == '<' ? -2 : 1)
			);
			sType = V2CMiscUtil.replaceAll(sType, "\n", "");
			result.sProvision = sType;
		}
		return true;
	}

	void checkName(V2CBoardItem boardItem) {
		if (!shouldCheckName(boardItem)) {
			return;
		}
		boardItem.getSettingProperty();
	}

}
