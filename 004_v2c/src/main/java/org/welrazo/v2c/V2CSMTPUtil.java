/*
 * Keeps the mail settings in static fields, loads them from the user property when the class
 * loads, and saves them again whenever postConfigMail accepts a new configuration. It sends one
 * short message per call over an SMTP session on port 25. sendMessage starts a SendMailThread that
 * runs doSendMessage, then waits on a progress panel; if the panel is cancelled, the thread is
 * interrupted, and every protocol step checks the interrupt flag after writing. doSendMessage
 * reads the EHLO capabilities to choose CRAM-MD5 or PLAIN, logs in through loginToServer, then
 * sends the envelope, the text from createMessage and QUIT. nCount counts non-test sends against
 * nMax until resetMailCount clears it.
 */
package org.welrazo.v2c;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

public class V2CSMTPUtil
{
  static final String sCondKey   = "Main.MailCond";
  static final String sLocalHost = "localhost.localdomain";
  /**
   * Limit used when no positive limit was stored; saveState leaves out the X field while nMax
   * equals it.
   */
  static final int    NMAX_MAIL  = 10;
  static final int    AUTH_PLAIN = 1;
  static final int    AUTH_CRAM_MD5 = 2;

  /**
   * Shared by every method here: restoreState fills these from the stored string, and
   * postConfigMail replaces them.
   */
  static String  sServer, sUser, sKey, sFrom, sTo;
  /**
   * nCount is the number of non-test messages sent since the last reset, and nMax is the limit
   * checked before and after each send.
   */
  static int     nMax, nCount;
  static boolean bTitle, bURL, bKeitai;

  /**
   * Set by checkStringValue while postConfigMail runs, so it records whether any of the five
   * strings was rejected.
   */
  private static boolean bSettingError;

  static {
    restoreState();
  }

  static void resetMailCount()
  {
    nCount = 0;
  }

  static boolean getIncludeTitle()
  {
    return bTitle;
  }

  static boolean getIncludeURL()
  {
    return bURL;
  }

  static boolean isKeitai()
  {
    return bKeitai;
  }

  static V2CMailSP createMailSP()
  {
    return new V2CMailSP(sServer, sUser, sKey,
        sFrom, sTo, nMax, bTitle, bURL, bKeitai);
  }

  /**
   * Returns true when at least one string was rejected; a rejected field keeps its previous value.
   * The limit is clamped to at least 1, so 0 becomes 1. The state is saved and a beep is given on
   * error.
   */
  static boolean postConfigMail(V2CMailSP vMailSP)
  {
    bSettingError = false;

    sServer = checkStringValue(vMailSP.getServer(), sServer);
    sUser   = checkStringValue(vMailSP.getUser(),   sUser);
    sKey    = checkStringValue(vMailSP.getKey(),    sKey);
    sFrom   = checkStringValue(vMailSP.getFrom(),   sFrom);
    sTo     = checkStringValue(vMailSP.getTo(),     sTo);
    nMax = Math.max(1, vMailSP.getNMax());

    bTitle   = vMailSP.getTitle();
    bURL     = vMailSP.getURL();
    bKeitai  = vMailSP.getKeitai();

    saveState();

    if (bSettingError) {
      Toolkit.getDefaultToolkit().beep();
    }

    return bSettingError;
  }

  /**
   * Rejects control characters, space, characters above '~', and angle brackets, which would break
   * the "<...>" address syntax. For example, "a b" fails on the space and sDefault is returned. An
   * empty string passes unchanged.
   */
  private static String checkStringValue(String sStr, String sDefault)
  {
    char c;
    boolean bError = false;

    for (int n = 0; n < sStr.length(); n++) {
      c = sStr.charAt(n);
      if (c <= ' ' || c > '~' || c == '<' || c == '>') {
        bError = true;
        break;
      }
    }

    if (bError) {
      bSettingError = true;
      sStr = sDefault;
    }

    return sStr;
  }

