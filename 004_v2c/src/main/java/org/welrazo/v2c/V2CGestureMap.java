/*
 * Maps mouse-gesture strings to action names in named maps, and tracks one gesture in progress
 * through static state shared by every map. mousePressed starts a gesture on the trigger button.
 * mouseDragged turns movement past a threshold into direction characters in a shared buffer.
 * mouseReleased looks up the buffer and queues the matched action on the event thread. Chorded
 * clicks, wheel turns and extra buttons pressed during a gesture fire their own keys instead.
 * Lookups fall back from some maps to map 4 and then to the global map. Maps are loaded from and
 * saved to a text file in an ASCII stroke form, and saving is requested through a delayed saver.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Keys are stroke strings in internal form (optional 'S', arrow characters, button suffixes such
 * as "L" or "X1", or wheel forms such as "W" plus an arrow), and values are action names; the map
 * is used raw, so callers cast both.
 */
public class V2CGestureMap extends HashMap implements V2CGestureMapConstants {
  /**
   * Passed to the local file handler for reading and to V2CSaveFile for writing.
   */
  private static final String sSaveFile = "gesture.txt";

  static final String sKeyPrefix = "Gesture.";

  static final String sUseGestureKey = sKeyPrefix + "Enabled";
  static final String sUseLeftButtonKey = sKeyPrefix + "UseLeftButton";
  static final String sThresholdKey = sKeyPrefix + "Threshold";

  /**
   * Because restoreGestureMap fills vgmlGestureMaps by name through hmGestureMaps, the map at
   * index 0 and gmGlobal are the same object.
   */
  static final String GLOBAL = slGestureMapName[0];
  static final String THREADVIEW = "ThreadView";
  static final String IMAGEPOPUP = "ImagePopup";
  static final String TABBEDPANE = "TabbedPane";
  static final String WRITE = "Write";
  static final String OTHER = "Other";

  /**
   * These characters form the internal stroke strings and are what the status message shows;
   * decodeStroke and encodeStroke map them to and from U, D, L and R in the file.
   */
  static final char MOVE_UP    = '\u2191';
  static final char MOVE_LEFT  = '\u2190';
  static final char MOVE_DOWN  = '\u2193';
  static final char MOVE_RIGHT = '\u2192';

  /**
   * hmGestureMaps holds maps by name; vgmlGestureMaps holds them in the order of slGestureMapName,
   * and its entries stay null until restoreGestureMap runs.
   */
  static final HashMap hmGestureMaps;
  static V2CGestureMap[] vgmlGestureMaps;

  static V2CGestureMap gmGlobal;

  /* -- gesture start -- */

  static boolean bUseGesture;
  /**
   * Read from properties only on Macintosh, where it defaults to true; elsewhere it starts false.
   * When true, the gesture trigger is a left-button press and the cancel timer runs.
   */
  static boolean bUseLeftButton;

  private static final int nDefThreshold = 30;
  /**
   * Minimum movement in pixels for a stroke, clamped to 10..100 when loaded.
   */
  static int nThreshold;

  static final ClassStateSaver classStateSaver;

  /**
   * bInGesture spans the trigger press to its end; bNoGesture marks that the buffer no longer
   * prefixes any key; bWheelRotating and bLeftClicking mark a gesture turned into wheel or chord
   * actions, after which release fires nothing and shows no popup.
   */
  static boolean bInGesture;
  static boolean bNoGesture;
  static boolean bPointerMoved;
  static boolean bShiftDown;
  static boolean bWheelRotating;
  static boolean bLeftClicking;
  static boolean bFromSettingPanel;

  /**
   * iX,iY is the reference point of the current stroke, iX0,iY0 the reference point where that
   * stroke began, and nLastStroke its length in pixels.
   */
  static int iX, iY;
  static int iX0, iY0;
  static int nLastStroke;
  static Point pStart;
  /**
   * Zero until the first stroke is recorded; after that it is the last direction appended.
   */
  static char cLastDir;

  static Component cmpGesture;

  /**
   * Shared by all maps; holds an optional leading 'S' then one arrow per stroke. endGesture does
   * not clear it; the next gesture start does.
   */
  static final StringBuffer sbGestureBuffer;

  /**
   * One-shot 1000 ms timer, started when a left-button gesture begins and stopped by the first
   * stroke, so a left press held still for a second stops being a gesture.
   */
  static final Timer tmCancelTimer;

  /* -- gesture end -- */

  String sName, sLabel;
  int iIndex;

  private boolean bGlobal;

  /**
   * Percentage of the last stroke's length that a turn must exceed. Example: a 200 px stroke with
   * threshold 30 needs max(60, 30) = 60 px to turn.
   */
  private final int STROKE_FACTOR = 30;

