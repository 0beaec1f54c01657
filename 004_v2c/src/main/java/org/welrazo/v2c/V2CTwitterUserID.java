/*
 * Identifies a Twitter user by numeric ID, with a screen name, an optional display name and a
 * check flag used by selection lists. equals and hashCode use only the ID, while compareTo orders
 * by screen name ignoring case, so two unequal objects can compare as 0.
 */
package org.welrazo.v2c;

public class V2CTwitterUserID implements Comparable {
   
    private Long	lID = null;
    private String	sUserName = null;
    private String	sName = null;
    private boolean	bChecked = false;

    /**
     * Builds from the tweet's owner and returns null for a null tweet or an ID of 0 or less; for
     * retweets the display name stays null, so toString shows only the screen name.
     */
    static V2CTwitterUserID createInstance(V2CTweetItem vTweet) {
	if (vTweet == null) { return null; }
	long nUserID = vTweet.getOwnerUserID();
	if (nUserID <= 0) { return null; }
	String sName = !vTweet.isRetweet() ? vTweet.getNameString() : null;
	return new
	    V2CTwitterUserID(nUserID, vTweet.getOwnerUserName(), sName, false);
    }

    /**
     * Same checks as createInstance but uses the tweet's user ID and name and always keeps the
     * display name.
     */
    static V2CTwitterUserID createInstanceRT(V2CTweetItem vTweet) {
	if (vTweet == null) { return null; }
	long nUserID = vTweet.getUserID();
	if (nUserID <= 0) { return null; }
	return new
	    V2CTwitterUserID(nUserID, vTweet.getUserName(),
			     vTweet.getNameString(), false);
    }

    public V2CTwitterUserID(long nID, String sUserName, boolean bChecked) {
	this(nID, sUserName, null, bChecked);
    }

    public V2CTwitterUserID(long nID, String sUserName, String sName,
			    boolean bChecked) {
	lID = new Long(nID);
	// A null screen name becomes "", so compareTo and toString never meet null.
	this.sUserName = sUserName != null ? sUserName : "";
	this.sName = sName;
	this.bChecked = bChecked;
    }

    Long getID() { return lID; }

    String getUserName() { return sUserName; }

    boolean isChecked() { return bChecked; }

    void setCheck(boolean bChecked) { this.bChecked = bChecked; }

    boolean hasName() { return sName != null; }

    public int compareTo(Object o) {
	return sUserName.compareToIgnoreCase
	    (((V2CTwitterUserID)o).sUserName);
    }

    public String toString() { 

	String sName = this.sName;

	return 
	    sName != null ? new StringBuffer(32)
	    .append(sUserName).append(" / ").append(sName).toString() : sUserName; }

    /**
     * Truncates the long ID to an int; equal IDs give equal hashes, consistent with equals.
     */
    public int hashCode() { return lID.intValue(); }

    public boolean equals(Object o) {
	if (this == o) { return true; }
	if (!(o instanceof V2CTwitterUserID)) { return false; }
	return lID.equals(((V2CTwitterUserID)o).lID);
    }
}
