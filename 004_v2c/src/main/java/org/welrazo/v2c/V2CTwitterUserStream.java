/*
 * Reads a Twitter stream on its own thread, cuts the incoming bytes into length-prefixed JSON
 * objects, and queues them for V2CTwitterUSDispatcher on the Swing thread. Each account can have
 * its own user stream, and there is one shared filter stream that follows user IDs collected from
 * open user-timeline threads and chosen lists. run keeps reconnecting through
 * V2CHttpUtil.connectTwitterStream. newStreamData fills vObjectBuffer and schedules the
 * dispatcher, which drains it through getStreamLine. Queued objects are held back while the stream
 * is paused, and a user stream is paused while its REST round for the 'T', 'M' and 'D' threads,
 * started by hasRESTTried and recorded by setRESTTried, is still running.
 */
package org.welrazo.v2c;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Twitter Stream API を処理するにゃ。
 */
public class V2CTwitterUserStream implements Runnable,V2CTwitterConstants
{
 /**
  * Debug tracing to standard output is on only when V2CReleaseInfo.isEqual(102,91,0) holds.
  */
 private static final boolean
  bDebugPrint = V2CReleaseInfo.isEqual(102,91,0);

 /**
  * run compares these codes with the result of connectTwitterStream, and it also checks the raw
  * value 420 separately; inside newStreamData, RET_TOOMANYERROR is reused as a local parse-error
  * flag.
  */
 static final int
  RET_OFFLINE = 1,
  RET_INTERRUPT = 2,
  RET_SSLERROR = 3,
  RET_DISCONNECT = 4,
  RET_TOOMANYERROR = 5,
  RET_NORMAL = 6;

 /**
  * Starting reuses the open 'T' panel (stop its update, restart its timer) or, if none is open,
  * opens the 'T' thread in the background. Stopping acts only when the 'T' panel is open: it ends
  * the stream there and restarts the REST timers of the 'T' and 'M' panels, and of the 'D' panel
  * when DMs are used.
  */
 static void changeUserStream(
  V2CTwitterUser vTwitterUser,boolean bStart)
 {
  V2CThreadPanel vThreadPanel = V2CTwitterBBS.getThreadPanelOfType(vTwitterUser,'T');

  if (bStart) {
   if (vThreadPanel != null) {
    vThreadPanel.stopUpdate();
    vThreadPanel.startTwitterTimer();
   }
   else {
    V2CThreadItem vThreadItem = V2CTwitterBBS.getThreadOfType(vTwitterUser,'T');
    if (vThreadItem != null) {
     V2CThreadOpenRequest vThreadItemOpenRequest = new V2CThreadOpenRequest();
     vThreadItemOpenRequest.setOpenBackground(true);
     vThreadItem.open(false,true,vThreadItemOpenRequest);
    }
   }
  }
  else {
   if (vThreadPanel != null) {
    vThreadPanel.stopTwitterUserStream();
    vThreadPanel.startTwitterTimer();

    startNormalRESTUpdate(vTwitterUser,'M');
    if (vTwitterUser.getUseDM())
     startNormalRESTUpdate(vTwitterUser,'D');
   }
  }
 }

 private static void startNormalRESTUpdate(
  V2CTwitterUser vTwitterUser,char cThreadType)
 {
  V2CThreadPanel vThreadPanel = V2CTwitterBBS.getThreadPanelOfType(vTwitterUser,cThreadType);
  if (vThreadPanel != null)
   vThreadPanel.startTwitterTimer();
 }

 final V2CTwitterUser vTwitterUser;
 final boolean bFilter;

 /**
  * Holds bytes not yet parsed; nSourceByte counts the valid bytes at its front and carries a
  * partial frame over to the next newStreamData call.
  */
 byte[] blSourceBuffer = new byte[8192];
 int nSourceByte;
 /**
  * FIFO of JSON object strings, guarded by its own monitor, because the stream thread adds to it
  * and the Swing side removes from it.
  */
 final ArrayList vObjectBuffer = new ArrayList();
 boolean bPaused;
 boolean bDisconnected;
 Thread vStreamThread;
 V2CTwitterUSDispatcher vTwitterUSDispatcher;
 /**
  * Bitmask of the REST_* flags below; 0 means no REST round has started yet.
  */
 int iRESTState;