  /**
   * Parses "flags:" followed by tab-separated fields, each led by a one-letter key. For example,
   * "tu:Shost\tX5" sets bTitle and bURL, sServer = "host" and nMax = 5. Without a colon nothing is
   * read. Flags are only ever set to true here.
   */
  static void restoreState()
  {
    final V2CProperty vProp = V2CMain.getUserProperty();
    final String sCond = vProp.get(sCondKey, "");
    final int nLen = sCond.length();
    int n, m;

    n = sCond.indexOf(':');
    if (n < 0) return;
    for (m = 0; m < n; m++) {
      switch (sCond.charAt(m)) {
      case 't':
        bTitle = true;
        break;
      case 'u':
        bURL = true;
        break;
      case 'k':
        bKeitai = true;
        break;
      }
    }

    // m starts just past the colon; n is the next tab, or -1 for the last field, and the next
    // field starts at n + 1.
    for (m++; m < nLen; m = n + 1) {
      n = sCond.indexOf('\t', m);
      char c = sCond.charAt(m++);
      String sTmp = V2CMiscUtil.restoreComma(n >= 0 ?
        sCond.substring(m, n) :
        sCond.substring(m));
      if (c == 'S') { sServer = sTmp; }
      else if (c == 'U') { sUser   = sTmp; }
      else if (c == 'K') { sKey    = new String(V2CMiscUtil.decodeBase64(sTmp.getBytes())); }
      else if (c == 'F') { sFrom   = sTmp; }
      else if (c == 'T') { sTo     = sTmp; }
      else if (c == 'X') { nMax    = V2CMiscUtil.parseInt(sTmp, 10); }
      // The last field has no tab after it, so the loop ends here.
      if (n < 0) break;
    }
    // nMax is still 0 when no X field was stored, so the default applies.
    if (nMax <= 0) nMax = NMAX_MAIL;
  }

  /**
   * Writes the format that restoreState reads; null or empty values are left out, and the key is
   * stored Base64-encoded.
   */
  private static void saveState()
  {
    final StringBuffer sTmp = new StringBuffer();

    if (bTitle)  { sTmp.append('t'); }
    if (bURL)    { sTmp.append('u'); }
    if (bKeitai) { sTmp.append('k'); }

    sTmp.append(':');
    saveParam('S', sServer, sTmp);
    saveParam('U', sUser, sTmp);
    if (sKey != null && sKey.length() > 0) {
      saveParam('K', new String(V2CMiscUtil.encodeBase64(sKey.getBytes())), sTmp);
    }
    saveParam('F', sFrom, sTmp);
    saveParam('T', sTo, sTmp);
    if (nMax != NMAX_MAIL) {
      saveParam('X', String.valueOf(nMax), sTmp);
    }
    // Removes the trailing tab so the string ends with its last field.
    if (sTmp.charAt(sTmp.length() - 1) == '\t') {
      sTmp.setLength(sTmp.length() - 1);
    }

    final String sCond = sTmp.toString();
    final V2CProperty vProp = V2CMain.getUserProperty();
    // A length below 2 means only the ':' was written, with no flags or fields, so the property is
    // removed instead.
    if (sCond.length() < 2 || sCond.equals("")) {
      vProp.remove(sCondKey);
    } else {
      vProp.put(sCondKey, sTmp.toString());
    }
  }

  /**
   * Appends the key letter, the comma-escaped value and a tab separator, or nothing when the value
   * is null or empty.
   */
  private static void saveParam(char cKey, String sVal, StringBuffer sBuff)
  {
    if (sVal != null && sVal.length() > 0) {
      sBuff.append(cKey);
      sBuff.append(V2CMiscUtil.escapeComma(sVal));
      sBuff.append('\t');
    }
  }

  /**
   * User and key are not required here; doSendMessage checks them only when the server advertises
   * AUTH.
   */
  static boolean isAddressDefined()
  {
    return sServer != null && sTo != null && sFrom != null;
  }

  /**
   * Builds the AUTH PLAIN argument: NUL, user, NUL, key, Base64-encoded as one string.
   */
  private static String calcPlainResponse()
  {
    final StringBuffer sTmp = new StringBuffer();

    sTmp.append('\0');
    sTmp.append(sUser);
    sTmp.append('\0');
    sTmp.append(sKey);

    return new String(V2CMiscUtil.encodeBase64(sTmp.toString().getBytes()));
  }

