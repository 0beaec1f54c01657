/*
 * Keeps named window-layout presets in a static map keyed by name, loaded from the "Main.ConfSet"
 * user property when the class initializes. add and remove change the map and rewrite the whole
 * property from every entry. Each preset converts to and from a packed value that stores each
 * field under a one-character key. The same keys are used in the constructor and in
 * createSaveValue, so the two must stay in step.
 */
package org.welrazo.v2c;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class V2CWindowConfig {

	private static final String sConfSetKey = "Main.ConfSet";

	/**
	 * Name-to-config map: adding a second config with an existing name replaces the earlier one.
	 */
	final static HashMap hmConfigs = new HashMap();
	final String sName;
	Rectangle rBounds;  // main window
	Rectangle rTreeBounds;
	int nState; // main window
	int[] nlDividerLocations;
	boolean bShowTreePane;
	boolean b2PaneMode;
	boolean bTablePaneShown;
	boolean bRightVerticalSplit;
	boolean bMainToolBar;
	boolean bStatusBar;
	boolean bTreeToolBar;
	boolean bTableToolBar;
	boolean bDisplayToolBar;
	boolean bTablePaneHSpan;
	boolean bTreePaneRight;
	boolean bTablePaneBottom;
	int[] ilThreadListColumns;
	
	static {
		restoreConfig();
	}
	
	/**
	 * Entries with a null or empty name are dropped, so every map key is a non-empty string.
	 */
	private static void restoreConfig() {
		V2CPackedPropValue[] vValues = V2CApp.getUserProperty()
				.getPackedValueArray(sConfSetKey);
		if (vValues == null) return;
		for (int i = 0; i < vValues.length; i++) {
			V2CWindowConfig vConf = new V2CWindowConfig(vValues[i]);
			String sName = vConf.sName;
			if (sName != null && sName.length() > 0) {
				hmConfigs.put(sName, vConf);
			}
		}
	}

	/**
	 * Array order follows HashMap iteration, so the saved order is not sorted.
	 */
	private static void saveConfig() {
		ArrayList list = new ArrayList();
		for (Iterator it = hmConfigs.values().iterator(); it.hasNext();) {
			V2CWindowConfig vConf = (V2CWindowConfig)it.next();
			list.add(vConf.createSaveValue());
		}
		V2CPackedPropValue[] vValues = (V2CPackedPropValue[]) list
				.toArray(new V2CPackedPropValue[list.size()]);
		V2CApp.getUserProperty().putPackedValueArray(sConfSetKey, vValues);
	}

	static boolean containsName(String sName) {
		return hmConfigs.containsKey(sName);
	}

	/**
	 * A config with a null or empty name is neither stored nor saved.
	 */
	static void add(V2CWindowConfig vConf) {
		String sName = vConf.sName;
		if (sName != null && sName.length() > 0) {
			hmConfigs.put(sName, vConf);
			saveConfig();
		}
	}

	/**
	 * Removal goes by name, so it removes whichever config holds that name, even if it is a
	 * different instance.
	 */
	static void remove(V2CWindowConfig vConf) {
		String sName = vConf.sName;
		if (sName != null && sName.length() > 0 && hmConfigs.containsKey(sName)) {
			hmConfigs.remove(sName);
			saveConfig();
		}
	}

	/**
	 * Sorts by String.compareTo, which is case-sensitive, so "B" comes before "a"; names are
	 * non-null because add and restoreConfig reject null.
	 */
	static V2CWindowConfig[] getConfigArray() {
		V2CWindowConfig[] vParray = (V2CWindowConfig[])
				hmConfigs.values().toArray(new V2CWindowConfig[hmConfigs.size()]);
		Arrays.sort(vParray, new Comparator() {
			public int compare(Object o1, Object o2) {
				String s1 = ((V2CWindowConfig)o1).sName;
				String s2 = ((V2CWindowConfig)o2).sName;
				return s1.compareTo(s2);
			}
		});
		return vParray;
	}

	/**
	 * A null packed value gives a config with a null name and default field values, which add
	 * would then reject. Divider and column arrays are read through getIntArrayUpTo with limits 10
	 * and 50.
	 */
	public V2CWindowConfig(V2CPackedPropValue vConf) {
		if (vConf == null) {
			sName = null;
			return;
		}
		sName = vConf.getString('N');
		rBounds = vConf.getRectangle('W');
		rTreeBounds = vConf.getRectangle('T');
		nState = vConf.getInt('S');
		nlDividerLocations = vConf.getIntArrayUpTo('D', 10);
		bShowTreePane = vConf.getBoolean('T');
		b2PaneMode = vConf.getBoolean('2');
		bTablePaneShown = vConf.getBoolean('L');
		bRightVerticalSplit = vConf.getBoolean('V');
		bMainToolBar = vConf.getBoolean('m');
		bStatusBar = vConf.getBoolean('s');
		bTreeToolBar = vConf.getBoolean('t');
		bTableToolBar = vConf.getBoolean('l');
		bDisplayToolBar = vConf.getBoolean('d');
		bTablePaneHSpan = vConf.getBoolean('H');
		bTreePaneRight = vConf.getBoolean('R');
		bTablePaneBottom = vConf.getBoolean('B');
		ilThreadListColumns = vConf.getIntArrayUpTo('C', 50);
	}

	public V2CWindowConfig(String sName_) {
		sName = V2CMiscUtil.replaceTab2SP(sName_);
	}

	/**
	 * Writes every field under the same key that the packed-value constructor reads back.
	 */
	V2CPackedPropValue createSaveValue() {
		V2CPackedPropValue vValue = new V2CPackedPropValue();
		vValue.setString('N', sName);
		vValue.setRectangle('W', rBounds);
		vValue.setRectangle('T', rTreeBounds);
		vValue.setInt('S', nState);
		vValue.setIntArray('D', nlDividerLocations);
		vValue.setBoolean('T', bShowTreePane);
		vValue.setBoolean('2', b2PaneMode);
		vValue.setBoolean('L', bTablePaneShown);
		vValue.setBoolean('V', bRightVerticalSplit);
		vValue.setBoolean('m', bMainToolBar);
		vValue.setBoolean('s', bStatusBar);
		vValue.setBoolean('t', bTreeToolBar);
		vValue.setBoolean('l', bTableToolBar);
		vValue.setBoolean('d', bDisplayToolBar);
		vValue.setBoolean('H', bTablePaneHSpan);
		vValue.setBoolean('R', bTreePaneRight);
		vValue.setBoolean('B', bTablePaneBottom);
		vValue.setIntArray('C', ilThreadListColumns);
		return vValue;
	}
	
	public String toString() {
		return sName;
	}
}
