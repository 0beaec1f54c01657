/*
 * Keeps one shared registry of Swing actions behind an ActionMap, in two static maps that every
 * instance sees: hmActions holds actions already built and hmActionsToLoad holds the parameters of
 * actions not yet built. A lookup through get or getAction builds a pending action on first use,
 * moves it into hmActions and applies the properties read from action.txt. restoreActionProperties
 * attaches those properties to either the live action or its pending parameters, so the names must
 * be registered first. createInputActions and createGestureActions build every pending action
 * flagged for their map kind, then group all actions by map bit and order each group by sequence
 * number.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ActionMap;

public class V2CActionMap
	extends ActionMap
	implements V2CInputMapConstants, V2CGestureMapConstants
{
	/**
	 * Built actions keyed by name; removeExtCommandActions and addActionsToLoad lock this map's
	 * own monitor while they walk it.
	 */
	static final HashMap hmActions = new HashMap(300);
	static void putAction(String sName, V2CAbstractAction vAction)
	{
		hmActions.put(sName, vAction);
	}

	/**
	 * Pending parameters keyed by action name; an entry leaves this map when its action is built.
	 */
	static final HashMap hmActionsToLoad = new HashMap(300);
	static void putActionsToLoad(String sName, int nSeqNo, boolean bInputMap, boolean bGestureMap)
	{
		hmActionsToLoad.put(sName, new ActionParms(sName, nSeqNo, bInputMap, bGestureMap));
	}
	/**
	 * Registers one pending sort action per row of column labels, named TLSort plus two digits: i
	 * = 3 gives TLSort03 and i = 12 gives TLSort12.
	 */
	static void putTLSortActions()
	{
		String[][] ar2D = V2CThreadList.slColumnLabel;
		char[] cArray = new char[10];
		"TLSort00".getChars(0, 8, cArray, 0);
		for (int i = 0, n = ar2D.length; i < n; ++i) {
			String[] ar1D = ar2D[i];
			// Below 10 the tens digit stays the '0' copied from "TLSort00".
			if (i >= 10) cArray[6] = (char)('0' + (i / 10));
			cArray[7] = (char)('0' + (i % 10));
			String sName = new String(cArray, 0, 8);
			// The row index becomes iTLSort, and the third element of the row becomes the label.
			hmActionsToLoad.put(sName, new ActionParms(sName, i, ar1D[2]));
		}
	}

	/**
	 * Drops each built V2CExtCommandAction, using the iterator's remove so the walk stays valid;
	 * pending entries are left alone.
	 */
	static void removeExtCommandActions()
	{
		synchronized (hmActions) {
			for (Iterator vIterator = hmActions.keySet().iterator(); vIterator.hasNext(); ) {
				if (hmActions.get(vIterator.next()) instanceof V2CExtCommandAction) vIterator.remove();
			}
		}
	}

	/**
	 * When bRemoveFromLoad is set, the pending entry is dropped before creation, so an action that
	 * fails to build returns null and is never retried or stored.
	 */
	private static Action loadAction(ActionParms vParms, boolean bRemoveFromLoad)
	{
		String sName = vParms.sName;
		if (bRemoveFromLoad) hmActionsToLoad.remove(sName);

		V2CAbstractAction vAction = vParms.createAction();
		if (vAction == null) return null;

		hmActions.put(sName, vAction);
		return vAction;
	}

	/**
	 * With bAll false, only entries flagged for the chosen map kind are built. Each visited entry
	 * is removed through the iterator even when creation failed; loadAction gets false so it does
	 * not change the map during the walk.
	 */
	private static void loadAllMapActions(boolean bAll, boolean bForInputMap)
	{
		ActionParms vParms;
		for (Iterator vIterator = hmActionsToLoad.keySet().iterator(); vIterator.hasNext(); ) {
			vParms = (ActionParms)hmActionsToLoad.get(vIterator.next());
			if (!bAll && ((bForInputMap) ? (!vParms.bInputMap) : (!vParms.bGestureMap))) continue;
			loadAction(vParms, false);

			vIterator.remove();
		}
	}

	/**
	 * getKeys still lists pending entries not flagged for this map, and getAction builds those
	 * too, so the result covers every known action sorted by name.
	 */
	private static V2CAbstractAction[] createActionArray(boolean bForInputMap)
	{
		loadAllMapActions(false, bForInputMap);

		Object[] oaKeys = getKeys();
		int n = oaKeys.length;

		Arrays.sort(oaKeys);

		V2CAbstractAction[] vaActions = new V2CAbstractAction[n];
		for (int i = 0; i < n; ++i) vaActions[i] = (V2CAbstractAction)getAction(oaKeys[i]);
		return vaActions;
	}

	static V2CAbstractAction[][] createInputActions()
	{
		ActionComparator vActionComparator = new ActionComparator();
		V2CAbstractAction[] vaActions = createActionArray(true);
		int nActionNo = vaActions.length;
		int nInputMapNo = V2CInputMapConstants.slInputMapName.length;
		V2CAbstractAction[][] vaaInputActions = new V2CAbstractAction[nInputMapNo][];
		V2CAbstractAction[] vaWork = new V2CAbstractAction[nActionNo];
		V2CAbstractAction[] vaNew;
		int nCount, nMask, j;
		for (int i = 0; i < nInputMapNo; ++i) {
			// For map i the mask is 1 << i; for example, i = 2 keeps actions whose nInputMapMask
			// has the bit of value 4 set. vaWork is reused for every map, and only its first
			// nCount slots are copied.
			for (nCount = 0, nMask = (1 << i), j = 0; j < nActionNo; ++j) {
				if ((vaActions[j].nInputMapMask & nMask) == 0) continue;
				vaWork[nCount++] = vaActions[j];
			}
			vaNew = new V2CAbstractAction[nCount];
			if (nCount > 0) System.arraycopy(vaWork, 0, vaNew, 0, nCount);
			Arrays.sort(vaNew, vActionComparator);
			vaaInputActions[i] = vaNew;
		}
		return vaaInputActions;
	}

	/**
	 * Same grouping as createInputActions, but driven by nGestureMapMask and the count of gesture
	 * map names.
	 */
	static V2CAbstractAction[][] createGestureActions()
	{
		ActionComparator vActionComparator = new ActionComparator();
		V2CAbstractAction[] vaActions = createActionArray(false);
		int nActionNo = vaActions.length;
		int nGestureMapNo = V2CGestureMapConstants.slGestureMapName.length;
		V2CAbstractAction[][] vaaGestureActions = new V2CAbstractAction[nGestureMapNo][];
		V2CAbstractAction[] vaWork = new V2CAbstractAction[nActionNo];
		V2CAbstractAction[] vaNew;
		int nCount, nMask, j;
		for (int i = 0; i < nGestureMapNo; ++i) {
			for (nCount = 0, nMask = (1 << i), j = 0; j < nActionNo; ++j) {
				if ((vaActions[j].nGestureMapMask & nMask) == 0) continue;
				vaWork[nCount++] = vaActions[j];
			}
			vaNew = new V2CAbstractAction[nCount];
			if (nCount > 0) System.arraycopy(vaWork, 0, vaNew, 0, nCount);
			Arrays.sort(vaNew, vActionComparator);
			vaaGestureActions[i] = vaNew;
		}
		return vaaGestureActions;
	}

	/**
	 * Checks the shared registry first, which builds a pending action if needed, and only then the
	 * parent chain.
	 */
	public Action get(Object oKey)
	{
		Action vAction = getAction(oKey);
		if (vAction != null) return vAction;

		ActionMap vParent = getParent();
		return (vParent != null) ? vParent.get(oKey) : null;
	}

	static Action getAction(Object oKey)
	{
		Action vAction = (Action)hmActions.get(oKey);
		if (vAction != null) return vAction;

		ActionParms vParms = (ActionParms)hmActionsToLoad.get(oKey);
		if (vParms == null) return null;
		return loadAction(vParms, true);
	}

	/**
	 * Unlike get, does not build pending entries from this registry, though the parent's get may
	 * still be called.
	 */
	Action getLoadedAction(Object oKey)
	{
		Action vAction = (Action)hmActions.get(oKey);
		if (vAction != null) return vAction;

		ActionMap vParent = getParent();
		return (vParent != null) ? vParent.get(oKey) : null;
	}

	public void remove(Object oKey)
	{
		hmActions.remove(oKey);
		hmActionsToLoad.remove(oKey);
	}

	public int size()
	{
		return hmActions.size() + hmActionsToLoad.size();
	}

	/**
	 * Parent keys come first, then built names, then pending names; duplicates are not removed.
	 */
	public Object[] allKeys()
	{
		Object[] oaKeys;
		ActionMap vParent = getParent();
		oaKeys = (vParent != null) ? vParent.allKeys() : new Object[0];
		return addActionsToLoad(addActionsToLoad(oaKeys, false), true);
	}

	public Object[] keys()
	{
		return getKeys();
	}
	private static Object[] getKeys()
	{
		return addActionsToLoad(addActionsToLoad(new Object[0], false), true);
	}

	/**
	 * bLoad selects the pending map, otherwise the built map. Keys are snapshotted under that
	 * map's lock and copied after it; an empty map returns the input array itself.
	 */
	private static Object[] addActionsToLoad(Object[] oaKeys, boolean bLoad)
	{
		HashMap hmNow = (bLoad) ? hmActionsToLoad : hmActions;
		Object[] oaLoad;
		synchronized (hmNow) {
			if (hmNow.size() == 0) return oaKeys;
			oaLoad = hmNow.keySet().toArray();
		}

		int nLoadNo = oaLoad.length;
		int nKeyNo = oaKeys.length;
		Object[] oaNew = new Object[nKeyNo + nLoadNo];
		if (nKeyNo > 0) System.arraycopy(oaKeys, 0, oaNew, 0, nKeyNo);
		System.arraycopy(oaLoad, 0, oaNew, nKeyNo, nLoadNo);
		return oaNew;
	}

	/**
	 * Each non-empty line that does not start with # is split, and its first field is the action
	 * name; the whole field array is handed on. A missing file or an IOException exits with status
	 * 1, and unknown names are only logged.
	 */
	static void restoreActionProperties()
	{
		String[] saProp;
		String sActionName;
		BufferedReader brConf = V2CLocalFileHandler.getConfigReader("action.txt");
		if (brConf == null) {
			System.out.println("cannot read action.txt !");
			V2CApp.immediateExit(1);
			return;
		}

		try {
			for (String sLine; (sLine = brConf.readLine()) != null; ) {
				if ((sLine.length() == 0) || (sLine.charAt(0) == '#')) continue;

				saProp = V2CMiscUtil.split(sLine);
				sActionName = saProp[0];
				V2CAbstractAction vAction = (V2CAbstractAction)hmActions.get(sActionName);
				if (vAction != null) {
					vAction.setActionProp(saProp);
					continue;
				}

				ActionParms vParms = (ActionParms)hmActionsToLoad.get(sActionName);
				if (vParms != null) {
					vParms.setProps(saProp);
					continue;
				}

				System.out.println("unknown action: " + sActionName);
			}
		} catch (IOException e) {
			System.out.println("IOException while reading action.txt !");
			e.printStackTrace();
			V2CApp.immediateExit(1);
		} finally {
			V2CLocalFileHandler.closeReader(brConf);
		}
	}

	private static class ActionComparator implements Comparator
	{
		public int compare(Object oA1, Object oA2)
		{
			// Ascending sequence number.
			return ((V2CAbstractAction)oA1).getSeqNo() - ((V2CAbstractAction)oA2).getSeqNo();
		}
	}

	/**
	 * Holds either sort-action parameters (iTLSort >= 0, on both maps, with a default label at
	 * index 4 of slProps) or reflective ones (iTLSort is -1 and slProps stays null until
	 * setProps).
	 */
	private static class ActionParms
	{
		final String sName;
		final int nSeqNo;
		final boolean bInputMap, bGestureMap;
		final int iTLSort;
		String[] slProps;

		ActionParms(String sName, int iTLSort, String sLabel)
		{
			this.sName = sName;
			nSeqNo = V2CAbstractAction.createSeqNo();
			bInputMap = bGestureMap = true;
			this.iTLSort = iTLSort;
			slProps = new String[] {null, null, null, null, sLabel + " でソート"};
		}

		ActionParms(String sName, int nSeqNo, boolean bInputMap, boolean bGestureMap)
		{
			this.sName = sName;
			this.nSeqNo = nSeqNo;
			this.bInputMap = bInputMap;
			this.bGestureMap = bGestureMap;
			this.iTLSort = -1;
		}

		void setProps(String[] sl) {slProps = sl;}

		/**
		 * A reflective entry builds the nested class of V2CAction that carries this name, through
		 * its no-argument constructor; any exception is printed and yields null. Properties from
		 * action.txt replace the default sort label array when they were set.
		 */
		V2CAbstractAction createAction()
		{
			V2CAbstractAction aAction;

			if (iTLSort >= 0) {
				aAction = V2CAction.createTLSortAction(iTLSort);
			} else {
				try {
				//V2CAction の内部クラスを名前から生成する
					aAction
					 = (V2CAbstractAction)Class.forName("org.welrazo.v2c.V2CAction$" + sName)
					   .getConstructor((Class[])null)
					   .newInstance((Object[])null);
				} catch (Exception e) {
					System.out.println(e.getClass() + ": " + e.getMessage());
					return null;
				}
			}

			aAction.setSeqNo(nSeqNo);

			String[] slProp = slProps;
			if (slProp != null) aAction.setActionProp(slProp);
			aAction.setName(sName);

			return aAction;
		}
	}
}
