/*
 * Holds a retweet's user, name and profile image details, and lazily caches two derived lookups:
 * the user property and the profile image link.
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
	String sRetweetTime;

	/**
	 * Passing true stores -1 as the last add count, which makes getUserProperty return null from
	 * then on without a lookup.
	 */
	public V2CRetweetInfo(boolean isNotRetweet) {
		super();
		if (isNotRetweet) {
			this.nLastUsrPropAddCount = -1;
		}
	}
	/**
	 * Returns the cached property if present. Otherwise it looks up by iRetweetUserID only when
	 * V2CTwitterUserProperty.nAddCount differs from the count seen at the last lookup, and it
	 * caches only a non-null result.
	 */
	V2CTwitterUserProperty getUserProperty() {
		V2CTwitterUserProperty v = vTwitterUserProperty;
		if (v != null) {
			return v;
		}
		if (nLastUsrPropAddCount == V2CTwitterUserProperty.nAddCount) {
			return null;
		}
		if (nLastUsrPropAddCount == -1) {
			return null;
		}
		nLastUsrPropAddCount = V2CTwitterUserProperty.nAddCount;
		v = V2CTwitterUserProperty.get(iRetweetUserID);
		if (v != null) {
			vTwitterUserProperty = v;
		}
		return v;
	}
	/**
	 * Re-reads the link from history only when V2CLink.changedSince returns true for the stored
	 * check time, then records processInitialCount as that time.
	 */
	V2CLink getRetweetLink(int processInitialCount) {
		if (V2CLink.changedSince(nLastRetweetProfileImageLinkCheckTime)) {
			vRetweetProfileImageLink = V2CLink.getFromHistory(this.sRetweetProfileImageURL);
			nLastRetweetProfileImageLinkCheckTime = processInitialCount;
		}
		return vRetweetProfileImageLink;
	}
	public V2CLink getRetweetLink(boolean isFirst) {
		if (isFirst) {
			vRetweetProfileImageLink = V2CLink.getFromHistory(sRetweetProfileImageURL);
		}
		return vRetweetProfileImageLink;
	}
	/**
	 * Creates a link only when none is cached and a URL exists; a cached link is never replaced
	 * here.
	 */
	V2CLink getRetweetLinkOrCreate(boolean bFirst) {
		if (vRetweetProfileImageLink == null && this.sRetweetProfileImageURL != null) {
			vRetweetProfileImageLink = V2CLink.getLinkOrCreate(sRetweetProfileImageURL, bFirst);
		}
		return vRetweetProfileImageLink;
	}
	V2CImageSet getRetweetImage() {
		return V2CTweetItem.getImage(vRetweetProfileImageLink, getUserProperty());
	}
	V2CImageSet getRetweetImage(int processInitialCount) {
		return V2CTweetItem.getImage(getRetweetLink(processInitialCount), getUserProperty());
	}

}
