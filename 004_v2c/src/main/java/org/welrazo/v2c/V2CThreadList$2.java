/*
 * Background refresh of a thread list: after calling psProgState.setThread(), it builds a
 * new-response list when mail checking is on, redisplays the list, and then either redisplays
 * again with bRounding set or sends mail about new responses, requesting focus only on the first
 * run.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

class V2CThreadList$2 extends Thread {

	private final boolean checkNewRes;
	private final boolean keepSelection;
	private final boolean rounding;
	private final boolean updating;
	private final V2CThreadList threadList ;

	V2CThreadList$2(V2CThreadList threadList,boolean checkNewRes, boolean keepSelection, boolean rounding, boolean updating) {
		this.threadList = threadList;
		this.checkNewRes = checkNewRes;
		this.keepSelection = keepSelection;
		this.rounding = rounding;
		this.updating = updating;
	}

	public void run() {
		threadList.psProgState.setThread();
		try {
			ArrayList mailBody=null;
			if (checkNewRes&&threadList.bMail) {
				mailBody=threadList.createNResList();
			}
			threadList.displayList(keepSelection);
			if (rounding) {
				if (!Thread.currentThread().isInterrupted()) {
					threadList.bRounding=true;
					threadList.displayList(keepSelection);
				}
			} else if (checkNewRes&&threadList.bMail) {
				threadList.checkNewResAndSendMail(mailBody);
			}
			if (!threadList.bAlreadyRequestedFocus) {
				threadList.bAlreadyRequestedFocus=true;
				V2CSwingUtil.armRequestFocus(threadList);
			}
		} finally {
			// The updating state is reset even if display throws, but then the memory gauge update
			// below is skipped.
			threadList.setUpdating(false,checkNewRes,updating);
		}
		V2CMemoryGauge.update();
	}
}
