/*
 * Holds one log search: it copies the current settings of a search panel into final fields, then
 * checks them and runs them against threads. Each text field (URL, title, name, mail, ID, Be, aux,
 * message) becomes a SearchCond, and date, day-of-week, time-of-day, response-label and
 * text-marker settings are kept beside them. Calls must follow a set order: construct, call
 * check(), then call search() or filter(), because check() builds the matchers and the Be ID list
 * that search reads. A save-form instance (bForSave) keeps every condition so that restore() can
 * write them back into a panel, but it never passes check().
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.swing.JCheckBox;

/** ログ検索クラス */
public class V2CLogSearcher {

    /** アイコン画像 */
    static Icon icDefault;

    /** 全レスが条件を満たすことを表す配列 */
    private static final int[] ilAllRes = new int[0];

    /** アイコンの取得 */
    static Icon getIcon() {
        return icDefault;
    }

    static {
        // The shared icon is looked up once, when the class is initialised.
        icDefault = V2CSwingUtil.getItemIcon("Find");
    }

    private SearchCond createSearchCond(V2CLogSearchPanel.SimpleEntry entry, boolean bForSave) {
        // For a live search, an unticked entry or an empty word box yields null, and null means
        // "no condition on this field". For saving, every entry is kept so restore() can write
        // each one back.
        if(!bForSave && (!entry.jcbLabel.isSelected() || entry.jtfWords.getText().length() == 0)) return null;
        return new SearchCond(entry);
    }

    /**
            検索条件パネルからのコンストラクタ.
            @param panel 検索条件パネル.
            @param bForSave 検索条件を保存する場合は true.
    */
    public V2CLogSearcher(V2CLogSearchPanel panel, boolean bForSave) {
        // The constructor only copies the panel's values into fields and does no validation.
        // Errors such as bad regular expressions or reversed dates are found later by check().
        this.bForSave = bForSave;
        bSearchInBoard = panel.bSearchInBoard;
        vlBoardItem = panel.vlBoardItem;
        vlThreadItem = panel.vlThreadItem;
        bActiveThreadOnly = panel.jcbActiveThreadOnly.isSelected();
        scURL = createSearchCond(panel.seURL, bForSave);
        scThreadTitle = createSearchCond(panel.seThreadTitle, bForSave);
        scName = createSearchCond(panel.seName, bForSave);
        scMail = createSearchCond(panel.seMail, bForSave);
        scID = createSearchCond(panel.seID, bForSave);
        scBe = createSearchCond(panel.seBe, bForSave);
        scAux = createSearchCond(panel.seAux, bForSave);
        scMessage = createSearchCond(panel.seMessage, bForSave);
        bResLabel = panel.jcbResLabel.isSelected();
        Object oRL = panel.jcbResLabelSelection.getSelectedItem();
        vResLabel = (oRL instanceof V2CResLabel) ? ((V2CResLabel) oRL) : null;
        bTextMarker = panel.jcbTextMarker.isSelected();
        // When saving, scBe is never null, because createSearchCond builds every entry. Parsing
        // here fills ilBe so that restoreCond can write the Be numbers back. If parsing fails,
        // ilBe stays null and the words box is left untouched on restore.
        if(bForSave) scBe.parseBe();
        ltStartDate = panel.deStart.getDate(); ltEndDate = panel.deEnd.getDate();
        boolean b = panel.jcbUseDayOfWeek.isSelected();
        bUseDayOfWeek = b;
        boolean[] bl = null;
        // A save-form instance always records all seven days, so restore() can loop over a full
        // array. In the loop, b is reused to track whether every day is ticked.
        if(bForSave || b) {
            b = true;
            bl = new boolean[7];
            JCheckBox[] jcbl = panel.jcblDayOfWeek;
            for(int i = 0; i < 7; i++) {
                if(jcbl[i].isSelected()) bl[i] = true;
                else b = false;
            }
            if(!bForSave && b) bl = null; // 全曜日選択時は曜日の条件なし
        }
        blDayOfWeek = bl;
        // The picker values are multiplied by 1000 to give milliseconds from the start of the day,
        // the unit that search compares against.
        bUseTime = b = panel.jcbUseTime.isSelected();
        if(bForSave || b) {
            nStartTime = panel.tpStart.getTime() * 1000;
            nEndTime = panel.tpEnd.getTime() * 1000;
        } else nStartTime = nEndTime = 0;

        // The window title lists the ticked words first. The other active filters are added only
        // while the title is still short.
        if(!bForSave) { // 保存用でない場合,タイトルを設定.
            StringBuffer sbTitle = new StringBuffer();
            V2CLogSearchPanel.SimpleEntry[] sel = {
                panel.seURL, panel.seThreadTitle, panel.seName, panel.seMail, panel.seID, panel.seBe, panel.seAux, panel.seMessage
            };
            for(int i = 0; i < sel.length; i++) {
                V2CLogSearchPanel.SimpleEntry se = sel[i];
                if(se.jcbLabel.isSelected()) {
                    sbTitle.append(se.jtfWords.getText()).append(' ');
                }
            }
            // The other filter names are added only while fewer than 10 characters have been used,
            // so long word lists are not followed by filter names.
            if(sbTitle.length() < 10) { // まだ余裕あり
                if(bResLabel) {
                    sbTitle.append((vResLabel == null) ? "全ラベル" : vResLabel.toString());
                    sbTitle.append(' ');
                }
                if(bTextMarker) sbTitle.append("マーカー ");
                if(ltStartDate > 0) sbTitle.append("開始日 ");
                if(ltEndDate > 0) sbTitle.append("終了日 ");
                if(blDayOfWeek != null) sbTitle.append("曜日 ");
                if(bUseTime) sbTitle.append("時刻 ");
            }            
            // The trailing space is removed first. A 12-character result such as "abcdefghijkl" is
            // then cut to its first 9 characters plus an ellipsis, giving 10 in all.
            if(sbTitle.length() > 0) {
                sbTitle.setLength(sbTitle.length() - 1);
                if(sbTitle.length() > 10) {
                    sbTitle.setLength(9);
                    sbTitle.append('\u2026');
                }
            }
            sTitle = "ログ検索 [" + sbTitle + ']';
        }
    }

