/*
 * Turns the thread view history into script thread wrappers. It can return every entry, or only
 * the threads that have a positive last-write time.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

public final class V2CScriptHistory {

    V2CScriptHistory () { ; }


    public V2CScriptThread[] getThreads () {
        ArrayList vArrayList = V2CThreadViewHistory.getInstance().getThreadItems();
        int iLen = vArrayList.size();
        V2CScriptThread[] vArray = new V2CScriptThread[iLen];
        // Each history entry is wrapped at the same index, so the order of the array matches the
        // history list.
        for (int i = iLen - 1; i >= 0; i--) {
            vArray[i] = V2CScriptThread.createInstance((V2CThreadItem)vArrayList.get(i));
        }
        return vArray;
    }

    public V2CScriptThread[] getPostThreads () {
        ArrayList vArrayList = V2CThreadViewHistory.getInstance().getThreadItems();
        // Walks backwards so that remove(i) never shifts an entry not yet visited. Kept entries
        // are replaced in place by their wrappers, so the list ends up holding only
        // V2CScriptThread objects, as the toArray cast needs.
        for (int i = vArrayList.size() - 1; i >= 0; i--) {
            V2CThreadItem vThreadItem = (V2CThreadItem)vArrayList.get(i);
            // A last-write time of 0 or less drops the entry.
            if (vThreadItem.getTLastWrite() > 0) {
                vArrayList.set(i, V2CScriptThread.createInstance(vThreadItem));
            } else {
                vArrayList.remove(i);
            }
        }
        return (V2CScriptThread[])vArrayList.toArray(new V2CScriptThread[vArrayList.size()]);
    }
}
