/*
 * Reads JSON lines from a Twitter stream connection and routes each one to the user's state, to
 * the open thread panels and to the console. run handles user streams. There, event messages
 * update follow and block lists or post notices, friends lists and deletions update state, and
 * tweets and direct messages go to the timeline, mention and message threads. Filter streams take
 * runf, which also watches for disconnect notices. Tweets from both paths pass through
 * dispatchForList, which drops IDs found in a shared history of the last 1024 and hands the rest
 * to every open filter-stream panel.
 */
package org.welrazo.v2c;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class V2CTwitterUSDispatcher
    implements Runnable, V2CTwitterConstants
{
    /**
     * Debug printing to standard output happens only when this release check is true; otherwise
     * every bDebugPrint branch is skipped.
     */
    private final static boolean
        bDebugPrint = V2CReleaseInfo.isEqual(102, 91, 0);

    final V2CTwitterUserStream
        vTwitterUserStream;
    /**
     * Fixed at construction from the stream; it decides whether run takes the filter-stream path.
     */
    final boolean
        bFilter;
    /**
     * History of up to 1024 recently dispatched tweet IDs, shared by all dispatchers and created
     * on first use; iTIDHPos is the next slot to overwrite.
     */
    private static long[]
        vTIDHist;
    private static int
        iTIDHPos;

    public V2CTwitterUSDispatcher(V2CTwitterUserStream vtus)
    {
        vTwitterUserStream = vtus;
        bFilter = vtus.isFilterStream();
    }

    public void run()
    {
        if (bFilter)
        {
            runf();
            return;
        }

        V2CTwitterUserStream vtus = vTwitterUserStream;
        // A user stream is processed only once hasRESTTried reports true; otherwise run returns at
        // once and reads nothing.
        if (!vtus.hasRESTTried())
            return;
        String
            line;
        Map map;
        V2CTwitterUser user = vtus.getUser();
        long
            user_id = user.getID();
        // Loops until getStreamLine returns null, which ends this runnable.
        while ((line = vtus.getStreamLine()) != null)
        {
            if (bDebugPrint)
                System.out.println("[U]");

            // A line that fails to parse prints its stack trace and leaves ov null, so it is
            // skipped like any line that is not a JSON object.
            Object ov = null;
            try
                { ov = V2CJSONUtil.parse(line); }
            catch (IllegalArgumentException e)
                { e.printStackTrace(); }
            if (!(ov instanceof Map))
            {
                if (bDebugPrint)
                    System.out.println("!(ov instanceof Map)");
                continue;
            }
            map = (Map)ov;
            V2CTwitterThreadRes.removeUnnecessaryElements(map);
            if (bDebugPrint)
            {
            }

            String
                event = V2CTwitterThreadRes.getStringFromMap(map, "event");
            if (bDebugPrint)
                System.out.println("event: " + event);

            // Messages that carry an event name are handled here and always end with continue, so
            // they never reach the tweet handling below. Both source and target must be objects
            // with positive IDs.
            if ((event != null))
            {
                Map
                    source = V2CTwitterThreadRes.getMapFromMap(map, "source"),
                    target = V2CTwitterThreadRes.getMapFromMap(map, "target");
                if (source == null || target == null)
                    continue;
                long
                    ids = V2CTwitterThreadRes.getIDFromMap(source),
                    idt = V2CTwitterThreadRes.getIDFromMap(target);
                if (bDebugPrint)
                    System.out.println("ids,idt: " + ids + "," + idt);
                if (ids <= 0 || idt <= 0)
                    continue;
                Object
                    target_object = map.get("target_object");
                if (event.equals("favorite") || event.equals("unfavorite"))
                {
                    // True for "favorite" and false for "unfavorite", read from the first letter.
                    final boolean
                        favorited = event.charAt(0) == 'f';
                    // When the user did the favouriting, the affected tweet is updated in the
                    // thread panels. When someone else favourited the user's tweet, a console
                    // notice gets their screen name and the trimmed tweet text.
                    if (ids == user_id)
                    {
                        if (target_object instanceof Map)
                        {
                            Map
                                tv = (Map)target_object;
                            long
                                tid = V2CTwitterThreadRes.getIDFromMap(tv);
                            V2CThreadPanel.twitterFavoritedChanged(tid, user, favorited, tv);
                        }
                    }
                    else
                    if (idt == user_id)
                    {
                        String
                            sn = V2CTwitterThreadRes.getStringFromMap(source, "screen_name");
                        if (sn != null)
                        {
                            StringBuffer
                                sb = new StringBuffer();
                            sb.append(sn);
                            sb.append(" が");
                            sb.append("お気に入り");
                            sb.append(favorited ? "に追加" : "を解除");
                            sn = V2CTwitterThreadRes.getStringFromMap(target_object, "text");
                            sb.append("：\n");
                            if (sn != null)
                                sb.append(sn.trim());
                            vTwitterUserStream.addToConsole(sb.toString(), true);
                        }
                    }
                    else
                    if (bDebugPrint)
                        System.out.println("id mismatch !: " +
                            ids + "," + idt + "," + user_id
                        );
                }
                else
                if (event.equals("follow"))
                {
                    // Following someone adds the target to the user's ID list of kind 0; being
                    // followed only posts a notice with the follower's screen name.
                    if (ids == user_id)
                        user.addToIDs(idt, 0);
                    else
                    if (idt == user_id)
                    {
                        String
                            sn = V2CTwitterThreadRes.getStringFromMap(source, "screen_name");
                        if (sn != null)
                        {
                            StringBuffer
                                sb = new StringBuffer();
                            sb.append(sn);
                            sb.append(" が");
                            sb.append("フォロー開始");
                            vTwitterUserStream.addToConsole(sb.toString(), true);
                        }
                    }
                    else
                    if (bDebugPrint)
                        System.out.println("id mismatch !: " +
                            ids + "," + idt + "," + user_id
                        );
                }
                else
                if (event.equals("unfollow"))
                {
                }
                else
                if (event.equals("block"))
                {
                    // Blocking moves the target from list kind 0 to list kind 3. Unblocking only
                    // removes it from kind 3 and does not put it back into kind 0.
                    if (ids == user_id)
                    {
                        user.addToIDs(idt, 3);
                        user.removeFromIDs(idt, 0);
                    }
                }
                else
                if (event.equals("unblock"))
                {
                    if (ids == user_id)
                        user.removeFromIDs(idt, 3);
                }
                continue;
            }

            Object
                ov2;
            boolean
                bDeleted = false,
                bDM = false;
            // Wrapper messages have exactly one key. A friends value replaces the user's friends
            // when it is a list and is dropped otherwise. A delete is unwrapped, along with its
            // inner status, and bDeleted is set. The direct_message check then runs on the
            // possibly unwrapped map, so both top-level and deleted messages are recognised.
            // Messages are skipped when the user has direct messages turned off.
            if (map.size() == 1)
            {
                ov2 = map.get("friends");
                if (ov2 != null)
                {
                    if (ov2 instanceof List)
                        user.updateFriends((List)ov2);
                    continue;
                }
                ov2 = map.get("delete");
                if (ov2 != null)
                {
                    if (!(ov2 instanceof Map))
                        continue;
                    bDeleted = true;
                    map = (Map)ov2;
                    ov2 = map.get("status");
                    if (ov2 != null)
                    {
                        if (!(ov2 instanceof Map))
                            continue;
                        map = (Map)ov2;
                    }
                }
                ov2 = map.get("direct_message");
                if (ov2 != null)
                {
                    if (!(ov2 instanceof Map) || !user.getUseDM())
                        continue;
                    bDM = true;
                    map = (Map)ov2;
                }
            }
            long
                id = V2CTwitterThreadRes.getIDFromMap(map);
            if (bDebugPrint)
                System.out.println("id: " + id +
                    " (" + Long.toHexString(id).toUpperCase() + ","
                        + Long.toHexString(id >>> 48).toUpperCase() + ")");
            // Anything without a positive ID is dropped here.
            if (id <= 0)
                continue;
            // Deletions only notify the thread panels, and bDM tells direct-message deletions
            // apart from tweet deletions.
            if (bDeleted)
            {
                V2CThreadPanel.tweetDeleted(id, bDM);
                continue;
            }
            // Built before routing so that a message that cannot become a tweet item is dropped;
            // direct messages are built with kind 2 instead of 0.
            V2CTweetItem
                ti = V2CTweetItem.createTweetItem(0, map, null, bDM ? 2 : 0, 0, true, null);
            if (ti == null)
                continue;
            if (bDM)
            {
                // Direct messages go only to the message thread, marked unread, and never reach
                // the filter-stream panels.
                addTweet(user, 'D', map, true);
            }
            else
            {
                boolean
                    bAdded = false;
                long
                    oid = ti.getOwnerUserID();
                boolean
                    bRetweet = ti.isRetweet();
                if (bDebugPrint)
                    System.out.println(
                        "BLOCK: " + oid + "," + user.isBlocking(oid) + ","
                            + (bRetweet && user.isBlocking(ti.getUserID()))
                    );
                if (bDebugPrint)
                    System.out.println("U " + (bRetweet ? "RT " : " ")
                        + new Date() + " " + ti.getUserName() + " " + ti
                    );
                // The tweet passes only if its owner is not blocked. A retweet must also have an
                // owner who is not on the user's no-retweet list and an original author who is not
                // blocked. Tweets that fail these checks still reach dispatchForList below.
                if (!user.isBlocking(oid)
                    && (!bRetweet || !user.isNoRetweet(oid))
                    && (!bRetweet || !user.isBlocking(ti.getUserID())) 
                )
                {
                    // Only the user's own tweets and those of followed accounts enter the
                    // timeline. The check uses getOwnerUserID, the account whose name the retweet
                    // notice below reports.
                    if (oid == user_id
                        || user.isFollowing(oid)
                    )
                        bAdded = addTweet(user, 'T', map, false);
                    
                    if (bRetweet)
                    {
                        // A retweet of the user's own tweet by another account posts a console
                        // notice with that account's name and the trimmed tweet text.
                        if (ti.getUserID() == user_id
                            && ti.getOwnerUserID() != user_id
                        )
                        {
                            StringBuffer
                                sb = new StringBuffer();
                            sb.append(ti.getOwnerUserName());
                            sb.append(" がリツイート：\n");
                            sb.append(ti.toString().trim());
                            vTwitterUserStream.addToConsole(sb.toString(), true);
                        }
                    }
                    else
                    {
                        // For ordinary tweets, the user_mentions entities are scanned for the
                        // user's ID. A match also adds the tweet to the mention thread, and bAdded
                        // then holds the result of that add.
                        Map e = V2CTwitterThreadRes.getMapFromMap(map, "entities");
                        if (e != null)
                        {
                            List mentions = V2CTwitterThreadRes.getArrayFromMap(e, "user_mentions");
                            if (mentions != null)
                            {
                                boolean
                                    bMentioned = false;
                                for (int i = 0; i < mentions.size(); i ++)
                                {
                                    if (bDebugPrint)
                                        System.out.println(i + ": " + V2CTwitterThreadRes.getIDFromMap(mentions.get(i)));
                                    if (user_id == V2CTwitterThreadRes.getIDFromMap(mentions.get(i)))
                                    {
                                        bMentioned = true;
                                        break;
                                    }
                                }
                                if (bMentioned)
                                    if ((bAdded = addTweet(user, 'M', map, false)))
                                        if (bDebugPrint)
                                            System.out.println("added to mention.");
                            }
                        }
                    }
                }
                if (!bAdded)
                    if (bDebugPrint)
                        System.out.println("not added !");

                // Every non-direct tweet that gets this far reaches the filter-stream panels,
                // whether or not it passed the block checks above.
                dispatchForList(map, ti);
            }
        }
    }

    /**
     * Parses lines the same way as run, but a message with a disconnect key calls notifyDisconnect
     * and is not dispatched. Everything else goes straight to dispatchForList without the
     * user-stream routing.
     */
    private void runf()
    {
        V2CTwitterUserStream vtus = vTwitterUserStream;
        String
            line;
        Map map;
        vtus.getUser();
        while ((line = vtus.getStreamLine()) != null)
        {
            if (bDebugPrint)
                System.out.println("[F]");

            Object ov = null;
            try
                { ov = V2CJSONUtil.parse(line); }
            catch (IllegalArgumentException e)
                { e.printStackTrace(); }
            if (!(ov instanceof Map))
            {
                if (bDebugPrint)
                    System.out.println("!(ov instanceof Map)");
                continue;
            }
            map = (Map)ov;
            if (map.get("disconnect") != null)
            {
                vtus.notifyDisconnect();
                continue;
            }
            V2CTwitterThreadRes.removeUnnecessaryElements(map);

            dispatchForList(map, null);
        }
    }

    /**
     * Sends one tweet to every open panel whose thread item is a filter-stream type, at most once
     * per ID within the history.
     */
    private void dispatchForList(Map map, V2CTweetItem ti)
    {
        long
            id = V2CTwitterThreadRes.getIDFromMap(map);
        if (bDebugPrint)
            System.out.println("dispatchForList: " + id);
        if (id <= 0)
            return;
        // An ID found among the last 1024 ends the call. Empty slots hold 0, which never matches
        // because non-positive IDs returned above. For example, with iTIDHPos at 1023 the ID goes
        // into slot 1023 and the position wraps to 0, so the next ID overwrites the oldest entry.
        synchronized (this)
        {
            long[]
                ha = vTIDHist;
            if (ha == null)
                vTIDHist = ha = new long[1024];
            for (int i = 0; i < 1024; i ++)
                if (ha[i] == id)
                    return;
            int
                hp = iTIDHPos;
            ha[hp ++] = id;
            // ring buffer: wrap around to the start
            if (hp >= 1024)
                hp = 0;
            iTIDHPos = hp;
        }
        // On the filter-stream path no item exists yet, so one is built here, and a map that
        // cannot become one is dropped.
        if (ti == null)
        {
            ti = V2CTweetItem.createTweetItem(0, map, null, 0, 0, true, null);
            if (ti == null)
                return;
            if (bDebugPrint)
                System.out.println("F " + (ti.isRetweet() ? "RT " : " ")
                    + new Date() + " " + ti.getUserName() + " " + ti
                );
        }

        V2CThreadPanel[]
            tps = V2CThreadPanel.getOpenThreadPanels();
        // Panels are visited from last to first in the array that getOpenThreadPanels returns.
        for (int i = tps.length - 1; i >= 0; i --)
        {
            V2CThreadPanel
                tp = tps[i];
            if (!V2CTwitterUtil.isFilterStreamType(tp.getThreadItem()))
                continue;
            tp.addTweet(map, ti);
        }
    }

    /**
     * Adds the tweet to the user's open panel of the given type and returns true. With no open
     * panel, a mention or message thread is opened in the background with the tweet attached, and
     * true is returned. A timeline ('T') with no open panel, or a type with no thread, returns
     * false.
     */
    private static boolean addTweet(
        V2CTwitterUser user, char type, Map map, boolean unread
    ) {
        boolean
            status = false;
        V2CThreadPanel
            tp = V2CTwitterBBS.getThreadPanelOfType(user, type);
        if (tp != null)
        {
            tp.addTweet(map, unread);
            status = true;
        }
        else
        if (type != 'T')
        {
            V2CThreadItem
                ti = V2CTwitterBBS.getThreadOfType(user, type);
            if (ti != null)
            {
                V2CThreadOpenRequest
                    tor = new V2CThreadOpenRequest();
                tor.setNewTweet(map, unread);
                tor.setOpenBackground(true);
                ti.open(false, true, tor);
                status = true;
            }
        }
        return status;
    }
}