    /**
            条件内容をチェックする.
            @param bNoCheckURL URLやタイトルの指定を条件の有無に数えない場合は true.
            @return チェック結果.問題ない場合は true.
            問題があった場合は false を返し, sError に詳細を設定する.
    */
    boolean check(boolean bNoCheckURL) {
        // Save-form instances are never accepted as runnable searches.
        if(bForSave) return false;
        int nCheck = 0;
        SearchCond scURL = this.scURL;
        SearchCond scThreadTitle = this.scThreadTitle;
        SearchCond scName = this.scName;
        SearchCond scMail = this.scMail;
        SearchCond scID = this.scID;
        SearchCond scBe = this.scBe;
        SearchCond scAux = this.scAux;
        SearchCond scMessage = this.scMessage;
        // nCheck counts kinds of condition, and all word conditions together count as one. URL and
        // title words are left out of the count when bNoCheckURL is true, so they alone cannot
        // satisfy the count in that case.
        if((!bNoCheckURL && ((scURL != null && scURL.isSearchWordDefined())
            || (scThreadTitle != null && scThreadTitle.isSearchWordDefined())))
            || (scName != null && scName.isSearchWordDefined())
            || (scMail != null && scMail.isSearchWordDefined())
            || (scID != null && scID.isSearchWordDefined())
            || (scBe != null && scBe.isSearchWordDefined())
            || (scAux != null && scAux.isSearchWordDefined())
            || (scMessage != null && scMessage.isSearchWordDefined())) nCheck++;

        // Each check() compiles the regular expressions or case-folds the words, and it fills
        // mlMatcher, which checkString0 needs. scBe is handled apart because its words are parsed
        // as Be numbers instead.
        if((scURL != null && !scURL.check()) || (scThreadTitle != null && !scThreadTitle.check())
            || (scName != null && !scName.check()) || (scMail != null && !scMail.check()) || (scID != null && !scID.check())
            || (scAux != null && !scAux.check()) || (scMessage != null && !scMessage.check())) return false;
        if(scBe != null) {
            if(!scBe.parseBe()) return false;
            // ilBeID stays null when there is no Be condition, and search reads null as "no Be
            // filter".
            ilBeID = scBe.ilBe;
        }
        if(bTextMarker || bResLabel) nCheck++;
        long ltStartDate = this.ltStartDate, ltEndDate = this.ltEndDate;
        if(ltStartDate > 0 || ltEndDate > 0) nCheck++;
        // Dates are only compared when both are set. A single bound is accepted on its own.
        if(ltStartDate > 0 && ltEndDate > 0 && ltStartDate > ltEndDate) {
            sError = "開始日が終了日より後になっています。";
            return false;
        }
        if(bUseDayOfWeek) {
            nCheck++;
            boolean[] bl = this.blDayOfWeek;
            // A null array means all seven days were ticked, so only a partial selection can be
            // empty.
            if(bl != null) {
                boolean b = false;
                for(int i = 0; i < 7; i++) if(bl[i]) { b = true; break; }
                if(!b) { sError = "曜日が選択されていません。"; return false; }
            }
        }
        if(bUseTime) {
            nCheck++;
            // An end time earlier than the start is allowed, and search treats it as a range that
            // crosses midnight.
            if(nStartTime == nEndTime) { sError = "開始時間と終了時間が同じです。"; return false; }
        }

        if(nCheck == 0) { this.sError = "検索条件が設定されていません。"; return false; }
        return true;
    }

