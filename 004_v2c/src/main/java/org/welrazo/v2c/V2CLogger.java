/*
 * Keeps an in-memory log of recent events, holding at most MAX_LENGTH entries, and shares it
 * across threads by synchronizing on llEvents. The logInfo, logWarning, logError and
 * logHTTPHeaderFields entry points turn a URL into its external form and an exception into
 * stack-trace text. They then pass through log and add, which drop the oldest entries, append the
 * new event and hand it to V2CLogViewer. getEventArray returns a snapshot copy, and showLog opens
 * the viewer dialog.
 */
package org.welrazo.v2c;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class V2CLogger
{
    static final int INFO = 0;
    static final int WARNING = 1;
    static final int ERROR = 2;

    /**
     * Upper bound on retained events; add trims to this size before appending.
     */
    static final int MAX_LENGTH = 100;
    
    static final LinkedList llEvents = new LinkedList();
    
    static void showLog()
    {
        new V2CLogViewer().showDialog();
    }

    static V2CLogEvent[] getEventArray()
    {
        V2CLogEvent[] vlEvents;
        // The copy is made under the lock so add or clear cannot change the list while it is being
        // iterated.
        synchronized (llEvents) {
            int intLength = llEvents.size();
            vlEvents = new V2CLogEvent[intLength];

            Iterator vIterator = llEvents.iterator();
            for (int i = 0; i < intLength; i++) {
                V2CLogEvent vEvent = (V2CLogEvent)vIterator.next();
                vlEvents[i] = vEvent;
            }
        }
        
        return vlEvents;
    }
    
    private static void add(V2CLogEvent vEvent)
    {
        synchronized (llEvents) {
            // With 100 events stored, 100-100+1 gives one removal, leaving 99 before the append
            // restores 100; below 99 the count is negative and nothing is removed.
            int intLength = llEvents.size() -MAX_LENGTH +1;
            for (int i = 0; i < intLength; i++) {
                llEvents.removeFirst();
            }
            llEvents.add(vEvent);
        }
        // The viewer is notified after the lock is released.
        V2CLogViewer.addLogEvent(vEvent);
    }
    
    static void clear()
    {
        synchronized (llEvents) {
            llEvents.clear();
        }
    }
    
    private static void log(int intLevel, String strURL, String strMessage, Object oSubMessage)
    {
        add(new V2CLogEvent(intLevel, strURL, strMessage, oSubMessage));
    }
    
    private static String getStringFromURL(URL vURL)
    {
        return (vURL != null) ? vURL.toExternalForm() : null;
    }
    
    private static String getStackTraceString(Exception e)
    {
        if (e == null) {
            return null;
        }
        
        StringWriter vSW = new StringWriter();
        PrintWriter vPW = new PrintWriter(vSW);
        e.printStackTrace(vPW);
        // Closing flushes the PrintWriter so the StringWriter holds the full trace.
        vPW.close();
        return vSW.toString();
    }
    
    static void logHTTPHeaderFields(URL vURL, String strMessage, Map vHeaders)
    {
        if (vHeaders != null) {
            // If the null key maps to a single-element list holding a String, that string is
            // appended to the message.
            Object vObject = vHeaders.get(null);
            if (vObject instanceof List && ((List)vObject).size() == 1) {
                vObject = ((List)vObject).get(0);
                if (vObject instanceof String) {
                    strMessage = strMessage + (String)vObject;
                }
            }
        }
        // The whole header map is kept as the event's sub-message.
        log(INFO, getStringFromURL(vURL), strMessage, vHeaders);
    }

    static void logInfo(URL vURL, String strMessage)
    {
        logInfo(getStringFromURL(vURL), strMessage);
    }
    
    static void logInfo(String strURL, String strMessage)
    {
        log(INFO, strURL, strMessage, null);
    }
    
    static void logWarning(URL vURL, String strMessage)
    {
        logWarning(getStringFromURL(vURL), strMessage);
    }

    static void logWarning(String strURL, String strMessage)
    {
        log(WARNING, strURL, strMessage, null);
    }
    
    static void logError(URL vURL, String strMessage)
    {
        logError(getStringFromURL(vURL), strMessage, null);
    }
    
    static void logError(URL vURL, String strMessage, Exception e)
    {
        logError(getStringFromURL(vURL), strMessage, e);
    }

    static void logError(String strURL, String strMessage, Exception e)
    {
        // The sub-message is the trace text, or null when no exception is given.
        log(ERROR, strURL, strMessage, getStackTraceString(e));
    }
}