 /**
  * REST_TRYING is below every *TRIED bit, so "iRESTState < REST_TRYING" in hasRESTTried is true
  * only for state 0.
  */
 private static final int
  REST_NOTTRIED   = 0x00,
  REST_TRYING     = 0x01,
  REST_HOMETRIED  = 0x02,
  REST_MENTIONTRIED = 0x04,
  REST_DMTRIED    = 0x08,
  REST_TRIED      = REST_HOMETRIED | REST_MENTIONTRIED | REST_DMTRIED;

 /**
  * The live shared filter stream; vPrevFilterStream holds the stream it replaced until the
  * replacement delivers data.
  */
 static V2CTwitterUserStream vFilterStream;

 /**
  * restartFilter does nothing until startFilterStream has set this.
  */
 static boolean bCanRestartFilter;

 boolean bDisconnectMessage;

 static V2CTwitterUserStream start(V2CTwitterUser vTwitterUser)
 {
  if (vTwitterUser != null) {
   V2CTwitterUserStream vTwitterUserStream = new V2CTwitterUserStream(vTwitterUser);
   vTwitterUserStream.connect();
   return vTwitterUserStream;
  }
  else
   return null;
 }

 /**
  * Sorted follow IDs that the current filter stream uses; it is replaced only when
  * checkFilterFollow sees a change.
  */
 private static long[] vFilterFollow;

 /**
  * IDs come from open user-timeline threads with filter streaming on (conf 'I' > 0), then from the
  * members of lists in getFilterStreamListIDs. Removing each list ID from that set means a list
  * shared by several users is read only once. Reading stops once 5000 IDs are reached. An empty
  * result returns false and keeps the old array.
  */
 private static boolean checkFilterFollow()
 {
  HashSet vIDs = new HashSet();

  V2CThreadPanel[] vThreadPanels = V2CThreadPanel.getOpenThreadPanels();
  for (int i=vThreadPanels.length-1;i>=0;i--) {
   V2CThreadItem vThreadItem = vThreadPanels[i].getThreadItem();
   if (V2CTwitterBBS.isUserTLThread(vThreadItem) &&
       V2CTwitterBBS.getUseFilterStream(vThreadItem)) {
    long nID = V2CTwitterBBS.getThreadConfLong(vThreadItem,'I');
    if (nID > 0)
     vIDs.add(new Long(nID));
   }
  }

  HashSet vListIDs = V2CTwitterUtil.getFilterStreamListIDs();
  V2CTwitterUser[] vTwitterUsers = V2CTwitterUser.getUsers();

  GET_LIST:
  for (int i=0;i<vTwitterUsers.length;i++) {
   ArrayList vLists = vTwitterUsers[i].getLists(true);
   int nLists = vLists.size();
   for (int j=0;j<nLists;j++) {
    V2CTwitterListItem vListItem = (V2CTwitterListItem)vLists.get(j);
    if (vListIDs.remove(new Long(vListItem.getID()))) {
     vListItem.getMembers(vIDs);
     if (vIDs.size() >= 5000)
      break GET_LIST;
    }
   }
  }

  long[] vFilterFollow = V2CTwitterUserStream.vFilterFollow;
  int nIDs = vIDs.size();
  if (nIDs == 0) return false;

  // Only 5000 IDs are kept, and HashSet iteration order decides which ones.
  if (nIDs >= 5000)
   nIDs = 5000;

  long[] vIDsArray = new long[nIDs];
  int nIterator = 0;
  Iterator vIDIterator = vIDs.iterator();
  while (vIDIterator.hasNext()) {
   vIDsArray[nIterator++] = ((Long)vIDIterator.next()).longValue();
   if (nIterator >= nIDs)
    break;
  }
  // Sorting lets the loop below compare against the previous sorted array in one merge pass.
  Arrays.sort(vIDsArray);

  // A new set that is a subset of the old one counts as unchanged. For example, new {2,5} against
  // old {1,2,5} matches 2 at i2=1 and 5 at i2=2, so no reconnect happens; a set larger than the
  // old one always counts as changed.
  boolean bChanged = false;
  if (vFilterFollow != null) {
   int nPrevIDs = vFilterFollow.length;
   if (nIDs <= nPrevIDs) {
    for (int i1=0,i2=0;i1<nIDs;i1++) {
     if (i2 >= nPrevIDs) {
      bChanged = true;
      break;
     }

     long nID1 = vIDsArray[i1];

     for (;i2<nPrevIDs;i2++) {
      long nID2 = vFilterFollow[i2];

      if (nID2 == nID1) {
       i2++;
       break;
      }
      else if (nID2 > nID1) {
       bChanged = true;
       i1 = nIDs;
       break;
      }
     }
    }
   }
   else
    bChanged = true;
  }
  else
   bChanged = true;

  if (bChanged)
   V2CTwitterUserStream.vFilterFollow = vIDsArray;

  return bChanged;
 }

