/*
 * Holds display data for the user who retweeted an item: IDs, names, the profile image URL, plus a
 * cached V2CLink and user property. getUserProperty looks up the property only when
 * V2CTwitterUserProperty's add counter has changed since the last attempt. When the object is
 * constructed with the custom-color flag, the counter stays at -1 and the lookup never runs.
 */
package org.welrazo.v2c;

public class V2CRetweetInfo {

	long iRetweetedID;
	long iRetweetUserID;
	String sRetweetUserName;
	String sRetweetName;
	String sRetweetProfileImageURL;
	V2CLink vRetweetProfileImageLink;
	int nLastRetweetProfileImageLinkCheckTime;
	short nLastUsrPropAddCount;
	V2CTwitterUserProperty vTwitterUserProperty;
	
	public V2CRetweetInfo(boolean bUseCustomUserPropColor) {
		if (bUseCustomUserPropColor)
			nLastUsrPropAddCount = -1;
	}

	V2CTwitterUserProperty getUserProperty() {
		V2CTwitterUserProperty prop = vTwitterUserProperty;
		if (prop != null)
			return prop;
		short c = V2CTwitterUserProperty.nAddCount;
		if (nLastUsrPropAddCount == c)
			return null;
		if (nLastUsrPropAddCount == -1)
			return null;
		nLastUsrPropAddCount = c;
		prop = V2CTwitterUserProperty.get(iRetweetUserID);
		if (prop != null)
			vTwitterUserProperty = prop;
		return prop;
	}

	V2CLink getRetweetLink(int nCurrentTime) {
		// Reloads the link from history only if links changed since the last check, then records
		// this time.
		if (V2CLink.changedSince(nLastRetweetProfileImageLinkCheckTime)) {
			vRetweetProfileImageLink = V2CLink.getFromHistory(sRetweetProfileImageURL);
			nLastRetweetProfileImageLinkCheckTime = nCurrentTime;
		}
		return vRetweetProfileImageLink;
	}

	public V2CLink getRetweetLink(boolean bForceUpdate) {
		if (bForceUpdate)
			vRetweetProfileImageLink = V2CLink.getFromHistory(sRetweetProfileImageURL);
		return vRetweetProfileImageLink;
	}

	V2CLink getRetweetLinkOrCreate(boolean bForceUpdate) {
		// Creates a link only when none is cached and a URL is set.
		if (vRetweetProfileImageLink == null && sRetweetProfileImageURL != null) {
			vRetweetProfileImageLink = V2CLink.getLinkOrCreate(sRetweetProfileImageURL, bForceUpdate);
		}
		return vRetweetProfileImageLink;
	}

	V2CImageSet getRetweetImage() {
		// Uses the cached link as it is, without checking history.
		return V2CTweetItem.getImage(vRetweetProfileImageLink, getUserProperty());
	}

	V2CImageSet getRetweetImage(int nCurrentTime) {
		return V2CTweetItem.getImage(getRetweetLink(nCurrentTime), getUserProperty());
	}

}
