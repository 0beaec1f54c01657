/*
 * Holds the six colors for framed response backgrounds: a frame, header-row and body trio for
 * ordinary responses and another for new ones. They are loaded from the user property store when
 * the class is first initialized. settingChanged copies edited colors from a V2CRectangleResBGSP
 * back into these fields and the store, then asks the thread view to redraw.
 */
package org.welrazo.v2c;

import java.awt.Color;

public class V2CRectBG {

	static final String sID = "Rectangle";

	/**
	 * Every key is sID plus "ResBG." plus a suffix, so all six colors share one prefix in the
	 * property store.
	 */
	static final String sKeyPrefix = sID + "ResBG.";
	static final String sFrameFGKey = sKeyPrefix + "FrameFG";
	static final String sHeaderBGKey = sKeyPrefix + "HeaderBG";
	static final String sMessageBGKey = sKeyPrefix + "MessageBG";
	static final String sFrameFGNewKey = sKeyPrefix + "FrameFGNew";
	static final String sHeaderBGNewKey = sKeyPrefix + "HeaderBGNew";
	static final String sMessageBGNewKey = sKeyPrefix + "MessageBGNew";

	/**
	 * Current colors. Only the static block and settingChanged assign them, and the settings panel
	 * reads them as its selectors' starting values.
	 */
	static Color cFrame;
	static Color cHeaderBG;
	static Color cMessageBG;
	static Color cFrameNew;
	static Color cHeaderBGNew;
	static Color cMessageBGNew;

	static {
		// Each getColor call falls back to the literal given when its key is absent.
		V2CProperty prop = V2CApp.getUserProperty();
		cFrame = prop.getColor(sFrameFGKey,          0xB8CFE5);
		cHeaderBG = prop.getColor(sHeaderBGKey,      0xDCE8F3);
		cMessageBG = prop.getColor(sMessageBGKey,    0xEEF4FA);
		cFrameNew = prop.getColor(sFrameFGNewKey,    0xB8CFE5);
		cHeaderBGNew = prop.getColor(sHeaderBGNewKey,0xDCE8E8);
		cMessageBGNew = prop.getColor(sMessageBGNewKey,0xEEF4E8);
		}

	/**
	 * Each of the six colors is compared with equals, and only a differing one is replaced and
	 * written back under its key. b records whether any changed, so unchanged settings cause no
	 * store write and no redraw.
	 */
	static void settingChanged(V2CRectangleResBGSP sp) {

		Color tmp;
		boolean b = false;

		V2CProperty prop = V2CMain.getUserProperty();

		tmp = sp.getFrameColor();
		if(! cFrame.equals(tmp)) {
			b = true;
			cFrame = tmp;
			prop.putColor(sFrameFGKey,cFrame);
			}

		tmp = sp.getHeaderBGColor();
		if(! cHeaderBG.equals(tmp)) {
			b = true;
			cHeaderBG = tmp;
			prop.putColor(sHeaderBGKey,cHeaderBG);
			}

		tmp = sp.getMessageBGColor();
		if(! cMessageBG.equals(tmp)) {
			b = true;
			cMessageBG = tmp;
			prop.putColor(sMessageBGKey,cMessageBG);
			}

		tmp = sp.getFrameNewColor();
		if(! cFrameNew.equals(tmp)) {
			b = true;
			cFrameNew = tmp;
			prop.putColor(sFrameFGNewKey,cFrameNew);
			}

		tmp = sp.getHeaderBGNewColor();
		if(! cHeaderBGNew.equals(tmp)) {
			b = true;
			cHeaderBGNew = tmp;
			prop.putColor(sHeaderBGNewKey,cHeaderBGNew);
			}

		tmp = sp.getMessageBGNewColor();
		if(! cMessageBGNew.equals(tmp)) {
			b = true;
			cMessageBGNew = tmp;
			prop.putColor(sMessageBGNewKey,cMessageBGNew);
			}

		// Called at most once per call however many colors changed, so the view is repainted a
		// single time.
		if(b) V2CThreadPanel.imageChanged();
		}

	}