    static void restoreSearchCond(SearchCond sc, V2CLogSearchPanel.SimpleEntry se) {
        // A missing condition resets the panel entry to case-sensitive matching.
        if(sc != null) sc.restoreCond(se);
        else se.jcbCaseSens.setSelected(true); // 未設定の場合は大小文字を区別する.
    }

    /** 保存された検索条件をパネルに復元する */
    void restore(V2CLogSearchPanel panel) {
        // Only save-form instances are sure to hold a non-null condition for every field and a
        // seven-element day array, so any other instance returns at once.
        if(!bForSave) return;
        panel.jcbActiveThreadOnly.setSelected(bActiveThreadOnly);
        scURL.restoreCond(panel.seURL);
        scThreadTitle.restoreCond(panel.seThreadTitle);
        scName.restoreCond(panel.seName);
        scMail.restoreCond(panel.seMail);
        scID.restoreCond(panel.seID);
        scBe.restoreCond(panel.seBe);
        scAux.restoreCond(panel.seAux);
        scMessage.restoreCond(panel.seMessage);
        panel.jcbResLabel.setSelected(bResLabel);
        if(vResLabel != null) {
            // The label is looked up again by name so the combo box gets the current instance. If
            // no label of that name exists any more, the selection is left unchanged.
            V2CResLabel rl = V2CResLabel.get(vResLabel.getName());
            if(rl != null) panel.jcbResLabelSelection.setSelectedItem(rl);
        }
        panel.jcbTextMarker.setSelected(bTextMarker);
        panel.deStart.setDate(ltStartDate); panel.deEnd.setDate(ltEndDate);
        panel.jcbUseDayOfWeek.setSelected(bUseDayOfWeek);
        JCheckBox[] jcbl = panel.jcblDayOfWeek;
        boolean[] bl = blDayOfWeek;
        for(int i = 0; i < 7; i++) jcbl[i].setSelected(bl[i]);
        panel.jcbUseTime.setSelected(bUseTime);
        // The stored milliseconds are divided by 1000, back to the units that were read from the
        // pickers.
        panel.tpStart.setTime(nStartTime / 1000);
        panel.tpEnd.setTime(nEndTime / 1000);
    }

    /** V2CThreadPanel の現在のスレッドを検索する */
    int[] filter(V2CThreadPanel panel) {
        // Passing the panel makes search use the open thread's parsed responses, labels and
        // markers. It also skips the URL and title checks and the active-thread-only check.
        return search(panel.getThreadItem(), panel, true);
    }

    /** スレッドを検索する */
    int[] search(V2CThreadItem item, boolean bMakeResList) {
        return search(item, null, bMakeResList);
    }

