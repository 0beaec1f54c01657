/*
 * Loads text-replacement rules from a tab-separated user config file, caches them per Twitter
 * flag, and applies them to the name, mail or message fields of posts. Each line gives a pattern,
 * a replacement, an optional target list and an optional thread filter; the constructor parses
 * these and sets bOK only when every part is valid. getEntries(V2CThreadItem) picks the rules
 * whose filter matches the thread's URL or title, and replace rewrites one field by
 * regular-expression or plain substring substitution. reloadEntries drops the cache, reloads it
 * and notifies V2CThreadPanel.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CReplaceStr {

	private static final String sFileName		= "ReplaceStr.txt";
	private static final String sTwFileName		= "ReplaceStr_Tw.txt";
	private static final String sTwUFileName	= "ReplaceStr_TwU.txt";

	static final int TARGET_NAME		= 0;
	static final int TARGET_MAIL		= 1;
	static final int TARGET_MESSAGE		= 3;

	/**
	 * Lazily filled caches for the two rule sets; null means not loaded yet, and an empty array
	 * means the file was missing or had no valid line.
	 */
	static V2CReplaceStr[] vlReplaceStrTxt;
	static V2CReplaceStr[] vlTwReplaceStrTxt;

	boolean bRegEx;
	boolean	bCaseSens;

	String	sTarget;
	Matcher	mTarget;

	String sReplace;

	boolean bName;
	boolean bMail;
	boolean bMessage;

	boolean bTargetDefined;
	boolean bTargetRegEx;
	boolean bTargetMatch;
	boolean bTargetInvert;

	String sTargetType;
	Matcher	mTargetType;

	boolean		bOK;

	/**
	 * Returns null rather than an empty array when there is no thread, the thread is a new-thread
	 * item, or no rule applies to its URL and title.
	 */
	static V2CReplaceStr[] getEntries(V2CThreadItem threadItem) {
		if(threadItem == null || threadItem instanceof V2CNewThreadItem) {
			return null;
		}

		V2CReplaceStr[] entries	= getEntries(threadItem.isTwitter());
		int	len	= entries.length;
		if(len == 0) {
			return null;
		}

		String title	= threadItem.getTitle();
		String url		= threadItem.getFormalURLString();

		ArrayList entryList		= new ArrayList();
		for(int index = 0; index < len ; index++) {
			V2CReplaceStr replaceStr	= entries[index];
			if(replaceStr.isApplicable(url, title)) {
				entryList.add(replaceStr);
			}
		}

		if(entryList.size() == 0)
			return null;

		return (V2CReplaceStr[]) entryList.toArray(new V2CReplaceStr[entryList.size()]);
	}

	static synchronized void reloadEntries(boolean bTwitter) {
		if(bTwitter) {
			vlTwReplaceStrTxt	= null;
		}
		else {
			vlReplaceStrTxt		= null;
		}
		getEntries(bTwitter);
		V2CThreadPanel.replaceStrTxtReloaded(bTwitter);
	}

	static synchronized V2CReplaceStr[] getEntries(boolean bTwitter) {

		// Both caches are read and written under the class lock, so concurrent callers load each
		// file at most once until reloadEntries clears it.
		V2CReplaceStr[] entries	= bTwitter ? vlTwReplaceStrTxt : vlReplaceStrTxt;

		if(entries == null) {
			ArrayList entryList		= new ArrayList();
			
			BufferedReader	br		= null;
			if(bTwitter) {
				// The UTF-8 Twitter file takes precedence; the MS932 one is read only when it is
				// absent.
				br			= V2CLocalFileHandler.getUserConfigReader(sTwUFileName, "UTF-8");
				if(br == null) {
					br		= V2CLocalFileHandler.getUserConfigReader(sTwFileName, "MS932");
				}
			}
			else {
				br			= V2CLocalFileHandler.getUserConfigReader(sFileName, "MS932");
			}

			if(br != null) {
				String	line;
				try {
					while((line = br.readLine()) != null) {
						// Lines of three or fewer characters and lines starting with ';', a quote
						// or '//' are skipped; a single leading '/' falls through and is parsed.
						if(line.length() <= 3) {
							continue;
						}
						char chLeading		= line.charAt(0);
						switch(chLeading) {
						case ';':
						case '\'':
							continue;
						case '/':
							if(line.charAt(1) == '/')
							continue;
						default:
						}
	
						String[] parts		= V2CMiscUtil.split(line, '\t', false);
	
						if(parts == null)
							continue;
	
						V2CReplaceStr entry		= new V2CReplaceStr(parts);
						if(entry.bOK) {
							entryList.add(entry);
						}
					}
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				finally {
					V2CLocalFileHandler.closeReader(br);
				}
			}
			entries		= (V2CReplaceStr[]) entryList.toArray(new V2CReplaceStr[entryList.size()]);
			if(bTwitter) {
				vlTwReplaceStrTxt	= entries;
			}
			else {
				vlReplaceStrTxt		= entries;
			}
		}
		return entries;
	}

	/**
	 * Any early return leaves bOK false, so getEntries drops the entry: a wrong column count, an
	 * unknown single target word, a comma list naming no known target, or a pattern that fails to
	 * compile. An empty target column means all three fields, and unknown words inside a comma
	 * list are ignored.
	 */
	private V2CReplaceStr(String[] parts) {
		int len		= parts.length;
		if(len < 2 || len > 4) {
			return;
		}

		if(len >= 3) {
			boolean bTName		= false;
			boolean bTMail		= false;
			boolean bTMessage	= false;

			String sTargets		= parts[2];

			if(sTargets.length() > 0) {
				if(sTargets.indexOf(',') >= 0) {
					String[] targets	= V2CMiscUtil.split(sTargets, ',', false);
					for(int i = 0; i < targets.length ; i++) {
						String tstr	= targets[i];
						if(tstr.equals("all")) {
							bTName		= true;
							bTMail		= true;
							bTMessage	= true;
						}
						else if(tstr.equals("name")) {
							bTName		= true;
						}
						else if(tstr.equals("mail")) {
							bTMail		= true;
						}
						else if(tstr.equals("msg")) {
							bTMessage	= true;
						}
					}
				}
				else {
					if(sTargets.equals("all")) {
						bTName		= true;
						bTMail		= true;
						bTMessage	= true;
					}
					else if(sTargets.equals("name")) {
						bTName		= true;
					}
					else if(sTargets.equals("mail")) {
						bTMail		= true;
					}
					else if(sTargets.equals("msg")) {
						bTMessage	= true;
					}
					else {
						return;
					}
				}
			}
			else {
				bTName		= true;
				bTMail		= true;
				bTMessage	= true;
			}

			if(!(bTName || bTMail || bTMessage)) {
				return;
			}

			bName		= bTName;
			bMail		= bTMail;
			bMessage	= bTMessage;
		}

		String template	= parts[0];
		String replace		= parts[1];

		int tcode			= parseFirstType(template);

		if(tcode > 0) {
			template			= template.substring(tcode);
		}

		if(bRegEx) {
			Pattern pattern;
			try{
				if(bCaseSens) {
					pattern	= Pattern.compile(template);
				}
				else {
					pattern	= Pattern.compile(template, Pattern.CASE_INSENSITIVE);
				}
			}
			catch(Exception ex) {
				System.out.println(ex.getMessage());
				return;
			}
			mTarget		= pattern.matcher("");

			replace		= V2CMiscUtil.convertJaneRegExp(replace);
		}
		else {
			if(!bCaseSens) {

				template	= V2CMiscUtil.normalizeCase(template);
			}
			sTarget		= template;
		}
		sReplace	= replace;

		if(len == 4) {
			String targetType		= parts[3];
			// Without a '<n>' prefix the whole column is the filter, matched as a case-normalised
			// substring; an empty filter leaves bTargetDefined false, so the rule applies to every
			// thread.
			if(parseTargetType(targetType)) {
				targetType			= targetType.substring(3);
			}
			if(targetType.length() > 0) {
				if(bTargetRegEx) {
					try {
						Pattern tcPattern	= Pattern.compile(targetType, Pattern.CASE_INSENSITIVE);
						mTargetType		= tcPattern.matcher("");
					}
					catch(Exception ex) {
						System.out.println(ex.getMessage());
						return;
					}
				}
				else {
					targetType		= V2CMiscUtil.normalizeCase(targetType);
					sTargetType		= targetType;
				}
				bTargetDefined	= true;
			}
		}
		bOK		= true;
	}

	/**
	 * Reads a '<ex>', '<rx>', '<ex2>' or '<rx2>' prefix: 'r' selects a regular expression, 'e'
	 * plain text, and a trailing '2' case sensitivity. Returns the prefix length to strip, 4 or 5,
	 * or 0 when no prefix is recognised, leaving a case-insensitive plain rule; for example
	 * '<rx2>a+b' gives 5 and a case-sensitive regex 'a+b'.
	 */
	int parseFirstType(String str) {
		if(str.length() < 5 || (str.charAt(0) != '<' && str.charAt(2) != 'x')) {
			return 0;
		}

		int restPos			= 4;
		boolean bRe			= false;
		boolean bCaseSens	= false;
		char ch1			= str.charAt(3);
		if(ch1 == '2' && str.charAt(4) == '>') {
			restPos			= 5;
			bCaseSens		= true;
		}
		else if(ch1 != '>') {
			return 0;
		}
		ch1					= str.charAt(1);
		if(ch1 == 'r') {
			bRe				= true;
		}
		else if(ch1 != 'e') {
			return 0;
		}
		bRegEx				= bRe;
		this.bCaseSens		= bCaseSens;
		return restPos;
	}

	/**
	 * Decodes a three-character '<n>' prefix with n from 0 to 5: 0 substring, 1 inverted
	 * substring, 2 exact match, 3 inverted exact match, 4 regular expression, 5 inverted regular
	 * expression. Any other digit returns false and leaves the flags untouched.
	 */
	boolean parseTargetType(String str) {
		if(str.length() < 3 || (str.charAt(0) != '<' && str.charAt(2) != '>')) {
			return false;
		}
		boolean bRe			= false;
		boolean bMatch		= false;
		boolean bInvert		= false;
		int ch1				= str.charAt(1) - '0';
		switch(ch1) {
		case 0:						break;
		case 1: 	bInvert	= true;	break;
		case 2:		bMatch	= true;	break;
		case 3:		bMatch	= true;
					bInvert	= true;	break;
		case 4:		bRe		= true;	break;
		case 5:		bInvert	= true;
					bRe		= true;	break;
		default:
			return false;
		}
		bTargetRegEx		= bRe;
		bTargetMatch		= bMatch;
		bTargetInvert		= bInvert;
		return true;
	}

	/**
	 * Fields this rule does not target, and any iTarget besides the three constants, come back as
	 * the same object unchanged.
	 */
	V2CCharSequence replace(V2CCharSequence vStr, int iTarget) {
		switch(iTarget) {
		case TARGET_NAME:
			if(!bName) {
				return vStr;
			}						break;
		case TARGET_MAIL:
			if(!bMail) {
				return vStr;
			}						break;
		case TARGET_MESSAGE:
			if(!bMessage) {
				return vStr;
			}						break;
		default:					return vStr;
		}

		if(bRegEx) {
			StringBuffer	result		= null;
			// The matcher belongs to the rule and is shared by all callers, so reset, find and
			// append happen under its lock; a replacement string that appendReplacement rejects
			// returns the input unchanged.
			synchronized(mTarget) {
				mTarget.reset(vStr);
				while(mTarget.find()) {
					if(result == null) {
						result			= new StringBuffer();
					}
					try {
						mTarget.appendReplacement(result, sReplace);
					}
					catch(Exception ex) {
						return vStr;
					}
				}

				if(result == null) {
					return vStr;
				}
				mTarget.appendTail(result);
			}
	
			int len			= result.length();
			char[] chars	= new char[len + 2];
			result.getChars(0, len, chars, 0);
			return new V2CCharSequence(chars, 0, len);
		}

		// Matches are found in the case-normalised copy but replaced in the original, so
		// normalizeCase must keep character positions aligned. delta tracks how far later matches
		// shift: replacing 'ab' with 'xyz' in 'abab' edits 0..2, then delta 1 moves the second
		// match from 2 to 3, giving 'xyzxyz'; searching resumes after each match, so matches never
		// overlap.
		String org_str		= vStr.toString();
		String tar_str		= bCaseSens ? org_str : V2CMiscUtil.normalizeCase(org_str);
		String tar_target	= sTarget;
		StringBuffer result		= null;
		int		delta	= 0;
		int		fromIdx	= 0;
		for(int index = 0;;) {
			index		= tar_str.indexOf(tar_target, fromIdx);
			if(index >= 0) {
				if(result == null) {
					result		= new StringBuffer(org_str);
				}
				int tlen		= tar_target.length();
				result.replace(index + delta, index + delta + tlen, sReplace);
				delta			+= sReplace.length() - tlen;
				fromIdx			= index + tlen;
			}
			else {
				break;
			}
		}
		if(result == null)
			return vStr;

		int len			= result.length();
		char[] chars	= new char[len + 2];
		result.getChars(0, len, chars, 0);
		return new V2CCharSequence(chars, 0, len);
	}

	/**
	 * With an inverted filter the rule applies only when neither the URL nor the title matches; a
	 * null URL or title counts as no match.
	 */
	boolean isApplicable(String url, String title) {
		if(!bTargetDefined) {
			return true;
		}
		else if(bTargetInvert) {
			return !isApplicable(url) && !isApplicable(title);
		}
		else {
			return isApplicable(url) || isApplicable(title);
		}
	}

	private boolean isApplicable(String where) {
		if(where == null) {
			return false;
		}
		boolean result	= false;
		if(bTargetRegEx) {
			synchronized(mTargetType) {
				mTargetType.reset(where);
				result		= mTargetType.find();
			}
		}
		else {
			where			= V2CMiscUtil.normalizeCase(where);
			if(bTargetMatch) {
				result		= where.equals(sTargetType);
			}
			else {
				result		= where.indexOf(sTargetType) >= 0;
			}
		}
		return result;
	}
}
