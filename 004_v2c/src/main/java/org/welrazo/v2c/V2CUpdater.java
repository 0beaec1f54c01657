/*
 * Checks a remote release-info file for a newer version, downloads it through the launcher and
 * reports status to the settings panel. A check starts either from startAutoCheck, after a
 * ten-second Swing timer, or from startCheck directly; both lead to a CheckThread that runs
 * checkUpdateAndDownload off the calling thread. The bChecked and bChecking flags, guarded by the
 * class lock, stop overlapping checks. vProperty caches the parsed local copy of the release info
 * until a new download or a switch between test and normal versions clears it.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.HttpURLConnection;

import javax.swing.Timer;

public class V2CUpdater implements V2CUpdaterConstants
{
  private static final String sKeyPrefix             = "Updater.";
  private static final String sAutoCheckKey          = sKeyPrefix + "AutoCheck";
  private static final String sLastCheckTimeKey      = sKeyPrefix + "LastCheckTime";
  private static final String sLastModifiedKey       = sKeyPrefix + "LastModified";
  private static final String sCheckCountKey         = sKeyPrefix + "CheckCount";
  private static final String sCheckTestVersionKey   = sKeyPrefix + "CheckTestVersion";

  /**
   * Set once any check has started in this run, after which only forced checks go ahead; it is
   * read and written only under the class lock.
   */
  private static boolean      bChecked;
  /**
   * True from startCheck until the finally block of checkUpdateAndDownload; it is volatile so
   * getStatusString and isChecking can read it without the lock.
   */
  private static volatile boolean bChecking;

  /**
   * Filled lazily by getProperty; setting it to null forces a reload from the local file that
   * matches the current test-version setting.
   */
  private static volatile V2CProperty vProperty;

  static void startAutoCheck()
  {
    if (!getAutoCheck())
      return;
    boolean bFirstCheck;
    // A missing local file forces the check. Otherwise, dividing milliseconds by 86400000 gives
    // the day number since the epoch in UTC, so a check that already ran earlier on the same UTC
    // day skips this one.
    if (!(bFirstCheck = !getLocalRelInfoFile().isFile()) &&
      getLastCheckTime() / 86400000 == System.currentTimeMillis() / 86400000)
      return;
    // The one-shot delay fires on the Swing event thread, and AutoChecker reads the setting again
    // then, so turning auto-check off during the wait cancels it.
    Timer timer = new Timer(10000, new AutoChecker(bFirstCheck));
    timer.setRepeats(false);
    timer.start();
  }

  static boolean getAutoCheck()
  {
    return V2CApp.getBooleanUserProperty(sAutoCheckKey);
  }

  static boolean getCheckTestVersion()
  {
    return V2CApp.getBooleanUserProperty(sCheckTestVersionKey);
  }

  static void setCond(boolean b_autoCheck, boolean b_checkTestVersion)
  {
    V2CApp.setBooleanUserProperty(sAutoCheckKey, b_autoCheck,
      false);
    // When this call returns true, the cached release info is dropped because the test setting
    // selects a different local file, and the menu is refreshed from that file.
    if (V2CApp.setBooleanUserProperty(sCheckTestVersionKey, b_checkTestVersion,
      false))
    {
      vProperty = null;
      V2CMain.showNewVersionMenu();
    }
  }

  static long getLastCheckTime()
  {
    return V2CMain.getUserProperty().getLong(sLastCheckTimeKey);
  }

  static boolean isChecking()
  {
    return bChecking;
  }

  static void startCheck(boolean b_force)
  {
    // 既にチェック中かチェック済みなら終わる
    synchronized (classForName("org.welrazo.v2c.V2CUpdater"))
    {
      // Both flags are tested and set inside one lock, so two callers cannot both start a thread.
      // An unforced call stops once any check has run, and a running check blocks even a forced
      // one.
      if (!b_force && bChecked || bChecking)
        return;
      bChecking = true;
      bChecked  = true;
    }
    V2CUpdateSettingPanel.updateStatus();
    (new CheckThread(b_force)).start();
  }

  static void checkUpdateAndDownload(boolean b_force)
  {
    try
    {
      if (!checkUpdate(b_force))
        return;
      V2CLauncher.downloadNewVersion(getProperty());
      V2CMain.showNewVersionMenu();
    }
    finally
    {
      // Cleared in finally, so a check that fails or throws still lets later checks start, and the
      // panel stops showing the checking state.
      synchronized (classForName("org.welrazo.v2c.V2CUpdater"))
      {
        bChecking = false;
      }
      V2CUpdateSettingPanel.updateStatus();
    }
  }

  static boolean checkUpdate(boolean b_force)
  {
    V2CProperty property = V2CMain.getUserProperty();

    // The time is stored before any network access, so a failed request still counts for the
    // once-per-day rule in startAutoCheck.
    property.putLong(sLastCheckTimeKey, System.currentTimeMillis());
    int n_checkCount = property.getInt(sCheckCountKey);
    long n_lastModified = 0;
    // The stored date is sent only on unforced checks while the counter is below 10; the counter
    // grows with each such conditional request and resets to 0 otherwise. Example: count 9 sends
    // the date and becomes 10, then the next check sends 0 and resets the count, so every eleventh
    // check fetches unconditionally.
    if (!b_force && n_checkCount < 10)
      n_lastModified = property.getLong(sLastModifiedKey);
    property.putInt(sCheckCountKey, n_lastModified > 0 ?
      n_checkCount + 1 : 0);

    boolean b_isTest = getCheckTestVersion();
    V2CHttpUtil.CAndC cc = V2CHttpUtil.getRawTextFile(
      V2CApp.getV2CBaseURLString() +
      V2CReleaseInfo.getRelInfFileName(b_isTest), n_lastModified);
    if (cc == null)
      return false;

    byte[] raw = cc.getRawContents();
    if (raw == null)
      return false;

    V2CLocalFileHandler.saveToFile(
      getLocalRelInfoFile(), raw);
    vProperty = null;

    HttpURLConnection con = cc.getConnection();
    if (con != null)
    {
      // A server date of 0 or less removes the stored value, so the next check makes an
      // unconditional request.
      long n_lm = con.getLastModified();
      if (n_lm > 0)
        property.putLong(sLastModifiedKey, n_lm);
      else
        property.remove(sLastModifiedKey);
    }
    // The fetched test file is copied onto the normal-version local file that
    // getLocalRelInfoFile(false) names.
    if (b_isTest && getProperty().getInt(sTestSequenceNumberKey) == 0)
      // 通常版と既に同一なので
      V2CLocalFileHandler.copyFile(getLocalRelInfoFile(), getLocalRelInfoFile(false), true);

    return true;
  }

  static boolean isNewVersionAvailable()
  {
    // Under the launcher, the launcher's own answer is used; otherwise the sequence numbers in the
    // cached release info are compared.
    if (V2CLauncher.startedByLauncher())
      return V2CLauncher.isNewVersionAvailable();
    V2CProperty property = getProperty();
    return V2CReleaseInfo.isNewer(
      property.getInt(sSequenceNumberKey),
      property.getInt(sSubSequenceNumberKey),
      property.getInt(sTestSequenceNumberKey));
  }

  static String getStatusString()
  {
    if (bChecking)
      return "更新をチェック中…";

    if (isNewVersionAvailable())
      return "新しいバージョンが利用可能です - " + getProperty().get(sNameKey);
    else
      return "新しいバージョンの情報はありません。";
  }

  static String getComment()
  {
    return V2CMiscUtil.restoreNewLine(getProperty().get(sCommentKey));
  }

  static File getLocalRelInfoFile()
  {
    return getLocalRelInfoFile(getCheckTestVersion());
  }

  private static File getLocalRelInfoFile(boolean b_isTest)
  {
    return V2CLocalFileHandler.getUserConfigFile(
      V2CReleaseInfo.getRelInfFileName(b_isTest));
  }

  static V2CProperty getProperty()
  {
    // Loads once per cache clear as a read-only property set; with no local file yet, a property
    // object not tied to a file is used instead.
    if (vProperty == null)
    {
      File file = getLocalRelInfoFile();
      if (file.exists())
      {
        vProperty = new V2CProperty(file, null, null);
        vProperty.setReadOnly(true);
      }
      else
        vProperty = new V2CProperty(true);
    }
    return vProperty;
  }

  /**
   * Supplies the lock object for startCheck and checkUpdateAndDownload, and turns a missing class
   * into an error rather than a checked exception.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static class AutoChecker implements ActionListener
  {
    final boolean bForceCheck;

    AutoChecker(boolean b_forceCheck)
    {
      bForceCheck = b_forceCheck;
    }

    public void actionPerformed(ActionEvent event)
    {
      if (getAutoCheck())
        startCheck(bForceCheck);
    }
  }

  private static class CheckThread extends Thread
  {
    boolean bForce;

    CheckThread(boolean b_force)
    {
      bForce = b_force;
    }

    public void run()
    {
      checkUpdateAndDownload(bForce);
    }
  }
}