  /**
   * Computes HMAC with sKey over the Base64-decoded challenge, formats the digest as lowercase
   * hex, and returns Base64 of "user hex" as the CRAM-MD5 answer. It returns null for a null
   * argument, an unknown algorithm, a challenge that fails to decode, or a key over 64 bytes.
   */
  private static String calcMessageDigest(String sChallenge, String sAlgo)
  {
    if (sChallenge == null || sAlgo == null) {
      return null;
    }

    MessageDigest vDigest = null;
    try {
      vDigest = MessageDigest.getInstance(sAlgo);
    } catch (NoSuchAlgorithmException e) {
      return null;
    }

    final byte[] bChallenge = V2CMiscUtil.decodeBase64(sChallenge.getBytes());
    if (bChallenge == null) {
      return null;
    }

    final byte[] bKey = sKey.getBytes();
    if (bKey.length > 64) { // because block size of MD5 is 64
      return null;
    }

    /* HMAC-MD5 implementation */
    byte[] bKeyIpad = new byte[64];
    // The key is zero-padded to the 64-byte block before the pads are XORed in.
    System.arraycopy(bKey, 0, bKeyIpad, 0, bKey.length);
    byte[] bKeyOpad = new byte[64];
    System.arraycopy(bKey, 0, bKeyOpad, 0, bKey.length);

    for (int n = 0; n < 64; n++) {
      bKeyIpad[n] ^= 0x36;
      bKeyOpad[n] ^= 0x5c;
    }

    vDigest.reset();
    vDigest.update(bKeyIpad, 0, bKeyIpad.length);
    vDigest.update(bChallenge, 0, bChallenge.length);
    byte[] bWork = vDigest.digest();
    vDigest.reset();
    vDigest.update(bKeyOpad, 0, bKeyOpad.length);
    vDigest.update(bWork, 0, bWork.length);
    byte[] bKeyMD5 = vDigest.digest();
    /* End HMAC-MD5 */

    final StringBuffer vBuffer = new StringBuffer();

    // Each digest byte becomes two hex digits; for example, 0x0a gives "0a" because a single digit
    // is padded with a leading zero.
    for (int n = 0; n < bKeyMD5.length; n++) {
      String sHex = Integer.toHexString(bKeyMD5[n] & 0xff);
      if (sHex.length() == 1) vBuffer.append("0");
      vBuffer.append(sHex);
    }

    byte[] bWork2 = vBuffer.toString().getBytes();
    byte[] bWork3 = new StringBuffer().append(sUser).append(" ").toString().getBytes();

    byte[] bWork4 = new byte[bWork3.length + bWork2.length];
    System.arraycopy(bWork3, 0, bWork4, 0, bWork3.length);
    System.arraycopy(bWork2, 0, bWork4, bWork3.length, bWork2.length);

    final byte[] bWork5 = V2CMiscUtil.encodeBase64(bWork4);

    return new String(bWork5);
  }

  static void write(OutputStreamWriter vWriter, String sOut)
      throws IOException
  {
    vWriter.write(sOut);
    vWriter.flush();
  }

  /**
   * Returns null after an interrupt even if a line arrived, so callers handle a cancel the same
   * way as a closed stream.
   */
  static String readLine(BufferedReader vReader)
      throws IOException
  {
    final String s = vReader.readLine();
    if (Thread.currentThread().isInterrupted()) return null;
    return s;
  }

  /**
   * In a multi-line SMTP reply, index 3 is '-' on continuation lines and a space on the last line.
   * For "250-A" then "250 B", this reads on and returns true at "250 B". It returns false at end
   * of stream, on a short line or on any other character.
   */
  static boolean skipContinuation(BufferedReader vReader, String sRes)
      throws IOException
  {
    if (sRes.length() < 4 || sRes.charAt(3) == ' ') return true;

    for (;;) {
      sRes = readLine(vReader);
      if (sRes == null || sRes.length() < 4) return false;
      switch (sRes.charAt(3)) {
      case ' ':
        return true;
      case '-':
        continue;
      default:
        return false;
      }
    }
  }

  /**
   * The subject gets "(k/nMax)" with k = nCount + 1, so nCount 2 and nMax 10 give "(3/10)"; a test
   * uses "(1/1)". Returns null when the body bytes cannot be produced.
   */
  static String createMessage(String sTitle, String sURL, boolean bTest)
  {
    final StringBuffer sTmp = new StringBuffer();

    sTmp.append("From: ");
    sTmp.append(sFrom);
    sTmp.append("");
    sTmp.append(sTo);
    sTmp.append("\r\nSubject: ");
    sTmp.append(sTitle);
    if (bTest) {
      sTmp.append(" (1/1)");
    } else {
      sTmp.append(" (");
      sTmp.append(nCount + 1);
      sTmp.append('/');
      sTmp.append(nMax);
      sTmp.append(')');
    }
    sTmp.append("\r\nContent-Type: text/plain; charset=iso-2022-jp\r\n\r\n");

    byte[] bWork = null;
    try {
      bWork = sURL.getBytes("");
    } catch (UnsupportedEncodingException e) {}

    if (bWork == null) return null;

    sTmp.append(new String(bWork));

    // Makes sure the terminating "." of DATA stands on its own line.
    if (sTmp.charAt(sTmp.length() - 1) != '\n') {
      sTmp.append("\r\n");
    }
    sTmp.append(".\r\n");

    return sTmp.toString();
  }

