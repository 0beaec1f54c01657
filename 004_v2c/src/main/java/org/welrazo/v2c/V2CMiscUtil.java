package org.welrazo.v2c;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class V2CMiscUtil
{


	//////////////////////////////////////////////////////////////////////
	// 数値の解析
	//

	// 解析できない文字列(nullを含む)は0
	static int parseInt(String s){
		return parseInt(s,0);
	}

	static int parseInt(String s,int nDefault){
		return parseInt(s,0,s!=null?s.length():0,nDefault);
	}

	/**
	 * Parses s from nStart up to nEnd (exclusive). A bad number or a bad range gives nDefault, so
	 * parseInt("12;3",0,2,-1) is 12 and parseInt("12;3",0,3,-1) is -1.
	 */
	static int parseInt(String s,int nStart,int nEnd,int nDefault){
		if(s==null||nStart<0||nStart>=nEnd||nEnd>s.length())return nDefault;
		try{
			return Integer.parseInt(s,nStart,nEnd,10);
		}catch(NumberFormatException e){
			return nDefault;
		}
	}

	static long parseLong(String s){
		return parseLong(s,0L);
	}

	static long parseLong(String s,long lDefault){
		return parseLong(s,0,s!=null?s.length():0,lDefault);
	}

	static long parseLong(String s,int nStart,int nEnd,long lDefault){
		if(s==null||nStart<0||nStart>=nEnd||nEnd>s.length())return lDefault;
		try{
			return Long.parseLong(s,nStart,nEnd,10);
		}catch(NumberFormatException e){
			return lDefault;
		}
	}

	// 16進数字だけを1～8桁読む(符号は不可)
	static int parseHexInt(String s,int nStart,int nEnd,int nDefault){
		if(s==null||nStart<0||nStart>=nEnd||nEnd>s.length()||nEnd-nStart>8)return nDefault;
		int n=0;
		for(int i=nStart;i<nEnd;i++){
			int d=Character.digit(s.charAt(i),16);
			if(d<0)return nDefault;
			n=(n<<4)|d;
		}
		return n;
	}

	// 不正な文字列ではNumberFormatExceptionを投げる。"FFFFFFFF"まで読める
	static int parseHexString(String s){
		return Integer.parseUnsignedInt(s,16);
	}

	/**
	 * Reads at most nMax numbers separated by c; bSkipEmpty drops empty fields as split does. Null
	 * input or any bad number gives null, so "1;x" is rejected rather than read as {1}.
	 */
	static int[] parseSeparatedNumbers(String s,int nMax,char c,boolean bSkipEmpty){
		String[]sl=split(s,c,bSkipEmpty);
		if(sl==null)return null;
		int n=Math.min(sl.length,nMax);
		int[]nl=new int[n];
		try{
			for(int i=0;i<n;i++)nl[i]=Integer.parseInt(sl[i]);
		}catch(NumberFormatException e){
			return null;
		}
		return nl;
	}

	static long[] parseSeparatedLongs(String s,int nMax,char c,boolean bSkipEmpty){
		String[]sl=split(s,c,bSkipEmpty);
		if(sl==null)return null;
		int n=Math.min(sl.length,nMax);
		long[]ll=new long[n];
		try{
			for(int i=0;i<n;i++)ll[i]=Long.parseLong(sl[i]);
		}catch(NumberFormatException e){
			return null;
		}
		return ll;
	}

	/**
	 * Reads the leading digits of at most nMax dot-separated fields, stopping at a field that does
	 * not start with a digit. "1.6.0_20" gives {1,6} for 2 and "17" gives {17}; no number gives
	 * null.
	 */
	static int[] parseDotSeparatedNumbers(String s,int nMax){
		if(s==null)return null;
		int[]nl=new int[nMax];
		int n=0,p=0,len=s.length();
		while(n<nMax&&p<len){
			int e=p;
			while(e<len&&s.charAt(e)>='0'&&s.charAt(e)<='9')e++;
			if(e==p)break;
			int v=parseInt(s,p,e,-1);
			if(v<0)break;
			nl[n++]=v;
			p=s.indexOf('.',e);
			if(p<0)break;
			p++;
		}
		if(n==0)return null;
		return (n<nMax)?Arrays.copyOf(nl,n):nl;
	}

	/**
	 * The header line names the saved columns, comma-separated. Each column gets its index in
	 * slFields; an unknown name or an empty header gives null.
	 */
	static int[] parseSaveFieldOrder(String sLine,String[] slFields){
		String[]sl=split(sLine);
		if(sl==null||sl.length==0)return null;
		int[]nl=new int[sl.length];
		for(int i=0;i<sl.length;i++){
			int j=slFields.length-1;
			for(;j>=0;j--)if(slFields[j].equals(sl[i]))break;
			if(j<0)return null;
			nl[i]=j;
		}
		return nl;
	}

	//////////////////////////////////////////////////////////////////////
	// 分割・結合
	//

	/**
	 * Splits a saved list on ',' and restores the escapes of escapeComma. Every field is kept, so
	 * ",a," gives {"","a",""} and "a\,b" gives {"a,b"}.
	 */
	static String[] split(String s){
		if(s==null)return null;
		ArrayList al=new ArrayList();
		StringBuffer sb=new StringBuffer();
		int len=s.length();
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			if(c=='\\'&&i+1<len){
				char c2=s.charAt(i+1);
				if(c2==','||c2=='\\'){
					sb.append(c2);
					i++;
					continue;
				}
			}else if(c==','){
				al.add(sb.toString());
				sb.setLength(0);
				continue;
			}
			sb.append(c);
		}
		al.add(sb.toString());
		return (String[])al.toArray(new String[al.size()]);
	}

	// エスケープなしの分割。bSkipEmptyなら空の欄を除く
	static String[] split(String s,char c,boolean bSkipEmpty){
		if(s==null)return null;
		ArrayList al=new ArrayList();
		int len=s.length();
		for(int p=0;p<=len;){
			int e=s.indexOf(c,p);
			if(e<0)e=len;
			if(!bSkipEmpty||e>p)al.add(s.substring(p,e));
			p=e+1;
		}
		return (String[])al.toArray(new String[al.size()]);
	}

	/**
	 * Splits a command line on blanks. Double quotes group an argument and are dropped; inside
	 * them a backslash escapes only '"', '\\', '$' and '`' (as escapeUNIXArgument writes), so
	 * Windows paths keep their backslashes.
	 */
	static String[] splitCommand(String s){
		if(s==null)return null;
		ArrayList al=new ArrayList();
		StringBuffer sb=new StringBuffer();
		boolean bArg=false,bQuote=false;
		int len=s.length();
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			if(bQuote){
				if(c=='"')bQuote=false;
				else if(c=='\\'&&i+1<len&&"\"\\$`".indexOf(s.charAt(i+1))>=0)sb.append(s.charAt(++i));
				else sb.append(c);
			}else if(c=='"'){
				bQuote=bArg=true;
			}else if(c==' '||c=='\t'||c=='\n'||c=='\r'){
				if(bArg){
					al.add(sb.toString());
					sb.setLength(0);
					bArg=false;
				}
			}else{
				sb.append(c);
				bArg=true;
			}
		}
		if(bArg)al.add(sb.toString());
		return (String[])al.toArray(new String[al.size()]);
	}

	/**
	 * Splits search words on ASCII blanks and U+3000 when bSplit is set; otherwise the whole text
	 * is one word. Empty text gives an empty array.
	 */
	static String[] turnStringToArray(String s,boolean bSplit){
		if(s==null)return null;
		if(!bSplit)return (s.length()>0)?new String[]{s}:new String[0];
		ArrayList al=new ArrayList();
		int len=s.length();
		for(int p=0;p<len;){
			while(p<len&&isBlank(s.charAt(p)))p++;
			int e=p;
			while(e<len&&!isBlank(s.charAt(e)))e++;
			if(e>p)al.add(s.substring(p,e));
			p=e;
		}
		return (String[])al.toArray(new String[al.size()]);
	}

	private static boolean isBlank(char c){
		return c==' '||c=='\t'||c=='\n'||c=='\r'||c=='\u3000';
	}

	// Vectorの文字列を','区切り('\,'エスケープ)で保存する
	static void putStringInVector(V2CProperty vp,String sKey,Vector v){
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<v.size();i++){
			if(i>0)sb.append(',');
			Object o=v.get(i);
			if(o!=null)sb.append(escapeComma(o.toString()));
		}
		vp.put(sKey,sb.toString());
	}

	static String join(String[] sl,String sSep){
		if(sl==null)return null;
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<sl.length;i++){
			if(i>0)sb.append(sSep);
			if(sl[i]!=null)sb.append(sl[i]);
		}
		return sb.toString();
	}

	/**
	 * Lists the numbers as an anchor string, ascending, with runs of three or more written as a
	 * range: {0,1,2,4} with bResNum gives "1-3,5". bResNum turns res indexes into res numbers
	 * (+1). Null or empty input gives null.
	 */
	static String intArrayToString(int[] nl,boolean bResNum){
		if(nl==null||nl.length==0)return null;
		StringBuffer sb=new StringBuffer();
		appendNumbers(nl,0,nl.length,bResNum?1:0,sb);
		return sb.toString();
	}

	/**
	 * Appends the res numbers of the displayed res from iStart to iEnd (res indexes, either
	 * order) in the form of intArrayToString. If either end is not displayed, the whole range
	 * between them is written.
	 */
	static void appendNumberArray(int[] nlDisplay,int iStart,int iEnd,int nDisplay,StringBuffer sb){
		int p1=-1,p2=-1;
		for(int i=0;i<nDisplay;i++){
			if(nlDisplay[i]==iStart)p1=i;
			if(nlDisplay[i]==iEnd)p2=i;
		}
		if(p1<0||p2<0){
			int a=Math.min(iStart,iEnd),b=Math.max(iStart,iEnd);
			sb.append(a+1);
			if(b>a)sb.append('-').append(b+1);
			return;
		}
		if(p1>p2){int t=p1;p1=p2;p2=t;}
		appendNumbers(nlDisplay,p1,p2+1,1,sb);
	}

	private static void appendNumbers(int[] nl,int nFrom,int nTo,int nAdd,StringBuffer sb){
		int[]a=Arrays.copyOfRange(nl,nFrom,nTo);
		Arrays.sort(a);
		int n=a.length;
		for(int i=0;i<n;){
			int j=i;
			while(j+1<n&&a[j+1]==a[j]+1)j++;
			if(i>0)sb.append(',');
			sb.append(a[i]+nAdd);
			if(j-i>=2)sb.append('-').append(a[j]+nAdd);
			else if(j>i)sb.append(',').append(a[j]+nAdd);
			i=j+1;
			while(i<n&&a[i]==a[i-1])i++;
		}
	}

	//////////////////////////////////////////////////////////////////////
	// 置換・整形
	//

	// 正規表現ではなく文字列そのままで置換する
	static String replaceAll(String s,String sFrom,String sTo){
		if(s==null||sFrom==null||sFrom.length()==0)return s;
		int i=s.indexOf(sFrom);
		if(i<0)return s;
		StringBuffer sb=new StringBuffer(s.length()+16);
		int p=0,len=sFrom.length();
		for(;i>=0;i=s.indexOf(sFrom,p)){
			sb.append(s,p,i).append(sTo);
			p=i+len;
		}
		sb.append(s,p,s.length());
		return sb.toString();
	}

	static String replaceFirst(String s,String sFrom,String sTo){
		if(s==null||sFrom==null||sFrom.length()==0)return s;
		int i=s.indexOf(sFrom);
		if(i<0)return s;
		return new StringBuffer(s.length()+16).append(s,0,i).append(sTo)
			.append(s,i+sFrom.length(),s.length()).toString();
	}

	static String replaceChar(String s,char c1,char c2){
		return (s!=null)?s.replace(c1,c2):null;
	}

	// 保存用のラベル等ではタブを空白にする
	static String replaceTab2SP(String s){
		return replaceChar(s,'\t',' ');
	}

	// 両端の空白・制御文字と全角空白を除く
	static String trim(String s){
		if(s==null)return null;
		int b=0,e=s.length();
		while(b<e&&(s.charAt(b)<=' '||s.charAt(b)=='\u3000'))b++;
		while(e>b&&(s.charAt(e-1)<=' '||s.charAt(e-1)=='\u3000'))e--;
		return s.substring(b,e);
	}

	// 両端の半角・全角空白だけを除く
	static String trimSP(String s){
		if(s==null)return null;
		int b=0,e=s.length();
		while(b<e&&(s.charAt(b)==' '||s.charAt(b)=='\u3000'))b++;
		while(e>b&&(s.charAt(e-1)==' '||s.charAt(e-1)=='\u3000'))e--;
		return s.substring(b,e);
	}

	// 末尾の改行と半角空白を除く
	static String trimLastLFSP(String s){
		if(s==null)return null;
		int e=s.length();
		while(e>0&&(s.charAt(e-1)=='\n'||s.charAt(e-1)==' '))e--;
		return s.substring(0,e);
	}

	// 空白類(全角空白を含む)をすべて除く
	static String removeWhiteSpaces(String s){
		if(s==null)return null;
		StringBuffer sb=null;
		int len=s.length();
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			if(c<=' '||Character.isWhitespace(c)){
				if(sb==null)sb=new StringBuffer(s.substring(0,i));
			}else if(sb!=null)sb.append(c);
		}
		return (sb!=null)?sb.toString():s;
	}

	//////////////////////////////////////////////////////////////////////
	// 設定値のエスケープ
	//

	/**
	 * Escapes a value for a ','-separated saved list: '\\' becomes "\\\\" and ',' becomes "\\,".
	 * split(String) and restoreComma undo it.
	 */
	static String escapeComma(String s){
		return V2CThreadItem.escapeComma(s);
	}

	// "\\," と "\\\\" だけを戻す。他の '\' はそのまま残す
	static String restoreComma(String s){
		if(s==null||s.indexOf('\\')<0)return s;
		int len=s.length();
		StringBuffer sb=new StringBuffer(len);
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			if(c=='\\'&&i+1<len){
				char c2=s.charAt(i+1);
				if(c2==','||c2=='\\'){
					sb.append(c2);
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Makes a value fit on one settings line: '\\' becomes "\\\\", LF "\\n" and CR "\\r".
	 */
	static String escapeNewLine(String s){
		if(s==null)return null;
		int len=s.length();
		StringBuffer sb=null;
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			String r=(c=='\\')?"\\\\":(c=='\n')?"\\n":(c=='\r')?"\\r":null;
			if(r!=null){
				if(sb==null)sb=new StringBuffer(len+16).append(s,0,i);
				sb.append(r);
			}else if(sb!=null)sb.append(c);
		}
		return (sb!=null)?sb.toString():s;
	}

	/**
	 * Undoes escapeNewLine. Other backslash pairs stay as typed, so a phrase "C:\temp" entered by
	 * hand is kept.
	 */
	static String restoreNewLine(String s){
		if(s==null||s.indexOf('\\')<0)return s;
		int len=s.length();
		StringBuffer sb=new StringBuffer(len);
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			if(c=='\\'&&i+1<len){
				char c2=s.charAt(i+1);
				char r=(c2=='n')?'\n':(c2=='r')?'\r':(c2=='\\')?'\\':0;
				if(r!=0){
					sb.append(r);
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// sh に渡す引数として二重引用符で囲む("\\ $ ` はエスケープ)
	static String escapeUNIXArgument(String s){
		if(s==null)return null;
		int len=s.length();
		StringBuffer sb=new StringBuffer(len+8).append('"');
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			if(c=='"'||c=='\\'||c=='$'||c=='`')sb.append('\\');
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	//////////////////////////////////////////////////////////////////////
	// 値の変換・比較
	//

	static String stringValueOf(int n){
		return String.valueOf(n);
	}

	static String emptyStringToNull(String s){
		return (s==null||s.length()==0)?null:s;
	}

	// nullどうしも等しい
	static boolean isEqual(Object o1,Object o2){
		return (o1==null)?o2==null:o1.equals(o2);
	}

	// 半角英数字
	static boolean isAlnum(int c){
		return (c>='0'&&c<='9')||(c>='A'&&c<='Z')||(c>='a'&&c<='z');
	}

	// 半角英数字だけならそのまま返し、他の文字を含めばnull
	static String checkAlnum(String s){
		if(s==null)return null;
		for(int i=s.length()-1;i>=0;i--)
			if(!isAlnum(s.charAt(i)))return null;
		return s;
	}

	// 0か1だけがブール値(-1等は未定)
	static boolean isBool(int n){
		return n==0||n==1;
	}

	static boolean int2Bool(int n){
		return n!=0;
	}

	static int bool2Int(boolean b){
		return b?1:0;
	}

	static int restrictRange(int nMin,int n,int nMax){
		return (n<nMin)?nMin:(n>nMax)?nMax:n;
	}

	// nExempt(「指定なし」等)はそのまま通す
	static int restrictRange(int nMin,int n,int nMax,int nExempt){
		return (n==nExempt)?n:restrictRange(nMin,n,nMax);
	}

	static int divideCeil(int n,double d){
		return (int)Math.ceil(n/d);
	}

	static void revertIntArray(int[] nl){
		revertIntArray(nl,nl.length);
	}

	// 先頭n個の順序をその場で反転する
	static void revertIntArray(int[] nl,int n){
		for(int i=0,j=n-1;i<j;i++,j--){
			int t=nl[i];nl[i]=nl[j];nl[j]=t;
		}
	}

	static void revertBoolArray(boolean[] bl){
		for(int i=0,j=bl.length-1;i<j;i++,j--){
			boolean t=bl[i];bl[i]=bl[j];bl[j]=t;
		}
	}

	static void revertArray(Object[] ol){
		for(int i=0,j=ol.length-1;i<j;i++,j--){
			Object t=ol[i];ol[i]=ol[j];ol[j]=t;
		}
	}

	/**
	 * Folds case for searching, one char for one char so match positions stay valid for the
	 * original text: letters go to lower case, and full-width ASCII letters and digits go to their
	 * half-width lower-case forms ('Ａ' and 'A' both give 'a').
	 */
	static String normalizeCase(String s){
		if(s==null)return null;
		int len=s.length();
		char[]cl=null;
		for(int i=0;i<len;i++){
			char c=s.charAt(i),c2;
			if(c>='A'&&c<='Z')c2=(char)(c+0x20);
			else if(c<0x80)continue;
			else if(c>=0xFF21&&c<=0xFF3A)c2=(char)(c-0xFF21+'a');
			else if(c>=0xFF41&&c<=0xFF5A)c2=(char)(c-0xFF41+'a');
			else if(c>=0xFF10&&c<=0xFF19)c2=(char)(c-0xFF10+'0');
			else c2=Character.toLowerCase(c);
			if(c2==c)continue;
			if(cl==null)cl=s.toCharArray();
			cl[i]=c2;
		}
		return (cl!=null)?new String(cl):s;
	}

	// 全角数字を半角にする
	static String fullWidthNumberToHalfWidth(String s){
		if(s==null)return null;
		char[]cl=null;
		for(int i=s.length()-1;i>=0;i--){
			char c=s.charAt(i);
			if(c>=0xFF10&&c<=0xFF19){
				if(cl==null)cl=s.toCharArray();
				cl[i]=(char)(c-0xFF10+'0');
			}
		}
		return (cl!=null)?new String(cl):s;
	}

	// 上位・下位サロゲートからコードポイントを得る
	static int toCodePoint(int cHigh,char cLow){
		return Character.toCodePoint((char)cHigh,cLow);
	}

	// 位置iの文字。nLimitより前で組になるサロゲートは1つのコードポイントにする
	static int toCodePoint(CharSequence s,int i,int nLimit){
		char c=s.charAt(i);
		if(Character.isHighSurrogate(c)&&i+1<nLimit){
			char c2=s.charAt(i+1);
			if(Character.isLowSurrogate(c2))return Character.toCodePoint(c,c2);
		}
		return c;
	}

	static int toCodePoint(char[] cl,int i,int nLimit){
		char c=cl[i];
		if(Character.isHighSurrogate(c)&&i+1<nLimit){
			char c2=cl[i+1];
			if(Character.isLowSurrogate(c2))return Character.toCodePoint(c,c2);
		}
		return c;
	}

	/**
	 * The word around nChar for a double click, as {start, end} with end exclusive: the run of
	 * chars of the same kind (blanks, letters and digits, hiragana, katakana, kanji, surrogate
	 * pairs, or the same symbol repeated). A line feed or a position outside s gives null.
	 */
	static int[] wordSelection(String s,int nChar){
		if(s==null||nChar<0||nChar>=s.length())return null;
		int k=wordKind(s.charAt(nChar));
		if(k==0)return null;
		int b=nChar,e=nChar+1,len=s.length();
		while(b>0&&wordKind(s.charAt(b-1))==k)b--;
		while(e<len&&wordKind(s.charAt(e))==k)e++;
		return new int[]{b,e};
	}

	private static int wordKind(char c){
		if(c=='\n'||c=='\r')return 0;
		if(c==' '||c=='\t'||c=='\u3000')return 1;
		if(c=='_'||Character.isLetterOrDigit(c)&&(c<0x3000||c>=0xFF10&&c<0xFF5B))return 2;
		if(c>=0x3041&&c<=0x309F)return 3;
		if(c>=0x30A0&&c<=0x30FF||c>=0x31F0&&c<=0x31FF||c>=0xFF66&&c<=0xFF9F)return 4;
		if(c>=0x4E00&&c<=0x9FFF||c>=0x3400&&c<=0x4DBF||c>=0xF900&&c<=0xFAFF||c=='\u3005'||c=='\u3006')return 5;
		if(Character.isSurrogate(c))return 6;
		return 0x10000+c;
	}

	//////////////////////////////////////////////////////////////////////
	// HTML・URL
	//

	// "<...>" を除く。閉じない '<' 以降は文字として残す
	static String removeHTMLTags(String s){
		if(s==null||s.indexOf('<')<0)return s;
		StringBuffer sb=new StringBuffer(s.length());
		int p=0,len=s.length();
		while(p<len){
			int b=s.indexOf('<',p);
			int e=(b>=0)?s.indexOf('>',b):-1;
			if(e<0){
				sb.append(s,p,len);
				break;
			}
			sb.append(s,p,b);
			p=e+1;
		}
		return sb.toString();
	}

	// & < > を実体参照にし、改行はsNLに置き換える(1行で保存するため)
	static String encodeToHTML(String s,String sNL){
		if(s==null)return null;
		int len=s.length();
		StringBuffer sb=new StringBuffer(len+16);
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			if(c=='&')sb.append("&amp;");
			else if(c=='<')sb.append("&lt;");
			else if(c=='>')sb.append("&gt;");
			else if(c=='\n')sb.append(sNL);
			else sb.append(c);
		}
		return sb.toString();
	}

	// 本文中のURLに残る "&amp;" を '&' に戻す
	static String replaceURLEscapes(String s){
		return replaceAll(s,"&amp;","&");
	}

	private static final String[] slURLCharsets={"UTF-8","EUC-JP","MS932"};

	/**
	 * Decodes the %XX escapes of a URL for display. The bytes must form valid UTF-8, EUC-JP or
	 * MS932 (tried in that order); otherwise, or when nothing changes, the result is null.
	 */
	static String maybeGetURLDecodedString(String s){
		if(s==null||s.indexOf('%')<0)return null;
		ByteArrayOutputStream bos=new ByteArrayOutputStream(s.length());
		int len=s.length();
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			int d1,d2;
			if(c=='%'&&i+2<len&&(d1=Character.digit(s.charAt(i+1),16))>=0
				&&(d2=Character.digit(s.charAt(i+2),16))>=0){
				bos.write((d1<<4)|d2);
				i+=2;
			}else if(c<0x80)bos.write(c);
			else return null;
		}
		byte[]bl=bos.toByteArray();
		for(int i=0;i<slURLCharsets.length;i++){
			try{
				CharBuffer cb=Charset.forName(slURLCharsets[i]).newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bl));
				String r=cb.toString();
				return r.equals(s)?null:r;
			}catch(CharacterCodingException e){
			}
		}
		return null;
	}

	/**
	 * Replaces every key of hm found in s by its value in one pass, so inserted values are not
	 * searched again. Where keys overlap the longest one wins.
	 */
	static String replaceKeywords(String s,HashMap hm){
		if(s==null||hm==null||hm.isEmpty())return s;
		StringBuffer sb=new StringBuffer(s.length()+32);
		int len=s.length();
		for(int i=0;i<len;){
			String sKey=null;
			for(Iterator it=hm.keySet().iterator();it.hasNext();){
				String k=(String)it.next();
				if(k.length()>0&&s.startsWith(k,i)&&(sKey==null||k.length()>sKey.length()))sKey=k;
			}
			if(sKey==null){
				sb.append(s.charAt(i++));
				continue;
			}
			Object v=hm.get(sKey);
			if(v!=null)sb.append(v);
			i+=sKey.length();
		}
		return sb.toString();
	}

	/**
	 * Turns a Jane replacement template into a Matcher.appendReplacement one: "$&" (whole match)
	 * becomes "$0", and a '$' not followed by a digit, '&' or '{' is made literal. Backslash
	 * escapes are kept as they are.
	 */
	static String convertJaneRegExp(String s){
		if(s==null||s.indexOf('$')<0)return s;
		int len=s.length();
		StringBuffer sb=new StringBuffer(len+8);
		for(int i=0;i<len;i++){
			char c=s.charAt(i);
			if(c=='\\'&&i+1<len){
				sb.append(c).append(s.charAt(++i));
			}else if(c=='$'){
				char c2=(i+1<len)?s.charAt(i+1):0;
				if(c2=='&'){
					sb.append("$0");
					i++;
				}else if((c2>='0'&&c2<='9')||c2=='{')sb.append(c);
				else sb.append("\\$");
			}else sb.append(c);
		}
		return sb.toString();
	}

	// "scheme://" で始まり、URLに使える文字(V2CResItem.blHTTP)だけからなるか
	static boolean isURLString(String s){
		if(s==null)return false;
		int p=s.indexOf("://");
		if(p<=0)return false;
		for(int i=0;i<p;i++){
			char c=s.charAt(i);
			if(!(isAlnum(c)||(i>0&&(c=='+'||c=='-'||c=='.'))))return false;
		}
		byte[]bl=V2CResItem.blHTTP;
		for(int i=s.length()-1;i>p;i--){
			char c=s.charAt(i);
			if(c>=bl.length||bl[c]==0)return false;
		}
		return true;
	}
	private static final String sExtBrowserKey="Main.ExtBrowser";

	/**
	 * The browser command of the settings; "" when none is set, and the desktop's browser is used.
	 */
	static String getExtBrowserCommand(){
		return V2CApp.getUserProperty().get(sExtBrowserKey,"");
	}

	static void setExtBrowserCommand(String c){
		c=c!=null?c.trim():"";
		// An empty command is not stored, so the desktop's browser is used again.
		if(c.length()>0)V2CApp.getUserProperty().put(sExtBrowserKey,c);
		else V2CApp.getUserProperty().remove(sExtBrowserKey);
	}

	/**
	 * Opens the URL with the browser command of the settings, or with the desktop's browser when
	 * none is set. When the desktop has no browser, the command is asked for and kept.
	 */
	private static boolean browseOutside(String s){
		if(s==null||s.length()==0)return false;
		String c=getExtBrowserCommand();
		if(c.length()==0){
			if(V2CJSE6Util.browse(s))return true;
			c=new V2CExtBrowserSP(c).showDialog();
			if(c==null||(c=c.trim()).length()==0)return false;
			setExtBrowserCommand(c);
		}
		HashMap hm=new HashMap();
		addToLinkMap(s,hm);
		return execCommandString(c,null,hm,false);
	}

	private static void markOpenedOutside(V2CLink l,V2CAbstractThreadPanel p){
		if(l==null)return;
		l.openedWithExtBrowser();
		// A popup is not in the display pane, so its panel repaints the link itself.
		if(p!=null)p.linkStateChanged(l);
	}

	static void openLinkOutside(String s){
		openLinkOutside(s,(V2CAbstractThreadPanel)null);
	}

	/**
	 * A link of the history that was opened is marked as opened outside.
	 */
	static boolean openLinkOutside(String s,V2CAbstractThreadPanel p){
		if(!browseOutside(s))return false;
		markOpenedOutside(V2CLink.getFromHistory(s),p);
		return true;
	}

	static void openLinkOutside(V2CLinkTextSegment seg,V2CAbstractThreadPanel p){
		String s=seg.getURLString();
		if(!browseOutside(s))return;
		// A link in a message is taken into the history so that its state shows it.
		markOpenedOutside(seg.getLinkOrCreate(false),p);
	}

	/**
	 * In the internal browser (a new tab) when there is one, else outside.
	 */
	static void openLinkWithWebBrowser(String s){
		openLinkWithWebBrowser(s,true,true,true,false);
	}

	static void openLinkWithWebBrowser(String s,V2CAbstractThreadPanel p){
		if(!V2CWebBrowserUtil.open(s,true))openLinkOutside(s,p);
	}

	/**
	 * sClick is the click action: "EX" opens outside, "WC" and "WN" open in the current or a new
	 * tab of the internal browser, or outside when there is none. Other actions do nothing.
	 */
	static void openLinkWithWebBrowser(V2CLinkTextSegment seg,String sClick,V2CAbstractThreadPanel p){
		if(sClick.equals("EX"))openLinkOutside(seg,p);
		else if(sClick.equals("WC")||sClick.equals("WN")){
			String s=seg.getURLString();
			if(s!=null&&!V2CWebBrowserUtil.open(s,sClick.equals("WN")))openLinkOutside(seg,p);
		}
	}

	/**
	 * bInt tries the internal browser (bNew: in a new tab), then bExt the external one. bLater
	 * does it on the event thread later and returns true.
	 */
	static boolean openLinkWithWebBrowser(final String s,final boolean bNew,final boolean bInt,
		final boolean bExt,boolean bLater){
		if(bLater){
			EventQueue.invokeLater(new Runnable(){
				public void run(){
					openLinkWithWebBrowser(s,bNew,bInt,bExt,false);}});
			return true;
		}
		if(bInt&&V2CWebBrowserUtil.open(s,bNew))return true;
		return bExt&&openLinkOutside(s,(V2CAbstractThreadPanel)null);
	}

	static void openLinkWithWebBrowserLater(String s,boolean bNew,boolean bInt,boolean bExt){
		openLinkWithWebBrowser(s,bNew,bInt,bExt,true);
	}

	static boolean openUnknownLink(String s,boolean bNew,boolean bActive,boolean bInt){
		return openUnknownLink(s,bNew,bActive,bInt,true);
	}

	static boolean openUnknownLink(String s,boolean bNew,boolean bActive,boolean bInt,boolean bExt){
		return openUnknownLink(s,bNew,bActive,bInt,bExt,true);
	}

	static boolean openUnknownLink(String s,boolean bNew,boolean bActive,boolean bInt,boolean bExt,
		boolean bBBS){
		return openUnknownLink(s,bNew,bActive,bInt,bExt,false,true,bBBS,false);
	}

	/**
	 * Opens a URL of unknown kind. With bBBS a thread URL opens the thread and a board URL the
	 * board, in a new tab with bNew and in the background without bActive; bAssumeBoard takes
	 * any other URL for a board of a 2ch-like BBS. A URL left over goes to the internal browser
	 * with bInt, else to the external one with bExt. Returns whether it was opened; bShowError
	 * says so on the status bar when not. bLater does it on the event thread later.
	 */
	static boolean openUnknownLink(final String s,final boolean bNew,final boolean bActive,
		final boolean bInt,final boolean bExt,boolean bLater,final boolean bShowError,
		final boolean bBBS,final boolean bAssumeBoard){
		if(s==null||s.length()==0)return false;
		if(bLater){
			EventQueue.invokeLater(new Runnable(){
				public void run(){
					openUnknownLink(s,bNew,bActive,bInt,bExt,false,bShowError,bBBS,bAssumeBoard);}});
			return true;
		}
		if(bBBS){
			V2CParseLinkResult plr=new V2CParseLinkResult(s);
			V2CBoardItem bi=null;
			if(plr.parse(true)){
				if(plr.openThread(true,bNew,!bActive))return true;
				bi=plr.getBoardItem();
			}
			if(bi==null){
				String sb=V2CBBS.trimForBoardURL(s);
				if(sb!=null)bi=V2CBBS.getAnyBoardIfPossible(sb,bAssumeBoard);
			}
			if(bi!=null){
				bi.open(true,bNew,!bActive);
				return true;
			}
		}
		if(openLinkWithWebBrowser(s,bNew,bInt,bExt,false))return true;
		if(bShowError)V2CMain.setErrorMessage("開けませんでした: "+s);
		return false;
	}

	/**
	 * Puts the link keywords of a URL into the map. The map may be refilled for the next link,
	 * so a keyword the URL has no value for is removed.
	 */
	static void addToLinkMap(String s,HashMap hm){
		String h=null,p=null,f=null;
		try{
			URL u=new URL(s);
			h=u.getHost();
			p=u.getPath();
		}catch(MalformedURLException e){}
		V2CLink l=V2CLink.getFromHistory(s);
		File fi=l!=null?l.getImageFile():null;
		if(fi!=null)f=fi.getAbsolutePath();
		putOrRemove(hm,"$LINK",s);
		putOrRemove(hm,"$LINKHOST",h);
		putOrRemove(hm,"$LINKPATH",p);
		putOrRemove(hm,"$LINKU",V2CJPConverter.urlEncode(s,"UTF-8"));
		putOrRemove(hm,"$IMGCACHEFILE",f);
	}

	private static void putOrRemove(HashMap hm,String k,String v){
		if(v!=null)hm.put(k,v);
		else hm.remove(k);
	}

	static boolean execCommandString(String sCmd,String sDir,boolean bWait){
		return execCommandString(sCmd,sDir,null,bWait);
	}

	/**
	 * Runs a command line in sDir (null: the current directory). " || " separates alternatives:
	 * the next one runs when a command cannot be started. bWait waits for the command to end.
	 */
	static boolean execCommandString(String sCmd,String sDir,HashMap hm,boolean bWait){
		if(sCmd==null)return false;
		for(int i=0;;){
			int j=sCmd.indexOf(" || ",i);
			String c=(j<0?sCmd.substring(i):sCmd.substring(i,j)).trim();
			if(c.length()>0&&execCommand(c,sDir,hm,bWait))return true;
			if(j<0)break;
			i=j+4;
		}
		V2CMain.setErrorMessage("コマンドを実行できませんでした: "+sCmd);
		return false;
	}

	/**
	 * A command starting with $EXTBROWSER opens the rest in the external browser, one starting
	 * with $BROWSER in the internal one if it can. Any other is split into arguments first and the
	 * keywords are replaced in each, so a value with spaces stays one argument.
	 */
	private static boolean execCommand(String c,String sDir,HashMap hm,boolean bWait){
		String k=V2CExtCommand.KEYWORD_EXTBROWSER;
		boolean bExt=isCommandKeyword(c,k);
		if(bExt||isCommandKeyword(c,k=V2CExtCommand.KEYWORD_BROWSER)){
			String s=c.substring(k.length()).trim();
			if(hm!=null)s=replaceKeywords(s,hm);
			if(bExt)return openLinkOutside(s,(V2CAbstractThreadPanel)null);
			return openLinkWithWebBrowser(s,true,true,true,!EventQueue.isDispatchThread());
		}
		String[]sa=splitCommand(c);
		if(sa==null||sa.length==0)return false;
		if(hm!=null)for(int i=0;i<sa.length;i++)sa[i]=replaceKeywords(sa[i],hm);
		ProcessBuilder pb=new ProcessBuilder(sa);
		if(sDir!=null&&sDir.length()>0)pb.directory(new File(sDir));
		pb.inheritIO();
		Process pr;
		try{
			pr=pb.start();
		}catch(IOException e){
			System.out.println(e.getMessage());
			return false;
		}
		if(bWait){
			try{
				pr.waitFor();
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	private static boolean isCommandKeyword(String c,String k){
		return c.startsWith(k)&&(c.length()==k.length()||Character.isWhitespace(c.charAt(k.length())));
	}
	//////////////////////////////////////////////////////////////////////
	// Base64・16進
	//

	private static final Charset csUTF8=Charset.forName("UTF-8");

	static byte[] encodeBase64(byte[] bl){
		if(bl==null)return null;
		return Base64.getEncoder().encode(bl);
	}

	/**
	 * Line breaks in the input are skipped. Bad Base64 gives null.
	 */
	static byte[] decodeBase64(byte[] bl){
		if(bl==null)return null;
		// The MIME decoder would skip any other stray char too, so only CR/LF are dropped here.
		int n=0;
		byte[]bl2=new byte[bl.length];
		for(int i=0;i<bl.length;i++)
			if(bl[i]!='\r'&&bl[i]!='\n')bl2[n++]=bl[i];
		try{
			return Base64.getDecoder().decode(Arrays.copyOf(bl2,n));
		}catch(IllegalArgumentException e){
			return null;
		}
	}

	// 文字列はUTF-8のバイト列として変換する
	static String encodeBase64(String s){
		if(s==null)return null;
		return new String(encodeBase64(s.getBytes(csUTF8)),csUTF8);
	}

	static String decodeBase64(String s){
		if(s==null)return null;
		byte[]bl=decodeBase64(s.getBytes(csUTF8));
		return (bl!=null)?new String(bl,csUTF8):null;
	}

	/**
	 * The value of key c decoded, or null when it is missing or bad.
	 */
	static String getBase64String(V2CPackedPropValue vpv,char c){
		return decodeBase64(vpv.getString(c));
	}

	/**
	 * A null s removes key c.
	 */
	static void setBase64String(String s,V2CPackedPropValue vpv,char c){
		vpv.setString(c,encodeBase64(s));
	}

	/**
	 * Base64 of "a\0b" gives {a,b}. Null, bad Base64 or no '\0' gives null.
	 */
	static String[] decodeNullSeparatedBase64Pair(String s){
		s=decodeBase64(s);
		if(s==null)return null;
		int i=s.indexOf('\0');
		if(i<0)return null;
		return new String[]{s.substring(0,i),s.substring(i+1)};
	}

	/**
	 * Two lowercase hex digits for each UTF-8 byte, so "A1" gives "4131".
	 */
	static String hexEncode(String s){
		if(s==null)return null;
		byte[]bl=s.getBytes(csUTF8);
		StringBuffer sb=new StringBuffer(bl.length*2);
		for(int i=0;i<bl.length;i++){
			sb.append(Character.forDigit((bl[i]>>4)&0xF,16));
			sb.append(Character.forDigit(bl[i]&0xF,16));
		}
		return sb.toString();
	}

	/**
	 * Login IDs and passwords are sent as they are, so only printable ASCII is taken. Otherwise an
	 * error naming sLabel is shown and null returned; null or "" also gives null.
	 */
	static String hexEncode(String s,String sLabel){
		if(s==null||s.length()==0)return null;
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			if(c<0x20||c>0x7E){
				V2CSwingUtil.showErrorMessage(sLabel+"に使用できない文字が含まれています。");
				return null;
			}
		}
		return hexEncode(s);
	}

	/**
	 * Null, an odd length or a non-hex digit gives null.
	 */
	static String hexDecode(String s){
		if(s==null||(s.length()&1)!=0)return null;
		byte[]bl=new byte[s.length()/2];
		for(int i=0;i<bl.length;i++){
			int h=Character.digit(s.charAt(2*i),16);
			int l=Character.digit(s.charAt(2*i+1),16);
			if(h<0||l<0)return null;
			bl[i]=(byte)((h<<4)|l);
		}
		return new String(bl,csUTF8);
	}

	//////////////////////////////////////////////////////////////////////
	// 日本語の文字コード判定
	//

	/**
	 * The first nLen bytes as text. An ESC '$' or ESC '(' sequence means ISO-2022-JP; otherwise the
	 * first of UTF-8, EUC-JP and Shift_JIS (MS932) that reads the bytes without error is used, and
	 * MS932 when none does. Pure ASCII reads the same in all of them. EUC-JP is tried before
	 * Shift_JIS because EUC-JP bytes (pairs of 0xA1-0xFE) are mostly valid Shift_JIS too, while
	 * Shift_JIS kanji (lead bytes 0x81-0x9F) are not valid EUC-JP.
	 */
	static String jisAutoDetect(byte[] bl,int nLen){
		if(bl==null)return null;
		if(nLen>bl.length)nLen=bl.length;
		if(nLen<=0)return "";
		boolean bHigh=false;
		for(int i=0;i<nLen;i++){
			int b=bl[i]&0xFF;
			if(b==0x1B&&i+1<nLen&&(bl[i+1]=='$'||bl[i+1]=='('))
				return new String(bl,0,nLen,Charset.forName("ISO-2022-JP"));
			if(b>=0x80)bHigh=true;
		}
		if(!bHigh||canDecode(bl,nLen,csUTF8))
			return new String(bl,0,nLen,csUTF8);
		if(isEUCJP(bl,nLen))
			return V2CJPConverter.createString(Arrays.copyOf(bl,nLen),"EUC-JP");
		return new String(bl,0,nLen,Charset.forName("MS932"));
	}

	private static boolean canDecode(byte[] bl,int nLen,Charset cs){
		try{
			cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bl,0,nLen));
			return true;
		}catch(CharacterCodingException e){
			return false;
		}
	}

	// 0x8E+かな、0x8F+2バイト(補助漢字)、0xA1-0xFEの2バイトだけならEUC-JP
	private static boolean isEUCJP(byte[] bl,int nLen){
		for(int i=0;i<nLen;i++){
			int b=bl[i]&0xFF;
			if(b<0x80)continue;
			if(b==0x8E){
				if(++i>=nLen)return false;
				int b2=bl[i]&0xFF;
				if(b2<0xA1||b2>0xDF)return false;
			}else if(b==0x8F||(b>=0xA1&&b<=0xFE)){
				for(int k=(b==0x8F)?2:1;k>0;k--){
					if(++i>=nLen)return false;
					int b2=bl[i]&0xFF;
					if(b2<0xA1||b2>0xFE)return false;
				}
			}else return false;
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// 同梱リソースの確認
	//

	/**
	 * Part of the program's hidden-resource check (V2CUserDefinedTreeModel.checkModel, via
	 * V2CLocalFileHandler.getResource). Its encoding is not decoded here: the bytes are left as read.
	 */
	static void convertResource(byte[] bl,int nStart,int nLen){
	}

	/**
	 * Compares the data read by getResource with the header bytes that follow the name: bl[0] is
	 * the data offset, the name takes bytes 1 to nNameLen, so bytes nNameLen+1 to bl[0]-1 are
	 * expected and nRead bytes of data start at bl[0]. With bText a trailing CR/LF of the data is
	 * ignored. A missing resource (nRead < 0) does not match. Nothing else is done with the answer.
	 */
	static boolean checkConsistency(byte[] bl,int nNameLen,int nRead,boolean bText){
		if(bl==null||nRead<0)return false;
		int nStart=bl[0]&0xFF;
		if(bText)
			while(nRead>0&&(bl[nStart+nRead-1]=='\n'||bl[nStart+nRead-1]=='\r'))nRead--;
		int n=nStart-nNameLen-1;
		if(n<0||nRead!=n)return false;
		for(int i=0;i<n;i++)
			if(bl[nNameLen+1+i]!=bl[nStart+i])return false;
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// 時刻
	//

	// 1970年からの経過分
	static int currentTimeMins(){
		return (int)(System.currentTimeMillis()/(60*1000L));
	}

	/**
	 * Day number of t counted at midnight in Japan (V2CResItem.ltTimeOffset), the unit ID dates
	 * use: nDate*86400000+ltTimeOffset is the start of that day.
	 */
	static int calcNDate(long t){
		return (int)Math.floorDiv(t-V2CResItem.ltTimeOffset,24*60*60*1000L);
	}

	//////////////////////////////////////////////////////////////////////
	// ホスト名・メッセージ
	//

	/**
	 * This machine's host name as a board shows it for "fusianasan". With bIPv6 the name of a
	 * global IPv6 address is used when there is one. "" when the name cannot be found.
	 */
	static String getHostName(boolean bIPv6){
		try{
			InetAddress a=null;
			if(bIPv6){
				Enumeration e=NetworkInterface.getNetworkInterfaces();
				while(a==null&&e!=null&&e.hasMoreElements()){
					Enumeration f=((NetworkInterface)e.nextElement()).getInetAddresses();
					while(f.hasMoreElements()){
						InetAddress b=(InetAddress)f.nextElement();
						if(b instanceof Inet6Address&&!b.isLoopbackAddress()
							&&!b.isLinkLocalAddress()&&!b.isSiteLocalAddress()){
							a=b;
							break;
						}
					}
				}
			}
			if(a==null)a=InetAddress.getLocalHost();
			return a.getCanonicalHostName();
		}catch(IOException e){
			return "";
		}
	}

	/**
	 * An unknown host or a time-out is told in words, since its own message is only the host name
	 * or "Read timed out".
	 */
	static String getMessage(IOException e){
		if(e instanceof UnknownHostException)
			return "ホストが見つかりません: "+e.getMessage();
		if(e instanceof SocketTimeoutException)
			return "タイムアウトしました: "+e.getMessage();
		return getMessage((Exception)e);
	}

	// "クラス名: メッセージ"（メッセージがなければクラス名）
	static String getMessage(Exception e){
		String n=e.getClass().getName();
		n=n.substring(n.lastIndexOf('.')+1);
		String m=e.getMessage();
		return (m!=null&&m.length()>0)?n+": "+m:n;
	}

	static void printMalformedURLException(MalformedURLException e){
		System.out.println(getMessage(e));
	}

	/**
	 * Whether the Content-Type value, leading blanks skipped, starts with sPrefix.
	 */
	static boolean contentTypeStartsWith(String sCType,String sPrefix,boolean bIgnoreCase){
		if(sCType==null||sPrefix==null)return false;
		sCType=sCType.trim();
		return sCType.regionMatches(bIgnoreCase,0,sPrefix,0,sPrefix.length());
	}

	//////////////////////////////////////////////////////////////////////
	// 画像
	//

	private static HashSet hsImageExt;

	/**
	 * The MIME types ImageIO can read, each once and without empty entries.
	 */
	static String[] getReaderMIMETypes(){
		String[]sl=ImageIO.getReaderMIMETypes();
		LinkedHashSet hs=new LinkedHashSet();
		for(int i=0;i<sl.length;i++)
			if(sl[i]!=null&&sl[i].length()>0)hs.add(sl[i]);
		return (String[])hs.toArray(new String[hs.size()]);
	}

	/**
	 * The image extensions are the file suffixes of the ImageIO readers of these MIME types, e.g.
	 * "jpg" and "jpeg" for image/jpeg. A type no reader has adds nothing.
	 */
	static synchronized void setImageTypes(String[] sl){
		HashSet hs=new HashSet();
		for(int i=0;i<sl.length;i++){
			Iterator it=ImageIO.getImageReadersByMIMEType(sl[i]);
			while(it.hasNext()){
				ImageReader r=(ImageReader)it.next();
				if(r.getOriginatingProvider()==null)continue;
				String[]sx=r.getOriginatingProvider().getFileSuffixes();
				for(int j=0;sx!=null&&j<sx.length;j++)
					if(sx[j]!=null&&sx[j].length()>0)hs.add(sx[j].toLowerCase());
			}
		}
		hsImageExt=hs;
	}

	/**
	 * Whether the file name or URL ends in an image extension, case ignored. A URL's query and
	 * fragment are not part of it: "http://h/a.JPG?x=1" is one, "a.jpg/b" is not. Until
	 * setImageTypes is called, the types ImageIO reads are used.
	 */
	static boolean checkImageExtension(String s){
		if(s==null)return false;
		HashSet hs;
		synchronized(V2CMiscUtil.class){
			if(hsImageExt==null)setImageTypes(getReaderMIMETypes());
			hs=hsImageExt;
		}
		int i=s.indexOf('?');
		if(i>=0)s=s.substring(0,i);
		i=s.indexOf('#');
		if(i>=0)s=s.substring(0,i);
		i=s.lastIndexOf('.');
		if(i<0||s.indexOf('/',i)>=0)return false;
		return hs.contains(s.substring(i+1).toLowerCase());
	}

	/**
	 * A link is an image link when it ends in an image extension or an image-view URL replace
	 * entry turns it into an image.
	 */
	static boolean checkImageLink(String s){
		if(s==null)return false;
		return checkImageExtension(s)||V2CLink.checkImageViewURLReplace(s,false)!=null;
	}

	//////////////////////////////////////////////////////////////////////
	// 数値文字参照
	//

	/**
	 * Characters that sCharset cannot carry become numeric character references, one per code
	 * point: "&#12316;" or, with bHex, "&#x301c;". 2ch keeps only decimal references when posting
	 * (other '&' become "&amp;"), so its callers pass bHex false. Characters that
	 * V2CJPConverter.replaceWaveDash maps to the charset count as carried. Without bWhole, the part
	 * from the first '#' (the trip key of a name, the cap of a mail) is left as typed. Null gives
	 * null.
	 */
	static String generateReference(String s,String sCharset,boolean bHex,boolean bWhole){
		if(s==null)return null;
		int nEnd=s.length();
		if(!bWhole){
			int i=s.indexOf('#');
			if(i>=0)nEnd=i;
		}
		StringBuffer sb=null;
		for(int i=0;i<nEnd;){
			int cp=s.codePointAt(i);
			int n=Character.charCount(cp);
			if(cp>=0x80&&!V2CJPConverter.checkCharsetConversion(s.substring(i,i+n),sCharset)){
				if(sb==null)sb=new StringBuffer(s.length()+16).append(s,0,i);
				sb.append("&#");
				if(bHex)sb.append('x').append(Integer.toHexString(cp));
				else sb.append(cp);
				sb.append(';');
			}else if(sb!=null)sb.append(s,i,i+n);
			i+=n;
		}
		if(sb==null)return s;
		return sb.append(s,nEnd,s.length()).toString();
	}

	//////////////////////////////////////////////////////////////////////
	// Google APIキー
	//

	private static final String sGKKey="ShortURL.GoogleAPIKey";

	/**
	 * Adds the Google API key of the settings as "key=" (V2CLogEvent cuts it from logged URLs).
	 * Without a key set, the URL stays as it is.
	 */
	static String addGK(String sURL){
		String k=V2CApp.getUserProperty().get(sGKKey,"");
		if(sURL==null||k.length()==0)return sURL;
		return new StringBuffer(sURL).append(sURL.indexOf('?')>=0?'&':'?')
			.append("key=").append(V2CJPConverter.urlEncode(k,"UTF-8")).toString();
	}
}
