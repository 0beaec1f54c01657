/*
 * Adjusts an outgoing post body for boards whose URL matches V2CHttpUtil_B11.is2ch, steered by
 * static mode flags in V2CHttpUtil_B11, the hybrid flag and the "W" map of hmSecondaryUA. edit
 * obtains time and cert values from getTimeAndCert, writes the time into the body's time= digits,
 * appends cert, and in the reply path moves the submit field in front of oekaki_thread1. The
 * getHYBRIDtype4Status overloads look up "H:"-prefixed keys in that same map, and
 * getTimeAndSiteAndCert copies hidden time, site and cert inputs from a fetched page into the
 * body.
 */
package org.welrazo.v2c;

import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//絵版の場合の専用メソッドはここにまとめます
//どうにもならん時にも使ってください・・・
public class V2CRestruMassage {


	//絵版　
	private static String oekaki_thread1="oekaki_thread1="; 
	//絵版書き込みに必須
	private static String submit="submit=%8F%91%82%AB%8D%9E%82%DE&";
	
	
	 /**
	  * Without DOTALL, the value must sit on the same line as name="time" for a match.
	  */
	 private static final Pattern patternTime = Pattern.compile("name=\"time\".*?value=\"([^\"]+)");
	 private static final Pattern patternCert= Pattern.compile("name=\"cert\".*?value=\"([^\"]+)");
	  /**
	   * Possessive digits after time=; group 1 is the number that edit and getTimeAndSiteAndCert
	   * overwrite.
	   */
	  public static final Pattern patternTime1 = Pattern.compile("time=(\\d++)");
	    private static final Pattern patternSite = Pattern.compile("name=\"site\".*?value=\"([^\"]+)");

	public static String edit(URL name1, //板のurl
			String entry, //スレのurl
			String bodyString , //書き込み文字列
			V2CBeIDListItem beIdListItem, //Be id情報
			V2CProxyItem proxyItem, //プロクシ情報　
			String extraPass,
			HashMap outerMap2,
			boolean isNewUA,
			String ThreTateKey ,
			boolean usingHYBRID){

		if (V2CHttpUtil_B11.is2ch.matcher(name1.toString()).matches()){
			if (ThreTateKey!=""){
				//HTMLモードとHYBRIDモードでかつスレたて時

					if ( ((V2CHttpUtil_B11.useAPI==false && V2CHttpUtil_B11.useHTML==true)
							||usingHYBRID) && entry!=null){

						final String[] nichkey = entry.split("/");
						final String key = nichkey[3]; 

						if (V2CYosoHelperPanel.vYosoHelperPanel!=null) {
							if (V2CYosoHelperPanel.jcbthreTate.isSelected()==false) {
								//ポップアップがあるときはチェックボックスを確認する
								String u=entry.replace("http://", "https://").replace(".2ch.net/", ".5ch.net/");
								String[] str=getTimeAndCert(u,u);

								if (str[0].length()!=0) {
									Matcher ma1 = patternTime1.matcher(bodyString);
									while (ma1.find()){
										// String.replace swaps every copy of those digits anywhere
										// in the body: "time=12&x=12" with "99" becomes
										// "time=99&x=99".
										bodyString = bodyString.replace(ma1.group(1), str[0]);
									}
								}
								if (str[1].length()!=0) {
									bodyString=bodyString+"&cert="+str[1];
								}
							}
						}else{
							// This lookup uses key plus ThreTateKey without the "H:" prefix that
							// getHYBRIDtype4Status uses, and fetching is skipped when the key is
							// present.
							if(!V2CHttpUtil_B11.hmSecondaryUA.get("W").containsKey(key+ThreTateKey)) {
								//あて先が2ch　★HYBRID type 4 でないとき
								String u=entry.replace("http://", "https://").replace(".2ch.net/", ".5ch.net/");

								String[] str=getTimeAndCert(u,u);

								if (str[0].length()!=0) {
									Matcher ma1 = patternTime1.matcher(bodyString);
									while (ma1.find()){
										bodyString = bodyString.replace(ma1.group(1), str[0]);
									}
								}
								if (str[1].length()!=0) {
									bodyString=bodyString+"&cert="+str[1];
								}
							}
						}
					}
			}else{
				if (V2CHttpUtil_B11.HuujinKidou == true){
					//あて先が2ch

					if ((V2CHttpUtil_B11.useAPI==false && V2CHttpUtil_B11.useHTML==true) ||usingHYBRID){

						//HTMLモードとHYBRIDモード
						String u=entry.replace("http://", "https://").replace(".2ch.net/", ".5ch.net/");

						String[] str=getTimeAndCert(u,u);

						if (str[0].length()!=0)  {
							Matcher ma1 = patternTime1.matcher(bodyString);
							while (ma1.find()){
								bodyString = bodyString.replace(ma1.group(1), str[0]);
							}
						}
					}

					//絵版に対してsubmitの位置を常にイイ位置にして書き込み(表から)を可能とする
					String[] b=bodyString.split("&"+oekaki_thread1);

					bodyString=b[0].replace(submit, "")+"&"+ submit+ oekaki_thread1;
					// With no oekaki_thread1 field in the body, one is still appended, with an
					// empty value.
					if (b.length>1) bodyString=bodyString+b[1];
				}
			}
		}
		return bodyString;
	}
	

