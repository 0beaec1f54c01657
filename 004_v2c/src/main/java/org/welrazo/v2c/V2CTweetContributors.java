/*
 * Keeps a process-wide map from contributor ID to screen name, loaded on first use from a
 * tab-separated file in the directory of the BBS returned by V2CBBS.getTwitterBBS. getInstance
 * returns the cached entry, or creates one named "???" and queues it. checkName sends the queued
 * IDs to a user lookup, and lookupResultReturned fills in the returned names and rewrites the
 * file. The static methods that touch the shared state are synchronized on the class.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class V2CTweetContributors {

  private static final String sSaveFile = "cntrbnm.txt";
  private static HashMap hmContributors;
  private static ArrayList alNeedCheck;
  /**
   * Incremented on every lookup result, and each name that result updates is stamped with the new
   * value in iChanged.
   */
  private static int iLastChanged;
  final long iContributorID;
  String sContributorName;
  int iChanged;

  /**
   * Reads lines of ID, tab and name, dropping a U+FEFF byte order mark at the start of the first
   * line. A line is skipped if it has no tab, nothing after the tab, or an ID of 0 or below, and a
   * repeated ID keeps its last line. On an IOException the entries read so far are returned, and a
   * null reader gives an empty map.
   */
  static HashMap restoreNames() {
    HashMap m = new HashMap();
    BufferedReader br = V2CLocalFileHandler.getBufferedReader(V2CLocalFileHandler.getFileInBBSDir(V2CBBS.getTwitterBBS(), sSaveFile));
    if (br == null) return m;
    try {
      String line;
      boolean first = true;
      while ((line = br.readLine()) != null) {
        int length = line.length();
        if (first) {
          first = false;
          if (length > 0) {
            if (line.charAt(0) == 0xfeff) {
              if (length == 1) continue;
              line = line.substring(1);
              length--;
            }
          }
        }
        if (length <= 0) continue;
        int sep = line.indexOf(9);
        // For example, "123\tabc" has sep 3, giving ID "123" and name "abc"; "123\t" is rejected
        // because sep + 1 equals length.
        if (sep < 0 || sep + 1 >= length) continue;
        long cntId = V2CMiscUtil.parseLong(line.substring(0, sep));
        if (cntId <= 0) continue;
        Long cntIdKey = new Long(cntId);
        m.put(cntIdKey, new V2CTweetContributors(cntIdKey, line.substring(sep + 1)));
      }
    } catch (IOException ioe) {
    } finally {
      V2CLocalFileHandler.closeReader(br);
    }
    return m;
  }

  /**
   * Writes each entry whose name is non-empty as ID, tab and name. setOK is reached only when the
   * whole loop finishes without an IOException, and replaceTmpFile runs after the writer is
   * closed.
   */
  static synchronized void saveNames() {
    File file = V2CLocalFileHandler.getFileInBBSDir(V2CBBS.getTwitterBBS(), sSaveFile);
    V2CSaveFile sf = new V2CSaveFile(file);
    BufferedWriter bw = sf.getWriter();
    if (bw == null) return;
    Iterator it = hmContributors.values().iterator();
    try {
      while (it.hasNext()) {
        V2CTweetContributors cnt = (V2CTweetContributors) it.next();
        String sCntName = cnt.sContributorName;
        if (sCntName == null || sCntName.length() == 0) continue;
        bw.write(String.valueOf(cnt.iContributorID));
        bw.write('\t');
        bw.write(sCntName);
        bw.newLine();
      }
      sf.setOK();
    } catch (IOException ioe) {
    } finally {
      V2CLocalFileHandler.closeWriter(bw);
    }
    sf.replaceTmpFile();
  }

  /**
   * IDs of 0 or below give null. The first call loads the map from disk. An unknown ID gets a
   * placeholder entry that is stored and queued for checkName, so later calls for that ID return
   * the same object without queuing it again.
   */
  static synchronized V2CTweetContributors getInstance(long cntId) {
    if (cntId <= 0) return null;
    HashMap cnts = hmContributors;
    if (cnts == null) {
      cnts = restoreNames();
      hmContributors = cnts;
    }
    Long cntIdKey = new Long(cntId);
    V2CTweetContributors existing = (V2CTweetContributors) cnts.get(cntIdKey);
    if (existing != null) {
      return existing;
    } else {
      V2CTweetContributors newCnt = new V2CTweetContributors(cntIdKey);
      cnts.put(cntIdKey, newCnt);
      ArrayList al = alNeedCheck;
      if (al == null) {
        al = new ArrayList();
        alNeedCheck = al;
      }
      al.add(newCnt);
      return newCnt;
    }
  }

  /**
   * Takes and clears the queue in one synchronized step, so each queued ID is sent at most once.
   * IDs are joined last-queued first with commas and the trailing comma is cut: a queue of 5 then
   * 7 gives "7,5".
   */
  static synchronized void checkName(V2CThreadItem item) {
    ArrayList al = alNeedCheck;
    if (al == null) return;
    alNeedCheck = null;
    StringBuffer sbIDs = new StringBuffer();
    for (int i = al.size() - 1; i >= 0; i--) {
      V2CTweetContributors cnt = (V2CTweetContributors) al.get(i);
      sbIDs.append(cnt.iContributorID);
      sbIDs.append(',');
    }
    if (sbIDs.length() == 0) return;
    sbIDs.setLength(sbIDs.length() - 1);
    HashMap params = new HashMap();
    params.put("user_id", V2CHttpUtil.oauthURLEncode(sbIDs.toString()));
    V2CTwitterBBS.lookupUserInfo(item, params);
  }

  /**
   * Only IDs already in the map are updated, and only when the user has a screen_name; the file is
   * saved if any name changed. A result that is not a JSON list returns without saving, while an
   * IllegalArgumentException ends the loop but still saves any names updated before it.
   */
  static synchronized void lookupResultReturned(String sLookupResult) {
    if (sLookupResult == null) return;
    HashMap cnts = hmContributors;
    int iCurChanged = ++iLastChanged;
    boolean bChanged = false;
    try {
      Object oLookupResult = V2CJSONUtil.parse(sLookupResult);
      if (!(oLookupResult instanceof List)) return;
      List list = (List) oLookupResult;
      for (int i = list.size() - 1; i >= 0; i--) {
        Object oUser = list.get(i);
        if (!(oUser instanceof Map)) continue;
        long cntId = V2CTwitterThreadRes.getIDFromMap(oUser);
        if (cntId <= 0) continue;
        V2CTweetContributors cnt = (V2CTweetContributors) cnts.get(new Long(cntId));
        if (cnt == null) continue;
        String sCntName = V2CTwitterThreadRes.getStringFromMap(oUser, "screen_name");
        if (sCntName != null) {
          cnt.sContributorName = sCntName;
          cnt.iChanged = iCurChanged;
          bChanged = true;
        }
      }
    } catch (IllegalArgumentException iae) {
    }
    if (bChanged) saveNames();
  }

  private V2CTweetContributors(Long longCntId, String sCntName) {
    iContributorID = longCntId.longValue();
    sContributorName = sCntName;
  }

  private V2CTweetContributors(Long longCntId) {
    iContributorID = longCntId.longValue();
    sContributorName = "???";
  }

  String getUserName() {
    return sContributorName;
  }

  long getID() {
    return iContributorID;
  }

}
