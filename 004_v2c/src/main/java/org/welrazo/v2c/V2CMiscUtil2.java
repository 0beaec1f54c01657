/*
 * Static helpers that share no state except the remembered manual-search word and button.
 * toPunycode first folds full-width and half-width forms and sound marks into single characters,
 * then Punycode-encodes the result. Alongside it are: URL escaping against a per-character table,
 * a web search of the manual, carriage-return stripping, a bug-report template built from system
 * properties and launcher data, and timestamp parsing. getContentWithDialog starts
 * SaveContentThread and then shows a progress panel; the thread hides that panel in its finally
 * block, so the panel closes however the download ends.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

public class V2CMiscUtil2
{
	/**
	 * Replacement characters for code points 0xFF65 to 0xFF9F, indexed by the offset from 0xFF65;
	 * it has 59 entries, one for each code point in that range.
	 */
	private static String sHK2FK=
		"\u30FB\u30F2\u30A1\u30A3\u30A5\u30A7\u30A9\u30E3\u30E5\u30E7\u30C3"+
		"\u30FC\u30A2\u30A4\u30A6\u30A8\u30AA\u30AB\u30AD\u30AF\u30B1\u30B3"+
		"\u30B5\u30B7\u30B9\u30BB\u30BD\u30BF\u30C1\u30C4\u30C6\u30C8\u30CA"+
		"\u30CB\u30CC\u30CD\u30CE\u30CF\u30D2\u30D5\u30D8\u30DB\u30DE\u30DF"+
		"\u30E0\u30E1\u30E2\u30E4\u30E6\u30E8\u30E9\u30EA\u30EB\u30EC\u30ED"+
		"\u30EF\u30F3\u309B\u309C";

	/**
	 * Characters that accept mark 0x309B; combineSoundMark replaces a match with the next code
	 * point. sKSVSM0 lists those that accept 0x309C, which add two.
	 */
	private static String sKVSM0="\u30FD\u309D\u304B\u304D\u304F\u3051\u3053\u3055\u3057\u3059\u305B\u305D\u305F\u3061\u3064\u3066\u3068\u306F\u3072\u3075\u3078\u307B"
		+"\u30A6\u30AB\u30AD\u30AF\u30B1\u30B3\u30B5\u30B7\u30B9\u30BB\u30BD\u30BF\u30C1\u30C4\u30C6\u30C8"
		+"\u30CF\u30D2\u30D5\u30D8\u30DB";
	private static String sKSVSM0="\u306F\u3072\u3075\u3078\u307B"
		+"\u30CF\u30D2\u30D5\u30D8\u30DB";

	/**
	 * Punycode bias adaptation with base 36, tmin 1, tmax 26, skew 38 and damp 700; e.g.
	 * adapt(700,1,true) gives d1=1, then 2, skips the loop and returns 72/40=1.
	 */
	private static int adapt(int delta,int numpoints,boolean firsttime){
		int i,d1=firsttime?delta/700:delta/2;
		d1+=d1/numpoints;
		for(i=0;d1>((36-1)*26)/2;i+=36,d1/=35);return i+(36*d1)/(d1+38);
	}

	/**
	 * Maps a Punycode digit to its character: 0..25 become 'a'..'z', and 26..35 add 22 to give
	 * '0'..'9' (26 becomes 48, '0').
	 */
	private static char toCodePoints(int n){
		return (char)(n+(n<26?'a':22));
	}

	/**
	 * Returns 0 when c1 is not in strMark, and callers treat that 0 as failure.
	 */
	private static char combineSoundMark(char c1,String strMark,boolean V){
		for(int i=strMark.length()-1;i>=0;i--)
			if(c1==strMark.charAt(i))return (char)(c1+(V?1:2));
		return 0;
	}

	/**
	 * Returns null when a sound mark starts the string or follows a character that cannot take it.
	 * The output carries no "xn--" prefix, and an all-ASCII input still gets a trailing '-': "ABc"
	 * gives "abc-".
	 */
	static String toPunycode(String src){

		int srcLen=src.length();
		char[]srcArray=new char[srcLen];
		src.getChars(0,srcLen,srcArray,0);
		StringBuffer stb=new StringBuffer();
		int charRemove=0;

		for(int j=0;j<srcLen;j++){
			char c0=srcArray[j];
			// Folding rewrites srcArray in place so that the encoding passes below see the folded
			// characters; e.g. 0xFF21 minus 0xFEE0 gives 0x41 'A', which then lowercases to 'a'.
			if(c0==0x2212)// Not HFK, but exceptionally...
				c0=srcArray[j]='-';
			else if(c0>=0xFF10&&c0<=0xFF5A&&(
				((c0<=0xFF19)||(c0>=0xFF21&&c0<=0xFF3A)||(c0>=0xFF41))))
				c0=srcArray[j]=(char)(c0-0xFEE0); // FF01->0x21 ('!')
			else if(c0>=0xFF65&&c0<=0xFF9F) // '･' - '゜'
				c0=srcArray[j]=sHK2FK.charAt(c0-0xFF65);
			// Basic characters go straight to the output, lowercased both there and in the array,
			// so the later minimum scans skip them.
			if(c0<0x80){
				if(c0>='A'&&c0<='Z')
					stb.append(srcArray[j]=(char)(c0+0x20));
				else stb.append(c0);
				continue;
			}
		    boolean bV;
			// The mark merges into the preceding character, and the mark itself stays in the array
			// until the removal pass below.
			if((bV=(c0==0x309B))||c0==0x309C){
				if(j==0)return null;
				char c1=srcArray[j-1];
				c1=combineSoundMark(c1,bV?sKVSM0:sKSVSM0,bV);
				if(c1==0)return null;
				srcArray[j-1]=c1;
				charRemove++;
			}
		}

		// Drops every 0x309B and 0x309C so that srcLen counts only the characters left to encode.
		if(charRemove>0){
			char[]sa=new char[srcLen-charRemove];
			for(int j=0, k=0;j<srcLen;j++)
			{char c=srcArray[j];
				if(!(c==0x309B||c==0x309C))
					sa[k++]=c;
			}
			srcArray=sa;srcLen=srcArray.length;
		}

		// h counts the characters handled so far and b counts the basic ones; only basic
		// characters were appended, so the buffer length gives both.
		int h = stb.length();
	    int b=h;
	    if(b>0)stb.append('-');

		// i is the current code point and o the delta; they start at Punycode's 128 and 0, with an
		// initial bias of 72.
		int i=128,o=0,bias=72;
		while(h<srcLen) {
			int m=Integer.MAX_VALUE;
			for(int j=0;j<srcLen;j++){
				int n=srcArray[j];
				if(n>=i&&n<m)m=n;
			}
			// Skips the delta forward over every code point from i up to the next smallest one m,
			// once for each of the h+1 insertion positions.
			o+=(m-i)*(h+1);
			i=m;
			for(int j=0;j<srcLen;j++){
				int n=srcArray[j];
				if(n<i)o++;
				else if(n==i) {
					int q=o;
					// Emits o as a variable-length integer: each threshold t is clamped to 1..26
					// around bias, and the loop stops at the first digit below t.
					for(int k=36;k<Integer.MAX_VALUE;k+=36) {
			            int t=k<=bias?1:k>=bias+26?26:k-bias;
			            if(q<t)break;
			            stb.append(toCodePoints(t+(q-t)%(36-t)));
			            q=(q-t)/(36-t);
					}
					stb.append(toCodePoints(q));
					bias=adapt(o,h+1,h==b);
		            o=0;h++;
		        }
		    }
		    o++;i++;
		}
		return stb.toString();
	}

	/**
	 * Characters with a nonzero entry in V2CResItem.blHTTP stay as they are; every other
	 * character, including any beyond the table length, is replaced by urlEncode in the given
	 * encoding.
	 */
	static String encodeNonAsciiInURL(String url,String encoding){
		if(url==null)return null;
		byte[]bl=V2CResItem.blHTTP;
		int blLen=bl.length;
		// Walks from the end, so each replacement leaves the indexes of the characters not yet
		// visited unchanged.
		for(int k=url.length()-1;k>=0;k--){
			char c=url.charAt(k);
			if(c<blLen&&bl[c]!=0)continue;
			url=new StringBuffer().append(url.substring(0,k)).append(
				V2CJPConverter.urlEncode(url.substring(k,k+1),encoding)).append(
				url.substring(k+1)).toString();
			}
		return url;
	}

	/**
	 * Remembered between calls to pre-fill the dialog; the button is stored even when the word
	 * then turns out empty.
	 */
	private static String sManSearchWord;
	private static int iManSearchButton;

	static void searchV2CManual(){
		V2CInputDialog input=new V2CInputDialog(
			null,"検索語： ",null,sManSearchWord,20,null);
		int savedButton=iManSearchButton;
		int button=V2CSwingUtil.showDialogWithFocusRequest(
			input,"「V2C使用法」の検索[web]",input.jtfInputText,
			new String[]{"使用法","Wiki","使用法+Wiki","キャンセル"},savedButton);
		// Buttons 0 to 2 are the search choices; 3 (cancel) and any negative result return without
		// a search.
		if(button<0||button>2)return;
		iManSearchButton=button;
		final int ac=button+1;
		final String s=input.getInputString();
		if(s==null||s.length()==0)return;
		sManSearchWord=s;
		String p=V2CJPConverter.urlEncode(s,"UTF-8");
		// ac is the button plus one, used as bits: button 0 sets bit 1 (Google site search),
		// button 1 sets bit 2 (wiki), and button 2 sets both.
		final boolean go=(ac&1)!=0;
		if(go){
			V2CMiscUtil.openLinkOutside("http://www.google.com/search?lr=lang_ja"+
				"&q="+p+"+site:manual-site.example/manual/");
		}
		if((ac&2)!=0){
			final String wikiUrl="http://www39.atwiki.jp/v2cwiki/?cmd=search&and"+
				"or=and&keyword="+p;
			if(go){
				// When both links open, the wiki link follows 300 ms later on a one-shot Swing
				// timer instead of straight after the first.
				Timer timer=new Timer(300,new ActionListener(){
					public void actionPerformed(ActionEvent ainvent){
						V2CMiscUtil.openLinkOutside(wikiUrl);}});
				timer.setRepeats(false);
				timer.start();
			}else V2CMiscUtil.openLinkOutside(wikiUrl);
		}
	}

	/**
	 * Returns the same instance when s is null, empty or free of '\r'; otherwise every '\r' is
	 * removed, e.g. "a\r\nb\r" becomes "a\nb".
	 */
	static String deleteCarriageReturn(String s){
		if(s==null||s.length()==0)return s;
		int len=s.length();
		int i,leng;
		for(i=0,leng=0;i<len;i++){
			if(s.charAt(i)=='\r'){
				leng++;
				break;
			}
		}
		if(leng==0)return s;
		StringBuffer sb=new StringBuffer(s);
		sb.deleteCharAt(i);
		while(i<sb.length()){
			if(sb.charAt(i)=='\r'){
				sb.deleteCharAt(i);
				// Cancels the increment below, so the character shifted into position i is checked
				// too.
				i--;
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Builds labelled lines for the app, Java, OS and memory, ending with empty headings for the
	 * user to fill in.
	 */
	static String createBugReportTemplate(){
		StringBuffer stb=new StringBuffer();
		stb.append("【V2C】 ");
		stb.append(V2CReleaseInfo.getDisplayName());
		String lVer=V2CLauncher.getLauncherVersion();
		if(lVer!=null&&lVer.length()>0){
			stb.append(" (L-");
			stb.append(lVer);
			if(V2CApp.isWinType()){
				String lArch=V2CLauncher.getLauncherArch();
				if(lArch!=null&&lArch.length()>0){
					stb.append(':');
					stb.append(lArch);
					String lJavaCmd=V2CLauncher.getLauncherJavaCmd();
					if(lJavaCmd!=null&&lJavaCmd.length()>0){
						stb.append('-');
						// Keeps only the file name after the last backslash; a path with no
						// backslash, or one only at index 0, shows "???".
						int i=lJavaCmd.lastIndexOf('\\');
						stb.append(i>0?lJavaCmd.substring(i+1):"???");
					}
				}
			}
			stb.append(')');
		}else if(V2CApp.isJavaWebStart())stb.append(" (JWS)");
		if(V2CApp.isMacintosh())V2CMacQuaquaSupport.appendQuaquaInfo(stb);
		stb.append("\n【Java】 ");
		if(V2CLauncher.isPrivateJRE())stb.append("[P]");
		String jVer=System.getProperty("java.runtime.version");
		if(jVer!=null&&jVer.length()>0)stb.append(jVer);
		else stb.append(System.getProperty("java.version"));
		stb.append(" (");
		stb.append(System.getProperty("java.vendor"));
		stb.append(")");
		stb.append("\n【OS】 ");
		String o=V2CApp.getOSInfo();
		if(o!=null){
			stb.append(o);
			stb.append(" (");
			stb.append(System.getProperty("os.arch"));
			stb.append(')');
		}else{
			stb.append(System.getProperty("os.name"));
			stb.append(' ');
			stb.append(System.getProperty("os.version"));
			stb.append(" (");
			stb.append(System.getProperty("os.arch"));
			stb.append(')');
			if(V2CApp.isUNIX()){
				File fRel=new File("/etc/issue");
				if(fRel.isFile()&&fRel.canRead()){
					String sUName=V2CLocalFileHandler.restoreFromFile(fRel);
					if(sUName!=null){
						int p=sUName.indexOf('\n');
						if(p>=0)sUName=sUName.substring(0,p);
						p=sUName.indexOf('\\');
						if(p>=0)sUName=sUName.substring(0,p);
						if(sUName.length()>0){
							stb.append("  [ ");
							stb.append(sUName);
							stb.append(" ]");
						}
					}
				}
			}
		}
		Runtime r=Runtime.getRuntime();
		// Collects garbage before reading the memory figures, which are converted to MB by
		// shifting right 20 bits.
		System.gc();System.gc();
		stb.append("\n【メモリ】 Total(Free)/Max.: ");
		stb.append(r.totalMemory()>>>20);
		stb.append('(');
		stb.append(r.freeMemory()>>>20);
		stb.append(")/");
		long maxMem=r.maxMemory();
		// On Macintosh with Java 1.4, 80 MB is taken off the reported maximum.
		if(V2CApp.isMacintosh()&&V2CApp.javaVersionEqualTo(1,4))
			maxMem-=(80<<20); // Workaround
		stb.append(maxMem>>>20);
		int mem[]=V2CApp.getMemInfo();
		// Only an array of exactly four values is shown, and only its first two are printed.
		if(mem!=null&&mem.length==4){
			stb.append("　(Phys. Total/Avail.: ");
			stb.append(mem[0]);
			stb.append('/');
			stb.append(mem[1]);
			stb.append(')');
		}
		stb.append("　[MB]");
		stb.append("\n【不具合内容】 ");
		stb.append("\n【再現方法】 ");
		stb.append("\n【調査済項目】 ");
		return stb.toString();
	}

	/**
	 * Accepts only yyyy-MM-ddTHH:mm:ss followed by one to three uppercase zone letters. Null,
	 * empty or non-matching input and any parse failure all return 0.
	 */
	static long parseTimeString(String s){
		if(s==null||s.length()==0)return 0;
		try{
			Matcher m;
			if(!(m=Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}([A-Z]{1,3})")
				.matcher(s)).matches())return 0;
			String z=m.group(1);
			// "Z" and "UT" become "GMT" so that the Z pattern can parse them as a general time
			// zone.
			if(z.equals("Z")||z.equals("UT")){
				s=new StringBuffer().append(s.substring(
					0,s.length()-z.length())).append("GMT").toString();
			}
			SimpleDateFormat sdf=new SimpleDateFormat(
				   "yyyy-MM-dd'T'HH:mm:ssZ");
			return sdf.parse(s).getTime();
		}catch(Exception e){
			return 0;
		}
	}

	/**
	 * Returns true only when the content reached fTmp and, if fSaveFile is given, was moved there;
	 * with a null fSaveFile the data stays in fTmp.
	 */
	static boolean getContentWithDialog(String sURL,File fSaveFile,
		File fTmp,String targetName){
		if(fTmp==null)fTmp=V2CLocalFileHandler.getTempFile("content");
		V2CProgressPanel vProgressPanel=new V2CProgressPanel(
			new StringBuffer().append(targetName).append("取得中…").toString(),
			new StringBuffer().append(targetName).append("取得").toString());
		Thread tAppDownload=new SaveContentThread(sURL,fTmp,
			vProgressPanel);
		tAppDownload.start();
		// A false result is taken as cancellation: the download thread is interrupted and nothing
		// is moved.
		if(!vProgressPanel.showPanel()){
			tAppDownload.interrupt();
			return false;
		}
		// The thread deletes any old copy before fetching, so an existing file here means this
		// download succeeded.
		if(!fTmp.exists())return false;
		if(fSaveFile==null)return true;
		// An existing target that cannot be deleted fails the call, because renameTo needs the
		// name to be free.
		if(fSaveFile.exists()&&!fSaveFile.delete())return false;
		return fTmp.renameTo(fSaveFile);
	}

	/**
	 * Fetches one URL into a file and always hides the progress panel passed in when it finishes.
	 */
	private static class SaveContentThread extends Thread
	{
		String sURL;
		File fSaveFile;
		V2CProgressPanel vProgressPanel;

		SaveContentThread(String sURL,File fSaveFile,V2CProgressPanel vProgressPanel)
		{
			this.sURL=sURL;
			this.fSaveFile=fSaveFile;
			this.vProgressPanel=vProgressPanel;
		}

		public void run()
		{
			try{
				// Clearing the old file first lets the caller use fSaveFile.exists() as the
				// success test.
				if(fSaveFile.exists())fSaveFile.delete();
				V2CHttpUtil.CAndC rawHTTPFile=V2CHttpUtil.getRawHTTPFile(sURL,null,0);
				// An interrupt from cancellation stops the run before anything is written.
				if(Thread.currentThread().isInterrupted())return;
				if(rawHTTPFile==null)return;
				byte[]rawContents=rawHTTPFile.getRawContents();
				if(rawContents==null||rawContents.length==0)return;
				V2CLocalFileHandler.saveToFile(fSaveFile,rawContents);
			}finally{
				// Runs on every exit path, including early returns and exceptions, so the panel is
				// always dismissed.
				vProgressPanel.hidePanel();
			}
		}
	}
}
