/*
 * Wraps one thread item, and the response set loaded for it, as an object that scripts can query
 * and drive. The static factories build instances from an item, a panel, a parsed link, or a board
 * plus key, and return null when the inputs don't resolve. Getters answer from the item directly,
 * or from the response set, which loadThreadRes loads lazily inside doPrivileged and caches.
 * Changes to the visible panel are wrapped in PEDTAction and passed to
 * V2CScriptApp.performPrivilegedEDTAction. A null result means no panel is attached, and several
 * setters then fall back to changing the item itself. For check scripts, the begin, check and
 * release calls bracket the use of vScriptResCheckContext.
 */
package org.welrazo.v2c;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public final class V2CScriptThread	{
	/**
	 * Set only by createCheckScriptThread and cleared by releaseRCCAndSS; isChecking reads its
	 * presence as the check-mode flag.
	 */
	private V2CResCheckScript vResCheckScript;

	private final V2CThreadItem vThreadItem;
	/**
	 * May start null. loadThreadRes fills it once and importDat may set it, so later calls reuse
	 * the loaded set.
	 */
	private V2CThreadRes vThreadRes;
	/**
	 * Fixed at construction. When true, most getters return neutral values (0, null, false) and
	 * setters return early.
	 */
	private final boolean bNewThread;
	
	/**
	 * Stays 0 until beginCheck sets it to 1; endCheck sets it to 6.
	 */
	private int nCheckType;
	private V2CScriptResCheckContext vScriptResCheckContext;
	
	/**
	 * Declared volatile, so its writes are visible across threads, but nothing in this class reads
	 * or writes it.
	 */
	private volatile boolean bSleeping;

	private static final int ACTION_CLOSE = 1;
	private static final int ACTION_LOCK = 2;
	private static final int ACTION_UNLOCK = 3;
	private static final int ACTION_SETNEWMARK = 4;
	private static final int ACTION_RESETNEWMARK = 5;
	private static final int ACTION_SAVEVIEWPOS = 6;
	private static final int ACTION_GETVIEWPOS = 7;
	private static final int ACTION_SETVIEWPOS = 8;
	private static final int ACTION_COLUMNINDEX = 9;
	private static final int ACTION_MOVE = 10;
	private static final int ACTION_GETAUTORESLABEL = 11;
	private static final int ACTION_RESTORELABELS = 12;

	/**
	 * Carries one panel or item operation so it can run with privileges, either on the event
	 * thread through doPanelAction or directly through AccessController. The view-position and
	 * label actions use the outer vThreadItem and ignore vTargetPanel, so they are built with a
	 * null panel.
	 */
	private class PEDTAction implements PrivilegedAction	{
		final int iAction;
		final V2CThreadPanel vTargetPanel;
		int iResPaneComumn;
		int iTabIndex;
		
		/**
		 * The mark and view-save actions return Boolean.TRUE rather than null, so
		 * setNewMarkResIndex and clearNewMark can tell that the panel path ran. Null from
		 * doPanelAction means there was no attached panel.
		 */
		public Object run()	{
			V2CThreadViewPane viewPane = V2CMain.getDisplayPane();
			switch (iAction)	{
				case ACTION_CLOSE:
					viewPane.removePanel(vTargetPanel);
					return null;
				case ACTION_LOCK:
					viewPane.setTabLock(vTargetPanel, true);
					return null;
				case ACTION_UNLOCK:
					viewPane.setTabLock(vTargetPanel, false);
					return null;
				case ACTION_SETNEWMARK:
					vTargetPanel.setNewThreshold(iResPaneComumn);
					return Boolean.TRUE;
				case ACTION_RESETNEWMARK:
					vTargetPanel.resetNewThreshold();
					return Boolean.TRUE;
				case ACTION_SAVEVIEWPOS:
					vTargetPanel.saveViewPosition();
					return Boolean.TRUE;
				case ACTION_GETVIEWPOS:
					return vThreadItem.getViewPos();
				case ACTION_SETVIEWPOS:
					vThreadItem.setViewPos(iResPaneComumn, iTabIndex);
					return null;
				case ACTION_COLUMNINDEX:
					return new Integer(
							V2CMain.getDisplayPane().getColumnIndexOfPanel(vTargetPanel)
					);
				case ACTION_MOVE:
					V2CMain.getDisplayPane().movePanel(
							vTargetPanel, iResPaneComumn, iTabIndex
					);
					return null;
				case ACTION_GETAUTORESLABEL:
					return vThreadItem.getAutoPostResLabel();
				case ACTION_RESTORELABELS:
					return V2CResLabel.restoreLabels(vThreadItem);
			}
			return null;
		}

		PEDTAction(int action, V2CThreadPanel pane, int col, int idx)	{
			this.iAction = action;
			this.vTargetPanel = pane;
			this.iResPaneComumn = col;
			this.iTabIndex = idx;
		}
	}

	/**
	 * Returns null unless a check script with a defined check function exists and its context
	 * wants at least one check. On success the instance keeps the script, so isChecking becomes
	 * true until releaseRCCAndSS.
	 */
	static V2CScriptThread createCheckScriptThread(
			V2CThreadItem ti, V2CThreadRes tr
	)	{
		V2CResCheckScript rcs = V2CResCheckScript.getInstance();
		if (rcs==null || !rcs.checkFunctionDefined())	return null;

		// Returns null when ti or tr is null; the next line dereferences st without a null test,
		// so callers must pass both.
		V2CScriptThread st = createScriptThread(ti, tr);
		try	{
			// An interruption here is only printed, so execution continues into the context check
			// below.
			rcs.beginCheckThread(st);
		}	catch (InterruptedException ie)	{
			ie.printStackTrace();
		}
		// beginCheck must already have run on st during beginCheckThread, because its context is
		// read here.
		V2CScriptResCheckContext rcc = st.vScriptResCheckContext;
		if (!rcc.shouldCheckAny())	{
			try {
				// Balances beginCheckThread before giving up, so a check that wants nothing
				// doesn't stay open.
				rcs.endCheckThread(st);
			}	catch (InterruptedException ie)	{
				ie.printStackTrace();
			}
			return null;
		}
		st.vResCheckScript = rcs;
		return st;
	}
	
	/**
	 * Takes both the item and its response set from the panel; a null panel gives null.
	 */
	static V2CScriptThread createScriptThread(V2CAbstractThreadPanel tp)	{
		return (
			tp==null ? null :
				new V2CScriptThread(
					tp.getThreadItem(),
					tp.getThreadRes()
				)
		);
	}

	static V2CScriptThread createInstance(V2CThreadItem ti)	{
		// Builds an instance with no response set; loadThreadRes will load it on first use.
		return (ti==null ? null : new V2CScriptThread(ti, null));
	}

	static V2CScriptThread createScriptThread(V2CThreadItem ti, V2CThreadRes tr)	{
		return (ti==null || tr==null ? null : new V2CScriptThread(ti, tr));
	}
	
	/**
	 * Resolves a thread link string to an item and returns null if parsing fails or yields no
	 * item. Title and count hints only fill gaps.
	 */
	static V2CScriptThread createScriptThread(
			final String su, final String st, final int nr
	)	{
		return (V2CScriptThread)
			AccessController.doPrivileged(
			new PrivilegedAction()	{
				public Object run()	{
					V2CParseLinkResult plr = new V2CParseLinkResult(su);
					V2CThreadItem ti;
					if (
							plr.parse(false) && 
							(ti = plr.getThreadItem())!=null
					)	{
						// A non-empty title hint is applied only when the item has no title yet,
						// so a known title is never overwritten.
						if (st!=null && st.length()>0 && ti.getTitle()==null)	{
							ti.setTitle(st);
						}
						// Only raises the count. For example, nr 50 on an item showing 40 sets 50,
						// while nr 30 leaves 40.
						if (nr>0 && nr>ti.getNRes())	{
							ti.setNRes(nr);
						}
						// Loads the thread if needed; tr stays null when no panel results, and the
						// instance then loads lazily later.
						V2CThreadPanel tp = V2CThreadPanel.loadThreadIfNotLoaded(ti);
						V2CThreadRes tr = (tp==null ? null : tp.getThreadRes());
						return new V2CScriptThread(ti, tr);
					}
					return null;
				}
			})
		;
	}
	
	static V2CScriptThread createScriptThread(
			final V2CBoardItem bi, final String sk, final String sb,
			final String st, final int nr
	)	{
		if (bi==null || sk==null)	return null;

		return (V2CScriptThread)
			AccessController.doPrivileged(
			new PrivilegedAction()	{
				public Object run()	{
					// The returned hold object is released right after the lookup below, so the
					// key is held only during lookup and creation.
					Object subjectHold = bi.checkSubjectTxtLoaded();

					V2CThreadItem ti = bi.getThreadItemK(sk);
					// When the key is unknown and a name is given, a new item is created for that
					// key.
					if (ti==null && sb!=null)	{
						ti = V2CThreadItem.createThreadItemOfName(sk, bi, sb);
					}
					bi.releaseSubjectHoldKey(subjectHold);

					if (ti==null)	return null;

					if (st!=null && st.length()>0 && ti.getTitle()==null)	{
						ti.setTitle(st);
					}
					if (nr>0 && nr>ti.getNRes())	{
						ti.setNRes(nr);
					}
					V2CThreadPanel tp = V2CThreadPanel.loadThreadIfNotLoaded(ti);
					V2CThreadRes tr = (tp==null ? null : tp.getThreadRes());
					return new V2CScriptThread(ti, tr);
				}
			})
		;
	}
	
	V2CScriptThread(V2CThreadItem ti, V2CThreadRes tr)	{
		this.vThreadItem = ti;
		this.vThreadRes = tr;
		// Every check of bNewThread follows from this type test.
		this.bNewThread = (ti instanceof V2CNewThreadItem);
	}

	V2CResCheckScript getResCheckScript()	{
		return vResCheckScript;
	}

	/**
	 * Starts a check pass: sets the type to 1 and replaces any previous context with one built
	 * from the three flags.
	 */
	void beginCheck(
			boolean bRegular, boolean bDigestDerivatives, boolean bConprop
	)	{
		nCheckType = 1;
		vScriptResCheckContext = new V2CScriptResCheckContext(
				bRegular, bDigestDerivatives, bConprop
		);
	}
	
	void endCheck()	{
		nCheckType = 6;
	}

	public	int _getCheckType()	{
		return nCheckType;
	}

	public	V2CScriptResCheckContext _getResCheckContext()	{
		return vScriptResCheckContext;
	}

	void releaseRCCAndSS()	{
		vScriptResCheckContext = null;
		vResCheckScript = null;
	} 

	/**
	 * True only between a successful createCheckScriptThread and releaseRCCAndSS.
	 */
	boolean isChecking()	{
		if (vResCheckScript==null)	return false;
		return true;
	}
	
	V2CThreadItem getThreadItem()	{
		return vThreadItem;
	}
	
	V2CThreadRes getThreadRes()	{
		return vThreadRes;
	}

	public V2CScriptBBS getBbs()	{
		return new V2CScriptBBS(vThreadItem.getBBS());
	}

	boolean isNewThread()	{
		return bNewThread;
	}

	public boolean isLocal()	{
		return vThreadItem.isLocalThread();
	}

	public String getTitle()	{
		return vThreadItem.getTitle();
	}

	public String getTabTitle()	{
		return vThreadItem.getTabTitle();
	}

	/**
	 * Throws on null or empty text. Otherwise it renames only the first panel in the display pane
	 * that shows this exact item and sits in a column, then notifies that column's tabbed pane to
	 * redraw. With no such panel, nothing changes.
	 */
	public void setTabTitle(String st)	{
		if (st==null || st.length()==0)	{
			throw new IllegalArgumentException(
				"タブタイトルに空の文字列は設定できません。"
			);
		}
		V2CThreadViewPane tvp = V2CMain.getDisplayPane();
		for (int i=0; i<tvp.getPanelCount(); ++i)	{
			V2CPanel p = tvp.getPanelAt(i);
			if (!(p instanceof V2CThreadPanel))	continue;
			V2CThreadItem ti = ((V2CThreadPanel)p).getThreadItem();
			if (ti!=vThreadItem)	continue;
			int ci = tvp.getColumnIndexOfPanel(p);
			if (ci==-1)	continue;
			ti.setTabTitle(st);
			V2CSingleTabbedPane stp = tvp.getSinglePaneAt(ci);
			stp.titleChanged(p);
			break;
		}
	}
	
	/**
	 * Uses the cached set or the attached panel's set, but never loads and never caches, unlike
	 * loadThreadRes.
	 */
	private V2CThreadRes getAttachedThreadRes()	{
		V2CThreadRes tr = vThreadRes;
		if (tr!=null)	return tr;

		V2CThreadPanel tp = getAttachedPanel();
		return (tp==null ? null : tp.getThreadRes());
	}
	
	/**
	 * A new-thread item never loads, so it gets null. A null load result is stored too, so the
	 * next call will try again.
	 */
	private V2CThreadRes loadThreadRes()	{
		V2CThreadRes tr = vThreadRes;
		if (tr!=null)	return tr;
		if (!bNewThread)	{
			tr = (V2CThreadRes)
				AccessController.doPrivileged(
				new PrivilegedAction()	{
					public Object run()	{
						V2CThreadPanel tp = 
								V2CThreadPanel.loadThreadIfNotLoaded(vThreadItem);
						return (tp==null ? null : tp.getThreadRes());
					}
				})
			;
			vThreadRes = tr;
		}
		return tr;
	}

	/**
	 * Loads the response set on demand; null when it can't be loaded.
	 */
	public V2CScriptRes getRes(int i)	{
		final V2CThreadRes tr = loadThreadRes();
		return (
			tr==null ? null :
				V2CScriptRes.createScriptRes(tr.getResItem(i), this)
		);
	}

	public V2CScriptBoard getBoard()	{
		return new V2CScriptBoard(vThreadItem.getBoardItem());
	}

	public URL getUrl()	{
		return getURL();
	}
	
	public URL getURL()	{
		try	{
			return new URL(vThreadItem.getFormalURLString());
		}	catch (MalformedURLException mue)	{
			return null;
		}
	}

	public String getKey()	{
		return (bNewThread ? null : vThreadItem.getThreadKey());
	}

	public File getLocalFile()	{
		return (bNewThread ? null : vThreadItem.getLocalFile());
	}

	public File getStyleDir()	{
		return V2CThreadStyle.getStyleFolder(vThreadItem);
	}

	public File getStyleFile()	{
		return V2CThreadStyle.getStyleFile(vThreadItem);
	}

	/**
	 * A new thread reports one response, its own first post.
	 */
	public int getResCount()	{
		return (bNewThread ? 1 : vThreadItem.getNRes());
	}

	public int getLocalResCount()	{
		return (bNewThread ? 0 : vThreadItem.getNResGet());
	}

	public int getNewResCount()	{
		if (bNewThread)	return 0;
		V2CThreadRes tr = loadThreadRes();
		return tr==null ? 0 : tr.getNumNewRes();
	}
	
	/**
	 * Local count minus the mark index, floored at 0. For example, 100 local with the mark at 90
	 * gives 10, and the mark at 120 gives 0.
	 */
	public int getNewMarkResCount()	{
		int nrc = getLocalResCount();
		if (nrc<=0)	return 0;
		return Math.max(nrc - getNewMarkResIndex(), 0);
	}

	/**
	 * Prefers the attached response set's mark. Otherwise it uses the item threshold, where a
	 * negative value means the mark sits after all local responses.
	 */
	public int getNewMarkResIndex()	{
		if (bNewThread)	return 0;
		V2CThreadRes tr = getAttachedThreadRes();
		if (tr!=null)	{
			return tr.getNewMarkPos();
		}
		int idx = vThreadItem.getNewThreshold();
		return (idx<0 ? getLocalResCount() : idx);
	}

	public void setNewMarkResIndex(int idx)	{
		if (bNewThread)	{
			System.out.println("bNewThread");
			return;
		}
		// Without an attached panel, the threshold goes straight into the item and the status
		// refresh is queued.
		if (doPanelAction(ACTION_SETNEWMARK, idx, 0)==null)	{
			V2CThreadItem ti = vThreadItem;
			ti.setNewThreshold(idx);
			ti.updateLocalThreadStatusLater();
			ti.threadStatusChanged();
		}
	}

	/**
	 * Saves the panel's position first (if attached) so the item holds the current value, then
	 * reads the stored pair. When both entries are positive the first is lowered by one; for
	 * example, [5, 3] gives 4 and [5, 0] gives 5.
	 */
	public int getViewResIndex()	{
		if (bNewThread)	return 0;
		doPanelAction(ACTION_SAVEVIEWPOS);
		int[] ai = (int[])AccessController.doPrivileged(
			new PEDTAction(ACTION_GETVIEWPOS, null, 0, 0)
		);
		if (ai==null)	return 0;
		int res = ai[0];
		if (res>0 && ai[1]>0)	res--;
		return res;
	}

	public void setViewResIndex(int idx)	{
		if (bNewThread)	{
			System.out.println("bNewThread");
			return;
		}
		// An attached panel is scrolled later. Otherwise the index is stored in the item for the
		// next time it is shown.
		V2CThreadPanel tp = getAttachedPanel();
		if (tp!=null)	{
			tp.goToResNumberLater(idx, 0);
		}	else	{
			AccessController.doPrivileged(
					new PEDTAction(ACTION_SETVIEWPOS,  null, idx, 0)
			);
		}
	}

	public V2CScriptResLabel getPostResLabel()	{
		V2CResLabel l = (V2CResLabel)
			AccessController.doPrivileged(
					new PEDTAction(ACTION_GETAUTORESLABEL, null, 0, 0)
			);
		return (l==null ? null : V2CScriptResLabel.get(l));
	}

	/**
	 * Returns every index whose restored label is the same object as the automatic post label,
	 * compared by identity. The array is empty when there is no such label or nothing was
	 * restored.
	 */
	public int[] getPostResIndex()	{
		ArrayList<Integer> alResIdx = new ArrayList<Integer>();
		
		V2CResLabel l = (V2CResLabel)
			AccessController.doPrivileged(
					new PEDTAction(ACTION_GETAUTORESLABEL, null, 0, 0)
			);
		if (l!=null)	{
			V2CResLabel[] ala = (V2CResLabel[])
				AccessController.doPrivileged(
						new PEDTAction(ACTION_RESTORELABELS, null, 0, 0)
				);
			if (ala!=null)	{
				for (int n=0, nn=ala.length; n<nn; ++n)	{
					if (ala[n]==l)	{
						alResIdx.add(new Integer(n));
					}
				}
			}
			
		}

		int n = alResIdx.size();
		int[] fromArray = new int[n];
		// Copies the list backwards into the int array; the order of the result still matches the
		// list.
		for (--n; n>=0; --n)	{
			fromArray[n] = ((Integer)alResIdx.get(n)).intValue();
		}

		return fromArray;
	}

	/**
	 * Returns false for new threads or when no post label is set. With a loaded set, the label
	 * goes through the script response (false if idx has none); otherwise it is written to the
	 * item's label store.
	 */
	public boolean setPostResIndex(int idx)	{
		if (bNewThread)	return false;
		V2CScriptResLabel sl = getPostResLabel();
		if (sl==null)	{
			return false;
		}
		V2CThreadRes tr = getAttachedThreadRes();
		if (tr!=null)	{
			V2CScriptRes sr = getRes(idx);
			if (sr==null)	return false;
			sr.setResLabel(sl);
		}	else	{
			V2CResLabel.setResLabel(
					idx, sl.getResLabel(), null, vThreadItem, true
			);
		}
		return true;
	}

	public float getSpeed()	{
		// Scales the item speed by 86400, the number of seconds in a day; for example, 0.001
		// becomes 86.4.
		return (bNewThread ? 0.0f : 86400.0f * vThreadItem.getSpeed());
	}

	public boolean getLive()	{
		// New threads and items whose isTwitter is true always count as live.
		return (
			(bNewThread || vThreadItem.isTwitter()) ? true : vThreadItem.isActiveScr()
		);
	}

	public boolean getUnread()	{
		return (bNewThread ? false : vThreadItem.getUnread());
	}

	/**
	 * Only resets the item threshold and queues a status refresh; no panel is touched.
	 */
	public void resetUnread()	{
		if (bNewThread)	return;
		V2CThreadItem ti = vThreadItem;
		ti.resetNewThreshold();
		ti.updateLocalThreadStatusLater();
	}

	/**
	 * Uses the panel reset when a panel is attached, and falls back to resetting the item
	 * otherwise.
	 */
	public void clearNewMark()	{
		if (bNewThread)	return;
		if (doPanelAction(ACTION_RESETNEWMARK)==null)	{
			resetUnread();
		}
	}
	
	/**
	 * Defaults are: load responses, take focus, allow conprop, and no request object.
	 */
	public void open()	{
		open(true, true, false, null);
	}

	public void open(boolean bLoadTheadRes)	{
		open(bLoadTheadRes, true, false, null);
	}

	public void open(boolean bLoadTheadRes, boolean bSetFocus)	{
		open(bLoadTheadRes, bSetFocus, false, null);
	}

	public void open(boolean bLoadTheadRes, boolean bSetFocus, boolean bPreventConprop)	{
		open(bLoadTheadRes, bSetFocus, bPreventConprop, null);
	}

	public void open(
		boolean bLoadTheadRes, boolean bSetFocus, boolean bPreventConprop,
		V2CThreadOpenRequest openRequest
	)	{
		if (bNewThread)	return;
		V2CScriptApp.open(
				vThreadItem, bLoadTheadRes, bSetFocus, bPreventConprop, openRequest
		);
	}

	public boolean update()	{
		return update(false);
	}

	public boolean updateAndWait()	{
		return update(true);
	}

	/**
	 * The non-waiting form returns what V2CScriptApp.open reports. The waiting form refuses on the
	 * event thread, since it blocks. After an unsuccessful attempt it restores the saved
	 * last-update time. If an update was already running, it waits for it; otherwise it retries up
	 * to two more times, stopping early if a wait is interrupted.
	 */
	private boolean update(boolean bWaitUpdate)	{
		if (bNewThread || !V2CThreadList.checkRoundCount())	{
			return false;
		}
		V2CThreadItem ti = vThreadItem;
		if (!bWaitUpdate)	{
			return V2CScriptApp.open(ti, true, true, false, -1);
		}
		if (SwingUtilities.isEventDispatchThread())	{
			return false;
		}
		Long longObj = V2CScriptApp.getLastThreadUpdateTime(ti);
		V2CThreadOpenRequest openRequest = doUpdateAndWait();
		if (openRequest==null)	{
			return false;
		}
		if (openRequest.getSetUpdSucc())	{
			return true;
		}
		// Puts back the time recorded before the attempt, so an update that didn't succeed leaves
		// the time as it was.
		V2CScriptApp.setLastThreadUpdateTime(ti, longObj);
		V2CThreadPanel tp = V2CThreadPanel.getAttachedPanel(vThreadItem);
		if (tp==null)	{
			return true;
		}
		final Object updLockObj = tp.getUpdLockObj();
		if (openRequest.getWasUpdating())	{
			waitUpdateFinish(tp, updLockObj);
			return true;
		}
		for (int i=0; i<2; ++i)	{
			if (!waitUpdateFinish(tp, updLockObj))	{
				return true;
			}
			longObj = V2CScriptApp.getLastThreadUpdateTime(ti);
			openRequest = doUpdateAndWait();
			if (openRequest==null)	{
				return false;
			}
			if (openRequest.getSetUpdSucc())	{
				return true;
			}
			V2CScriptApp.setLastThreadUpdateTime(ti, longObj);
			if (openRequest.getWasUpdating())	{
				waitUpdateFinish(tp, updLockObj);
				return true;
			}
		}
		return true;
	}

	/**
	 * Waits on the panel's lock object until isUpdating is false, so it depends on the panel
	 * notifying that object. Returns false only if interrupted.
	 */
	private static boolean waitUpdateFinish(V2CThreadPanel tp, Object updLockObj)	{
		synchronized (updLockObj)	{
			while (tp.isUpdating())	{
				try {
					updLockObj.wait();
				}	catch (InterruptedException ie)	{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The request serves as its own wait object. Its monitor is held from the open call until wait
	 * releases it, so a notifier that synchronizes on the request cannot signal too early. An
	 * interrupt is ignored, and the request is returned as it stands.
	 */
	private V2CThreadOpenRequest doUpdateAndWait()	{
		final V2CThreadOpenRequest openRequest = new V2CThreadOpenRequest();
		openRequest.setWaitObject(openRequest);
		openRequest.setOpenLater(true);
		synchronized (openRequest)	{
			if (
					!V2CScriptApp.open(vThreadItem, true, true, false, openRequest)
			)	return null;
			try {
				openRequest.wait();
			}	catch (InterruptedException ie)	{
			}
			return openRequest;
		}
	}
	
	/**
	 * Both write-panel methods load the response set first and differ only in the boolean they
	 * pass on.
	 */
	public V2CScriptWritePanel openWritePanel()	{
		V2CThreadRes tr = loadThreadRes();
		if (tr==null)	{
			return null;
		}
		return V2CScriptWritePanel.createScriptWritePanel(tr.vtpThreadPanel, true);
	}

	public V2CScriptWritePanel mayOpenWritePanel()	{
		V2CThreadRes tr = loadThreadRes();
		if (tr==null)	{
			return null;
		}
		return V2CScriptWritePanel.createScriptWritePanel(tr.vtpThreadPanel, false);
	}

	V2CThreadPanel getOpenPanel()	{
		return V2CThreadPanel.getOpenPanel(vThreadItem);
	}
	
	private V2CThreadPanel getAttachedPanel()	{
		return V2CThreadPanel.getAttachedPanel(vThreadItem);
	}
	
	private Object doPanelAction(int iAction)	{
		return doPanelAction(iAction, 0, 0);
	}
	
	/**
	 * Looks up the attached panel afresh on each call and returns null without one, so every
	 * action on an absent panel does nothing.
	 */
	private Object doPanelAction(int iAction, int col, int idx)	{
		V2CThreadPanel tp = getAttachedPanel();
		return (
				tp!=null ?
					V2CScriptApp.performPrivilegedEDTAction(
							new PEDTAction(iAction, tp, col, idx)
					)
				:
					null
		);
	}
	
	public int getColumnIndex()	{
		Object o = doPanelAction(ACTION_COLUMNINDEX);
		// Gives -1 when no panel is attached or the result isn't an Integer.
		return (o instanceof Integer ? ((Integer)o).intValue() : -1);
	}

	public void movePanelTo(int destCol, int destIdx)	{
		doPanelAction(ACTION_MOVE, destCol, destIdx);
	}

	public void close()	{
		doPanelAction(ACTION_CLOSE);
	}
	
	public boolean getLock()	{
		// Reads the lock state directly from the panel, not through the event-thread action.
		V2CThreadPanel tp = getAttachedPanel();
		return (tp==null ? false : tp.isLocked());
	}
	
	public void setLock(boolean bLock)	{
		doPanelAction(bLock ? ACTION_LOCK : ACTION_UNLOCK);
	}
	
	public boolean importDatFile(String sDatFile)	{
		return importDatFile(sDatFile, null, true);
	}

	public boolean importDatFile(String sDatFile, String st)	{
		return importDatFile(sDatFile, st, true);
	}

	/**
	 * New threads return false before the name is checked; an empty name throws.
	 */
	public boolean importDatFile(String sDatFile, String st, boolean bLoadTheadRes)	{
		if (bNewThread)	return false;
		if (sDatFile==null || sDatFile.length()==0)	{
			throw new IllegalArgumentException("インポートするdatファイル名が空です。");
		}
		return importDat(new File(sDatFile), null, st, bLoadTheadRes);
	}

	public boolean importDatBytes(byte[] datBytes)	{
		return importDat(null, datBytes, null, true);
	}

	public boolean importDatBytes(byte[] datBytes, String st)	{
		return importDat(null, datBytes, st, true);
	}

	public boolean importDatBytes(byte[] datBytes, String st, boolean bLoadTheadRes)	{
		return importDat(null, datBytes, st, bLoadTheadRes);
	}

	private boolean importDat(
			final File datFile, final byte[] datBytes,
			final String st, final boolean bLoadTheadRes
	)	{
		// Needs a file, or a non-empty byte array; otherwise it throws. Returns whether the item
		// has any local responses after the copy.
		if (bNewThread)	return false;
		if (datFile==null && (datBytes==null || datBytes.length==0))	{
			throw new IllegalArgumentException("インポートするdatが空です。");
		}

		// The caller's write permission on the data folder is checked before the privileged block,
		// so the elevated copy only runs for callers allowed to write there.
		SecurityManager sm = System.getSecurityManager();
		if (sm!=null)	{
			String localV2CDirName = V2CLocalFileHandler.getV2CDir().getPath();
			sm.checkWrite(localV2CDirName);
		}
		
		Boolean importResult = (Boolean)
			AccessController.doPrivileged(
			new PrivilegedAction()	{
				public Object run()	{
					final File f;
					final boolean bFromFile = (datFile!=null);
					if (bFromFile)	{
						f = datFile;
					}	else	{
						// Bytes are written to a temp file so both input forms share one copy
						// routine. The finally block deletes that file even if the copy throws,
						// but leaves a caller's own file alone.
						f = V2CLocalFileHandler.getTempFile();
						V2CLocalFileHandler.saveToFile(f, datBytes);
					}
			
					V2CThreadItem ti = vThreadItem;
					try {
						String sk = ti.getThreadKey();
						V2CThreadItem.copyDatFile(
								ti, f, sk, sk, st, ti.getBoardItem(), null, bLoadTheadRes
						);
					}	finally	{
						if (!bFromFile)	{
							if (f.exists())	f.delete();
						}
					}
					
					boolean bAltered = (ti.getNResGet() > 0);
	
					V2CThreadPanel tp = V2CThreadPanel.getOpenPanel(ti);
					if (tp!=null)	{
						tp.setTabText();
					}
					// Loads and caches the response set only when the copy produced responses,
					// loading was requested, and none is cached yet.
					if (bAltered && bLoadTheadRes && vThreadRes==null)	{
						tp = V2CThreadPanel.loadThreadIfNotLoaded(ti);
						if (tp!=null)	{
							vThreadRes = tp.getThreadRes();
						}
					}
					return Boolean.valueOf(bAltered);
				}
			})
		;
		return (importResult==null ? false : importResult.booleanValue());
	}

	/**
	 * Does nothing when either side is a new thread or src is null. The permission check runs
	 * before the privileged copy of properties from src's item.
	 */
	public void importPropertyFrom(final V2CScriptThread src)	{
		if (
				isNewThread() || src==null
				|| src.isNewThread()
		)	return;
		SecurityManager sm = System.getSecurityManager();
		if (sm!=null)	{
			sm.checkPermission(
					new V2CRuntimePermission("changeProperty")
			);
		}
		AccessController.doPrivileged(
			new PrivilegedAction()	{
				public Object run()	{
					vThreadItem.importThreadPropertyFrom(src.vThreadItem);
					return null;
				}
			}
		);
	}
}
