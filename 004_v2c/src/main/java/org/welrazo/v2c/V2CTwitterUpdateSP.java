/*
 * Edits the per-thread Twitter update settings held in the thread's packed property value
 * "Thread.TwitterConf:", under keys 'F' (stream), 'P' (interval), 'W' (notification flags) and 'M'
 * (sound). The constructor reads those keys, resolves defaults, keeps the loaded values in fields
 * as a baseline and builds the titled section panels. showDialog shows them in an OK/Cancel dialog
 * and compares each control with the baseline. It writes back only the keys that changed and
 * stores the packed value once. It then restarts the filter stream or the open panel's Twitter
 * timer when their settings changed.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

public class V2CTwitterUpdateSP implements V2CTwitterConstants {

  /**
   * The thread whose property is read in the constructor and written in showDialog.
   */
  final V2CThreadItem vThreadItem;

  /**
   * Computed once; when false the stream checkboxes are never created, and showDialog reads them
   * only under the same test, so they stay null.
   */
  final boolean bFilterStreamType;

  JPanel jPanel; 

  // ### For Stream ###

  JCheckBox jcbFilterStream;
  JCheckBox jcbUseFilterStream;
  /**
   * Values as loaded, kept so showDialog can tell whether the user changed anything.
   */
  boolean bFilterStream;
  boolean bUseFilterStream;

  // ### For Interval ###

  JCheckBox jcbIndependent;
  JSpinner jsUpdateInterval;
  boolean bIndependent;
  int nInterval;

  // ### For Notification ###

  JCheckBox jcbNotification;
  JCheckBox jcbNotify;
  JCheckBox jcbNotifyWhenActive;
  /**
   * Raw 'W' value as loaded (0 when absent), compared as a whole number with the flags rebuilt
   * from the checkboxes.
   */
  int nNotification;

  // ### For Sound ###

  JCheckBox jcbUseSound;
  V2CSingleSoundSP vSingleSoundSP;
  boolean bUseSound;
  /**
   * Null when 'M' is absent, empty or the placeholder "."; in the last case bUseSound is still
   * true.
   */
  String sSoundName;


  /**
   * Entry point: returns quietly for a null or non-Twitter thread, and shows an error instead of
   * the dialog for favorite or retweet threads.
   */
  static void setUpdate(V2CThreadItem vThreadItem) {

    if (vThreadItem == null || !vThreadItem.isTwitter()) { return; }
    if (V2CTwitterBBS.isFavoriteThread(vThreadItem) ||
	V2CTwitterBBS.isRetweetThread(vThreadItem)) {
      V2CSwingUtil.showErrorMessage("\u3053\u306e\u30bf\u30d6\u3067\u306f\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3002");
      return;
    }

    new V2CTwitterUpdateSP(vThreadItem).showDialog();
  }

  public V2CTwitterUpdateSP(V2CThreadItem vThreadItem) {

    this.vThreadItem = vThreadItem;
    bFilterStreamType = V2CTwitterUtil.isFilterStreamType(vThreadItem);

    // Locals shadow the fields so each field is assigned once below, after every default has been
    // resolved.
    boolean bFilterStream = false;
    boolean bUseFilterStream = false;
    boolean bIndependent = false;
    int     nInterval = 0;
    boolean bNotification = false;
    int     nNotification = 0;
    boolean bNotify = false;
    boolean bNotifyWhenActive = false;
    boolean bUseSound = false;
    String  sSoundName = null;

    // When no packed value exists, all locals keep their defaults and the interval falls back to
    // the thread's current update interval.
    V2CPackedPropValue vPackedValue = vThreadItem.getProperty().getPackedValue("Thread.TwitterConf:");

    if (vPackedValue != null) {
      if (bFilterStreamType) {
	String sFilterStream = vPackedValue.getString('F');
	// A non-empty 'F' means the thread has its own stream setting, and its first character selects
	// FilterStream: "s" gives true/true, " " gives true/false, matching what showDialog writes.
	bFilterStream = sFilterStream != null && sFilterStream.length() > 0;
	if (bFilterStream) {
	  bUseFilterStream = sFilterStream.charAt(0) == 's';
	} else {
	  // Without an own setting the second checkbox shows the effective default: the list owner's
	  // flag for list threads (false when no user is found), otherwise the global flag.
	  if (V2CTwitterBBS.isListThread(vThreadItem, true)) {
	    V2CTwitterUser vUser = V2CTwitterBBS.getUser(vThreadItem);
	    bUseFilterStream = vUser != null ? vUser.getUseFilterStream() : false;
	  } else {
	    bUseFilterStream = V2CTwitterBBS.bUseFSForUTL;
	  }
	}
      }

      // A missing 'P' yields -1 and leaves bIndependent false; any stored value of 0 or more, 0
      // included, counts as an own interval.
      int nInt = vPackedValue.getInt('P', -1);
      if (nInt >= 0) {
	nInterval = nInt;
	bIndependent = true;
      }

      // Flags: 1 = own setting, 2 = popup notification, 4 = notify even when active
      int nFlags = vPackedValue.getInt('W');
      // Bits are read nested, so bit 4 counts only when bits 1 and 2 are set; e.g. 5 gives
      // bNotification true, bNotify false and bNotifyWhenActive false, while nNotification keeps
      // 5.
      if (nFlags > 0) {
	nNotification = nFlags;
	bNotification = (nFlags & 1) != 0;
	if (bNotification) {
	  bNotify = (nFlags & 2) != 0;
	  if (bNotify) {
	    bNotifyWhenActive = (nFlags & 4) != 0;
	  }
	}
      }

      // "." marks "own sound with no name": e.g. 'M' = "." gives bUseSound true and sSoundName
      // null, while an empty value gives both off.
      sSoundName = vPackedValue.getString('M');
      bUseSound = sSoundName != null && sSoundName.length() > 0;
      if (!bUseSound || sSoundName.equals(".")) {
	sSoundName = null;
      }
    }

    // Without an own interval the spinner shows the thread's effective interval, which also
    // becomes the baseline nInterval.
    if (!bIndependent) {
      nInterval = V2CTwitterBBS.getUpdateInterval(vThreadItem);
    }

    this.bFilterStream = bFilterStream;
    this.bUseFilterStream = bUseFilterStream;
    this.bIndependent = bIndependent;
    this.nInterval = nInterval;
    this.nNotification = nNotification;
    this.bUseSound = bUseSound;
    this.sSoundName = sSoundName;

    GridBagConstraints vConst;
    JPanel jPanelStream = null;

    // jPanelStream stays null for other thread types and is added to the outer panel only under
    // the same test.
    if (bFilterStreamType) {

      vConst = V2CSwingUtil.createGridBagConstraints();

      jPanelStream = new JPanel(new GridBagLayout());
      jPanelStream.setBorder(new TitledBorder("Streaming"));
      vConst.gridwidth = GridBagConstraints.REMAINDER;

      jcbFilterStream = V2CSwingUtil.addCheckBox("\u30c7\u30d5\u30a9\u30eb\u30c8\u5024\u3068\u306f\u9055\u3046\u8a2d\u5b9a\u3092\u4f7f\u7528\u3059\u308b", 
					       bFilterStream, jPanelStream, vConst, true);
      // The left inset indents the dependent checkbox under the override checkbox of the same
      // section.
      vConst.insets = new Insets(1, 20, 1, 1);
      jcbUseFilterStream = V2CSwingUtil.addCheckBox("\u66f4\u65b0\u306bFilterStream\u3092\u4f7f\u7528\u3059\u308b", 
						  bUseFilterStream, jPanelStream, vConst, true);
    }


    vConst = V2CSwingUtil.createGridBagConstraints();

    JPanel jPanelInterval = new JPanel(new GridBagLayout());
    jPanelInterval.setBorder(new TitledBorder("\u66f4\u65b0\u9593\u9694"));
    vConst.gridwidth = GridBagConstraints.REMAINDER;

    jcbIndependent = V2CSwingUtil.addCheckBox("\u30c7\u30d5\u30a9\u30eb\u30c8\u5024\u3068\u306f\u9055\u3046\u5024\u3092\u6307\u5b9a\u3059\u308b", 
					       bIndependent, jPanelInterval, vConst, true);

    vConst.gridwidth = 1;

    vConst.insets = new Insets(1, 10, 1, 1);
    jPanelInterval.add(new JLabel("\u66f4\u65b0\u9593\u9694\uff1a "), vConst);
    vConst.insets = new Insets(1, 1, 1, 1);

    vConst.gridx++;
    // Spinner range is 0 to 864000 seconds, i.e. up to ten days (864000 / 86400).
    jsUpdateInterval = V2CSwingUtil.createIntSpinner(nInterval, 0, 864000);
    jPanelInterval.add(jsUpdateInterval, vConst);

    vConst.gridx++;
    vConst.fill = GridBagConstraints.HORIZONTAL;
    vConst.weightx = 1;
    jPanelInterval.add(new JLabel(" [\u79d2]"), vConst);

    vConst.weightx = 0;
    vConst.fill = GridBagConstraints.NONE;
    vConst.gridx = 0;
    vConst.gridy++;


    // Each section starts from fresh constraints so gridx, insets and fill set for the previous
    // section do not leak into it.
    vConst = V2CSwingUtil.createGridBagConstraints();

    JPanel jPanelNotification = new JPanel(new GridBagLayout());
    jPanelNotification.setBorder(new TitledBorder("\u65b0\u7740\u901a\u77e5"));
    vConst.gridwidth = GridBagConstraints.REMAINDER;

    jcbNotification = V2CSwingUtil.addCheckBox("\u30c7\u30d5\u30a9\u30eb\u30c8\u5024\u3068\u306f\u9055\u3046\u8a2d\u5b9a\u3092\u4f7f\u7528\u3059\u308b", 
						bNotification, jPanelNotification, vConst, true);

    vConst.insets = new Insets(1, 20, 1, 1);

    jcbNotify = V2CSwingUtil.addCheckBox("\u65b0\u7740\u3092\u30dd\u30c3\u30d7\u30a2\u30c3\u30d7\u3067\u901a\u77e5\u3059\u308b", 
						bNotify, jPanelNotification, vConst, true);
    // Deeper indent shows that this option depends on the popup option above it.
    vConst.insets = new Insets(1, 30, 1, 1);

    jcbNotifyWhenActive = V2CSwingUtil.addCheckBox("\u30a2\u30af\u30c6\u30a3\u30d6\u6642\u3082\u901a\u77e5\u3059\u308b", 
						bNotifyWhenActive, jPanelNotification, vConst, true);


    vConst = V2CSwingUtil.createGridBagConstraints();

    JPanel jPanelSound = new JPanel(new GridBagLayout());
    jPanelSound.setBorder(new TitledBorder("\u65b0\u7740\u97f3"));
    vConst.gridwidth = GridBagConstraints.REMAINDER;

    jcbUseSound = V2CSwingUtil.addCheckBox("\u30c7\u30d5\u30a9\u30eb\u30c8\u5024\u3068\u306f\u9055\u3046\u5024\u3092\u6307\u5b9a\u3059\u308b", 
					   bUseSound, jPanelSound, vConst, true);
    vConst.gridwidth = 1;
    vConst.fill = GridBagConstraints.HORIZONTAL;
    vConst.insets = new Insets(1, 10, 1, 1);
    jPanelSound.add(new JLabel("\u65b0\u7740\u97f3\uff1a "), vConst);
    vConst.fill = GridBagConstraints.NONE;

    vConst.insets = new Insets(1, 1, 1, 1);
    vConst.gridx++;
    // The sound picker is seeded with the loaded name, which is null both when absent and when
    // stored as ".".
    vSingleSoundSP = new V2CSingleSoundSP();
    vSingleSoundSP.setSoundName(sSoundName);
    vConst.weightx = 1;
    jPanelSound.add(vSingleSoundSP.getPanel(), vConst);


    // The outer panel stacks the sections top to bottom by advancing gridy, each stretched to the
    // full width.
    vConst = V2CSwingUtil.createGridBagConstraints();
    jPanel = new JPanel(new GridBagLayout());

    vConst.fill = GridBagConstraints.HORIZONTAL;
    vConst.weightx = 1;
    if (bFilterStreamType) {
      jPanel.add(jPanelStream, vConst); vConst.gridy++;
    }
    jPanel.add(jPanelInterval, vConst); vConst.gridy++;
    jPanel.add(jPanelNotification, vConst); vConst.gridy++;
    jPanel.add(jPanelSound, vConst);
  }

  /**
   * Returns on Cancel; on OK it reloads the packed value and writes nothing when the property has
   * none.
   */
  void showDialog() {

    if (!V2CSwingUtil.showOKCancelDialog(jPanel, "Twitter \u66f4\u65b0\u8a2d\u5b9a")) { return; }

    V2CProperty vProp = vThreadItem.getProperty();
    V2CPackedPropValue vPackedValue = vProp.getPackedValue("Thread.TwitterConf:");

    if (vPackedValue == null) { return; }


    boolean bUseStreamChanged = false;

    if (bFilterStreamType) {
      boolean bFilterStream = jcbFilterStream.isSelected();
      boolean bUseFilterStream = jcbUseFilterStream.isSelected();

      // A change means toggling the override, or changing the FilterStream choice while the
      // override stays on; with the override off the second checkbox is ignored.
      bUseStreamChanged = bFilterStream != this.bFilterStream ||
			  (bFilterStream && bUseFilterStream != this.bUseFilterStream);
      if (bUseStreamChanged) {
	// " " is written rather than an empty string so the key stays non-empty and reads back as "own
	// setting, FilterStream off"; null removes the key.
	if (bFilterStream) { vPackedValue.setString('F', bUseFilterStream ? "s" : " "); }
	else               { vPackedValue.setString('F', null); }
      }
    }


    boolean bIndependent = jcbIndependent.isSelected();
    // The spinner value passes through checkUpdateInterval, with a flag for thread type 'S'; the
    // checked value is both compared and stored.
    int nInterval = V2CTwitterBBS.checkUpdateInterval(V2CSwingUtil.getInt(jsUpdateInterval), 
					    V2CTwitterBBS.getThreadType(vThreadItem) == 'S');

    // While the override is off before and after, a changed spinner value is not treated as a
    // change.
    boolean bIntervalChanged = bIndependent != this.bIndependent || 
      (bIndependent && nInterval != this.nInterval);

    if (bIntervalChanged) {
      if (bIndependent) { vPackedValue.setInt('P', nInterval); }
      else              { vPackedValue.setString('P', null); }
    }


    boolean bNotification = jcbNotification.isSelected();
    int nNotification = 0;

    // Bits 2 and 4 are taken from their checkboxes independently; e.g. override on, popup off,
    // when-active on gives 5, which on reload shows when-active unchecked.
    if (bNotification) {
      nNotification |= 1;
      if (jcbNotify.isSelected()) {
	nNotification |= 2;
      }
      if (jcbNotifyWhenActive.isSelected()) {
	nNotification |= 4;
      }
    }

    // Turning the override off gives 0, so a previously stored non-zero value counts as changed
    // and the key is removed.
    boolean bNotificationChanged = nNotification != this.nNotification;

    if (bNotificationChanged) {
      if (bNotification) { vPackedValue.setInt('W', nNotification); }
      else               { vPackedValue.setString('W', null); }
    }


    boolean bUseSound = jcbUseSound.isSelected();
    String sSoundName = vSingleSoundSP.getSoundName();

    // With the override on and no sound chosen, "." is stored so the reload still sees a non-empty
    // 'M' and keeps the override.
    boolean bSoundChanged = bUseSound != this.bUseSound || 
      (bUseSound && !V2CMiscUtil.isEqual(sSoundName, this.sSoundName));

    if (bSoundChanged) {
      if (bUseSound) { vPackedValue.setString('M', sSoundName != null ?
					      sSoundName : "."); }
      else           { vPackedValue.setString('M', null); }
    }


    // The property is written back once, and only when at least one section changed.
    if (bUseStreamChanged || bIntervalChanged || bNotificationChanged || bSoundChanged) {
      vProp.putPackedValue("Thread.TwitterConf:", vPackedValue);
    }

    if (bUseStreamChanged) {
      V2CTwitterUserStream.restartFilterLater();
    }

    // The timer is restarted only if the thread currently has an open panel.
    if (bIntervalChanged) {
      V2CThreadPanel vThreadPanel = V2CThreadPanel.getOpenPanel(vThreadItem);
      if (vThreadPanel != null) {
	vThreadPanel.startTwitterTimer();
      }
    }
  }
}
