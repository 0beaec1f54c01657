/*
 * Script view of a single column in the display pane, wrapping one V2CSingleThreadViewPane. Its
 * tab queries mirror those of V2CScriptResPane but cover only this column. Changing the selection
 * runs through V2CScriptApp.performPrivilegedEDTAction. The openThread overloads fill in defaults
 * (active true, force reload true, force pointer false), build a V2CThreadOpenRequest carrying
 * this column's index, and hand it to V2CScriptThread.open.
 */
package org.welrazo.v2c;

import java.security.PrivilegedAction;
import java.util.ArrayList;

/**
 * スクリプトに公開するスレ複数表示ペインの列を表すクラス
 */
public final class V2CScriptResPaneColumn
{
	/**
	 * 表示列内のタブ数
	 */
	public int getTabCount() { return vSingleThreadViewPane.getPanelCount(); }

	/**
	 * 表示列内のタブの選択位置番号を設定
	 */
	public void setSelectedIndex(final int i)
	{
		V2CScriptApp.performPrivilegedEDTAction(new PrivilegedAction()
		{
			public Object run()
			{
				vSingleThreadViewPane.setSelectedIndex(i);
				return null;
			}
		});
	}

	/**
	 * 表示列内でのタブの選択位置番号
	 */
	public int getSelectedIndex() { return vSingleThreadViewPane.getSelectedIndex(); }

	/**
	 * 表示列内でその対象が開かれているか調べる
	 */
	public boolean contains(Object o)
	{
		// Anything other than a V2CScriptThread, including null, is reported as not contained.
		if(!(o instanceof V2CScriptThread)) return false;
		V2CThreadItem vThreadItem=((V2CScriptThread)o).getThreadItem();
		// The scan order does not matter, because the first match returns true.
		for(int i=getTabCount()-1;i>=0;i--)
		{
			V2CPanel vTmpPanel=vSingleThreadViewPane.getPanelAt(i);
			// Compares thread items by identity, so a match must be the same V2CThreadItem object.
			if(vTmpPanel instanceof V2CThreadPanel && ((V2CThreadPanel)vTmpPanel).getThreadItem()==vThreadItem) return true;
		}
		return false;
	}

	/**
	 * 表示列内の選択スレを表すオブジェクト
	 */
	public V2CScriptThread getSelectedThread() { return getThread(getSelectedIndex()); }

	/**
	 * 表示列内の開いているスレを表すオブジェクトの配列を返す
	 */
	public V2CScriptThread[] getThreads()
	{
		// Uses the same filtering as V2CScriptResPane.getThreads, so the array may be shorter than
		// the tab count.
		ArrayList v=new ArrayList();
		int iLen=getTabCount();
		for(int i=0;i<iLen;i++)
		{
			V2CPanel vPanel=vSingleThreadViewPane.getPanelAt(i);
			if(vPanel instanceof V2CThreadPanel)
			{
				V2CScriptThread vScriptThread=V2CScriptThread.createScriptThread((V2CThreadPanel)vPanel);
				if(vScriptThread!=null) v.add(vScriptThread);
			}
		}
		return (V2CScriptThread[])v.toArray(new V2CScriptThread[v.size()]);
	}

	/**
	 * 表示列内の開いているスレのタブ位置を指定して V2CScriptThread を返す
	 */
	public V2CScriptThread getThread(int i)
	{
		V2CPanel vPanel=vSingleThreadViewPane.getPanelAt(i);
		// Returns null when the tab is not a thread panel.
		return vPanel instanceof V2CThreadPanel?V2CScriptThread.createScriptThread((V2CThreadPanel)vPanel):null;
	}

	/**
	 * この列でスレを開く
	 */
	public void openThread(V2CScriptThread vScriptThread) { openThread(vScriptThread,true,true,false); }

	/**
	 * この列でスレを開く
	 */
	public void openThread(V2CScriptThread vScriptThread,boolean bActive) { openThread(vScriptThread,bActive,true,false); }

	/**
	 * この列でスレを開く
	 */
	public void openThread(V2CScriptThread vScriptThread,boolean bActive,boolean bForceReload) { openThread(vScriptThread,bActive,bForceReload,false); }

	/**
	 * この列でスレを開く
	 */
	public void openThread(V2CScriptThread vScriptThread,boolean bActive,boolean bForceReload,boolean bForcePointer)
	{
		// A null thread is silently ignored.
		if(vScriptThread==null) return;
		V2CThreadOpenRequest vThreadOpenRequest=new V2CThreadOpenRequest();
		// Puts this column's pane index on the request so the thread opens in this column and not
		// in the active one.
		vThreadOpenRequest.setPaneIndex2(vSingleThreadViewPane.getIndex());
		vScriptThread.open(bActive,bForceReload,bForcePointer,vThreadOpenRequest);
	}

	/**
	 * Package-private, so scripts obtain columns only through V2CScriptResPane.
	 */
	V2CScriptResPaneColumn(V2CSingleThreadViewPane vSingleThreadViewPane) { this.vSingleThreadViewPane=vSingleThreadViewPane; }

	private final V2CSingleThreadViewPane vSingleThreadViewPane;
}