    /**
            実際の検索.
            @param item 検索対象のスレッドアイテム.
            @param panel 現在表示中のスレッドを検索する場合指定する(nullの場合スレッドアイテムからデータを読む).
            @param bMakeResList レス番号の配列を作る場合は true.
    */
    private int[] search(V2CThreadItem item, V2CThreadPanel panel, boolean bMakeResList) {
        // There are three kinds of result. null means nothing matched. The shared empty ilAllRes
        // means the whole thread matches, or, when bMakeResList is false, that at least one
        // response matched. Any other array holds the indexes of the matching responses.
        boolean bCurrentThread = (panel != null);
        if(item == null || item.getNResGet() <= 0) return null; // レス無し
        if(bCurrentThread || !bActiveThreadOnly || item.isActive()) {
            long ltStartDate = this.ltStartDate, ltEndDate = this.ltEndDate;
            // The end date marks the start of the last day, so adding 86,400,000 ms takes in every
            // post made on that day.
            if(ltEndDate > 0) ltEndDate += 24 * 60 * 60 * 1000; // 同じ日も含むので1日足す
            long ltBirthday = item.getBirthday();
            // Before any responses are parsed, whole threads are dropped if they began after the
            // end date or had their last post before the start date.
            if(ltEndDate > 0 && ltEndDate < ltBirthday) return null;
            long ltLast = item.getTLast();
            if(ltLast > 0 && ltLast < ltStartDate) return null;
            if(!bCurrentThread) {
                if(scURL != null && !checkString(item.getFormalURLString(), scURL)) return null;
                if(scThreadTitle != null && !checkString(item.getTitle(), scThreadTitle)) return null;
            }
            boolean bResLabel = this.bResLabel;
            V2CResLabel[] rll = null;
            if(bResLabel) {
                rll = bCurrentThread ? panel.getThreadRes().getResLabels() : V2CResLabel.restoreLabels(item);
                // Label and marker filters can only match threads that have labels or markers, so
                // threads without any are dropped early.
                if(rll == null || rll.length == 0) return null; // ラベル無し
            }
            V2CTextMarker tm = null;
            if(bTextMarker) {
                tm = bCurrentThread ? panel.getTextMarker() : (new V2CTextMarker(item));
                if(tm == null || tm.getMarkerCount() == 0) return null; // マーカー無し
            }
            boolean[] bl = this.blDayOfWeek;
            boolean bDate = (ltStartDate > 0 || ltEndDate > 0), bUseTime = this.bUseTime;
            int nStartTime = this.nStartTime, nEndTime = this.nEndTime;
            boolean bTimeOver = (nEndTime < nStartTime);
            SearchCond scName = this.scName, scMail = this.scMail, scID = this.scID, scAux = this.scAux, scMessage = this.scMessage;
            int[] ilBeID = this.ilBeID;
            // nBe is -1 for no Be filter and 0 for the "*" form, which accepts any positive Be ID.
            int nBe = (ilBeID != null) ? ilBeID.length : -1;
            boolean bBeBlank = (nBe == 0);

            // レス単位の条件が無ければ, スレッド全体が条件を満たす
            if(scName == null && scMail == null && scID == null && scAux == null && scMessage == null
                && ilBeID == null && !bResLabel && !bTextMarker && !bDate && !bUseDayOfWeek && !bUseTime) return ilAllRes;
            ArrayList alRes = null;
            V2CThreadRes tr = (bCurrentThread) ? panel.getThreadRes() : item.getBBS().createNewThreadRes(item);
            // For a thread that is not open, a fresh response object is created and its local data
            // file is parsed.
            tr.parseLocalDat(false);
            int nRes = tr.getNRes();
            boolean[] blMarkedRes = (tm != null) ? tm.createMatchArray(nRes) : null;
            if(bTextMarker && (blMarkedRes == null)) return null;
            V2CResLabel rl = this.vResLabel;
            for(int nResIndex = 0; nResIndex < nRes; nResIndex++) {
                if(bResLabel) {
                    // The label array can be shorter than the response count. Responses past its
                    // end are treated as having no label. A null rl accepts any label.
                    V2CResLabel rlRes = (nResIndex < rll.length) ? rll[nResIndex] : null;
                    if(rlRes == null || (rl != null && rl != rlRes)) continue;
                }
                if(blMarkedRes != null && !blMarkedRes[nResIndex]) continue;
                V2CResItem ri = tr.getResItem(nResIndex);
                if(ri != null) {
                    // A response with no usable time (lt <= 0) is skipped whenever any date, day
                    // or time filter is set, because it cannot be placed in range.
                    long lt = ri.getTime();
                    if(lt > 0) {
                        if((bl != null && !bl[V2CResItem.getDayOfWeek(lt)]) // 曜日が合わない
                            || (bDate && ((ltStartDate > 0 && lt < ltStartDate) || (ltEndDate > 0 && lt > ltEndDate)))) continue; // 日付範囲外
                        if(bUseTime) { // 時刻の判定
                            int nTime = (int)((lt + 32400000L) % 86400000L); // UTC+9 での1日の中の時刻(ミリ秒)
                            // A range that crosses midnight only rejects times between the two
                            // bounds. For example, with 22:00 to 02:00 (79,200,000 to 7,200,000
                            // ms), 12:00 is rejected and 23:00 or 01:00 passes.
                            if(bTimeOver) {
                                if(nTime < nStartTime && nTime > nEndTime) continue;
                            } else {
                                if(nTime < nStartTime || nTime > nEndTime) continue;
                            }
                        }
                    } else if(bl != null || bDate || bUseTime) continue;
                    if(ilBeID != null) { // BEIDの判定
                        int nBeIDRes = ri.getBeID0();
                        // Responses without a Be ID never pass a Be filter. With "*" (bBeBlank),
                        // any positive ID is enough.
                        if(nBeIDRes <= 0) continue;
                        if(!bBeBlank) {
                            boolean bMatched = false;
                            for(int i = 0; i < nBe; i++) if(nBeIDRes == ilBeID[i]) { bMatched = true; break; }
                            if(!bMatched) continue;
                        }
                    }
                    // All field conditions must hold together. The message body is tested through
                    // the response's toString().
                    if((scName == null || checkString(ri.getNameString(), scName))
                        && (scMail == null || checkString(ri.getMail(), scMail))
                        && (scID == null || checkString(ri.getID(), scID))
                        && (scAux == null || checkString(ri.getAuxString(), scAux))
                        && (scMessage == null || checkString(ri.toString(), scMessage))) {
                        // When the caller needs only a yes or no, the first matching response ends
                        // the scan.
                        if(!bMakeResList) return ilAllRes; // 成功
                        if(alRes == null) alRes = new ArrayList();
                        alRes.add(new Integer(ri.getResIndex()));
                    }
                }
            }
            // An empty match list is reported as null, not as an empty array, so it cannot be
            // confused with ilAllRes.
            if(alRes == null) return null;
            int[] res = new int[alRes.size()];
            for(int i = 0; i < res.length; i++) {
                res[i] = ((Integer)alRes.get(i)).intValue();
            }
            return res;
        } else return null; 
    }

