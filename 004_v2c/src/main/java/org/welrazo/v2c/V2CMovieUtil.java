/*
 * Provides static entry points for the movie features: recognizing YouTube and Nico Nico URLs,
 * running the movie settings dialog, caching video titles and dispatching popups. getYTPrefix and
 * getNVPrefix return the index just past a known URL prefix, or -1. The other methods build on
 * that result: the URL checks, getPopupString for a short label, and popup, which passes the URL
 * and index to the matching panel class. tryPopupLater checks the URL on the caller's thread and
 * defers the popup to the AWT event queue.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.awt.Point;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CMovieUtil
{
	/**
	 * Maps a video ID to its title; each access synchronizes on the map because registration and
	 * lookup may come from different threads.
	 */
	private static HashMap<String,String> hmProps=new HashMap<String,String>();
	/**
	 * Requires at least three ASCII letters or digits at the start of the ID part; with lookingAt,
	 * anything after those characters is allowed.
	 */
	private static final Pattern pNVID=Pattern.compile("[A-Za-z\\d]{3,}");
	private static final Pattern pPreYT=Pattern.compile("https?://(?:\\w+\\.)?youtube.com/(?:(?:watch)?\\?(?:\\w+=[^&]*&)*v=|v/)");
	private static final String sPreNormalNV="http://www.nicovideo.jp/watch/";
	private static final String sPreShortNV="http://nico.ms/";
	private static final String sPreLiveNV="http://live.nicovideo.jp/watch/";
	static final String sPreSeigaNV="http://seiga.nicovideo.jp/";
	/**
	 * Settings are applied only when the user confirms the dialog; Cancel leaves the current
	 * YouTube and Nico settings untouched.
	 */
	static void setMovie()
	{
		V2CMovieSP p=createMovieSP();
		if(!p.showDialog()){return;}
		postConfigMovie(p);
	}
	static V2CMovieSP createMovieSP(){return new V2CMovieSP(V2CYTPanel.nFMT);}
	static void postConfigMovie(V2CMovieSP p)
	{
		V2CYTPanel.setUseFMT(p.getFMT());
		V2CNVPanel.setSmallOffsets(p.getSmallOffsets());
	}
	static boolean isMovieURL(String sURL){return isYTURL(sURL) || isNVURL(sURL);}
	static void registerTitle(String idv, String title)
	{
		synchronized(hmProps){hmProps.put(idv, title);}
	}
	static String getTitle(String idv)
	{
		synchronized(hmProps){return hmProps.get(idv);}
	}
	/**
	 * Returns null unless the URL has a known prefix and the panel class extracts an ID. Otherwise
	 * the result is "★ " plus the service name, followed by a newline and the title when one was
	 * registered under that ID.
	 */
	static String getPopupString(String url)
	{
		String form=null, id=null;
		int p;
		if((p=getYTPrefix(url))>0)
		{
			form="Youtube";
			id=V2CYTPanel.extractID(url, p, true);
		}
		else if((p=getNVPrefix(url))>0)
		{
			form=isNVSeiga(url)?"ニコニコ静画":"ニコニコ動画";
			id=V2CNVPanel.extractID(url, p, true);
		}
		if(form==null||id==null){return null;}
		StringBuffer sb=new StringBuffer("★ ");
		sb.append(form);
		String t=getTitle(id);
		if(t!=null)
		{
			sb.append('\n');
			sb.append(t);
		}
		return sb.toString();
	}
	private static boolean isNVURL(String sURL)
	{
		int n=getNVPrefix(sURL);
		// Requires something after the prefix, so a URL that ends exactly at the prefix does not
		// count.
		return n>0 && n<sURL.length();
	}
	static boolean isNVSeiga(String sURL)
	{
		return sURL.startsWith(sPreSeigaNV) &&
			sURL.length()>sPreSeigaNV.length();
	}
	static int getNVPrefix(String sURL)
	{
		if(sURL==null){return -1;}
		if(sURL.startsWith(sPreNormalNV))
			return pNVID.matcher(sURL.substring(sPreNormalNV.length())).lookingAt() ? sPreNormalNV.length():-1;
		if(sURL.startsWith(sPreShortNV))
			return pNVID.matcher(sURL.substring(sPreShortNV.length())).lookingAt() ? sPreShortNV.length():-1;
		if(sURL.startsWith(sPreLiveNV))
			return pNVID.matcher(sURL.substring(sPreLiveNV.length())).lookingAt() ? sPreLiveNV.length():-1;
		if(sURL.startsWith(sPreSeigaNV))
		{
			int p=sPreSeigaNV.length();
			if(sURL.regionMatches(p,"watch/",0,6))
				return pNVID.matcher(sURL.substring(p+=6)).lookingAt() ? p:-1;
			if(sURL.regionMatches(p,"bbs/",0,4))
				return pNVID.matcher(sURL.substring(p+=4)).lookingAt() ? p:-1;
		}
		return -1;
	}
	private static boolean isYTURL(String sURL)
	{
		int n=getYTPrefix(sURL);
		return n>0 && n<sURL.length();
	}
	static int getYTPrefix(String sURL)
	{
		if(sURL==null){return -1;}
		// Only the plain http short form is recognized here, and 16 is the length of that prefix.
		if(sURL.startsWith("http://youtu.be/"))
			return 16;
		Matcher m=pPreYT.matcher(sURL);
		if(m.lookingAt())
			return m.end();
		else return -1;
	}
	public static boolean tryPopupLater(URL url, final Point p)
	{
		if(null==url){return false;}
		final String sURL=url.toExternalForm();
		if(!isMovieURL(sURL))
		{
			return false;
		}
		// The screen point is fixed now, before the deferred run, so the popup uses the position
		// at the time of the call.
		final Point pOnScreen=p!=null?p:V2CSwingUtil.getMouseLocationOnScreen(null);
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				popup(sURL, pOnScreen);
			}
		});
		return true;
	}
	/**
	 * Saves the current state before opening either panel. YouTube is tried first, so Nico is
	 * checked only when the YouTube prefix does not match.
	 */
	static void popup(String sURL, Point pOnScreen)
	{
		V2CMain.saveCurrentState();
		int p;
		if((p=getYTPrefix(sURL))>0)
		{
			V2CFullPageYTPanel.popup(sURL, p, pOnScreen);
		}
		else if((p=getNVPrefix(sURL))>0)
		{
			V2CNVPanel.popup(sURL, p, pOnScreen);
		}
	}
}