 /**
  * With no users, this only enables restarts. Otherwise a background thread runs
  * getListMembers(0), enables and triggers a restart, then runs steps 1 and 2, and runs step 3
  * after a 15-minute wait only when step 2 returns true.
  */
 static void startFilterStream()
 {
  if (V2CTwitterUser.getUsersCount() == 0)
   bCanRestartFilter = true;
  else {
   (new Thread(new Runnable () {
    public void run() {
     V2CTwitterUtil.getListMembers(0);
     bCanRestartFilter = true;
     restartFilter();
     V2CTwitterUtil.getListMembers(1);

     if (V2CTwitterUtil.getListMembers(2)) {
      try {
       // 15分待機
       Thread.sleep(900L*1000L);
      }
      catch (InterruptedException e) {
       return;
      }

      V2CTwitterUtil.getListMembers(3);
     }
    }
   })).start();
  }
 }

 /**
  * Defers restartFilter to the Swing event thread.
  */
 static void restartFilterLater()
 {
  SwingUtilities.invokeLater(new Runnable() {
   public void run() {
    restartFilter();
   }
  });
 }

 /**
  * Reconnects only when the follow set changed. The stream from two restarts ago is disconnected,
  * and the current one moves to vPrevFilterStream and keeps running until newStreamData of any
  * stream interrupts it, so following does not lapse during the switch.
  */
 static void restartFilter()
 {
  if (!bCanRestartFilter) return;

  if (!checkFilterFollow()) return;

  V2CTwitterUserStream vTwitterUserStream = vPrevFilterStream;
  vPrevFilterStream = vFilterStream;
  if (vTwitterUserStream != null) {
   vTwitterUserStream.disconnect();
  }

  V2CTwitterUser vTwitterUser = V2CTwitterUser.getDefaultUser();
  // Without a default user, vFilterStream keeps pointing at the old stream, which is now also
  // vPrevFilterStream.
  if (vTwitterUser == null) return;

  vTwitterUserStream = new V2CTwitterUserStream(vTwitterUser,true);
  // While quitting, the new stream is neither connected nor published.
  if (!V2CApp.isQuitting()) {
   vFilterStream = vTwitterUserStream;
   vTwitterUserStream.connect();
  }
 }

 static V2CTwitterUserStream vPrevFilterStream;

 /**
  * The field is cleared before disconnecting; vPrevFilterStream is left alone.
  */
 static void stopFilter()
 {
  V2CTwitterUserStream vTwitterUserStream = vFilterStream;
  if (vTwitterUserStream != null) {
   vFilterStream = null;
   vTwitterUserStream.disconnect();
  }
 }

 private V2CTwitterUserStream(V2CTwitterUser vTwitterUser)
 { this(vTwitterUser,false); }

 private V2CTwitterUserStream(V2CTwitterUser vTwitterUser,boolean bFilter)
 { this.vTwitterUser = vTwitterUser; this.bFilter = bFilter; }

