/*
 * Defines the tabbed pane that holds thread-list panels by filling in V2CTabbedPane's hooks. Each
 * single pane is a V2CSingleThreadListPane, and the hooks supply fixed tab color types, a popup
 * name, restore-key strings and a minimum size. A static flag records whether a custom icon named
 * "ResetDisplay" has been seen; once it is set, setResetDisplayButton stops passing calls to the
 * superclass.
 */
package org.welrazo.v2c;

import java.awt.Dimension;

public class V2CThreadListPane
extends		V2CTabbedPane
{
	static final String sResetDisplay = "ResetDisplay";
	static boolean bResetDisplayCustomIcon = false;

	static final V2CPaneTabStateSaver vPaneTabStateSaver =
			new V2CPaneTabStateSaver(false);

	static void setResetDisplayButton(boolean b)
	{
		if ( !bResetDisplayCustomIcon )
			V2CTabbedPane.setResetDisplayButton( sResetDisplay, b );
	}

	/**
	 * Only an exact match on sResetDisplay sets the flag, and nothing here clears it again.
	 */
	static void checkSpecialIcon(String nane)
	{
	        if (bResetDisplayCustomIcon)
	                return;
	
	        if (nane.equals(sResetDisplay))
	                bResetDisplayCustomIcon = true;
	}

	public V2CThreadListPane(String sPaneNumber)
	{
		super(sPaneNumber, "\u30b9\u30ec\u4e00\u89a7");
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(100,50);
	}

	V2CSingleTabbedPane createSingleTabbedPane(
			V2CPackedPropValue v,
			String sPaneNumber)
	{
		return new V2CSingleThreadListPane(v, sPaneNumber, this);
	}

	/**
	 * The cast relies on the active single pane being one made by createSingleTabbedPane.
	 */
	void restoreLastClosedThreadList()
	{
		((V2CSingleThreadListPane) getActiveSinglePane())
			.restoreLastClosedThreadList();
	}

	int[] getTabColorTypes()
	{
		return new int[]
		{
			0,
			1,
			4
		};
	}

	String getRestoreTabByWheelClickName()
	{
		return "\u30b9\u30ec\u4e00\u89a7";
	}

	String getRestoreOpenTabsKey()
	{
		return "TablePane.RestoreOpenTabs";
	}

	String getPopupName(V2CPanel p) {
	return ( ( p instanceof V2CBoardList ) ?
		 "BoardListTab" : "TabbedPane");
	}

	//
	// イメージキャッシュ・スレ一覧パネルでのみ意味を持つ
	//
	boolean imageThumbnailUpdated(V2CImageSet v)
	{
		V2CPanel p = getSelectedPanel();

		return ( p instanceof V2CImageCacheList ) ?
			((V2CImageCacheList) p).imageThumbnailUpdated(v)
			:
			false;
	}
}
