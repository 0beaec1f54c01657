/*
 * Keeps the tweets of one Twitter thread in the inherited item array vlResItem and mirrors them in
 * a binary log file for that thread. The thread can be a home timeline, favorites, a user
 * timeline, direct messages, mentions, a list or a search. checkLocalFile picks the log from the
 * packed thread configuration, and parseLocalDat rebuilds the items from the log's frames; each
 * frame holds a version pair, a length, flags, an ID and the tweet's JSON. updateThread runs
 * doUpdateThread on a worker thread, which pages through the REST API, drops tweets already
 * cached, and either appends new frames or rewrites the log to add older tweets. vFileOpLock
 * guards all file access, and because every item stores its frame's file offset, any code that
 * rewrites or truncates the log must shift or reset those offsets.
 */
package org.welrazo.v2c;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class V2CTwitterThreadRes extends V2CThreadRes implements V2CTwitterConstants {
    /**
     * Key added to the saved search-result map, holding the time of the last search in seconds;
     * doUpdateThread reads it to choose between a full and a reduced result count.
     */
    private static final String sLastSearchTime = "LastSearchTime";
    /**
     * Version byte of the four-byte log header, which is this byte, its bitwise complement and two
     * zero bytes; getPreviousTweets refuses logs whose parsed header version is higher.
     */
    private static final byte bFileVersion = 1;
    /**
     * Version byte that opens each tweet frame. It is followed by its complement, a two-byte
     * big-endian body length, a flag byte, a reserved zero byte, the eight-byte tweet ID and the
     * JSON text; the length covers everything after the length field, so it is the JSON size plus
     * 10.
     */
    private static final byte bTweetVersion = 1;
    private static final int FILE_HEADER_SIZE = 4;
    /**
     * Bits of a frame's flag byte: favorited; FLAG_TWITTERUID, written on search frames, whose
     * absence makes search logs restore items with setOldSearchUID; and deleted, which makes
     * readers skip the frame.
     */
    private static final int FLAG_FAVORITED = 1;
    private static final int FLAG_TWITTERUID = 64;
    private static final int FLAG_DELETE = 128;
    /**
     * Rate-limit values read from the response headers when a request ran without a signing user.
     * They are static, so all instances share them; updateThread resets them before each fetch,
     * and createStatusMessage shows them when vLastAuthUser is null.
     */
    static int nRateLimitRemaining, nRLLimit;
    static long ltRateLimitReset, ltServerDate;
    /**
     * Registered user found in checkLocalFile for the configured ID, possibly null; it is used for
     * NG matching and for the DM on/off check.
     */
    V2CTwitterUser vOwnerUser;
    V2CNGTwitterUserSet vNGTwitterUserSet;
    V2CNGTwitterClientSet vNGTwitterClientSet;
    /**
     * One-character thread type from the 'T' entry of the packed configuration; it selects the log
     * file, the API endpoint and the request parameters.
     */
    char cType;
    /**
     * Read buffer for parsing the log. restoreTweetItemFromBytes replaces it with one twice the
     * size when no frame could be consumed, so callers must re-read the field after each call.
     */
    byte[] blLocalBuf = new byte[8192];
    /**
     * Binary log of this thread, or null when the type has none or no user could be resolved; it
     * is set and used under vFileOpLock.
     */
    File fLocalJSON;
    /**
     * nExistingFileVersion is the header version of the last parsed log; iTweetType is passed to
     * createTweetItem and is 2 for DM logs and 3 for search logs; nLastGetTweets counts the tweets
     * collected by the last fetch and sizes the next search.
     */
    int nExistingFileVersion, iTweetType, nLastGetTweets;
    V2CTweetFilter vTweetFilter;
    /**
     * Set once the log has been compacted to start at the first loaded tweet, or when the panel
     * was empty before a fetch, so that compaction after a fetch runs at most once per instance.
     */
    boolean bFileTruncated;
    /**
     * Serializes every read, rewrite and append of fLocalJSON, as well as the assignment of
     * fLocalJSON itself.
     */
    final Object vFileOpLock = new Object();

    /**
     * bUserStream records whether streaming is on for a 'T' thread; bUserStreamRequest is cleared
     * whenever streaming is switched off or given up.
     */
    private boolean bUserStream;
    private boolean bUserStreamRequest;
    private V2CTwitterUserStream vTwitterUserStream;

    /**
     * User whose credentials went into the last request, or null; createStatusMessage asks it for
     * the rate limits of this thread's endpoint.
     */
    V2CTwitterUser vLastAuthUser;

    /**
     * Ring buffer of 64 tweet IDs already shown in tray notices, shared by all instances and
     * created on first use; iNotifiesIDIndex is the next slot to overwrite.
     */
    private static long[] vNotifiedIDs;
    private static int iNotifiesIDIndex;

    /**
     * Tweet ID of a decoded JSON object, or 0 when it is not a map or has no numeric "id".
     */
    static long getIDFromMap(Object jsonValue) {
        return getLongFromMap(jsonValue, "id");
    }

    /**
     * These getters tolerate decoded JSON of any shape: a non-map argument or a value of the wrong
     * type yields 0, null or false instead of an exception. Any Number is accepted, so a value
     * decoded as a double is truncated to a long.
     */
    static long getLongFromMap(Object jsonValue, String key) {
        if (! (jsonValue instanceof Map)) return 0;
        Object value = ((Map)jsonValue).get(key);
        if (! (value instanceof Number)) return 0;
        return ((Number)value).longValue();
    }

    static String getStringFromMap(Object jsonValue, String key) {
        if (! (jsonValue instanceof Map)) return null;
        Object value = ((Map)jsonValue).get(key);
        if (! (value instanceof String)) return null;
        return (String)value;
    }

    static boolean getBooleanFromMap(Object jsonValue, String key) {
        if (! (jsonValue instanceof Map)) return false;
        Object value = ((Map)jsonValue).get(key);
        if (! (value instanceof Boolean)) return false;
        return ((Boolean)value).booleanValue();
    }

    static Map getMapFromMap(Object jsonValue, String key) {
        if (! (jsonValue instanceof Map)) return null;
        Object value = ((Map)jsonValue).get(key);
        if (! (value instanceof Map)) return null;
        return (Map)value;
    }

    static List getArrayFromMap(Object jsonValue, String key) {
        if (! (jsonValue instanceof Map)) return null;
        Object value = ((Map)jsonValue).get(key);
        if (! (value instanceof List)) return null;
        return (List)value;
    }

    /**
     * Constructor without a panel: only the log location is resolved, and the NG sets and tweet
     * filter stay unset.
     */
    public V2CTwitterThreadRes(V2CThreadItem itm) {
        super(itm);
        checkLocalFile(itm);
    }

    /**
     * Panel constructor. It takes the NG word matrix, the highlight set, the NG user and client
     * sets and the tweet filter from the panel before resolving the log, because parsing and
     * fetching apply all of them to each tweet.
     */
    public V2CTwitterThreadRes(V2CThreadPanel pnl) {
        super(pnl);
        loadReplaceStrTxt();
        vNGWordMatrix = pnl.getNGWordMatrix();
        vKeywordHighlightSet = pnl.getKeywordHighlightSet();
        vNGTwitterUserSet = pnl.getNGTwitterUserSet();
        vNGTwitterClientSet = pnl.getNGTwitterClientSet();
        vTweetFilter = pnl.vTweetFilter;
        checkLocalFile(pnl.getThreadItem());
    }

    boolean isTwitter() {
        return true;
    }

    /**
     * Detaching from the panel disconnects the stream and clears both stream flags.
     */
    void threadPanelDetouched() {
        stopUserStream(true);
    }

    /**
     * Only home timelines ('T') own a user stream. Disabling first clears the request flag; if the
     * state already matches, nothing else happens. Otherwise any running stream is disconnected
     * and, when enabling, a new one is started for the thread's user.
     */
    void checkStream(boolean bEnable) {
        if (cType == 'T') {
            if (!bEnable)
                bUserStreamRequest = false;
            if (bEnable == bUserStream) return;
            bUserStream = bEnable;
            stopUserStream(false);
            if (!bEnable) return;
            vTwitterUserStream = V2CTwitterUserStream.start(V2CTwitterBBS.
                                                         getUser(vtiThreadItem));
        } else if (cType == 'C') {
        }
    }

    /**
     * The field is cleared before disconnect, so a concurrent reader sees null rather than a
     * stream being torn down.
     */
    void stopUserStream(boolean bGiveUpRequest) {
        V2CTwitterUserStream vUserStream = vTwitterUserStream;
        if (vUserStream != null) {
            vTwitterUserStream = null;
            vUserStream.disconnect();
        }
        if (bGiveUpRequest)
            bUserStreamRequest = bUserStream = false;
    }

    /**
     * Pauses or resumes the stream that feeds this account: a 'T' thread uses its own, and any
     * other type borrows the stream of the same user's 'T' panel. The stream is returned only when
     * its pause call reports success, otherwise null.
     */
    V2CTwitterUserStream requestPauseUserStream(boolean bPause) {
        V2CTwitterUserStream vUserStream = null;
        if (cType == 'T')
            vUserStream = vTwitterUserStream;
        else {
            V2CThreadPanel pnlTL = V2CTwitterBBS.getThreadPanelOfType(
                                        V2CTwitterBBS.getUser(vtiThreadItem),
                                        'T');
            if (pnlTL != null)
                vUserStream = ((V2CTwitterThreadRes)
                                    pnlTL.getThreadRes()).vTwitterUserStream;
        }
        if (vUserStream == null) return null;
        return vUserStream.pause(bPause) ? vUserStream : null;
    }

    /**
     * Reads the 'T' type and the 'I' user ID from the packed "Thread.TwitterConf:" property and
     * picks the log file. Most types need a user; for 'U' without one, the path comes from
     * V2CTwitterBBS.getUserFile with the bare ID. An early return keeps the previous fLocalJSON,
     * and a return after the type is read also leaves cType updated.
     */
    void checkLocalFile(V2CThreadItem thi) {
        synchronized (vFileOpLock) {
            V2CTwitterBBS.checkListFolder();
            V2CPackedPropValue ppv = thi.getProperty().
                getPackedValue("Thread.TwitterConf:");
            if (ppv == null) return;
            String sType = ppv.getString('T');
            if (sType == null || sType.length() != 1) return;
            long nUserIDForConnection = ppv.getLong('I');
            V2CTwitterUser usr = V2CTwitterUser.getUser(nUserIDForConnection);
            vOwnerUser = usr;
            // vOwnerUser keeps the registered user, possibly null; only the local variable falls
            // back to a new V2CTwitterUser so that per-user file paths can still be built.
            if (usr == null && nUserIDForConnection > 0)
                usr = new V2CTwitterUser(nUserIDForConnection);
            boolean bUser = (usr != null && usr.isOK());
            File f = null;
            char type = sType.charAt(0);
            cType = type;
            if (type == 'T') {
                if (usr == null) return;
                f = usr.getUserFile("home_timeline.bin");
            } else if (type == 'F') {
                if (usr == null) return;
                f = usr.getUserFile("favorites.bin");
            } else if (type == 'R') {
                if (usr == null) return;
                f = usr.getUserFile("retweeted_by_me.bin");
            } else if (type == 'U') {
                if (usr != null) {
                    f = usr.getUserFile("user_timeline.bin");
                }
                else {
                    f = V2CTwitterBBS.getUserFile(nUserIDForConnection,
                                                 "user_timeline.bin");
                }
            } else if (type == 'D') {
                iTweetType = 2;
                if (usr == null) return;
                f = usr.getUserFile("direct_messages.bin");
            } else if (type == 'M') {
                if (usr == null) return;
                f = usr.getUserFile("mentions.bin");
            } else if (type == 'L') {
                // Own lists are logged under lists/<list ID>/statuses.bin of the user.
                V2CTwitterListItem li = V2CTwitterListItem.createItem(ppv);
                if (li == null) return;
                if (!li.bOwnList || li.nListID <= 0) return;
                File dirLists = usr.getUserFile("lists"),
                    dir = new File(dirLists, String.valueOf(li.nListID));
                f = new File(dir, "statuses.bin");
            } else if (type == 'K') {
                // Lists owned by others go under sublists/<owner ID>/<list ID>/statuses.bin; own
                // lists are refused here.
                V2CTwitterListItem li = V2CTwitterListItem.createItem(ppv);
                if (li == null) return;
                if (li.bOwnList) return;
                File dirSubLists = usr.getUserFile("sublists"),
                    dirOwner = new File(dirSubLists,
                                        String.valueOf(li.nListOwnerID)),
                    dir = new File(dirOwner, String.valueOf(li.nListID));
                f = new File(dir, "statuses.bin");
            } else if (type == 'S') {
                // Search logs are named after the thread key inside the shared search folder,
                // without any user.
                iTweetType = 3;
                String sThKey = thi.getThreadKey();
                if (sThKey == null) return;
                f = new File(V2CTwitterBBS.fLocalSearchRoot,
                             new StringBuffer(sThKey).append(".bin").
                             toString());
            } else if (type == 'C') {
                // 'C' threads pass the key check but get a null file, so nothing is logged for
                // them.
                String sName = thi.getThreadKey();
                if (sName == null) return;
            } else {
                return;
            }
            fLocalJSON = f;
        } //synchronized
    }

    /**
     * Removes the log file and the properties that describe it: the load position, the truncated
     * count and, for searches, the saved result metadata. The next parse then starts empty, and
     * the next search is a full one.
     */
    void deleteLog() {
        synchronized (vFileOpLock) {
            File f = fLocalJSON;
            if (f != null)
                f.delete();
            V2CThreadItem thi = vtiThreadItem;
            V2CProperty props = thi.getProperty();
            props.remove("Twitter.CacheLoadPos:");
            props.remove("Twitter.TruncatedTweetCount:");
            if (cType == 'S') {
                props.remove("Twitter.SearchResult:");
            }
        }
    }

    /**
     * True only for a DM thread whose owner exists and has DMs turned off; updateThread then does
     * nothing.
     */
    boolean shouldSkipDM() {
        if (cType != 'D') return false;
        V2CTwitterUser usr = vOwnerUser;
        return (usr != null && !usr.getUseDM());
    }

    /**
     * Rebuilds the item list from the log. With bCleared the current count becomes the base of the
     * new-tweet threshold; otherwise the thread item's recorded count and threshold are used.
     * Parsing starts at the stored "Twitter.CacheLoadPos:" offset when it lies inside the file, so
     * only the latest tweets are loaded. Returns false for hidden threads, stalled skips and I/O
     * errors.
     */
    boolean parseLocalDat(boolean bReflectTLmodification, boolean bCleared) {
        V2CThreadItem thi = vtiThreadItem;
        // Hidden threads are filled only through insertTweetToHiddenThread and have no log to
        // parse.
        if (V2CTwitterBBS.hasHiddenDatName(thi)) return false;
        int nRes;
        if (bCleared) {
            nRes = getNRes();
            resetState(true);
            nNewResTh0 = nRes;
        } else {
            nRes = thi.getNResGet();
            resetState(false);
            nNewResTh0 = thi.getNewThreshold();
        }

        synchronized (vFileOpLock) {
            File f = fLocalJSON;
            int nFP;
            if (f != null) {
                V2CProperty props = thi.getProperty();
                int nTweetLimit = V2CTwitterBBS.nDefLoadCachedTweetCount;
                if (nTweetLimit > 0) {
                    BufferedInputStream bis =
                        V2CLocalFileHandler.getBufferedInputStream(f);
                    if (bis != null) {
                        try {
                            int b1 = bis.read(), b2 = bis.read();
                            // The first byte must equal bFileVersion and the second its
                            // complement; version 1, for example, is stored as 0x01, 0xFE. With
                            // any other header the list stays empty, without an error.
                            if ((byte)b1 == bFileVersion &&
                                bFileVersion == ~((byte)b2)) {
                                // Skips the two reserved header bytes.
                                bis.read();
                                bis.read();
                                nExistingFileVersion = (byte)b1;
                                int nFPBase = 4;
                                int nCacheLoadPos = props.
                                                getInt("Twitter.CacheLoadPos:");
                                // The saved offset is used only when it lies past the header and
                                // before the end of the file. skip may advance less than asked, so
                                // it loops, and a skip that makes no progress aborts the load.
                                if (nCacheLoadPos > nFPBase &&
                                    nCacheLoadPos < f.length()) {
                                    nFP = nFPBase;
                                    while (nFP < nCacheLoadPos) {
                                        int nSkipped = (int)bis.skip(nCacheLoadPos -
                                                                     nFP);
                                        if (nSkipped <= 0) return false;
                                        nFP += nSkipped;
                                    }
                                    nFP = nCacheLoadPos;
                                } else nFP = nFPBase;
                                // nFP is the file offset of blLocalBuf[0] and nFilled the number
                                // of valid bytes in it; after each parse the consumed bytes are
                                // added to nFP. Example: 8192 bytes read at nFP 4, with 8000 of
                                // them consumed, leave 192 bytes and nFP 8004.
                                int nFilled = 0, nFPUpd = nFP, nRead;
                                // The field is read again on each pass because the parser may have
                                // swapped in a larger buffer.
                                while ( (nRead = bis.read(blLocalBuf, nFilled,
                                                         blLocalBuf.length -
                                                         nFilled)) >= 0) {
                                    nFPUpd += nRead;
                                    if (nRead > 0) {
                                        nFilled += nRead;
                                        int nPrevFilled = nFilled;
                                        nFilled = restoreTweetItemFromBytes(
                                            blLocalBuf, nFilled, nFP, false);
                                        nFP += nPrevFilled - nFilled;
                                    }
                                } //while
                                // At end of file the leftover bytes are parsed once more with bEOF
                                // set, which lets the last frame pass without a following frame
                                // header.
                                if (nFilled > 0)
                                    restoreTweetItemFromBytes(blLocalBuf,
                                        nFilled, nFP, true);
                            } //if
                        } catch (IOException ioe) {
                            System.out.println(ioe.getMessage());
                            return false;
                        } finally {
                            V2CLocalFileHandler.closeInputStream(bis);
                        }
                    } else {
                        // Without a readable stream the log and its properties are discarded.
                        deleteLog();
                    } //if-else
                } //if
            }
        } //synchronized
        // If fewer tweets came from the log than the thread item recorded, because of the load
        // position, the threshold drops by the difference and the recorded count is corrected.
        // Example: 120 recorded, 100 loaded, threshold 110 becomes 90.
        nResLocal0 = nRes0;
        if (!bCleared && nRes0 < nRes) {
            nNewResTh0 -= (nRes - nRes0);
            thi.setNResGet(nRes0);
        }
        updateState(bReflectTLmodification ? 2 : 4, true);
        V2CTweetContributors.checkName(thi);
        return true;
    }

    /**
     * Parses every whole frame in bl[0..nFilled), adds an item for each valid one, moves the
     * unparsed tail to the front and returns its length. A bad header is resynchronized by
     * scanning for the next version/complement pair, while deleted frames and JSON that fails to
     * parse or is not an object are skipped. nHeadPosInFile is the file offset of bl[0], so each
     * item records where its frame starts.
     */
    int restoreTweetItemFromBytes(byte[] bl, int nFilled, int nHeadPosInFile,
                                  boolean bEOF) {
        boolean bForLogSearch = this.bForLogSearch;
        V2CTweetFilter vF = vTweetFilter;
        V2CResItem[] vlRes = vlResItem;
        int nPos = 0, nBodyPos;
        // At least 15 bytes must remain: 14 for the header, flags, reserved byte and ID, plus one
        // JSON byte.
        while (nPos + 14 < nFilled) {
            int nHeadPos = nPos, b1 = bl[nPos++], b2 = bl[nPos++];
            if (b1 <= 0 || b1 != ~((byte)b2)) {
                System.out.println(new StringBuffer("Tweet format error : ").
                                   append(Integer.toHexString(b1)).
                                   append(",").
                                   append(Integer.toHexString(b2)).toString());
                nPos = findNextTweet(bl, nHeadPos + 1, nFilled);
                continue;
            }
            if ( (byte)b1 != bTweetVersion) {
                System.out.println("Tweet version error !");
                nPos = findNextTweet(bl, nHeadPos + 1, nFilled);
                continue;
            }
            int nLength = ( (int) (bl[nPos++] & 0xff) << 8) |
                ( (int) (bl[nPos++] & 0xff));
            // A body of 8 bytes or fewer cannot hold flags, the reserved byte and the ID, so the
            // whole buffer is treated as consumed.
            if (nLength <= 8) {
                System.out.println(new StringBuffer("Tweet offset error : ").
                                   append(nLength).
                                   toString());
                nPos = nFilled;
                break;
            }
            boolean bNeedCheckNextHead = true;
            // the header of the next frame must be in the buffer too, unless at EOF
            if (nPos + nLength + 1 >= nFilled) {
                if (bEOF) {
                    if (nPos + nLength > nFilled) {
                        nPos = nHeadPos;
                        break;
                    }
                    bNeedCheckNextHead = false;
                } else {
                    nPos = nHeadPos;
                    break;
                }
            }
            nBodyPos = nPos;
            nPos += nLength;
            // The next frame must start right after this body with a valid version pair; otherwise
            // the length is treated as corrupt and scanning resumes one byte after this header.
            if (bNeedCheckNextHead) {
                int b3 = bl[nPos], b4 = bl[nPos + 1];
                if (b3 <= 0 || b3 != ~((byte) b4)) {
                    System.out.println("Next frame error !");
                    nPos = findNextTweet(bl, nHeadPos + 1, nFilled);
                    continue;
                }
            }

            // Deleted frames still take space in the file but produce no item.
            byte nFlags = bl[nBodyPos++];
            if ( (nFlags & FLAG_DELETE) != 0) continue;
            nBodyPos++; //reserved byte
            // Big-endian 64-bit read. The sign extension of the first byte does no harm, because
            // the shift by 56 keeps only its low eight bits.
            long nTweetID = ( (long) bl[nBodyPos + 0]) << 56 |
                ( (long) (bl[nBodyPos + 1] & 0xff)) << 48 |
                ( (long) (bl[nBodyPos + 2] & 0xff)) << 40 |
                ( (long) (bl[nBodyPos + 3] & 0xff)) << 32 |
                ( (long) (bl[nBodyPos + 4] & 0xff)) << 24 |
                ( (long) (bl[nBodyPos + 5] & 0xff)) << 16 |
                ( (long) (bl[nBodyPos + 6] & 0xff)) << 8 |
                ( (long) (bl[nBodyPos + 7] & 0xff));
            nBodyPos += 8;

            Object json;
            try {
                json = V2CJSONUtil.parse(bl, nBodyPos, nPos);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                System.out.println(new String(bl, nBodyPos, nPos -
                                              nBodyPos));
                continue;
            }
            if (! (json instanceof Map)) continue;
            // The item is created for index nRes0, and its getResIndex is compared with nRes0. A
            // higher index is preceded by null slots, while a lower one is not added but still
            // goes through the filter.
            V2CTweetItem twitem = V2CTweetItem.createTweetItem(nRes0, (Map) json, this,
                iTweetType, nHeadPosInFile + nHeadPos, false,
                hmName);
            twitem.setFavorited( (nFlags & FLAG_FAVORITED) != 0);
            if (cType == 'S' && (nFlags & FLAG_TWITTERUID) == 0) {
                twitem.setOldSearchUID();
            }
            int nResIndex = twitem.getResIndex();
            if (nResIndex >= nRes0) {
                if (nRes0 < nResIndex) {
                    for (int i = nRes0; i < nResIndex; i++) {
                        addResItem(null);
                    }
                }
                addResItem(twitem);
                if (!bForLogSearch) {
                    twitem.findNGWords(vNGWordMatrix, vKeywordHighlightSet,
                                       vNGTwitterUserSet, vNGTwitterClientSet,
                                       vOwnerUser);
                }
                nRes0 = nResIndex + 1;
            }
            if (!bForLogSearch) {
                vF.applyFilter(twitem);
            }
        }
        // When nothing was consumed from a non-empty buffer, blLocalBuf is doubled and its data
        // copied over, so that the caller reads into the free part next. Example: a 10000-byte
        // frame in the 8192-byte buffer makes it 16384 bytes.
        if (nPos == 0 && nFilled > 0) {
            if (bl == blLocalBuf) {
                byte[] blNew = new byte[bl.length << 1];
                System.arraycopy(bl, 0, blNew, 0, nFilled);
                blLocalBuf = blNew;
            } else {
                // A buffer other than blLocalBuf ends the application.
                System.out.println("!! bl!=blLocalBuf && bl!=cBufUpd !!");
                V2CApp.errorExit("!! bl!=blLocalBuf && bl!=cBufUpd !!");
            }
        } else if (nPos < nFilled) {
            // The partial frame at the end moves to the front, so the next read appends after it.
            System.arraycopy(bl, nPos, bl, 0, nFilled - nPos);
        }
        return nFilled - nPos;
    }

    /**
     * Returns the index of the first byte of the next pair, from nPos on, where a positive byte is
     * followed by its complement; returns nFilled when there is no such pair.
     */
    private int findNextTweet(byte[] bl, int nPos, int nFilled) {
        int b1 = bl[nPos++], b2;
        for (int i = nPos; i < nFilled; i++) {
            b2 = bl[i];
            if (b1 > 0 && b1 == ~((byte)b2))
                return i - 1;
            b1 = b2;
        } //for
        return nFilled;
    }

    /**
     * Full reload: nPreviousPages -1 becomes a delete-log request in updateThread, so the log is
     * discarded and the timeline is fetched anew.
     */
    void getThread() {
        updateThread(null, true, -1, -1,
                     0);
    }

    /**
     * Fetches tweets following the given item, up to nPreviousPages pages; does nothing when the
     * item is no longer in its recorded slot.
     */
    void getThreadFrom(V2CTweetItem twitem, int nPreviousPages) {
        int nIndex = twitem.getResIndex();
        if (getTweetItem(nIndex) != twitem) return;
        updateThread(null, true, 0, nIndex, nPreviousPages);
    }

    /**
     * Fetches 1 to 20 pages of older tweets, with the count passed through
     * V2CMiscUtil.restrictRange; refused when the parsed log has a newer file version.
     */
    void getPreviousTweets(int nPreviousPages) {
        if (nExistingFileVersion > bFileVersion) return;
        updateThread(null, true, V2CMiscUtil.restrictRange(1, nPreviousPages,
            20), -1, 0);
    }

    /**
     * Normal update, with no previous pages and no start index.
     */
    void updateThread(Thread thLocal, boolean bManualGet) {
        updateThread(thLocal, bManualGet, 0, -1, 0);
    }

    /**
     * Runs one fetch on a new worker thread and blocks until it ends. nPreviousPages < 0 asks for
     * the log to be deleted before fetching; favorites and retweets turn a normal update into such
     * a request and refuse previous pages. Without a local thread, the log is parsed first when
     * nState is below 2, and the counters that mark new tweets are saved. Interrupting the caller
     * interrupts the worker.
     */
    private void updateThread(Thread thLocal, boolean bManualGet,
                              int nPreviousPages, int iGetFromIndex,
                              int nGetFromPages) {
        V2CThreadItem thi = vtiThreadItem;
        if (V2CTwitterBBS.hasHiddenDatName(thi)) return;
        if (nPreviousPages >= 0 &&
            (V2CTwitterBBS.isFavoriteThread(vtiThreadItem) ||
             V2CTwitterBBS.isRetweetThread(vtiThreadItem))) {
            if (nPreviousPages <= 0) {
                nPreviousPages = -1;
            } else {
                return;
            }
        }
        if (shouldSkipDM()) return;

        thLocalThread = thLocal;
        // The delete request is kept in a field and carried out by doUpdateThread on the worker.
        boolean bDeleteLogRequest = nPreviousPages < 0;
        if (bDeleteLogRequest) nPreviousPages = 0;
        this.bDeleteLogRequest = bDeleteLogRequest;

        if (thLocal == null) {
            if (nState < 2)
                parseLocalDat(true);

            nNewResBeforeUpdate = (nRes - nNewResTh);
            nResLocal0 = nRes0;
            nNewResTh0 = nNewResTh;
            nResLastUpdated = nRes0;
        }

        // 1000 means no result yet; setUpdateThreadResult only maps the HTTP status while this
        // value is still set. The static rate-limit fields are cleared so that stale header values
        // are not shown.
        nRetCode = 1000;
        nHTTPResponseCode = -1;
        nRateLimitRemaining = -1;
        nRLLimit = 0;
        ltRateLimitReset = 0;
        ltServerDate = 0;
        boolean bInterrupted = false;
        UpdateThread reqTLthread = new UpdateThread(bManualGet,
            nPreviousPages, iGetFromIndex, nGetFromPages);
        Thread th = new Thread(reqTLthread);
        th.start();
        try {
            th.join();
        } catch (InterruptedException ie) {
            th.interrupt();
            V2CHttpUtil.threadInterrupted(th);
            bInterrupted = true;
        } finally {
            joinLocalThread();
            // The thread item counts as interrupted after an interruption or a failure code 7.
            thi.setInterrupted(bInterrupted || nRetCode == 7);
            thi.setUpdating(false);
        }

        // If the log was deleted in the meantime, the thread info is left as it is.
        if (bThreadLogDeleted) return;
        updateThreadInfo(true);
        V2CMemoryGauge.update();
    }

    private String getURLFromType() {
        return getURLFromType(cType);
    }

    /**
     * Maps the thread type to its REST endpoint under the API prefix, with 'L' and 'K' sharing the
     * list endpoint. Types without an entry give null, and doUpdateThread then returns false.
     */
    private static String getURLFromType(char cType) {
        String sAPIPrefix = V2CTwitterBBS.getAPIPrefix();
        if (cType == 'T') {
            return new StringBuffer(sAPIPrefix).append(
                "statuses/home_timeline.json").toString();
        } else if (cType == 'F') {
            return new StringBuffer(sAPIPrefix).append(
                "favorites/list.json").toString();
        } else if (cType == 'U') {
            return new StringBuffer(sAPIPrefix).append(
                "statuses/user_timeline.json").toString();
        } else if (cType == 'D') {
            return new StringBuffer(sAPIPrefix).append(
                "direct_messages.json").toString();
        } else if (cType == 'M') {
            return new StringBuffer(sAPIPrefix).append(
                "statuses/mentions_timeline.json").toString();
        } else if (cType == 'L' || cType == 'K') {
            return new StringBuffer(sAPIPrefix).append(
                "lists/statuses.json").toString();
        } else if (cType == 'S') {
            return new StringBuffer(sAPIPrefix).append(
                "search/tweets.json").toString();
        }

        return null;
    }

    /**
     * Fetch run on the worker thread. It builds the endpoint and parameters from the
     * configuration, takes max_id and since_id bounds from the cached items, and pages through the
     * API (twice for DMs: received, then sent). It then drops tweets already cached and either
     * rebuilds the log with older tweets or appends new frames and items. Returns false for
     * configuration problems, interruption, refused DM access or file failures, otherwise
     * setUpdateThreadResult's answer.
     */
    boolean doUpdateThread(int nPreviousPages, int iGetFromIndex,
                              int nGetFromPages) {
        boolean bPrevious = (nPreviousPages > 0);
        nRetCode = 1000;
        nHTTPResponseCode = -1;

        if (bPrevious && fLocalJSON == null)
            return false;

        // The deferred delete runs here, before any count is taken, so the fetch behaves like a
        // first load.
        if (bDeleteLogRequest) {
            bDeleteLogRequest = false;
            deleteLog();
            resetState(true);
        }

        V2CThreadItem thi = vtiThreadItem;
        V2CProperty props = thi.getProperty();
        V2CPackedPropValue ppv = props.getPackedValue("Thread.TwitterConf:");
        if (ppv == null) return false;
        String sType = ppv.getString('T');
        if (sType == null || sType.length() != 1) return false;
        long nUserIDTwitter = ppv.getLong('I');
        long nUserIDForConnection = 0;
        joinLocalThread();

        char type = sType.charAt(0);
        // A search thread must have been set up as a search log by checkLocalFile (iTweetType 3),
        // and the reverse; a mismatch means the type changed since then, so nothing is fetched.
        boolean bSearch = (type == 'S'),
            bLocalSearch = (iTweetType == 3);
        if (bSearch != bLocalSearch) return false;

        boolean bDM = (type == 'D'),
            bInvokeWithUserID = true;

        if (bDM) {
            V2CTwitterUser usrDM = vOwnerUser;
            if (usrDM != null && !usrDM.getUseDM()) return false;
        }

        boolean bMentions = (type == 'M'),
            bFavorites = (type == 'F'),
            bRetweets = (type == 'R');
        // hmAPIParameters holds the query parameters; the same map is passed to
        // createAuthorizationHeader together with the URL.
        HashMap hmAuth = null, hmAPIParameters = new HashMap();

        String sURL = getURLFromType(type);
        if (sURL == null) return false;

        if (type == 'T') {
            hmAPIParameters.put("count", "200");
            hmAPIParameters.put("contributor_details", "true");
        } else if (bFavorites) {
            hmAPIParameters.put("count", "200");
        } else if (bRetweets) {
            hmAPIParameters.put("count", "100");
        } else if (type == 'U') {
            hmAPIParameters.put("count", "200");
            hmAPIParameters.put("include_rts", "true");
            hmAPIParameters.put("contributor_details", "true");
            if (nUserIDTwitter <= 0) return false;
            hmAPIParameters.put("user_id", String.valueOf(nUserIDTwitter));
            nUserIDForConnection = ppv.getLong('H');
            if (nUserIDForConnection <= 0) {
                V2CTwitterUser usrFollowing = V2CTwitterUser.getUserFollowing(nUserIDTwitter);
                if (usrFollowing == null)
                    usrFollowing = V2CTwitterUser.getDefaultUser();
                if (usrFollowing != null)
                    nUserIDForConnection = usrFollowing.getID();
            }
        } else if (bDM) {
            hmAPIParameters.put("count", "200");
        } else if (bMentions) {
            hmAPIParameters.put("count", "200");
            hmAPIParameters.put("contributor_details", "true");
        } else if (type == 'L') {
            V2CTwitterUser usr = V2CTwitterUser.getUser(nUserIDTwitter);
            if (usr == null || !usr.isOK()) return false;
            long nListID = ppv.getLong('K');
            if (nListID <= 0) return false;
            hmAPIParameters.put("list_id", String.valueOf(nListID));
            hmAPIParameters.put("count", "200");
            hmAPIParameters.put("include_rts", "true");
        } else if (type == 'K') {
            V2CTwitterUser usr = V2CTwitterUser.getUser(nUserIDTwitter);
            if (usr == null || !usr.isOK()) return false;
            V2CTwitterListItem li = V2CTwitterListItem.createItem(ppv);
            if (li == null) return false;
            if (li.bOwnList) return false;
            long nListID = ppv.getLong('K');
            if (nListID <= 0) return false;
            hmAPIParameters.put("list_id", String.valueOf(nListID));
            hmAPIParameters.put("count", "200");
            hmAPIParameters.put("include_rts", "true");
        } else if (bSearch) {
            String sQuery = ppv.getString('Q');
            if (sQuery == null) return false;
            sQuery = sQuery.trim();
            if (sQuery.length() == 0) return false;
            hmAPIParameters.put("count", "100");
            hmAPIParameters.put("q", V2CHttpUtil.oauthURLEncode(sQuery));
            hmAPIParameters.put("result_type", "recent");

            String sLang = ppv.getString('G');
            if (sLang == null || !Pattern.compile("[a-z]{2,2}").matcher(sLang).matches()) {
                sLang = "all";
            }
            hmAPIParameters.put("lang", sLang);
            V2CTwitterUser usr = V2CTwitterUser.getDefaultUser();
            if (usr != null) nUserIDForConnection = usr.getID();
        } else {
            return false;
        }

        // From here on the thread item shows as updating; updateThread clears the flag in its
        // finally block.
        thi.setUpdating(true);
        thi.updateLocalThreadStatusLater();

        long t0 = 0, t1 = 0, t0Sent = 0, t1Sent = 0;
        int nRes = getNRes();
        // With a start index, the newest cached item considered is that item; otherwise it is the
        // last one.
        int nLatestResIndex = (iGetFromIndex >= 0 ? iGetFromIndex + 1 : nRes);

        if (nLatestResIndex > 0) {
            // Previous mode: t0 becomes the ID of the oldest cached tweet and is sent as max_id.
            // DMs keep two bounds: t0Sent from the oldest message written by the owner, and t0
            // from the oldest written by someone else or by the owner to the owner.
            if (bPrevious) {
                if (bDM) {
                    for (int i = 0; i < nLatestResIndex; i++) {
                        V2CResItem resItem = getResItem(i);
                        if (! (resItem instanceof V2CTweetItem)) continue;
                        V2CTweetItem tweetItem = (V2CTweetItem) resItem;
                        long nUserID = tweetItem.getUserID();
                        if (nUserID == nUserIDTwitter) {
                            if (t0Sent <= 0) {
                                t0Sent = tweetItem.getTweetID();
                            }
                            if (t0 <= 0 && tweetItem.getInReplyToUserID() ==
                                nUserIDTwitter) {
                                t0 = tweetItem.getTweetID();
                            }
                        } else {
                            if (t0 <= 0) {
                                t0 = tweetItem.getTweetID();
                            }
                        }
                        if (t0 > 0 && t0Sent > 0)
                            break;
                    } //for
                } else {
                    for (int i = 0; i < nLatestResIndex; i++) {
                        V2CResItem resItem = getResItem(i);
                        if (! (resItem instanceof V2CTweetItem)) continue;
                        V2CTweetItem tweetItem = (V2CTweetItem) resItem;
                        long nTweetID = tweetItem.getTweetID();
                        if (nTweetID > 0) {
                            t0 = nTweetID;
                            break;
                        }
                    } //for
                }
            } else {
                // Update mode runs the same search from the newest end, giving t1 (and t1Sent for
                // DMs) as since_id.
                if (bDM) {
                    for (int i = nLatestResIndex - 1; i >= 0; i--) {
                        V2CResItem resItem = getResItem(i);
                        if (! (resItem instanceof V2CTweetItem)) continue;
                        V2CTweetItem tweetItem = (V2CTweetItem) resItem;
                        long nUserID = tweetItem.getUserID();
                        if (nUserID == nUserIDTwitter) {
                            if (t1Sent <= 0) {
                                t1Sent = tweetItem.getTweetID();
                            }
                            if (t1 <= 0 && tweetItem.getInReplyToUserID() ==
                                nUserIDTwitter) {
                                t1 = tweetItem.getTweetID();
                            }
                        } else {
                            if (t1 <= 0) {
                                t1 = tweetItem.getTweetID();
                            }
                        }
                        if (t1 > 0 && t1Sent > 0)
                            break;
                    } //for
                } else {
                    for (int i = nLatestResIndex - 1; i >= 0; i--) {
                        V2CResItem resItem = getResItem(i);
                        if (! (resItem instanceof V2CTweetItem)) continue;
                        V2CTweetItem tweetItem = (V2CTweetItem) resItem;
                        long nTweetID = tweetItem.getTweetID();
                        if (nTweetID > 0) {
                            t1 = nTweetID;
                            break;
                        }
                    } //for
                }
            }
        } else {
            // An empty panel counts as already truncated, so the first fetch does not try to
            // compact the log.
            bFileTruncated = true;
        } //if
        // The bounds found in the cache are kept, because t0 and t1 change during paging and later
        // steps compare fetched IDs against the cached ones.
        long t0cache = t0, t1cache = t1;

        if (!bPrevious) {
            // Searches send no since_id. The count is twice the last fetch, capped at 100, and 100
            // when nothing is cached. It goes back to 100 when a saved result exists without a
            // timestamp or with one over an hour old, and it is never below 15. Example: a last
            // fetch of 5 gives min(10, 100) = 10, which is raised to 15.
            if (bSearch) {
                t1 = 0;
                int nDefPageCount = 100;
                if (nRes > 0) {
                    nDefPageCount = Math.min(nLastGetTweets << 1, 100);
                }
                long ltLastSearch = 0;
                Object json = null;
                try {
                    json = V2CJSONUtil.parse(
                        props.get("Twitter.SearchResult:"));
                } catch (IllegalArgumentException iae) {
                }
                if (json instanceof Map) {
                    ltLastSearch = getLongFromMap(json, sLastSearchTime);
                    // search again in full when the last search is unknown or over an hour old
                    if (ltLastSearch <= 0 ||
                        ltLastSearch + 60 * 60 < System.currentTimeMillis() / 1000) {
                        nDefPageCount = 100;
                    }
                }
                nDefPageCount = Math.max(nDefPageCount, 15);
                hmAPIParameters.put("count", String.valueOf(nDefPageCount));
            } else if (bDM) {
                // For DMs, since_id moves back to the lowest ID among up to 20 recent messages,
                // kept separately for sent and received ones. The walk stops from the 10th message
                // on once one is more than 60000 getTime units older than the newest. The overlap
                // is fetched again and removed as duplicates.
                long t1max = 0;
                int nLoadedCount = 0;
                for (int i = nLatestResIndex - 1; i >= 0; i--) {
                    V2CTweetItem tweetItem = getTweetItem(i);
                    if (tweetItem == null) continue;
                    if (t1max <= 0) t1max = tweetItem.getTime();
                    long nTweetID = tweetItem.getTweetID();
                    if (nTweetID <= 0) continue;
                    if (tweetItem.getUserID() == nUserIDTwitter) {
                        if (nTweetID < t1Sent) {
                            t1Sent = nTweetID;
                        }
                        if (nTweetID < t1 &&
                            tweetItem.getInReplyToUserID() == nUserIDTwitter) {
                            t1 = nTweetID;
                        }
                    } else {
                        if (nTweetID < t1) {
                            t1 = nTweetID;
                        }
                    }
                    nLoadedCount++;
                    if (nLoadedCount >= 20 ||
                        (nLoadedCount >= 10 && t1max > 0 &&
                         tweetItem.getTime() + 60000 < t1max))
                        break;
                } //for
            } else {
                // Other types set since_id to the ID of the 50th newest cached tweet. From the
                // 20th on, the walk stops earlier at a non-retweet more than 30000 getTime units
                // older than the newest non-retweet. The overlap is fetched again, and duplicates
                // are removed below.
                long t1max = 0;
                int nLoadedCount = 0;
                for (int i = nLatestResIndex - 1; i >= 0; i--) {
                    V2CTweetItem tweetItem = getTweetItem(i);
                    if (tweetItem == null) continue;
                    if (t1max <= 0 && !tweetItem.isRetweet())
                        t1max = tweetItem.getTime();
                    t1 = tweetItem.getTweetID();
                    nLoadedCount++;
                    if (nLoadedCount >= 50 ||
                        (nLoadedCount >= 20 && t1max > 0 &&
                         !tweetItem.isRetweet() &&
                         tweetItem.getTime() + 30000 < t1max))
                        break;
                } //for
            }
        } //if

        V2CHttpUtil.CAndC conn = null;
        sErrorMessage = null;
        ArrayList alResToAdd = new ArrayList();
        // The page count is the requested one for previous or start-index fetches, otherwise a
        // default chosen by type and by whether anything is cached. nInsertIndex starts at the end
        // of the considered items and moves back only when a search shows a changed tail.
        int nGET, nInsertIndex = nLatestResIndex;
        if (bPrevious) {
            nGET = nPreviousPages;
        } else if (iGetFromIndex >= 0) {
            nGET = nGetFromPages;
        } else if (bFavorites) {
            nGET = V2CTwitterBBS.nDefFavoritePageGetCount;
        } else if (bRetweets) {
            nGET = V2CTwitterBBS.nDefRetweetPageGetCount;
        } else if (nLatestResIndex > 0) {
            nGET = V2CTwitterBBS.nDefUpdatePageGetCount;
        } else if (bSearch || type == 'U') {
            nGET = V2CTwitterBBS.nDefInitialSearchPageGetCount;
        } else {
            nGET = V2CTwitterBBS.nDefInitialPageGetCount;
        }
        // second API call fetches the sent direct messages
        for (int iAPICall = 0; iAPICall < 2; iAPICall++) {
            // The sent-messages call uses the sent bounds and restarts the parameters with only
            // count.
            if (iAPICall > 0) {
                if (!bDM)
                    break;
                t0 = t0Sent;
                t1 = t1Sent;
                hmAPIParameters.clear();
                hmAPIParameters.put("count", "200");
                sURL = new StringBuffer(V2CTwitterBBS.getAPIPrefix()).append(
                    "direct_messages/sent.json").toString();
            }
            String sURLBase = sURL;
            // Each page rebuilds the URL from sURLBase. After a full page, max_id moves to the
            // oldest fetched ID, so that tweet comes twice and the ID-order check during adding
            // drops the repeat.
            for (int iPage = 0; iPage < nGET; iPage++) {
                sURL = sURLBase;
                if (bSearch && iPage > 0)
                    hmAPIParameters.put("count", "100");
                if (t0 > 0)
                    hmAPIParameters.put("max_id", String.valueOf(t0));
                if (t1 > 0)
                    hmAPIParameters.put("since_id", String.valueOf(t1));

                // Query string of key=value pairs in HashMap order, joined by '&', with the
                // trailing '&' cut off.
                if (hmAPIParameters.size() > 0) {
                    StringBuffer sb = new StringBuffer(sURL).append('?');
                    for (Object key : hmAPIParameters.keySet()) {
                        sb.append(key).append('=').
                            append(hmAPIParameters.get(key)).
                            append('&');
                    }
                    sURL = sb.substring(0, sb.length() - 1);
                }

                V2CTwitterUser usrForAPI = null;
                // The request is signed by the connection user, falling back to the thread's
                // configured user. createAuthorizationHeader may rewrite the URL in saURL[1],
                // which is then used, and hmAuth is only replaced when a header is produced.
                if (bInvokeWithUserID && nUserIDForConnection >= 0) {
                    usrForAPI = V2CTwitterUser.getUser(nUserIDForConnection);
                    if (usrForAPI == null)
                        usrForAPI = V2CTwitterUser.getUser(nUserIDTwitter);
                    if (usrForAPI != null) {
                        String[] saURL = new String[] {sURLBase, sURL};
                        String s = V2CTwitterBBS.createAuthorizationHeader(usrForAPI,
                            false, saURL, hmAPIParameters);
                        sURL = saURL[1];
                        if (s != null) {
                            hmAuth = new HashMap();
                            hmAuth.put("Authorization", s);
                        }
                    }
                }

                long now = System.currentTimeMillis();
                // Interruption is checked right after the blocking request; the clock-offset check
                // gets the request's start and end times.
                conn = V2CHttpUtil.getRawHTTPFile(sURL, 0, hmAuth);
                if (Thread.currentThread().isInterrupted()) return false;
                V2CHttpUtil.checkOAuthTimeOffset(conn, now,
                                                 System.currentTimeMillis());
                // Paging ends when there is no connection or no HTTP connection, or the response
                // is not JSON. A DM 403 that the user classifies as forbidden access returns false
                // at once.
                if (conn == null) break;
                if (bDM && usrForAPI != null) {
                    if (conn.getResponseCode() == 403 &&
                        usrForAPI.accessToDMForbidden(conn)) {
                        return false;
                    }
                }
                HttpURLConnection httpConn = conn.getConnection();
                if (httpConn == null) break;
                String contentType = httpConn.getContentType();
                if (contentType == null || !contentType.startsWith(
                    "application/json")) {
                    break;
                }

                // Rate-limit data goes to the signing user. Anonymous requests store the
                // remaining, limit and reset headers, and the server date in seconds, in the
                // static fields.
                vLastAuthUser = usrForAPI;
                if (usrForAPI != null) {
                    usrForAPI.setConnectionInfo(httpConn, sURL);
                } else {
                    nRateLimitRemaining = V2CMiscUtil.parseInt(
                        httpConn.getHeaderField("X-Rate-Limit-Remaining"), -1);
                    nRLLimit = V2CMiscUtil.parseInt(
                        httpConn.getHeaderField("X-Rate-Limit-Limit"));
                    ltRateLimitReset = V2CMiscUtil.parseLong(
                        httpConn.getHeaderField("X-Rate-Limit-Reset"), -1);
                    ltServerDate = httpConn.getDate() / 1000;
                }
                byte[] blRaw = conn.getRawContents();

                Object json = null;
                try {
                    json = V2CJSONUtil.parse(blRaw);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                    break;
                }

                // Search responses wrap the tweets in "statuses". The rest of the response, plus
                // the current time in seconds, is saved in "Twitter.SearchResult:" for the next
                // search's count decision, and the list is used as the page.
                if (bSearch) {
                    if (! (json instanceof Map)) break;
                    Map mapSearchResult = (Map) json;
                    Object status = mapSearchResult.get("statuses");
                    mapSearchResult.remove("statuses");
                    mapSearchResult.put(sLastSearchTime,
                                        new Double(System.currentTimeMillis() /
                        1000));
                    try {
                        props.put("Twitter.SearchResult:",
                                  V2CJSONUtil.generateString(
                            mapSearchResult));
                    } catch (Exception e) {
                    }
                    json = status;
                }
                if (! (json instanceof List)) break;

                List lTweets = (List) json;
                int nTweets = lTweets.size();
                if (nTweets == 0) break;
                boolean bGetFromID = false;
                // Updates with a cache find the lowest fetched ID and the first cached item at or
                // above it. Every fetched tweet whose ID is cached from there on is then deleted.
                // bGetFromID stays true only when nothing overlapped, and the page-size stop below
                // then does not apply.
                if (!bPrevious && !bSearch && t1cache > 0) {
                    bGetFromID = true;
                    long t0min = Long.MAX_VALUE, t;
                    for (int i = nTweets - 1; i >= 0; i--) {
                        t = getIDFromMap(lTweets.get(i));
                        if (t <= 0 || t >= t0min) continue;
                        t0min = t;
                    } //for
                    if (t0min < Long.MAX_VALUE) {
                        V2CResItem[] votlRes = vlResItem;
                        int iFirstCached = -1;
                        for (int i = 0; i < nLatestResIndex; i++) {
                            V2CTweetItem tmpItem = (V2CTweetItem) votlRes[i];
                            if (tmpItem == null) continue;
                            if (tmpItem.getTweetID() < t0min) continue;
                            iFirstCached = i;
                            break;
                        }
                        if (iFirstCached >= 0) {
                            // drop fetched tweets that are already cached
                            for (int i = nTweets - 1; i >= 0; i--) {
                                long tCurrent = getIDFromMap(lTweets.get(i));
                                if (tCurrent <= 0) continue;
                                for (int j = iFirstCached; j < nLatestResIndex; j++) {
                                    V2CTweetItem tmpItem = (V2CTweetItem)
                                        votlRes[j];
                                    if (tmpItem == null)
                                        continue;
                                    if (tmpItem.getTweetID() != tCurrent)
                                        continue;

                                    bGetFromID = false;
                                    lTweets.remove(i);
                                    break;
                                } //for
                            } //for
                        }
                    } //if
                } else if (bSearch && t1cache > 0) {
                    // With no overlap, the oldest fetched ID is above the newest cached one.
                    // Otherwise fetched tweets, newest first, are matched against cached ones
                    // walked back from the end: a higher ID is new, an equal ID steps to the
                    // previous cached item, and a lower ID stops the walk. Fetched tweets after
                    // the last new one are dropped. A new tweet found after a match moves
                    // nInsertIndex to that cached position.
                    bGetFromID = (getIDFromMap(lTweets.get(nTweets - 1)) > t1cache);
                    if (!bGetFromID) {
                        V2CResItem[] votlRes = vlResItem;
                        int nNewResIndexMin = -1, nAddToPanelMin = -1, i0 =
                            nRes, nIterCount = nRes - 1;
                        long t0Iter = t1cache;
                        boolean bCont = false;
                        for (int i = 0; i < nTweets; i++) {
                            long tCurrent = getIDFromMap(lTweets.get(i));
                            if (tCurrent > t0Iter) {
                                nNewResIndexMin = i;
                                if (bCont) nAddToPanelMin = i0;
                                continue;
                            }
                            if (tCurrent < t0Iter)
                                break;
                            i0 = nIterCount;
                            V2CTweetItem twitem = null;
                            while (--nIterCount >= 0) {
                                twitem = (V2CTweetItem)
                                    votlRes[nIterCount];
                                if (twitem != null) break;
                            }
                            if (twitem == null) break;
                            bCont = true;
                            t0Iter = twitem.getTweetID();
                        }
                        // No new tweet at all ends paging.
                        if (nNewResIndexMin < 0) break;
                        for (int i = nTweets - 1; i > nNewResIndexMin; i--) {
                            lTweets.remove(i);
                        }
                        if (bCont && nAddToPanelMin >= 0)
                            nInsertIndex = nAddToPanelMin;
                    }
                } //if

                nTweets = lTweets.size();
                if (nTweets == 0) break;
                alResToAdd.addAll(lTweets);

                // Paging stops when the cached tail is to be replaced or the page was short: at
                // most 90 search results, under 199 favorites, under 100 retweets, and otherwise,
                // when an overlap was found, at most 100 for user timelines and under 199 for the
                // rest.
                if (nInsertIndex < nLatestResIndex ||
                    (bSearch ? nTweets <= 90 : (bFavorites ? nTweets < 199 :
                (bRetweets ? nTweets < 100 :
                 (!bGetFromID &&
                  (type == 'U' ? nTweets <= 100 : nTweets < 199)))))) {
                    break;
                }
                // The next page ends at the oldest tweet of this one.
                if ( (t0 = getIDFromMap(lTweets.get(nTweets - 1))) > 0) {
                    continue;
                }
                break;
            } //for (iPage)
        } //for (iAPICall)

        int nTweets = alResToAdd.size();
        nLastGetTweets = nTweets;
        if (nTweets > 0) {
            // Results of the two DM calls are merged and sorted by descending ID, so that, as for
            // the other types, the loops below walk from the oldest at the end to the newest at
            // index 0.
            if (bDM && nTweets > 1) {
                Collections.sort(alResToAdd, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        long id1 = getIDFromMap(o1);
                        long id2 = getIDFromMap(o2);
                        return id1 < id2 ? 1 : (id1 > id2 ? -1 : 0);
                    }
                });
            }
            File f;
            int nDataAppendedPos = 0;

            synchronized (vFileOpLock) {
                f = fLocalJSON;
                if (bPrevious && f == null) return false;
                // Previous mode rebuilds the log. The older tweets are written oldest first into a
                // "_tmp" file with a new header, and appendFile adds the current log after them,
                // given the header size 4. Renames then swap the files, putting the original back
                // if the last rename fails, and the list is reparsed.
                if (bPrevious) {
                    String sPath = f.getPath();
                    int nDotPos = sPath.lastIndexOf('.');
                    if (nDotPos <= 0) return false;
                    File fNewLog = new File(new StringBuffer(sPath.
                        substring(0, nDotPos)).append("_tmp").
                        append(sPath.substring(nDotPos)).toString());
                    if (fNewLog.exists() && !fNewLog.delete())
                        return false;
                    File fDeleteLog = new File(new StringBuffer(sPath.substring(0, nDotPos)).
                                          append("_old").append(sPath.substring(nDotPos)).
                                          toString());
                    if (fDeleteLog.exists() && !fDeleteLog.delete())
                        return false;

                    BufferedOutputStream bos =
                        V2CLocalFileHandler.getBufferedOutputStream(fNewLog);
                    if (bos == null) return false;
                    try {
                        bos.write(bFileVersion);
                        bos.write(~bFileVersion);
                        bos.write(0);
                        bos.write(0);
                        for (int i = nTweets - 1; i >= 0; i--) {
                            Object objTweet = alResToAdd.get(i);
                            if (! (objTweet instanceof Map)) continue;
                            Map mapJSONTweet = (Map) objTweet;
                            Object idValue = mapJSONTweet.get("id");
                            if (! (idValue instanceof Number)) continue;
                            long t0New = ( (Number) idValue).longValue();
                            // Only tweets older than the oldest cached one are written; since the
                            // walk runs from oldest to newest, the first ID at or above t0cache
                            // ends it.
                            if (t0New >= t0cache) break;
                            removeUnnecessaryElements(mapJSONTweet);
                            byte[] blJSON;
                            try {
                                blJSON = V2CJSONUtil.generate(objTweet);
                            } catch (Exception e) {
                                continue;
                            }
                            bos.write(bTweetVersion);
                            bos.write(~bTweetVersion);
                            // bos.write keeps only the low eight bits of its argument, so the two
                            // writes store the length big-endian. Example: 300 JSON bytes give
                            // 310, written as 0x01, 0x36.
                            int nFrameLength = blJSON.length + 10;
                            bos.write(nFrameLength >> 8);
                            bos.write(nFrameLength);
                            int b;
                            if (type == 'S') {
                                b = FLAG_TWITTERUID;
                            } else {
                                b = 0;
                            }
                            objTweet = mapJSONTweet.get("favorited");
                            if (objTweet instanceof Boolean) {
                                boolean bFavorited = ( (Boolean) objTweet).
                                    booleanValue();
                                if (bFavorited) b |= FLAG_FAVORITED;
                            }
                            bos.write(b);
                            bos.write(0);
                            // The ID is written big-endian, with shifts from 56 down to 0.
                            for (int j = 7; j >= 0; j--) {
                                bos.write( (int) (t0New >> (j << 3)));
                            }
                            bos.write(blJSON);
                        } //for
                    } catch (IOException ioe) {
                        // keep what has been written so far
                    } finally {
                        V2CLocalFileHandler.closeOutputStream(bos);
                    }

                    if (!V2CLocalFileHandler.appendFile(f, fNewLog, 4))
                        return false;
                    if (!f.renameTo(fDeleteLog))
                        return false;
                    if (!fNewLog.renameTo(f)) {
                        fDeleteLog.renameTo(f);
                        return false;
                    }
                    // Reparsing gives every item an offset that matches the new file.
                    resetState(false);
                    parseLocalDat(false);
                    return true;
                } //if (bPrevious)
                // t0 now holds the newest ID already kept; when no overlap index is known, added
                // tweets must be newer than it.
                t0 = t1cache;
                if (f != null && nInsertIndex < nRes) { //if some of latest tweets truncated.
                    // The log is cut at the frame of the first replaced item, the counters drop to
                    // nInsertIndex, and t0 becomes the ID of the newest remaining item with a
                    // positive ID, or 0.
                    V2CTweetItem twitemTrunc = (V2CTweetItem)vlResItem[
                        nInsertIndex];
                    RandomAccessFile raf = null;
                    try {
                        raf = new RandomAccessFile(f, "rw");
                        raf.setLength(twitemTrunc.getIndexInFile());
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } finally {
                        V2CLocalFileHandler.closeRandomAccessFile(raf);
                    }
                    t0 = 0;
                    for (int i = nInsertIndex - 1; i >= 0; i--) {
                        V2CTweetItem twitem = getTweetItem(i);
                        if (twitem == null) continue;
                        t0 = twitem.getTweetID();
                        if (t0 <= 0) continue;
                        break;
                    }
                    nResItem = nInsertIndex;
                    nRes0 = nInsertIndex;
                    this.nRes = nInsertIndex;
                    nResLocal0 = nInsertIndex;
                    nNewResTh0 = nInsertIndex;
                    updateState(2, true);
                } //if

                // nInsertIndexFirstTweet is the first cached item whose ID is not below the oldest
                // fetched one; from there, duplicates are looked up by ID among items below nRes0.
                // Without it, only IDs above t0 are taken, and t0 rises with each. Example: pages
                // that end and start with ID 500 list it twice, and the second copy meets t0 = 500
                // and is skipped.
                int nInsertIndexFirstTweet = -1;
                long idFirstTweet = Long.MAX_VALUE, id;
                for (int i = nTweets - 1; i >= 0; i--) {
                    id = getIDFromMap(alResToAdd.get(i));
                    if (id > 0 && id < idFirstTweet)
                        idFirstTweet = id;
                }
                if (idFirstTweet < Long.MAX_VALUE) {
                    V2CResItem[] votlRes = vlResItem;
                    for (int i = 0; i < nLatestResIndex; i++) {
                        V2CTweetItem tmpItem = (V2CTweetItem)votlRes[i];
                        if (tmpItem == null) continue;
                        if (tmpItem.getTweetID() < idFirstTweet) continue;
                        nInsertIndexFirstTweet = i;
                        break;
                    }
                }
                // Frames are appended to the log, and an empty file first gets the header. Each
                // item records the offset where its frame begins, which then advances by the frame
                // length plus 4.
                BufferedOutputStream bos = (f != null ? V2CLocalFileHandler.
                                            getBufferedOutputStream(f, true) :
                                            null);
                nDataAppendedPos = (bos != null ? (int)f.length() : 0);
                try {
                    if (bos != null && f.length() == 0) {
                        bos.write(bFileVersion);
                        bos.write(~bFileVersion);
                        bos.write(0);
                        bos.write(0);
                        nDataAppendedPos = 4;
                    }
                    V2CTweetFilter vF = vTweetFilter;
                    for (int i = nTweets - 1; i >= 0; i--) {
                        Object objTweet = alResToAdd.get(i);
                        if (! (objTweet instanceof Map)) continue;
                        Map mapJSONTweet = (Map) objTweet;
                        Object idValue = mapJSONTweet.get("id");
                        if (! (idValue instanceof Number)) continue;
                        long t0New = ( (Number) idValue).longValue();
                        if (t0New <= 0) continue;
                        if (nInsertIndexFirstTweet >= 0) {
                            boolean bAlreadyExists = false;
                            V2CResItem[] votlRes = vlResItem;
                            for (int j = nInsertIndexFirstTweet; j < nRes0;
                                 j++) {
                                V2CTweetItem tmpItem = (V2CTweetItem)
                                                         votlRes[j];
                                if (tmpItem == null) continue;
                                if (t0New != tmpItem.getTweetID()) continue;
                                bAlreadyExists = true;
                                break;
                            }
                            if (bAlreadyExists) {
                                continue;
                            }
                        } else {
                            if (t0New <= t0) continue;
                            t0 = t0New;
                        }

                        removeUnnecessaryElements(mapJSONTweet);
                        // The item gets the next index nRes0 and its frame offset; if JSON
                        // generation fails, it is not added.
                        V2CTweetItem twitem = V2CTweetItem.createTweetItem(
                            nRes0, mapJSONTweet, this, iTweetType,
                            nDataAppendedPos, true, hmName);

                        if (bos != null) {
                            byte[] blJSON;
                            try {
                                blJSON = V2CJSONUtil.generate(mapJSONTweet);
                            } catch (Exception e) {
                                continue;
                            }
                            bos.write(bTweetVersion);
                            bos.write(~bTweetVersion);
                            int nFrameLength = blJSON.length + 10;
                            bos.write(nFrameLength >> 8);
                            bos.write(nFrameLength);
                            int b;
                            if (type == 'S') {
                                b = FLAG_TWITTERUID;
                            } else {
                                b = 0;
                            }
                            if (twitem.isFavorited()) b |= FLAG_FAVORITED;
                            bos.write(b);
                            bos.write(0);
                            for (int j = 7; j >= 0; j--) {
                                bos.write( (int) (t0New >> (j << 3)));
                            }
                            bos.write(blJSON);
                            nDataAppendedPos += nFrameLength + 4;
                        } //if
                        int nResIndex2 = twitem.getResIndex();

                        addResItem(twitem);

                        // NG matching and the nRes0 advance apply only to items indexed at or
                        // beyond nRes0.
                        if (nResIndex2 >= nRes0) {
                            if (nRes0 < nResIndex2) {
                                for (int j = nRes0; j < nResIndex2; j++) {
                                    addResItem(null);
                                }
                            }
                            twitem.findNGWords(vNGWordMatrix, vKeywordHighlightSet,
                                               vNGTwitterUserSet,
                                               vNGTwitterClientSet, vOwnerUser);
                            nRes0 = nResIndex2 + 1;
                        }
                        vF.applyFilter(twitem);
                    } //for
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } finally {
                    V2CLocalFileHandler.closeOutputStream(bos);
                } //try
            } //synchronized(vFileOpLock)

            // The first fetch of this instance compacts the log to start at the first loaded
            // tweet, dropping what the load position skipped. The load-position properties are
            // cleared, and each item's offset shifts back by the bytes removed. Example: a first
            // item at 5000 becomes the frame right after the 4-byte header, a shift of 4996.
            if (nDataAppendedPos > 0 && nRes0 > 0) {
                V2CResItem[] vlRes = vlResItem;
                if (!bFileTruncated) {
                    bFileTruncated = true;
                    V2CTweetItem twFirst = (V2CTweetItem) vlRes[0];
                    if (twFirst != null) {
                        int nFirstIndexInFile = twFirst.getIndexInFile();
                        if (truncateLogFile(f, nFirstIndexInFile)) {
                            props.remove("Twitter.CacheLoadPos:");
                            props.remove("Twitter.TruncatedTweetCount:");
                            nFirstIndexInFile -= 4;
                            for (int i = nRes0 - 1; i >= 0; i--) {
                                V2CTweetItem tweetItem = (V2CTweetItem) vlRes[
                                    i];
                                if (tweetItem != null)
                                    tweetItem.logFileTruncated(nFirstIndexInFile);
                            }
                        } //if
                    } //if
                } //if
                // The load position is then recomputed for the new count.
                updateCacheLoadPos(nRes0, props);
            }
        } //if nTweets >0
        return setUpdateThreadResult(conn);
    }

    /**
     * Adds one tweet delivered outside a fetch at the end. It is refused when its kind (DM or not)
     * differs from the thread's, when it has no positive ID, or when the ID is already listed. The
     * frame is appended with only the favorited flag, and NG matching runs between the matrix's
     * expiration and applied-time checks.
     */
    boolean addTweet(Map mapJSONTweet, boolean bDM) {
        if (bDM != (iTweetType == 2)) return false;

        synchronized (vFileOpLock) {
            long t0New = getIDFromMap(mapJSONTweet);
            if (t0New <= 0) return false;

            for (int i = getNRes() - 1; i >= 0; i--) {
                V2CTweetItem tmpItem = getTweetItem(i);
                if (tmpItem == null) continue;
                if (t0New == tmpItem.getTweetID()) return false;
            }

            // The counters save the count from before the addition, as updateThread does before a
            // fetch.
            nNewResBeforeUpdate = (nRes - nNewResTh);
            nResLocal0 = nRes;
            nResLastUpdated = nRes;

            File f = fLocalJSON;
            BufferedOutputStream bos =
                (f != null ? V2CLocalFileHandler.getBufferedOutputStream(f, true) : null);
            int nDataAppendedPos = (bos != null ? (int)f.length() : 0);
            try {
                if (bos != null && f.length() == 0) {
                    bos.write(bFileVersion);
                    bos.write(~bFileVersion);
                    bos.write(0);
                    bos.write(0);
                    nDataAppendedPos = 4;
                }

                V2CTweetItem twitem = V2CTweetItem.createTweetItem(
                    nResItem, mapJSONTweet, this, iTweetType,
                    nDataAppendedPos, true, hmName);

                if (bos != null) {
                    byte[] blJSON;
                    try {
                        blJSON = V2CJSONUtil.generate(mapJSONTweet);
                    } catch (Exception e) {
                        return false;
                    }
                    bos.write(bTweetVersion);
                    bos.write(~bTweetVersion);
                    int nFrameLength = blJSON.length + 10;
                    bos.write(nFrameLength >> 8);
                    bos.write(nFrameLength);
                    bos.write(twitem.isFavorited() ? FLAG_FAVORITED : 0);
                    bos.write(0);
                    for (int j = 7; j >= 0; j--) {
                        bos.write( (int) (t0New >> (j << 3)));
                    }
                    bos.write(blJSON);
                    nDataAppendedPos += nFrameLength + 4;
                } //if
                addResItem(twitem);

                vNGWordMatrix.checkExpiration(null, vKeywordHighlightSet,
                    vNGTwitterUserSet, vNGTwitterClientSet);
                twitem.findNGWords(vNGWordMatrix, vKeywordHighlightSet,
                                   vNGTwitterUserSet, vNGTwitterClientSet,
                                   vOwnerUser);
                vNGWordMatrix.checkAppliedTimeChange(null, vKeywordHighlightSet,
                    vNGTwitterUserSet, vNGTwitterClientSet);
                // nRes0 follows the item count, and the threshold is set one below it.
                nRes0 = nResItem;
                nNewResTh0 = nResItem - 1;
                vTweetFilter.applyFilter(twitem);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                V2CLocalFileHandler.closeOutputStream(bos);
            }
        } //synchronized
        updateThreadInfo(true);
        return true;
    }

    /**
     * Shrinks a tweet map in place before it is stored: null and false fields and bulky user
     * fields are removed from the tweet and, for a retweet, from the embedded original. A retweet
     * also loses its outer "text".
     */
    static void removeUnnecessaryElements(Map map) {
        removeUnnecessaryElements1(map);
        Map mapRT = getMapFromMap(map, "retweeted_status");
        if (mapRT != null) {
            map.remove("text");

            removeUnnecessaryElements1(mapRT);
        }
    }

    /**
     * Tweet keys removed when their value is null or the key is absent.
     */
    private static String[] slRemoveNullKeys = {
        "contributors", "geo", "in_reply_to_screen_name", "in_reply_to_status_id",
        "in_reply_to_status_id_str", "in_reply_to_user_id", "in_reply_to_user_id_str",
        "place", "coordinates", "retweet_count"
    };
    /**
     * Tweet keys removed when their value is Boolean false.
     */
    private static String[] slRemoveFalseKeys = {
        "retweeted", "truncated", "favorited", "notifications"
    };
    /**
     * User keys removed whatever their value.
     */
    private static String[] slRemoveUserKeys = {
        "statuses_count", "lang", "profile_link_color",
        "favourites_count", "profile_text_color",
        "profile_sidebar_border_color", "profile_background_color",
        "created_at", "followers_count", "profile_background_image_url",
        "utc_offset", "profile_use_background_image",
        "profile_background_tile", "friends_count",
        "profile_sidebar_fill_color",
        "listed_count"
    };
    /**
     * User keys removed when null or absent.
     */
    private static String[] slRemoveUserNullKeys = {
        "url", "display_url", "expanded_url"
    };
    /**
     * User keys removed unless they hold a non-empty string.
     */
    private static String[] slRemoveUserEmptyKeys = {
        "location", "description"
    };
    /**
     * User keys removed when false.
     */
    private static String[] slRemoveUserFalseKeys = {
        "protected", "verified",
        "contributors_enabled", "geo_enabled",
        "show_all_inline_media", "follow_request_sent",
        "notifications", "following"
    };

    /**
     * Applies the key lists above to the tweet and its "user" map, then cleans the entities of
     * both.
     */
    private static void removeUnnecessaryElements1(Map map) {
        int i, n;
        for (i = 0, n = slRemoveNullKeys.length; i < n; i++) {
            String s = slRemoveNullKeys[i];
            Object value = map.get(s);
            if (value == null) {
                map.remove(s);
            }
        }

        for (i = 0, n = slRemoveFalseKeys.length; i < n; i++) {
            String s = slRemoveFalseKeys[i];
            Object value = map.get(s);
            if (Boolean.FALSE.equals(value)) {
                map.remove(s);
            }
        } //for

        Map mapUser = getMapFromMap(map, "user");
        if (mapUser != null) {
            for (i = 0, n = slRemoveUserKeys.length; i < n; i++) {
                mapUser.remove(slRemoveUserKeys[i]);
            }
            for (i = 0, n = slRemoveUserNullKeys.length; i < n; i++) {
                String s = slRemoveUserNullKeys[i];
                Object value = mapUser.get(s);
                if (value == null) {
                    mapUser.remove(s);
                }
            }
            for (i = 0, n = slRemoveUserEmptyKeys.length; i < n; i++) {
                String s = slRemoveUserEmptyKeys[i];
                Object value = mapUser.get(s);
                if (! (value instanceof String) || ((String) value).length() == 0) {
                    mapUser.remove(s);
                }
            }
            for (i = 0, n = slRemoveUserFalseKeys.length; i < n; i++) {
                String s = slRemoveUserFalseKeys[i];
                Object value = mapUser.get(s);
                if (Boolean.FALSE.equals(value)) {
                    mapUser.remove(s);
                }
            } //for
            checkEntities(mapUser);
        } //if
        checkEntities(map);
    }

    /**
     * Cleans an "entities" object. A non-map value is removed; url entries that are not maps or
     * lack expanded_url are dropped, and the remaining urls and mentions lose "indices". Lists
     * left empty are removed, then "entities" itself if it is empty. Lists are walked from the end
     * so that removals do not shift unvisited entries.
     */
    private static void checkEntities(Map map) {
        Object ent = map.get("entities");
        if (ent == null) return;
        if (! (ent instanceof Map)) {
            map.remove("entities");
            return;
        }
        Map mapEntities = (Map) ent;
        ent = mapEntities.get("urls");
        if (ent instanceof List) {
            List arUrl = (List) ent;
            for (int i = arUrl.size() - 1; i >= 0; i--) {
                Object obj = arUrl.get(i);
                if (! (obj instanceof Map)) {
                    arUrl.remove(i);
                    continue;
                }
                Map mapUrl = (Map) obj;
                if (mapUrl.get("expanded_url") != null) {
                    mapUrl.remove("indices");
                } else {
                    arUrl.remove(i);
                    continue;
                }
            }
            if (arUrl.size() == 0)
                mapEntities.remove("urls");
        }
        ent = mapEntities.get("hashtags");
        if (ent instanceof List) {
            List arHashtag = (List) ent;
            for (int i = arHashtag.size() - 1; i >= 0; i--) {
                Object obj = arHashtag.get(i);
                if (! (obj instanceof Map)) {
                    arHashtag.remove(i);
                    continue;
                }
            }
            if (arHashtag.size() == 0)
                mapEntities.remove("hashtags");
        }
        ent = mapEntities.get("user_mentions");
        if (ent instanceof List) {
            List arMentions = (List) ent;
            for (int i = arMentions.size() - 1; i >= 0; i--) {
                Object obj = arMentions.get(i);
                if (! (obj instanceof Map)) {
                    arMentions.remove(i);
                    continue;
                }
                Map mapMentions = (Map) obj;
                mapMentions.remove("indices");
            }
            if (arMentions.size() == 0)
                mapEntities.remove("user_mentions");
        }

        if (mapEntities.size() == 0)
            map.remove("entities");
    }

    /**
     * Stores where the next parse starts, so that about nDefLoadCachedTweetCount tweets are
     * loaded. The newest item at or below index nRes - limit - 1 with an offset past the header
     * supplies the offset, and its index becomes the truncated count. Example: 250 tweets and
     * limit 200 start the search at index 49. Without such an item, the first item's offset is
     * used with count 0; offset 4 stores nothing.
     */
    void updateCacheLoadPos(int nRes, V2CProperty props) {
        props.remove("Twitter.CacheLoadPos:");
        props.remove("Twitter.TruncatedTweetCount:");
        if (nRes <= 0) return;
        int nTweetLimit = V2CTwitterBBS.nDefLoadCachedTweetCount,
            nCutPos = 4, nCutCount = 0;
        V2CResItem[] vlRes = vlResItem;
        V2CTweetItem firstTweet = (V2CTweetItem) vlRes[0];
        if (firstTweet != null) nCutPos = firstTweet.getIndexInFile();
        int i;
        for (i = nRes - nTweetLimit - 1; i >= 0; i--) {
            V2CTweetItem twAbs = (V2CTweetItem) vlRes[i];
            if (twAbs == null) continue;
            int nAbsIndexInFile = twAbs.getIndexInFile();
            if (nAbsIndexInFile > 4) {
                nCutPos = nAbsIndexInFile;
                nCutCount = i;
                break;
            }
        }
        if (nCutPos > 4) {
            props.putInt("Twitter.CacheLoadPos:", nCutPos);
            props.putInt("Twitter.TruncatedTweetCount:", nCutCount);
        }
    }

    /**
     * Rewrites the log without the frames before iOffsetFixed. A "_tmp" file gets the original two
     * version bytes, two zero bytes and everything from that frame on; renames then swap it in and
     * the "_old" copy is deleted. Returns true without doing anything when there is no file or the
     * offset is at the header or past the end. Returns false when a step fails or no frame header
     * is found there.
     */
    boolean truncateLogFile(File fJSON, int iOffsetFixed) {
        synchronized (vFileOpLock) {
            if (fJSON == null || iOffsetFixed < 4) return true;
            if (iOffsetFixed >= (int)(fJSON.length())) return true;
            String sPath = fJSON.getPath();
            int nDotPos = sPath.lastIndexOf('.');
            if (nDotPos <= 0) return false;
            File fNewLog = new File(new StringBuffer(sPath.
                substring(0, nDotPos)).append("_tmp").
                append(sPath.substring(nDotPos)).toString());
            if (fNewLog.exists() && !fNewLog.delete())
                return false;
            File fDeleteLog = new File(new StringBuffer(sPath.substring(0, nDotPos)).
                                  append("_old").append(sPath.substring(nDotPos)).
                                  toString());
            if (fDeleteLog.exists() && !fDeleteLog.delete())
                return false;

            BufferedInputStream bis = V2CLocalFileHandler.getBufferedInputStream(
                fJSON);
            if (bis == null) return false;
            BufferedOutputStream bos = null;
            try {
                int b1 = bis.read(),
                    b2 = bis.read();
                int nSkipped, nBytesToSkip;
                // Two header bytes have already been read, so offset - 2 bytes are skipped to
                // reach the frame.
                for (nBytesToSkip = iOffsetFixed - 2; nBytesToSkip > 0;
                     nBytesToSkip -= nSkipped) {
                    nSkipped = (int)bis.skip(nBytesToSkip);
                    if (nSkipped <= 0) return false;
                }
                if (nBytesToSkip < 0) return false;

                int b3 = bis.read(),
                    b4 = bis.read();
                if (b3 <= 0 || b3 > bTweetVersion || b3 != ~((byte)b4))
                    return false;

                bos = V2CLocalFileHandler.getBufferedOutputStream(fNewLog);
                if (bos == null) return false;

                bos.write(b1);
                bos.write(b2);
                bos.write(0);
                bos.write(0);
                bos.write(b3);
                bos.write(b4);
                byte[] bl = new byte[1024];
                int nRead;
                while ((nRead = bis.read(bl)) >= 0) {
                    if (nRead > 0) {
                        bos.write(bl, 0, nRead);
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                V2CLocalFileHandler.closeOutputStream(bos);
                V2CLocalFileHandler.closeInputStream(bis);
            }

            if (!fJSON.renameTo(fDeleteLog))
                return false;
            if (!fNewLog.renameTo(fJSON)) {
                fDeleteLog.renameTo(fJSON);
                return false;
            }

            fDeleteLog.delete();
            return true;
        } //synchronized
    }

    /**
     * Reads a tweet's stored JSON text back from the log at the item's offset. The first five
     * bytes are checked as in parsing, and deleted frames give null. The body after the 14 bytes
     * of header, flags, reserved byte and ID is returned as UTF-8 text if it parses to a JSON
     * object.
     */
    String getResSource(int iRes) {
        V2CTweetItem twitItem = getTweetItem(iRes);
        if (twitItem == null) return null;
        synchronized (vFileOpLock) {
            File f = fLocalJSON;
            if (f == null) return null;
            int nLength = (int) f.length();
            int iOffsetFixed = twitItem.getIndexInFile();
            if (iOffsetFixed < 4) return null;
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(f, "rw");
                raf.seek(iOffsetFixed);
                byte[] bl = new byte[5];
                if (raf.read(bl) != bl.length)
                    return null;

                int nPos = 0,
                    b1 = (int) bl[nPos++],
                    b2 = (int) bl[nPos++];
                if (b1 <= 0 || b1 != ~((byte)b2)) {
                    System.out.println(new StringBuffer("Tweet format error : ").
                                       append(Integer.toHexString(b1)).
                                       append(",").
                                       append(Integer.toHexString(b2)).
                                       toString());
                    return null;
                }
                if ( (byte)b1 != bTweetVersion) {
                    System.out.println("Tweet version error !");
                    return null;
                }

                int nLengthOfTweet = ( (int) (bl[nPos++] & 0xff) << 8) |
                    ( (int) (bl[nPos++] & 0xff));
                if (nLengthOfTweet <= 8) {
                    System.out.println(new StringBuffer(
                        "Tweet offset error : ").append(nLengthOfTweet).
                                       toString());
                    return null;
                }

                int nFlags = bl[nPos++];
                if ( (nFlags & FLAG_DELETE) != 0) return null;
                // Example: a stored length of 310 leaves 300 JSON bytes, starting 14 bytes after
                // the frame start.
                nLengthOfTweet -= 10;
                raf.seek(iOffsetFixed + 14);
                byte[] blSource = new byte[nLengthOfTweet];
                int nLengthForRead = raf.read(blSource);
                if (nLengthForRead != nLengthOfTweet) {
                    return null;
                }
                Object json = null;
                try {
                    json = V2CJSONUtil.parse(blSource, 0, nLengthOfTweet);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
                if (! (json instanceof Map)) return null;
                return new String(blSource, "UTF-8");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ioe) {}
                }
            }
            return null;
        }
    }

    /**
     * Builds a detached item at index 0 from JSON text, as a DM item when cType is 'D'; returns
     * null when the text does not parse to an object.
     */
    V2CResItem createNewResItem(String sSourceJSON) {
        Object json = null;
        try {
            json = V2CJSONUtil.parse(sSourceJSON);
        } catch (IllegalArgumentException iae) {
        }
        if (! (json instanceof Map)) return null;
        return V2CTweetItem.createTweetItem(0, (Map) json, this, cType
                                            ==
                                            'D'
            );
    }

    /**
     * Writes a tweet into the log, either before the frame of twRef or at the end. Insertion
     * copies the log into "_tmp" up to twRef's frame, writes the new frame, copies the rest and
     * swaps the files. Appending writes to the log itself, replacing it with a fresh header when
     * it is shorter than 4 bytes. The counters then take the new item count.
     */
    boolean insertTweetFrom(V2CTweetItem twRef, Map map) {
        int iOffsetFixed, nResIndex;
        synchronized (vFileOpLock) {
            File f = fLocalJSON;
            if (f == null) return false;

            boolean bInsertFromItem = (twRef != null);
            int nLength = (int) f.length();
            boolean bNewFile = (!bInsertFromItem && nLength < 4);
            if (bInsertFromItem) {
                iOffsetFixed = twRef.getIndexInFile();
                if (iOffsetFixed < 4) return false;
                nResIndex = twRef.getResIndex();
            } else {
                iOffsetFixed = nLength;
                nResIndex = nRes;
            }

            V2CTweetItem twitItem = V2CTweetItem.createTweetItem(nResIndex, map,
                this, iTweetType, iOffsetFixed,
                true, hmName);
            if (twitItem == null) return false;
            File fNewLog = null, fDeleteLog = null;
            BufferedInputStream bis = null;
            if (bInsertFromItem) {
                String sPath = f.getPath();
                int nDotPos = sPath.lastIndexOf('.');
                if (nDotPos <= 0) return false;
                fNewLog = new File(new StringBuffer(sPath.substring(0,
                    nDotPos)).append("_tmp").append(sPath.substring(nDotPos)).
                                   toString());
                if (fNewLog.exists() && !fNewLog.delete())
                    return false;
                fDeleteLog = new File(new StringBuffer(sPath.substring(0,
                    nDotPos)).append("_old").append(sPath.substring(nDotPos)).
                                      toString());
                if (fDeleteLog.exists() && !fDeleteLog.delete())
                    return false;
                bis = V2CLocalFileHandler.getBufferedInputStream(f);
                if (bis == null) return false;
            } else {
                fNewLog = f;
            }

            BufferedOutputStream bos =
                V2CLocalFileHandler.getBufferedOutputStream(fNewLog,
                !bInsertFromItem && !bNewFile);
            if (bos == null) return false;

            int nAppendedDataLength;
            try {
                byte[] blJSON, blTransfer = null;
                if (bInsertFromItem) {
                    // The four header bytes are copied as they are. When the reference frame is
                    // not the first, the version pair after the header is checked and copied,
                    // followed by the remaining offset - 6 bytes. Example: offset 1000 copies 4 +
                    // 2 + 994 bytes.
                    for (int i = 0; i < 4; i++) {
                        int b = bis.read();
                        bos.write( (byte) b);
                    }
                    blTransfer = new byte[1024];
                    int nRead, nBytesToWriteRemain;
                    if (iOffsetFixed > 4) {
                        int b1 = bis.read(), b2 = bis.read();
                        if (b1 <= 0 || b1 > bTweetVersion || b1 != ~((byte)b2)) {
                            return false;
                        }
                        bos.write(b1);
                        bos.write(b2);
                    }
                    nBytesToWriteRemain = iOffsetFixed - 4 - 2;
                    if (nBytesToWriteRemain > 0) {
                        while ( (nRead = bis.read(blTransfer, 0, Math.min(
                            nBytesToWriteRemain, blTransfer.length))) >= 0) {
                            if (nRead > 0) {
                                bos.write(blTransfer, 0, nRead);
                                nBytesToWriteRemain -= nRead;
                                if (nBytesToWriteRemain <= 0) break;
                            }
                        }
                    }
                } else if (bNewFile) {
                    bos.write(bFileVersion);
                    bos.write(~bFileVersion);
                    bos.write(0);
                    bos.write(0);
                }

                try {
                    blJSON = V2CJSONUtil.generate(map);
                } catch (Exception e) {
                    return false;
                }
                bos.write(bTweetVersion);
                bos.write(~bTweetVersion);
                int nFrameLength = blJSON.length + 10;
                bos.write(nFrameLength >> 8);
                bos.write(nFrameLength);
                bos.write(twitItem.isFavorited() ? FLAG_FAVORITED : 0);
                bos.write(0);
                long idTweet = twitItem.getTweetID();
                for (int j = 7; j >= 0; j--) {
                    bos.write( (int) (idTweet >> (j << 3)));
                }
                bos.write(blJSON);
                nAppendedDataLength = nFrameLength + 4;
                // In append mode the item goes straight to the end; in insert mode it is placed
                // only after the files were swapped.
                if (!bInsertFromItem) {
                    addResItem(twitItem);
                }
                vNGWordMatrix.checkExpiration(null, vKeywordHighlightSet,
                    vNGTwitterUserSet, vNGTwitterClientSet);
                twitItem.findNGWords(vNGWordMatrix, vKeywordHighlightSet,
                                     vNGTwitterUserSet, vNGTwitterClientSet,
                                     vOwnerUser);
                vNGWordMatrix.checkAppliedTimeChange(null, vKeywordHighlightSet,
                    vNGTwitterUserSet, vNGTwitterClientSet);
                vTweetFilter.applyFilter(twitItem);
                if (bInsertFromItem) {
                    int nRead;
                    while ( (nRead = bis.read(blTransfer)) >= 0) {
                        if (nRead > 0) {
                            bos.write(blTransfer, 0, nRead);
                        }
                    } //while
                } //if bInsertFromItem
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            } finally {
                V2CLocalFileHandler.closeOutputStream(bos);
                V2CLocalFileHandler.closeInputStream(bis);
            }
            if (bInsertFromItem) {
                if (!f.renameTo(fDeleteLog))
                    return false;
                if (!fNewLog.renameTo(f)) {
                    fDeleteLog.renameTo(f);
                    return false;
                }

                fDeleteLog.delete();

                addResItem(null); //grows the item array by one
                V2CResItem[] votlRes = vlResItem;
                // Items from nResIndex on move one slot up, each taking its new index and an
                // offset larger by the inserted frame's size; the new item then fills nResIndex.
                for (int i = nResItem - 1; i > nResIndex; i--) {
                    V2CTweetItem tmpItem = (V2CTweetItem) votlRes[i - 1];
                    if (tmpItem != null) {
                        tmpItem.setResIndex(i);
                        tmpItem.tweetInserted(nAppendedDataLength);
                    }
                    votlRes[i] = tmpItem;
                }
                votlRes[nResIndex] = twitItem;
            } //if
        } //synchronized
        nNewResTh0 = nResLocal0 = nRes0 = nResItem;
        vtiThreadItem.setNResGet(nResItem, true);
        nRes = nResIndex;
        updateState(4, true);
        return true;
    }

    /**
     * Puts a tweet into a hidden thread, which has no log. An item with the same ID is replaced in
     * place. Otherwise the tweet goes right after the last item with a lower ID in the ascending
     * list, and later items shift up. The profile image is then queued for loading.
     */
    boolean insertTweetToHiddenThread(Object objJSON) {
        if (!V2CTwitterBBS.hasHiddenDatName(vtiThreadItem)) return false;
        long nID = getIDFromMap(objJSON);
        if (nID <= 0) return false;
        V2CTweetItem twitem = V2CTweetItem.createTweetItem(0, (Map) objJSON, this,
            72,
            0, true, hmName);
        if (twitem == null) return false;
        long t0New = twitem.getTweetID();
        if (t0New <= 0) return false;
        String sProfileImageURL = twitem.getProfileImageURLString();

        V2CResItem[] vlRes = vlResItem;
        for (int i = nRes - 1; i >= 0; i--) {
            V2CTweetItem tempItem = (V2CTweetItem)vlRes[i];
            if (tempItem == null) continue;
            if (t0New != tempItem.getTweetID()) continue;
            twitem.setResIndex(i);
            vlRes[i] = twitem;
            return true;
        }

        addResItem(null); //grows the item array by one
        vlRes = vlResItem;
        for (int i = nRes - 1; i >= 0; i--) {
            V2CTweetItem tempItem = (V2CTweetItem)vlRes[i];
            if (tempItem != null) {
                if (t0New > tempItem.getTweetID()) {
                    twitem.setResIndex(i + 1);
                    vlRes[i + 1] = twitem;
                    twitem = null;
                    break;
                }
                tempItem.setResIndex(i + 1);
            }
            vlRes[i + 1] = tempItem;
        }
        if (twitem != null)
            vlRes[0] = twitem;

        nNewResTh0 = nResLocal0 = nRes0 = nRes = nResItem;
        vtiThreadItem.setNResGet(nRes, true);
        nState0 = nState = 4;

        if (sProfileImageURL != null) {
            V2CLink.ImageLoadEntry ile = V2CLink.createImageLoadEntry(sProfileImageURL,
                false, null, true);
            if (ile != null) {
                ArrayList arileForReloading = new ArrayList();
                arileForReloading.add(ile);
                V2CLink.addImageLinks(arileForReloading);
            }
        }
        return true;
    }

    /**
     * Removes a tweet from a hidden thread. The search runs from the end and relies on ascending
     * IDs, so meeting a lower ID means the tweet is absent. Later items move down, null slots are
     * dropped, and every counter takes the new length.
     */
    boolean deleteTweetFromHiddenThread(V2CTweetItem twitem) {
        if (!V2CTwitterBBS.hasHiddenDatName(vtiThreadItem)) return false;
        if (twitem == null) return false;
        long t0 = twitem.getTweetID();
        if (t0 <= 0) return false;
        int nIndexDeleteStart = -1;
        V2CResItem[] vlRes = vlResItem;
        for (int i = nResItem - 1; i >= 0; i--) {
            V2CTweetItem tempItem = (V2CTweetItem)vlRes[i];
            if (tempItem == null) continue;
            long t0Current = tempItem.getTweetID();
            if (t0Current < t0) return false;
            if (t0Current == t0) {
                nIndexDeleteStart = i;
                break;
            }
        }
        if (nIndexDeleteStart < 0) return false;

        int k = nIndexDeleteStart;
        for (int i = k + 1; i < nResItem; i++) {
            V2CTweetItem tempItem = (V2CTweetItem)vlRes[i];
            if (tempItem == null) continue;
            tempItem.setResIndex(k);
            vlRes[k] = tempItem;
            ++k;
        }

        nResItem = nRes = nNewResTh = nResLocal = nNewResTh0 = nResLocal0 =
            nRes0 = k;
        vtiThreadItem.setNResGet(nRes, true);
        nState0 = nState = 4;
        return true;
    }

    /**
     * Both wrappers rewrite the flag byte of the item's frame in place.
     */
    boolean markFavorited(V2CTweetItem twitItem) {
        return changeCacheFlag(twitItem, false);
    }

    boolean markDeleted(V2CTweetItem twitItem) {
        return changeCacheFlag(twitItem, true);
    }

    /**
     * The flag byte is byte 4 of the frame. Deleting sets FLAG_DELETE; favoriting sets or clears
     * FLAG_FAVORITED to match the item and returns early when it already matches. Example: flags
     * 0x41 of an unfavorited item become 0x41 & 0xFE = 0x40. Returns true when there is no log.
     */
    private boolean changeCacheFlag(V2CTweetItem twitItem, boolean bDelete) {
        synchronized (vFileOpLock) {
            File f = fLocalJSON;
            if (f == null) return true; //nothing to do.

            int iOffsetFixed = twitItem.getIndexInFile();
            if (iOffsetFixed < 4 || iOffsetFixed >= f.length()) return false;
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(f, "rw");
                raf.seek(iOffsetFixed);
                byte[] bl = new byte[5];
                if (raf.read(bl) != bl.length)
                    return false;
                byte b = bl[0];
                if (b <= 0 || b > bTweetVersion || b != ~bl[1]) {
                    System.out.println("invalid version !");
                    return false;
                }
                int flags = bl[4];
                // The seek goes back to the flag byte, since reading moved past it.
                raf.seek(iOffsetFixed + 4);
                if (bDelete) {
                    flags |= FLAG_DELETE;
                } else {
                    if (twitItem.isFavorited()) {
                        if ( (flags & FLAG_FAVORITED) != 0)
                            return true;
                        flags |= FLAG_FAVORITED;
                    } else {
                        if ( (flags & FLAG_FAVORITED) == 0)
                            return true;
                        flags &= (FLAG_FAVORITED ^ 0xff);
                    }
                }
                raf.writeByte(flags);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ioe) {}
                }
            }
            return true;
        }
    }

    /**
     * Turns the fetch outcome into nRetCode: 1 for an interrupted worker, and 7 for no connection
     * or an error. An error's message comes from the JSON "error" field, prefixed with the
     * response code, or else from the connection. If the code is still 1000: 0 for 200, 206 and
     * 304, 5 for 302, 7 otherwise. Only 200 and 206 record the last-get time.
     */
    boolean setUpdateThreadResult(V2CHttpUtil.CAndC conn) {
        if (Thread.currentThread().isInterrupted()) {
            nRetCode = 1;
            return false;
        }
        if (conn == null) {
            nRetCode = 7;
            if (sErrorMessage == null)
                sErrorMessage = "HTTPError (Unknown)";
            return false;
        } else if (conn.isError()) {
            Object objJSON = conn.getErrorJSONObject();
            String sErrorMessage = null;
            if (objJSON instanceof Map) {
                sErrorMessage = getStringFromMap(objJSON, "error");
                if (sErrorMessage != null) {
                    int nCode = conn.getResponseCode();
                    if (nCode > 0) {
                        sErrorMessage = new StringBuffer(
                            "Response Code: ").append(nCode).append(" ").
                            append(sErrorMessage).toString();
                    }
                }
            }
            if (sErrorMessage == null)
                sErrorMessage = conn.getErrorMessage();
            this.sErrorMessage = sErrorMessage;
            nRetCode = 7;
            return false;
        }
        nHTTPResponseCode = conn.getResponseCode();
        if (nRetCode == 1000) {
            switch (nHTTPResponseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
                vtiThreadItem.setTLastGet();
                break;
            case HttpURLConnection.HTTP_MOVED_TEMP:
                nRetCode = 5;
                return true;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                break;
            default:
                nRetCode = 7;
                return true;
            }
            nRetCode = 0;
        }
        return true;
    }

    /**
     * Stores nRes0 as the thread item's count; with bLoadLog the state and the status string are
     * refreshed too.
     */
    void updateThreadInfo(boolean bLoadLog) {
        int nResAfter = nRes0;
        vtiThreadItem.setNResGet(nResAfter, true);
        if (bLoadLog) {
            updateState(4, false);
            setStatusString();
        }
    }

    String getStatusFormat() {
        return null;
    }

    /**
     * Appends the rate limit to the status message: the remaining calls, the limit in parentheses
     * when known, and the time to reset in whole minutes from 60 seconds on, otherwise in seconds.
     * Values come from vLastAuthUser for this type's endpoint (slot 0 remaining, 1 reset, 2
     * limit), or else from the static fields. Example: a reset 125 seconds ahead shows 2 minutes.
     */
    void createStatusMessage() {
        super.createStatusMessage();
        V2CTwitterUser usr = vLastAuthUser;
        long[] laRateLimits = null;
        if (usr != null) {
            laRateLimits = usr.getRateLimits(getURLFromType());
        }
        int nCurrentLimit = (usr != null ? (int) laRateLimits[0] :
                             nRateLimitRemaining),
            nRateLimitMax = (usr != null ? (int) laRateLimits[2] : nRLLimit);
        // A negative remaining count, which is the value set before each fetch, suppresses this
        // part.
        if (nCurrentLimit < 0) return;
        long ltCurrentServerDate = (usr != null ? (usr.ltServerDate) :
                                   ltServerDate),
            ltNextReset = (usr != null ? laRateLimits[1] : ltRateLimitReset);
        StringBuffer sb = new StringBuffer(sStatusMessage);
        sb.append(" [残り ").append(nCurrentLimit);
        if (nRateLimitMax > 0)
            sb.append('(').append(nRateLimitMax).append(')');
        sb.append('回');
        if (ltCurrentServerDate > 0 && ltNextReset > 0 &&
            ltNextReset > ltCurrentServerDate) {
            sb.append('/');
            long t = ltNextReset - ltCurrentServerDate;
            if (t >= 60) {
                sb.append(t / 60).append('分');
            } else {
                sb.append(t).append('秒');
            }
        }
        sb.append(']');
        sStatusMessage = sb.toString();
    }

    /**
     * Reapplies the tweet filter to every item, then asks the panel to recheck new tweets.
     */
    void applyFilter() {
        V2CTweetFilter vF = vTweetFilter;
        V2CResItem[] vlRes = vlResItem;
        for (int i = 0, n = nRes; i < n; i++) {
            V2CTweetItem twitem = (V2CTweetItem) vlRes[i];
            if (twitem == null) continue;
            vF.applyFilter(twitem);
        }
        vtpThreadPanel.checkNewTweets();
    }

    boolean hasUpdateSucceeded() {
        return false;
    }

    boolean wasNotActive() {
        return false;
    }

    void checkReply(boolean bReflectModification) {
    }

    /**
     * Shows a tray notice for new non-NG tweets after a successful fetch. If bit 1 of the thread's
     * 'W' setting is set, it overrides the global settings: bit 2 allows notices, and bit 4 allows
     * them while the application has focus. Tweets are taken newest first, and IDs already in the
     * shared ring buffer are skipped. On UNIX only one message is shown; elsewhere messages are
     * collected up to 1000 characters.
     */
    void displayNotification() {
        V2CThreadItem thi = vtiThreadItem;
        V2CTweetContributors.checkName(thi);
        if (V2CTwitterBBS.isFavoriteThread(thi) ||
            V2CTwitterBBS.isRetweetThread(thi)) return;
        if (V2CApp.javaVersionLessThan(1, 6)) return;
        boolean bCanNotify = V2CTwitterBBS.useSystemTray(),
            bNotifyEvenActive = V2CTwitterBBS.bNotifyWhenActive;
        V2CPackedPropValue ppv = thi.getProperty().
            getPackedValue("Thread.TwitterConf:");
        if (ppv != null) {
            int i = ppv.getInt('W');
            if ( (i & 1) != 0) {
                bCanNotify = ((i & 2) != 0);
                bNotifyEvenActive = bCanNotify && ((i & 4) != 0);
            }
        }
        if (!bCanNotify) {
            return;
        }
        if (!bNotifyEvenActive) {
            if (V2CMain.hasFocusInApplication())
                return;
        }
        if (nRetCode != 0) {
            return;
        }
        int nPanelMessagesCount = nRes;
        int nLocalResCount = nResLocal;
        if (nPanelMessagesCount <= nLocalResCount) {
            return;
        }
        long[] lastIDArray = vNotifiedIDs;
        if (lastIDArray == null) {
            lastIDArray = vNotifiedIDs = new long[64];
        }
        long nTweetID;
        StringBuffer sbNotify = new StringBuffer();

        out: for (int i = nPanelMessagesCount - 1; i >= nLocalResCount; i--) {
            V2CTweetItem twitem = getTweetItem(i);
            if (twitem == null || !twitem.isNotNG()) {
                continue;
            }
            nTweetID = twitem.getTweetID();
            if (nTweetID <= 0) continue;
            // The scan stops at the first unused slot (0); once all 64 slots are used, the oldest
            // are overwritten.
            for (int j = 0; j < lastIDArray.length; j++) {
                long lNotifiedID = lastIDArray[j];
                if (lNotifiedID == 0) {
                    break;
                } else if (lNotifiedID == nTweetID) {
                    //already notified
                    continue out;
                }
            }
            lastIDArray[iNotifiesIDIndex] = nTweetID;
            iNotifiesIDIndex = (iNotifiesIDIndex + 1) % lastIDArray.length;
            String sBalloonMessage = twitem.getNotificationMessage();
            if (sBalloonMessage == null)
                continue;
            sbNotify.append(sBalloonMessage);
            if (!V2CApp.isUNIX() && sbNotify.length() < 1000)
                continue;
            break;
        } //for
        if (sbNotify.length() > 0) {
            V2CMain.displayTrayMessage(new StringBuffer("V2C 新着 ").append(
                nPanelMessagesCount -
                nLocalResCount).append("件 [").
                                       append(vtiThreadItem.getTitle()).
                                       append(']').
                                       toString(),
                                       sbNotify.toString());
        }
    }

    /**
     * Chooses the completion sound. With new tweets, the user-property or keyword-highlight sound
     * with the highest weight wins, user sounds also on equal weight. The thread default comes
     * next, where "." means silence. Without new tweets after 200, 206 or 304, type 'o' is used
     * unless silent. Every other outcome gives type 'x' and sets baNotifyByTeppo[0].
     */
    String getCompSound(boolean bSilent, boolean[] baNotifyByTeppo) {
        char cAlarmType = 0;
        if (nRetCode != 0) {
        } else if (nRes > nResLocal) {
            String[] saSoundByName = new String[1];
            V2CKeywordHighlightItem[] khwaKeywordHighlight =
                vKeywordHighlightSet.getKeywordHighlightItemArray();
            V2CKeywordHighlightItem[] khwdaMatched = (khwaKeywordHighlight != null &&
                khwaKeywordHighlight.length > 0
                ? new V2CKeywordHighlightItem[khwaKeywordHighlight.length] : null);
            boolean bHasValidMessage = false;
            String sSoundName = null;
            int nSoundWeight, nSoundWeightBest = -1;
            for (int i = nResLocal, n = nRes; i < n; i++) {
                V2CTweetItem twitem = getTweetItem(i);
                if (twitem == null || !twitem.isNotNG()) continue;
                bHasValidMessage = true;
                V2CTwitterUserProperty usrProp = twitem.getUserProperty();
                if (usrProp != null) {
                    String sUserSoundName = usrProp.getSoundName();
                    if (sUserSoundName != null) {
                        if ((nSoundWeight = usrProp.getSoundWeight()) >=
                            nSoundWeightBest) {
                            nSoundWeightBest = nSoundWeight;
                            sSoundName = sUserSoundName;
                        }
                    }
                }
                int v = twitem.checkKeywordHighlight(khwaKeywordHighlight,
                    saSoundByName, khwdaMatched);
                if (v > nSoundWeightBest && saSoundByName[0] != null) {
                    nSoundWeightBest = v;
                    sSoundName = saSoundByName[0];
                }
            } //for
            // The tab images show the keywords matched among the new tweets.
            vtpThreadPanel.setTabImages(null, khwdaMatched, null);
            if (sSoundName == null) {
                sSoundName = V2CTwitterBBS.getNewTweetSoundName(
                    vtiThreadItem);
                if (".".equals(sSoundName))
                    return null;
            }
            if (sSoundName != null) {
                return sSoundName;
            } else if (bSilent) {
                return null;
            } else {
                cAlarmType = (bHasValidMessage ? 'w' : 'o');
            }
        } else if ( (nHTTPResponseCode == HttpURLConnection.HTTP_OK ||
                     nHTTPResponseCode == HttpURLConnection.HTTP_PARTIAL ||
                     nHTTPResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                   && nRes == nResLocal) {
            if (bSilent)
                return null;
            cAlarmType = 'o';
        } //if-else
        if (cAlarmType == 0) {
            cAlarmType = 'x';
            baNotifyByTeppo[0] = true;
        }
        return V2CSoundUtil.getSoundName(cAlarmType);
    }

    /**
     * Resets the display state of every item after the NG words were cleared.
     */
    void ngWordCleared() {
        int nPanelMessagesCount = nRes;
        V2CResItem[] vlRes = vlResItem;
        for (int i = 0; i < nPanelMessagesCount; i++) {
            V2CResItem ert = vlRes[i];
            if (ert == null) continue;
            ert.resetDisplayState();
        } //for
    }

    /**
     * After NG definitions change, all sets are marked changed and every item is matched again
     * between the expiration and applied-time checks. If any findNGWords call returns true, all
     * panels are updated with 'I'.
     */
    void ngWordChanged() {
        vNGWordMatrix.itemChanged();
        vKeywordHighlightSet.itemChanged();
        vNGTwitterUserSet.itemChanged();
        vNGTwitterClientSet.itemChanged();

        vNGWordMatrix.checkExpiration(null, vKeywordHighlightSet,
            vNGTwitterUserSet, vNGTwitterClientSet);

        boolean bRetweetChanged = false;
        int nPanelMessagesCount = nRes;
        V2CResItem[] vlRes = vlResItem;
        for (int i = 0; i < nPanelMessagesCount; i++) {
            V2CTweetItem twitem = (V2CTweetItem)vlRes[i];
            if (twitem == null) continue;
            twitem.resetDisplayState();
            if (twitem.findNGWords(vNGWordMatrix, vKeywordHighlightSet,
                                   vNGTwitterUserSet, vNGTwitterClientSet,
                                   vOwnerUser))
                bRetweetChanged = true;
        } //for

        vNGWordMatrix.checkAppliedTimeChange(null, vKeywordHighlightSet,
            vNGTwitterUserSet, vNGTwitterClientSet);

        if (bRetweetChanged) {
            V2CThreadPanel.applyNGWordToPanels('I', null);
        }
    }

    /**
     * Clears the slot of a tweet that is still at its index below nRes0. When the last item is
     * removed and no items lie beyond nRes0, trailing null slots are trimmed as well, and the
     * counters drop to the new end.
     */
    boolean removeTweet(V2CTweetItem twDelete) {
        if (twDelete == null) return false;
        int nResFirst = nRes0, nIndex = twDelete.getResIndex();
        if (nIndex < 0 || nIndex >= nResFirst) return false;
        V2CResItem[] vlRes = vlResItem;
        if ((V2CTweetItem)vlRes[nIndex] != twDelete) return false;
        vlRes[nIndex] = null;
        if (nIndex == nResFirst - 1) {
            if (nResItem == nResFirst) { //should remove null elements
                while (nIndex > 0 && vlRes[nIndex - 1] == null)
                    --nIndex;
                nResItem = nRes0 = nIndex;
                if (nRes > nIndex) nRes = nIndex;
                if (nResLocal > nIndex) nResLocal = nIndex;
                if (nNewResTh > nIndex) nNewResTh = nIndex;
            } //if
        } //if
        return true;
    }

    void recursiveHideChanged() {
    }

    int getResNumHide(int iRes) {
        return 0;
    }

    void setResNumHide(int iRes, boolean bToHide, boolean bRecursive) {
    }

    void resNumHideChanged(int n) {
    }

    void saveResHideCache() {
    }

    boolean checkResOfName(V2CResItem eve) {
        return false;
    }

    /**
     * Adds the screen name of every loaded item.
     */
    void getUserNames(Set setNames) {
        String sName;
        V2CResItem[] vlRes = vlResItem;
        for (int i = nRes - 1; i >= 0; i--) {
            V2CTweetItem tweetItem = (V2CTweetItem) vlRes[i];
            if (tweetItem == null) continue;
            if ( (sName = tweetItem.getUserName()) != null) {
                setNames.add(sName);
            }
        }
    }

    /**
     * Keys of hmName, the map passed to createTweetItem for every item built here.
     */
    Set getNameSet() {
        return hmName.keySet();
    }

    /**
     * Looks up a tweet ID near a hint, walking back from hint + 10 (capped at nRes) through IDs
     * assumed ascending, and gives up at the 11th lower ID. The item is returned only if its own
     * index matches its slot.
     */
    V2CTweetItem getTweetOfID(long lIDLong, int iHintRes) {
        V2CResItem[] vlRes = vlResItem;
        int iSearchLimit = iHintRes + 10;
        if (iSearchLimit > nRes)
            iSearchLimit = nRes;
        int nSearchMax = 10;
        for (int i = iSearchLimit - 1; i >= 0; i--) {
            V2CTweetItem twitem = (V2CTweetItem) vlRes[i];
            if (twitem == null) continue;
            long t = twitem.getTweetID();
            if (t <= 0) continue;
            if (t < lIDLong) {
                if (nSearchMax-- <= 0)
                    break;
                continue;
            } else if (t == lIDLong) {
                return twitem.getResIndex() == i ? twitem : null;
            }
        } //for
        return null;
    }

    /**
     * Follows in-reply-to IDs backwards through the ascending list and collects indices; an ID
     * lower than the one sought ends the walk. Returns the indices oldest first, or null when only
     * the tweet itself was found. Example: item 10 replies to item 7, which replies to item 3, so
     * the stack 10, 7, 3 is returned as 3, 7, 10.
     */
    int[] getReplyChain(V2CTweetItem twitem) {
        if (twitem == null) return null;
        long lInReplyToTweetID = twitem.getInReplyToTweetID();
        if (lInReplyToTweetID <= 0) return null;
        ArrayList arStack = new ArrayList();
        int iResCurrent = twitem.getResIndex();
        arStack.add(new Integer(iResCurrent));
        V2CResItem[] vlRes = vlResItem;
        for (int i = iResCurrent - 1; i >= 0; i--) {
            V2CTweetItem tempItem = (V2CTweetItem) vlRes[i];
            if (tempItem == null) continue;
            long t = tempItem.getTweetID();
            if (t <= 0) continue;
            if (t < lInReplyToTweetID) break;
            if (t == lInReplyToTweetID) {
                arStack.add(new Integer(tempItem.getResIndex()));
                lInReplyToTweetID = tempItem.getInReplyToTweetID();
                if (lInReplyToTweetID <= 0)
                    break;
            }
        }
        int nResCount = arStack.size();
        if (nResCount <= 1)
            return null;
        int[] iaRes = new int[nResCount];
        for (int i = iaRes.length - 1; i >= 0; i--) {
            iaRes[i] = ( (Integer) arStack.get(nResCount - i - 1)).
                intValue();
        }
        return iaRes;
    }

    /**
     * Indices of tweets written by any of the given users. nFilter 0 takes all items, -1 only
     * unfiltered items (state 0), and other values items whose filtered state shares a bit with
     * it; the searches below use the same filter.
     */
    int[] getTweetsOfUsers(long[] laUserID, int nFilter) {
        int nResCount, i, j;
        long t;
        if (laUserID == null || (nResCount = laUserID.length - 1) < 0)
            return null;
        V2CResItem[] vlRes = vlResItem;
        int nAllRes = nRes,
            nIndicesCount = 0;
        int[] naIndices = new int[nAllRes];
        int nState;
        for (i = 0; i < nAllRes; i++) {
            V2CTweetItem tempItem = (V2CTweetItem) vlRes[i];
            if (tempItem == null) continue;
            if (nFilter != 0) {
                nState = tempItem.getFilteredState();
                if (nFilter == -1) {
                    if (nState != 0)
                        continue;
                } else {
                    if ( (nState & nFilter) == 0)
                        continue;
                }
            }
            if ( (t = tempItem.getUserID()) <= 0) continue;
            for (j = nResCount; j >= 0; j--) {
                if (t == laUserID[j]) {
                    naIndices[nIndicesCount++] = i;
                    break;
                }
            } //for
        } //for
        if (nIndicesCount == 0) return null;
        int[] iaResults = new int[nIndicesCount];
        System.arraycopy(naIndices, 0, iaResults, 0, nIndicesCount);
        return iaResults;
    }

    /**
     * A tweet matches if its author is the user from V2CTwitterBBS.getUserID with cFlags. With
     * bSearchAll and no mention search, retweets owned by that user also match. Failing that,
     * tweets by the given screen name match, or, in a full mention search, tweets by users that
     * twitem mentions. In a plain mention search, tweets mentioning twitem's author match. Names
     * are compared ignoring case.
     */
    int[] getTweetsOfUser(V2CTweetItem twitem, char cFlags, String sUserScreenName, boolean bSearchMentions,
                         boolean bSearchAll, int nFilter) {
        if (twitem == null) return null;
        long nUserID = V2CTwitterBBS.getUserID(twitem, cFlags);
        if (nUserID <= 0) return null;
        boolean bMatchRetweetOwner = (!bSearchMentions && bSearchAll);
        V2CResItem[] vlRes = vlResItem;
        int nAllRes = nRes,
            nIndicesCount = 0, nState;
        int[] naIndices = new int[nAllRes];
        String[] saMentionNames = null;
        if (sUserScreenName != null) {
            saMentionNames = new String[] {
                sUserScreenName
            };
        } else if (bSearchMentions && bSearchAll)
            saMentionNames = twitem.getMentionedUsers();
        String sUserScreenNameBase = null;
        if (bSearchMentions && !bSearchAll)
            sUserScreenNameBase = twitem.getUserName();
        boolean bHit;
        for (int i = 0; i < nAllRes; i++) {
            V2CTweetItem tempItem = (V2CTweetItem) vlRes[i];
            if (tempItem == null) continue;
            if (nFilter != 0) {
                nState = tempItem.getFilteredState();
                if (nFilter == -1) {
                    if (nState != 0)
                        continue;
                } else {
                    if ( (nState & nFilter) == 0)
                        continue;
                }
            }
            bHit = false;
            if (tempItem.getUserID() == nUserID || (bMatchRetweetOwner && tempItem.isRetweet() &&
                tempItem.getOwnerUserID() == nUserID)) {
                bHit = true;
            } else if (saMentionNames != null) {
                String sName = tempItem.getUserName();
                if (sName != null) {
                    for (int j = saMentionNames.length - 1; j >= 0; --j) {
                        if (sName.equalsIgnoreCase(saMentionNames[j])) {
                            bHit = true;
                            break;
                        }
                    } //for
                }
            } else if (sUserScreenNameBase != null) {
                if (tempItem.containsMentionToUser(sUserScreenNameBase))
                    bHit = true;
            }
            if (bHit) naIndices[nIndicesCount++] = i;
        } //for
        if (nIndicesCount == 0)
            return null;

        int[] iaResults = new int[nIndicesCount];
        System.arraycopy(naIndices, 0, iaResults, 0, nIndicesCount);
        return iaResults;
    }

    /**
     * Indices of tweets whose screen name matches, ignoring case.
     */
    int[] getResOfName(String sScreenName, int nFilter) {
        if (sScreenName == null) return null;
        String sName;
        V2CResItem[] vlRes = vlResItem;
        int nAllRes = nRes,
            nIndicesCount = 0,
            nState;
        int[] naIndices = new int[nAllRes];
        for (int i = 0; i < nAllRes; i++) {
            V2CTweetItem tempItem = (V2CTweetItem) vlRes[i];
            if (tempItem == null) continue;
            if (nFilter != 0) {
                nState = tempItem.getFilteredState();
                if (nFilter == -1) {
                    if (nState != 0)
                        continue;
                } else {
                    if ( (nState & nFilter) == 0)
                        continue;
                }
            }
            sName = tempItem.getUserName();
            if (sScreenName.equalsIgnoreCase(sName))
                naIndices[nIndicesCount++] = i;
        } //for
        if (nIndicesCount == 0)
            return null;
        int[] iaResults = new int[nIndicesCount];
        System.arraycopy(naIndices, 0, iaResults, 0, nIndicesCount);
        return iaResults;
    }

    V2CTweetItem getResOfTweetID(long lTweetIDToSearch) {
        if (lTweetIDToSearch <= 0) return null;
        V2CResItem[] vlRes = vlResItem;
        long tCurrent;
        for (int i = 0, nAllRes = nRes; i < nAllRes; i++) {
            V2CTweetItem tempItem = (V2CTweetItem) vlRes[i];
            if (tempItem == null) continue;
            tCurrent = tempItem.getTweetID();
            if (tCurrent != lTweetIDToSearch) continue;
            return tempItem;
        }
        return null;
    }

    /**
     * Indices of tweets that containsLink reports for the base or expanded link.
     */
    int[] getTweetsContainsLink(String sBase, String sExpanded, int nFilter) {
        if (sBase == null) return null;
        V2CResItem[] vlRes = vlResItem;
        int nAllRes = nRes,
            nIndicesCount = 0,
            nState;
        int[] naIndices = new int[nAllRes];
        for (int i = 0; i < nAllRes; i++) {
            V2CTweetItem tempItem = (V2CTweetItem) vlRes[i];
            if (tempItem == null) continue;
            if (nFilter != 0) {
                nState = tempItem.getFilteredState();
                if (nFilter == -1) {
                    if (nState != 0)
                        continue;
                } else {
                    if ( (nState & nFilter) == 0)
                        continue;
                }
            }
            if (tempItem.containsLink(sBase, sExpanded))
                naIndices[nIndicesCount++] = i;
        } //for
        if (nIndicesCount == 0)
            return null;
        int[] iaResults = new int[nIndicesCount];
        System.arraycopy(naIndices, 0, iaResults, 0, nIndicesCount);
        return iaResults;
    }

    int[] getResOfID(int nCurrentLine, String sQueryID) {
        return null;
    }

    int[] getResOfIDAlias(int nCurrentLine, String sQueryID) {
        return null;
    }

    int[] getResOfAux(int nCurrentLine, String sAux) {
        return null;
    }

    int[] getResOfBeID(int nCurrentLine) {
        return null;
    }

    /**
     * Only a request for the selected tweet within range gives a single index.
     */
    int[] getReferenceNumber(int iRes, boolean bNtToSelectedRes) {
        if (!bNtToSelectedRes || iRes < 0 || iRes >= nRes)
            return null;
        return new int[] {
            iRes
        };
    }

    /**
     * Unlike the searches above, names are compared case-sensitively here, and a first pass counts
     * the matches to size the result.
     */
    int[] filterResWithRanking(V2CNameRankingPanel pnlNameRanking) {
        String sSelectedName = pnlNameRanking.getSelectedName();
        int nAllRes = nRes;
        boolean[] baFiltered = new boolean[nAllRes];
        String sName;
        V2CResItem[] vlRes = vlResItem;
        for (int i = 0; i < nAllRes; i++) {
            V2CResItem ert = vlRes[i];
            if (ert == null) continue;
            sName = ert.getUserName();
            if (sName == null || !sName.equals(sSelectedName)) continue;
            baFiltered[i] = true;
        } //for
        int nResultsCount = 0;
        for (int i = 0; i < baFiltered.length; i++) {
            if (baFiltered[i]) ++nResultsCount;
        }
        if (nResultsCount == 0) return null;
        int k = 0;
        int[] iaResults = new int[nResultsCount];
        for (int i = 0; i < baFiltered.length; i++) {
            if (baFiltered[i]) {
                iaResults[k++] = i;
            }
        } //for
        return iaResults;
    }

    int[] createRefCountArray() {
        return new int[getNRes()];
    }

    V2CResLabel getResLabel(int i) {
        return null;
    }

    boolean isResChecked(int iRes) {
        return false;
    }

    boolean isAnyResChecked() {
        return false;
    }

    int[] getCheckedResNums() {
        return null;
    }

    void invertResCheck(int[] iaResNums, int nEntries) {
    }

    void clearAllResCheck() {
    }

    void checkResFrom(int nEntries, boolean bCheck,
                      int[] iaResNums, int nResNums) {
    }

    void checkRes(int i, boolean bCheck) {
    }

    void checkAA() {
    }

    boolean isAARes(V2CResItem twitem, boolean bForceCheckAA) {
        return false;
    }

    int getAARes(int iAARes) {
        return 0;
    }

    void setAARes(V2CResItem twitemToSet, boolean bIsAA, boolean bReset) {
    }

    int getIDRepNum(String sID) {
        return 0;
    }

    void endCheckThreadScript() {
    }

    void setOriginalLink(String sLink) {
    }

    void clearDisplayConversion() {
    }

    /**
     * The bound is nResItem, so slots past nRes are reachable; out-of-range indices and empty
     * slots give null.
     */
    V2CTweetItem getTweetItem(int iRes) {
        if (iRes < 0 || iRes >= nResItem)
            return null;
        return (V2CTweetItem) vlResItem[iRes];
    }

    /**
     * User timelines show the profile address of the owner of the newest tweet that has one; other
     * types use the thread item's string.
     */
    String getAddressBarString() {
        if (cType == 'U') {
            for (int i = nResItem - 1; i >= 0; i--) {
                V2CTweetItem twitem = getTweetItem(i);
                if (twitem == null) continue;
                String sOwnerScreenName = twitem.getOwnerUserName();
                if (sOwnerScreenName == null) continue;
                return new StringBuffer("http://twitter.com/").append(
                    sOwnerScreenName).toString();
            }
        }
        return vtiThreadItem.getAddressBarString();
    }

    /**
     * Worker body for updateThread: it holds the fetch arguments and runs doUpdateThread once.
     */
    private class UpdateThread implements Runnable {
        final boolean bExplicit;
        final int nPreviousPages;
        final int iGetFromIndex, nGetFromPages;
        UpdateThread(boolean bExplicit, int nPreviousPages,
                     int iGetFromIndex, int nGetFromPages) {
            this.bExplicit = bExplicit;
            this.nPreviousPages = nPreviousPages;
            this.iGetFromIndex = iGetFromIndex;
            this.nGetFromPages = nGetFromPages;
        }
        public void run() {
            doUpdateThread(nPreviousPages, iGetFromIndex, nGetFromPages);
        }
        boolean isInterruptedOrOffline() {
            return (Thread.currentThread().isInterrupted() ||
                    !V2CMain.isOnlineMode());
        }
    } //class UpdateThread

}