 /**
  * A tray message needs bAllowNotify, tray use, Java 1.6 or later, and either bNotifyWhenActive or
  * application focus. Each console line looks like "12:34:56 [name] text", with continuation lines
  * prefixed by an ideographic space and "> ". For the sound, "." means silent, a non-null name
  * plays that file, and otherwise sound 'w' plays.
  */
 void addToConsole(String strMessage,boolean bAllowNotify)
 {
  if (strMessage == null) return;

  String strUserName = vTwitterUser.getUserName();

  if (bAllowNotify && V2CTwitterBBS.useSystemTray() &&
       V2CApp.javaVersionEqualOrGreaterThan(1,6) &&
      (V2CTwitterBBS.bNotifyWhenActive || V2CMain.hasFocusInApplication())) {
   V2CJSE6Util.displayTrayMessage(
    "V2C "+(bFilter ? "Filter" : "User")+
    "Stream ["+strUserName+']',strMessage);
  }

  StringBuffer sbStreamLine = new StringBuffer();
  sbStreamLine.append((new SimpleDateFormat("HH:mm:ss")).format(new Date()));
  sbStreamLine.append(" [");
  sbStreamLine.append(strUserName);
  sbStreamLine.append("] ");
  sbStreamLine.append(strMessage.replaceAll("\n","\n\u3000> "));
  sbStreamLine.append('\n');

  V2CTwitterUSConsole.appendText(sbStreamLine.toString());

  if (!bAllowNotify || ! V2CSoundUtil.isCompSoundEnabled()) return;

  V2CThreadItem vThreadItem = V2CTwitterBBS.getThreadOfType(vTwitterUser,'T');
  if (vThreadItem != null) {
   String strNewTweetSoundName = V2CTwitterBBS.getNewTweetSoundName(vThreadItem);
   if (".".equals(strNewTweetSoundName))
    return;
   else if (strNewTweetSoundName != null) {
    V2CSoundUtil.playSoundFile(strNewTweetSoundName);
    return;
   }
  }

  V2CSoundUtil.playSound('w');
 }

 V2CTwitterUser getUser()
 { return vTwitterUser; }

 boolean isFilterStream()
 { return bFilter; }

 /**
  * True for a user stream while no *TRIED bit is set, so state REST_TRYING alone still counts as
  * checking.
  */
 boolean isRESTChecking()
 {
  return (!bFilter) && ((iRESTState & REST_TRIED) == REST_NOTTRIED);
 }

 /**
  * Filter streams never do REST. From state 0 this unpauses, sets REST_TRYING and opens the 'T',
  * 'M' and 'D' threads; a missing thread, or DMs being off, marks that bit at once. Even when all
  * bits end up set here, this first call returns false, and later calls return true.
  */
 boolean hasRESTTried()
 {
  if(bFilter)
   return true;

  int iRESTState = this.iRESTState;
  if ((iRESTState & REST_TRIED) == REST_TRIED)
   return true;

  if (iRESTState < REST_TRYING) {
   bPaused = false;
   this.iRESTState = REST_TRYING;

   int iState = 0;

   // TLチェック
   if (startRESTUpdate('T'))
    iState |= REST_HOMETRIED;

   // Mentionsチェック
   if (startRESTUpdate('M'))
    iState |= REST_MENTIONTRIED;

   // ダイレクトメッセージチェック
   if (!vTwitterUser.getUseDM() || startRESTUpdate('D'))
    iState |= REST_DMTRIED;

   this.iRESTState |= iState;
  }
  return false;
 }

 /**
  * Returns true only when no thread of that type exists; otherwise the thread opens in the
  * background with this stream attached, and its bit is set later by setRESTTried.
  */
 private boolean startRESTUpdate(char cThreadType)
 {
  V2CThreadItem vThreadItem = V2CTwitterBBS.getThreadOfType(vTwitterUser,cThreadType);
  if (vThreadItem == null) return true;

  V2CThreadOpenRequest vThreadItemOpenRequest = new V2CThreadOpenRequest();
  vThreadItemOpenRequest.setOpenBackground(true);
  vThreadItemOpenRequest.setTwitterUserStream(this);

  vThreadItem.open(true,true,vThreadItemOpenRequest);

  return false;
 }

 /**
  * Resetting to 0 makes the next hasRESTTried call start a fresh REST round.
  */
 void notifySocketTimeout()
 { iRESTState = REST_NOTTRIED; }

 /**
  * If paused, the stream resumes first; when a bit was already recorded, it returns right after
  * resuming. Once all three bits are set, the existing dispatcher is rescheduled, and none is
  * created.
  */
 void setRESTTried(char cThreadType)
 {
  if (bFilter) return;

  if (bDebugPrint)
   System.out.println("setRESTTried: "+cThreadType+","+bPaused);

  if (bPaused) {
   pause(false);
   if (!isRESTChecking()) {
    return;
   }
  }

  int iState0 = iRESTState,iState1;
  if (cThreadType == 'T')
   iState1 = iState0 | REST_HOMETRIED;
  else if (cThreadType == 'M')
   iState1 = iState0 | REST_MENTIONTRIED;
  else if (cThreadType == 'D')
   iState1 = iState0 | REST_DMTRIED;
  else
   return;

  iRESTState = iState1;

   if (!bDisconnected && (iState1 & REST_TRIED) == REST_TRIED)
    invokeDispatcher(false);
 }