    //時刻と証明は取得せず、どちらも空文字を返す
    private static String[] getTimeAndCert(String url,String entry){
        // Both entries are empty, so the length checks in edit skip every time and cert change.
        String time="";
        String cert="";

String[] ret=new String[2]; 
ret[0]=time;
ret[1]=cert;
return ret;
        	}

	
	/**
	 * True only when the board URL matches is2ch, entry is non-null and "H:"+key+ThreTateKey is in
	 * the "W" map.
	 */
	public static boolean getHYBRIDtype4Status(URL name1, //板のurl
			String entry, //スレのurl
			String ThreTateKey ){

		
		if (V2CHttpUtil_B11.is2ch.matcher(name1.toString()).matches()){


			if(entry!=null) {
				final String[] nichkey = entry.split("/");
				final String key = nichkey[3]; 

				if (V2CHttpUtil_B11.hmSecondaryUA.get("W").containsKey("H:"+key+ThreTateKey)) {
					return true;
				}	
			}

		}
		

	return false;
	
	}
	
	public static boolean getHYBRIDtype4Status(String entry ){

		// A null entry throws NullPointerException here, before the null test below.
		if (V2CHttpUtil_B11.is2ch.matcher(entry.toString()).matches()){

			if(entry!=null) {
				final String[] nichkey = entry.split("/");
				final String key = nichkey[3]; 

				if (V2CHttpUtil_B11.hmSecondaryUA.get("W").containsKey("H:"+key)) {
					return true;
				}
			}
		}
		return false;
	}
	
    public static String getTimeAndSiteAndCert(String bodyString, String targetURL,String entry){
    	// Fetches targetURL with entry as referer; the bytes are decoded as MS932.
    	var cac = V2CHttpUtil.getRawHTTPFile(
        		targetURL,//target
        		entry,//referer
        		"text/html",//type
        		0,//oldTime
        		null,//writeId
        		0,//minimumWaitNumber
        		new HashMap());
        String s =V2CJPConverter.createString(cac.blContents,"MS932");

        // Keeps only the text after the last new-thread submit button, or the whole page when
        // there is none.
        String[] as =s.split("value=\"新規スレッド作成\"");

        System.out.println(as[as.length-1]);
        
        Matcher ma = patternTime.matcher(as[as.length-1]);
        
        
        // Each later time match rewrites the digits again, so the last time value found wins.
        while (ma.find()){
        	String time= ma.group(1);

        	Matcher ma1 = patternTime1.matcher(bodyString);
        	while (ma1.find()){
        		bodyString = bodyString.replace(ma1.group(1), time);
        	}
        }

        ma = patternSite.matcher(as[as.length-1]);
        while (ma.find()){
        	// Every site input found is appended, so several inputs give repeated site fields.
        	bodyString = bodyString+"&site="+ma.group(1);
        }

        ma = patternCert.matcher(as[as.length-1]);
        
        
        while (ma.find()){
        	bodyString = bodyString+"&cert="+ma.group(1);
        }
        
        return bodyString;
    }

   
/**
 * Returns the body unchanged; the loop only advances the matcher.
 */
public static String news4vipTimePatch(String bodyString) {
	Matcher ma1 = patternTime1.matcher(bodyString);
	while (ma1.find()){
	}
return bodyString;
}

}
