/*
 * Carries the frame a thread popup belongs to and a no-owner flag, each stored and returned
 * unchanged.
 */
package org.welrazo.v2c;

import javax.swing.JFrame;

public class V2CThreadPopupRequest {
	JFrame vOwnerFrame;

	void setOwnerFrame(JFrame vOwnerFrameParam) {
		this.vOwnerFrame = vOwnerFrameParam;
	}

	JFrame getOwnerFrame() {
		return this.vOwnerFrame;
	}

	boolean bNoOwner;

	void setNoOwner(boolean bNoOwner) {
		this.bNoOwner = bNoOwner;
	}

	boolean getNoOwner() {
		return this.bNoOwner;
	}
}