  /**
   * Converts a stroke from the file form to internal form, returning null for any unknown
   * character. Examples: "u" becomes "W↑", "Sd" becomes "SW↓", "SUR" becomes "S↑→", "UD1" becomes
   * "↑↓L", "6" becomes "X1", "-6" becomes "x1".
   */
  private static String decodeStroke(String s) {
    if (s == null) {
      return null;
    }
    int iLen;
    // A single letter, or 'S' plus one letter, is a wheel key; if that letter is not u, d, l or r
    // the string falls through to the general loop, so "U" still decodes to "↑".
    if ((iLen = s.length()) == 1 ||
        iLen == 2 && s.charAt(0) == 'S'
        ) {
      char cTmp = s.charAt(iLen - 1);
      String sPrefix = iLen == 1 ? "W" : "SW";
      if (cTmp == 'u') {
        return sPrefix + MOVE_UP;
      }
      if (cTmp == 'd') {
        return sPrefix + MOVE_DOWN;
      }
      if (cTmp == 'l') {
        return sPrefix + MOVE_LEFT;
      }
      if (cTmp == 'r') {
        return sPrefix + MOVE_RIGHT;
      }
    }
    boolean bNeg = false;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < iLen; i++) {
      char c = s.charAt(i);
      if (c == 'U') {
        sb.append(MOVE_UP);
      }
      else if (c == 'L') {
        sb.append(MOVE_LEFT);
      }
      else if (c == 'D') {
        sb.append(MOVE_DOWN);
      }
      else if (c == 'R'){
        sb.append(MOVE_RIGHT);
      }
      // shift prefix
      else if (c == 'S') {
        // 'S' is accepted only first and only with something after it; "S" alone or "US" gives
        // null.
        if (i > 0 || iLen == 1) {
          return null;
        }
        sb.append(c);
      }
      // left|middle button
      else if (c == '1') {
        // A button digit ends the stroke; any characters after it are ignored.
        sb.append('L');
        break;
      }
      else if (c == '2') {
        sb.append('M');
        break;
      }
      // extra buttons; '-' selects the lower-case form
      else if (c == '6') {
        sb.append(bNeg ? "x1" : "X1");
        break;
      }
      else if (c == '7') {
        sb.append(bNeg ? "x2" : "X2");
        break;
      }
      else if (c == '-') {
        // Affects only a following 6 or 7, e.g. "S-7" decodes to "Sx2".
        bNeg = true;
      }
      else {
        return null;
      }
    }
    return sb.toString();
  }

  /**
   * Inverse of decodeStroke, returning null for strings it cannot express. Examples: "W↑" becomes
   * "u", "SW→" becomes "Sr", "S↓L" becomes "SD1", "x2" becomes "-7". An internal "L" means the
   * left button, distinct from the left arrow.
   */
  private static String encodeStroke(String s) {
    if (s == null) {
      return null;
    }
    int iLen;
    if ((iLen = s.length()) == 2 && s.charAt(0) == 'W' ||
        iLen == 3 && s.charAt(0) == 'S' && s.charAt(1) == 'W'
        ) {
      char cTmp = s.charAt(iLen - 1);
      if (cTmp == MOVE_UP) {
        return iLen == 2 ? "u" : "Su";
      }
      if (cTmp == MOVE_DOWN) {
        return iLen == 2 ? "d" : "Sd";
      }
      if (cTmp == MOVE_LEFT) {
        return iLen == 2 ? "l" : "Sl";
      }
      if (cTmp == MOVE_RIGHT) {
        return iLen == 2 ? "r" : "Sr";
      }
      // A wheel-shaped string whose last character is not an arrow has no file form.
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < iLen; i++) {
      char c = s.charAt(i);
      if (c == MOVE_UP) {
        sb.append('U');
      }
      else if (c == MOVE_LEFT) {
        sb.append('L');
      }
      else if (c == MOVE_DOWN) {
        sb.append('D');
      }
      else if (c == MOVE_RIGHT) {
        sb.append('R');
      }
      // shift prefix
      else if (c == 'S') {
        if (i > 0 || iLen == 1) {
          return null;
        }
        sb.append(c);
      }
      // left|middle button
      else if (c == 'L') {
        // L and M are button suffixes and must be the final character.
        if (i < iLen - 1) {
          return null;
        }
        sb.append('1');
      }
      else if (c == 'M') {
        if (i < iLen - 1) {
          return null;
        }
        sb.append('2');
      }
      // extra buttons; lower-case form is written with '-'
      else if (c == 'X' || c == 'x') {
        // X and x must be second to last so that exactly one digit (1 or 2) follows; the loop
        // index is advanced past that digit.
        if (i != iLen - 2) {
          return null;
        }
        if (c == 'x') {
          sb.append('-');
        }
        c = s.charAt(++i);
        if (c == '1') {
          sb.append('6');
        }
        else if (c == '2') {
          sb.append('7');
        }
        else {
          return null;
        }
      }
      else {
        return null;
      }
    }
    return sb.toString();
  }

  /**
   * Copies into map 6 every entry of map 9 whose action is one of the listed names, overwriting
   * the same stroke in map 6, and requests a save if anything was copied. vgmlGestureMaps must
   * have at least ten entries.
   */
  static void checkThumbnailGesture() {
    V2CGestureMap gmSrc = vgmlGestureMaps[9];
    V2CGestureMap gmDest = vgmlGestureMaps[6];
    if (gmSrc == null || gmDest == null) {
      return;
    }
    boolean bChanged = false;
    String [] saTmp = {
      "DisableLink",
      "DeleteLinkCache",
      "SaveImageSilent",
      "ShowQuickImageSaveMenu",
      "ShowImageProperty"
    };
    for (Iterator it = gmSrc.keySet().iterator(); it.hasNext();) {
      String s = (String)it.next();
      String sVal = (String)gmSrc.get(s);
      if (sVal == null) {
        continue;
      }
      for (int i = 0; i < saTmp.length; i++) {
        if (sVal.equals(saTmp[i])) {
          gmDest.put(s, sVal);
          bChanged = true;
          break;
        }
      }
    }
    if (bChanged) {
      classStateSaver.requestSave();
    }
  }

  /**
   * Leaves sbGestureBuffer and cmpGesture untouched, so callers that continue after this still
   * read the strokes and component.
   */
  static void endGesture() {
    bInGesture = false;
    restoreCursor();
    V2CMain.endTempMessage(V2CGestureMap.class);
  }

  private static void restoreCursor() {
    if (cmpGesture != null) {
      cmpGesture.setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * Returns null for an out-of-range index; entries are also null before restoreGestureMap.
   */
  static V2CGestureMap getGestureMap(int iIndex) {
    V2CGestureMap [] vgmlLocal = vgmlGestureMaps;
    if (iIndex < 0 || iIndex >= vgmlLocal.length) {
      return null;
    }
    return vgmlLocal[iIndex];
  }

  /**
   * Creates and registers an empty map on a miss, so it never returns null.
   */
  static V2CGestureMap getGestureMap(String sName) {
    V2CGestureMap gm = (V2CGestureMap)hmGestureMaps.get(sName);
    if (gm == null) {
      gm = new V2CGestureMap(sName);
      hmGestureMaps.put(sName, gm);
    }
    return gm;
  }

  static boolean getUseGesture() {
    return bUseGesture;
  }

  static void setUseGesture(boolean bEnabled) {
    bUseGesture = bEnabled;
  }

  static void setFromSettingPanel(boolean bYes) {
    bFromSettingPanel = bYes;
  }

  static boolean hasPointerMoved() {
    return bPointerMoved;
  }

  static boolean getUseLeftButton() {
    return bUseLeftButton;
  }

  static void setUseLeftButton(boolean bEnabled) {
    bUseLeftButton = bEnabled;
  }

  static boolean isInGesture() {
    return bInGesture;
  }

  /**
   * Reads "Map" lines, each of which starts a new map under the given name; the two-field lines
   * that follow go into that map with decoded keys. Blank lines, '#' lines, lines without exactly
   * two fields, and entries before any Map line are skipped. Then vgmlGestureMaps is filled by
   * name, with an empty map for names the file lacks. An unreadable file returns before the array
   * and gmGlobal are set.
   */
  static void restoreGestureMap() {
    V2CGestureMap gmLocal = null;
    BufferedReader br = V2CLocalFileHandler.getUserSaveFileReader(sSaveFile);
    if (br == null) {
      System.out.println("cannot read " + sSaveFile + " !");
      return;
    }
    else {
      try {
        String sTmp;
        String [] vsTmp;
        while ((sTmp = br.readLine()) != null) {
          if (sTmp.length() == 0 || sTmp.charAt(0) == '#') {
            continue;
          }
          if ((vsTmp=V2CMiscUtil.split(sTmp)).length != 2) {
            continue;
          }
          if (vsTmp[0].equals("Map")) {
            // A repeated map name replaces the earlier map in hmGestureMaps.
            gmLocal = new V2CGestureMap(vsTmp[1]);
            hmGestureMaps.put(vsTmp[1], gmLocal);
          }
          else if (gmLocal != null) {
            gmLocal.put(decodeStroke(vsTmp[0]), vsTmp[1]);
          }
        }
      }
      catch (IOException e) {
        System.out.println(e.getMessage());
      }
      finally {
        V2CLocalFileHandler.closeReader(br);
      }
    }
    // Label and index are set here, so hashCode, toString and shouldPassToThreadView depend on
    // this having run.
    for (int i = 0; i < vgmlGestureMaps.length; i++) {
      gmLocal = getGestureMap(slGestureMapName[i]);
      if (gmLocal == null) {
        gmLocal = new V2CGestureMap(slGestureMapName[i]);
      }
      vgmlGestureMaps[i] = gmLocal;
      gmLocal.sLabel = V2CJStr.slGestureMapLabels[i];
      gmLocal.iIndex = i;
    }
    gmGlobal = getGestureMap(GLOBAL);
    gmGlobal.bGlobal = true;
  }

  /**
   * Writes each non-empty map in index order as a "Map,<name>" line, then "<encoded
   * stroke>,<action>" lines and a blank line, which restoreGestureMap reads back. Entries with
   * empty keys or values, or keys encodeStroke rejects, are dropped.
   */
  private static void saveGestureMap() {
    V2CSaveFile sf = new V2CSaveFile(sSaveFile);
    BufferedWriter bw = sf.getWriter();
    if (bw == null) {
      return;
    }
    try {
      for (int i = 0; i < slGestureMapName.length; i++) {
        V2CGestureMap gm = vgmlGestureMaps[i];
        if (gm == null) {
          continue;
        }
        if (gm.size() == 0) {
          continue;
        }
        bw.write("Map,");
        bw.write(slGestureMapName[i]);
        bw.newLine();
        for (Iterator it = gm.keySet().iterator(); it.hasNext();) {
          String sKey = (String)it.next();
          if (sKey == null || sKey.length() == 0) {
            continue;
          }
          String sValue = (String)gm.get(sKey);
          if (sValue == null || sValue.length() == 0) {
            continue;
          }
          sKey = encodeStroke(sKey);
          if (sKey == null) {
            continue;
          }
          bw.write(sKey);
          bw.write(',');
          bw.write(sValue);
          bw.newLine();
        }
        bw.newLine();
      }
      // Reached only when every write succeeded; replaceTmpFile runs after the writer is closed.
      sf.setOK();
    }
    catch (IOException e) {}
    finally {
      V2CLocalFileHandler.closeWriter(bw);
    }
    sf.replaceTmpFile();
  }

  /**
   * Runs the panel modally on the current maps and threshold, then applies its results.
   */
  static void showSettingPanel() {
    V2CMouseSP msp = new V2CMouseSP(vgmlGestureMaps, nThreshold);
    msp.showDialog();
    applyChanges(msp, false);
  }

  /**
   * Returns a panel for embedding elsewhere; the caller later passes it to applyChanges with true.
   */
  static V2CMouseSP getConfPanel() {
    V2CMouseSP msp = new V2CMouseSP(vgmlGestureMaps, nThreshold);
    msp.preShowPanel();
    return msp;
  }

  /**
   * b is true for a panel from getConfPanel, which did not run its own dialog ending.
   * The panel may change the gesture flags while it is open. The values it read when it was built
   * are restored so the comparison below detects a real change. A property is stored only when it
   * differs from its default (gestures off, left button on, threshold 30) and is removed otherwise.
   */
  static void applyChanges(V2CMouseSP msp, boolean b) {
    if (b) {
      msp.postShowPanel();
    }
    V2CGestureMapSP gmsp = msp.getGestureMapSP();
    boolean bTmp = gmsp.bUseGesture;
    boolean bTmp2 = gmsp.bUseLeftButton;
    int iTmp = nThreshold;
    // Map edits are saved through the delayed saver, separately from the properties written below.
    if (gmsp.isChanged()) {
      classStateSaver.requestSave();
    }
    bUseGesture = bTmp;
    bUseLeftButton = bTmp2;
    V2CProperty prop = V2CMain.getUserProperty();
    // Only an enabled state is stored; disabling removes the key, matching the default of off.
    if ((bTmp=gmsp.getUseGesture()) != bUseGesture) {
      bUseGesture = bTmp;
      if (bTmp) {
        prop.putBoolean(sUseGestureKey, true);
      }
      else {
        prop.remove(sUseGestureKey);
      }
    }
    // The left-button choice is read from the panel only on Macintosh.
    if (V2CApp.isMacintosh()) {
      if ((bTmp2=gmsp.getUseLeftButton()) != bUseLeftButton) {
        bUseLeftButton = bTmp2;
        if (bTmp2) {
          prop.remove(sUseLeftButtonKey);
        }
        else {
          prop.putBoolean(sUseLeftButtonKey, false);
        }
      }
    }
    int iThreshold;
    // Example: a new threshold of 50 stores 50, while changing back to 30 removes the key.
    if ((iThreshold=gmsp.getThreshold()) != iTmp) {
      nThreshold = iThreshold;
      if (iThreshold != nDefThreshold) {
        prop.putInt(sThresholdKey, iThreshold);
      }
      else {
        prop.remove(sThresholdKey);
      }
    }
  }

  /**
   * Removes every entry whose action name V2CActionMap does not know, through the key iterator so
   * removal is safe mid-loop, and requests a save if any was removed. Every slot of
   * vgmlGestureMaps must be filled.
   */
  static void checkActions() {
    boolean bChanged = false;
    V2CGestureMap [] vgmlLocal = vgmlGestureMaps;
    for (int i = 0; i < vgmlLocal.length; i++) {
      V2CGestureMap gm = vgmlLocal[i];
      for (Iterator it = gm.getKeyIterator(); it.hasNext();) {
        Object obj = it.next();
        String sTmp = (String)gm.get(obj);
        if (V2CActionMap.getAction(sTmp) == null) {
          it.remove();
          bChanged = true;
        }
      }
    }
    if (bChanged) {
      classStateSaver.requestSave();
    }
  }

  /**
   * On Macintosh, Control plus button 1 also counts as the popup button.
   */
  private static boolean isNormalPopupButton(MouseEvent me) {
    int iButton = me.getButton();
    if (V2CApp.isMacintosh()) {
      return (iButton == MouseEvent.BUTTON1 && me.isControlDown()) ||
              iButton == MouseEvent.BUTTON3;
    }
    else {
      return iButton == MouseEvent.BUTTON3;
    }
  }

  public V2CGestureMap(String sName) {
    this.sName = sName;
  }

  Iterator getKeyIterator() {
    return keySet().iterator();
  }

  /**
   * When the right button drives gestures, a press never opens the popup, and a release opens it
   * only for the popup button; mouseReleased reaches this only when no stroke was drawn. Otherwise
   * the platform's own popup rule applies.
   */
  boolean isPopupTrigger(MouseEvent me, boolean bPressed) {
    if (!bUseGesture || leftButtonBeingUsed()) {
      return me.isPopupTrigger();
    }
    if (bPressed) {
      return false;
    }
    return isNormalPopupButton(me);
  }

  /**
   * In left-button mode only a left press without Control starts a gesture, leaving Control-click
   * to the popup; otherwise any button-3 event counts.
   */
  boolean isGestureTrigger(MouseEvent me, boolean bPressed) {
    if (!bUseGesture) {
      return false;
    }
    if (leftButtonBeingUsed()) {
      return bPressed && me.getButton() == MouseEvent.BUTTON1 &&
          !me.isControlDown();
    }
    return me.getButton() == MouseEvent.BUTTON3;
  }

  /**
   * Every non-global map falls back to the global map unless the gesture is over a V2CImagePopup.
   */
  boolean shouldPassToGlobal() {
    return !bGlobal && !(cmpGesture instanceof V2CImagePopup);
  }

  /**
   * Maps 5, 6 and 7 fall back to map 4 first.
   */
  boolean shouldPassToThreadView() {
    int index = iIndex;
    return index == 5 || index == 6 || index == 7;
  }

  /**
   * Looks in this map's own entries, then in map 4 for maps 5 to 7 (whose own lookup may go on to
   * the global map), otherwise in the global map. The map 4 result is returned as is, even when
   * null.
   */
  public Object get(Object key) {
    Object value;
    if ((value=super.get(key)) != null) {
      return value;
    }
    if (shouldPassToThreadView()) {
      return vgmlGestureMaps[4].get(key);
    }
    if (shouldPassToGlobal()) {
      return gmGlobal.get(key);
    }
    return null;
  }

  /**
   * True when the stroke is empty or is a prefix of any key in this map or its fallback maps.
   * Example: with only "↓→" mapped, "↓" is true and "↑" is false.
   */
  boolean checkStroke(String sStroke) {
    if (sStroke == null || sStroke.length() == 0) {
      return true;
    }
    for (Iterator it=keySet().iterator(); it.hasNext();) {
      String sTmp = (String)it.next();
      if (sTmp != null && sTmp.length() != 0 && sTmp.startsWith(sStroke)) {
        return true;
      }
    }
    if (shouldPassToThreadView()) {
      return vgmlGestureMaps[4].checkStroke(sStroke);
    }
    if (shouldPassToGlobal()) {
      return gmGlobal.checkStroke(sStroke);
    }
    return false;
  }

  boolean leftButtonBeingUsed() {
    return bUseLeftButton;
  }

  /**
   * Returns whether a popup should open. During a gesture it handles chords; outside a gesture it
   * fires extra buttons 6 and 7 directly; otherwise it may start a gesture or defer to the popup
   * rule.
   */
  boolean mousePressed(MouseEvent me, boolean bIgnore) {
    int iButton = me.getButton();
    // A new press of button 3, or any press with button 3 no longer held, ends the current
    // gesture.
    if (bInGesture &&
        (iButton == MouseEvent.BUTTON3 ||
         (me.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) == 0)) {
      endGesture();
    }
    if (bInGesture) {
      if (!leftButtonBeingUsed() &&
          (me.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0) {
        // Presses of other buttons are ignored and the gesture continues.
        if (iButton != MouseEvent.BUTTON1 &&
            iButton != MouseEvent.BUTTON2 &&
            (iButton < 4 || iButton > 7)) {
          return false;
        }
        StringBuffer sb = sbGestureBuffer;
        // Strokes already drawn end the gesture, but their buffer is still combined with the click
        // below, e.g. dragging down then left-clicking looks up "↓L".
        if (sb.length() > 0) {
          endGesture();
        }
        // Once the wheel was used in this gesture, a click only drops the component.
        if (bWheelRotating) {
          cmpGesture = null;
          return false;
        }
        // Marking the chord makes the later right-button release fire nothing and show no popup.
        if (!bLeftClicking) {
          bLeftClicking = true;
          restoreCursor();
        }
        if (cmpGesture != null) {
          int iLen;
          String sStroke;
          switch (iButton) {
            case MouseEvent.BUTTON1:
              sStroke = "L";
              break;
            case MouseEvent.BUTTON2:
              sStroke = "M";
              break;
            case 4:
              sStroke = "W" + MOVE_LEFT;
              break;
            case 5:
              sStroke = "W" + MOVE_RIGHT;
              break;
            case 6:
              sStroke = "X1";
              break;
            case 7:
              sStroke = "X2";
              break;
            default:
              return false;
          }
          iLen = sStroke.length();
          if (sb.length() > 0) {
            sb.append(sStroke);
            sStroke = sb.toString();
          }
          // The 'S' is added only when no strokes precede the click, since the buffer already
          // starts with 'S' otherwise; e.g. Shift and a bare left click give "SL".
          if (bShiftDown && sStroke.length() == iLen) {
            sStroke = 'S' + sStroke;
          }
          String s = (String)get(sStroke);
          if (s != null) {
            V2CAbstractAction jaa = V2CAction.getAction(s);
            if (jaa != null) {
              // The action is queued on the event thread with the gesture component and start
              // point.
              SwingUtilities.invokeLater(
                  new V2CGestureActionEvent(jaa, cmpGesture, pStart));
            }
          }
        }
        return false;
      }
      else {
        endGesture();
        cmpGesture = null;
        return false;
      }
    }
    // Outside a gesture, buttons 6 and 7 fire the lower-case keys "x1" and "x2" at once, with 'S'
    // when Shift is held. While the shared buffer still holds strokes, the press only ends the
    // gesture.
    if (iButton == 6 || iButton == 7) {
      StringBuffer sb = sbGestureBuffer;
      if (sb.length() > 0) {
        endGesture();
        return false;
      }
      bShiftDown = (me.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0;
      pStart = me.getPoint();
      cmpGesture = me.getComponent();
      if (cmpGesture != null) {
        String sKey = iButton == 6 ? "x1" : "x2";
        if (bShiftDown) {
          sKey = 'S' + sKey;
        }
        String s = (String)get(sKey);
        if (s != null) {
          V2CAbstractAction jaa = V2CAction.getAction(s);
          if (jaa != null) {
            SwingUtilities.invokeLater(
                new V2CGestureActionEvent(jaa, cmpGesture, pStart));
          }
        }
      }
      return false;
    }
    // Starts a gesture: clears the buffer and all flags, records the start point and Shift state,
    // and shows the move cursor. Returning false keeps the trigger press from opening a popup.
    if (isGestureTrigger(me, bIgnore)) {
      StringBuffer sb = sbGestureBuffer;
      sb.setLength(0);
      bInGesture = true;
      bNoGesture = false;
      bPointerMoved = false;
      bWheelRotating = false;
      bLeftClicking = false;
      bShiftDown = me.isShiftDown();
      iX = me.getX();
      iY = me.getY();
      pStart = me.getPoint();
      cLastDir = (char)0;
      cmpGesture = me.getComponent();
      if (cmpGesture != null) {
        cmpGesture.setCursor(Cursor.getPredefinedCursor(
              Cursor.MOVE_CURSOR));
      }
      if (leftButtonBeingUsed()) {
        tmCancelTimer.start();
      }
      return false;
    }
    return isPopupTrigger(me, true);
  }

  /**
   * Returns whether a popup should open. Only release of the trigger button ends a gesture; after
   * a chord or wheel turn nothing fires. If strokes were drawn, the whole buffer is looked up and
   * the popup is suppressed even when unmapped.
   */
  boolean mouseReleased(MouseEvent me) {
    boolean bRet = false;
    if (bInGesture) {
      if (me.getButton() != (leftButtonBeingUsed() ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3)) {
        return false;
      }
      endGesture();
      if (bLeftClicking || bWheelRotating) {
        cmpGesture = null;
        return false;
      }
      if (cmpGesture != null) {
        StringBuffer sb = sbGestureBuffer;
        int iLen = sb.length();
        if (iLen > 0) {
          bRet = true;
          String s = (String)get(sb.toString());
          if (s != null) {
            V2CAbstractAction jaa = V2CAction.getAction(s);
            if (jaa != null) {
              SwingUtilities.invokeLater(
                  new V2CGestureActionEvent(jaa, cmpGesture, pStart));
            }
          }
        }
      }
    }
    // Cleared on every path so a later event cannot act on a stale component.
    cmpGesture = null;
    if (bRet || bLeftClicking || bWheelRotating) {
      return false;
    }
    return isPopupTrigger(me, false);
  }

  /**
   * Returns true whenever a gesture is active. The first stroke needs the dominant axis past the
   * threshold, e.g. with threshold 30 a move of (+40, -10) records → with length 40.
   */
  boolean mouseDragged(MouseEvent me) {
    if (!bInGesture) {
      return false;
    }
    if (bLeftClicking || bWheelRotating) {
      return true;
    }
    int iStroke = 0;
    int iX2, iY2;
    iX2 = me.getX();
    iY2 = me.getY();
    int iX3, iY3;
    iX3 = iX2 - iX;
    iY3 = iY2 - iY;
    if (cLastDir == (char)0) {
      if (Math.abs(iX3) > Math.abs(iY3)) {
        if (iX3 < -nThreshold) {
          iStroke = MOVE_LEFT;
          nLastStroke = -iX3;
        }
        else if (iX3 > nThreshold) {
          iStroke = MOVE_RIGHT;
          nLastStroke = iX3;
        }
      }
      else {
        if (iY3 < -nThreshold) {
          iStroke = MOVE_UP;
          nLastStroke = -iY3;
        }
        else if (iY3 > nThreshold) {
          iStroke = MOVE_DOWN;
          nLastStroke = iY3;
        }
      }
      // Moving cancels the left-button timeout so a drawn gesture is not ended after one second.
      if (iStroke != 0 &&
          leftButtonBeingUsed() &&
          tmCancelTimer.isRunning()) {
        tmCancelTimer.stop();
      }
    }
    else {
      // Continuing in the last direction moves the reference point and lengthens nLastStroke from
      // the stroke's start, so the same direction is never appended twice in a row. Example: a →
      // stroke from x 100 dragged to 300 gives length 200, so a turn down or back left needs more
      // than 60 px.
      if (cLastDir == MOVE_UP) {
        if (iY3 < 0) {
          iY3 = 0;
          iY = iY2;
          nLastStroke = iY0 - iY2;
        }
        int nTmp = Math.max(nLastStroke * STROKE_FACTOR / 100, nThreshold);
        if (iX3 < -nTmp) {
          iStroke = MOVE_LEFT;
        }
        else if (iX3 > nTmp) {
          iStroke = MOVE_RIGHT;
        }
        else if (iY3 > nTmp) {
          iStroke = MOVE_DOWN;
        }
      }
      else if (cLastDir == MOVE_DOWN) {
        if (iY3 > 0) {
          iY3 = 0;
          iY = iY2;
          nLastStroke = iY2 - iY0;
        }
        int nTmp = Math.max(nLastStroke * STROKE_FACTOR / 100, nThreshold);
        if (iX3 < -nTmp) {
          iStroke = MOVE_LEFT;
        }
        else if (iX3 > nTmp) {
          iStroke = MOVE_RIGHT;
        }
        else if (iY3 < -nTmp) {
          iStroke = MOVE_UP;
        }
      }
      else if (cLastDir == MOVE_LEFT) {
        if (iX3 < 0) {
          iX3 = 0;
          iX = iX2;
          nLastStroke = iX0 - iX2;
        }
        int nTmp = Math.max(nLastStroke * STROKE_FACTOR / 100, nThreshold);
        if (iY3 < -nTmp) {
          iStroke = MOVE_UP;
        }
        else if (iY3 > nTmp) {
          iStroke = MOVE_DOWN;
        }
        else if (iX3 > nTmp) {
          iStroke = MOVE_RIGHT;
        }
      }
      else if (cLastDir == MOVE_RIGHT) {
        if (iX3 > 0) {
          iX3 = 0;
          iX = iX2;
          nLastStroke = iX2 - iX0;
        }
        int nTmp = Math.max(nLastStroke * STROKE_FACTOR / 100, nThreshold);
        if (iY3 < -nTmp) {
          iStroke = MOVE_UP;
        }
        else if (iY3 > nTmp) {
          iStroke = MOVE_DOWN;
        }
        else if (iX3 < -nTmp) {
          iStroke = MOVE_LEFT;
        }
      }
    }
    if (iStroke != 0) {
      cLastDir = (char)iStroke;
      bPointerMoved = true;
      StringBuffer sb = sbGestureBuffer;
      // The 'S' is written once, before the first arrow, when Shift was down at the trigger press.
      if (bShiftDown && sb.length() == 0) {
        sb.append('S');
      }
      sb.append((char)iStroke);
      iX0 = iX;
      iY0 = iY;
      iX = iX2;
      iY = iY2;
      // Once no key starts with the buffer, checking stops and the crosshair cursor shows the
      // gesture cannot match; when bFromSettingPanel is set, temporary messages are left alone.
      if (!bNoGesture) {
        String s = sb.toString();
        if (!checkStroke(s)) {
          bNoGesture = true;
          if (cmpGesture != null) {
            cmpGesture.setCursor(Cursor.getPredefinedCursor(
                  Cursor.CROSSHAIR_CURSOR));
            if (!bFromSettingPanel) {
              V2CMain.endTempMessage(V2CGestureMap.class);
            }
          }
        }
        else if (!bFromSettingPanel) {
          V2CAbstractAction jaa = null;
          String ss = (String)get(s);
          if (ss != null) {
            jaa = V2CAction.getAction(ss);
          }
          if (jaa != null) {
            // Shows the strokes followed by the matched action, or only the strokes when nothing
            // matches yet.
            V2CMain.setTempMessage(s + ' ' + jaa, V2CGestureMap.class);
          }
          else {
            V2CMain.setTempMessage(s, V2CGestureMap.class);
          }
        }
      }
    }
    return true;
  }

  /**
   * Each nonzero wheel step fires "W↓" for positive rotation or "W↑" otherwise, with 'S' when
   * Shift was down, and marks the gesture as a wheel gesture. Wheel events are ignored after a
   * chord or once strokes are drawn.
   */
  boolean mouseWheelMoved(MouseWheelEvent mwe) {
    // Except on Java 1.7 or Macintosh, a wheel event without button 3 held ends the gesture.
    if (bInGesture &&
        !V2CApp.javaVersionEqualTo(1, 7) &&
        !V2CApp.isMacintosh() &&
        (mwe.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) == 0
        ) {
      endGesture();
    }
    if (!bInGesture ||
        bLeftClicking ||
        sbGestureBuffer.length() > 0
        ) {
      return false;
    }
    if (mwe.getComponent() == null) {
      return false;
    }
    int iWheel = mwe.getWheelRotation();
    if (iWheel == 0) {
      return true;
    }
    if (!bWheelRotating) {
      bWheelRotating = true;
      restoreCursor();
    }
    if (cmpGesture != null) {
      V2CAbstractAction jaa = V2CAction.getAction(
          (String)get((bShiftDown ? "SW" : "W") + (iWheel > 0 ? MOVE_DOWN : MOVE_UP)));
      if (jaa != null) {
        SwingUtilities.invokeLater(
            new V2CGestureActionEvent(jaa, cmpGesture, pStart));
      }
    }
    return true;
  }

  /**
   * Counts characters, so a leading 'S' is included.
   */
  static int getCurrentStrokeCount() {
    return sbGestureBuffer.length();
  }

  /**
   * With bShiftMode, the 'S' goes into the shared buffer itself, so a later first stroke will not
   * add another.
   */
  static String getCurrentGestureString(boolean bShiftMode) {
    StringBuffer sb = sbGestureBuffer;
    if (bShiftMode &&
        bShiftDown &&
        sb.length() == 0
        ) {
      sb.append('S');
    }
    return sb.toString();
  }

  String getName() {
    return sName;
  }

  boolean isGlobal() {
    return bGlobal;
  }

  /**
   * Identity equality; hashCode uses the label, which restoreGestureMap sets.
   */
  public boolean equals(Object obj) {
    return this == obj;
  }

  public int hashCode() {
    return sLabel.hashCode();
  }

  public String toString() {
    return sLabel;
  }

  static {
    // Reads settings once at class load; the threshold is clamped, e.g. a stored 5 becomes 10 and
    // 150 becomes 100.
    hmGestureMaps = new HashMap();
    V2CProperty prop = V2CMain.getUserProperty();
    bUseGesture = prop.getBoolean(sUseGestureKey, false);
    if (V2CApp.isMacintosh()) {
      bUseLeftButton = prop.getBoolean(sUseLeftButtonKey, true);
    }
    nThreshold = V2CMiscUtil.restrictRange(10,
        prop.getInt(sThresholdKey, nDefThreshold), 100);
    vgmlGestureMaps = new V2CGestureMap[slGestureMapName.length];
    classStateSaver = new ClassStateSaver(60);
    sbGestureBuffer = new StringBuffer();
    tmCancelTimer = new Timer(1000, new GestureCancelAction());
    tmCancelTimer.setRepeats(false);
  }

  /**
   * The base class calls doSaveState with a 60-second setting; this writes all maps to the save
   * file.
   */
  private static class ClassStateSaver extends V2CClassStateSaver {
    ClassStateSaver(int seconds) {
      super(seconds);
    }

    public void doSaveState() {
      V2CGestureMap.saveGestureMap();
    }
  }

  /**
   * Fired by tmCancelTimer; the later release then goes through the plain popup check because no
   * gesture is active.
   */
  private static class GestureCancelAction implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      endGesture();
    }
  }
}
