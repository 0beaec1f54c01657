/*
 * Holds user rules that pair a URL regular expression with an external command and an optional
 * replacement text, kept in one lazily loaded static list whose order sets priority. getCommands
 * reads the "urlcmd" config file once, one packed line per rule, and getCommand returns the first
 * active rule whose pattern is found in a URL. Editors work on a copy from duplicateCommands and
 * add to it with add. They then pass it to setCommands, which makes it the live list and rewrites
 * the file through saveCommands. replaceURL rewrites a URL with a rule's replacement.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CURLCommand
{
  /**
   * Null until the first getCommands call; after that it is the list every static method reads,
   * and setCommands replaces it as a whole.
   */
  static ArrayList alURLCommand;
  boolean bActive;
  Pattern pURL;
  String sReplace, sCommand;

  private static final String sSaveFileName = V2CApp.createConfigFileName("urlcmd");

  /**
   * The first active rule in list order wins, so moving a rule up gives it priority; returns null
   * when no active rule matches.
   */
  static V2CURLCommand getCommand(String urlStr)
  {
    ArrayList urlcmds = getCommands();
    int s = urlcmds.size();
    for (int i = 0; i < s; i++) {
      V2CURLCommand urlcmd = (V2CURLCommand)urlcmds.get(i);
      if (urlcmd.isActive() && urlcmd.matches(urlStr))
        return urlcmd;
    }
    return null;
  }

  static ArrayList getCommands()
  {
    ArrayList urlcmds = alURLCommand;
    if (urlcmds == null) {
      urlcmds = new ArrayList();
      // The list is stored before reading, so an IOException part way through leaves a partial
      // list that later calls reuse rather than reading the file again.
      alURLCommand = urlcmds;
      String str;
      BufferedReader br = V2CLocalFileHandler.getUserSaveFileReader(sSaveFileName);
      if (br != null) {
        try {
          // Each line uses key 'A' for the active flag, 'P' for the pattern, 'C' for the command
          // and 'R' for the replacement, the same keys saveCommands writes.
          while ((str = br.readLine()) != null) {
            V2CPackedPropValue pv = new V2CPackedPropValue(str);
            boolean bActive = pv.getBoolean('A');
            String sPattern = pv.getString('P');
            if (sPattern == null || sPattern.length() == 0)
              continue;
            Pattern pURL = null;
            // A pattern that does not compile only skips its own line, so the remaining rules
            // still load.
            try { pURL = Pattern.compile(sPattern); }
            catch (Exception e) { }
            if (pURL == null)
              continue;
            String sCommand = pv.getString('C');
            if (sCommand == null || sCommand.length() == 0)
              continue;
            String sReplace = pv.getString('R');
            urlcmds.add(new V2CURLCommand(bActive, pURL, sReplace, sCommand));
          }
        }
        catch (IOException e) {
          System.out.println(e.getMessage());
        }
        finally {
          V2CLocalFileHandler.closeReader(br);
        }
      }
    }
    return urlcmds;
  }

  /**
   * Each entry is copied, so edits to the copies leave the live rules alone until setCommands; the
   * compiled Pattern object is shared, which is harmless because Pattern is immutable.
   */
  static ArrayList duplicateCommands()
  {
    ArrayList urlcmds = getCommands();
    ArrayList alDupCmds = new ArrayList();
    int s = urlcmds.size();
    if (s > 0)
      for (int i = 0; i < s; i++)
        alDupCmds.add(new V2CURLCommand((V2CURLCommand)urlcmds.get(i)));
    return alDupCmds;
  }

  static void setCommands(ArrayList alDupCmds)
  {
    alURLCommand = alDupCmds;
    saveCommands();
  }

  static void saveCommands()
  {
    ArrayList urlcmds = getCommands();
    int s = urlcmds.size();
    // With no rules the config file is deleted rather than written empty.
    if (s == 0) {
      File f = V2CLocalFileHandler.getUserConfigFile(sSaveFileName);
      if (f.exists())
        f.delete();
      return;
    }
    V2CSaveFile sf = new V2CSaveFile(sSaveFileName);
    BufferedWriter bw = sf.getWriter();
    if (bw == null)
      return;
    try {
      for (int i = 0; i < s; i++) {
        V2CURLCommand urlcmd = (V2CURLCommand)urlcmds.get(i);
        V2CPackedPropValue pv = new V2CPackedPropValue();
        pv.setBoolean('A', urlcmd.isActive());
        pv.setString('P', urlcmd.getPatternString());
        String sReplace = urlcmd.getReplaceString();
        // The 'R' key is left out when there is no replacement, so loading it back gives null
        // again.
        if (sReplace != null && sReplace.length() > 0)
          pv.setString('R', sReplace);
        pv.setString('C', urlcmd.getCommand());
        bw.write(pv.getSaveString());
        bw.newLine();
      }
      // setOK is reached only when every line was written without an IOException; replaceTmpFile
      // runs afterwards in either case.
      sf.setOK();
    }
    catch (IOException e) {
      System.out.println(e.getMessage());
    }
    finally {
      V2CLocalFileHandler.closeWriter(bw);
    }
    sf.replaceTmpFile();
  }

  /**
   * Returns false and leaves the list unchanged when the pattern does not compile, which includes
   * a null pattern because its exception is caught too; new rules always start active.
   */
  static boolean add(String sPattern, String sReplace, String sCommand, ArrayList alDupCmds)
  {
    Pattern pURL = null;
    try { pURL = Pattern.compile(sPattern); }
    catch (Exception e) { }
    if (pURL == null)
      return false;
    alDupCmds.add(new V2CURLCommand(true, pURL, sReplace, sCommand));
    return true;
  }

  private V2CURLCommand(boolean bActive, Pattern pURL, String sReplace, String sCommand)
  {
    this.bActive = bActive;
    this.pURL = pURL;
    // Goes through setReplaceString so that the trimming, tab and empty-string rules also apply to
    // loaded and newly added rules.
    setReplaceString(sReplace);
    this.sCommand = sCommand;
  }

  private V2CURLCommand(V2CURLCommand orgURLCommand)
  {
    this.bActive = orgURLCommand.bActive;
    this.pURL = orgURLCommand.pURL;
    this.sReplace = orgURLCommand.sReplace;
    this.sCommand = orgURLCommand.sCommand;
  }

  boolean matches(String urlStr)
  {
    return pURL.matcher(urlStr).find();
  }

  void setActive(boolean bActive)
  {
    this.bActive = bActive;
  }

  boolean isActive()
  {
    return bActive;
  }

  /**
   * An invalid pattern keeps the current one and returns false.
   */
  boolean setPatternString(String sPattern)
  {
    Pattern pURL = null;
    try { pURL = Pattern.compile(sPattern); }
    catch (Exception e) { }
    if (pURL == null)
      return false;
    this.pURL = pURL;
    return true;
  }

  String getPatternString()
  {
    return pURL.pattern();
  }

  String replaceURL(String urlStr)
  {
    if (urlStr == null)
      return null;
    String sRepl = sReplace;
    if (sRepl == null)
      return urlStr;
    Matcher m = pURL.matcher(urlStr);
    m.find();
    StringBuffer sb = new StringBuffer();
    try {
      m.appendReplacement(sb, sRepl);
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println(new StringBuffer().append("Pattern: ").append(pURL).toString());
      System.out.println(new StringBuffer().append("Replace: ").append(sRepl).toString());
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * The value is trimmed first. A value that still contains a tab is ignored and the old one kept,
   * and an empty value becomes null, meaning no replacement.
   */
  void setReplaceString(String sReplace)
  {
    if (sReplace != null) {
      sReplace = sReplace.trim();
      if (sReplace.indexOf('\t') >= 0) {
        return;
      }
      if (sReplace.length() == 0)
        sReplace = null;
    }
    this.sReplace = sReplace;
  }

  String getReplaceString()
  {
    return sReplace;
  }

  void setCommand(String sCommand)
  {
    // A null or empty value is ignored, so a rule's command never becomes empty.
    if (sCommand == null || sCommand.length() <= 0)
      return;
    this.sCommand = sCommand;
  }

  String getCommand()
  {
    return sCommand;
  }
}