    static boolean checkString(String s, SearchCond sc) {
        // The NOT flag inverts the result, so a null field passes any NOT condition.
        return sc.bNot ^ checkString0(s, sc);
    }

    static boolean checkString0(String s, SearchCond sc) {
        if(s == null) return false;
        boolean bRegExp = sc.bRegExp, bCaseSens = sc.bCaseSens;
        String[] sl = sc.slSearchWord;
        Matcher[] ml = sc.mlMatcher;
        // This relies on check() having run. For regular expressions, mlMatcher must be filled.
        // For case-insensitive plain words, the words are already case-folded and the subject is
        // folded here to match.
        int n = sl.length;
        boolean bRet = false;
        boolean bAnd = sc.bAnd, bOr = sc.bOr;
        for(int i = 0; i < n; i++) {
            if(bRegExp) {
                ml[i].reset(s);
                bRet = ml[i].find();
            } else {
                if(!bCaseSens) s = V2CMiscUtil.normalizeCase(s);
                bRet = (s.indexOf(sl[i]) >= 0);
            }
            // AND returns false at the first word that fails to match, and OR returns true at the
            // first word that matches. With neither flag, the result is that of the last word. For
            // example, words {"a","b"} against "xa" give true under OR and false under AND.
            if(bAnd) { if(!bRet) return false; } else if(bOr) { if(bRet) return true; }
        }
        return bRet;
    }

