/*
 * Holds the application-wide proxy configuration as two instances, one for read connections and
 * one for write connections, loaded from and saved to user properties under keys prefixed
 * "Proxy.". createSettings must run before the other static methods, since they dereference both
 * instances. Connections are opened through openReadConnection and openWriteConnection. When
 * bUseProperty is set, the proxy is applied through JVM-wide system properties, and read and write
 * connections that need different values are kept from overlapping by the nProcs counters and the
 * class monitor; callers pair each open with resetReadProxy or resetWriteProxy. Otherwise a host
 * and port are passed per connection. MyAuthenticator supplies credentials matched by proxy
 * address and port.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * プロクシの設定データ
 * プロクシを設定したときはアプリケーション共通
 */

public class V2CProxySetting {
	private static final boolean bDebug = false;

	//プロクシ設定関連プロパティキー
	static final String sKeyPrefix = "Proxy.";
	static final String sUseSystemSettingKey = sKeyPrefix + "UseSystemSetting";
	static final String sProxySetKey = "proxySet";
	static final String sHttpProxyHostKey = "http.proxyHost";
	static final String sHttpProxyPortKey = "http.proxyPort";
	static final String sHttpsProxyHostKey = "https.proxyHost";
	static final String sHttpsProxyPortKey = "https.proxyPort";

	/**
	 * Proxy system properties as found when the class loads, with null replaced by an empty
	 * string, so that restore() can put them back.
	 */
	static final String sProxySet;
	static final String sHttpProxyHost;
	static final String sHttpProxyPort;
	static final String sHttpsProxyHost;
	static final String sHttpsProxyPort;


	static final MyAuthenticator myAuth = new MyAuthenticator();
	/**
	 * True when the Java version is below 1.5; proxies are then applied through global system
	 * properties instead of per connection.
	 */
	static final boolean bUseProperty;

	static V2CProxySetting vpsReadProxySetting;
	static V2CProxySetting vpsWriteProxySetting;
	static boolean bUseSystemSetting;

	/**
	 * Set by checkNeedSynch: true when, in property mode, read and write need different system
	 * properties, so connections of the two sides must not overlap.
	 */
	static boolean bNeedSynch;

	private static Vector vProxyItems;
	/**
	 * Makes Proxy.txt be read at most once, even when the parse result was null.
	 */
	private static boolean bProxyItemsRestored;
	
	static{
		String s = System.getProperty(sProxySetKey);

		if(s == null){
			s = "";
		}

		sProxySet = s;

		s = System.getProperty(sHttpProxyHostKey);

		if(s == null){
			s = "";
		}

		sHttpProxyHost = s;

		s = System.getProperty(sHttpProxyPortKey);

		if(s == null){
			s = "";
		}

		sHttpProxyPort = s;

		s = System.getProperty(sHttpsProxyHostKey);

		if(s == null){
			s = "";
		}

		sHttpsProxyHost = s;

		s = System.getProperty(sHttpsProxyPortKey);

		if(s == null){
			s = "";
		}

		sHttpsProxyPort = s;

		bUseProperty = V2CApp.javaVersionLessThan(1,5);
	}

	static PasswordAuthentication getProxyPasswordAuth(InetAddress iAddr, int nPort){
		return getUseProxySetting() ? myAuth.getPasswordAuthentication(iAddr, nPort) : null;
	}

	/**
	 * Returns null in property mode. Otherwise the list starts with a default V2CProxyItem, then
	 * one item per line of the form host:port plus optional text. For example "p1:8080 office"
	 * gives host p1, port 8080 and text "office". Lines equal to "[Write]" are skipped, and only
	 * ports from 1 to 65535 are kept.
	 */
	static Vector getProxyItems(){
		if(bUseProperty){
			return null;
		}

		if(bProxyItemsRestored){
			return vProxyItems;
		}

		bProxyItemsRestored = true;

		// This local shadows the static field and is stored into it at the end.
		Vector vProxyItems = null;
		
		String s = V2CLocalFileHandler.restoreFromFile(V2CLocalFileHandler.getUserConfigFile("Proxy.txt"));

		if(s != null && s.length() > 0){
			vProxyItems = new Vector();
			
			BufferedReader in = new BufferedReader(new StringReader(s));

			vProxyItems.add(new V2CProxyItem());

			try{
				// Host of letters, digits, dots and hyphens, an optional :port, then whitespace or
				// end of line; lookingAt anchors only at the line start.
				Matcher m = Pattern.compile("([\\dA-Za-z.-]+)(?::(\\d+))?(?:\\s|$)").matcher("");

				while((s = in.readLine()) != null){
					s = s.trim();

					if(s.equalsIgnoreCase("[Write]")){
						continue;
					}

					m.reset(s);

					if(m.lookingAt()){
						int nProxyPort = V2CMiscUtil.parseInt(m.group(2));

						if(nProxyPort > 0 && nProxyPort <= 65535){
							vProxyItems.add(new V2CProxyItem(m.group(1), nProxyPort, s.substring(m.end())));
						}
					}
				}

				in.close();
			}
			catch(IOException ioe){
			}

			// A list holding only the default entry counts as empty and is stored as null.
			if(vProxyItems.size() <= 1){
				vProxyItems = null;
			}
		}

		V2CProxySetting.vProxyItems = vProxyItems;

		return vProxyItems;
	}
	
