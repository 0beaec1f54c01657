/*
 * Watches responses from a fixed set of board hosts. On a 403 or 411 it opens the network log
 * viewer after a two-second pause, filtered to the failing URL. equals supplies the URL test the
 * viewer uses to choose log events. The URL passes from exec to the viewer through the
 * V2CLogViewerURL application property.
 */
package org.welrazo.v2c;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CCheckAndShow4xxError {

	private static final Pattern pattern =
			Pattern.compile("https?://([^\\.]*)(\\.[25]ch\\.net|\\.bbspink\\.com)/([^/]*)/dat/([0-9]*)\\.dat");
	private static final Pattern patternReadCGI =
			Pattern.compile("https?://([^\\.]*)(\\.[25]ch\\.net|\\.bbspink\\.com)/test/read\\.cgi/([^/]*)/([0-9]*).*");

	static String [] hosts = {".5ch.net",".bbspink.com","jbbs.shitaraba.net"};

	public static void exec(String type, URL localURL, int responseCode) {

		boolean exists = false;
		String chk = localURL.getHost();

		// Substring test on the host, so any subdomain of a listed suffix counts; other hosts
		// return without effect.
		for(int i = 0;i < hosts.length;i++){
			if(chk.indexOf(hosts[i]) != -1){ exists = true; }
		}

		if(!exists){ return; } // チェック対象外ここまで

		if(responseCode == 403 || responseCode == 411){

			V2CScriptApp.putProperty("V2CLogViewerURL", localURL.toString());

			Thread exec = new Thread(new Runnable() {
			@Override
			public void run() {
					try {
						Thread.sleep(2000);
						// The URL is read back from the property when the thread wakes, not
						// captured at the moment exec ran.
						V2CLogViewer lv = new V2CLogViewer( (String) V2CScriptApp.getProperty("V2CLogViewerURL") );
						lv.showDialog();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
			});
			exec.start();

		}
	}
	public static boolean equals(String destUrl, String srcUrl){
		//ソースが空の場合は常にtrue
		if(srcUrl.length() == 0){ return true; }
		if(destUrl==null){
			return false;
		}
		boolean destUrlisDat = false;
		Matcher m = pattern.matcher(destUrl);
		if(m.matches()){
			destUrlisDat = true;
		}
		boolean srcUrlisDat = false;
		m = pattern.matcher(srcUrl);
		if(m.matches()){
			srcUrlisDat = true;
		}

		String strurl = null;
		if (destUrlisDat && (!srcUrlisDat)) {//srcUrlに対して調整を行う
			m = patternReadCGI.matcher(srcUrl);
			if (m.matches()) {
				strurl = "https://" + m.group(1) + m.group(2) + "/" + m.group(3) + "/dat/" + m.group(4) + ".dat";
			}
			if (strurl != null) {
				srcUrl = strurl;
			}
		}
		// The match is containment after every http or https is stripped from both URLs, so the
		// scheme never matters, and a .2ch.net/ source also matches .5ch.net/ destinations.
		if (srcUrl.length() != 0 && (destUrl.replaceAll("https?", "").indexOf(srcUrl.replaceAll("https?", "").replace(".2ch.net/", ".5ch.net/")) == -1)) {
			return false;
		}
		return true;
	}

}