    /** 検索対象の単語を追加する(BeID/ID) */
    void addWord(String s, boolean bBe) {
        // A Be word must parse to a positive number. It is appended to scBe.ilBe without
        // duplicates, and the condition is marked as used.
        if(bBe) {
            int nBeID = V2CMiscUtil.parseInt(s);
            if(nBeID <= 0) return;
            SearchCond sc = this.scBe;
            int[] il = sc.ilBe;
            int n;
            int[] ilNew;
            if(il == null) {
                ilNew = new int[n = 1];
            } else {
                n = il.length;
                for(int i = 0; i < n; i++) if(il[i] == nBeID) return; // すでにある.
                ilNew = new int[n + 1];
                if(n > 0) System.arraycopy(il, 0, ilNew, 0, n);
            }
            ilNew[ilNew.length - 1] = nBeID;
            sc.ilBe = ilNew;
            sc.bUsed = true;
        } else {
            SearchCond sc = this.scID;
            String[] sl = sc.slSearchWord;
            String[] slNew;
            if(sl == null) {
                slNew = new String[1];
            } else {
                // ID words are compared as exact strings, so one that is already present is not
                // added again.
                for(int i = 0; i < sl.length; i++) if(sl[i].equals(s)) return;
                slNew = new String[sl.length + 1];
                System.arraycopy(sl, 0, slNew, 0, sl.length);
            }
            slNew[slNew.length - 1] = s;
            sc.slSearchWord = slNew;
            sc.bUsed = true;
        }
    }

    /** 検索結果リストを開く */
    void open(boolean bAdd) {
        // The results list is handed this searcher. bAdd is passed through unchanged.
        V2CLogSearchResultList.openResultList(this, bAdd);
    }

    boolean getSearchInBoard() { return bSearchInBoard; }
    V2CBoardItem[] getBoardList() { return vlBoardItem; }
    V2CThreadItem[] getThreadList() { return vlThreadItem; }
    String getTitleString() { return sTitle; }

    //---------------- Inner classes ----------------//

    /** 検索条件内部クラス */
    class SearchCond {
        /**
         * AND takes precedence, so OR is only set when AND is unticked. An empty split result
         * becomes null, which marks the condition as having no words.
         */
        SearchCond(V2CLogSearchPanel.SimpleEntry se) {
            bBe = se.bBe;
            bUsed = se.jcbLabel.isSelected();
            bRegExp = se.jcbRegExp.isSelected();
            bCaseSens = se.jcbCaseSens.isSelected();
            bNot = se.jcbNot.isSelected();
            bAnd = se.jcbAnd.isSelected();
            bOr = (!bAnd && se.jcbOr.isSelected());
            String[] sl = V2CMiscUtil.turnStringToArray(se.jtfWords.getText(), (bAnd || bOr));
            slSearchWord = ((sl != null) && (sl.length > 0)) ? sl : null;
        }

        /** 正規表現の場合コンパイルにかける.
            コンパイルに失敗した場合 false を返す */
        boolean check() {
            String[] sl = slSearchWord;
            if(sl == null) return true;
            int n = sl.length;
            Matcher[] ml = new Matcher[n];
            for(int i = 0; i < n; i++) {
                String s = sl[i];
                // Each word either becomes a Pattern matcher, compiled case-insensitively when
                // requested, or, for plain text, is case-folded in place when the search ignores
                // case. The first syntax error sets the outer sError and stops.
                if(bRegExp) try {
                    if(bCaseSens) {
                        ml[i] = Pattern.compile(s).matcher("");
                    } else {
                        ml[i] = Pattern.compile(s, Pattern.CASE_INSENSITIVE).matcher("");
                    }
                } catch(PatternSyntaxException ex) {
                    sError = "正規表現文法エラー";
                    return false;
                } else if(!bCaseSens) sl[i] = V2CMiscUtil.normalizeCase(s);
            }
            mlMatcher = ml;
            return true;
        }

