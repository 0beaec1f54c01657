/*
 * Single-character keys and type codes shared by the Twitter classes in this package, plus four
 * index constants. Several letters are reused across the blank-line groups (P, T, L, X, M, F), so
 * a letter alone does not identify a key without knowing its group.
 */
package org.welrazo.v2c;

public interface V2CTwitterConstants
{
	char KEY_ACCESSTOKEN = 'A';
	char KEY_ID = 'I';
	char KEY_AUTHUID = 'H';
	char KEY_LISTNAME = 'L';
	char KEY_LISTID = 'K';
	char KEY_LISTOWNERID = 'J';
	char KEY_LISTOWNERNAME = 'O';
	char KEY_TYPE = 'T';
	char KEY_PERIOD = 'P';
	char KEY_QUERY = 'Q';
	char KEY_SEARCHLANG = 'G';
	char KEY_NEWTWEETSOUND = 'M';
	char KEY_NOTIFICATION = 'W';
	char KEY_UTLSTREAM = 'F';

	char KEY_USERNAME = 'U';
	char KEY_PASSWORD = 'P';
	char KEY_USEXAUTH = 'X';

	char KEY_OAUTHACCCESSTOKEN = 'T';
	char KEY_OAUTHACCCESSTOKENSECRET = 'S';
	char KEY_OAACCESSLEVEL = 'L';
	char KEY_XAUTHEXPIRES = 'X';

	char KEY_MENTIONBG = 'R';
	char KEY_WPBG = 'B';

	char KEY_NOTUSEDM = 'D';
	char KEY_USERSTREAM = 'M';
	char KEY_FILTERSTREAM = 'F';

	// type attribute
	String TYPE_DIRECTMESSAGE = "D";
	char CTYPE_DIRECTMESSAGE = 'D';
	String TYPE_MENTION = "M";
	char CTYPE_MENTION = 'M';
	String TYPE_HOMETIMELINE = "T";
	char CTYPE_HOMETIMELINE = 'T';
	String TYPE_FAVORITE = "F";
	char CTYPE_FAVORITE = 'F';
	String TYPE_RETWEET = "R";
	char CTYPE_RETWEET = 'R';
	String TYPE_LIST = "L";
	char CTYPE_LIST = 'L';
	String TYPE_FOLLOWEDLIST = "K";
	char CTYPE_FOLLOWEDLIST = 'K';
	String TYPE_SEARCH = "S";
	char CTYPE_SEARCH = 'S';
	String TYPE_USERTIMELINE = "U";
	char CTYPE_USERTIMELINE = 'U';
	String TYPE_FILTER = "C";
	char CTYPE_FILTER = 'C';
	String TYPE_HIDDEN = "H";
	char CTYPE_HIDDEN = 'H';

	/**
	 * Indices 0 to 3, one for each kind of user-id set.
	 */
	int IDS_FRIENDS = 0;
	int IDS_FOLLOWERS = 1;
	int IDS_NORETWEET = 2;
	int IDS_BLOCKING = 3;
	/**
	 * Equals the count of the four indices above, so an array of this length has exactly one slot
	 * per index.
	 */
	int IDS_MAXIDS = 4;
}
// End of V2CTwitterConstants.java
