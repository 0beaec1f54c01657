/*
 * Holds the user's key bindings as named input maps, loads them from inputmap.txt and writes them
 * back, and wires them into Swing components. restoreInputMap builds hmInputMaps and
 * vimlInputMaps, sets action accelerators from the Global map and links imGlobalOther into the
 * main window's content pane; the other methods read those maps. setKeyBind and setActionMap
 * splice a shared map into a component's input map chain and a V2CActionMap into its action map
 * chain, so bindings resolve to named actions. Changes request a deferred save through
 * classStateSaver, which ends in saveInputMap.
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
import javax.swing.KeyStroke;
import javax.swing.plaf.UIResource;

public class V2CInputMap
	extends InputMap
	implements V2CInputMapConstants {
	
	private static final String sSaveFile = "inputmap.txt";
	
	/**
	 * Holds every map by name, including maps read from the file under names not in
	 * slInputMapName; those are never put in vimlInputMaps and so are never saved.
	 */
	private static final HashMap hmInputMaps = new HashMap();
	static V2CInputMap[] vimlInputMaps = new V2CInputMap[slInputMapName.length];
	/**
	 * Holds the Global bindings that the main window does not handle itself; checkGlobal rebuilds
	 * it.
	 */
	static InputMap imGlobalOther = new InputMap();
	static ClassStateSaver classStateSaver = new ClassStateSaver(60);
	
	String sName;
	String sLabel;
	private boolean bGlobal;
	
	static V2CInputMap getInputMap(String sName) {
		return (V2CInputMap) hmInputMaps.get(sName);
	}
	
	/**
	 * A Map line starts a new map, and each later key and action line, split by V2CMiscUtil.split
	 * into exactly two fields, adds a binding to that map. If the file cannot be read, only a
	 * message is logged and the maps stay unset.
	 */
	static void restoreInputMap() {
		BufferedReader br = V2CLocalFileHandler.getUserSaveFileReader(sSaveFile);
		if (br == null) {
			System.out.println("cannot read inputmap.txt !");
			return;
		}
		
		final HashMap hm = hmInputMaps;
		try {
			V2CInputMap im = null;
			boolean bTop = true;
			String sLine;
			while ((sLine = br.readLine()) != null) {
				int iLen = sLine.length();
				if (bTop) {
					bTop = false;
					// skip byte order mark
					if (iLen > 0 && sLine.charAt(0) == '\uFEFF') {
						if (iLen == 1) {
							continue;
						}
						sLine = sLine.substring(1);
						iLen--;
					}
				}
				if (iLen <= 0 || sLine.charAt(0) == '#') {
					continue;
				}
				String[] sllSplited = V2CMiscUtil.split(sLine);
				if (sllSplited.length != 2) {
					continue;
				}
				if (sllSplited[0].equals("Map")) { // map title line
					im = new V2CInputMap(sllSplited[1]);
					hm.put(sllSplited[1], im);
					continue;
				}
				if (im == null) { // skip if not map title line yet
					continue;
				}
				String sKeyCmd = sllSplited[0];
				// Bindings are adjusted to the platform's modifier: on a Macintosh the first ctrl
				// becomes meta, elsewhere the first meta becomes ctrl, so ctrl C reads as meta C
				// on a Macintosh.
				if (V2CApp.isMacintosh()) { // fix modifier
					sKeyCmd = V2CMiscUtil.replaceFirst(sKeyCmd, "ctrl", "meta");
				} else {
					sKeyCmd = V2CMiscUtil.replaceFirst(sKeyCmd, "meta", "ctrl");
				}
				// getKeyStroke returns null for a spec it cannot parse, and such lines are
				// dropped.
				KeyStroke ks = KeyStroke.getKeyStroke(sKeyCmd);
				if (ks != null) {
					im.put(ks, sllSplited[1]);
				}
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			V2CLocalFileHandler.closeReader(br);
		}

		// Every map in slInputMapName ends up present even if the file lacked it. Only a newly
		// created BoardTreeMiniSearch map gets defaults: ENTER for FindNext and shift ENTER for
		// FindPrevious.
		for (int i = 0; i < vimlInputMaps.length; i++) {
			final String sMapName = slInputMapName[i];
			V2CInputMap im = (V2CInputMap) hm.get(sMapName);
			if (im == null) {
				im = new V2CInputMap(sMapName);
				hm.put(sMapName, im);
				if (sMapName.equals("BoardTreeMiniSearch")) {
					im.put(KeyStroke.getKeyStroke("ENTER"), "FindNext");
					im.put(KeyStroke.getKeyStroke("shift ENTER"), "FindPrevious");
				}
			}
			vimlInputMaps[i] = im;
			// Labels come from V2CJStr by the same index, and toString shows them.
			im.sLabel = V2CJStr.slInputMapLabels[i];
		}
		
		setAccelerator();
		// imGlobalOther is passed as the map itself, so where it is linked rather than copied,
		// later refills by checkGlobal reach the content pane without binding again.
		setKeyBind((JComponent) V2CMain.v2cMain.getContentPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null, imGlobalOther);
	}
	
	static V2CInputMap getGlobalMap() {
		return getInputMap("Global");
	}
	
	/**
	 * Keeps only Global bindings whose action V2CAction knows and which are not in the main
	 * window's action set.
	 */
	static void checkGlobal() {
		imGlobalOther.clear(); // clear before anything
		final InputMap im = getGlobalMap();
		if (im == null) {
			return;
		}
		final KeyStroke[] ksl = im.keys();
		if (ksl == null) {
			return;
		}
		final HashSet hsGlobalAction = V2CMain.v2cMain.createActionSet();
		
		for (int i = 0; i < ksl.length; i++) {
			final KeyStroke ks = ksl[i];
			final String sActionName = (String) im.get(ks);
			final V2CAbstractAction a = V2CAction.getAction(sActionName);
			if (a != null) { // treat only if the action is known
				if (hsGlobalAction.contains(a)) {
					continue; // this action is already handled by the main window
				}
				imGlobalOther.put(ks, sActionName);
			}
		}
	}
	
	/**
	 * Removes from every listed map each binding whose action key V2CActionMap cannot resolve, and
	 * requests a save only if something was removed.
	 */
	static void checkActions() {
		boolean bChanged = false;
		final V2CInputMap[] iml = vimlInputMaps;
		for (int j = 0; j < iml.length; j++) {
			V2CInputMap im = iml[j];
			
			final KeyStroke[] ksl = im.keys();
			if (ksl == null) {
				continue;
			}
			for (int i = 0; i < ksl.length; i++) {
				final KeyStroke ks = ksl[i];
				final Object oActionKey = im.get(ks);
				final Action a = V2CActionMap.getAction(oActionKey);
				if (a == null) {
					// drop bindings to unknown actions
					bChanged = true;
					im.remove(ks);
				}
			}
		}
		
		if (bChanged) {
			classStateSaver.requestSave();
		}
	}
	
	/**
	 * Writes each listed map as a Map line, one modifiers, key and action line per binding, and
	 * then a blank line. The output goes through V2CSaveFile's temporary file, which
	 * replaceTmpFile then handles.
	 */
	static void saveInputMap() {
		final V2CSaveFile v2csf = new V2CSaveFile(sSaveFile);
		final BufferedWriter bw = v2csf.getWriter();
		if (bw == null) {
			return;
		}
		
		try {
			for (int i = 0; i < slInputMapName.length; i++) {
				bw.write("Map,");
				bw.write(slInputMapName[i]);
				bw.newLine();
				V2CInputMap im = vimlInputMaps[i];
				// A missing map, or one without keys, still gets its Map line and blank line, so
				// the file names every listed map.
				if (im == null) {
					bw.newLine();
					continue;
				}
				final KeyStroke[] ksl = im.keys();
				if (ksl == null) {
					bw.newLine();
					continue;
				}
				for (int j = 0; j < ksl.length; j++) {
					final KeyStroke ks = ksl[j];
					if (ks == null) {
						continue;
					}
					final String sActionName = (String) im.get(ks);
					if (sActionName == null || sActionName.length() == 0) {
						continue;
					}
					// A binding whose key has no text is skipped, because it could not be read
					// back.
					String sKey = getKeyText(ks.getKeyCode());
					if (sKey == null || sKey.length() == 0) {
						continue;
					}
					
					int iModifier = ks.getModifiers();

					// Modifiers are written in KeyStroke.getKeyStroke syntax, each followed by a
					// space, before the key name.
					if ((iModifier & KeyEvent.SHIFT_DOWN_MASK) != 0) {
						bw.write("shift ");
					}
					if ((iModifier & KeyEvent.CTRL_DOWN_MASK) != 0) {
						bw.write("ctrl ");
					}
					if ((iModifier & KeyEvent.ALT_DOWN_MASK) != 0) {
						bw.write("alt ");
					}
					if ((iModifier & KeyEvent.META_DOWN_MASK) != 0) {
						bw.write("meta ");
					}
					
					// Spaces become underscores and the name is upper-cased to match VK names, so
					// Open Bracket is written as OPEN_BRACKET.
					if (sKey.indexOf(' ') >= 0) {
						sKey = sKey.replaceAll(" ", "_");
					}
					bw.write(sKey.toUpperCase());
					bw.write(',');

					bw.write(sActionName);
					bw.newLine();
				}
				bw.newLine();
			}

			// setOK is reached only when every write succeeded; an IOException skips it, and
			// replaceTmpFile runs in both cases.
			v2csf.setOK();
		} catch (IOException e) { // do nothing and go ahead
		} finally {
			V2CLocalFileHandler.closeWriter(bw);
		}
		v2csf.replaceTmpFile();
	}

	/**
	 * Turns a key code into the name used in the save file. KeyEvent's text is adjusted on a
	 * Macintosh, then punctuation, keypad and Backspace texts are mapped to names that become VK
	 * names after saveInputMap upper-cases them. Returns null when there is no text.
	 */
	static String getKeyText(int iKeyCode) {
		String sKey = KeyEvent.getKeyText(iKeyCode);
		if (sKey == null || sKey.length() == 0) {
			return null;
		}
		
		// On a Macintosh, texts with either of two keypad prefixes are rewritten to start with
		// NumPad, and other texts are replaced by an exact match in V2CJStr.sllMacKeyText.
		if (V2CApp.isMacintosh()) {
			if (sKey.startsWith("数字キー")) {
				sKey = "NumPad" + sKey.substring(4);
			} else if (sKey.length() > 0 && sKey.charAt(0) == '\u2328') {
				sKey = "NumPad" + sKey.substring(1);
			} else {
				final String[][] sllMacKeyText = V2CJStr.sllMacKeyText;
				for (int i = 0; i < sllMacKeyText.length; i++) {
					if (sKey.equals(sllMacKeyText[i][0])) {
						sKey = sllMacKeyText[i][1];
						break;
					}
				}
			}
		}
		
		// Single punctuation characters map to key names, and shifted and unshifted bracket
		// characters give the same bracket key.
		if (sKey.length() == 1) {
			switch (sKey.charAt(0)) {
			case ',': return "Comma";
			case '.': return "Period";
			case '/': return "Slash";
			case ';': return "Semicolon";
			case '=': return "Equals";
			case '[': case '{': return "Open Bracket";
			case '\\': return "Back Slash";
			case ']': case '}': return "Close Bracket";
			case '_': return "Underscore";
			}
		} else if (sKey.startsWith("NumPad")) {
			// An eight-character NumPad text has its operator or digit at index 7. NumPad-+ gives
			// Add, and NumPad-5 gives NumPad5, which is saved as NUMPAD5; NumPad texts of any
			// other length pass through unchanged.
			if (sKey.length() == 8) {
				switch (sKey.charAt(7)) {
				case '+': return "Add";
				case '*': return "Multiply";
				case '-': return "Subtract";
				case '/': return "Divide";
				case '.': return "Decimal";
				default: return "NumPad" + sKey.substring(7);
				}
			}
		} else if (sKey.equals("Backspace")) {
			sKey = "Back Space";
		}
		
		return sKey;
	}
	
	/**
	 * Makes each Global binding the accelerator of its known action; when one action has several
	 * keys, the last key in keys() order wins.
	 */
	static void setAccelerator() {
		final InputMap im = getGlobalMap(); // V2C-Global
		if (im == null) {
			return;
		}
		final KeyStroke[] ksl = im.keys();
		if (ksl == null) {
			return;
		}
		for (int i = 0; i < ksl.length; i++) {
			final KeyStroke ks = ksl[i];
			final String sActionName = (String) im.get(ks);
			final V2CAbstractAction a = V2CAction.getAction(sActionName);
			if (a != null) {
				a.putValue(Action.ACCELERATOR_KEY, ks);
			}
		}
	}
	
	/**
	 * Walks up past action maps that are not UIResource and puts a new V2CActionMap just above the
	 * first UI-supplied parent, or at the top if there is none. Component maps are still searched
	 * first, and the UI defaults stay reachable behind the new map.
	 */
	static void setActionMap(JComponent jc) {
		ActionMap am = jc.getActionMap();
		while (am != null) {
			ActionMap amParent = am.getParent(); // UI-ActionMap or null
			if (amParent != null && !(amParent instanceof UIResource)) {
				am = amParent;
				continue;
			}
			
			V2CActionMap v2cam = new V2CActionMap();
			am.setParent(v2cam);
			if (amParent != null) {
				v2cam.setParent(amParent); //NOTE: root parent
			}
			break;
		}
	}
	
	static void setKeyBind(JComponent jc, int iCondition, String sKeyBindName) {
		setKeyBind(jc, iCondition, sKeyBindName, null);
	}
	
	/**
	 * Makes the map named sKeyBindName, or imInsert when one is given, answer in the component's
	 * input map for iCondition, then adds a V2CActionMap so the bound names resolve. Does nothing
	 * when neither map exists.
	 */
	static void setKeyBind(JComponent jc, int iCondition, String sKeyBindName, InputMap imInsert) {
		final InputMap im = jc.getInputMap(iCondition); // UI-DefaultInputMap
		//NOTE: im would be ComponentInputMap or *_UIResource
		
		if (imInsert == null) {
			imInsert = getInputMap(sKeyBindName);
		}
		if (imInsert == null) {
			return;
		}
		
		// A ComponentInputMap accepts as its parent only a ComponentInputMap for the same
		// component, so the bindings are copied, and later changes to the shared map do not reach
		// this component.
		if (im instanceof ComponentInputMap) {
			// if ComponentInputMap then copy the bindings instead of linking
			KeyStroke[] ksl = imInsert.keys();
			if (ksl != null) {
				for (int i = 0; i < ksl.length; i++) {
					KeyStroke ks = ksl[i];
					im.put(ks, imInsert.get(ks));
				}
			}
		} else {
			// The shared map is spliced between the component's map and its old parent; the check
			// against imInsert keeps a repeated call from making the map its own parent.
			final InputMap imParent = im.getParent(); // DefaultInputMap or null
			im.setParent(imInsert);
			if (imParent != null && imParent != imInsert) {
				// re-link chain
				imInsert.setParent(imParent);
			}
		}
		
		// set V2CActionMap to support V2C action
		setActionMap(jc);
	}

	// switch the thread view bindings between ThreadView and TVSelText
	// depending on whether text is selected
	static void textSelected(V2CAbstractThreadPanel jcThreadView, boolean bSelected) {
		final InputMap im = jcThreadView.getInputMap(JComponent.WHEN_FOCUSED);
		final InputMap imParent = im.getParent();
		if (imParent instanceof V2CInputMap == false) {
			return;
		}
		final InputMap imGrandParent;
		final V2CInputMap imThreadView = vimlInputMaps[INDEX_THREADVIEW];
		final V2CInputMap imTVSelText = vimlInputMaps[INDEX_TVSELTEXT];
		// On selection with ThreadView directly above, TVSelText is inserted in between so its
		// bindings come first. On deselection with TVSelText above and ThreadView above that,
		// TVSelText is unlinked. Any other chain is left as it is.
		if (imParent == (bSelected ? imThreadView : imTVSelText)) {
			if (bSelected) {
				im.setParent(imTVSelText);
				imTVSelText.setParent(imParent);
			} else {
				imGrandParent = imParent.getParent();
				if (imGrandParent != imThreadView) {
					return;
				}
				im.setParent(imGrandParent);
			}
		}
	}

	/**
	 * Binds one key in the component's own maps and registers action a under sActionName at the
	 * same time.
	 */
	static void setSingleKeyBind(JComponent jc, int iCondition, int iKeyCode, int iModifier, String sActionName, Action a) {
		KeyStroke ks = KeyStroke.getKeyStroke(iKeyCode, iModifier);
		if (ks != null) {
			jc.getInputMap(iCondition).put(ks, sActionName);
			jc.getActionMap().put(sActionName, a);
		}
	}
	
	/**
	 * Copies only the Global keys bound to FindNext or FindPrevious into the component's ancestor
	 * map, and adds a V2CActionMap only if at least one key was copied.
	 */
	static void setFindKey(JComponent jc) {
		final InputMap im = jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		final V2CInputMap v2cgmap = getGlobalMap();
		final KeyStroke[] ksl = v2cgmap.keys();
		if (ksl == null) {
			return;
		}
		boolean bSet = false;
		for (int i = ksl.length - 1; i >= 0; i--) {
			final KeyStroke ks = ksl[i];
			final Object oActionName = v2cgmap.get(ks);
			if (V2CMiscUtil.isEqual(oActionName, "FindPrevious")) {
				im.put(ks, "FindPrevious");
				bSet = true;
			} else if (V2CMiscUtil.isEqual(oActionName, "FindNext")) {
				im.put(ks, "FindNext");
				bSet = true;
			}
		}
		if (bSet) {
			setActionMap(jc);
		}
	}
	
	/**
	 * Only after the dialog confirms: resets the numeric-key check so it is recomputed, rebuilds
	 * imGlobalOther and requests a save.
	 */
	static void showSettingPanel() {
		if (new V2CInputMapSP(vimlInputMaps).showDialog()) {
			bNumKeyPopupChecked = false;
			checkGlobal();
			classStateSaver.requestSave();
		}
	}
	
	static boolean isKeyBindDefined(String sKeyBindName, String sActionName) {
		InputMap im = getInputMap(sKeyBindName);
		if (im == null || im.size() == 0) {
			return false;
		}
		final KeyStroke[] ksl = im.keys();
		if (ksl == null) {
			return false;
		}
		for (int i = 0; i < ksl.length; i++) {
			Object o = im.get(ksl[i]);
			if (o instanceof String && o.equals(sActionName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the distinct key codes bound to sActionName, ignoring modifiers, or null if there
	 * are none; F and ctrl F both bound give a single code.
	 */
	static int[] getDefinedKeys(String sKeyBindName, String sActionName) {
		InputMap im = getInputMap(sKeyBindName);
		if (im == null || im.size() == 0) {
			return null;
		}
		final KeyStroke[] ksl = im.keys();
		if (ksl == null) {
			return null;
		}
		ArrayList al = new ArrayList();
		for (int i = 0; i < ksl.length; i++) {
			final KeyStroke ks = ksl[i];
			if (sActionName.equals(im.get(ks))) {
				final Integer iKeyCode = new Integer(ks.getKeyCode());
				if (al.contains(iKeyCode) == false) {
					al.add(iKeyCode);
				}
			}
		}
		final int iSize = al.size();
		if (iSize == 0) {
			return null;
		}
		final int[] iaResult = new int[iSize];
		for (int i = 0; i < iSize; i++) {
			iaResult[i] = ((Integer) al.get(i)).intValue();
		}
		return iaResult;
	}
	
	/**
	 * Cache for isNumKeyPopupPossible; showSettingPanel clears bNumKeyPopupChecked after the
	 * bindings change.
	 */
	static boolean bNumKeyPopupChecked;
	static boolean bNumKeyPopupPossible;
	
	/**
	 * True only when no unmodified digit or keypad digit is bound in Global or ThreadView; the
	 * answer is computed once and reused.
	 */
	static boolean isNumKeyPopupPossible() {
		if (bNumKeyPopupChecked) {
			return bNumKeyPopupPossible;
		}
		
		bNumKeyPopupChecked = true;
		
		final int[] iakey = {
			KeyEvent.VK_0, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4,
			KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9,
			KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4,
			KeyEvent.VK_NUMPAD5, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9 };
		
		final KeyStroke[] ksaKeyStrokes = new KeyStroke[iakey.length];
		for (int i = 0; i < ksaKeyStrokes.length; i++) {
			ksaKeyStrokes[i] = KeyStroke.getKeyStroke(iakey[i], 0);
		}

		// check global & threadview
		final V2CInputMap[] vimlCheckList = new V2CInputMap[] {
				getGlobalMap(),
				getInputMap("ThreadView") };
		
		boolean bPossible = true;
		check:
		for (int j = 0; j < vimlCheckList.length; j++) {
			V2CInputMap im = vimlCheckList[j];
			for (int i = 0; i < ksaKeyStrokes.length; i++) {
				if (im.get(ksaKeyStrokes[i]) != null) {
					bPossible = false;
					break check;
				}
			}
		}
		
		bNumKeyPopupPossible = bPossible;
		return bPossible;
	}
	
	private static final String sDummyAction = "v2cDummyAction";
	private static final Action dummyAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ae) {
		}
	};
	/**
	 * Built on first use and reused by every later call, while each call creates its own dummy
	 * InputMap.
	 */
	private static KeyStroke[] kslDummyKeyStrokes;
	/**
	 * Binds plain and shifted letter, digit and punctuation keys in the component's ancestor map
	 * to a no-op action, so these key presses find a binding in the component itself.
	 */
	static void interceptNormalKeyForTextComponent(JComponent jc) {
		KeyStroke[] ksa;
		if ((ksa = kslDummyKeyStrokes) == null) {
			final ArrayList al = new ArrayList();
			for (int i = KeyEvent.VK_0; i < KeyEvent.VK_Z; i++) {
				// Skips the codes between VK_9 and VK_A, which are not letter or digit keys.
				if (i <= KeyEvent.VK_9 || i >= KeyEvent.VK_A) {
					al.add(KeyStroke.getKeyStroke(i, 0));
					al.add(KeyStroke.getKeyStroke(i, KeyEvent.SHIFT_DOWN_MASK));
				}
			}
			final int[] kca = {
					KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_BACK_SLASH, KeyEvent.VK_CLOSE_BRACKET,
					KeyEvent.VK_COMMA, KeyEvent.VK_EQUALS, KeyEvent.VK_MINUS,
					KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_PERIOD, KeyEvent.VK_QUOTE,
					KeyEvent.VK_SEMICOLON, KeyEvent.VK_SLASH
			};
			for (int i = 0; i < kca.length; i++) {
				int kc = kca[i];
				al.add(KeyStroke.getKeyStroke(kc, 0));
				al.add(KeyStroke.getKeyStroke(kc, KeyEvent.SHIFT_DOWN_MASK));
			}
			ksa = (KeyStroke[]) al.toArray(new KeyStroke[al.size()]);
			kslDummyKeyStrokes = ksa;
		}
		InputMap imDummy = new InputMap();
		final String sAction = sDummyAction;
		for (int i = ksa.length - 1; i >= 0; i--) {
			imDummy.put(ksa[i], sAction);
		}
		
		// Uses the same splice as setActionMap: the dummy map goes just above the first
		// UI-resource parent, so non-UI maps already in the chain keep precedence.
		InputMap im = jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		while (im != null) {
			InputMap imParent = im.getParent();
			if (imParent != null && !(imParent instanceof UIResource)) {
				im = imParent;
				continue;
			}
			
			im.setParent(imDummy); // link chain
			if (imParent != null) {
				imDummy.setParent(imParent); // re-link chain
			}
			break;
		}
		
		// Registers the no-op action under the name that the dummy map uses.
		jc.getActionMap().put(sDummyAction, dummyAction);
	}
	
	public V2CInputMap(String sName) {
		this.sName = sName;
		this.bGlobal = sName.equals("Global");
	}
	
	String getName() {
		return sName;
	}
	
	boolean isGlobal() {
		return bGlobal;
	}
	
	/**
	 * Returns the label set by restoreInputMap, or null before then.
	 */
	public String toString() {
		return sLabel;
	}
	
	/**
	 * Connects the deferred save requested through classStateSaver to saveInputMap, with 60 passed
	 * as its delay.
	 */
	static class ClassStateSaver extends V2CClassStateSaver {
		ClassStateSaver(int iDelay) {
			super(iDelay);
		}
		public void doSaveState() {
			V2CInputMap.saveInputMap();
		}
	}
}
