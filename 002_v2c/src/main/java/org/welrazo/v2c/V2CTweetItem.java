/*
 * Turns one tweet, direct message or search result, already decoded from JSON into nested Maps and
 * Lists, into a displayable response item, and also builds items for messages composed locally.
 * The private constructor reads ids, user, retweet, reply, source, place and time, rewrites the
 * text through a quote-and-reply helper and splits it into lines. The createTweetItem factories
 * then parse text segments and swap shortened links for entity URLs. Static maps shared by all
 * items intern repeated strings and cache avatar images under synchronized blocks, and later
 * passes add hashtag and mention links, mention colours and NG-user filtering.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Response item for one tweet; compareTo orders items by the raw tweet id, lowest first.
 */
public class V2CTweetItem
	extends V2CResItem
	implements Comparable
{
	/**
	 * Quoted tweet id stored by setQuotedID; stays -1 until that is called.
	 */
	private long iQuotedID = -1;


	/**
	 * Passed as iType. TYPE_SEARCH selects the flat search layout only when the map also carries
	 * from_user_id, and TYPE_DIRECTMESSAGE reads sender and recipient objects instead of user.
	 */
	final static int TYPE_NORMAL = 0;
	final static int TYPE_DIRECTMESSAGE = 2;
	final static int TYPE_SEARCH = 3;

	/**
	 * Bits OR-ed into bUserState. MASK_PROTECTED comes from the user's protected flag; MASK_OLDUID
	 * is set by setOldSearchUID and makes checkNGUser match by screen name instead of by id.
	 */
	private final static int MASK_PROTECTED = 2;
	private final static int MASK_OLDUID = 4;

	/**
	 * A missing key or any non-Number value yields 0 rather than an exception, so callers treat 0
	 * as "no id".
	 */
	private static long getLong( Map hm, String key )
	{
		Object obj = hm.get( key );
		if ( obj instanceof Number ) {
			return ((Number)obj).longValue();
		}
		return 0;
	}

	/**
	 * Null when the key is absent or holds another type, e.g. a number where text was expected.
	 */
	private static String getString( Map hm, String key )
	{
		Object obj = hm.get( key );
		if ( obj instanceof String ) {
			return (String)obj;
		}
		return null;
	}

	/**
	 * Only a real Boolean counts; a missing key or the string "true" gives false.
	 */
	private static boolean getBoolean( Map hm, String key )
	{
		Object obj = hm.get( key );
		if ( obj instanceof Boolean ) {
			return ((Boolean)obj).booleanValue();
		}
		return false;
	}

	/**
	 * Null when the nested JSON object is absent or of another type; callers treat null as "no
	 * such section".
	 */
	private static Map getMap( Map hm, String key )
	{
		Object obj = hm.get( key );
		if ( obj instanceof Map ) {
			return (Map)obj;
		}
		return null;
	}

	/**
	 * Same contract as getMap, for JSON arrays.
	 */
	private static List getList( Map hm, String key )
	{
		Object obj = hm.get( key );
		if ( obj instanceof List ) {
			return (List)obj;
		}
		return null;
	}


	/**
	 * Rebuilds the shared display formatter from the configured pattern with Japanese locale and
	 * the preview time zone, and records whether that pattern is custom. parseCreatedAt uses this
	 * formatter only in the custom case and otherwise writes its own fixed layout. The static
	 * initializer calls this, so the formatter exists before the first item is built.
	 */
	static void initDateFormat()
	{
		bCustomDateFormat = V2CTwitterBBS.isDateFormatCustomed();
		dfConvertedDateFormat = new SimpleDateFormat( V2CTwitterBBS.sDateFormat, Locale.JAPANESE );
		dfConvertedDateFormat.setTimeZone( V2CBBS.tzWritePreview );
	}

	/**
	 * Offset in milliseconds added to UTC before the hand-built layout. The first call resolves
	 * and caches it: a configured value in minutes is multiplied by 60000 (540 gives 32,400,000),
	 * otherwise guessUTCOffset's result is stored as is. Later calls return the cache until
	 * nDefaultUTCOffset is set back to Integer.MIN_VALUE.
	 */
	static int getUTCOffset()
	{
		int nRetVal = nDefaultUTCOffset;
		if ( nRetVal != Integer.MIN_VALUE ) {
			return nRetVal;
		}
		nRetVal = V2CTwitterBBS.nDefaultUTCOffset;
		if ( nRetVal != Integer.MIN_VALUE ) {
			nRetVal *= 60000;
		}
		else {
			nRetVal = V2CTwitterUser.guessUTCOffset();
		}
		nDefaultUTCOffset = nRetVal;
		return nRetVal;
	}

	// Map map = JSONStr -> JSONObject
	static V2CTweetItem createTweetItem( int iRes, Map map, V2CTwitterThreadRes vRes, int iType,
	                                     int iIndexInFile, boolean bForcePreserveTime, HashMap hmEntities )
	{
		// doParse has to run before replaceEntities, which walks the link segments the parse
		// produced; with null hmEntities the item is returned without either step.
		V2CTweetItem vti = new V2CTweetItem( iRes, map, vRes, iType, iIndexInFile, bForcePreserveTime );
		if ( hmEntities != null ) {
			vti.doParse( vRes, hmEntities );
			vti.replaceEntities( map );
		}
		return vti;
	}

	// Map map = JSONStr -> JSONObject
	static V2CTweetItem createTweetItem( int iRes, Map map, V2CTwitterThreadRes vRes, int iType,
	                                     int iIndexInFile, boolean bForcePreserveTime, HashMap hmEntities,
	                                     V2CTwitterUser vOwnerUser )
	{
		// vOwnerUser set
		map.put("TwitterUSDUser",vOwnerUser);

		// The constructor takes the owner back out under TwitterUSDUser and removes that key
		// before reading the map, then uses it for quote and reply editing when vRes is null.
		V2CTweetItem vti = new V2CTweetItem( iRes, map, vRes, iType, iIndexInFile, bForcePreserveTime );
		if ( hmEntities != null ) {
			vti.doParse( vRes, hmEntities );
			vti.replaceEntities( map );
		}
		return vti;
	}

	static V2CTweetItem createTweetItem( int iRes, Map map, V2CTwitterThreadRes vRes, boolean bMayBeDM )
	{
		// No thread is handed to the constructor, the file index is 0 and the time is kept as
		// given; bMayBeDM picks the sender/recipient layout, and doParseX then receives the
		// thread.
		V2CTweetItem vti = new V2CTweetItem( iRes, map, null, bMayBeDM ? TYPE_DIRECTMESSAGE : TYPE_NORMAL, 0, true );
		vti.doParseX( vRes );
		return vti;
	}

	/**
	 * Builds an item for a message just posted by vUser: response number 0, time taken from the
	 * clock, user-property lookups switched off. vRepliedTweet becomes the reply target only when
	 * the text mentions its author as a whole word; a non-null vOriginal supplies the reply user
	 * and suppresses the source label.
	 */
	public V2CTweetItem( V2CTwitterThreadRes vRes, V2CTwitterUser vUser, String sMessage, V2CTweetItem vRepliedTweet, V2CTweetItem vOriginal )
	{
		super();

		// -1 makes getUserProperty return null without looking anything up.
		nLastUsrPropAddCount = -1;
		iRes = 0;

		// The info cache is loaded first so the id, image URL and names read below are available.
		vUser.loadInfoCache();

		iUserID = vUser.getID();
		sProfileImageURL = encodeProfileImageURL( vUser.getProfileImageURL() );
		sUserName = vUser.getUserName();
		{
			String name = vUser.getFullName();
			if ( name != null ) {
				vName = new V2CName( name );
				// The repeat count is taken from the thread's name map under its lock, so a new
				// name matches the count already shown for the same display name before parse and
				// the NG/avatar check run.
				V2CName vExist = null;
				HashMap hmTemp = vRes.hmName;
				synchronized ( hmTemp ) {
					vExist = (V2CName)hmTemp.get( name );
				}
				if ( vExist != null ) {
					vName.setRepeat( vExist.nRepeat );
				}
				vName.parse();
				vName.checkNGAndAvatar( vRes.vNameKWHighlightSet );
			}
		}

		Date vDate = new Date();
		lTime = vDate.getTime();
		// SimpleDateFormat keeps internal state, so every use of the shared formatter in this
		// class is wrapped in a lock on it.
		synchronized ( dfConvertedDateFormat ) {
			sTime = dfConvertedDateFormat.format( vDate );
		}

		long iIRTID = 0;
		long iIRTUserID = 0;
		String sIRTUserName = null;

		if ( vOriginal != null ) {
			sIRTUserName = vOriginal.getUserName();
			iIRTUserID = vOriginal.getUserID();
		}
		else {
			// Source label is "API" when the external OAuth key option is on, otherwise "V2C"; it
			// is left null when vOriginal is given.
			sSource = V2CTwitterBBS.bExtOAuthKey ? "API" : "V2C";
		}

		if ( vRepliedTweet != null ) {
			String sTemp = vRepliedTweet.getUserName();
			// With replied author "bob", "@bob hi" matches, while "@bobby" and "x@bob" do not,
			// because a word character may not touch either side.
			if ( Pattern.compile( "(?<!\\w)@" + sTemp + "(?!\\w)" ).matcher( sMessage ).find() ) {
				sIRTUserName = sTemp;
				iIRTUserID = vRepliedTweet.getUserID();
				iIRTID = vRepliedTweet.getTweetID();
			}
		}

		// Reply info is made only when a user id is known; vOriginal alone gives a user with tweet
		// id 0.
		if ( iIRTUserID > 0 ) {
			vIRTInfo = V2CIRTInfo.createInstance( iIRTID, iIRTUserID, sIRTUserName );
		}
		int nMsgLength = sMessage.length();
		// The buffer holds two spare chars past the message; breakMessageLines is given the buffer
		// together with the real length.
		char[] clMsg = new char[nMsgLength + 2];
		sMessage.getChars( 0, nMsgLength, clMsg, 0 );
		// When newlines are not retained each '\n' becomes a space, so the message renders as one
		// line.
		if ( !V2CTwitterBBS.bRetainNewLine ) {
			for ( int i=nMsgLength-1; i>=0; i-- ) {
				if ( clMsg[i] == '\n' ) {
					clMsg[i] = ' ';
				}
			}
		}
		breakMessageLines( clMsg, nMsgLength, true );
	}

	/**
	 * Builds an item from a decoded JSON object. For a retweet the outer object only supplies the
	 * retweeter and the retweet time; all later reads switch to the embedded original. Fields
	 * whose keys are missing or of the wrong type keep their defaults.
	 */
	private V2CTweetItem( int iRes, Map map, V2CTwitterThreadRes vRes, int iType, int iIndexInFile, boolean bForcePreserveTime )
	{
		super();

		V2CTwitterUser vOwnerUser = null;
		// The owner stashed by the createTweetItem overload is removed before EditText140 sees the
		// map.
		if ( map.containsKey("TwitterUSDUser") ) {
			vOwnerUser = (V2CTwitterUser)map.get("TwitterUSDUser");
			map.remove("TwitterUSDUser");
		}




		String str;
		String sOwnerUserName = "";
		long iOwnerTweetID = 0;

		V2CTweetItemQuoteAndReply vQR = new V2CTweetItemQuoteAndReply();

		// The map returned by EditText140 replaces the input for every later read; the retweeted
		// status goes through the same step again after the switch.
		map = vQR.EditText140(map);


		this.iRes = iRes;
		this.iIndexInFile = iIndexInFile;

		// Search layout requires both the search type and a from_user_id key; property lookups are
		// then disabled through -1.
		boolean bSearchMode = iType == TYPE_SEARCH && map.get( "from_user_id" ) != null;

		if ( bSearchMode ) {
			nLastUsrPropAddCount = -1;
		}

		// iTweetID is the outer id, so for a retweet it is the retweet's own id, while the
		// original's id goes to iRetweetedID.
		Object obj = map.get( "id" );
		if ( obj instanceof Number ) {
			iTweetID = ((Number)obj).longValue();
		}

		V2CRetweetInfo vRTI = null;
		String sRetweetProfileImageURL = null;

		Object objRT = map.get( "retweeted_status" );
		// For a retweet the outer user is the retweeter and is stored in V2CRetweetInfo; the
		// item's own user fields come later from the original tweet.
		if ( objRT instanceof Map ) {
			vRTI = new V2CRetweetInfo( bSearchMode );
			vRetweetInfo = vRTI;

			Object objU = map.get( "user" );
			if ( objU instanceof Map ) {
				Map mapU = (Map)objU;

				obj = mapU.get( "id" );
				if ( obj instanceof Number ) {
					vRTI.iRetweetUserID = ((Number)obj).longValue();
				}

				obj = mapU.get( "screen_name" );
				if ( obj instanceof String ) {
					vRTI.sRetweetUserName = (String)obj;
				}
				obj = mapU.get( "name" );
				if (obj instanceof String){
					str = (String) obj;
					// Variation selector-16 in the retweeter's display name is replaced by a
					// zero-width space.
					str = str.replace('\uFE0F', '\u200B');
					vRTI.sRetweetName = str;
				}

				// The http URL is preferred; the https key is read only when the http key is
				// missing entirely.
				Object obj2 = mapU.get( "profile_image_url" );
				if ( obj2 == null ) {
					obj2 = mapU.get( "profile_image_url_https" );
				}
				if ( obj2 instanceof String ) {
					sRetweetProfileImageURL = (String)obj2;
				}
				obj2 = null;

				Map mapRT = (Map)objRT;
				obj = mapRT.get( "id" );

				if ( obj instanceof Number ) {
					iOwnerTweetID = ((Number)obj).longValue();
				}

				// pick up RT time
				vRTI.sRetweetTime = "";
				// Retweet time is shown only with the ReTweetTimeDisplay option, and the outer
				// created_at is that time. A successful parseCreatedAt here also writes lTime and
				// sTime from the retweet time; these are overwritten when the original's
				// created_at is parsed below. The string is then parsed again with
				// SimpleDateFormat and formatted with an ideographic space in front.
				if ( get_param_tw_boolean( "ReTweetTimeDisplay" ) ) {
					obj = map.get( "created_at" );
					if ( obj instanceof String && parseCreatedAt( (String)obj, false ) ) {
						Date vRTD = null;
						SimpleDateFormat vSDF = vCreatedAtFormat;
						try {
							synchronized ( vSDF ) {
								vRTD = vSDF.parse( (String)obj );
							}
						}
						catch ( ParseException e ) {
						}
						if ( vRTD != null ) {
							vSDF = dfConvertedDateFormat;
							synchronized ( vSDF ) {
								vRTI.sRetweetTime = "\u3000 " + vSDF.format( vRTD );
							}
						}
						vSDF = null;
					}
				}

				mapU = null;
				mapRT = null;
			}
			objU = null;
			obj = null;

			// From here on map is the original tweet, so author, time, source, place and text all
			// describe the retweeted post.
			map = (Map)objRT;
			map = vQR.EditText140(map);


			obj = map.get( "id" );
			if ( obj instanceof Number ) {
				vRTI.iRetweetedID = ((Number)obj).longValue();
			}

		}
		objRT = null;

		String sUserName = null;
		String sName = null;
		// Three layouts for author fields: flat search fields, DM sender, or the usual nested user
		// object.
		if ( bSearchMode ) {
			obj = map.get( "from_user_id" );
			if ( obj instanceof Number ) {
				iUserID = ((Number)obj).longValue();
			}
			obj = map.get( "from_user" );
			if ( obj instanceof String ) {
				sUserName = (String)obj;
			}
			obj = map.get( "from_user_name" );
			if ( obj instanceof String ) {
				sName = (String)obj;
			}
			obj = map.get( "profile_image_url" );
			if ( obj == null ) {
				obj = map.get( "profile_image_url_https" );
			}
			if ( obj instanceof String ) {
				sProfileImageURL = (String)obj;
			}
			obj = null;
		}
		else if ( iType == TYPE_DIRECTMESSAGE ) {
			// The DM sender is the author; the recipient becomes reply info with tweet id 0, so
			// getInReplyToName returns the recipient.
			Object objD = map.get( "sender" );
			if ( objD instanceof Map ) {
				Map mapD = (Map)objD;

				obj = mapD.get( "id" );
				if ( obj instanceof Number ) {
					iUserID = ((Number)obj).longValue();
				}

				obj = mapD.get( "screen_name" );
				if ( obj instanceof String ) {
					sUserName = (String)obj;
				}

				obj = mapD.get( "name" );
				if ( obj instanceof String ) {
					sName = (String)obj;
				}

				obj = mapD.get( "profile_image_url" );
				if ( obj == null ) {
					obj = mapD.get( "profile_image_url_https" );
				}
				if ( obj instanceof String ) {
					sProfileImageURL = (String)obj;
				}

				obj = null;
				mapD = null;
			}
			objD = null;

			objD = map.get( "recipient" );
			if ( objD instanceof Map
			   ) {
				Map mapD = (Map)objD;

				long iRecipientID = 0;
				String sRecipientName = null;

				obj = mapD.get( "id" );
				if ( obj instanceof Number ) {
					iRecipientID = ((Number)obj).longValue();
				}

				obj = mapD.get( "screen_name" );
				if ( obj instanceof String ) {
					sRecipientName = (String)obj;
				}
				if ( iRecipientID > 0 ) {
					vIRTInfo = V2CIRTInfo.createInstance( 0, iRecipientID, sRecipientName );
				}

				obj = null;
				mapD = null;
			}
			objD = null;
		}
		else {
			// The favorited flag is taken from the JSON only when bForcePreserveTime is set.
			if ( bForcePreserveTime ) {
				obj = map.get( "favorited" );
				if ( obj instanceof Boolean && ((Boolean)obj).booleanValue() == true ) {
					bFavorited = true;
				}
				obj = null;
			}

			Object objU = map.get( "user" );
			if ( objU instanceof Map ) {
				Map mapU = (Map)objU;

				obj = mapU.get( "id" );
				if ( obj instanceof Number ) {
					iUserID = ((Number)obj).longValue();
				}
				obj = mapU.get( "screen_name" );
				if ( obj instanceof String ) {
					sUserName = (String)obj;
				}
				obj = mapU.get( "name" );
				if ( obj instanceof String ) {
					sName = (String)obj;
				}
				Object obj2 = mapU.get( "profile_image_url" );
				if ( obj2 == null ) {
					obj2 = mapU.get( "profile_image_url_https" );
				}
				if ( obj2 instanceof String ) {
					sProfileImageURL = (String)obj2;
				}
				if ( getBoolean( mapU, "protected" ) ) {
					bUserState |= MASK_PROTECTED;
				}
				obj2 = null;
				mapU = null;
			}
			objU = null;
		}

		// hmProfileImageURLs maps each raw URL to its encoded form, so each distinct URL is
		// encoded once and items share one String; lookup and insert share one lock so two threads
		// cannot both insert.
		if ( sProfileImageURL != null ) {
			HashMap hmTemp = hmProfileImageURLs;
			String temp;
			synchronized ( hmTemp ) {
				temp = (String)hmTemp.get( sProfileImageURL );
				if ( temp != null ) {
					sProfileImageURL = temp;
				}
				else {
					temp = encodeProfileImageURL( sProfileImageURL );
					hmTemp.put( sProfileImageURL, temp );
					sProfileImageURL = temp;
				}
			}
			hmTemp = null;
		}

		// The retweeter's image URL is encoded on every item and not interned.
		if ( sRetweetProfileImageURL != null ) {
			vRTI.sRetweetProfileImageURL = encodeProfileImageURL( sRetweetProfileImageURL );
		}

		// hmUserNames maps each name to itself; the first instance seen becomes the one every
		// later item holds.
		if ( sUserName != null ) {
			HashMap hmTemp = hmUserNames;
			String sID;
			synchronized ( hmTemp ) {
				sID = (String)hmTemp.get( sUserName );
				if ( sID != null ) {
					sUserName = sID;
				}
				else {
					sID = sUserName;
					hmTemp.put( sID, sID );
				}
			}
			sID = null;
			hmTemp = null;
		}
		this.sUserName = sUserName;
		this.sName = sName;
	sOwnerUserName = this.sUserName;
		if ( iOwnerTweetID == 0 ) {
			iOwnerTweetID = iTweetID;
		}

		obj = map.get( "created_at" );
		// The fast parser runs first. When it rejects the string, the SimpleDateFormat fallback
		// sets only sTime and leaves lTime unchanged; when that also fails, neither field changes.
		if ( obj instanceof String && !parseCreatedAt( (String)obj, bSearchMode ) ) {
			Date vDate = null;
			SimpleDateFormat vSDF =  bSearchMode ? vSearchCreatedAtFormat : vCreatedAtFormat;
			try {
				synchronized ( vSDF ) {
					vDate = vSDF.parse( (String)obj );
				}
			}
			catch ( ParseException e ) {
			}
			if ( vDate != null ) {
				vSDF = dfConvertedDateFormat;
				synchronized ( vSDF ) {
					sTime = vSDF.format( vDate );
				}
			}
			vSDF = null;
		}

		obj = map.get( "source" );
		if ( obj instanceof String ) {
			String source = (String)obj;
			HashMap hmTemp = hmSources;
			synchronized ( hmTemp ) {
				// Results are cached per source string, so the anchor stripping and unescaping
				// below run once per distinct client.
				String sSource = (String)hmTemp.get( obj );
				if ( sSource == null ) {
					if ( bSearchMode ) {
						source = replaceEscapes( source );
					}
					// Keeps only the anchor text: for <a href="x">Web</a> (length 19) the search
					// for '>' starts at index 14, finds 11, and substring(12, 15) gives "Web".
					if ( source.endsWith( "</a>" ) ) {
						int a = source.length();
						int b = source.lastIndexOf( '>', a - 5 );
						if ( b > 0 ) {
							sSource = source.substring( b + 1, a - 4 );
						}
						else {
							sSource = source;
						}
					}
					else {
						sSource = source;
					}
					sSource = replaceEscapes( sSource );

					hmTemp.put( source, sSource );
				}
				this.sSource = sSource;
			}
			hmTemp = null;
		}

		// A reply id overrides the recipient info a DM may have set; search items take the user
		// from to_user_id and to_user instead.
		obj = map.get( "in_reply_to_status_id" );
		if ( obj instanceof Number ) {
			vIRTInfo = V2CIRTInfo.createInstance( ((Number)obj).longValue(), bSearchMode ? getLong( map, "to_user_id" ) : getLong( map, "in_reply_to_user_id" ), bSearchMode ? getString( map, "to_user" ) : getString( map, "in_reply_to_screen_name" ) );
		}

		// Only the first contributor is used; it may be an object with an id, where ids of 0 or
		// less are ignored, or a bare number.
		obj = map.get( "contributors" );
		if ( obj != null && obj instanceof List ) {
			List list = (List)obj;
			if ( list.size() > 0 ) {
				Object objTemp = list.get( 0 );
				if ( objTemp instanceof Map ) {
					Map mapTemp = (Map)objTemp;
					long id = getLong( mapTemp, "id" );

					if ( id > 0 ) {
						vTweetContributors = V2CTweetContributors.getInstance( id );
					}

					mapTemp = null;
				}
				else if ( objTemp instanceof Number ) {
					vTweetContributors = V2CTweetContributors.getInstance( ((Number)objTemp).longValue() );
				}
				objTemp = null;
			}
			list = null;
		}

		// The place name is interned in hmPlaces the same way as user names.
		obj = map.get( "place" );
		if ( obj instanceof Map ) {
			Map temp = (Map)obj;
			obj = temp.get( "full_name" );
			if ( obj instanceof String ) {
				String place = (String)obj;
				HashMap hmTemp = hmPlaces;
				synchronized ( hmTemp ) {
					String sPlace = (String)hmTemp.get( place );
					if ( sPlace != null ) {
						place = sPlace;
					}
					else {
						sPlace = place;
						hmTemp.put( sPlace, sPlace );
					}
				}
				sPlace = null;
				hmTemp = null;
				this.sPlace = place;
			}
			temp = null;
		}
		obj = null;

		obj = map.get( "text" );
		if ( obj instanceof String ) {
			String temp = (String)obj;

			// Each media entry in extended_entities is passed with its index to EditImageTag in
			// list order, each call taking the text returned by the previous one.
			Map media = getMap( map, "extended_entities" );
			if ( media != null ){
				List medias = getList( media, "media" );

				if ( medias != null ){
					int nMeidas = medias.size();

					for ( int i=0; i< medias.size(); i++ ) {
						Object ObjEachMedia = medias.get( i );
						if ( ObjEachMedia instanceof Map ) {
							Map EachMediaInfo = (Map)ObjEachMedia;

							temp = vQR.EditImageTag(temp,EachMediaInfo,i);

							ObjEachMedia = null;
							EachMediaInfo = null;
						}

					}
				}

				medias = null;
			}
			media = null;

			obj = temp;
			temp = null;
		}
		else {


			// A tweet without a text string gets an empty message.
			obj = "";
		}

		String sMessage = (String)obj;
		obj = null;

		// Quote and reply expansion uses the thread's owner when a thread is given, otherwise the
		// owner taken from the map, which may be null.
		sMessage = vQR.EditQuoteAndReply(sMessage, iRes, map, vRes, "", 0, vRes != null ? vRes.vOwnerUser : vOwnerUser, this );

		// add video dm link
		if ( get_param_tw_boolean( "ShowTwitterDMVideoLink" ) ) {
			obj = map.get( "sender" );
			if ( obj instanceof Map ) {
				sMessage = vQR.changeDMImgUrl2RawUrl(sMessage,map);
			}
			vQR = null;
		}
		// status url of this tweet
		if ( get_param_tw_boolean( "displayUrlInMessage" ) ) {
			long status_id = 0;
			Object status_ID = map.get( "id" );
			if ( status_ID instanceof Number ) {
				status_id = ((Number)status_ID).longValue();
			}
			String screenNameForUrl = "";
			Object objUrl = map.get( "user" );
			if ( objUrl instanceof Map ) {
				Map mapUrl = (Map)objUrl;

				Object  obj3 = mapUrl.get( "screen_name" );
				if ( obj3 instanceof String ) {
					screenNameForUrl = (String)obj3;
				}
				obj3 = null;
				mapUrl = null;
			}
			objUrl = null;
			StringBuilder statusUrl = new StringBuilder();
			statusUrl.append( "https://twitter.com/" ).append( screenNameForUrl ).append( "/status/" ).append( status_id );
		}
		int nMsgLength = sMessage.length();

		char[] clMsg = new char[nMsgLength + 2];
		sMessage.getChars( 0, nMsgLength, clMsg, 0 );
		if ( !V2CTwitterBBS.bRetainNewLine ) {
			for ( int i=nMsgLength-1; i>=0; i-- ) {
				if ( clMsg[i] == '\n' ) {
					clMsg[i] = ' ';
				}
			}
		}

		// Replacement rules run in order, each on the previous result; an identity comparison
		// detects whether any rule produced a new sequence, and only then are the buffer and
		// length swapped.
		if ( vRes != null && vRes.bReplaceMessageStr ) {
			V2CReplaceStr[] vlRPStr = vRes.vlReplaceStr;
			if ( vlRPStr != null ) {
				V2CCharSequence origMsg = new V2CCharSequence( clMsg, 0, nMsgLength );
				V2CCharSequence newMsg = origMsg;
				int nLim = clMsg.length;
				for ( int i=0; i<vlRPStr.length; i++ ) {
					newMsg = vlRPStr[i].replace( newMsg, 3 );
				}
				if ( newMsg != origMsg ) {
					clMsg = newMsg.getCharArray();
					nMsgLength = newMsg.length();
				}
			}
		}

		// Line breaking always gets the final buffer, replaced or not.
		breakMessageLines( clMsg, nMsgLength, true );
		clMsg = null;
		vRTI = null;
		objRT = null;
	}


	//////////////////////////////////////////////////////////////////////
	// 時間データ取得関係(static)
	private final static SimpleDateFormat vCreatedAtFormat;
	private final static SimpleDateFormat vSearchCreatedAtFormat;

	private static boolean bCustomDateFormat;
	private static SimpleDateFormat dfConvertedDateFormat;

	private final static HashMap hmUserNames = new HashMap();
	private final static HashMap hmProfileImageURLs = new HashMap();
	private final static HashMap hmSources = new HashMap();
	private final static HashMap hmPlaces = new HashMap();
	private final static HashMap hmLocalIconImages = new HashMap();


	// 日付操作サブルーチン群

	static int nDefaultUTCOffset = Integer.MIN_VALUE;

	/**
	 * Fast path for created_at: returns false without touching any field unless the string has the
	 * exact layout, and on success sets lTime and sTime. REST layout (30 chars): "Wed Aug 27
	 * 13:08:45 +0000 2008"; search layout (31 chars): "Wed, 27 Aug 2008 13:08:45 +0000". Only the
	 * +0000 offset is accepted.
	 */
	private boolean parseCreatedAt( String sCreatedAt, boolean bSearchMode )
	{

		int nLength = sCreatedAt.length();
		// Any other length, such as a single-digit day or a different zone text, falls back to
		// SimpleDateFormat.
		if ( nLength != ( bSearchMode ? 31 : 30 ) ) {
			return false;
		}

		// positions of the year, month, date and time fields
		int nYearBase;
		int nMonthBase;
		int nDateBase;
		int nTimeBase;

		if ( bSearchMode ) {
			if ( sCreatedAt.charAt( 3 ) != ',' || sCreatedAt.charAt( 4 ) != ' ' || sCreatedAt.charAt( 7 ) != ' ' || sCreatedAt.charAt( 11 ) != ' ' || sCreatedAt.charAt( 16 ) != ' ' || sCreatedAt.charAt( 19 ) != ':' || sCreatedAt.charAt( 22 ) != ':' || !sCreatedAt.regionMatches( 25, " +0000", 0, 6 ) ) {
				return false;
			}
			nYearBase = 12;
			nMonthBase = 8;
			nDateBase = 5;
			nTimeBase = 17;
		}
		else {
			if ( sCreatedAt.charAt( 3 ) != ' ' || sCreatedAt.charAt( 7 ) != ' ' || sCreatedAt.charAt( 10 ) != ' ' || sCreatedAt.charAt( 13 ) != ':' || sCreatedAt.charAt( 16 ) != ':' || !sCreatedAt.regionMatches( 19, " +0000 ", 0, 7 ) ) {
				return false;
			}
			nYearBase = 26;
			nMonthBase = 4;
			nDateBase = 8;
			nTimeBase = 11;
		}

		// Digits are read as char minus 48 without checking them; only separators and the zone
		// text are validated.
		int y = ( sCreatedAt.charAt( nYearBase ) - 48 ) * 1000 + ( sCreatedAt.charAt( nYearBase + 1 ) - 48 ) * 100
		      + ( sCreatedAt.charAt( nYearBase + 2 ) - 48 ) * 10 + ( sCreatedAt.charAt( nYearBase + 3 ) - 48 );

		int m = 0;
		char cMonth = sCreatedAt.charAt( nMonthBase );
		// ilMonth0 covers first letters that fix the month, indexed from 'D': 'D'→12, 'F'→2,
		// 'N'→11, 'O'→10, 'S'→9; e.g. "Oct" gives index 11 and month 10.
		if ( cMonth >= 'D' && cMonth <= 'S' ) {
			m = ilMonth0[cMonth - 'D'];
		}
		if ( m <= 0 ) {
			// Shared first letters are split by a later letter: Jan by 'a', Jun by third letter
			// 'n', else Jul; Apr by 'p', else Aug; Mar by third letter 'r', else May. Any other
			// letter returns false.
			if ( cMonth == 'J' ) {
				if ( sCreatedAt.charAt( nMonthBase + 1 ) == 'a' ) {
					m = 1;
				}
				else if ( sCreatedAt.charAt( nMonthBase + 2 ) == 'n' ) {
					m = 6;
				}
				else {
					m = 7;
				}
			}
			else if ( cMonth == 'A' ) {
				if ( sCreatedAt.charAt( nMonthBase + 1 ) == 'p' ) {
					m = 4;
				}
				else {
					m = 8;
				}
			}
			else if ( cMonth == 'M' ) {
				if ( sCreatedAt.charAt( nMonthBase + 2 ) == 'r' ) {
					m = 3;
				}
				else {
					m = 5;
				}
			}
		}

		if ( m <= 0 ) {
			return false;
		}

		int d = ( sCreatedAt.charAt( nDateBase ) - 48 ) * 10 + ( sCreatedAt.charAt( nDateBase + 1 ) - 48 );
		int hh = ( sCreatedAt.charAt( nTimeBase ) - 48 ) * 10 + ( sCreatedAt.charAt( nTimeBase + 1 ) - 48 );
		int mm = ( sCreatedAt.charAt( nTimeBase + 3 ) - 48 ) * 10 + ( sCreatedAt.charAt( nTimeBase + 4 ) - 48 );
		int ss = ( sCreatedAt.charAt( nTimeBase + 6 ) - 48 ) * 10 + ( sCreatedAt.charAt( nTimeBase + 7 ) - 48 );

		// The fields are treated as UTC; the result is stored as lTime even when a custom format
		// renders it.
		long utime = calcTimeInMillis( y, m, d, hh, mm, ss );
		lTime = utime;

		// 日付変換
		if ( bCustomDateFormat ) {
			Date vDate = new Date( utime );
			synchronized ( dfConvertedDateFormat ) {
				sTime = dfConvertedDateFormat.format( vDate );
			}
			return true;
		}

		// days from 1970/01/01 to 1972/01/01
		final int nDays1970To1972 = 730;

		char[] clTime = new char[22];

		// Shifts to local time by getUTCOffset and counts days from 1972-01-01. That year is a
		// leap year, so every 1461-day cycle from then starts with its leap year.
		long nSeconds = ( utime + getUTCOffset() ) / 1000;
		int nDays = (int)( nSeconds / 86400 ) - nDays1970To1972;
		int nSecOfDay = (int)( nSeconds % 86400 );

		clTime[4] = '/';
		clTime[7] = '/';
		clTime[10] = '(';
		// Day 0 (1972-01-01, Saturday) maps to index 6 of clDayOfWeek, each day after moves one
		// step, modulo 7.
		clTime[11] = V2CJStr.clDayOfWeek[( nDays + 6 ) % 7]; // 1972/1/1 was Saturday
		clTime[12] = ')';
		clTime[13] = ' ';

		// Multiplying by 4 before dividing by 1461 places the leap day in cycle year 0: day 365
		// gives 1460/1461 = year 0, day of year 365 (Dec 31 1972); day 366 gives 1464 = 1×1461 +
		// 3, year 1, day of year 3>>>2 = 0 (Jan 1 1973).
		int nYears = ( nDays << 2 ) / ( 365 + 365 + 366 + 365 );
		int nDayOfYear = ( nDays << 2 ) % ( 365 + 365 + 366 + 365 ) >>> 2;

		setIntChars( 1972 + nYears, false, clTime, 3 );

		// sa is 1 only in the first year of each cycle, the leap year.
		int sa = nYears % 4 == 0 ? 1 : 0;

		// month from the day of the year (month starts at 31, 59, 90, ... days; +1 after February in leap years)
		int nMonth;
		{
			// Month starts are 31, 59, 90, ... days, shifted one day after February in leap years.
			// Day 59 with sa=1 stays in February as day 28, printed 29 (Feb 29); with sa=0 it
			// becomes March day 0, printed 1.
			if ( nDayOfYear < 31 ) {
				nMonth = 1;
			}
			else if ( nDayOfYear < 59 + sa ) {
				nMonth = 2; nDayOfYear -= 31;
			}
			else if ( ( nDayOfYear -= sa ) < 90 ) {
				nMonth = 3; nDayOfYear -= 59;
			}
			else if ( nDayOfYear < 120 ) {
				nMonth = 4; nDayOfYear -= 90;
			}
			else if ( nDayOfYear < 151 ) {
				nMonth = 5; nDayOfYear -= 120;
			}
			else if ( nDayOfYear < 181 ) {
				nMonth = 6; nDayOfYear -= 151;
			}
			else if ( nDayOfYear < 212 ) {
				nMonth = 7; nDayOfYear -= 181;
			}
			else if ( nDayOfYear < 243 ) {
				nMonth = 8; nDayOfYear -= 212;
			}
			else if ( nDayOfYear < 273 ) {
				nMonth = 9; nDayOfYear -= 243;
			}
			else if ( nDayOfYear < 304 ) {
				nMonth = 10; nDayOfYear -= 273;
			}
			else if ( nDayOfYear < 334 ) {
				nMonth = 11; nDayOfYear -= 304;
			}
			else {
				nMonth = 12; nDayOfYear -= 334;
			}
		}

		// Day of month is written one-based.
		setIntChars( nMonth, true, clTime, 6 );
		setIntChars( nDayOfYear + 1, true, clTime, 9 );

		clTime[16] = ':';
		clTime[19] = ':';

		// Seconds, minutes and hours are written from the right; after two divisions the value is
		// below 24, so the last %60 leaves it unchanged.
		setIntChars( nSecOfDay % 60, true, clTime, 21 );
		nSecOfDay /= 60;
		setIntChars( nSecOfDay % 60, true, clTime, 18 );
		nSecOfDay /= 60;
		setIntChars( nSecOfDay % 60, true, clTime, 15 );

		// The result has the fixed 22-char layout yyyy/MM/dd(W) HH:mm:ss.
		sTime = new String( clTime );
		return true;
	}

	/**
	 * Writes the last 2 (b2d) or 4 decimal digits of dd so the final digit sits at nOfs; 7 with
	 * b2d gives "07", 2008 without it gives "2008", and higher digits are dropped.
	 */
	static void setIntChars( int dd, boolean b2d, char[] clTime, int nOfs )
	{
		clTime[nOfs] = (char)( '0' + dd % 10 );
		dd /= 10; clTime[nOfs - 1] = (char)( '0' + dd % 10 );
		if ( !b2d ) {
			dd /= 10; clTime[nOfs - 2] = (char)( '0' + dd % 10 );
			dd /= 10; clTime[nOfs - 3] = (char)( '0' + dd % 10 );
		}
	}

	/**
	 * Month lookup by first letter minus 'D'; zero slots mean the letter is ambiguous or unknown.
	 */
	private static int[] ilMonth0 = new int[16];
	static {
		ilMonth0[ 0] = 12;
		ilMonth0[ 2] = 2;
		ilMonth0[10] = 11;
		ilMonth0[11] = 10;
		ilMonth0[15] = 9;
	}

	/**
	 * Fallback parsers for the REST and search created_at layouts; both use the preview time zone,
	 * the same zone as the display formatter.
	 */
	static
	{
		vCreatedAtFormat = new SimpleDateFormat( "EEE MMM dd HH:mm:ss ZZZZZ yyyy" );
		vSearchCreatedAtFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss ZZZZZ" );

		initDateFormat();

		TimeZone vTZ = V2CBBS.tzWritePreview;
		vCreatedAtFormat.setTimeZone( vTZ );
		vSearchCreatedAtFormat.setTimeZone( vTZ );
	}

	// 日付操作サブルーチン群ここまで
	////////////////////////////////////////////////////////////////////////////////////////

	void parseDateAndID( V2CThreadRes vRes )
	{
		// Base parsing runs only when no time was set, since lTime is 0 or less until one of the
		// time parsers succeeds.
		if ( lTime <= 0 ) {
			super.parseDateAndID( vRes );
		}
	}

	//////////////////////////////////////////////////////////////////////
	// V2CTextSegment from V2CResItem を上書き
	//

	void replaceEntities( Map map )
	{
		// Swaps shortened URLs in parsed link segments for their expanded forms using the urls and
		// media entities of the tweet, or of the retweeted status for a retweet. Returns early
		// when there are no entities.
		Map item0;
		List urls, media;
		int nUrls;
		List entities;
		if ( isRetweet() ) {
			item0 = getMap( map, "retweeted_status" );
			if ( item0 == null ) {
				return;
			}
		}
		else {
			item0 = map;
		}

		item0 = getMap( item0, "entities" );
		if ( item0 == null ) {
			return;
		}

		urls = getList( item0, "urls" );
		media = getList( item0, "media" );
		// urls come first and media after, with nUrls marking the boundary so media entries can be
		// told apart by index.
		if ( urls != null ) {
			nUrls = urls.size();
			if ( media != null ) {
				entities = new ArrayList( urls );
				entities.addAll( media );
			}
			else {
				entities = urls;
			}
		}
		else {
			nUrls = 0;
			if ( media != null ) {
				entities = media;
			}
			else {
				return;
			}
		}
		V2CTextSegment[] vlSegUnits = vlTextSegment;
		int nSegUnits = nTextSegment;
		V2CTextSegment vShortTS;
		Object obj;
		String sShortURL;
		String sLongURL;
		Map map2;
		for ( int i=0; i<nSegUnits; i++ ) {
			vShortTS = vlSegUnits[i];
			if ( vShortTS instanceof V2CLinkTextSegment ) {
				sShortURL = ( (V2CLinkTextSegment)vShortTS ).getURLString();
				if ( sShortURL == null ) {
					continue;
				}
				// Entities are searched from the end and the first one whose url equals the
				// segment's URL wins.
				for ( int j=entities.size()-1; j>=0; j-- ) {
					obj = entities.get( j );
					if ( !( obj instanceof Map ) ) {
						continue;
					}
					map2 = (Map)obj;
					if ( V2CMiscUtil.isEqual( sShortURL, map2.get( "url" ) ) ) {
						// Entries from urls register expanded_url; media entries register
						// media_url when their type is photo and expanded_url otherwise. E.g.
						// nUrls=2 and j=2 with type photo picks media_url.
						String sKey = j < nUrls ? "expanded_url" : V2CMiscUtil.isEqual( getString( map2, "type" ), "photo" ) ? "media_url" : "expanded_url";
						sLongURL = getString( map2, sKey );
						if ( sLongURL != null && sLongURL.length() > 0 ) {
							// The registered mapping and the shown text can differ: the segment
							// text is always replaced with expanded_url, even for photos.
							V2CShortURLUtil.addFixedMapping( sShortURL, sLongURL );
						}
						sLongURL = getString( map2, "expanded_url" );
						if ( sLongURL != null && sLongURL.length() > 0 ) {
							replaceSegmentString( i, vShortTS, sLongURL );
						}
						break;
					}
				}
			}
		}
	}

	boolean mayBeChangedFromOriginal( V2CThreadRes vRes )
	{
		if ( super.mayBeChangedFromOriginal( vRes ) ) {
			return true;
		}
		if ( nLinks <= 0 ) {
			return false;
		}
		V2CTextSegment[] vlSegUnits = vlTextSegment;
		V2CTextSegment vShortTS;
		String sShortURL;
		for ( int i=nTextSegment-1; i>=0; i-- ) {
			vShortTS = vlSegUnits[i];
			if ( vShortTS instanceof V2CLinkTextSegment ) {
				sShortURL = ( (V2CLinkTextSegment)vShortTS ).getURLString();
				if ( sShortURL == null ) {
					continue;
				}
				if ( sShortURL.startsWith( "http://t.co/" ) ) {
					return true;
				}

			}
		}
		return false;
	}

	String getURLString()
	{
		return getURLString( false );
	}

	/**
	 * With bIRT the URL names the replied-to tweet, or null without reply info; otherwise it is
	 * author name plus getOriginalTweetID, so a retweet links to the original post.
	 */
	String getURLString( boolean bIRT )
	{
		if ( bIRT ) {
			V2CIRTInfo vTemp = vIRTInfo;
			if ( vTemp == null ) {
				return null;
			}
			return "https://twitter.com/"+vTemp.sUserName+"/status/"+vTemp.iTweetID;
		}
		return "https://twitter.com/" + getUserName() + "/status/"+getOriginalTweetID();
	}

	//////////////////////////////////////////////////////////////////////
	// V2CResItem 公開メソッドを上書き
	//

	public int compareTo( Object other )
	{
		// Equal ids return 0; a non-tweet argument fails the cast with ClassCastException.
		long iID0 = iTweetID;
		long iID1 = ( (V2CTweetItem)other ).iTweetID;

		if ( iID0 > iID1 ) {
			return 1;
		}
		if ( iID0 >= iID1 ) {
			return 0;
		}
		return -1;
	}

	//////////////////////////////////////////////////////////////////////
	// 内部用メソッドを上書き
	//


	long getTweetID()
	{
		return iTweetID;
	}

	/**
	 * For a retweet this is the original's id; iTweetID remains the retweet's own id.
	 */
	long getOriginalTweetID()
	{
		V2CRetweetInfo vTemp = vRetweetInfo;
		return vTemp == null ? iTweetID : vTemp.iRetweetedID;
	}

	long getUserID()
	{
		return iUserID;
	}

	/**
	 * For a retweet this is the retweeter's id, while getUserID returns the original author's.
	 */
	long getOwnerUserID()
	{
		V2CRetweetInfo vTemp = vRetweetInfo;
		return vTemp == null ? iUserID : vTemp.iRetweetUserID;
	}

	CharSequence getNameToDraw()
	{
		// A per-user replacement name, when configured, takes precedence over the parsed display
		// name.
		V2CTwitterUserProperty vProp = getUserProperty();
		if ( vProp != null ) {
			String sReplacedName = vProp.getReplacedName();
			if ( sReplacedName != null ) {
				return sReplacedName;
			}
		}
		return super.getNameToDraw();
	}

	V2CHighlightStyle getUserNameHighlight()
	{
		V2CTwitterUserProperty vProp = getUserProperty();
		return vProp == null ? null : vProp.getHighlightStyle();
	}

	/**
	 * Caches the property once found. While none exists it looks again only after
	 * V2CTwitterUserProperty.nAddCount has changed since the last lookup, and never when the
	 * marker is -1 (search items and locally built items).
	 */
	V2CTwitterUserProperty getUserProperty()
	{
		V2CTwitterUserProperty vTemp = vTwitterUserProperty;
		if ( vTemp != null ) {
			return vTemp;
		}
		if ( nLastUsrPropAddCount == V2CTwitterUserProperty.nAddCount ) {
			return null;
		}
		if ( nLastUsrPropAddCount == -1 ) {
			return null;
		}
		nLastUsrPropAddCount = V2CTwitterUserProperty.nAddCount;
		vTemp = V2CTwitterUserProperty.get( iUserID );
		if ( vTemp != null ) {
			vTwitterUserProperty = vTemp;
		}
		return vTemp;
	}

	void setOldSearchUID()
	{
		bUserState |= MASK_OLDUID;
	}

	/**
	 * True unless setOldSearchUID has been called.
	 */
	boolean hasCorrectUID()
	{
		return ( bUserState & MASK_OLDUID ) == 0;
	}

	String getURLString( V2CThreadItem vthi )
	{
		return getURLString();
	}

	boolean isProtectedUser()
	{
		return ( bUserState & MASK_PROTECTED ) != 0;
	}

	String getUserName()
	{
		return sUserName;
	}

	/**
	 * For a retweet this is the retweeter's screen name, while getUserName returns the original
	 * author's.
	 */
	String getOwnerUserName()
	{
		V2CRetweetInfo vTemp = vRetweetInfo;
		return vTemp == null ? sUserName : vTemp.sRetweetUserName;
	}

	void setFavorited( boolean bState )
	{
		bFavorited = bState;
	}

	boolean isFavorited()
	{
		return bFavorited;
	}

	String getProfileImageURLString()
	{
		return sProfileImageURL;
	}

	V2CLink getLink()
	{
		return vProfileImageLink;
	}

	/**
	 * Refreshes the link from history only when links changed since the recorded generation, then
	 * records nCurrentGeneration for the next check.
	 */
	V2CLink getLink( int nCurrentGeneration )
	{
		if ( V2CLink.changedSince( nLastProfileImageLinkCheckTime ) ) {
			vProfileImageLink = V2CLink.getFromHistory( sProfileImageURL );
			nLastProfileImageLinkCheckTime = nCurrentGeneration;
		}
		return vProfileImageLink;
	}

	public V2CLink getLink( boolean bRebuild )
	{
		if ( bRebuild ) {
			vProfileImageLink = V2CLink.getFromHistory( sProfileImageURL );
		}
		return vProfileImageLink;
	}

	/**
	 * Creates the link only once, when the item has an image URL and no link yet.
	 */
	V2CLink getLinkOrCreate( boolean bIfModified )
	{
		if ( vProfileImageLink == null && sProfileImageURL != null ) {
			vProfileImageLink = V2CLink.getLinkOrCreate( sProfileImageURL, bIfModified );
		}
		return vProfileImageLink;
	}

	V2CImageSet getImage()
	{
		return getImage( vProfileImageLink, getUserProperty() );
	}

	V2CImageSet getImage( int nCurrentGeneration )
	{
		return getImage( getLink( nCurrentGeneration ), getUserProperty() );
	}

	/**
	 * A per-user avatar name overrides the profile image; the loaded image is cached in
	 * hmLocalIconImages by name. Without an avatar it falls back to the link's local image and
	 * then to visEmptyProfileImage.
	 */
	static V2CImageSet getImage( V2CLink vLink, V2CTwitterUserProperty vProp )
	{
		if ( vProp != null ) {
			String sAvatarName = vProp.getAvatarName();
			if ( sAvatarName != null ) {
				HashMap hmTemp = hmLocalIconImages;
				V2CImageSet vImage;
				synchronized ( hmTemp ) {
					vImage = (V2CImageSet)hmTemp.get( sAvatarName );
				}
				if ( vImage != null ) {
					return vImage;
				}
				// Only a successful load is cached, so a missing avatar file is looked up again on
				// each call.
				vImage = V2CLocalFileHandler.getAvatarImage( sAvatarName );
				if ( vImage != null ) {
					synchronized ( hmTemp ) {
						hmTemp.put( sAvatarName, vImage );
						hmTemp = null;
					}
					return vImage;
				}
				hmTemp = null;
			}
		}
		if ( vLink == null ) {
			return visEmptyProfileImage;
		}
		V2CImageSet rv = vLink.getLocalImage();
		if ( rv == null ) {
			rv = visEmptyProfileImage;
		}
		return rv;
	}

	String getRetweetProfileImageURLString()
	{
		return vRetweetInfo == null ? null : vRetweetInfo.sRetweetProfileImageURL;
	}

	V2CLink getRetweetLink()
	{
		return vRetweetInfo == null ? null : vRetweetInfo.vRetweetProfileImageLink;
	}

	V2CLink getRetweetLink( int nCurrentGeneration )
	{
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetLink( nCurrentGeneration );
	}

	public V2CLink getRetweetLink( boolean bRebuild )
	{
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetLink( bRebuild );
	}

	V2CLink getRetweetLinkOrCreate( boolean bIfModified )
	{
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetLinkOrCreate( bIfModified );
	}

	V2CImageSet getRetweetImage()
	{
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetImage();
	}

	V2CImageSet getRetweetImage( int nCurrentGeneration )
	{
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetImage( nCurrentGeneration );
	}

	boolean isRetweet()
	{
		return vRetweetInfo != null;
	}

	long getRetweetedID()
	{
		return vRetweetInfo == null ? 0 : vRetweetInfo.iRetweetedID;
	}

	long getRetweetUserID()
	{
		return vRetweetInfo == null ? 0 : vRetweetInfo.iRetweetUserID;
	}

	String getRetweetUserName()
	{
		return vRetweetInfo == null ? null : vRetweetInfo.sRetweetUserName;
	}

	String getRetweetName()
	{
		return vRetweetInfo == null ? null : vRetweetInfo.sRetweetName;
	}

	String getRTTimeString()
	{
		return vRetweetInfo == null ? null : vRetweetInfo.sRetweetTime;
	}

	String getSource()
	{
		return sSource;
	}

	String getPlaceName()
	{
		return sPlace;
	}

	/**
	 * Without reply info the name is taken from a leading mention in the text.
	 */
	String getInReplyToName()
	{
		V2CIRTInfo vTemp = vIRTInfo;
		return vTemp == null ? getToUserFromMessage() : vTemp.sUserName;
	}

	private String getToUserFromMessage()
	{
		// Matches only when the text starts with "@" or ".@"; ".@alice thanks" gives "alice", and
		// "@bob: hi" gives "bob:" because the group runs to the first space.
		if ( getMessage().charAt(0) == '@' || ( getMessage().charAt(0) == '.' && getMessage().charAt(1) == '@' ) ) {
			Matcher m = replyToUser.matcher( getMessage() );
			if ( m.find() ) {
				return m.group(1);
			}
		}
		return null;
	}

	long getInReplyToTweetID()
	{
		V2CIRTInfo vTemp = vIRTInfo;
		return vTemp == null ? 0 : vTemp.iTweetID;
	}

	long getInReplyToUserID()
	{
		V2CIRTInfo vTemp = vIRTInfo;
		return vTemp == null ? 0 : vTemp.iUserID;
	}

	V2CTweetContributors getContributors()
	{
		return vTweetContributors;
	}

	String getContributorName()
	{
		V2CTweetContributors vTemp = vTweetContributors;
		return vTemp == null ? null : vTemp.getUserName();
	}

	void setFilteredState( int iState )
	{
		iFilteredState = iState;
	}

	int getFilteredState()
	{
		return iFilteredState;
	}

	int getIndexInFile()
	{
		return iIndexInFile;
	}

	/**
	 * Moves the file index back after text is cut from the log, clamped at 0: index 100 with a cut
	 * of 30 becomes 70, with a cut of 120 becomes 0.
	 */
	void logFileTruncated( int nLenDiff )
	{
		int a = iIndexInFile;
		iIndexInFile = nLenDiff >= a ? 0 : a - nLenDiff;
	}

	void tweetInserted( int nLenDiff )
	{
		iIndexInFile += nLenDiff;
	}

	/**
	 * Reports the replied-to tweet as the single reference: ilResRef[0] holds the count 1 and
	 * ilResRef[1] its response index. Items with response number 0 or less, no reply info or a
	 * reply id of 0 or less, or whose target getTweetOfID does not find, report nothing.
	 */
	boolean getAllResRef( int[] ilResRef, V2CThreadRes vThreadRes )
	{
		int nRes = iRes;
		if ( nRes <= 0 ) {
			return false;
		}

		V2CIRTInfo vTemp = vIRTInfo;
		if ( vTemp == null ) {
			return false;
		}
		long iIRTID = vTemp.iTweetID;
		if ( iIRTID <= 0 ) {
			return false;
		}

		V2CTwitterThreadRes vRes = (V2CTwitterThreadRes)vThreadRes;

		V2CTweetItem vTweetItem = vRes.getTweetOfID( iIRTID, nRes );
		if ( vTweetItem == null ) {
			return false;
		}

		ilResRef[0] = 1;
		ilResRef[1] = vTweetItem.getResIndex();
		return true;
	}

	/**
	 * This and the three overrides below have empty bodies, so the inherited versions do nothing
	 * for tweet items.
	 */
	void findResRefs()
	{
	}

	void findIDRefs( V2CThreadRes vRes )
	{
	}

	void addAvatar()
	{
	}

	void checkSSSP()
	{
	}

	/**
	 * Text used for notifications: screen name, colon, then the item's toString.
	 */
	String getNotificationMessage()
	{
		StringBuffer vSB = new StringBuffer();
		vSB.append( getUserName() );
		vSB.append( ": " );
		vSB.append( toString() );
		return vSB.toString();
	}

	/**
	 * Returns the name after '@' for a mention segment, null when the segment does not start with
	 * '@' or checkID rejects the name.
	 */
	String getUserName( V2CLinkTextSegment vShortTS )
	{
		if ( vShortTS == null ) {
			return null;
		}
		int nStart = vShortTS.getSegmentStartIndex();
		char[] clMsg = this.clMsg;
		if ( nStart < 0 || clMsg[nStart] != '@' ) {
			return null;
		}
		String sUserName = new String( clMsg, nStart + 1, vShortTS.length() - 1 );
		return V2CTwitterUser.checkID( sUserName ) ? sUserName : null;
	}

	/**
	 * Sums, for every http or https link longer than 3 chars, its length minus the configured
	 * shortened length; a 40-char https link adds 40 - SHORT_URL_LENGTH_HTTPS, which is negative
	 * when the link is shorter.
	 */
	int calcMessageLengthOffsetByTCO()
	{
		int nRetVal = 0;
		V2CTextSegment[] vlSegUnits = vlTextSegment;
		for ( int i=nTextSegment-1; i>=0; i-- ) {
			V2CTextSegment vShortTS = vlSegUnits[i];
			if ( vShortTS instanceof V2CLinkTextSegment ) {
				V2CLinkTextSegment vLTS = (V2CLinkTextSegment)vShortTS;
				int nLength = vLTS.length();
				if ( nLength > TCO_SHORTEN_URL_LENGTH ) {
					String s = vLTS.toString();
					if ( s.startsWith( "http://" ) ) {
						nRetVal += nLength - V2CTwitterBBS.SHORT_URL_LENGTH;
					}
					else if ( s.startsWith( "https://" ) ) {
						nRetVal += nLength - V2CTwitterBBS.SHORT_URL_LENGTH_HTTPS;
					}
				}
			}
		}
		return nRetVal;
	}

	private final static int TCO_SHORTEN_URL_LENGTH = 3;

	/**
	 * A user link starts with '@' and the rest is only ASCII letters, digits and underscore.
	 */
	boolean isUserLink( V2CLinkTextSegment vLTS )
	{
		byte bl[] = blTwitterRefChar;

		char[] clMsg = this.clMsg;
		int nStart = vLTS.getSegmentStartIndex();
		if ( nStart < 0 || clMsg[nStart] != '@' ) {
			return false;
		}
		int nEnd = vLTS.getSegmentEndIndex();
		int c;
		for ( int j=nStart+1; j<nEnd; j++ ) {
			c = clMsg[j];
			if ( c >= 0x80 || bl[c] == 0 ) {
				return false;
			}
		}
		return true;
	}

	boolean isHashLink( V2CLinkTextSegment vLTS )
	{
		if ( vLTS == null ) return false;
		char first = vLTS.charAt(0);
		// Both the ASCII and the fullwidth number sign mark a hashtag.
		if ( first != '#' && first != '＃' ) return false;
		return true;
	}

	/**
	 * A normal link passes the base test and is neither a hashtag nor a user link as defined by
	 * isUserLink.
	 */
	boolean isNormalLink( V2CTextSegment vLTS )
	{
		if ( !super.isNormalLink( vLTS ) ) {
			return false;
		}
		char c = vLTS.charAt(0);
		if ( c == '#' || c == '＃' ) return false;

		byte bl[] = blTwitterRefChar;

		char[] clMsg = this.clMsg;
		int nStart = vLTS.getSegmentStartIndex();
		if ( nStart < 0 || clMsg[nStart] != '@' ) {
			return true;
		}
		int nEnd = vLTS.getSegmentEndIndex();
		for ( int j=nStart+1; j<nEnd; j++ ) {
			c = clMsg[j];
			if ( c >= 0x80 || bl[c] == 0 ) {
				return true;
			}
		}
		return false;
	}

	int getNNormalLinks()
	{
		if ( nLinks == 0 ) {
			return 0;
		}

		V2CTextSegment[] vlSegUnits = vlTextSegment;
		int nSegUnits = nTextSegment;

		int nRetVal = 0;

		for ( int i=0; i<nSegUnits; i++ ) {
			if ( isNormalLink( vlSegUnits[i] ) ) {
				nRetVal++;
			}
		}
		return nRetVal;
	}

	/**
	 * Returns the mention colour of the first configured user, from the end of the list, whose
	 * screen name equals a type-8 '@' segment; the owner is skipped when cRT is 'M' or 'D'. Null
	 * when nothing matches.
	 */
	Color getMentionBG( char cRT, V2CTwitterUser vOwnerUser )
	{
		V2CTwitterUser[] vlUsers = V2CTwitterUser.getMentionBGUsers();
		int nUsers = vlUsers.length;
		if ( nUsers == 0 ) {
			return null;
		}
		char[] clMsg = this.clMsg;

		V2CTextSegment[] vlSegUnits = vlTextSegment;
		int nSegUnits = nTextSegment;
		V2CTextSegment vTS;
		for ( int i=0; i<nSegUnits; i++ ) {
			vTS = vlSegUnits[i];
			if ( vTS.getType() != 8 ) {
				continue;
			}
			int nStart = vTS.getSegmentStartIndex();
			if ( nStart < 0 || clMsg[nStart] != '@' ) {
				continue;
			}
			nStart++;
			int nEnd = vTS.getSegmentEndIndex();
			for ( int k=nUsers-1; k>=0; k-- ) {
				V2CTwitterUser vUser = vlUsers[k];
				if ( vUser == vOwnerUser && ( cRT == 'M' || cRT == 'D' ) ) {
					continue;
				}
				String sMName = vUser.getUserName();
				if ( sMName == null ) {
					continue;
				}
				int nLength = sMName.length();
				// A length mismatch skips the character loop.
				if ( nLength != nEnd - nStart ) {
					continue;
				}
				int cMsg;
				int cTS;
				// Compares from the last char; any char up to 'Z' gets 32 added on both sides, so
				// 'B' and 'b' both become 98 and digits shift equally and still match.
				for ( int j=nLength-1; ; j-- ) {
					if ( j < 0 ) {
						return vUser.getMentionBG();
					}
					cTS = sMName.charAt(j);
					if ( cTS <= 'Z' ) {
						cTS += 32;
					}
					cMsg = clMsg[nStart + j];
					if ( cMsg <= 'Z' ) {
						cMsg += 32;
					}
					if ( cTS != cMsg ) {
						break;
					}
				}
			}
		}
		return null;
	}


	/**
	 * Null for an index past the list, a non-object entry, or text shorter than 2 chars.
	 */
	private String getHashTag( List list, int index )
	{
		if ( index >= list.size() ) return null;
		Object objHashTag = list.get( index );
		if ( !( objHashTag instanceof Map ) ) return null;
		Map mapHashTag = (Map)objHashTag;
		String text = getString( mapHashTag, "text" );
		if ( text == null || text.length() < 2 ) return null;
		return text;
	}


	/**
	 * Decides whether a char can continue a hashtag as a non-ASCII word char: Latin-1 letters
	 * except the multiplication and division signs, Cyrillic, Hangul jamo and syllables, kana, the
	 * iteration mark, CJK ideographs from U+3400 except U+4DC0 to U+4DFF, compatibility ideographs
	 * and fullwidth or halfwidth letters, digits and kana. Surrogates and private use return
	 * false.
	 */
	private static boolean isJHC( char c )
	{
		switch ( c >>> 12 ) {
		case 0x0:
			if ( c < 0xc0 ) {
				return false;
			}
			if ( c <= 0xd6
			   || c >= 0xd8 && c <= 0xf6
			   || c >= 0xf8 && c <= 0xff
			   || c >= 0x400 && c <= 0x527
			   ) {
				return true;
			}
			return false;
		case 0x1:
			if ( c >= 0x1100 && c <= 0x11ff ) {
				return true;
			}
			return false;
		case 0x2:
			return false;
		case 0x3:
			if ( c == 0x3005
			   || c >= 0x3041 && c <= 0x309A
			   || c >= 0x30A1 && c <= 0x30FC
			   || c >= 0x3130 && c <= 0x318E
			   ) {
				return true;
			}
			if ( 0x3400 <= c ) {
				return true;
			}
			return false;
		case 0x4:
			if ( c <= 0x4dbf || 0x4e00 <= c ) {
				return true;
			}
			return false;
		case 0x5:
		case 0x6:
		case 0x7:
		case 0x8:
		case 0x9:
			return true;
		case 0xa:
			if ( c >= 0xa960 && c <= 0xa97f || 0xac00 <= c ) {
				return true;
			}
			return false;
		case 0xb:
		case 0xc:
			return true;
		case 0xd:
			if ( c <= 0xd7af || c >= 0xd7b0 && c <= 0xd7ff ) {
				return true;
			}
			return false;
		case 0xe:
			return false;
		case 0xf:
			if ( c >= 0xf900 && c <= 0xfaff
			   || c >= 0xff10 && c <= 0xff19
			   || c >= 0xff21 && c <= 0xff3a
			   || c >= 0xff41 && c <= 0xff5a
			   || c >= 0xff66 && c <= 0xff9f
			   || c >= 0xffa1 && c <= 0xffdc
			   ) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Chars before a '#' that allow a hashtag made of these word chars: whitespace, spaces from
	 * U+2000 to U+200B, brackets and quotes in ASCII and fullwidth forms, and common CJK
	 * punctuation.
	 */
	private static boolean isJHCSep( char c )
	{
		if ( ( c >= 0x0009 && c <= 0x000d || c >= 0x2000 && c <= 0x200b )
			 || " \u3000\u00a0\ufeff[]\uff3b\uff3d\uff08\uff09{}\uff5b\uff5d\u2018\u2019\u201c\u201d\u300c\u300d\uff62\uff63\u300e\u300f<>\u3010\u3011\u3002\u3001.,\uff01!?\uff1f:\uff1a\u30fc\u2500".indexOf( c ) >= 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Chars that may end a hashtag of these word chars cleanly: a wider set than isJHCSep, adding
	 * Roman numerals, ASCII quotes, slash, ampersand, hyphen and more CJK marks.
	 */
	private static boolean isJHCTerm( char c )
	{
		if ( ( c >= 0x0009 && c <= 0x000d || c >= 0x2000 && c <= 0x200b || c >= 0x2160 && c <= 0x217f )
			 || " \u3000\u00a0\ufeff[]\uff3b\uff3d()\uff08\uff09{}\uff5b\uff5d\u2018\u2019\u201c\u201d\"'\u300c\u300d\uff62\uff63\u300e\u300f<>\u3010\u3011\u3002\u3001\u3003\u309d\u309e\u30fe\u30fd\uff64.,~\uff01!?\uff1f:\uff1a/\uff0f&\uff06\u2500-\u2606\uff65\u30fb\uff5e"
			 .indexOf( c ) >= 0 ) {
			return true;
		}
		return false;
	}


	/**
	 * After the base pass, scans the text between existing link segments for '#' or '@' anchors
	 * and adds them as link segments. A segment is added only when a terminating char is seen, so
	 * an anchor still open at the end of a gap adds nothing. Segments added here are not counted
	 * in nSegUnits and are not rescanned.
	 */
	void findNormalLinks( V2CThreadRes vRes )
	{
		super.findNormalLinks( vRes );

		String eachTagText = null;
		List ilHashTagList = null;
		int nCurrentHashTag = -1;

		byte[] bl = blTwitterRefChar;
		char[] clMsg = this.clMsg;
		int nMsgLength = this.nMsgLength;

		V2CTextSegment[] vlSegUnits = vlTextSegment;
		int nSegUnits =nTextSegment;

		// start of the text not yet scanned
		int nScanStart = 0;
		// The extra final round (a0 == nSegUnits) scans from the last segment's end to the message
		// length.
		for ( int a0=0; a0<=nSegUnits; a0++ ) {
			V2CTextSegment vShort;
			int a1;
			if ( a0 < nSegUnits ) {
				vShort = vlSegUnits[a0];
				if ( !( vShort instanceof V2CLinkTextSegment ) ) {
					continue;
				}
				a1 = vShort.getSegmentStartIndex();
			}
			else {
				vShort = null;
				a1 = nMsgLength;
			}
			// Skips segments that start at or before text already scanned.
			if ( a1 <= nScanStart ) {
				continue;
			}

			boolean bAnchor = false;
			boolean bAtUser = false;
			boolean bMayBeURL = false;
			int nStart = 0;
			int nMayBeLimit = -1;
			boolean bJHC = false;
			char cCur = '\0';
			// character just before the current '#' or '@'
			int cBeforeAnchor = 0;
			for ( int i=nScanStart; i<a1; i++ ) {
				int cPrev = cCur;
				cCur = clMsg[i];

				if ( !bAnchor ) {
					if ( cCur != '#' && cCur != '＃' ) {
						if ( cCur != '@' ) {
							continue;
						}
						cBeforeAnchor = cPrev;
					}
					else {
						if ( eachTagText != null && ( i + eachTagText.length() <= a1  ) ) {
							boolean isExternal = true;
							for ( int j = eachTagText.length() - 1; j >= 0 ; j-- ) {
								if ( clMsg[ i + j + 1 ] != eachTagText.charAt(j) ) {
									isExternal = false;
									break;
								}
							}
							if ( isExternal ) {
								nStart = i;
								i += eachTagText.length();
								nCurrentHashTag++;
								eachTagText = getHashTag( ilHashTagList, nCurrentHashTag );
								bAnchor = true;
								bAtUser = false;
								bMayBeURL = true;
								bJHC = false;
								continue;
							}
						}
						// A '#' right after an ASCII letter, digit or underscore is not an anchor,
						// so "abc#tag" is left alone; '@' has no such check.
						if ( cPrev != 0 && cPrev < 0x80 && bl[cPrev] != 0 ) {
							continue;
						}
						cBeforeAnchor = cPrev;
						nMayBeLimit = -1;
					}
					bAnchor = true;
					bAtUser = cCur == '@';
					bMayBeURL = false;
					bJHC = false;
					nStart = i;
					continue;
				}

				// Mentions continue over ASCII word chars; any other char ends them.
				if ( bAtUser ) {
					if ( cCur < 0x80 && bl[cCur] != 0 ) {
						continue;
					}
				}
				else {
					if ( cCur < 0x80 && bl[cCur] != 0 ) {
						// A hashtag becomes linkable once it has an ASCII word char other than a
						// digit before any CJK-type char, so "#123" never links.
						if ( !bMayBeURL && nMayBeLimit < 0 && ( cCur < '0' || cCur > '9' ) ) {
							bMayBeURL = true;
						}
						continue;
					}
					// The first such char is remembered as a possible cut point; if the char
					// before the anchor is not a separator, the anchor is dropped.
					if ( isJHC( cCur ) ) {
						if ( nMayBeLimit < 0 ) {
							nMayBeLimit = i;
						}
						if ( bJHC ) {
							continue;
						}
						if ( cBeforeAnchor != 0 && !isJHCSep( (char)cBeforeAnchor ) ) {
							bAnchor = false;
							continue;
						}
						bJHC = true;
						continue;
					}
				}

				bAnchor = false;

				if ( bAtUser ) {
					if ( ( cCur == '.' || cCur == '-' ) && i+2<a1 && V2CMiscUtil.isAlnum( cBeforeAnchor ) && V2CMiscUtil.isAlnum( clMsg[i+1] ) ) {
						continue;
					}
				}
				else if ( bJHC ) {
					// An unsuitable terminator cuts the tag back to its ASCII part when it had
					// one, e.g. ending before the first CJK char; otherwise the anchor is dropped.
					if ( !isJHCTerm( cCur ) ) {
						if ( !bMayBeURL || nMayBeLimit < 0 ) {
							continue;
						}
						i = nMayBeLimit;
					}
				}
				else if ( !bMayBeURL ) {
					continue;
				}
				int nEnd = i;

				// More than the sign alone is required, and mentions are capped at 32 chars
				// including '@'.
				if ( nEnd > nStart + 1 && ( !bAtUser || nEnd <= nStart + 32 ) ) {
					V2CLinkTextSegment vLTS = new V2CLinkTextSegment( iRes, clMsg, nStart, nEnd );
					if ( vLTS.parseURL() ) {
						String sURL = vLTS.getURLString();
						// Only URLs longer than 7 chars are kept; segments are added under
						// oTSLockObject.
						if ( sURL != null && sURL.length() > 7 ) {
							nLinks++;
							synchronized ( oTSLockObject ) {
								addTextSegment( vLTS );
							}
						}
					}
				}
			}
			// After the final round the method returns; otherwise scanning resumes after the
			// current segment.
			if ( vShort == null ) {
				return;
			}
			nScanStart = vShort.getSegmentEndIndex();
		}
	}


	/**
	 * Returns the URL unchanged when every char is allowed by blHTTP, otherwise the
	 * percent-encoded form; null in gives null out.
	 */
	static String encodeProfileImageURL( String sURL )
	{
		if ( sURL == null ) {
			return null;
		}
		byte[] bl = blHTTP;
		final int nHTTPMap = bl.length;
		char c;
		for ( int i = sURL.length() - 1; i >= 0; i-- ) {
			if ( ( c = sURL.charAt( i ) ) >= nHTTPMap || bl[c] == 0 ) {
				return encodeProfileImageURL2( sURL );
			}
		}
		return sURL;
	}

	/**
	 * Encodes the UTF-8 bytes, copying allowed ones and writing the rest as % plus two uppercase
	 * hex digits: byte 227 gives c>>4 = 14 ('E') and c&0xf = 3, so "%E3".
	 */
	private static String encodeProfileImageURL2( String sURL )
	{
		byte[] ilURL;
		try {
			ilURL = sURL.getBytes( "UTF-8" );
		}
		catch ( UnsupportedEncodingException e ) {
			return null;
		}
		byte[] bl = blHTTP;
		final int nHTTPMap = bl.length;
		final int l = ilURL.length;
		int c;
		StringBuffer vSB = new StringBuffer( l * 2 );
		for ( int i = 0; i < l; i++ ) {
			c = ilURL[i] & 0xff;
			if ( c < nHTTPMap && bl[c] != 0 ) {
				vSB.append( (char)c );
				continue;
			}
			vSB.append( '%' );
			vSB.append( toHexDigit( c >> 4 ) );
			vSB.append( toHexDigit( c & 0xf ) );
		}
		return vSB.toString();
	}

	/**
	 * Maps 0–15 to '0'–'9' and 'A'–'F'.
	 */
	private static char toHexDigit( int cn )
	{
		return cn > 9 ? (char)( cn - 10 + 'A' ) : (char)( cn + '0' );
	}

	/**
	 * Runs the NG checks in order: keyword highlight weight, NG users, the client name by source,
	 * then the message text. The return value is false in every path.
	 */
	boolean findNGWords( V2CNGWordMatrix vNG, V2CKeywordHighlightSet vHL, V2CNGTwitterUserSet vNGUser, V2CNGTwitterClientSet vNGClient, V2CTwitterUser vOwner )
	{
		V2CKeywordHighlightItem[] vlNG = vHL.getKeywordHighlightItemArray();

		int nWeight = 0;
		nWeight = checkKeywordHighlightWeight( vlNG, nWeight );

		int nUserNGState = checkNGUser( vNGUser, nWeight, vOwner );
		if ( nUserNGState > 0 ) {
			iNGWeight = (byte)nUserNGState;
		}

		String sSource = this.sSource;
		if ( sSource != null ) {
			findNGWords( vNGClient, sSource );
		}

		findNGWords( vNG.getNGMessage(), this );

		return false;
	}

	/**
	 * Returns the resulting user weight, starting from nWeight. Each active matching item
	 * overwrites the display state, weight and transparency unless skipNG says the current hit
	 * prevails, so a later match can replace an earlier one. With MASK_OLDUID the match is by
	 * screen name; otherwise by user id or retweeter id.
	 */
	private int checkNGUser( V2CNGTwitterUserSet vNGUser, int nWeight, V2CTwitterUser vOwner )
	{
		if ( vNGUser == null ) {
			return nWeight;
		}
		int nUserState = nWeight;

		long iUserID;
		boolean bHit = nUserState > 0;
		boolean bTP = bTPNG;

		if ( ( bUserState & MASK_OLDUID ) != 0 ) {
			String sUserName = this.sUserName;
			if ( sUserName == null ) {
				return nUserState;
			}
			V2CNGTwitterUserItem[] ngArray = vNGUser.getNGTwitterUserItemArray();
			V2CNGTwitterUserItem vUser;
			String sTemp;
			int nItemWeight;
			boolean bTPItem;
			for ( int i=0; i<ngArray.length; i++ ) {
				vUser = ngArray[i];
				if ( vUser == null ) {
					continue; // never happens
				}
				if ( !vUser.isActive() ) {
					continue;
				}
				nItemWeight = vUser.getWeight();
				bTPItem = vUser.isTransparent();
				if ( bHit && skipNG( nUserState, nItemWeight, bTP, bTPItem ) ) {
					continue;
				}
				sTemp = vUser.getRawWord();
				if ( V2CMiscUtil.isEqual( sTemp, sUserName ) ) {
					// Items set to show mentions are skipped when the tweet mentions the owner's
					// screen name.
					if ( vUser.getShowMention() && ( vOwner != null && containsMentionToUser( vOwner.getUserName() ) ) ) {
						continue;
					}
					bHit = true;
					// Positive weight gives display state 0, anything else 3.
					nDispState = (byte)( nItemWeight > 0 ? 0 : 3 );
					vNGItem = vUser;
					nUserState = nItemWeight;
					iNGWeight = (byte)nItemWeight;
					bTPNG = bTP = bTPItem;
					vUser.setApplied();
				}
			}
			return nUserState;
		}
		iUserID = this.iUserID;
		long iRTUserID = vRetweetInfo == null ? 0 : vRetweetInfo.iRetweetUserID;
		V2CNGTwitterUserItem[] ngArray = vNGUser.getNGTwitterUserItemArray();
		int nItemWeight;
		boolean bTPItem;
		V2CNGTwitterUserItem vUser;
		for ( int i=0; i<ngArray.length; i++ ) {
			vUser = ngArray[i];
			if ( vUser == null ) {
				continue; // never happens
			}
			if ( !vUser.isActive() ) {
				continue;
			}
			nItemWeight = vUser.getWeight();
			bTPItem = vUser.isTransparent();
			if ( bHit && skipNG( nUserState, nItemWeight, bTP, bTPItem ) ) {
				continue;
			}
			long iID = vUser.getID();
			// A retweeter id of 0 or less is never compared.
			if ( iID != iUserID && ( iRTUserID <= 0 || iID != iRTUserID ) ) {
				continue;
			}
			if ( vUser.getShowMention() && ( vOwner != null && containsMentionToUser( vOwner.getUserName() ) ) ) {
				continue;
			}
			bHit = true;
			nDispState = (byte)( nItemWeight > 0 ? 0 : 3 );
			vNGItem = vUser;
			nUserState = nItemWeight;
			iNGWeight = (byte)nItemWeight;
			bTPNG = bTP = bTPItem;
			vUser.setApplied();
		}
		return nUserState;
	}

	boolean containsMentionToUser( String sUserName )
	{
		if ( sUserName == null ) {
			return false;
		}
		V2CTextSegment[] vlSegUnits = vlTextSegment;
		int nSegUnits =nTextSegment;
		V2CTextSegment vShort;
		String sShortURL;
		for ( int i=0; i<nSegUnits; i++ ) {
			vShort = vlSegUnits[i];
			if ( vShort instanceof V2CLinkTextSegment ) {
				sShortURL = ( (V2CLinkTextSegment)vShort ).getURLString();
				if ( sShortURL.startsWith( "http://twitter.com/" ) && sShortURL.regionMatches( true, "http://twitter.com/".length(), sUserName, 0, sUserName.length() ) ) {
					return true;
				}
			}
		}
		return false;
	}

	String[] getMentionedUsers()
	{
		Matcher vMatcher = Pattern.compile( "http://twitter.com/(\\w+)" ).matcher( "" );
		ArrayList<String> vList = null;
		V2CTextSegment[] vlSegUnits = vlTextSegment;
		int nSegUnits =nTextSegment;
		V2CTextSegment vShort;
		String sShortURL;
		for ( int i=0; i<nSegUnits; i++ ) {
			vShort = vlSegUnits[i];
			if ( vShort instanceof V2CLinkTextSegment ) {
				sShortURL = ( (V2CLinkTextSegment)vShort ).getURLString();
				if ( sShortURL == null ) {
					continue;
				}
				vMatcher.reset( sShortURL );
				if ( vMatcher.matches() ) {
					if ( vList == null ) {
						vList = new ArrayList<String>();
					}
					vList.add( vMatcher.group(1) );
				}
			}
		}
		if ( vList == null ) {
			return null;
		}
		return vList.toArray( new String[vList.size()] );
	}


	/**
	 * Returned by getImage when no image is available; it is null, so callers receive null.
	 */
	static final V2CImageSet visEmptyProfileImage = null;

	long iTweetID;

	long iUserID;
	/**
	 * Holds the MASK_ bits.
	 */
	byte bUserState;
	String sUserName; // screen name
	/**
	 * Display text of the client, anchor markup stripped and escapes replaced.
	 */
	String sSource;
	String sPlace;
	boolean bFavorited;

	V2CIRTInfo vIRTInfo;

	String sProfileImageURL;
	V2CLink vProfileImageLink;
	/**
	 * Generation recorded by getLink(int) at its last refresh.
	 */
	int nLastProfileImageLinkCheckTime;

	V2CRetweetInfo vRetweetInfo;

	V2CTweetContributors vTweetContributors;
	int iFilteredState;
	/**
	 * Position of this item in its log file, kept current by logFileTruncated and tweetInserted.
	 */
	int iIndexInFile;

	/**
	 * Value of V2CTwitterUserProperty.nAddCount at the last lookup; -1 turns lookups off.
	 */
	short nLastUsrPropAddCount;
	V2CTwitterUserProperty vTwitterUserProperty;

	/**
	 * Table of ASCII chars allowed in names and tags: 1 for digits, letters and underscore, 0 for
	 * the rest.
	 */
	final static byte[] blTwitterRefChar;
	/**
	 * Optional leading '.', then '@', capturing everything up to the first space.
	 */
	static Pattern replyToUser = Pattern.compile("^\\.?@([^ ]+)");
	static {
		byte[] bl = new byte[128];
		for ( int i='0'; i<='9'; i++ ) {
			bl[i] = 1;
		}
		for ( int i='A'; i<='Z'; i++ ) {
			bl[i] = 1;
		}
		for ( int i='_'; i<='_'; i++ ) {
			bl[i] = 1;
		}
		for ( int i='a'; i<='z'; i++ ) {
			bl[i] = 1;
		}
		blTwitterRefChar = bl;
	}

	/**
	 * Builds a run of newlines whose count comes from CRnumber; it is fixed to "2", so the result
	 * is always "\n\n".
	 */
	static String insertCRafterUrl(String sUrl)
	{
		String CRnumber = "2";
		if(CRnumber == null )CRnumber = "0";
		else if(CRnumber.equals(""))CRnumber = "0";

		int nn = Integer.parseInt(CRnumber);

		String CRs = "";

		for(int i=0; i<nn; i++)
		{
			CRs += "\n";
		}

		return CRs;
	}

	void setQuotedID(long id)
	{
		iQuotedID = id;
	}

	/**
	 * @return id
	 */
	long getQuotedID( )
	{
		return iQuotedID;
	}


	/**
	 * Options read by get_param_tw_boolean and get_param_tw_string.
	 */
	public static Map< String, String > param  = new HashMap< String, String >();

	/**
	 * Reads key=value lines from usrprops_tw.txt into a new map, or returns an empty map when the
	 * file is absent. The param field is not changed here. I/O errors are printed, and the map
	 * holds whatever was read before the error.
	 */
	static Map< String, String > get_param()
	{
		Map< String, String > ppp = new HashMap< String, String >();
		File ini = V2CLocalFileHandler.getUserConfigFile( "usrprops_tw.txt" );
		if ( ini.exists() ) {
			FileReader fr = null;
			BufferedReader br = null;
			try {
				br = new BufferedReader( new FileReader( ini ) );
				String line;
				while ( ( line = br.readLine() ) != null ) {
					// Lines without exactly one '=' are skipped: "a=b=c" splits into three parts,
					// and "a=" into just ["a"].
					String[] w = line.split( "=" );
					if ( w.length != 2 ) {
						continue;
					}
					ppp.put( w[0], w[1] );
				}
			} catch ( FileNotFoundException e ) {
				e.printStackTrace();
			} catch ( IOException e ) {
				e.printStackTrace();
			} finally {
				try {
					if ( br != null ) {
						br.close();
					}
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		return ppp;
	}

	static boolean get_param_tw_boolean( String key )
	{
		// Only the presence of a value matters, not its content, so a stored "false" still counts
		// as on.
		if ( param.containsKey( key ) && param.get( key ) != "" ) {
			return true;
		}
		else {
			return false;
		}
	}

	static String get_param_tw_string( String key )
	{
		// Returns the stored value, or "" when the key is absent.
		if ( param.containsKey( key ) && param.get( key ) != "" ) {
			return param.get( key );
		}
		else {
			return "";
		}
	}
}