	/**
	 * プロクシ設定生成
	 */
	
	static void createSettings(){
		// Defaults to the system proxy setting on Macintosh.
		bUseSystemSetting = V2CApp.getUserProperty().getBoolean(sUseSystemSettingKey, V2CApp.isMacintosh());

		vpsReadProxySetting = new V2CProxySetting("Read");
		vpsWriteProxySetting = new V2CProxySetting("Write");

		// Needs both instances to exist, so it comes after their construction.
		resetStates();
	}

	static boolean getUseSystemSetting(){
		return bUseSystemSetting;
	}

	static boolean getUseProxySetting(){
		// True only when the system setting is off and at least one side is enabled.
		return !bUseSystemSetting && (vpsReadProxySetting.proxyUsed() || vpsWriteProxySetting.proxyUsed());
	}

	static boolean isO2onUsed(){
		if(!V2CApp.isWinType()){
			return false;
		}

		V2CProxySetting vps = vpsReadProxySetting;

		return vps.proxyUsed() && 
				((vps = vpsReadProxySetting).getHost() != null) &&
				(vps.getHost().equals("127.0.0.1") || vps.getHost().equals("localhost"));
	}

	static void setUseSystemSetting(boolean bUse){
		if(bUseSystemSetting != bUse){
			bUseSystemSetting = bUse;
			V2CMain.getUserProperty().putBoolean(sUseSystemSettingKey, bUseSystemSetting);
		}
	}
	
	/**
	 * checkNeedSynch may copy the read ID and password into the write side, so it runs before
	 * resetIDPW builds the credential objects from them.
	 */
	static void resetStates(){
		checkNeedSynch();
		myAuth.resetIDPW();
	}

	static void checkNeedSynch(){
		V2CProxySetting vpsRead = vpsReadProxySetting;
		V2CProxySetting vpsWrite = vpsWriteProxySetting;

		boolean bNeedSynchLocal;
		boolean b = true;
		
		if(bUseSystemSetting){
			bNeedSynchLocal = false;
			b = false;
		}
		else{
			// Same host and port with different credentials is refused, and the write side takes
			// the read side's ID and password. getPasswordAuthentication checks the read side
			// first by address and port, so the write credentials could never be returned.
			if(
				vpsRead.proxyUsed() && vpsWrite.proxyUsed() &&
				vpsRead.getHost().equals(vpsWrite.getHost()) &&
				vpsRead.getPort() == vpsWrite.getPort() &&
				(
					!vpsRead.getID().equals(vpsWrite.getID()) ||
					!vpsRead.getPW().equals(vpsWrite.getPW())
				)
			){
				V2CSwingUtil.showErrorMessage(
					"読み込み・書き込みProxyの" + 
					"\nIDまたはパスワードだけを" + 
					"\n違う設定にすることはできません。");
				
				vpsWrite.setID(vpsRead.getID());
				vpsWrite.setPW(vpsRead.getPW());
			}

			// In property mode, identical settings are applied once here and need no
			// synchronisation. b=false keeps reset() from clearing them below. Any other enabled
			// combination needs synchronisation.
			if(bUseProperty){
				if(vpsRead.proxyUsed()){
					if(
						vpsWrite.proxyUsed() && 
						vpsRead.getHost().equals(vpsWrite.getHost()) &&
						vpsRead.getPort() == vpsWrite.getPort() &&
						vpsRead.getID().equals(vpsWrite.getID()) &&
						vpsRead.getPW().equals(vpsWrite.getPW())
					){
						b = false;
						bNeedSynchLocal = false;
						vpsRead.setProperty();
					}
					else{
						bNeedSynchLocal = true;
					}
				}
				else{
					bNeedSynchLocal = vpsWrite.proxyUsed();
				}
			}
			else{
				bNeedSynchLocal = false;
			}
		}

		bNeedSynch = bNeedSynchLocal;
		
		// b is false only under the system setting or after identical settings were applied.
		// Otherwise the proxy properties and the default Authenticator are cleared.
		if(b){
			reset();
		}
	}
	
