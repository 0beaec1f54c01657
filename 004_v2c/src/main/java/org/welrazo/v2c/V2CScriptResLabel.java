/*
 * Gives scripts a wrapper around a response label used for filtering, keeping one wrapper per
 * label in a shared static map so that repeated lookups return the same instance. Lookups by name
 * and listings of all labels run inside a PrivilegedAction, so the label registry is reached with
 * this class's permissions. Every wrapper passes through get(V2CResLabel), which turns away null,
 * inactive and non-parent labels.
 */
package org.welrazo.v2c;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

/**
 * スクリプトに公開するレスラベル経由の絞込を表すクラス
 */
public final class V2CScriptResLabel
{
	/**
	 * Keyed by the underlying label; every read and write happens while synchronized on this map.
	 */
	private static final HashMap hmLabels=new HashMap();

	static V2CScriptResLabel get(V2CResLabel vResLabel)
	{
		// Any label that fails these checks gets no wrapper, so callers receive null.
		if(vResLabel==null || !vResLabel.isActive() || !vResLabel.isParent()) return null;

		// Holding the lock across the lookup and the put stops two threads from each creating a
		// wrapper for the same label.
		synchronized (hmLabels)
		{
			V2CScriptResLabel vScriptResLabel=(V2CScriptResLabel)hmLabels.get(vResLabel);
			if(vScriptResLabel==null)
			{
				vScriptResLabel=new V2CScriptResLabel(vResLabel);
				hmLabels.put(vResLabel,vScriptResLabel);
			}
			return vScriptResLabel;
		}
	}

	static V2CScriptResLabel[] getLabels()
	{
		V2CResLabel[] vResLabels=(V2CResLabel[])AccessController.doPrivileged(new ResLabelPrivilegedAction(null));
		int iLen=vResLabels.length;
		V2CScriptResLabel[] vScriptResLabels=new V2CScriptResLabel[iLen];
		// Labels rejected by get() leave null entries, so the array length always equals the
		// number of labels returned.
		for(int i=iLen-1;i>=0;i--) vScriptResLabels[i]=get(vResLabels[i]);
		return vScriptResLabels;
	}

	public static V2CScriptResLabel get(String sLabelName)
	{
		V2CResLabel vResLabel;
		// A null name, or a name that matches no label, yields null.
		if(sLabelName==null || (vResLabel=(V2CResLabel)AccessController.doPrivileged(new ResLabelPrivilegedAction(sLabelName)))==null) return null;
		return get(vResLabel);
	}

	private V2CScriptResLabel(V2CResLabel vResLabel)
	{
		this.vResLabel=vResLabel;
	}

	V2CResLabel getResLabel()
	{
		return vResLabel;
	}

	/**
	 * ラベル名称
	 */
	public String getName() { return vResLabel.getName(); }

	//以下内部用

	private final V2CResLabel vResLabel;

	private static class ResLabelPrivilegedAction implements PrivilegedAction
	{
		final String sName;

		ResLabelPrivilegedAction(String sName)
		{
			this.sName=sName;
		}

		public Object run()
		{
			// A null name asks for the full label list; a non-null name looks up that single
			// label.
			return sName!=null?V2CResLabel.get(sName):V2CResLabel.getLabels();
		}
	}
}
