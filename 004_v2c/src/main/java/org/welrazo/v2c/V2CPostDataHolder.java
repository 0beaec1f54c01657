/*
 * Remembers what the user just posted and later picks that post out of lines read back from the
 * server. Entries from putCreationData are keyed by board, and entries from put by thread. The
 * constructor normalizes name, trip, mail and message toward their dat-line form and derives a
 * time window from the write times. guessPostedRes and guessNewThread look up an entry and score
 * candidates with calcMatchingScore. They drop the entry on a match or once its check count runs
 * out, then run the ninja check and record the self ID on the board.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CPostDataHolder {
    private static final boolean bDebugPrint = false;
    /**
     * Raw map holding both kinds of entry, V2CBoardItem or V2CThreadItem keys; every access
     * synchronizes on it.
     */
    private static final HashMap hmPostData = new HashMap();
    final boolean bPost;
    final V2CBoardItem vBoardItem;
    final boolean bP2;
    final boolean bMaru;
    final boolean b2ch, b2chEq, bJBBS, bMachi, bOperate;
    final String sCharset;
    /**
     * Taken from the board's BBS; 0 selects the 4-field dat layout in calcMatchingScore, any other
     * value the 6-field one.
     */
    final int nDatFieldOffset;
    final long ltDate;
    final int ntConnectTime;
    final String sName;
    final String sTrip;
    final String sMail;
    final String sID;
    final String sMessage;
    /**
     * sMessage with all spaces and newlines removed, used for the looser 50-point comparison.
     */
    final String sMessage2;
    final int nTimeSpan;
    final int nTimeSpan2;
    final float fDTSlope;
    /**
     * Lookups left before an unmatched entry is dropped: 2 for a reply entry, 1 for a creation
     * entry.
     */
    int nCheckCount;

    /**
     * A later call for the same board replaces the earlier entry, so only the latest attempt is
     * kept; items where isTwitter() is true are not recorded.
     */
    static void putCreationData(V2CThreadItem vThreadItem,
            boolean bP2, boolean bMaru, String sName, String sMail, String sMessage,
            int ntConnectTime) {
        if (vThreadItem.isTwitter()) return;

        V2CPostDataHolder vInstance;
        vInstance = new V2CPostDataHolder(vThreadItem, false, bP2, bMaru, sName,
                                          sMail, sMessage, ntConnectTime, false);
        synchronized (hmPostData) {
            hmPostData.put(vThreadItem.getBoardItem(), vInstance);
        }
    }

    /**
     * Keyed by thread and replaced per thread; bShortSpan lowers the base window from 60000 to
     * 1000 before scaling.
     */
    static void put(V2CThreadItem vThreadItem,
            boolean bP2, boolean bMaru, String sName, String sMail, String sMessage,
            int ntConnectTime, boolean bShortSpan) {
        if (vThreadItem.isTwitter()) return;

        V2CPostDataHolder vInstance;
        vInstance = new V2CPostDataHolder(vThreadItem, true, bP2, bMaru, sName, sMail,
                                          sMessage, ntConnectTime, bShortSpan);
        synchronized (hmPostData) {
            hmPostData.put(vThreadItem, vInstance);
        }
    }

    /**
     * Only thread keys are checked, so entries from putCreationData are never reported here.
     */
    static boolean hasPostData(V2CThreadItem vThreadItem) {
        boolean bResult;
        synchronized (hmPostData) {
            bResult = hmPostData.containsKey(vThreadItem);
        }
        return bResult;
    }

    static void addCandidate(ArrayList vList, V2CResItem vResItem,
                             String sDatLine) {
      vList.add(new Candidate(vResItem, sDatLine));
    }

    /**
     * Accepts the res when it scores at least 50. The count check runs first, and a creation entry
     * starts at 1, so the entry is removed on this lookup even if the score then fails; a second
     * call returns false.
     */
    static boolean guessNewThread(V2CBoardItem vBoardItem,
                                  V2CResItem vResItem, String sDatLine) {
      if ((vBoardItem == null) || (vResItem == null)) return false;

      boolean bFound = false;
      V2CPostDataHolder vInstance;

      synchronized (hmPostData) {
          vInstance = (V2CPostDataHolder)hmPostData.get(vBoardItem);
          
          if (vInstance == null) return false;
          if (!vInstance.checkCheckCount()) {
              bFound = true;
              hmPostData.remove(vBoardItem);
          }
      }
      // Scoring runs outside the lock on the instance already taken from the map.
      if (vInstance.calcMatchingScore(vResItem, sDatLine) < 50) {
        return false;
      }

      // On a match the entry is removed unless the count check already did.
      if (!bFound) {
        synchronized (hmPostData) {
          hmPostData.remove(vBoardItem);
        }
      }
      
      vInstance.checkNinjaLevel(sDatLine);

      // a 9-char ID ending in a terminal marker is reduced to its 8-char base
      String sID = vResItem.getIDForDupCheck();
      // IDs starting with "???" are skipped; e.g. "abcd1234P" becomes "abcd1234" and is stored as
      // the board's self ID with the res time, while IDs of any other length are not stored.
      if (sID != null && !sID.startsWith("???")) {
          if (sID.length() == 9 &&
              (sID.charAt(8) == '0' || sID.charAt(8) == 'P' || sID.charAt(8) == 'T')) {
              sID = sID.substring(0, 8);
          }
          if (sID.length() == 8) {
              vBoardItem.setSelfID(sID, vResItem.getTime(), vInstance.bP2);
          }
      }
      return true;
    }

    /**
     * Picks the candidate with the highest positive score; ties keep the earlier one, and when all
     * score 0 the result is null and the entry stays unless its count ran out. A reply entry
     * survives one unmatched lookup and is dropped on the second.
     */
    static V2CResItem guessPostedRes(V2CThreadItem vThreadItem, ArrayList vList) {
        if (vThreadItem == null) return null;

        boolean bFound = false;
        V2CPostDataHolder vInstance;
        synchronized (hmPostData) {
            vInstance = (V2CPostDataHolder)hmPostData.get(vThreadItem);

            if (vInstance == null) return null;
            if (!vInstance.checkCheckCount()) {
                bFound = true;
                hmPostData.remove(vThreadItem);
            }
        }

        // A null or empty list still uses up one check.
        if ((vList == null) || (vList.size() == 0)) return null;

        V2CResItem vResult;
        String sDatLine = null;
        {
          int i;
          int nTotalScore = 0;
          V2CResItem vResItem = null;
          String str = null;
          for (i = 0; i < vList.size(); ++i) {
            Candidate c = (Candidate)vList.get(i);
            int n = vInstance.calcMatchingScore(c.vResItem, c.sDatLine);
            if (n > nTotalScore) {
              nTotalScore = n;
              vResItem = c.vResItem;
              str = c.sDatLine;
            }
          }
          vResult = vResItem;
          sDatLine = str;
        }

        if (vResult != null) {
          if (!bFound) {
            synchronized (hmPostData) {
              hmPostData.remove(vThreadItem);
            }
          }
          vInstance.checkNinjaLevel(sDatLine);
          
          // Same ID reduction as in guessNewThread, stored on the thread's board.
          String sID = vResult.getIDForDupCheck();
          if (sID != null && !sID.startsWith("???")) {
              if (sID.length() == 9 &&
                  (sID.charAt(8) == '0' || sID.charAt(8) == 'P' || sID.charAt(8) == 'T')) {
                  sID = sID.substring(0, 8);
              }
              if (sID.length() == 8) {
                  vThreadItem.getBoardItem().setSelfID(sID, vResult.getTime(), vInstance.bP2);
              }
          }
        }
        return vResult;
    }

    /**
     * Replaces wave dashes for the charset, then encodes in the board's charset and decodes back,
     * so the compared text is what that round trip yields.
     */
    private static String toDatForm1(String str, String sCharset) {
        str = V2CJPConverter.replaceWaveDash(str, sCharset);
        return V2CJPConverter.createString(V2CJPConverter.getBytes(str, sCharset), sCharset);
    }

    /**
     * Escapes <, > and " as entities; '&' is left as it is.
     */
    private static String toDatForm2(String str) {
        if (str.indexOf('<') >= 0) {
            str = V2CMiscUtil.replaceAll(str, "<", "&lt;");
        }
        if (str.indexOf('>') >= 0) {
            str = V2CMiscUtil.replaceAll(str, ">", "&gt;");
        }
        if (str.indexOf('"') >= 0) {
            str = V2CMiscUtil.replaceAll(str, "\"", "&quot;");
        }
        return str;
    }

    private V2CPostDataHolder(V2CThreadItem vThreadItem,
                              boolean bPost, boolean bP2, boolean bMaru, String sName, String sMail,
                              String sMessage, int ntConnectTime, boolean bShortSpan) {
        this.nCheckCount = bPost ? 2 : 1;
        this.bPost = bPost;
        this.vBoardItem = vThreadItem.getBoardItem();
        this.bP2 = bP2;
        this.bMaru = bMaru;

        V2CBBS vBBS = vBoardItem.getBBS();
        // Each flag compares the board's BBS by identity with one known instance.
        this.b2ch = vBBS == V2CBBS.get2chBBS();
        this.b2chEq = vBBS == V2CBBS.get2chEqBBS();
        this.bJBBS = vBBS == V2CBBS.getJBBSShitarabaBBS();
        this.bMachi = vBBS == V2CBBS.getMachiBBS();

        String sCharset = vBoardItem.getCharsetString();
        this.sCharset = sCharset;

        vBoardItem.getSettingProperty();
        this.nDatFieldOffset = vBBS.getDatFieldOffset();
                
        if (b2ch) {
            String sBoardDir = vBoardItem.getBoardDir();
            // bOperate can only be true on 2ch boards whose directory is "operate".
            this.bOperate = (sBoardDir != null && sBoardDir.equals("operate"));
        }
        else {
            this.bOperate = false;
        }

        // Reply entries read the thread's write times and creation entries the board's; lts[2] is
        // the date, falling back to lts[1] when not positive, and lts[1] - lts[2] is the connect
        // time. Without times, the thread's date is used and the connect time is 0.
        long[] lts = V2CBoardItem.getWriteTime(bPost ? vThreadItem : vBoardItem);
        long ltDate, ltConnectTime;
        if (lts != null) {
            ltDate = lts[2];
            if (ltDate <= 0) ltDate = lts[1];
            ltConnectTime = lts[1] - lts[2];
        }
        else {
            ltDate = vThreadItem.getDate();
            ltConnectTime = 0;
        }
        this.ltDate = ltDate;
        this.ntConnectTime = (int)ltConnectTime;

        String sName2;
        // On JBBS the name is trimmed with trimLastLFSP and each '&' becomes "&amp" before the
        // charset round trip.
        if (bJBBS) {
          sName2 = V2CMiscUtil.trimLastLFSP(sName);
          if (sName2.indexOf('&') >= 0)
            sName2 = V2CMiscUtil.replaceAll(sName2, "&", "&amp");
        }
        else {
          sName2 = sName;
        }
        if (sName2.length() > 0) {
            sName2 = toDatForm1(sName2, sCharset);
        }
        {
            int nota;
            nota = sName2.indexOf('#');
            String sTrip = null;
            // "name#key" is turned into a trip code
            if (nota >= 0 && nota < sName2.length() - 1) {
                sTrip = V2CTrip.calc(sName2.substring(nota + 1), vBoardItem);
                if (sTrip != null) {
                    sTrip = '\u25c6' + sTrip;
                    sName2 = sName2.substring(0, nota);
                }
            }
            this.sTrip = sTrip;

            // An empty name takes the board's no-name setting when it is non-null, unescaped; a
            // nonempty name is escaped by toDatForm2.
            if (sName2.length() == 0) {
                String sNoName = vBoardItem.getSettingNoName();
                if (sNoName != null) sName2 = sNoName;
            }
            else {
                sName2 = toDatForm2(sName2);
            }
            if (b2ch && (sName2.indexOf('&') >= 0)) {
                sName2 = V2CMiscUtil.replaceAll(sName2, "&r", "");
            }
            // Filled diamonds and stars typed in the name become hollow ones, so only the computed
            // trip, kept apart in sTrip, carries the filled diamond.
            if (sName2.indexOf((char)0x25c6) >= 0) {
                sName2 = V2CMiscUtil.replaceAll(sName2, "\u25c6", "\u25c7");
            }
            if (sName2.indexOf((char)0x2605) >= 0) {
                sName2 = V2CMiscUtil.replaceAll(sName2, "\u2605", "\u2606");
            }
            // On the operate board the first occurrence of a fixed word is removed unless the
            // character before it lies in 0xff66–0xff9f; a name that is just that word becomes
            // empty.
            if (bOperate) {
                String s = "tasukeruyo";
                int nidx = sName2.indexOf(s);
                if (nidx >= 0) {
                    boolean bDelete = true;
                    if (nidx > 0) {
                        char ch = sName2.charAt(nidx - 1);
                        if (ch >= 0xff66 && ch <= 0xff9f) bDelete = false;
                    }
                    if (bDelete) {
                        if (sName2.length() > s.length())
                            sName2 = sName2.substring(0, nidx) + sName2.substring(nidx + s.length());
                        else
                            sName2 = "";
                    }
                }
            }
            if (sName2.indexOf("fusianasan") >= 0) {
                sName2 = V2CMiscUtil.replaceAll(sName2, "fusianasan", "");
            }
            if (b2ch && sName2.indexOf("\u5c71\u5d0e\u6e09") >= 0) {
                sName2 = V2CMiscUtil.replaceAll(sName2, "\u5c71\u5d0e\u6e09", "");
            }
            // The command and space removals here are also applied to the dat name in
            // calcMatchingScore, so both sides are compared in the same form.
            if (b2ch && sName2.indexOf('!') >= 0) {
                sName2 = sName2.replaceAll("!(?:kab-?|omikuji|dama)", "");
            }
            if (sName2.indexOf(' ') >= 0) {
                sName2 = sName2.replaceAll(" +", "");
            }
            this.sName = sName2;
        }

        if (bJBBS) {
          sMail = V2CMiscUtil.trimLastLFSP(sMail);
          if (sMail.indexOf('&') >= 0)
            sMail = V2CMiscUtil.replaceAll(sMail, "&", "&amp");
        }
        sMail = toDatForm2(toDatForm1(sMail, sCharset));
        {
            // Everything from the first '#' in the mail field on is dropped.
            int nidx = sMail.indexOf('#');
            if (nidx >= 0) sMail = sMail.substring(0, nidx);
            this.sMail = sMail;
        }

        // Self ID the board holds for the post date, in the form compared with getIDForDupCheck2.
        this.sID = V2CResItem.toIDForDupCheck2(vBoardItem.getSelfID(ltDate, bP2));

        if (b2ch) {
            sMessage = V2CWritePanel.trimLFSP(sMessage);
        }
        boolean bUNICODE = vBoardItem.checkBBSUNICODE();
        if (b2ch) {
            if (sMessage.indexOf('&') >= 0) {
                // escape '&' unless it starts a numeric character reference
                Pattern regex = Pattern.compile("#\\d+;");
                StringBuffer sb = new StringBuffer();
                int i;
                // Example on a non-UNICODE board: "a&b&#12;" becomes "a&amp;b&#12;". On a UNICODE
                // board every '&' gets "amp;".
                while ((i = sMessage.indexOf('&')) >= 0) {
                    // Copies up to and including the '&', then tests whether the rest begins with
                    // '#', digits and ';'.
                    sb.append(sMessage.substring(0, ++i));
                    sMessage = sMessage.substring(i);
                    if (bUNICODE || !regex.matcher(sMessage).lookingAt()) {
                        sb.append("amp;");
                    }
                }
                sb.append(sMessage);
                sMessage = sb.toString();
            }
        }
        else {
            if (bUNICODE) {
              sMessage = sMessage.replaceAll("&#\\d*;?", "\uff1f");
            }
        }
        if (b2ch) {
            sMessage = V2CMiscUtil.replaceAll(sMessage, "sssp:", "http:");
        }
        else if (bJBBS) {
            sMessage = V2CMiscUtil.trimLastLFSP(sMessage);
            // A leading JBBS font-color tag with a six-digit lowercase hex color is stripped.
            Matcher matcher = Pattern.compile("<jbbs fontcolor=\"#[\\da-f]{6,6}\">").matcher(sMessage);
            if (matcher.lookingAt()) {
                sMessage = sMessage.substring(matcher.end());
            }
        }
        sMessage = toDatForm2(toDatForm1(sMessage, sCharset));
        if (sMessage.indexOf('\t') >= 0) {
            sMessage = V2CMiscUtil.replaceAll(sMessage, "\t", "");
        }
        this.sMessage = sMessage;
        this.sMessage2 = sMessage.replaceAll("[ \n]+", "");

        // Uses the connect time passed in, not the field set from the write times; negatives count
        // as 0. E.g. 2000 without bShortSpan gives (2000+60000)×1.5 = 93000, so nTimeSpan2 is
        // 186000 and fDTSlope is 10/93000.
        int nPosTimeSpan = Math.max(ntConnectTime, 0);
        nPosTimeSpan += bShortSpan ? 1000 : 60000;
        nPosTimeSpan = (int)(1.5 * nPosTimeSpan);
        this.nTimeSpan = nPosTimeSpan;
        this.nTimeSpan2 = nTimeSpan * 2;
        this.fDTSlope = 10.0f / nTimeSpan;
    }

    /**
     * Pre-decrement: true while lookups remain, so a count of 1 gives false on the first call.
     */
    boolean checkCheckCount() {
        return --nCheckCount > 0;
    }

    /**
     * Scores one dat line against the stored post, 0 meaning rejected; e.g. an exact message (100)
     * with equal name (10), equal mail (10) and a time inside nTimeSpan (10) scores 130.
     */
    int calcMatchingScore(V2CResItem vResItem, String sDatLine) {
        if (sDatLine == null) return 0;

        boolean bTwoByteFn = (nDatFieldOffset == 0);
        int nTimeSpan = this.nTimeSpan;
        int nTimeSpan2 = this.nTimeSpan2;

        int nDateTimeDiff = 0;
        // With a known date, a res more than 2×nTimeSpan2 away is rejected at once; with no date
        // the difference stays 0 and earns the middle 10 points.
        if (this.ltDate > 0) {
            long ltDate2 = vResItem.getTime();
            nDateTimeDiff = (int)(ltDate2 - this.ltDate);

            if (nDateTimeDiff < -nTimeSpan2 * 2 || nDateTimeDiff > nTimeSpan2 * 2) return 0;
        }

        int nc;

        ArrayList vList;
        {
            vList = new ArrayList();
            int start = 0;
            int nidx;
            int len = sDatLine.length();
            // split the dat line on "<>", dropping one surrounding space
            while ((nidx = sDatLine.indexOf("<>", start)) >= 0) {
                int end = nidx + 2;
                if ((nidx > start) && (sDatLine.charAt(nidx - 1) == ' '))
                  nidx--;
                String sSplitted = sDatLine.substring(start, nidx);
                sSplitted = new String(sSplitted);
                vList.add(sSplitted);
                // A line ending in "<>" stops here, and text after the last "<>" never becomes a
                // field.
                if (end >= len) break;
                start = end;
                if (sDatLine.charAt(start) == ' ')
                  ++start;
            }
            // E.g. "n<>m<>d<>msg<>title" yields n, m, d and msg, with the title dropped, which
            // fits the 4-field layout.
            nc = bTwoByteFn ? 4 : 6;
            if (vList.size() != nc) return 0;
        }
          
        int nMatchingScore = 0;
        String sDatName = (String)vList.get(bTwoByteFn ? 0 : 1);
        String sDatMail = (String)vList.get(bTwoByteFn ? 1 : 2);
        String sDatMessage = (String)vList.get(bTwoByteFn ? 3 : 4);

        // On 2ch the message is cut at the first "<hr>", together with one space before it.
        if (b2ch) {
          int szcut = sDatMessage.indexOf(" <hr>");
          if (szcut >= 0) {
              sDatMessage = sDatMessage.substring(0, szcut);
          } else {
              szcut = sDatMessage.indexOf("<hr>");
              if (szcut >= 0) {
                  sDatMessage = sDatMessage.substring(0, szcut);
              }
          }
        }
        // Each <br> becomes a newline, with one optional space on each side except on JBBS; then
        // every remaining tag is removed.
        if (sDatMessage.indexOf('<') >= 0) {
          sDatMessage = bJBBS ?
              sDatMessage.replaceAll("(?i)<br>", "\n")
              : sDatMessage.replaceAll("(?i) ?<br> ?", "\n");
          sDatMessage = sDatMessage.replaceAll("<[^>]+>", "");
        }
        if (b2ch) {
          // On 2ch a leading icon-image URL line is removed.
          Matcher matcher = Pattern.compile("sssp://img.2ch.net/ico/[\\w-]+\\.(?:gif|jpg|png)\\n").matcher(sDatMessage);
          if (matcher.lookingAt()) {
              sDatMessage = sDatMessage.substring(matcher.end());
          }
        }

        // An exact match earns 100; otherwise the whitespace-free forms must agree, directly or
        // after escaping quotes, for 50, or the line is rejected. When sMessage2 is empty, a
        // mismatch neither scores nor rejects.
        if (sDatMessage.equals(sMessage)) {
            nMatchingScore += 100;
        } else if (sMessage2.length() > 0) {
          sDatMessage = sDatMessage.replaceAll("[ \n]+", "");
          if (sDatMessage.equals(sMessage2)) {
              nMatchingScore += 50;
          } else if (sDatMessage.replaceAll("\"", "&quot;").equals(sMessage2)) {
              nMatchingScore += 50;
          } else {
              return 0;
          }
        }
        // A trip found in the dat name earns 50; a missing trip rejects the line unless the board
        // is a NEWS board and bMaru is false.
        if (sTrip != null) {
          if (bMachi) {
              // On Machi the diamond is moved after the closing bold tag, so the trip text is
              // contiguous.
              sDatName = V2CMiscUtil.replaceFirst(sDatName, "\u25c6</b>", "</b>\u25c6");
          }
          if (sDatName.indexOf(sTrip) >= 0) {
              nMatchingScore += 50;
          } else if (bMaru || !vBoardItem.isNEWS()) {
              return 0;
          }
        }
        if (b2ch) {
          sDatName = sDatName.replaceAll("!(?:kab-?|omikuji|dama)", "");
        }
        if (sDatName.indexOf('<') >= 0) {
          // Bold close/open pairs and the text between them are removed, then the spaces, to match
          // the normalized sName.
          sDatName = sDatName.replaceAll("(?i)</b>[^>]*<b>", "");
        }
        if (sDatName.indexOf(' ') >= 0)
          sDatName = sDatName.replaceAll(" +", "");
        if (sDatName.equals(sName))
            nMatchingScore += 10;
        if (sDatMail.equals(sMail))
            nMatchingScore += 10;
        // Inside ±nTimeSpan the time term is 10, falling linearly to 0 at ±nTimeSpan2; e.g. with
        // nTimeSpan 93000, a difference of 139500 gives 20 − 15 = 5.
        if (nDateTimeDiff >= -nTimeSpan2 && nDateTimeDiff <= nTimeSpan2) {
            if (nDateTimeDiff < -nTimeSpan) nMatchingScore += 20 + (int)(fDTSlope * nDateTimeDiff);
            else if (nDateTimeDiff < nTimeSpan) nMatchingScore += 10;
            else nMatchingScore += 20 - (int)(fDTSlope * nDateTimeDiff);
        }
        // The ID is compared only when a self ID was known when the entry was built.
        if ((sID != null) && sID.equals(vResItem.getIDForDupCheck2())) {
            nMatchingScore += 10;
        }

        return nMatchingScore;
    }

    /**
     * Passes the matched line, normalized name, board and bP2 to V2CNinjaUtil.checkMyPost.
     */
    void checkNinjaLevel(String sDatLine) {
        V2CNinjaUtil.checkMyPost(sDatLine, sName, vBoardItem, bP2);
    }

    /**
     * Pairs a parsed res with its raw dat line; built by addCandidate and read by guessPostedRes.
     */
    private static class Candidate {
        final V2CResItem vResItem;
        final String sDatLine;

        Candidate(V2CResItem vResItem, String sDatLine) {
            this.vResItem = vResItem;
            this.sDatLine = sDatLine;
        }
    }
}
