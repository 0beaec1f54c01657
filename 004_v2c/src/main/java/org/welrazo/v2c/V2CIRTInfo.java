/*
 * Holds a reply target's tweet ID, user ID and user name; createInstance returns null unless the
 * user ID is positive.
 */
package org.welrazo.v2c;

public class V2CIRTInfo {

  long iTweetID;
  long iUserID;
  String sUserName;

  static V2CIRTInfo createInstance(long tweetID, long userID, String sUserName) {
    if (userID <= 0)
      return null;
    return new V2CIRTInfo(tweetID, userID, sUserName);
  }

  private V2CIRTInfo(long tweetID, long userID, String sUserName) {
    this.iTweetID = tweetID;
    this.iUserID = userID;
    this.sUserName = sUserName;
  }
}
