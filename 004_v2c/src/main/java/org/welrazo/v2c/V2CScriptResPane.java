/*
 * Exposes the multi-column thread display pane to scripts. Queries read the shared pane directly,
 * while changes such as selecting a column or refreshing NG display are wrapped in a
 * PrivilegedAction and passed to V2CScriptApp.performPrivilegedEDTAction. Column and thread
 * wrappers are built fresh on each call, and a thread wrapper is made only for tabs that hold a
 * V2CThreadPanel.
 */
package org.welrazo.v2c;

import java.security.PrivilegedAction;
import java.util.ArrayList;

/**
 * スクリプトに公開するスレ複数表示ペインを表すクラス
 */
public final class V2CScriptResPane
{
	/**
	 * Fetched once when the class loads and shared by every instance, so all calls act on the same
	 * display pane.
	 */
	private static final V2CThreadViewPane vThreadViewPane=V2CMain.getDisplayPane();

	/**
	 * 表示ペインの列数
	 */
	public int getColumnCount() { return vThreadViewPane.getChildPaneCount(); }

	/**
	 * 表示ペインの各列を表すオブジェクトの配列を返す
	 */
	public V2CScriptResPaneColumn[] getColumns()
	{
		int iLen=getColumnCount();
		V2CScriptResPaneColumn[] vScriptColumns=new V2CScriptResPaneColumn[iLen];
		// Each child pane is cast to V2CSingleThreadViewPane and wrapped in a new column object on
		// every call.
		for(int i=0;i<iLen;i++) vScriptColumns[i]=new V2CScriptResPaneColumn((V2CSingleThreadViewPane)vThreadViewPane.getChildPane(i));
		return vScriptColumns;
	}

	/**
	 * アクティブペインの列インデックス
	 */
	public int getSelectedColumnIndex() { return vThreadViewPane.getActiveSinglePaneIndex(); }

	/**
	 * アクティブペインを設定するメソッド
	 */
	public void setSelectedColumnIndex(final int i)
	{
		V2CScriptApp.performPrivilegedEDTAction(new PrivilegedAction()
		{
			public Object run()
			{
				vThreadViewPane.setActiveSinglePane(i,true);
				return null;
			}
		});
	}

	/**
	 * アクティブペインの V2CScriptResPaneColumn オブジェクト
	 */
	public V2CScriptResPaneColumn getSelectedColumn() { return new V2CScriptResPaneColumn((V2CSingleThreadViewPane)vThreadViewPane.getActiveSinglePane()); }

	/**
	 * スレッドタブの数
	 */
	public int getTabCount() { return vThreadViewPane.getPanelCount(); }

	/**
	 * スレッドタブの選択位置番号
	 */
	public int getSelectedIndex() { return vThreadViewPane.getSelectedIndex(); }

	/**
	 * 選択スレを表すオブジェクト
	 */
	public V2CScriptThread getSelectedThread() { return getThread(getSelectedIndex()); }

	/**
	 * 開いているスレを表すオブジェクトの配列を返す
	 */
	public V2CScriptThread[] getThreads()
	{
		// Tabs that are not thread panels, and threads for which createScriptThread returns null,
		// are skipped. The result can therefore be shorter than getTabCount(), and its indexes
		// need not match tab positions.
		ArrayList v=new ArrayList();
		int iLen=getTabCount();
		for(int i=0;i<iLen;i++)
		{
			V2CPanel vPanel=vThreadViewPane.getPanelAt(i);
			if(vPanel instanceof V2CThreadPanel)
			{
				V2CScriptThread vScriptThread=V2CScriptThread.createScriptThread((V2CThreadPanel)vPanel);
				if(vScriptThread!=null) v.add(vScriptThread);
			}
		}
		return (V2CScriptThread[])v.toArray(new V2CScriptThread[v.size()]);
	}

	/**
	 * 開いているスレのタブ位置を指定して V2CScriptThread を返す
	 */
	public V2CScriptThread getThread(int i)
	{
		V2CPanel vPanel=vThreadViewPane.getPanelAt(i);
		// Returns null when the tab at this position is not a thread panel.
		return vPanel instanceof V2CThreadPanel?V2CScriptThread.createScriptThread((V2CThreadPanel)vPanel):null;
	}

	/**
	 * すべての開いているスレの NG 表示更新
	 */
	public void checkNG() { checkNG(null); }

	/**
	 * 指定範囲内のすべての開いているスレの NG 表示更新
	 */
	public void checkNG(Object o)
	{
		// Declared final so the anonymous action below can capture it.
		final Object oTarget;

		// A board limits the refresh to that board's item and a thread limits it to its thread
		// item. Null refreshes every open thread. Any other type returns without doing anything.
		if(o instanceof V2CScriptBoard) oTarget=((V2CScriptBoard)o).getBoardItem();
		else if(o instanceof V2CScriptThread) oTarget=((V2CScriptThread)o).getThreadItem();
		else if(o==null) oTarget=null;
		else return;

		V2CScriptApp.performPrivilegedEDTAction(new PrivilegedAction()
		{
			public Object run()
			{
				V2CThreadPanel.checkNG(oTarget);
				return null;
			}
		});
	}
}