 /**
  * Does nothing after disconnect; each call starts a new thread and overwrites vStreamThread.
  */
 void connect()
 {
  if (bDisconnected) return;

  Thread vThread = new Thread(this);
  vStreamThread = vThread;
  vThread.start();
 }

 /**
  * Recorded so that newStreamData's return value can reflect a received disconnect message.
  */
 void notifyDisconnect()
 {
  if (bDisconnected) return;
  bDisconnectMessage = true;
 }

 boolean disconnectReceived()
 {
  return bDisconnectMessage;
 }

 /**
  * Each pass connects once. For a filter stream, the follow list is written in reverse array
  * order, so {3,7} is sent as "7,3", and an empty list ends the loop. Interrupt or SSL failure
  * ends the loop. Otherwise the thread waits 240 s plus 0–59 s of jitter from the clock, so 1000
  * ms mod 32768 gives 1000 % 60 = 40, which is a 280 s wait.
  */
 public void run()
 {
  while (true) {
   HashMap vPostParameters = null;

   if (bFilter) {
    vPostParameters = new HashMap();

    long[] vIDs = vFilterFollow;
    if (vIDs == null || vIDs.length == 0)
     break;
    if (bDebugPrint)
     System.out.println("vFilterFollow.length: "+vIDs.length);
    StringBuffer sbConditions = new StringBuffer();
    for (int i=vIDs.length-1;i>=0;i--) {
     sbConditions.append(vIDs[i]);
     sbConditions.append(',');
    }
    if (sbConditions.length() > 0)
     sbConditions.setLength(sbConditions.length()-1);
    if (bDebugPrint)
     System.out.println(sbConditions);

    vPostParameters.put("follow",V2CHttpUtil.oauthURLEncode(sbConditions.toString()));
   }

   int nr = V2CHttpUtil.connectTwitterStream(this,vPostParameters);
   if (bDebugPrint)
    System.out.println("nr: "+nr);

   if (nr == RET_INTERRUPT)
    break;
   else if (nr == RET_SSLERROR) {
    V2CSwingUtil.showMessageLater(
     "SSL通信の開始に失敗しました。",
     "Twitter UserStream エラー",JOptionPane.ERROR_MESSAGE);
    break;
   }

   long t0 = System.currentTimeMillis();

   int nSecondsToWait = 240+((int)t0 & 0x7FFF)%60;

   if (nr == 420) { // too many request
    try {
     // invokeAndWait blocks until the warning is dismissed, and that time is then subtracted from
     // the wait.
     SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
       V2CSwingUtil.showWarningMessage(
        "ログイン回数過多：\n\n他のアプリケーションで"+
        vTwitterUser.getUserName()+"が\n"+
        "UserStreamを使用している可能性があります。",
        "Twitter UserStream");
      }
     });
    }
    catch (InterruptedException e) {
     break;
    }
    catch (InvocationTargetException e) {
    }

