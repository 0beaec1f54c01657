/*
 * Keeps one board's threads in a map keyed by dat name, loaded from the board's threadst.txt at
 * construction and written back by doSaveState. Twitter items and threads with fetched responses
 * are stored directly; others are wrapped in V2CThreadRefHolder, and releaseMissingThreadRefs
 * removes cleared wrappers. threadStatusChanged sets a save time ten seconds ahead and registers
 * with V2CApp.registerStateSave. Every method that reads or changes the map is synchronized on
 * this object.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;

public class V2CThreadHashMap implements V2CPersistentState {
  private final V2CBoardItem vBoardItem;
  private final HashMap hmThreads;
  private final File fFile;
  long lSaveRequestTime;

  public V2CThreadHashMap(V2CBoardItem vBoardItem) {
    this.vBoardItem = vBoardItem;
    fFile = vBoardItem.getLocalFile("threadst.txt");
    if (fFile==null) {
      System.out.println("fFile==null.");
      System.out.println("BBS: "+((vBoardItem.vBBS!=null)?vBoardItem.vBBS.getID():"null"));
      System.out.println("Name: "+vBoardItem.sName);
      System.out.println("URL: "+vBoardItem.sURL);
      System.out.println("MapKey: "+vBoardItem.sMapKey);
      System.out.println("HostDir: "+vBoardItem.sHostDir);
    }
    if (fFile!=null) {
      // Sized at one slot per 150 bytes of the file, at least 10, so a 30,000-byte file gives 200;
      // the map must exist before restoreState fills it.
      hmThreads = new HashMap(Math.max((int)(fFile.length()/150L), 10));
      restoreState(vBoardItem);
    } else {
      hmThreads = new HashMap();
    }
  }

  synchronized boolean contains(String key) {
    Object obj = hmThreads.get(key);
    // Counts a wrapped key as present without asking the holder for its item, unlike get.
    return (obj!=null) && ((obj instanceof V2CThreadItem) || (obj instanceof V2CThreadRefHolder));
  }

  synchronized V2CThreadItem get(String key) {
    Object obj = hmThreads.get(key);
    if (obj instanceof V2CThreadItem) {
      return (V2CThreadItem)obj;
    } else if (obj instanceof V2CThreadRefHolder) {
      return ((V2CThreadRefHolder)obj).getThreadItem();
    }
    return null;
  }

  synchronized void remove(String key) {
    hmThreads.remove(key);
  }

  synchronized void put(String key, V2CThreadItem vti) {
    // Wrapped entries are never written by doSaveState.
    hmThreads.put(key, (vti.isTwitter() || (vti.getNResGet()>0))? ((Object)vti) : ((Object)(new V2CThreadRefHolder(vti))));
  }

  synchronized void newLogCreated(V2CThreadItem vti) {
    String datName = vti.getDatName();
    // A wrapped entry is upgraded to a direct one, but an item already stored directly is not
    // replaced.
    if (!(hmThreads.get(datName) instanceof V2CThreadItem)) {
      hmThreads.put(datName, vti);
    }
  }

  synchronized int size() {
    return hmThreads.size();
  }

  /**
   * The array length equals the map size and its order follows HashMap iteration; without
   * bWithReferredThreads, wrapped entries leave null slots. An empty map yields null, not an empty
   * array.
   */
  synchronized V2CThreadItem[] getThreads(boolean bWithReferredThreads) {
    int nThreads = hmThreads.size();
    if (nThreads==0) {
      return null;
    }
    V2CThreadItem[] sortedArray = new V2CThreadItem[nThreads];
    int i = 0;
    for (Iterator iter = hmThreads.values().iterator(); iter.hasNext();) {
      Object obj = iter.next();
      if (obj instanceof V2CThreadItem) {
        sortedArray[i++] = (V2CThreadItem)obj;
      } else if (bWithReferredThreads) {
        sortedArray[i++] = ((V2CThreadRefHolder)obj).getThreadItem();
      } else {
        sortedArray[i++] = null;
      }
    }
    return sortedArray;
  }

  synchronized void putAllThreads(V2CThreadHashMap vThreadHashMap) {
    // Locks this map first, then the source; non-null values overwrite entries under the same keys
    // here.
    synchronized(vThreadHashMap) {
      HashMap hmSrc = vThreadHashMap.hmThreads;
      for(Iterator iter = hmSrc.keySet().iterator(); iter.hasNext();) {
        Object key = iter.next();
        Object obj = hmSrc.get(key);
        if (obj!=null) {
          hmThreads.put(key, obj);
        }
      }
    }
  }

  synchronized void releaseMissingThreadRefs() {
    int nThreads = hmThreads.size();
    if (nThreads==0) {
      return;
    }
    for (Iterator iter = hmThreads.values().iterator(); iter.hasNext();) {
      Object obj = iter.next();
      if ((obj instanceof V2CThreadRefHolder) && ((V2CThreadRefHolder)obj).isCleared()) {
        iter.remove();
      }
    }
  }

  /**
   * Blank and '#' lines are skipped, and a line starting with A to Z sets the field order for the
   * lines that follow. A data line before any such header stops reading. Lines that fail to parse
   * or lack a title or board are skipped, a later line with the same dat name overwrites an
   * earlier one, and an IOException ends reading silently.
   */
  private synchronized void restoreState(V2CBoardItem vBoardItem) {
    if (fFile==null) {
      return;
    }
    BufferedReader reader = V2CLocalFileHandler.getSaveFileReader(fFile);
    if (reader==null) {
      return;
    }
    V2CThreadItem vti;

      try {
        int[] fieldOrder = null;
        String sLine;
        while((sLine = reader.readLine())!=null) {
          if (sLine.length()==0) {
            continue;
          }
          char cFirst = sLine.charAt(0);
          if (cFirst=='#') {
            continue;
          }
          if ((cFirst>='A') && (cFirst<='Z')) {
            fieldOrder = V2CThreadItem.parseSaveFieldOrder(sLine);
            continue;
          }
          if (fieldOrder==null) {
            System.out.println("Field order line is missing !!: "+fFile);
            break;
          }
          vti = null;
          try {
            vti = new V2CThreadItem(sLine, fieldOrder, vBoardItem);
          } catch(ParseException pe) {
            continue;
          }
          if ((vti.getTitle()==null) || (vti.getBoardItem()==null)) {
            continue;
          }
          hmThreads.put(vti.getDatName(), vti);
        }
      } catch(IOException ioe) {
      } finally {
        V2CLocalFileHandler.closeReader(reader);
      }

  }

  public synchronized void doSaveState() {
    File fFile = this.fFile;
    if (fFile==null) {
      return;
    }
    // An empty map removes the file rather than writing a header-only one.
    if (hmThreads.size()==0) {
      if (fFile.exists()) {
        fFile.delete();
      }
      return;
    }
    V2CSaveFile saveFile = new V2CSaveFile(fFile);
    BufferedWriter bufOut = saveFile.getWriter();
    if (bufOut==null) {
      return;
    }
    try {

      String sFieldOrder = V2CThreadItem.getSaveFieldOrderString(vBoardItem);
      bufOut.write(sFieldOrder);
      bufOut.newLine();

      StringBuffer sb = new StringBuffer(240);
      for (Iterator iter = hmThreads.values().iterator(); iter.hasNext();) {
        Object obj = iter.next();
        if (!(obj instanceof V2CThreadItem)) {
          continue;
        }
        V2CThreadItem vti = (V2CThreadItem)obj;
        if (vti.isTwitter()) {
          if (V2CTwitterBBS.hasHiddenDatName(vti)) {
            continue;
          }
        } else {
          if (vti.isStateUnknown() || (vti.getNResGet()<=0)) {
            // Items with unknown state or no fetched responses are not saved.
            continue;
          }
        }
        vti.getSaveString(sb);
        bufOut.write(sb.toString());
        bufOut.newLine();
      }
      // Reached only if every write succeeded; replaceTmpFile still runs after the writer is
      // closed.
      saveFile.setOK();
    } catch(IOException ioe) {
    } finally {
      V2CLocalFileHandler.closeWriter(bufOut);
    }
    saveFile.replaceTmpFile();
  }

  void threadStatusChanged() {
    // Each call moves the requested save time to ten seconds from now.
    lSaveRequestTime = System.currentTimeMillis()+10000;
    V2CApp.registerStateSave(this);
  }

  public long getSaveRequestTime() {
    return lSaveRequestTime;
  }
}