	static void showSettingPanel(){
		boolean bOldUseSystemSetting = bUseSystemSetting;

		// Returns without applying anything when the panel is cancelled.
		if(!new V2CProxySettingPanel(vpsReadProxySetting, vpsWriteProxySetting).showPanel()){
			return;
		}
		
		applyChanges();
	}

	static V2CProxySettingPanel getConfPanel(){
		return new V2CProxySettingPanel(vpsReadProxySetting, vpsWriteProxySetting);
	}

	/**
	 * After the panel has stored the accepted values into the two settings.
	 */
	static void applyChanges(){
		resetStates();
		
		vpsReadProxySetting.save();
		vpsWriteProxySetting.save();
	}

	/**
	 * In property mode setReadProxy may block until write connections finish, and the caller must
	 * later call resetReadProxy. Otherwise the read proxy, if enabled, becomes a per-connection
	 * item. On Java 1.6 or later V2CProxyScript.checkProxy may replace or clear it, and a null
	 * item opens the connection without an explicit proxy.
	 */
	static HttpURLConnection openReadConnection(URL url) throws IOException{
		HttpURLConnection conn;

		if(bUseProperty){
			if(bNeedSynch){
				setReadProxy();
			}

			conn = (HttpURLConnection)url.openConnection();
		}
		else{
			V2CProxySetting vpsRead = vpsReadProxySetting;
			V2CProxyItem pi = null;

			if(!bUseSystemSetting && vpsRead.proxyUsed()){
				pi = new V2CProxyItem(vpsRead.getHost(), vpsRead.getPort());
			}

			if(V2CApp.javaVersionEqualOrGreaterThan(1,6)){
				pi = V2CProxyScript.checkProxy(url, pi);
			}

			if(pi != null){
				conn = V2CJ2SE5Util.openConnection(url, pi.sHost, pi.nPort);
			}
			else{
				conn = (HttpURLConnection)url.openConnection();
			}
		}

		conn.setUseCaches(false);

		return conn;
	}

	static HttpURLConnection openWriteConnection(URL url) throws IOException{
		return openWriteConnection(url, null);
	}
	
	/**
	 * A non-null pi from the caller is used as is, skipping both the stored write setting and the
	 * script check.
	 */
	static HttpURLConnection openWriteConnection(URL url, V2CProxyItem pi) throws IOException{
		HttpURLConnection conn;

		if(bUseProperty){
			if(bNeedSynch){
				setWriteProxy();
			}
			
			conn = (HttpURLConnection)url.openConnection();
		}
		else{
			if(pi == null){
				V2CProxySetting vpsWrite = vpsWriteProxySetting;

				if(!bUseSystemSetting && vpsWrite.proxyUsed()){
					pi = new V2CProxyItem(vpsWrite.getHost(), vpsWrite.getPort());
				}

				if(V2CApp.javaVersionEqualOrGreaterThan(1,6)){
					pi = V2CProxyScript.checkProxy(url, pi);
				}
			}

			if(pi != null){
				conn = V2CJ2SE5Util.openConnection(url, pi.sHost, pi.nPort);
			}
			else{
				conn = (HttpURLConnection)url.openConnection();
			}
		}

		conn.setUseCaches(false);

		return conn;
	}
	
	/**
	 * Synchronized on the class monitor, the same one dec uses, so wait here pairs with notifyAll
	 * there. The loop rechecks the count after every wakeup. On interrupt it sets the interrupt
	 * flag again and returns without calling inc.
	 */
	private static synchronized void setReadProxy(){
		//書き込み側の接続がすべて終わるまで待つ
		while(vpsWriteProxySetting.nProcs > 0){
			try{
				V2CProxySetting.class.wait();
			}
			catch(InterruptedException ie){
				Thread.currentThread().interrupt();
				return;
			}
		}

		vpsReadProxySetting.inc();
	}