    long t1 = System.currentTimeMillis();
    nSecondsToWait -= (t1-t0)/1000L;
   }

   if (nSecondsToWait > 0) {
    try {
     Thread.sleep(nSecondsToWait*1000L);
    }
    catch (InterruptedException e) {
     break;
    }
   }

   // Cleared before reconnecting so a stale disconnect message does not affect the next
   // connection.
   bDisconnectMessage = false;
  }

  // Leaving the loop disconnects this object for good, so connect can never restart it.
  vStreamThread = null;
  disconnect();
 }

 /**
  * Returns the new paused state, or false when nothing changed. Pausing is refused during a REST
  * check. Resuming outside a check reschedules an existing dispatcher if objects are waiting.
  */
 boolean pause(boolean bPauseStream)
 {
  if (bDisconnected)
   return false;

  if (bDebugPrint)
   System.out.println("pause: "+bPauseStream+","+bPaused);

  if (bPauseStream == bPaused)
   return false;

  boolean bRESTChecking = isRESTChecking();
  if (bPauseStream) {
   if (bRESTChecking) return false;
  }
  else {
   if (!bRESTChecking) {
    ArrayList vObjectBuffer = this.vObjectBuffer;
    synchronized(vObjectBuffer) {
     if (vObjectBuffer.size() > 0)
      invokeDispatcher(false);
    }
   }
  }

  return (bPaused = bPauseStream);
 }

 /**
  * The field is cleared first, so a repeated call does not interrupt the thread again.
  */
 void interruptStream()
 {
  Thread vThread = vStreamThread;
  if (vThread != null) {
   vStreamThread = null;
   vThread.interrupt();
  }
 }

 void disconnect()
 {
  if (bDebugPrint)
   System.out.println("disconnecting...");
  bDisconnected = true;
  interruptStream();
 }

 /**
  * A frame is optional CR/LF, a decimal length, CR/LF, then that many bytes starting at '{' and
  * counting trailing CR/LF. For example, "9\r\n{"a":1}\r\n" yields the 7-byte object {"a":1}.
  * Offline data is dropped with true returned.
  */
 synchronized boolean newStreamData(byte[] blData,int nb)
 {
  if (bDebugPrint)
   System.out.println("nb: "+nb+", "+new Date());

  // The first data from any stream ends the replaced filter stream.
  V2CTwitterUserStream vTwitterUserStream = vPrevFilterStream;
  if (vTwitterUserStream != null) {
   vPrevFilterStream = null;
   vTwitterUserStream.interruptStream();
  }

  if (!V2CMain.isOnlineMode()) {
   if (bDebugPrint)
    System.out.println("offline: discarding data...");
   return true;
  }
  if (bDisconnected)
   return false;

  boolean bFilterRetried = vStreamThread != null;

  int nPreviousData = nSourceByte;

  byte[] blCurrentSourceBuffer = blSourceBuffer;
  // Growth at least doubles the buffer: 8000 pending bytes plus 500 new in 8192 bytes gives
  // max(16384, 8500) = 16384.
  if (nPreviousData+nb > blCurrentSourceBuffer.length) {
   byte[] blNewCurrentSourceBuffer = new byte[
    Math.max(blCurrentSourceBuffer.length*2,nPreviousData+nb)
   ];
   System.arraycopy(blCurrentSourceBuffer,0,blNewCurrentSourceBuffer,0,nPreviousData);
   blCurrentSourceBuffer = blNewCurrentSourceBuffer;
   blSourceBuffer = blNewCurrentSourceBuffer;
  }

  System.arraycopy(blData,0,blCurrentSourceBuffer,nPreviousData,nb);

  nb += nPreviousData;

  try {
   int nr = 0;
   int nHandledSize = 0;

   ParseFragmentLarvalJSON :
   for (int iPointer=0;iPointer<nb;) {

    iPointer = skipCRLF(blCurrentSourceBuffer,nb,iPointer);

    if (iPointer >= nb)
     break ParseFragmentLarvalJSON;

    // Set to the start of each length field, so an incomplete frame is kept from its digits onward
    // and parsed again after more bytes arrive.
    nHandledSize = iPointer;

    int nSizeOfObject = 0;

    // 対象オブジェクトの文字列の大きさを計算する
    BytesToLength:
    while (iPointer < nb) {
     byte bi = blCurrentSourceBuffer[iPointer];
     if (bi >= (byte)'0' && bi<= (byte)'9') {
      nSizeOfObject = nSizeOfObject*10 + (bi-'0');
      iPointer++;
     }
     else {
      if ( bi != (byte)'\r' && bi != (byte)'\n') {
       // 長さ以外のデータが来たのでエラー扱い
       System.out.println("bi: "+Integer.toHexString(bi&0x00FF));
       nr = RET_TOOMANYERROR;
      }
      break BytesToLength;
     }
    }

    if (iPointer >= nb)
     break ParseFragmentLarvalJSON;

    if (bDebugPrint)
     System.out.println("nbl: "+nSizeOfObject);

    if (nSizeOfObject <= 0) {
      nr = RET_TOOMANYERROR;
      break ParseFragmentLarvalJSON;
    }

    iPointer = skipCRLF(blCurrentSourceBuffer,nb,iPointer);

    // At least '{' and one more byte must be present before the object is checked.
    if (iPointer + 1 >= nb)
     break ParseFragmentLarvalJSON;

    if (blCurrentSourceBuffer[iPointer] != '{') { // いくつか空読みするかも知れんのでチェック
     if (bDebugPrint)
      System.out.println("{: "+Integer.toHexString(blCurrentSourceBuffer[iPointer]));
     nr = RET_TOOMANYERROR;
     break ParseFragmentLarvalJSON;
    }

    int iPointerOfObjectStart = iPointer;

    if (iPointerOfObjectStart + nSizeOfObject > nb)
     break ParseFragmentLarvalJSON; // サイズが足りない

    int iPointerOfObjectEnd = iPointerOfObjectStart + nSizeOfObject;
    nHandledSize = iPointerOfObjectEnd;

    iPointer = trimTrailingCRLF(blCurrentSourceBuffer,iPointerOfObjectStart,iPointerOfObjectEnd);
    if (blCurrentSourceBuffer[iPointer-1] != '}') {
      if (bDebugPrint) {
       System.out.println(
        "ip,ip0,ipe: "+iPointerOfObjectStart+","+iPointerOfObjectEnd+","+iPointer);
       System.out.println("}: "+Integer.toHexString(blCurrentSourceBuffer[iPointer-1]));
      }
      nr = RET_TOOMANYERROR;
      break ParseFragmentLarvalJSON;
    }

    // オブジェクトの文字列を抜き出す
    String strObject = new String(blCurrentSourceBuffer,
                                  iPointerOfObjectStart,
                                  iPointer-iPointerOfObjectStart,
                                  "UTF-8");

    iPointer = iPointerOfObjectEnd;

    synchronized (vObjectBuffer) {
     vObjectBuffer.add(strObject);
    }
   }

   // Any framing error drops every buffered byte instead of trying to find the next frame
   // boundary.
   if (nr == RET_TOOMANYERROR) {
    if (bDebugPrint)
     System.out.println("Error !");

    nb = 0;
   }
   else if (nHandledSize > 0) {
    // 処理済みの分を詰める
    if (nHandledSize < nb) {
     System.arraycopy(blCurrentSourceBuffer,nHandledSize,blCurrentSourceBuffer,0,nb-nHandledSize);
     nb -= nHandledSize;
    }
    else
     nb = 0;
   }
  }
  catch (Exception e) {
   e.printStackTrace();
   nb = 0;
  }
  finally {
   nSourceByte = nb;
  }

  if (!bDisconnected && !bPaused) {
   invokeDispatcher(true);
  }

  // False only when this stream is disconnected and a disconnect message was received.
  return !bDisconnected || !bDisconnectMessage;
 }

 /**
  * Only newStreamData passes true, so a dispatcher exists only after the first data arrives; other
  * callers just repost the same Runnable.
  */
 void invokeDispatcher(boolean bCreate)
 {
  V2CTwitterUSDispatcher vTwitterUSDispatcher = this.vTwitterUSDispatcher;
  if (bCreate && vTwitterUSDispatcher == null) {
   vTwitterUSDispatcher = new V2CTwitterUSDispatcher(this);
   this.vTwitterUSDispatcher = vTwitterUSDispatcher;
  }
  if (vTwitterUSDispatcher != null)
   SwingUtilities.invokeLater(vTwitterUSDispatcher);
 }

 /**
  * Returns nSize when only CR/LF bytes remain.
  */
 private int skipCRLF(byte[] blBuffer,int nSize,int iPointer)
 {
  int i;
  for (i=iPointer;i<nSize;i++) {
   byte b = blBuffer[i];
   if (b != '\r' && b != '\n')
    return i;
  }
  return nSize;
 }

 /**
  * Returns the exclusive end after trimming, or iPStart when the whole range is CR/LF.
  */
 private int trimTrailingCRLF(byte[] blBuffer,int iPStart,int iPointer)
 {
  int i;
  for (i=iPointer-1;i>=iPStart;i--) {
   byte b = blBuffer[i];
   if (b != '\r' && b != '\n')
    return i+1;
  }
  return iPStart;
 }

 /**
  * Returns the oldest object, or null while paused or when the queue is empty.
  */
 String getStreamLine()
 {
  if (bPaused) return null;

  ArrayList vObjectBuffer = this.vObjectBuffer;
  String strLine;
  synchronized(vObjectBuffer) {
   strLine = (vObjectBuffer.size() > 0) ?
    (String)vObjectBuffer.remove(0)
    : null;
  }

  return strLine;
 }

}
