/*
 * Immutable proxy host and port with a display label returned by toString; the no-argument form
 * labels the no-proxy entry.
 */
package org.welrazo.v2c;

public class V2CProxyItem {
	final String sHost;
	final int nPort;
	private final String sComment;
	public V2CProxyItem() { this(null, 0, "（Proxy無し）"); }
	public V2CProxyItem(String host, int port) { this(host, port, null); }
	public V2CProxyItem(String host, int port, String comment) {
		sHost = host;
		nPort = port;
		// With no comment the label falls back to the host plus ":port" when the port is positive,
		// so ("proxy", 8080) gives "proxy:8080".
		if (comment == null || comment.length() == 0) {
			comment = host;
			if (port > 0) {
				comment += ":" + port;
			}
		}
		sComment = comment;
	}
	boolean isDefined() {
		return (sHost != null) && sHost.length() > 0 && nPort > 0 && nPort <= 65535;
	}
	public String toString() { return sComment; }
}