        boolean parseBe() {
            // Be parsing refuses entries that are not Be entries. No words at all counts as
            // success and leaves ilBe unchanged.
            if(!bBe) return false; // 失敗
            String[] sl = slSearchWord;
            if(sl == null) return true; // 単語登録無し
            int n = sl.length, nBeID;
            int[] il;
            // A lone "*" becomes an empty array, meaning any Be ID. Otherwise each word must be a
            // positive number, so "123 456" gives {123, 456}.
            if(n == 1 && sl[0].equals("*")) il = new int[0];
            else {
                il = new int[n];
                for(int i = 0; i < n; i++) {
                    nBeID = V2CMiscUtil.parseInt(sl[i]);
                    if(nBeID <= 0) { sError = '\'' + sl[i] + "'をBeIDに変換できませんでした。"; return false; }
                    il[i] = nBeID;
                }
            }
            ilBe = il;
            return true;
        }

        boolean isSearchWordDefined() {
            return (slSearchWord != null);
        }

        void restoreCond(V2CLogSearchPanel.SimpleEntry se) {
            // For a Be entry, only the ticked state and the numbers are restored. {123, 456} is
            // written back as "123 456", and an empty array as "*".
            se.jcbLabel.setSelected(bUsed);
            if(bBe) {
                int[] il;
                if((il = ilBe) == null) return;
                String s;
                if(il.length == 0) s = "*";
                else {
                    StringBuffer sb = new StringBuffer();
                    for(int i = 0; i < il.length; i++) sb.append(il[i]).append(' ');
                    s = sb.substring(0, sb.length() - 1);
                }
                se.jtfWords.setText(s);
            } else {
                se.jcbRegExp.setSelected(bRegExp);
                se.jcbCaseSens.setSelected(bCaseSens);
                se.jcbNot.setSelected(bNot);
                se.jcbAnd.setSelected(bAnd);
                se.jcbOr.setSelected(bOr);
                String[] sl;
                if((sl = slSearchWord) != null) {
                    String s;
                    // Several words are joined with single spaces, and the trailing space is
                    // dropped.
                    if(sl.length > 1) {
                        StringBuffer sb = new StringBuffer();
                        for(int i = 0; i < sl.length; i++) sb.append(sl[i]).append(' ');
                        s = sb.substring(0, sb.length() - 1);
                    } else s = sl[0];
                    se.jtfWords.setText(s);
                }
            }
        }

        /**
         * bUsed mirrors the entry's ticked state. mlMatcher is filled only by check(), and ilBe
         * only by parseBe() or addWord().
         */
        boolean bBe, bUsed, bRegExp, bCaseSens, bNot, bAnd, bOr;
        String[] slSearchWord;
        Matcher[] mlMatcher;
        int[] ilBe;
    }

    //---------------- private variables ----------------//

    final boolean bForSave;
    /**
     * Each condition field is null when its entry was unticked or empty, unless the instance was
     * built for saving.
     */
    final boolean bSearchInBoard, bActiveThreadOnly;
    final V2CBoardItem[] vlBoardItem;
    final V2CThreadItem[] vlThreadItem;
    final SearchCond scURL, scThreadTitle, scName, scMail, scID, scBe, scAux, scMessage;
    final boolean bResLabel; final V2CResLabel vResLabel;
    final boolean bTextMarker;
    final boolean[] blDayOfWeek; // 曜日で絞り込まない場合 null
    final boolean bUseDayOfWeek;
    final long ltStartDate, ltEndDate; // ミリ秒単位
    final boolean bUseTime;
    final int nStartTime; final int nEndTime; // ミリ秒単位, 1日の始めから
    /**
     * ilBeID is set by check() from the parsed Be condition, and search() treats it as read-only.
     */
    int[] ilBeID;
    /**
     * sError holds the message from the last failed check(). sTitle is only set for instances that
     * are not save-form instances.
     */
    String sError, sTitle;

}
