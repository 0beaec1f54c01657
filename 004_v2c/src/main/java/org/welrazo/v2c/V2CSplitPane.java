/*
 * Non-focusable split pane that holds a requested divider distance from the left edge, or from the
 * right edge when resize weight is 0.5 or more, and re-applies it after each layout until it
 * holds.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;

import javax.swing.JSplitPane;

public class V2CSplitPane extends JSplitPane {

	public V2CSplitPane() {
		super();
		setFocusable(false);
	}

	public V2CSplitPane(int nOrientation) {
		super(nOrientation);
		setFocusable(false);
	}

	boolean requestDividerLocation(int nDivider){

		nDividerLocationRequest = nDivider;

		boolean bReq;
		int nDividerLocation;
		int nWidth = getWidth();

		if(getResizeWeight() < 0.5){
			nDividerLocation = nDivider;
			bReq = true;
		} else {
			// Width 800, divider size 5 and request 200 give 595; an unsized pane gives no
			// positive value, so only invalidate runs.
			nDividerLocation = nWidth - getDividerSize() - nDivider;
			bReq = (nDividerLocation > 0);
		}

		if(bReq)
			setDividerLocation(nDividerLocation);
		else
			invalidate();

		return(bReq);
	}

	public void doLayout(){

		super.doLayout();

		int nDivider = nDividerLocationRequest;

		if(nDivider > 0){

			int nDividerLocation = getDividerLocation();
			int nWidth = getWidth();
			int nRequest;

			if(getResizeWeight() < 0.5){
				nRequest = nDivider;
				if(nDivider >= nWidth)
					return;
			} else {
				nRequest = nWidth - getDividerSize() - nDivider;
				if(nRequest <= 0)
					return;
			}

			if(nDividerLocation != nRequest)
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						int nDividerLocation;
						if(getResizeWeight() < 0.5){
							nDividerLocation = nDivider;
						} else {
							nDividerLocation = getWidth() - getDividerSize() - nDivider;
						}
						setDividerLocation(nDividerLocation);
					}
				});
			else
				nDividerLocationRequest = -1;
		}
	}

	int nDividerLocationRequest;
}
