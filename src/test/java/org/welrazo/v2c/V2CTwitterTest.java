/*
 * Drives the program's Twitter board against a local HTTP server, started in the same process from
 * a JSON file of users, tweets and tokens, and checks each action by reading threads back.
 * startApp points the board's API prefix and consumer key at that server and registers localuser's
 * token. find opens a thread panel and polls it until a tweet matches. The tests run in name order
 * because later ones use earlier results: the tweet posted in test2 is read again in test5 and
 * test8.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.welrazo.stubs.TwitterServer;

/**
 * The Twitter board against the stand-in API server: the home timeline, a tweet, a retweet, a
 * favourite and the NG rule on a tweet's client, each read back from what the server holds.
 * The server starts with alice (followed by localuser) and two of her tweets sent from the client
 * "OtherClient"; localuser's token is registered for the consumer key "V2Ctest".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class V2CTwitterTest
{
	/**
	 * These IDs match the users in twitter.json; LOCAL is the account whose token the program
	 * signs in with.
	 */
	static final long ALICE = 1001, LOCAL = 1002;
	/**
	 * The client link with its quotes escaped, because it is pasted inside a JSON string; test5
	 * hides tweets by this client.
	 */
	static final String SRC = "<a href=\\\"http://127.0.0.1/\\\" rel=\\\"nofollow\\\">OtherClient</a>";
	static V2CTwitterUser user;
	static V2CThreadItem home;

	@BeforeClass
	public static void startApp() throws Exception
	{
		V2CTestApp.start();
		File dir = Files.createTempDirectory("twitter").toFile();
		Files.write(new File(dir, "twitter.json").toPath(), ("{\"last_id\":100,\"users\":["
			+ "{\"id\":1001,\"screen_name\":\"alice\",\"name\":\"Alice\",\"description\":\"\",\"location\":\"\",\"created\":0},"
			+ "{\"id\":1002,\"screen_name\":\"localuser\",\"name\":\"Local\",\"description\":\"\",\"location\":\"\",\"created\":0,"
			+ "\"friends\":[1001]}],"
			+ "\"tweets\":[{\"id\":11,\"user\":1001,\"time\":1700000000000,\"text\":\"first from alice\",\"source\":\"" + SRC + "\"},"
			+ "{\"id\":12,\"user\":1001,\"time\":1700000060000,\"text\":\"second from alice\",\"source\":\"" + SRC + "\"}],"
			+ "\"lists\":[],\"direct_messages\":[],"
			+ "\"tokens\":[{\"token\":\"1002-tok\",\"secret\":\"sec\",\"user\":1002,\"consumer\":\"V2Ctest\"}]}")
			.getBytes(StandardCharsets.UTF_8));
		// Binding port 0 gives a free port, which is closed again so the server can take it.
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		TwitterServer.main(new String[]{String.valueOf(port), dir.getPath()});

		// as BBS/Twitter/bbsprops.txt would set them
		V2CProperty vp = V2CBBS.getTwitterBBS().getProperty();
		// The keys keep their trailing colon, and restoreOAuthConsumerStrings runs after the put
		// so that it reads the new consumer key and secret.
		vp.put("Twitter.APIPrefix:", "http://127.0.0.1:" + port + "/1.1/");
		V2CPackedPropValue ppv = new V2CPackedPropValue();
		ppv.setString('K', "V2Ctest");
		ppv.setString('S', "secret");
		vp.putPackedValue("Twitter.OAuthConsumer:", ppv);
		V2CTwitterBBS.restoreOAuthConsumerStrings();

		// the account as the sign-in leaves it; then its information and default threads
		user = new V2CTwitterUser("localuser");
		// Token and secret are the pair twitter.json registers for user 1002 with consumer
		// V2Ctest, so the server accepts the requests as localuser.
		assertTrue(user.setOAuthAccessTokens(LOCAL, "localuser", "1002-tok", "sec", null));
		V2CTwitterUser.addUser(user);
		V2CTwitterBBS.updateDefaultThreadInfo(user);
		home = V2CTwitterBBS.getThreadOfType(user, 'T');
		assertNotNull("home timeline thread", home);
	}

	// opens the thread in a tab as a double click does, then updates it until a tweet matches
	static V2CTweetItem find(V2CThreadItem ti, Predicate<V2CTweetItem> p) throws Exception
	{
		if (V2CThreadPanel.getOpenPanel(ti) == null)
			EventQueue.invokeAndWait(() -> ti.open(false));
		// Polls up to 40 times at 250 ms, about 10 s in all. On every tenth pass (i = 9, 19, 29,
		// 39) with no update running, it forces an update so that a newly posted tweet shows up. A
		// miss returns null, which the assertNull checks rely on after waiting the full time.
		for (int i = 0; i < 40; i++) {
			V2CThreadPanel tp = V2CThreadPanel.getOpenPanel(ti);
			if (tp != null && !ti.bUpdating) {
				V2CTwitterThreadRes res = (V2CTwitterThreadRes)tp.vtrThreadRes;
				for (int j = 0; j < res.getNRes(); j++) {
					V2CTweetItem t = res.getTweetItem(j);
					if (t != null && p.test(t))
						return t;
				}
				if (i % 10 == 9)
					EventQueue.invokeAndWait(() -> tp.updateThreadExplicit());
			}
			Thread.sleep(250);
		}
		return null;
	}

	static V2CTweetItem tweet(String text) throws Exception
	{
		// Retweets are skipped so that, after test3, the lookup still gives alice's own tweet
		// rather than localuser's retweet of it.
		return find(home, t -> !t.isRetweet() && t.getMessage().toString().equals(text));
	}

	@Test
	public void test1HomeTimeline() throws Exception
	{
		V2CTweetItem t = tweet("second from alice");
		assertNotNull(t);
		assertEquals("alice", t.getUserName());
		// IDs 11 and 12 come from the tweets in twitter.json.
		assertEquals(12, t.getTweetID());
		assertNotNull(tweet("first from alice"));
	}

	@Test
	public void test2Tweet() throws Exception
	{
		// The write panel is opened first because postMessage takes its V2CTwitterName as the
		// sender's fields.
		EventQueue.invokeAndWait(() -> V2CThreadPanel.getOpenPanel(home).openWritePanel(false, false, false));
		V2CTwitterName twn = (V2CTwitterName)V2CThreadPanel.getOpenPanel(home).vwpWritePanel.vNameAndMail;
		assertTrue(V2CBBS.getTwitterBBS().postMessage(twn, "hello from the test", home));
		V2CTweetItem t = tweet("hello from the test");
		assertNotNull("the posted tweet comes back in the timeline", t);
		assertEquals(LOCAL, t.getUserID());
		// The post must come back with V2Ctest, the consumer key set in startApp, as its client.
		assertEquals("V2Ctest", t.getSource());
	}

	@Test
	public void test3Retweet() throws Exception
	{
		V2CTwitterBBS.retweet(tweet("first from alice"), true, home);
		V2CTweetItem rt = find(home, t -> t.isRetweet() && t.getOriginalTweetID() == 11);
		assertNotNull("the retweet comes back in the timeline", rt);
		// In the retweet item the retweeter is localuser, while getUserID still gives the author,
		// alice.
		assertEquals(LOCAL, rt.getRetweetUserID());
		assertEquals(ALICE, rt.getUserID());
	}

	@Test
	public void test4Favourite() throws Exception
	{
		V2CTweetItem t = tweet("second from alice");
		V2CTwitterBBS.favoriteAction(t, true, home);
		// favoriteAction sets the flag on the item at once, before the favourites thread ('F') is
		// fetched and checked.
		assertTrue(t.isFavorited());
		V2CThreadItem fav = V2CTwitterBBS.getThreadOfType(user, 'F');
		V2CTweetItem f = find(fav, x -> x.getTweetID() == 12);
		assertNotNull("the favourites list holds it", f);
		assertTrue(f.isFavorited());
	}

	@Test
	public void test5NGClient() throws Exception
	{
		V2CTweetItem t = tweet("second from alice");
		assertTrue(t.isNotNG());
		V2CThreadPanel tp = V2CThreadPanel.getOpenPanel(home);
		// Both of alice's tweets come from OtherClient and become NG, while the test2 tweet, sent
		// as V2Ctest, stays visible.
		EventQueue.invokeAndWait(() -> V2CTwitterBBS.addToNGClient(t, tp.getNGTwitterClientSet(), "0"));
		assertFalse("a tweet from OtherClient is hidden", tweet("second from alice").isNotNG());
		assertFalse(tweet("first from alice").isNotNG());
		assertTrue("a tweet from another client is not", tweet("hello from the test").isNotNG());
	}
	// the first Twitter thread of the given type whose conf key k holds v
	static V2CThreadItem thread(char type, char k, String v)
	{
		// Scans every thread of the Twitter board for a matching type and conf value; null when
		// none matches, which test6 and test7 assert against.
		for (V2CThreadItem ti : V2CTwitterBBS.vTwitterBoard.getBoardHashMap().getThreads(true))
			if (ti != null && V2CTwitterBBS.getThreadType(ti) == type && v.equals(V2CTwitterBBS.getThreadConfValue(ti, k)))
				return ti;
		return null;
	}

	@Test
	public void test6Search() throws Exception
	{
		EventQueue.invokeAndWait(() -> assertTrue(V2CTwitterBBS.createSearchThread("second", true)));
		V2CThreadItem s = thread('S', 'Q', "second");
		assertNotNull("a search thread", s);
		assertNotNull(find(s, t -> t.getTweetID() == 12));
		// Tweet 11, "first from alice", lacks the word, so find polls for its full time and then
		// returns null.
		assertNull("only matching tweets", find(s, t -> t.getTweetID() == 11));
	}

	@Test
	public void test7UserTimelineAndInfo() throws Exception
	{
		V2CTweetItem t = tweet("first from alice");
		EventQueue.invokeAndWait(() -> V2CTwitterBBS.openUserTimeline(t, (char)0, true, home, ""));
		V2CThreadItem u = thread('U', 'U', "alice");
		assertNotNull("alice's timeline thread", u);
		assertNotNull(find(u, x -> x.getTweetID() == 11));
		assertNull("no tweet of localuser", find(u, x -> x.getUserID() == LOCAL));
		EventQueue.invokeLater(() -> V2CTwitterBBS.showUserInfo(t, (char)0, home));
		java.awt.Window w = null;
		// The update part both sleeps and advances, giving the dialog about 10 s to show; its
		// title carries the screen name.
		for (int i = 0; i < 40 && w == null; i++, Thread.sleep(250))
			for (java.awt.Window x : java.awt.Window.getWindows())
				if (x.isShowing() && x instanceof java.awt.Dialog && "Twitterユーザ情報 @alice".equals(((java.awt.Dialog)x).getTitle()))
					w = x;
		assertNotNull("the user info dialog", w);
		java.awt.Window d = w;
		// The dialog is disposed so that no window stays open for the later tests.
		EventQueue.invokeAndWait(() -> d.dispose());
	}

	@Test
	public void test8Mentions() throws Exception
	{
		V2CTweetItem t = tweet("hello from the test");
		V2CThreadPanel tp = V2CThreadPanel.getOpenPanel(home);
		// replyTo prepares the write panel as a reply to t, so the next post carries t's ID as
		// in-reply-to, which the mentions thread ('M') reads back.
		EventQueue.invokeAndWait(() -> tp.replyTo(t, "T", (char)0, false));
		V2CTwitterName twn = (V2CTwitterName)tp.vwpWritePanel.vNameAndMail;
		assertTrue(V2CBBS.getTwitterBBS().postMessage(twn, "@localuser a reply", home));
		V2CTweetItem m = find(V2CTwitterBBS.getThreadOfType(user, 'M'), x -> x.getMessage().toString().equals("@localuser a reply"));
		assertNotNull("the reply is in the mentions", m);
		assertEquals(t.getTweetID(), m.getInReplyToTweetID());
	}
}