  /**
   * PLAIN sends the credentials with the command itself. CRAM-MD5 first needs a "334 " challenge
   * and answers it. Either way, success requires a reply starting with "235". Any other auth type
   * returns false.
   */
  static boolean loginToServer(
      int                 nAuthType,
      BufferedReader      vIn,
      OutputStreamWriter  vOut)
      throws IOException
  {
    String sRes;

    if (nAuthType == AUTH_PLAIN) {
      write(vOut, new StringBuffer().append("AUTH PLAIN ")
          .append(calcPlainResponse()).append("\r\n").toString());
      if (Thread.currentThread().isInterrupted()) return false;
    }
    else if (nAuthType == AUTH_CRAM_MD5) {
      write(vOut, "AUTH CRAM-MD5\r\n");
      sRes = readLine(vIn);
      if (Thread.currentThread().isInterrupted()) return false;
      if (sRes == null || !sRes.startsWith("334 ")) return false;

      // The text after "334 " is the Base64 challenge.
      final String sChallenge = calcMessageDigest(sRes.substring(4), "");
      if (sChallenge == null) return false;

      write(vOut, new StringBuffer().append(sChallenge).append("\r\n").toString());
      if (Thread.currentThread().isInterrupted()) return false;
    }
    else {
      return false;
    }

    sRes = readLine(vIn);
    if (Thread.currentThread().isInterrupted()) return false;
    if (sRes == null || !sRes.startsWith("235")) {
      return false;
    }
    return true;
  }

  static void testMail()
  {
    sendMessage("", "", true);
  }

  /**
   * Returns false when offline, or for a non-test send once nCount has reached nMax. Otherwise the
   * result is what the worker thread stored: for non-test sends, true only if the send worked and
   * more sends remain.
   */
  static boolean sendMessage(String sTitle, String sURL, boolean bTest)
  {
    if (!V2CMain.isOnlineMode()) {
      return false;
    }
    if (!bTest && (nCount < 0 || nCount >= nMax)) {
      return false;
    }

    // A one-element array lets the worker thread hand its result back to this method.
    final boolean[] blResult = new boolean[1];
    final V2CProgressPanel vProgressPanel = new V2CProgressPanel("メッセージ送信中...", "メッセージ送信");
    final Thread vThread = new SendMailThread(
        sTitle, sURL, bTest, blResult, vProgressPanel);

    vThread.start();

    // A false return from showPanel is treated as a cancel: the worker is interrupted and nothing
    // is reported as sent.
    if (!vProgressPanel.showPanel()) {
      vThread.interrupt();
      return false;
    }

    return blResult[0];
  }