	private static synchronized void setWriteProxy(){
		//読み込み側の接続がすべて終わるまで待つ
		while(vpsReadProxySetting.nProcs > 0){
			try{
				V2CProxySetting.class.wait();
			}
			catch(InterruptedException ie){
				Thread.currentThread().interrupt();
				return;
			}
		}

		vpsWriteProxySetting.inc();
	}

	static void resetReadProxy(){
		if(bUseProperty && bNeedSynch){
			vpsReadProxySetting.dec();
		}
	}
	
	static void resetWriteProxy(){
		if(bUseProperty && bNeedSynch){
			vpsWriteProxySetting.dec();
		}
	}
	
	/**
	 * Clears the hosts and the proxySet flag but leaves the port properties as they are.
	 */
	static void reset(){
		System.setProperty(sProxySetKey, "false");
		System.setProperty(sHttpProxyHostKey, "");
		System.setProperty(sHttpsProxyHostKey, "");

		Authenticator.setDefault(null);
	}
	
	static void restore(){
		System.setProperty(sProxySetKey, sProxySet);
		System.setProperty(sHttpProxyHostKey, sHttpProxyHost);
		System.setProperty(sHttpProxyPortKey, sHttpProxyPort);
		System.setProperty(sHttpsProxyHostKey, sHttpsProxyHost);
		System.setProperty(sHttpsProxyPortKey, sHttpsProxyPort);

		Authenticator.setDefault(null);
	}

// non static
	final String sUseProxyKey;
	/**
	 * Built from the type name; for "Read" this gives keys such as "Proxy.ReadHost" and
	 * "Proxy.ReadPort".
	 */
	final String sHostKey;
	final String sPortKey;
	final String sIDKey;
	final String sPWKey;

	boolean bProxyUsed;
	String sHost;
	InetAddress iAddress;
	int nPort;
	String sID;
	String sPW;

	/**
	 * In property mode, the number of open connections relying on this side's system properties.
	 * It is volatile because the other side's wait loop reads it.
	 */
	volatile int nProcs;
	
	public V2CProxySetting(String sKeyType){
		V2CProperty vp = V2CMain.getUserProperty();

		sUseProxyKey = sKeyPrefix + "Use" + sKeyType + "Proxy";
		sHostKey = sKeyPrefix + sKeyType + "Host";
		sPortKey = sKeyPrefix + sKeyType + "Port";
		sIDKey = sKeyPrefix + sKeyType + "ID";
		sPWKey = sKeyPrefix + sKeyType + "PW";

		// ID and password are kept hex-encoded in the properties; empty values are left empty.
		bProxyUsed = vp.getBoolean(sUseProxyKey);
		
		sHost = vp.get(sHostKey, "");
		
		nPort = vp.getInt(sPortKey);
		
		sID = vp.get(sIDKey, "");
		
		if(sID.length() > 0){
			sID = V2CMiscUtil.hexDecode(sID);
		}
		
		sPW = vp.get(sPWKey, "");

		if(sPW.length() > 0){
			sPW = V2CMiscUtil.hexDecode(sPW);
		}
	}
	
	/**
	 * HTTP and HTTPS get the same host and port; a port of zero or less becomes an empty string.
	 */
	void setProperty(){
		String sProxy;
		
		if(nPort > 0){
			sProxy = String.valueOf(nPort);
		}
		else{
			sProxy = "";
		}

		System.setProperty(sProxySetKey, "true");
		System.setProperty(sHttpProxyHostKey, sHost);
		System.setProperty(sHttpProxyPortKey, sProxy);
		System.setProperty(sHttpsProxyHostKey, sHost);
		System.setProperty(sHttpsProxyPortKey, sProxy);
	}

	/**
	 * Runs with the class lock held. A disabled side clears the properties without counting, which
	 * matches dec doing nothing. Only the first concurrent user sets the properties; later ones
	 * reuse them.
	 */
	void inc(){
		if(!bProxyUsed){
			reset();
			return;
		}

		if(nProcs == 0){
			setProperty();
		}

		nProcs++;
	}

