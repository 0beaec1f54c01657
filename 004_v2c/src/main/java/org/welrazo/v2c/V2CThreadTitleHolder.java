/*
 * Holds a thread title and caches which parts of it match the board's title keywords, so matching
 * runs once until reset is called. checkHighlight fetches the keyword items of the thread's board.
 * It finds each match either by regex or by substring; for keywords that are not case sensitive it
 * searches a title folded through normalizeCase. Each keyword that matches is marked applied. The
 * matched spans are merged by addHighlightRegion into a list sorted by start with no overlaps, and
 * that list becomes the cached array.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  ThreadItem の title の情報を保持するクラス。
 *  保存されている title を、そのまま保持しておく。
 */
public class V2CThreadTitleHolder {
	String sTitle;
	/**
	 * When true, vHighlightRegion already holds the result, and null there means nothing matched.
	 * reset clears both fields so the next checkHighlight recomputes.
	 */
	boolean bHighlightChecked;
	V2CThreadTitleHighlightRegion[] vHighlightRegion;
	
	public V2CThreadTitleHolder(String title){
		sTitle = title;	
	}
	
	void reset(){
		bHighlightChecked = false;
		vHighlightRegion = null;
	}

	V2CThreadTitleHighlightRegion[] checkHighlight(V2CThreadItem iti){
		if(bHighlightChecked){
			return vHighlightRegion;
		}
		V2CThreadTitleKeywordSet ttks = iti.getBoardItem().getThreadTitleKeywordSet();

		// The flag is set before the early returns, so an empty title or a missing item array is
		// also cached, as a null result.
		bHighlightChecked = true;
		vHighlightRegion = null;

		//タイトルが空の場合は、ハイライトをさせない。
		String title;
		if ((title = sTitle) == null || title.length() == 0)
			return null;

		//キーワードのパターンを調べ、マッチした部分を
		//ハイライト情報に設定する
		V2CThreadTitleKeywordItem vttki[] = ttks.getThreadTitleKeywordItemArray();
		if(vttki == null){
			return null;
		}

		ArrayList regionList = null;
		String normtitle = null; // normalizeCase した title をキャッシュする。
		for(int i = 0; i < vttki.length; i++){
			V2CThreadTitleKeywordItem vttk = vttki[i];
			if( vttk != null && vttk.isActive()){
				if(vttk.isRegEx()){
					//正規表現でマッチング
					Pattern p = vttk.getPattern();
						if(p != null){
							Matcher matcher = p.matcher(title);
							int start = 0;
							// Each search resumes at the end of the previous match, so the matches
							// found do not overlap.
							while(matcher.find(start)){
								if(regionList == null){
									//最初の要素の場合は、リストを作成しておく
									regionList = new ArrayList();
								}
								// Spans from earlier keywords are kept as they are; a later
								// overlapping match only fills the parts they leave uncovered.
								addHighlightRegion(regionList, vttk, matcher.start(), matcher.end());
								vttk.setApplied();
								//次の開始位置を設定
								start = matcher.end();
							}
						}
					}else{
						//文字列でマッチング
						String word = vttk.getWord();
						if(word != null && word.length() != 0){
							int keywordLength = word.length();
							String targetString = null;
							if(vttk.isCaseSensitive()){
								targetString = title;
							}else{
								if(normtitle == null)
									normtitle = V2CMiscUtil.normalizeCase(title);
								targetString = normtitle;
							}
							int start = 0;
							int index = 0;
							// Occurrences are counted without overlap: "aa" in "aaaa" is found at
							// 0 and 2, not at 1.
							while((index = targetString.indexOf(word, start)) >= 0){
								if(regionList == null){
									//最初の要素の場合は、リストを作成しておく
									regionList = new ArrayList();
								}
								addHighlightRegion(regionList, vttk, index, index + keywordLength);
								vttk.setApplied();
								//次の開始位置を設定
								start = index + keywordLength;
							}
						}
					}
			}
		}

		// When nothing matched, the result stays the null set just before the loop.
		if(regionList == null || regionList.size() <= 0)
			return vHighlightRegion;

		//リストから配列にする
		vHighlightRegion = (V2CThreadTitleHighlightRegion[])(V2CThreadTitleHighlightRegion[])regionList.toArray(new V2CThreadTitleHighlightRegion[regionList.size()]);
		return vHighlightRegion;
	}


	///////////////////////////////////////////////////
	// 以下は、ハイライト情報に追加するためのメソッド //
	///////////////////////////////////////////////////
	/**
	 *	ハイライト情報をリストに追加する。
	 *	既存の領域と重なる部分は除き、開始位置順に挿入する。
	 */
	private void addHighlightRegion(ArrayList regionList, V2CThreadTitleKeywordItem vttk, int start, int end){
		// prev_e is the end of the previous existing region, so the gap being tested runs from
		// prev_e to this region's start. Example: with [2,5) and [8,10), adding [4,9) cuts start
		// to 5 after the first region, inserts [5,8) before [8,10), and stops because 9 <= 10. The
		// result is [2,5), [5,8), [8,10).
		int prev_e = 0;
		for(int i = 0; i < regionList.size(); i++){
			V2CThreadTitleHighlightRegion r = (V2CThreadTitleHighlightRegion)regionList.get(i);
			int s = r.iBegin;
			int e = r.iEnd;
			// start や end が領域の内にあるかないか
			if(prev_e <= start && end <= s){
				//新しい要素を追加して終了
				regionList.add(i, new V2CThreadTitleHighlightRegion(vttk, start, end));
				return;
			}else{
				prev_e = e; // 調査終了範囲を進める
				// This region ends at or before the new span starts, so it cannot overlap.
				if(prev_e <= start){
					continue;
				}
				// 被った部分を除いて新しい領域を追加していく
				if(start < s){
					// The insert moves r to index i+1, and i++ points i at r again, so the loop's
					// own increment steps past r.
					regionList.add(i++, new V2CThreadTitleHighlightRegion(vttk, start, s));
				}
				if(end <= e)
					return;
				start = e;
			}
		}
		//残りの部分を追加する。
		if(start < end){
			regionList.add(new V2CThreadTitleHighlightRegion(vttk, start, end));
		}
		return;
	}

	////////////////////////////////
	// 以下は、ゲッタやセッタ類  //
	////////////////////////////////
	String getTitle(){
		return sTitle;
	}

	public String toString(){
		return sTitle;
	}
}
