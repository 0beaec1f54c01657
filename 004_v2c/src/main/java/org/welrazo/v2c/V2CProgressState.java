/*
 * Records a task's progress (an in-progress flag, min/max/value and an indeterminate flag)
 * together with whatever can be stopped: the worker thread that registered itself through
 * setThread, or a web browser panel. stop interrupts or stops both and forgets them, and
 * stopAndWait also waits up to one second for the thread. setInProgress always resets to
 * indeterminate mode.
 */
package org.welrazo.v2c;

/**
 * 進捗状況オブジェクト
 */
public class V2CProgressState {
	private boolean bInProgress;
	private Thread thThread;
	private V2CWebBrowserPanel vWebBrowserPanel;

	private boolean bIndetMode;
	int nMin, nMax, nValue;

	public void setInProgress( boolean bInProgress ) {
		this.bInProgress = bInProgress;
		bIndetMode = true;
	}

	boolean isInProgress() { return bInProgress; }
	boolean isIndetMode() { return bIndetMode; }

	void setBounds( int nMin, int nMax ) {
		// Indeterminate only when the max is below the min: setBounds(0,-1) is indeterminate,
		// while setBounds(0,0) is not.
		bIndetMode = nMax < nMin;
		this.nMin = nMin; this.nMax = nMax;
	}

	void setValue( int nValue ) {
		this.nValue = nValue;
	}

	void addValue( int nAdd ) {
		nValue += nAdd;
	}

	boolean isStoppable() {
		return thThread != null || vWebBrowserPanel != null;
	}

	void stop() {
		if ( thThread != null ) {
			thThread.interrupt();
			thThread = null;
		}
		if ( vWebBrowserPanel != null ) {
			vWebBrowserPanel.stop();
			vWebBrowserPanel = null;
		}
	}

	// スレッドが完了しないようなら1秒で返す
	void stopAndWait() {
		// Copies the field first so it can be cleared before interrupting and joining.
		Thread t = thThread;
		if ( t != null ) {
			thThread = null;
			t.interrupt();
			try { t.join( 1000 ); }
			catch ( InterruptedException e ) {}
		}
	}

	// 進捗とスレッドの関連付け
	void setThread() { thThread = Thread.currentThread(); }
	void clearThread() { thThread = null; }
	// WebBrowser Only
	public void setWebBrowserPanel( V2CWebBrowserPanel vWebBrowserPanel ) { this.vWebBrowserPanel = vWebBrowserPanel; }
	public void clearWebBrowserPanel() { vWebBrowserPanel = null; }
}