  /**
   * Each command's reply code is checked in order: 220 greeting, 250 EHLO, optional AUTH, 250
   * MAIL, 250 recipient, 354 DATA, 250 message, 221 QUIT. Any mismatch returns false.
   */
  private static boolean doSendMessage(String sTitle, String sURL, boolean bTest)
  {
    // minimum ESMTP handshake (AUTH PLAIN or AUTH CRAM-MD5)

    final int nConnTimeout = 30 * 1000;
    final int nReadTimeout = 30 * 1000;
    final SocketAddress vAddr = new InetSocketAddress(sServer, 25);
    String sRes;
    Socket vSocket = null;
    BufferedReader vIn = null;
    OutputStreamWriter vOut = null;

    try {
      vSocket = new Socket();
      // With the 30-second read timeout, a silent server makes readLine throw an IOException,
      // which ends the send with false.
      vSocket.setSoTimeout(nReadTimeout);
      vSocket.connect(vAddr, nConnTimeout);
      vIn  = new BufferedReader(new InputStreamReader(vSocket.getInputStream()));
      vOut = new OutputStreamWriter(vSocket.getOutputStream());

      sRes = readLine(vIn);
      if (sRes == null || !sRes.startsWith("220")) {
        return false;
      }
      if (!skipContinuation(vIn, sRes)) {
        return false;
      }

      write(vOut, "EHLO " + sLocalHost + "\r\n");
      if (Thread.currentThread().isInterrupted()) return false;
      final HashSet vHashSet = new HashSet();

      // extension capabilities
      sRes = readLine(vIn);
      if (sRes == null || !sRes.startsWith("250")) {
        return false;
      }
      int nAuthType = 0;
      // A '-' at index 3 means more capability lines follow the first one; each remaining line is
      // examined.
      if (sRes.length() >= 4 && sRes.charAt(3) == '-') {
        for (;;) {
          sRes = readLine(vIn);
          if (sRes == null || !sRes.startsWith("250")) {
            return false;
          }
          // A bare "250" also ends the list.
          if (sRes.length() == 3) break;
          if (sRes.length() > 4) {
            final String sRes2 = sRes.substring(4);
            vHashSet.add(sRes2);
            String sRes3 = sRes2.toUpperCase();
            if (sRes3.startsWith("AUTH")) {
              // indexOf > 0 because "AUTH" occupies index 0. CRAM-MD5 wins when a line lists both,
              // as in "AUTH PLAIN CRAM-MD5".
              if (sRes3.indexOf("CRAM-MD5") > 0) {
                nAuthType = AUTH_CRAM_MD5;
              } else if (sRes3.indexOf("PLAIN") > 0) {
                nAuthType = AUTH_PLAIN;
              } else {
                // An AUTH line with neither mechanism aborts the send.
                V2CMain.setMessage("" + sRes3);
                return false;
              }
              // Credentials are only needed once the server has asked for AUTH.
              if (sUser == null || sKey == null) {
                V2CMain.setMessage("認証に必要な情報が入力されていません。 ");
                return false;
              }
            }
          }
          // A line without '-' at index 3 is the last one.
          if (sRes.charAt(3) != '-') break;
        }
      }

      // nAuthType stays 0 when no AUTH line was seen, and login is skipped.
      if (nAuthType > 0 && !loginToServer(nAuthType, vIn, vOut)) {
        V2CMain.setMessage("認証に失敗しました。");
        return false;
      }

      write(vOut, new StringBuffer().append("MAIL FROM:<")
          .append(sFrom).append(">\r\n").toString());
      if (Thread.currentThread().isInterrupted()) return false;
      sRes = readLine(vIn);
      if (sRes == null || !sRes.startsWith("250")) {
        return false;
      }
      if (!skipContinuation(vIn, sRes)) {
        return false;
      }

      write(vOut, new StringBuffer().append("")
          .append(sTo).append(">\r\n").toString());
      if (Thread.currentThread().isInterrupted()) return false;
      sRes = readLine(vIn);
      if (sRes == null || !sRes.startsWith("250")) {
        return false;
      }
      if (!skipContinuation(vIn, sRes)) {
        return false;
      }

      write(vOut, "DATA\r\n");
      if (Thread.currentThread().isInterrupted()) return false;
      sRes = readLine(vIn);
      if (sRes == null || !sRes.startsWith("354")) {
        return false;
      }
      if (!skipContinuation(vIn, sRes)) {
        return false;
      }

      final String sMessage = createMessage(sTitle, sURL, bTest);
      if (sMessage == null) return false;
      write(vOut, sMessage);
      if (Thread.currentThread().isInterrupted()) return false;
      sRes = readLine(vIn);
      if (sRes == null || !sRes.startsWith("250")) {
        return false;
      }
      if (!skipContinuation(vIn, sRes)) {
        return false;
      }

      write(vOut, "QUIT\r\n");
      if (Thread.currentThread().isInterrupted()) return false;
      sRes = readLine(vIn);
      if (sRes == null || !sRes.startsWith("221")) {
        return false;
      }
    } catch (IOException e) {
      System.out.println(e.getMessage());
      return false;
    } finally {
      // Reader, writer and socket are each closed on every path, and close errors are ignored.
      if (vIn != null) {
        try { vIn.close(); } catch (IOException e) {}
      }
      if (vOut != null) {
        try { vOut.close(); } catch (IOException e) {}
      }
      if (vSocket != null) {
        try { vSocket.close(); } catch (IOException e) {}
      }
    }

    // For a non-test send the counter rises only after QUIT got 221; nCount 9 with nMax 10 becomes
    // 10 and returns false, so no further send is allowed.
    V2CMain.setMessage("メール送信完了。");
    if (bTest) {
      return true;
    } else {
      return (++nCount) < nMax;
    }
  }

  /**
   * Carries the sendMessage arguments to a worker thread that writes the result into blResult[0].
   */
  private static class SendMailThread extends Thread
  {
    String    sTitle;
    String    sURL;
    boolean   bTest;
    boolean[] blResult;
    V2CProgressPanel vProgressPanel;

    SendMailThread(String sTitle, String sURL, boolean bTest,
        boolean[] blResult, V2CProgressPanel vProgressPanel)
    {
      this.sTitle = sTitle;
      this.sURL = sURL;
      this.bTest = bTest;
      this.blResult = blResult;
      this.vProgressPanel = vProgressPanel;
    }

    public void run()
    {
      try {
        blResult[0] = doSendMessage(sTitle, sURL, bTest);
      } finally {
        // Hides the panel even if doSendMessage throws, so the panel is closed on every outcome.
        vProgressPanel.hidePanel();
      }
    }
  }
}
