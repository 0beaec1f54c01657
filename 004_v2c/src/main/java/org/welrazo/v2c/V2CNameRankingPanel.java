/*
 * Counts how often each name, cap, trip, ID, post device, Be ID and aux string occurs among a
 * thread's posts. It shows those counts in one combo box per category, with the most frequent
 * first. The constructor runs generateStatistics to build sorted entry arrays, whose index 0 is
 * always a placeholder with a null name, and then builds the boxes from them. The setSelected and
 * getSelected methods map between box selections and filter values. unselectOtherComboBoxes raises
 * bChanging while it clears boxes, so that listeners can tell its changes apart from the user's.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CNameRankingPanel
	extends JPanel
	implements Comparator
{
  JComboBox jcbCaps, jcbTrips, jcbNames, jcbIDs, jcbPostDevices, jcbBEs, jcbAuxs;
  RankingEntry[] elCaps, elTrips, elNames, elIDs, elPostDevices, elBEs, elAuxs;
  boolean bChanging;

  public V2CNameRankingPanel(V2CThreadRes vRes, ActionListener al)
  {
    super(new GridBagLayout());

    // Must run first, because createComboBox reads the arrays it fills.
    generateStatistics(vRes);

    // FIXME: too hardcoded?
    int maxWidth = Math.max((int)(0.75 * GraphicsEnvironment.getLocalGraphicsEnvironment().
          getDefaultScreenDevice().getDefaultConfiguration().getBounds().width), 400);

    // The maxWidth above is three quarters of the default screen width but never less than 400,
    // for example 1440 on a 1920-pixel screen and 400 on a 480-pixel one. A combo box wider than
    // that is narrowed to it.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = gbc.WEST;

    jcbNames = createComboBox("名前：", elNames, al, false, gbc, maxWidth);
    jcbCaps = createComboBox(" ★キャップ：", elCaps, al, true, gbc, maxWidth);
    jcbTrips = createComboBox(" ◆トリップ：", elTrips, al, true, gbc, maxWidth);
    jcbIDs = createComboBox("ID：", elIDs, al, false, gbc, maxWidth);
    jcbPostDevices = createComboBox("投稿端末：", elPostDevices, al, true,
						gbc, maxWidth);
    jcbBEs = createComboBox("Be：", elBEs, al, false, gbc, maxWidth);
    jcbAuxs = createComboBox("Aux：", elAuxs, al, false, gbc, maxWidth);
  }

  private JComboBox createComboBox(String label,
		RankingEntry[] rea, ActionListener al,
		boolean isRight, GridBagConstraints gbc, int maxWidth)
  {
    // Right-hand categories start one column further in. Every call still moves down one row,
    // because gridy grows at the end.
    gbc.gridx = isRight ? 1 : 0;
    gbc.insets = new Insets(5, 2, 2, 5);
    gbc.anchor = gbc.EAST;
    add(new JLabel(label), gbc);
    gbc.anchor = gbc.WEST;
    gbc.gridx++;

    JComboBox jcb = V2CSwingUtil.createComboBox(rea);
    jcb.setFocusable(false);
    // A box that holds only the placeholder has nothing to pick, so it is disabled and gets no
    // listener.
    if(rea.length > 1) {
      if(al != null) jcb.addActionListener(al);
    } else {
      jcb.setEnabled(false);
    }
    // Left-column boxes span the rest of the row. gridwidth is set back to 1 afterwards so the
    // next call starts clean.
    if(!isRight) {
      gbc.gridwidth = gbc.REMAINDER;
    }
    add(jcb, gbc);
    gbc.gridwidth = 1;
    gbc.gridy++;

    Dimension d = jcb.getPreferredSize();
    if(d.width > maxWidth) {
      jcb.setPreferredSize(new Dimension(maxWidth, d.height));
    }
    return jcb;
  }

  boolean showDialog()
  {
    Object[] oia = V2CSwingUtil.createJButtonForOptionPane(
				new String[] { "抽出", "コピー", "閉じる" });
    // Returns the button index, or -1 when the dialog is closed, which makes the method return
    // false.
    int index = JOptionPane.showOptionDialog(V2CMain.v2cMain, this,
		"名前・ID・BEの出現回数", JOptionPane.DEFAULT_OPTION,
		JOptionPane.PLAIN_MESSAGE, null, oia, oia[2]);
    // For the copy button, the user picks one non-empty category. Its entries, skipping the
    // placeholder at index 0, go to the clipboard one per line as count, ellipsis and name, for
    // example "3 … foo".
    if(index == 1) {
      ArrayList al = new ArrayList();
      addCopyEntry(elNames, "名前", al);
      addCopyEntry(elCaps, "キャップ", al);
      addCopyEntry(elTrips, "トリップ", al);
      addCopyEntry(elIDs, "ID", al);
      addCopyEntry(elPostDevices, "投稿端末", al);
      addCopyEntry(elBEs, "Be", al);
      addCopyEntry(elAuxs, "補助情報", al);
      if(al.size() > 0) {
	Object[] oa = al.toArray();
	Object o = JOptionPane.showInputDialog(V2CMain.v2cMain,
			V2CSwingUtil.wrapString("コピーする出現頻度情報："),
			"コピー", JOptionPane.PLAIN_MESSAGE, null, oa, oa[0]);
        if(o instanceof CopyEntry) {
	  StringBuffer sb = new StringBuffer();
	  RankingEntry[] rea = ((CopyEntry)o).elRankingEntry;
	  for(int i = 1; i < rea.length; i++) {
	    RankingEntry re = rea[i];
	    sb.append(re.nFrequency);
	    sb.append(" … ");
	    sb.append(re.sName);
	    sb.append('\n');
	  }
	  V2CMain.copyString(sb.toString());
	}
      } else {
	V2CSwingUtil.showErrorMessage("コピーできる情報がありません。");
      }
    }
    return index == 0;
  }

  void addCopyEntry(RankingEntry[] rea, String label, ArrayList al)
  {
    if(rea.length > 1) {
      al.add(new CopyEntry(rea, label));
    }
  }

  public int compare(Object o1, Object o2)
  {
    if(o1 instanceof RankingEntry && o2 instanceof RankingEntry) {
      // Sorts by descending frequency: with o1 at 2 and o2 at 5 the result is 3, so o2 sorts
      // first. Objects that are not entries compare as equal.
      return ((RankingEntry)o2).nFrequency - ((RankingEntry)o1).nFrequency;
    }
    return 0;
  }

  private void generateStatistics(V2CThreadRes vRes)
  {
    boolean isTwitter = vRes.isTwitter();
    int nRes = vRes.getNRes();

    HashMap hCaps = new HashMap();
    HashMap hTrips = new HashMap();
    HashMap hNames = new HashMap();
    HashMap hIDs = new HashMap();
    HashMap hPostDevices = new HashMap();
    HashMap hBEs = new HashMap();
    HashMap hAuxs = new HashMap();

    for(int i = 0; i < nRes; i++) {
      V2CResItem riItem = vRes.getResItem(i);
      if(riItem == null) continue;
      String sName = isTwitter ? riItem.getUserName() : riItem.getNameString();
      if(sName != null && sName.length() > 0) {
	// A name counts from its first post. A name containing ★ is also counted whole as a cap, and
	// any trip cut out of it is counted separately.
	addEntry(hNames, sName, true);
	if(sName.indexOf('★') >= 0) {
	  addEntry(hCaps, sName, true);
	}
	String sTrip = extractTrip(sName);
	if(sTrip != null) {
	  addEntry(hTrips, sTrip, true);
	}
      }
      String sID = riItem.getID();
      // IDs shorter than two characters, or starting with '?', are not counted.
      if(sID != null && sID.length() > 1) {
	if(sID.charAt(0) != '?') {
	  // Passing false means an ID seen in only one post never gets an entry; see addEntry.
	  addEntry(hIDs, sID, false);
	}
      }
      char cPostDevice = riItem.getPostDevice();
      if(cPostDevice > 0) {
	// Entries are keyed by the single device character. When a device name exists, the label adds
	// it after a space, so setSelectedPostDevice can match on the first character.
	String sKey = new String(new char[] { cPostDevice });
	RankingEntry existing = (RankingEntry)hPostDevices.get(sKey);
	if(existing != null) {
	  existing.inc();
	} else {
	  String sPostDevice = riItem.getPostDeviceName(cPostDevice);
	  String sLabel = sKey;
	  if(sPostDevice != null) {
	    StringBuffer sb = new StringBuffer();
	    sb.append(sKey).append(' ').append(sPostDevice);
	    sLabel = sb.toString();
	  }
	  hPostDevices.put(sKey, new RankingEntry(sLabel, 1));
	}
      }
      Integer oBeID = riItem.getBeID();
      if(oBeID != null) {
	RankingEntry existing = (RankingEntry)hBEs.get(oBeID);
	if(existing != null) {
	  existing.inc();
	} else {
	  String sBeName = null;
	  V2CBeIDItem beItem = V2CBeIDItem.get(oBeID);
	  if(beItem != null) sBeName = beItem.getLabel();
	  // The label is the number, followed by the Be name in angle brackets when one is known, for
	  // example "123 <name>". getSelectedBE and setSelectedBE rely on the number coming first.
	  String sLabel = oBeID.toString();
	  if(sBeName != null) {
	    StringBuffer sb = new StringBuffer();
	    sb.append(sLabel).append(" <").append(sBeName).append('>');
	    sLabel = sb.toString();
	  }
	  hBEs.put(oBeID, new RankingEntry(sLabel, 1));
	}
      }
      String sAux = riItem.getAuxString();
      if(sAux != null) {
	addEntry(hAuxs, sAux, false);
      }
    }

    // RankingEntryオブジェクトに変換

    elCaps = createEntryArray(hCaps);
    elTrips = createEntryArray(hTrips);
    elNames = createEntryArray(hNames);
    elIDs = createEntryArray(hIDs);
    elPostDevices = createEntryArray(hPostDevices);
    elBEs = createEntryArray(hBEs);
    elAuxs = createEntryArray(hAuxs);
  }

  /**
   * Returns the text from the ◆ mark up to the first '-' after it if there is one, otherwise up to
   * the first space after it, otherwise to the end. For example, "nick ◆abc-x" gives "◆abc".
   * Returns null when there is no ◆.
   */
  private static String extractTrip(String sName)
  {
    int index = sName.indexOf('◆');
    if(index < 0) return null;
    int len = sName.length();
    int temp = sName.indexOf(' ', index + 1);
    if(temp > 0) len = temp;
    temp = sName.indexOf('-', index + 1);
    if(temp > 0) len = temp;
    return sName.substring(index, len);
  }

  /**
   * For names, each sighting adds one. For other keys, the first sighting stores only a null
   * marker and the second creates an entry at 2, so createEntryArray drops keys that were seen
   * once.
   */
  private static void addEntry(HashMap h, String s, boolean isName)
  {
    if(!isName && !h.containsKey(s)) {
      h.put(s, null);
    } else {
      Object o = h.get(s);
      RankingEntry existing;
      if(o != null) {
	existing = (RankingEntry)o;
	existing.inc();
      } else {
	h.put(s, new RankingEntry(s, isName ? 1 : 2));
      }
    }
  }

  /**
   * Puts a placeholder with frequency -1 first and adds every non-null map value. It sorts only
   * from index 1, so the placeholder stays on top.
   */
  private RankingEntry[] createEntryArray(HashMap h)
  {
    ArrayList al = new ArrayList(h.size() + 1);
    al.add(new RankingEntry("選択なし"));
    if(h.size() > 0) {
      Iterator iter = h.keySet().iterator();
      while(iter.hasNext()) {
	Object o = iter.next();
	Object oEntry = h.get(o);
	if(oEntry != null) {
	  al.add(oEntry);
	}
      }
    }
    RankingEntry[] rea =
		(RankingEntry[])al.toArray(new RankingEntry[al.size()]);
    if(rea.length > 1) {
      Arrays.sort(rea, 1, rea.length, this);
    }
    return rea;
  }

  boolean isChanging() { return bChanging; }

  void reset()
  { unselectOtherComboBoxes(null);}

  /**
   * Sets every box except not back to the placeholder, touching only boxes that are not already
   * there. The finally block clears bChanging even if a listener throws.
   */
  void unselectOtherComboBoxes(JComboBox not)
  {
    bChanging = true;
    try {
      if(not != jcbCaps && jcbCaps.getSelectedIndex() > 0) {
	jcbCaps.setSelectedIndex(0);
      }
      if(not != jcbTrips && jcbTrips.getSelectedIndex() > 0) {
	jcbTrips.setSelectedIndex(0);
      }
      if(not != jcbNames && jcbNames.getSelectedIndex() > 0) {
	jcbNames.setSelectedIndex(0);
      }
      if(not != jcbIDs && jcbIDs.getSelectedIndex() > 0) {
	jcbIDs.setSelectedIndex(0);
      }
      if(not != jcbPostDevices && jcbPostDevices.getSelectedIndex() > 0) {
	jcbPostDevices.setSelectedIndex(0);
      }
      if(not != jcbBEs && jcbBEs.getSelectedIndex() > 0) {
	jcbBEs.setSelectedIndex(0);
      }
      if(not != jcbAuxs && jcbAuxs.getSelectedIndex() > 0) {
	jcbAuxs.setSelectedIndex(0);
      }
    } finally {
      bChanging = false;
    }
  }

  /**
   * Cap and trip are looked up the way generateStatistics keyed them: the whole name for a cap,
   * and the extracted trip for a trip.
   */
  void setSelectedName(String sName, boolean selectCapAndTrip)
  {
    if(sName == null) return;
    setSelectedItem(jcbNames, sName);
    if(!selectCapAndTrip) return;
    if(sName.indexOf('★') >= 0) {
      setSelectedItem(jcbCaps, sName);
    }
    String tripcode = extractTrip(sName);
    if(tripcode != null) setSelectedItem(jcbTrips, tripcode);
  }

  void setSelectedCap(String name)
  { if(name != null) setSelectedItem(jcbCaps, name); }

  void setSelectedTrip(String name)
  { if(name != null) setSelectedItem(jcbTrips, name); }

  void setSelectedID(String id)
  { if(id != null) setSelectedItem(jcbIDs, id); }

  void setSelectedPostDevice(char cPostDevice)
  {
    if(cPostDevice <= 0) return;
    JComboBox jcb = jcbPostDevices;
    int elCount = jcb.getItemCount();
    for(int i = 0; i < elCount; i++) {
      String s = ((RankingEntry)jcb.getItemAt(i)).sName;
      if(s != null && s.length() > 0 && s.charAt(0) == cPostDevice) {
	jcb.setSelectedIndex(i);
	return;
      }
    }
  }

  void setSelectedBE(int iBeID)
  {
    if(iBeID <= 0) return;
    // The id must start the label and be followed by a space or the end of the label, so 12
    // matches "12 <name>" but not "123".
    Pattern p = Pattern.compile(iBeID + "(?: |$)");
    Matcher m = p.matcher("");
    JComboBox jcb = jcbBEs;
    int elCount = jcb.getItemCount();
    for(int i = 0; i < elCount; i++) {
      RankingEntry re = (RankingEntry)jcb.getItemAt(i);
      m.reset(re.sName);
      if(m.lookingAt()) {
	jcb.setSelectedIndex(i);
	return;
      }
    }
  }

  void setSelectedAux(String auxString)
  { if(auxString != null) setSelectedItem(jcbAuxs, auxString); }

  /**
   * Looks for an exact match on the entry name. If none matches, the selection is left unchanged.
   */
  private void setSelectedItem(JComboBox jcb, String name)
  {
    int elCount = jcb.getItemCount();
    for(int i = 0; i < elCount; i++) {
      String s = ((RankingEntry)jcb.getItemAt(i)).sName;
      if(name.equals(s)) {
	jcb.setSelectedIndex(i);
	break;
      }
    }
  }

  /**
   * Each getter returns null while the placeholder is selected, because its frequency is negative.
   */
  String getSelectedName()
  { return ((RankingEntry)jcbNames.getSelectedItem()).getName(); }

  String getSelectedCap()
  { return ((RankingEntry)jcbCaps.getSelectedItem()).getName(); }

  String getSelectedTrip()
  { return ((RankingEntry)jcbTrips.getSelectedItem()).getName(); }

  String getSelectedID()
  { return ((RankingEntry)jcbIDs.getSelectedItem()).getName(); }

  char getSelectedPostDevice()
  {
    String s = ((RankingEntry)jcbPostDevices.getSelectedItem()).getName();
    // Returns 0 for the placeholder; otherwise it returns the device character that starts the
    // label.
    return (s == null || s.length() <= 0) ? 0 : s.charAt(0);
  }

  int getSelectedBE()
  {
    String s = ((RankingEntry)jcbBEs.getSelectedItem()).getName();
    if(s == null) return 0;
    char c;
    int len = s.length();
    // Keeps only the leading digits, so "123 <name>" gives 123. A name with no leading digit, or
    // the placeholder, gives 0.
    for(int i = 0; i < len; i++) {
      c = s.charAt(i);
      if(c < '0' || c > '9') {
	len = i;
	break;
      }
    }
    if(len <= 0) return 0;
    if(len == s.length()) return V2CMiscUtil.parseInt(s);
    return V2CMiscUtil.parseInt(s.substring(0, len));
  }

  String getSelectedAux()
  { return ((RankingEntry)jcbAuxs.getSelectedItem()).getName(); }

  /**
   * A negative frequency marks the placeholder, whose label is simply its name.
   */
  private static class RankingEntry {
    int nFrequency;
    String sName, sLabel;

    RankingEntry(String name)
    { this(name, -1); }
    RankingEntry(String name, int freq)
    {
      sName = name;
      nFrequency = freq;
      if(freq < 0) sLabel = name;
    }
    void inc() { ++nFrequency; }

    String getName()
    { return (nFrequency > 0) ? sName : null; }

    public String toString()
    {
      // Other labels are built as "[count] name" on first display and then cached, so later inc
      // calls do not change them.
      if(sLabel == null) {
        StringBuffer sb = new StringBuffer();
        sb.append('[').append(nFrequency).append("] ").append(sName);
        sLabel = sb.toString();
      }
      return sLabel;
    }
  }

  private static class CopyEntry {
    RankingEntry[] elRankingEntry;
    String sLabel;
    CopyEntry(RankingEntry[] rea, String label)
    {
      elRankingEntry = rea;
      sLabel = label;
    }
    public String toString()
    { return sLabel; }
  }
}
