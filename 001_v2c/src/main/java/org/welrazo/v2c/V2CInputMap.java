/*
 * Keeps named maps from keystrokes to action names, loads them from a text file, writes them back,
 * and attaches them to Swing components. restoreInputMap reads "Map,name" header lines and
 * "keystroke,action" lines into hmInputMaps. It then fills vimlInputMaps in slInputMapName order,
 * sets action accelerators from the Global map and binds imGlobalOther to the main content pane.
 * Edits reach disk through applyChanges or checkActions, which ask classStateSaver for a save that
 * ends in saveInputMap. The setKeyBind-style helpers splice these maps into a component's InputMap
 * and ActionMap parent chains.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.plaf.UIResource;

public class V2CInputMap extends InputMap
  implements V2CInputMapConstants {

  // ----- [ Save/Restore ] -----

  static class ClassStateSaver extends V2CClassStateSaver {
    ClassStateSaver(int delay) { super(delay); }

    public void doSaveState() {
      // Saving this class's state means rewriting the whole binding file from vimlInputMaps.
      saveInputMap();
    }
  }

  private static final String sSaveFile = "inputmap.txt";

  static V2CInputMap getInputMap(String name) {
    // Returns null for a name that was never loaded or created; the cast is needed because
    // hmInputMaps is a raw HashMap.
    return (V2CInputMap) hmInputMaps.get(name);
  }

  static void restoreInputMap() {
    BufferedReader reader = V2CLocalFileHandler.getUserSaveFileReader(sSaveFile);
    if (reader == null) {
      System.out.println("cannot read " + sSaveFile + " !");
      return;
    } else {
      // Entries go into the shared registry without clearing it, so a repeated "Map" header or a
      // second restore replaces a same-named map with a fresh one.
      HashMap hmap = hmInputMaps;
      try {
        V2CInputMap imap = null;
        boolean bBom = true;
        String sLine;
        while ((sLine = reader.readLine()) != null) {
          int length = sLine.length();
          // Only the first line is checked for a U+FEFF byte order mark; a line holding nothing
          // but the mark is skipped.
          if (bBom) {
            bBom = false;
            if (0 < length && sLine.charAt(0) == '\ufeff') {
              if (length == 1) {
                continue;
              }
              sLine = sLine.substring(1);
              --length;
            }
          }
          if (0 < length && sLine.charAt(0) != '#') {
            String[] slTokens = V2CMiscUtil.split(sLine);
            // A line that does not split into exactly two tokens is ignored, as are blank lines
            // and lines starting with '#'.
            if (slTokens.length == 2) {
              if (slTokens[0].equals("Map")) {
                imap = new V2CInputMap(slTokens[1]);
                hmap.put(slTokens[1], imap);
              } else if (null != imap) {
                String skey = slTokens[0];
                // Swaps the first ctrl or meta so the primary modifier follows the platform. For
                // example, "ctrl F" loads as "meta F" on Macintosh, and "meta F" loads as "ctrl F"
                // elsewhere.
                if (V2CApp.isMacintosh()) {
                  skey = V2CMiscUtil.replaceFirst(skey, "ctrl", "meta");
                } else {
                  skey = V2CMiscUtil.replaceFirst(skey, "meta", "ctrl");
                }
                KeyStroke skey2 = KeyStroke.getKeyStroke(skey);
                // KeyStroke.getKeyStroke(String) yields null for text it cannot parse, so such
                // lines are skipped silently.
                if (null != skey2) {
                  imap.put(skey2, slTokens[1]);
                }
              }
            }
          }
        }
      } catch (IOException eio) {
        // A read error keeps whatever bindings were parsed before it.
        System.out.println(eio.getMessage());
      } finally {
        V2CLocalFileHandler.closeReader(reader);
      }
    }
    V2CInputMap imap2;
    // Every predefined name gets a map even if the file lacked it or could not be read, and
    // slInputMapLabels must line up with slInputMapName. Maps read under other names stay in
    // hmInputMaps but never reach vimlInputMaps, so saveInputMap never writes them.
    for (int i = 0; i < vimlInputMaps.length; ++i) {
      String sname2 = slInputMapName[i];
      imap2 = (V2CInputMap) hmInputMaps.get(sname2);
      if (null == imap2) {
        imap2 = new V2CInputMap(sname2);
        hmInputMaps.put(sname2, imap2);
        // Only a newly created BoardTreeMiniSearch map gets these defaults; a loaded one keeps
        // exactly what the file had.
        if (sname2.equals("BoardTreeMiniSearch")) {
          imap2.put(KeyStroke.getKeyStroke("ENTER"),
                    "FindNext");
          imap2.put(KeyStroke.getKeyStroke("shift ENTER"),
                    "FindPrevious");
        }
      }
      vimlInputMaps[i] = imap2;
      imap2.sLabel = V2CJStr.slInputMapLabels[i];
    }
    setAccelerator();
    // The content pane's ancestor map is not a ComponentInputMap, so imGlobalOther is linked as
    // its parent rather than copied. Later refills by checkGlobal therefore take effect without
    // rebinding.
    setKeyBind((JComponent) V2CMain.v2cMain.getContentPane(),
               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
               null, imGlobalOther);
  }

  // ----- [ Check ] -----

  static V2CInputMap getGlobalMap() {
    return getInputMap("Global");
  }

  static void checkGlobal() {
    // Cleared first so bindings removed from Global stop applying.
    imGlobalOther.clear();
    V2CInputMap imap = getGlobalMap();
    if (null == imap) {
      return;
    }
    KeyStroke[] skeys = imap.keys();
    if (null == skeys) {
      return;
    }
    HashSet hset = V2CMain.v2cMain.createActionSet();
    for (int i = 0; i < skeys.length; ++i) {
      KeyStroke skey = skeys[i];
      String sname = (String) imap.get(skey);
      // Keeps only Global bindings whose action exists but is outside the main window's action
      // set; unknown action names are dropped.
      V2CAbstractAction act = V2CAction.getAction(sname);
      if (null != act) {
        if (!hset.contains(act)) {
          imGlobalOther.put(skey, sname);
        }
      }
    }
  }

  static void checkActions() {
    boolean bSave = false;
    // Must run after restoreInputMap has filled every slot of vimlInputMaps. keys() lists only a
    // map's own bindings, so inherited parent bindings are not checked.
    for (V2CInputMap imap : vimlInputMaps) {
      KeyStroke[] skeys = imap.keys();
      if (null == skeys) {
        continue;
      }
      for (int i = 0; i < skeys.length; ++i) {
        KeyStroke skey = skeys[i];
        // A binding whose action name V2CActionMap cannot resolve is removed. keys() returned a
        // separate array, so removing during the loop is fine.
        if (null == V2CActionMap.getAction(imap.get(skey))) {
          bSave = true;
          imap.remove(skey);
        }
      }
    }
    if (bSave) {
      classStateSaver.requestSave();
    }
  }

  // ----- [ Save ] -----

  static void saveInputMap() {
    V2CSaveFile vsf = new V2CSaveFile(sSaveFile);
    BufferedWriter writer = vsf.getWriter();
    if (null == writer) {
      return;
    }
    try {
      for (int i = 0; i < slInputMapName.length; ++i) {
        writer.write("Map,");
        writer.write(slInputMapName[i]);
        writer.newLine();
        V2CInputMap imap = vimlInputMaps[i];
        if (null == imap) {
          writer.newLine();
          continue;
        }
        KeyStroke[] skeys = imap.keys();
        if (null == skeys) {
          writer.newLine();
          continue;
        }
        for (int j = 0; j < skeys.length; ++j) {
          KeyStroke skey = skeys[j];
          if (null == skey) {
            continue;
          }
          String sname = (String) imap.get(skey);
          if (null == sname || sname.length() == 0) {
            continue;
          }
          String sKeyText = getKeyText(skey.getKeyCode());
          if (null == sKeyText || sKeyText.length() == 0) {
            continue;
          }
          // Only shift, ctrl, alt and meta are written, always in this order, which the KeyStroke
          // text parser accepts on restore.
          int jmod = skey.getModifiers();
          if (0 != (jmod & KeyEvent.SHIFT_DOWN_MASK)) {
            writer.write("shift ");
          }
          if (0 != (jmod & KeyEvent.CTRL_DOWN_MASK)) {
            writer.write("ctrl ");
          }
          if (0 != (jmod & KeyEvent.ALT_DOWN_MASK)) {
            writer.write("alt ");
          }
          if (0 != (jmod & KeyEvent.META_DOWN_MASK)) {
            writer.write("meta ");
          }
          // Spaces become underscores and the text is uppercased to match KeyStroke's key names,
          // e.g. "Back Space" is written as "BACK_SPACE".
          if (0 <= sKeyText.indexOf(' ')) {
            sKeyText = sKeyText.replaceAll(" ", "_");
          }
          writer.write(sKeyText.toUpperCase());
          writer.write(',');
          writer.write(sname);
          writer.newLine();
        }
        writer.newLine();
      }
      // setOK is reached only if every write succeeded; replaceTmpFile runs either way, after the
      // writer is closed.
      vsf.setOK();
    } catch (IOException eio) {
      // NOP
    } finally {
      V2CLocalFileHandler.closeWriter(writer);
    }
    vsf.replaceTmpFile();
  }

  /**
   * @return a non empty String or null
   */
  static String getKeyText(int jcode) {
    // Turns the platform's display text for a key code into the name form saveInputMap writes.
    return convertKeyText(KeyEvent.getKeyText(jcode));
  }

  /**
   * @return a non empty String or null
   */
  static String convertKeyText(String sKeyText) {
    if (null == sKeyText || sKeyText.length() == 0) {
      return null;
    }
    // On Macintosh, keypad labels with the prefixes tested here are rewritten to start with
    // "NumPad". Other labels are looked up in the sllMacKeyText pairs, first column to second.
    if (V2CApp.isMacintosh()) {
      if (sKeyText.startsWith("数字キー")) {
        sKeyText = "NumPad"+ sKeyText.substring(4);
      } else if (0 < sKeyText.length() && sKeyText.charAt(0) == '⌨') {
        sKeyText = "NumPad"+ sKeyText.substring(1);
      } else {
        String[][] sll = V2CJStr.sllMacKeyText;
        for (int i = 0; i < sll.length; ++i) {
          if (sKeyText.equals(sll[i][0])) {
            sKeyText = sll[i][1];
            break;
          }
        }
      }
    }
    // A single punctuation character becomes its key name, e.g. "," becomes "Comma" and is later
    // saved as "COMMA". '{' and '}' share the bracket names.
    if (sKeyText.length() == 1) {
      switch (sKeyText.charAt(0)) {
      case ',':
        sKeyText = "Comma";
        break;
      case '.':
        sKeyText = "Period";
        break;
      case '/':
        sKeyText = "Slash";
        break;
      case ';':
        sKeyText = "Semicolon";
        break;
      case '=':
        sKeyText = "Equals";
        break;
      case '[':
      case '{':
        sKeyText = "Open Bracket";
        break;
      case '\\':
        sKeyText = "Back Slash";
        break;
      case ']':
      case '}':
        sKeyText = "Close Bracket";
        break;
      case '_':
        sKeyText = "Underscore";
        break;
      default:
        break;
      }
    } else if (sKeyText.startsWith("NumPad")) {
      // For an eight-character keypad text, the last character decides the result. A trailing '+'
      // gives "Add"; a digit keeps it but drops character 6, so "NumPad-5" becomes "NumPad5".
      if (sKeyText.length() == 8) {
        switch (sKeyText.charAt(7)) {
        case '-':
          sKeyText = "Subtract";
          break;
        case '+':
          sKeyText = "Add";
          break;
        case '.':
          sKeyText = "Decimal";
          break;
        case '*':
          sKeyText = "Multiply";
          break;
        case '/':
          sKeyText = "Divide";
          break;
        default:
          sKeyText = "NumPad"+ sKeyText.substring(7);
          break;
        }
      }
    } else if (sKeyText.equals("Backspace")) {
      // Saved as "BACK_SPACE" once the space is replaced.
      sKeyText = "Back Space";
    }
    return sKeyText;
  }

  // ----- [ Setup ] -----

  static void setAccelerator() {
    V2CInputMap imap = getGlobalMap();
    if (null == imap) {
      return;
    }
    KeyStroke[] skeys = imap.keys();
    if (null == skeys) {
      return;
    }
    // Each Global binding becomes its action's accelerator. If several keys map to one action, the
    // last one in keys() order wins, and accelerators of actions with no key are left as they
    // were.
    for (int i = 0; i < skeys.length; ++i) {
      KeyStroke skey = skeys[i];
      String sname = (String) imap.get(skey);
      V2CAbstractAction act = V2CAction.getAction(sname);
      if (null != act) {
        act.putValue(Action.ACCELERATOR_KEY, skey);
      }
    }
  }

  /**
   * Walks up the ActionMap parents past any non-UIResource ones and inserts a new V2CActionMap
   * just before the first UIResource parent, or at the top. For example, component → A →
   * U(UIResource) becomes component → A → V2CActionMap → U.
   */
  static void setActionMap(JComponent jcompo) {
    ActionMap amap2 = jcompo.getActionMap();
    while (null != amap2) {
      ActionMap amap3 = amap2.getParent();
      if (null != amap3 && !(amap3 instanceof UIResource)) {
        amap2 = amap3;
        continue;
      }
      V2CActionMap amap = new V2CActionMap();
      amap2.setParent(amap);
      if (null != amap3) {
        amap.setParent(amap3);
      }
      break;
    }
  }

  private static final String sDummyAction = "v2cDummyAction";
  /**
   * Enabled no-op action; binding a key to it makes Swing treat that key as handled and consume
   * it.
   */
  private static final Action dummyAction = new AbstractAction() {
      public void actionPerformed(ActionEvent eae) {
        // NOP
      }
    };

  static void setKeyBind(JComponent jcompo, int jcond, String sImap) {
    // Looks the map up by sImap name.
    setKeyBind(jcompo, jcond, sImap, null);
  }

  static void setKeyBind(JComponent jcompo, int jcond,
                         String sImap, InputMap imap) {
    InputMap imap2 = jcompo.getInputMap(jcond);
    if (null == imap) {
      imap = getInputMap(sImap);
    }
    if (null == imap) {
      return;
    }
    // A ComponentInputMap only accepts a ComponentInputMap of the same component as parent, so the
    // bindings are copied instead. Later edits to the named map do not reach such a component.
    if (imap2 instanceof ComponentInputMap) {
      KeyStroke[] skeys = imap.keys();
      if (null != skeys) {
        for (int i = 0; i < skeys.length; ++i) {
          imap2.put(skeys[i], imap.get(skeys[i]));
        }
      }
    } else {
      // Otherwise the named map becomes the direct parent and the old parent is chained behind it.
      // A shared map's parent is thus whatever the last component bound set. The inequality check
      // keeps repeated binding from making the map its own parent.
      InputMap imap3 = imap2.getParent();
      imap2.setParent(imap);
      if (null != imap3 && imap3 != imap) {
        imap.setParent(imap3);
      }
    }
    setActionMap(jcompo);
  }

  /**
   * Works only on a panel whose focused map has a V2CInputMap parent in the expected state; any
   * other chain is left untouched.
   */
  static void textSelected(V2CAbstractThreadPanel panel, boolean bTmp) {
    InputMap imap = panel.getInputMap(JComponent.WHEN_FOCUSED);
    InputMap imap2 = imap.getParent();
    if (!(imap2 instanceof V2CInputMap)) {
      return;
    }
    // maps used while text is selected / not selected
    V2CInputMap imapSel  = vimlInputMaps[4];
    V2CInputMap imapUnsel= vimlInputMaps[5];
    // With bTmp true and parent vimlInputMaps[4], map [5] is put in front of [4] so its bindings
    // win. With bTmp false and parent [5] over [4], [5] is unlinked again.
    if (imap2 != ((bTmp) ? imapSel : imapUnsel)) {
      return;
    }
    if (bTmp) {
      imap.setParent(imapUnsel);
      imapUnsel.setParent(imap2);
    } else {
      InputMap imap3 = imap2.getParent();
      if (imap3 != imapSel) {
        return;
      }
      imap.setParent(imap3);
    }
  }

  static void setSingleKeyBind(JComponent jcompo, int jcond, int jcode, int jmod,
                               String sname, Action act) {
    KeyStroke skey = KeyStroke.getKeyStroke(jcode, jmod);
    if (null != skey) {
      // Goes into the component's own maps, so it overrides anything inherited from linked
      // parents.
      jcompo.getInputMap(jcond).put(skey, sname);
      jcompo.getActionMap().put(sname, act);
    }
  }

  static void setFindKey(JComponent jcompo) {
    InputMap imap    = jcompo.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    V2CInputMap imap2= getGlobalMap();
    KeyStroke[] skeys= imap2.keys();
    if (null == skeys) {
      return;
    }
    boolean b = false;
    // Copies only Global keys bound to FindPrevious or FindNext into the component's ancestor map;
    // this assumes the Global map exists.
    for (int i = skeys.length - 1; i >= 0; --i) {
      KeyStroke skey = skeys[i];
      Object obj = imap2.get(skey);
      if (V2CMiscUtil.isEqual(obj, "FindPrevious")) {
        imap.put(skey, "FindPrevious");
        b = true;
      } else if (V2CMiscUtil.isEqual(obj, "FindNext")) {
        imap.put(skey, "FindNext");
        b = true;
      }
    }
    if (b) {
      setActionMap(jcompo);
    }
  }

  // ----- [ Config ] -----

  static void showSettingPanel() {
    V2CInputMapSP vsp = new V2CInputMapSP(vimlInputMaps);
    if (vsp.showDialog()) {
      // Changes are applied only when the dialog reports acceptance.
      applyChanges(vsp, false);
    }
  }

  static void applyChanges(V2CInputMapSP vsp, boolean b) {
    if (b) {
      vsp.saveScroll();
    }
    // Resetting the cache makes isNumKeyPopupPossible look at the maps again on its next call.
    bNumKeyPopupChecked = false;
    checkGlobal();
    classStateSaver.requestSave();
  }

  public static JPanel getConfPanel() {
    V2CInputMapSP vsp = new V2CInputMapSP(vimlInputMaps);
    vsp.initScroll();
    return vsp;
  }

  static boolean isKeyBindDefined(String sMapName, String sname) {
    V2CInputMap imap = getInputMap(sMapName);
    if (null == imap || imap.size() == 0) {
      return false;
    }
    KeyStroke[] skeys =imap.keys();
    if (null == skeys) {
      return false;
    }
    for (int i = 0; i < skeys.length; ++i) {
      Object obj = imap.get(skeys[i]);
      // Only the map's own bindings count, and the action name must match exactly.
      if (obj instanceof String && obj.equals(sname)) {
        return true;
      }
    }
    return false;
  }

  static int[] getDefinedKeys(String sMapName, String sname) {
    V2CInputMap imap = getInputMap(sMapName);
    if (null == imap || imap.size() == 0) {
      return null;
    }
    KeyStroke[] skeys =imap.keys();
    if (null == skeys) {
      return null;
    }
    ArrayList al = new ArrayList();
    for (int i = 0; i < skeys.length; ++i) {
      KeyStroke skey = skeys[i];
      // Collects distinct key codes and ignores modifiers, so ctrl+F and F on the same action
      // yield one VK_F. Returns null rather than an empty array.
      if (sname.equals(imap.get(skey))) {
        Integer iobj = new Integer(skey.getKeyCode());
        if (!al.contains(iobj)) {
          al.add(iobj);
        }
      }
    }
    int i = al.size();
    if (i == 0) {
      return null;
    }
    int[] ai = new int[i];
    while (i > 0) {
      --i;
      ai[i] = ((Integer) al.get(i)).intValue();
    }
    return ai;
  }

  /**
   * Cache for isNumKeyPopupPossible, valid until applyChanges clears it.
   */
  static boolean bNumKeyPopupChecked;
  static boolean bNumKeyPopupPossible;

  static boolean isNumKeyPopupPossible() {
    if (bNumKeyPopupChecked) {
      return bNumKeyPopupPossible;
    }
    bNumKeyPopupChecked = true;
    // True only if no unmodified top-row digit or keypad digit is bound in Global or ThreadView.
    // Both maps must already exist.
    int[] ajcodes = new int[] {
      KeyEvent.VK_0, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3,
      KeyEvent.VK_4, KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7,
      KeyEvent.VK_8, KeyEvent.VK_9,
      KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2,
      KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD5,
      KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8,
      KeyEvent.VK_NUMPAD9 };
    KeyStroke[] akeys = new KeyStroke[ajcodes.length];
    for (int i = 0; i < akeys.length; ++i) {
      akeys[i] = KeyStroke.getKeyStroke(ajcodes[i], 0);
    }
    boolean b = true;
    V2CInputMap[] aimaps = new V2CInputMap[] {
      getGlobalMap(),
      getInputMap("ThreadView")
    };
    outer:
    for (int i = 0; i < aimaps.length; ++i) {
      V2CInputMap imap = aimaps[i];
      for (int j = 0; j < akeys.length; ++j) {
        if (imap.get(akeys[j]) != null) {
          b = false;
          break outer;
        }
      }
    }
    bNumKeyPopupPossible = b;
    return b;
  }

  /**
   * Built once on first use and shared by every later call.
   */
  private static KeyStroke[] kslDummyKeyStrokes;

  static void interceptNormalKeyForTextComponent(JComponent jcompo) {
    KeyStroke[] skeys = kslDummyKeyStrokes;
    if (null == skeys) {
      ArrayList al = new ArrayList();
      // Takes digit and letter codes below VK_Z, skips the codes between VK_9 and VK_A, and adds
      // each key both plain and with shift.
      for (int i = KeyEvent.VK_0; i < KeyEvent.VK_Z; ++i) {
        if (i <= KeyEvent.VK_9 || i >= KeyEvent.VK_A) {
          al.add(KeyStroke.getKeyStroke(i, 0));
          al.add(KeyStroke.getKeyStroke(i, KeyEvent.SHIFT_DOWN_MASK));
        }
      }
      int[] ajcodes = new int[] {
        KeyEvent.VK_BACK_QUOTE,
        KeyEvent.VK_BACK_SLASH,
        KeyEvent.VK_CLOSE_BRACKET,
        KeyEvent.VK_COMMA,
        KeyEvent.VK_EQUALS,
        KeyEvent.VK_MINUS,
        KeyEvent.VK_OPEN_BRACKET,
        KeyEvent.VK_PERIOD,
        KeyEvent.VK_QUOTE,
        KeyEvent.VK_SEMICOLON,
        KeyEvent.VK_SLASH };
      for (int i = 0; i < ajcodes.length; ++i) {
        int jcode = ajcodes[i];
        al.add(KeyStroke.getKeyStroke(jcode, 0));
        al.add(KeyStroke.getKeyStroke(jcode, KeyEvent.SHIFT_DOWN_MASK));
      }
      kslDummyKeyStrokes = skeys =
        (KeyStroke[]) al.toArray(new KeyStroke[al.size()]);
    }
    // Each component gets its own dummy map, placed before the first UIResource parent in its
    // ancestor chain. A plain typing key then finds the enabled dummy action and is consumed
    // there. Look-and-feel maps and outer components never see it, while maps linked in front of
    // the dummy still win.
    InputMap imapDummy = new InputMap();
    String sname = sDummyAction;
    for (int i = skeys.length - 1; i >= 0; --i) {
      imapDummy.put(skeys[i], sname);
    }
    InputMap imap = jcompo.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    while (null != imap) {
      InputMap imap3 = imap.getParent();
      if (null != imap3 && !(imap3 instanceof UIResource)) {
        imap = imap3;
        continue;
      }
      imap.setParent(imapDummy);
      if (null != imap3) {
        imapDummy.setParent(imap3);
      }
      break;
    }
    jcompo.getActionMap().put(sname, dummyAction);
  }

  // ----- [ Body ] -----
  public V2CInputMap(String sname) {
    super();
    sName = sname;
    // sname must be non-null; only the exact name "Global" marks the map as global.
    bGlobal = sname.equals("Global");
  }

  String getName() {
    return sName;
  }

  boolean isGlobal() {
    return bGlobal;
  }

  public String toString() {
    // Returns the label assigned by restoreInputMap, or null before that.
    return sLabel;
  }

  //
  // -*-*-*-*-*-*-*-*-*-*-* [ Private ] -*-*-*-*-*-*-*-*-*-*-*
  //

  // < String          , V2CInputMap> HashMap
  private static final HashMap hmInputMaps =
    new HashMap();

  /**
   * Parallel to slInputMapName; slots stay null until restoreInputMap fills them.
   */
  static V2CInputMap[] vimlInputMaps =
    new V2CInputMap[slInputMapName.length];

  /**
   * Global bindings for actions outside the main window's action set, rebuilt by checkGlobal and
   * linked under the content pane.
   */
  static InputMap imGlobalOther =
    new InputMap();
  /**
   * Shared saver through which checkActions and applyChanges request a save.
   */
  static ClassStateSaver classStateSaver
    = new ClassStateSaver(60);

  String sName;
  /**
   * Display label taken from V2CJStr.slInputMapLabels at the same index as the name.
   */
  String sLabel;
  private boolean bGlobal;

}