	/**
	 * When the count reaches zero, notifyAll wakes threads of the other side waiting in
	 * setReadProxy or setWriteProxy.
	 */
	void dec(){
		if(!bProxyUsed){
			return;
		}

		synchronized(V2CProxySetting.class){
			--nProcs;

			if(nProcs == 0){
				V2CProxySetting.class.notifyAll();
			}
		}
	}
	
	/**
	 * Empty or non-positive values are removed rather than stored, so the constructor's defaults
	 * apply on the next load.
	 */
	void save(){
		V2CProperty vp = V2CMain.getUserProperty();

		vp.putBoolean(sUseProxyKey, bProxyUsed);

		if(sHost != null && sHost.length() > 0){
			vp.put(sHostKey, sHost);
		}
		else{
			vp.remove(sHostKey);
		}

		if(nPort > 0){
			vp.putInt(sPortKey, nPort);
		}
		else{
			vp.remove(sPortKey);
		}

		if(sID != null && sID.length() > 0){
			vp.put(sIDKey, V2CMiscUtil.hexEncode(sID));
		}
		else{
			vp.remove(sIDKey);
		}
		
		if(sPW != null && sPW.length() > 0){
			vp.put(sPWKey, V2CMiscUtil.hexEncode(sPW));
		}
		else{
			vp.remove(sPWKey);
		}
	}

	boolean proxyUsed(){
		return bProxyUsed;
	}

	String getHost(){
		return sHost;
	}

	/**
	 * Resolves the host lazily and caches the address; setHost clears the cache. If resolution
	 * fails, the stack trace is printed and null is returned, and the next call tries again.
	 */
	InetAddress getSite(){
		if(bProxyUsed && iAddress == null && sHost.length() > 0){
			try{
				iAddress = InetAddress.getByName(sHost);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		return iAddress;
	}

	int getPort(){
		return nPort;
	}

	String getID(){
		return sID;
	}
		
	String getPW(){
		return sPW;
	}

	void setProxyUsed(boolean b){
		bProxyUsed = b;
	}
	
	void setHost(String sHost){
		this.sHost = (sHost != null) ? sHost : "";
		this.iAddress = null;
	}

	void setPort(int nPort){
		this.nPort = nPort;
	}

	void setID(String sID){
		this.sID = sID;
	}

	void setPW(String sPW){
		this.sPW = sPW;
	}

	/**
	 * Holds one PasswordAuthentication per side, rebuilt by resetIDPW whenever the settings
	 * change.
	 */
	private static class MyAuthenticator{
		PasswordAuthentication paRead;
		PasswordAuthentication paWrite;
		
		MyAuthenticator(){
			super();
		}
		
		void resetIDPW(){
			this.paRead = createPasswordAuthentication(vpsReadProxySetting);
			this.paWrite = createPasswordAuthentication(vpsWriteProxySetting);
		}

		/**
		 * Null under the system setting or for a disabled side; a null ID or password becomes
		 * empty.
		 */
		private static PasswordAuthentication createPasswordAuthentication(V2CProxySetting vpsSetting){
			if(bUseSystemSetting){
				return null;
			}

			if(vpsSetting.proxyUsed()){
				String sID = vpsSetting.getID();
				char[] ca;

				if(sID == null){
					sID = "";
				}
				
				String s = vpsSetting.getPW();
				
				if(s != null){
					ca = s.toCharArray();
				}
				else{
					ca = new char[0];
				}

				return new PasswordAuthentication(sID, ca);
			}
			else{
				return null;
			}
		}

		private static boolean checkHostAndPort(V2CProxySetting vpsProxySetting, InetAddress iAddr, int nPort){
			if(!vpsProxySetting.proxyUsed()){
				return false;
			}

			InetAddress iAddrProxy = vpsProxySetting.getSite();

			return (
				iAddrProxy != null &&
				iAddrProxy.equals(iAddr) &&
				nPort == vpsProxySetting.getPort()
			);
		}

		/**
		 * The read side is checked first, so when both sides match the same address and port, the
		 * read credentials win.
		 */
		PasswordAuthentication getPasswordAuthentication(InetAddress iAddr, int nPort){
			if(iAddr == null){
				return null;
			}
			
			if(checkHostAndPort(vpsReadProxySetting, iAddr, nPort)){
				return paRead;
			}
			else if(checkHostAndPort(vpsWriteProxySetting, iAddr, nPort)){
				return paWrite;
			}
			else{
				return null;
			}
		}
	}
}
