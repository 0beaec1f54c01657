package org.welrazo.v2c;

/**
 * Mail tab of the thread list settings: the update notice mail fields of V2CSMTPUtil, read back
 * by V2CSMTPUtil.postConfigMail.
 */
public class V2CMailSP extends V2CMailSettingPanel {

    public V2CMailSP(String server, String user, String passwd,
		     String fromAddress, String toAddress, int nMax,
		     boolean title, boolean url, boolean keitai) {
	super(server, user, passwd, fromAddress, toAddress, nMax, title, url, keitai);
    }
}
