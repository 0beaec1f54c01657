/*
 * Shows a tab that lists the threads returned by a script command (V2CExtCommand) and keeps each
 * run's result in a numbered local cache file. For toolbar-button commands it also re-runs the
 * script on a Swing timer. A static table, loaded lazily from scr2num.txt and rewritten on every
 * lookup, maps each script cache key to the number of its cache file. The static
 * openThreadListByScriptList entry points find or create the instance registered for a command in
 * hmThreadList and open it. Each display reads the previous cache and may fetch fresh threads on a
 * worker thread. It then marks threads not seen before, rewrites the cache, and schedules or stops
 * the next automatic check.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.Timer;

public class V2CThreadListByScript extends V2CThreadList implements ActionListener {

  private static final String sScript2NumFileName = "scr2num.txt";

  private static final int MINREPEATINTERVAL = 15;
  private static final int MAXCHECKCOUNT = 400;
  private static final int MAXERRORCOUNT = 3;

  /**
   * Index is the cache file number and the element is the script cache key that owns it; null
   * slots are free numbers. Stays null until restoreScript2Num first runs.
   */
  private static ArrayList alNum2Script = null;

  static final Icon icDefault = V2CWebSearchList.icDefault;

  /**
   * Loads the number table once. The list is assigned before the file is read, so a missing or
   * unreadable file leaves an empty table, and later calls never retry the read.
   */
  static void restoreScript2Num() {
    if (alNum2Script != null) {
      return;
    }
    ArrayList al = new ArrayList(100);
    alNum2Script = al;
    BufferedReader br = V2CLocalFileHandler.getSaveFileReader(
            V2CLocalFileHandler.getScriptTLFile(sScript2NumFileName));
    if (br == null) {
      return;
    }
    try {
      String line;
      while ((line = br.readLine()) != null) {
        // Lines have the form "number,script". Blank lines, '#' comments, lines with no comma or a
        // leading comma, negative numbers and scripts rejected by isCMDButton are all skipped.
        if (line.length() == 0 || line.charAt(0) == '#') {
          continue;
        }
        int pos = line.indexOf(',');
        if (pos <= 0) {
          continue;
        }
        int num = V2CMiscUtil.parseInt(line, 0, pos, -1);
        if (num < 0) {
          continue;
        }
        String script = line.substring(pos + 1);
        if (!V2CExtCommand.isCMDButton(script)) {
          continue;
        }
        // Grows the list with null slots to twice the needed length; for example, number 4 in an
        // empty list gives 10 slots. For duplicate numbers the first line read wins.
        if (al.size() <= num) {
          int newsize = (num + 1) * 2;
          for (int i = al.size(); i < newsize; i++) {
            al.add(null);
          }
        }
        if (al.get(num) == null) {
          al.set(num, script);
        }
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    finally {
      V2CLocalFileHandler.closeReader(br);
    }
  }

  /**
   * Rewrites the whole table. A script that appears more than once is written only at its lowest
   * index. The file is marked OK only after every line is written, and only then does
   * replaceTmpFile swap it in. It expects restoreScript2Num to have run first.
   */
  static void saveScript2Num() {
    File fScript2Num = V2CLocalFileHandler.getScriptTLFile(sScript2NumFileName);
    V2CSaveFile sf = new V2CSaveFile(fScript2Num);
    BufferedWriter bw = sf.getWriter();
    if (bw == null) {
      return;
    }
    ArrayList al = alNum2Script;
    HashSet hs = new HashSet();
    try {
      int size = al.size();
      for (int i = 0; i < size; i++) {
        String script = (String)al.get(i);
        if (script != null && !hs.contains(script)) {
          hs.add(script);
          bw.write(String.valueOf(i));
          bw.write(',');
          bw.write(script);
          bw.newLine();
        }
      }
      sf.setOK();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    finally {
      V2CLocalFileHandler.closeWriter(bw);
    }
    sf.replaceTmpFile();
  }

  /**
   * Returns the cache file for a script key. The first slot that is either empty or already holds
   * the key is claimed, whichever comes first. If neither exists, the key is appended at the old
   * size and the list is doubled. For example, three occupied slots give number 3 and a list of 8.
   * The table is saved on every call.
   */
  static File getNumber(String script) {
    restoreScript2Num();
    boolean found = false;
    int ret = -1;
    ArrayList al = alNum2Script;
    int size = al.size();
    for (int i = 0; i < size; i++) {
      Object o = al.get(i);
      if (o == null) {
        al.set(i, script);
        found = true;
        ret = i;
        break;
      }
      else if (script.equals(o)) {
        found = true;
        ret = i;
        break;
      }
    }
    if (!found) {
      ret = size;
      int newsize = (size + 1) * 2;
      for (int i = size; i < newsize; i++) {
        al.add(null);
      }
      al.set(size, script);
    }
    saveScript2Num();
    File f = V2CLocalFileHandler.getSTLCacheFile(ret);
    // A freshly appended number may still have a leftover cache file from an earlier owner, so
    // that file is deleted.
    if (!found) {
      f.delete();
    }
    return f;
  }

  static boolean isAutoChecking(V2CExtCommand ec) {
    V2CThreadList tl;
    synchronized (hmThreadList) {
      tl = getThreadList(ec);
    }
    return (tl instanceof V2CThreadListByScript &&
            ((V2CThreadListByScript)tl).isAutoChecking());
  }

  /**
   * Stops auto-checking when the cache key changes or the open action is no longer 1. A changed
   * key also moves the tab to a new cache file number. Title and icon are refreshed only when
   * their flags are set.
   */
  static void cmdChanged(V2CExtCommand ec, boolean bIconTipChanged,
                         boolean bCacheKeyChanged, boolean bIconChanged) {
    V2CThreadList tl;
    synchronized (hmThreadList) {
      tl = getThreadList(ec);
    }
    if (!(tl instanceof V2CThreadListByScript)) {
      return;
    }
    V2CThreadListByScript tlbs = (V2CThreadListByScript)tl;
    if (bCacheKeyChanged || ec.getOpenAction() != 1) {
      tlbs.stopAutoCheck();
    }
    V2CTabbedPane tabbedPane = V2CMain.getTablePane();
    if (bCacheKeyChanged) {
      tlbs.resetLocalCacheFile();
    }
    if (bIconTipChanged) {
      tabbedPane.titleChanged(tlbs);
    }
    if (bIconChanged) {
      tabbedPane.setIcon(tlbs, ec.getIcon());
    }
  }

  static void stopAutoChecking(V2CExtCommand ec) {
    V2CThreadList tl;
    synchronized (hmThreadList) {
      tl = getThreadList(ec);
    }
    if (tl instanceof V2CThreadListByScript) {
      ((V2CThreadListByScript)tl).stopAutoCheck();
    }
  }

  /**
   * Restores a tab from the string written by getSaveTabString: the URL-encoded key, then
   * tab-separated fields tagged by their first character. The 'P' value goes to getCMDButton as
   * its second argument. The 'I' value becomes the private overload's interval argument. The 'T'
   * value is the last check time in seconds. Unknown tags are ignored.
   */
  static void openThreadListByScriptList(String cmd, boolean bLock) {
    int sBarPos = cmd.indexOf('\t');
    String script;
    int interval = -1;
    int cmdIndex = 0;
    long lastchecktime = 0;
    if (sBarPos >= 0) {
      script = cmd.substring(0, sBarPos);
      int pos  = sBarPos + 1;
      int end = cmd.length();
      while (pos < end) {
        int nextPos = cmd.indexOf('\t', pos + 1);
        if (nextPos < 0) {
          nextPos = end;
        }
        char ch = cmd.charAt(pos);
        if (ch == 'P') {
          interval = V2CMiscUtil.parseInt(cmd, pos + 1, nextPos, -1);
        }
        else if (ch == 'I') {
          cmdIndex = V2CMiscUtil.parseInt(cmd, pos + 1, nextPos, 0);
        }
        else if (ch == 'T') {
          lastchecktime = V2CMiscUtil.parseInt(cmd, pos + 1, nextPos, 0);
        }
        pos = nextPos + 1;
      }
    }
    else {
      script = cmd;
    }
    if (script == null || script.length() == 0) {
      return;
    }
    V2CExtCommand ec = V2CExtCommand.getCMDButton(V2CJPConverter.urlDecode(script, "UTF-8"), interval);
    if (ec == null) {
      return;
    }
    openThreadListByScriptList(ec, false, true, cmdIndex, lastchecktime, bLock);
  }

  static void openThreadListByScriptList(V2CExtCommand ec) {
    openThreadListByScriptList(ec, false, true, 0, 0, false);
  }

  /**
   * errmsg is always true here; the caller's flag only controls allowSelect.
   */
  static void openThreadListByScriptList(V2CExtCommand ec, boolean errmsg) {
    openThreadListByScriptList(ec, true, errmsg, 0, 0, false);
  }

  static void openThreadListByScriptList(V2CExtCommand ec, boolean errmsg, boolean allowSelect) {
    openThreadListByScriptList(ec, errmsg, allowSelect, 0, 0, false);
  }

  /**
   * The third argument is the auto-check interval in minutes; as in the two-argument form, the
   * caller's flag becomes allowSelect.
   */
  static void openThreadListByScriptList(V2CExtCommand ec, boolean errmsg, int interval) {
    openThreadListByScriptList(ec, true, errmsg, interval, 0, false);
  }

  /**
   * The lookup and registration share the hmThreadList lock, so two callers cannot register two
   * instances for one command. An existing instance gets the new interval, which resets its
   * counters and stops auto-checking when the interval is 0 or less. The lock flag only ever turns
   * locking on.
   */
  private static void openThreadListByScriptList(V2CExtCommand ec, boolean errmsg, boolean allowSelect,
                                                 int interval, long lastchecktime, boolean bLock) {
    V2CThreadListByScript tlbs;
    synchronized (hmThreadList) {
      V2CThreadList tl = getThreadList(ec);
      if (tl instanceof V2CThreadListByScript) {
        tlbs = (V2CThreadListByScript)tl;
        tlbs.setAutoCheckInterval(interval);
      }
      else {
        tlbs = new V2CThreadListByScript(ec, interval, lastchecktime);
        putThreadList(ec, tlbs);
      }
    }
    if (bLock) {
      tlbs.setLocked(bLock);
    }
    tlbs.openThreadList(ec.getLabel(), ec.getIcon(), errmsg, allowSelect);
  }


  /**
   * Set only for toolbar-button commands; all auto-check scheduling is gated on bToolbarButton.
   */
  final V2CExtCommand vExtCommand;
  final boolean bToolbarButton;

  File fLocalCache;

  /**
   * Items judged new by the last saveResult. Null means none were found, and startAutoCheck stops
   * the timer while it is non-null.
   */
  HashSet hsNewThread;
  Timer tThreadListByScriptTimer;

  private final boolean bSearchDone = false;

  String sMessageHeader;

  /**
   * Auto-check period in minutes; 0 means auto-checking is off.
   */
  int nRepeatInterval;
  /**
   * Number of timer-driven checks since the interval was last set, capped by MAXCHECKCOUNT.
   */
  int nTotalCount;
  /**
   * Consecutive failed checks; any success resets it to 0.
   */
  int nErrorCount;

  /**
   * Time of the last successful fetch in milliseconds, or 0 when unknown.
   */
  long ltLastCheckTime;

  private V2CThreadListByScript(V2CExtCommand ec, int interval, long lastchecktime) {
    vExtCommand = ec;
    bToolbarButton = ec.isToolbarButton();

    resetLocalCacheFile();

    sMessageHeader = "スクリプトスレ一覧[" + ec.getLabel() + "]: ";

    // The saved tab string stores seconds, so the value is converted to milliseconds here.
    ltLastCheckTime = lastchecktime * 1000;

    if (bToolbarButton) {
      setAutoCheckInterval(interval);
    }
  }

  void resetLocalCacheFile() {
    fLocalCache = getNumber(vExtCommand.getScriptCacheKey());
  }

  /**
   * Builds the string read back by openThreadListByScriptList(String, boolean): the encoded key,
   * then 'P' with the command index, then 'I' with the interval. 'T' with the last check time in
   * seconds follows only when auto-checking is on and a check time is known.
   */
  public String getSaveTabString() {
    StringBuffer sb = new StringBuffer(
        V2CJPConverter.urlEncode(vExtCommand.getScriptCacheKey(), "UTF-8"));
    int cmdIndex = V2CExtCommand.getCMDIndex(vExtCommand);
    if (cmdIndex >= 0) {
      sb.append('\t');
      sb.append('P');
      sb.append(cmdIndex);
    }
    if (nRepeatInterval > 0) {
      sb.append('\t');
      sb.append('I');
      sb.append(nRepeatInterval);
      if (ltLastCheckTime > 0) {
        sb.append('\t');
        sb.append('T');
        sb.append(ltLastCheckTime/1000);
      }
    }
    return createSaveTabString('S', sb.toString());
  }

  public void detouch() {
    if (bToolbarButton) {
      stopAutoCheck();
    }
    super.detouch();
  }

  public Icon getIcon() {
    return vExtCommand.getIcon();
  }

  public Icon getDefaultIcon() {
    return vExtCommand.getIcon();
  }

  public String getTitleString() {
    return vExtCommand.getLabel();
  }

  public boolean canLock() {
    return true;
  }

  Object getItem() {
    return vExtCommand;
  }

  void listAllThread() {
    // do nothing
  }

  boolean isAutoChecking() {
    return (bToolbarButton && nRepeatInterval > 0);
  }

  /**
   * Clamps the interval to at least MINREPEATINTERVAL minutes, so 5 becomes 15. Clearing
   * hsNewThread lets startAutoCheck schedule again.
   */
  void setAutoCheckInterval(int interval) {
    if (!bToolbarButton) {
      return;
    }
    nTotalCount = 0;
    nErrorCount = 0;
    if (interval > 0) {
      nRepeatInterval = Math.max(interval, MINREPEATINTERVAL);
      hsNewThread = null;
      repaint();
    }
    else {
      stopAutoCheck();
    }
  }

  /**
   * Runs after each display. It stops when the interval is 0, when new threads are pending, after
   * 400 timer checks, or after 3 failures in a row. The timer does not repeat, so each run
   * schedules only the next one.
   */
  void startAutoCheck(boolean success) {
    int newInterval = nRepeatInterval * 60000;
    if (newInterval <= 0) {
      stopAutoCheck();
      return;
    }
    if (hsNewThread != null) {
      stopAutoCheck();
      return;
    }
    if (success) {
      nErrorCount = 0;
    }
    else {
      nErrorCount++;
    }
    if (nTotalCount >= MAXCHECKCOUNT || nErrorCount >= MAXERRORCOUNT) {
      stopAutoCheck();
      return;
    }
    Timer timer = tThreadListByScriptTimer;
    if (timer == null) {
      timer = new Timer(newInterval, this);
      timer.setRepeats(false);
      tThreadListByScriptTimer = timer;
    }
    // The delay is the period minus the time since the last check, clamped to [0, period]. For
    // example, with 15 minutes (900000 ms) and a check 600000 ms ago, the delay is 300000 ms. A
    // check older than the period gives 0.
    int initialDelay = newInterval - V2CMiscUtil.restrictRange(0,
                       (int)(System.currentTimeMillis() - ltLastCheckTime),
                       newInterval);
    timer.setInitialDelay(initialDelay);
    timer.start();
  }

  /**
   * The timer field is cleared as well as stopped, so actionPerformed ignores any event still
   * coming from that timer. A later start builds a new timer.
   */
  void stopAutoCheck() {
    Timer timer = tThreadListByScriptTimer;
    if (timer != null) {
      tThreadListByScriptTimer = null;
      timer.stop();
    }
    nRepeatInterval = 0;
    ltLastCheckTime = 0;
    notifyCurrentState();
  }

  void notifyCurrentState() {
    V2CToolBarButtonPanel.webSearchStateChanged(
      vExtCommand, hsNewThread != null, nRepeatInterval > 0);
  }

  /**
   * Each timer firing counts toward MAXCHECKCOUNT before the list is checked again.
   */
  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == tThreadListByScriptTimer) {
      nTotalCount++;
      checkList(true);
    }
  }

  boolean displayList(boolean errmsg) {
    boolean success = displayList0(errmsg);
    if (!bSearchDone && bToolbarButton) {
      startAutoCheck(success);
      notifyCurrentState();
    }
    return success;
  }

  /**
   * With errmsg the script is run; a null result means failure and the tab keeps its rows. Without
   * errmsg only the cached result is shown and nothing is fetched.
   */
  private boolean displayList0(boolean errmsg) {
    ArrayList alPrev = restorePrevResult();
    ArrayList list;
    if (bSearchDone) {
      list = null;
    }
    else {
      if (errmsg) {
        list = getAndParse(alPrev);
        if (list == null) {
          return false;
        }
      }
      else {
        list = alPrev;
      }
      ArrayList tl = new ArrayList();
      for (int i = 0; i < list.size(); i++) {
        tl.add(createThreadListRowArray((V2CThreadItem)list.get(i)));
      }
      list = tl;
    }
    setNewThreadList(list, true, true);
    if (bSearchDone && errmsg) {
      if (bRounding) {
        doRound();
      }
      else {
        checkUpdate();
        setNewThreadList(list, true, false);
      }
    }
    return true;
  }

  /**
   * The script runs on its own thread, and this thread blocks in join until it ends. The
   * one-element array carries the result out of the inner class. If the wait is interrupted, the
   * worker is interrupted too and null is returned.
   */
  ArrayList getAndParse(ArrayList alPrev) {
    final boolean[] success = new boolean[1];
    final ArrayList threads = new ArrayList();
    final V2CScriptTLBSContext cx = new V2CScriptTLBSContext(psProgState);
    Thread t = new Thread(new Runnable() {
      public void run() {
        success[0] = V2CScriptUtil.getThreadsForTLBS(
          vExtCommand, threads, cx);
      }
    });
    t.start();
    try {
      t.join();
    }
    catch (InterruptedException e) {
      t.interrupt();
      V2CHttpUtil.threadInterrupted(t);
      return null;
    }
    // When the script asks to skip, the previous cached list is returned as is. Nothing is saved,
    // no message is set, and the check time is not updated.
    if (cx.getSkip()) {
      threads.clear();
      threads.addAll(alPrev);
      return threads;
    }
    if (!success[0]) {
      String reason = cx.getMessage();
      if (reason == null) {
        reason = "原因不明のエラー";
      }
      V2CMain.setMessage(sMessageHeader + reason);
      return null;
    }
    // saveResult fills hsNewThread, so the message and the sound below depend on it.
    saveResult(threads, alPrev);
    StringBuffer message = new StringBuffer();
    message.append(sMessageHeader);
    message.append(threads.size());
    if (hsNewThread != null) {
      message.append(" （新着：");
      message.append(hsNewThread.size());
      message.append('）');
      if (V2CSoundUtil.isCompSoundEnabled()) {
        V2CSoundUtil.playSound('t');
      }
    }
    else {
      message.append(" （新着スレ無し）");
    }
    ltLastCheckTime = System.currentTimeMillis();
    V2CMain.setMessage(message.toString());
    return threads;
  }

  boolean isNewThread(V2CThreadItem item) {
    HashSet hs = hsNewThread;
    return (hs != null && hs.contains(item));
  }

  /**
   * Reads cache lines of the form "url<count>title", skipping lines with no '<', a leading '<', no
   * later '>', or an unparsable URL. The stored title and count are used only when the parsed item
   * has no count of its own. For example, "url<120>Title" gives 120 replies. It returns an empty
   * list, not null, when the file is missing.
   */
  ArrayList restorePrevResult() {
    File fFile = fLocalCache;
    ArrayList alPrev = new ArrayList();
    BufferedReader br = V2CLocalFileHandler.getSaveFileReader(fFile);
    if (br == null) {
      return alPrev;
    }
    try {
      String line;
      while ((line = br.readLine()) != null) {
        int pos = line.indexOf('<');
        if (pos <= 0) {
          continue;
        }
        String url = line.substring(0, pos);
        int posTitleEnd = line.indexOf('>', pos+1);
        if (posTitleEnd < 0) {
          continue;
        }
        V2CParseLinkResult plr = new V2CParseLinkResult(url);
        if (!plr.parse(false)) {
          continue; // ignore invalid URL
        }
        V2CThreadItem item = plr.getThreadItem();
        if (item == null) {
          continue;
        }
        int nres = item.getNRes();
        if (nres <= 0) {
          String title = line.substring(posTitleEnd + 1);
          item.setTitle(title);
          if (posTitleEnd > pos + 1) {
            int pres = V2CMiscUtil.parseInt(line, pos+1, posTitleEnd, -1);
            if (pres > nres) {
              item.setNRes(pres);
            }
          }
        }
        alPrev.add(item);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    finally {
      V2CLocalFileHandler.closeReader(br);
    }
    return alPrev;
  }

  /**
   * Rewrites the cache and works out the new threads. An empty result deletes the file and leaves
   * hsNewThread null. A null alPrev marks every item new.
   */
  void saveResult(ArrayList list, ArrayList alPrev) {
    File fFile = fLocalCache;
    if (fFile == null) {
      return;
    }
    hsNewThread = null;
    if (list.size() == 0) {
      fFile.delete();
      return;
    }
    V2CSaveFile sf = new V2CSaveFile(fFile);
    BufferedWriter bw = sf.getWriter();
    if (bw == null) {
      return;
    }
    HashSet hsNew = new HashSet();
    boolean bFirstCheck = (alPrev == null);
    HashSet hsPrev = null;
    long birthdayLimit = 0;
    if (!bFirstCheck) {
      int size = alPrev.size();
      hsPrev = new HashSet(size);
      for (int i = 0; i < size; i++) {
        V2CThreadItem item = (V2CThreadItem)alPrev.get(i);
        hsPrev.add(item.getFormalURLString());
        long birthday = item.getBirthday();
        if (birthday > 0 && birthday < 2000000000000L &&
            birthday > birthdayLimit) {
          birthdayLimit = birthday;
        }
      }
      // The cutoff is the newest plausible previous birthday minus 10 days in milliseconds. Only
      // values between 0 and 2000000000000 are counted. With no such birthday the cutoff is
      // -864000000.
      birthdayLimit -= 864000000;  // max 10 days ago
    }
    try {
      int size = list.size();
      for (int i = 0; i < size; i++) {
        V2CThreadItem item = (V2CThreadItem)list.get(i);
        long birthday = item.getBirthday();
        String url = item.getFormalURLString();
        // An item is new when its URL was not in the previous list and its birthday lies between
        // the cutoff and 2000000000000. A thread 11 days older than the newest previous one is
        // therefore not flagged.
        if (bFirstCheck ||
            !hsPrev.contains(url) &&
            birthday > birthdayLimit &&
            birthday < 2000000000000L) {
          hsNew.add(item);
        }
        bw.write(url);
        bw.write('<');
        int nres = item.getNRes();
        if (nres > 0) {
          bw.write(String.valueOf(nres));
        }
        bw.write('>');
        String title = item.getTitle();
        if (title != null) {
          bw.write(title);
        }
        bw.newLine();
      }
      sf.setOK();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    finally {
      V2CLocalFileHandler.closeWriter(bw);
    }
    sf.replaceTmpFile();
    // Stays null unless at least one item is new, so callers can treat null as no new threads.
    if (hsNew.size() > 0) {
      hsNewThread = hsNew;
    }
  }
}
