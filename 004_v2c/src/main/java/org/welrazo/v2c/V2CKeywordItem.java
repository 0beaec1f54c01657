/*
 * Holds one keyword entry. It stores the raw word and its compiled form, which is a Pattern in
 * regex mode and otherwise a case-normalized string. It also keeps a weight, an active flag, add
 * and applied times in minutes, an expiration, and optional URL and title regex conditions. The
 * packed-value constructor and getSaveValue read and write the same keys. Most setters recompile
 * or update state and then ask the parent to save. find tests text against the word, checkApply
 * gates by URL and title, and checkExpiration and checkAppliedTimeChange advance time-based state
 * when the caller passes the current minute.
 */
package org.welrazo.v2c;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// キーワード設定のベース
public abstract class V2CKeywordItem
{
  /**
   * May be null; every save request below is guarded by a null check.
   */
  V2CKeyword vParent;
  
  String sRawWord; // 入力された文字列
  String sWord; // 検索文字列(正規化後のnormal)
  Pattern pWord; // 正規表現
  boolean bActive;
  boolean bRegEx;
  boolean bCaseSens;
  int iWeight;
  int iTime; // 追加時刻
  int iAppliedTime; // 適用時刻。iTimeと同じか未来。
  int iExpiration; // 期限(分)。-1は無期限、0はデフォルト値を使う
  String sExpiration; // 期限を表す文字列
  boolean bATChanged; // 適用された(まだ適用時刻に反映されていない)

  // 適用条件(未指定ならnull)
  Pattern pIncludedURL;
  Pattern pExcludedURL;
  Pattern pIncludedTitle;
  Pattern pExcludedTitle;
  
  public V2CKeywordItem(V2CKeyword vParent, String sRawWord, boolean bRegEx, boolean bCaseSens)
  {
    this.vParent = vParent;
    this.sRawWord = sRawWord;
    this.bRegEx = bRegEx;
    this.bCaseSens = bCaseSens;
    bActive = true;
    // Both times start at the same minute. compileWord throws PatternSyntaxException for an
    // invalid regex, and the exception leaves this constructor.
    iTime = iAppliedTime = V2CMiscUtil.currentTimeMins();
    compileWord();
  }

  // 保存値から復元する
  public V2CKeywordItem(V2CKeyword vParent, V2CPackedPropValue pv)
  {
    this.vParent = vParent;
    
    // A null value leaves every field at its default: inactive, with a null word and nothing
    // compiled, so isValid returns false.
    if (pv == null) { return; }
    
    bActive = pv.getBoolean('A');
    bCaseSens = pv.getBoolean('C');
    bRegEx = pv.getBoolean('R');
    sRawWord = pv.getString('W');
    iWeight = pv.getIntInRange('w', -9, 9);
    iTime = pv.getInt('T');
    // A missing or non-positive add time is replaced by the current minute.
    if (iTime <= 0)
    {
      iTime = V2CMiscUtil.currentTimeMins();
    }
    
    // The applied time is stored as an offset from the add time. For example, T=1000 and A=30 give
    // 1030; an absent or non-positive offset makes it equal to iTime.
    iAppliedTime = pv.getInt('A');
    if (iAppliedTime <= 0)
    {
      iAppliedTime = iTime;
    }
    else
    {
      iAppliedTime += iTime;
    }

    // The 'V' flag means no limit (-1). A positive number is days (2 becomes 2880 minutes), a
    // negative number is minutes (-90 becomes 90), and 0 keeps the default.
    if (pv.getBoolean('V'))
    {
      iExpiration = -1;
    }
    else
    {
      iExpiration = pv.getInt('V');
      if (iExpiration > 0)
      {
        iExpiration *= 1440;
      }
      else if (iExpiration < 0)
      {
        iExpiration = -iExpiration;
      }
    }

    // A saved regex that no longer compiles throws PatternSyntaxException here.
    compileWord();

    // A condition that fails to compile becomes null, so it is dropped without any message.
    pIncludedURL = compilePattern(pv.getString('{'));
    pExcludedURL = compilePattern(pv.getString('}'));
    pIncludedTitle = compilePattern(pv.getString('['));
    pExcludedTitle = compilePattern(pv.getString(']'));
  }

  /**
   * Returns null for null, empty or non-compiling input, which callers treat as "no condition".
   */
  private static Pattern compilePattern(String s)
  {
    if (s == null || s.length() == 0)
    {
      return null;
    }

    try
    {
      return Pattern.compile(s);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * An entry with an empty word yields null and so is not saved. The fields written here mirror
   * the keys read by the restoring constructor.
   */
  V2CPackedPropValue getSaveValue()
  {
    if (sRawWord == null || sRawWord.length() == 0)
    {
      return null;
    }
    
    V2CPackedPropValue pv = new V2CPackedPropValue('W');
    pv.setBoolean('A', bActive);
    pv.setBoolean('C', bCaseSens);
    pv.setBoolean('R', bRegEx);
    pv.setString('W', sRawWord);
    if (iWeight != 0)
    {
      pv.setInt('w', iWeight); // [-9,9] (0 has no meaning)
    }
    
    // Times and expiration are written only when the add time is positive.
    if (iTime > 0)
    {
      pv.setInt('T', iTime);
      if (iAppliedTime > iTime)
      {
        pv.setInt('A', iAppliedTime - iTime);
      }

      // 日単位なら日数、それ以外は分数を負で保存する
      int exp = iExpiration;
      if (exp > 0)
      {
        // Whole days are saved as a day count and anything else as negative minutes. For example,
        // 2880 saves 2, 1440 saves 1, and 90 saves -90; the default 0 writes nothing.
        pv.setInt('V', (exp % 1440 > 0) ? -exp : exp / 1440);
      }
      else if (exp < 0)
      {
        pv.setBoolean('V', true);
      }
    }

    setCondString(pv,'{', pIncludedURL);
    setCondString(pv,'}', pExcludedURL);
    setCondString(pv,'[', pIncludedTitle);
    setCondString(pv,']', pExcludedTitle);
    
    return pv;
  }

  private static void setCondString(V2CPackedPropValue pv, char c, Pattern p)
  {
    if (p != null)
    {
      pv.setString(c, p.pattern());
    }
  }

  /**
   * Only the field for the current mode is rewritten. Regex mode sets CASE_INSENSITIVE unless the
   * item is case-sensitive. Plain mode normalizes case in the same way find later normalizes its
   * input. An empty word yields null, and an invalid regex throws PatternSyntaxException.
   */
  private void compileWord()
  {
    if (sRawWord == null) { sRawWord = ""; }
    
    if (bRegEx)
    {
      if (sRawWord.length() > 0)
      {
        pWord = Pattern.compile(sRawWord, (bCaseSens) ? 0 : Pattern.CASE_INSENSITIVE);
      }
      else
      {
        pWord = null;
      }
    }
    else
    {
      if (sRawWord.length() > 0)
      {
        sWord = (bCaseSens) ? sRawWord : V2CMiscUtil.normalizeCase(sRawWord);
      }
      else
      {
        sWord = null;
      }
    }
  }

  // コンパイルされた正規表現があるか？(falseならsRawWordは無効)
  boolean isValid()
  {
    return (pWord != null || sWord != null);
  }

  void setActive(boolean bActive)
  {
    if (this.bActive != bActive)
    {
      this.bActive = bActive;

      if (vParent != null)
      {
        vParent.requestSave();
      }
    }
  }

  void setRegEx(boolean bRegEx)
  {
    if (this.bRegEx != bRegEx)
    {
      // The old state is kept so it can be restored if recompiling fails. The exception is then
      // rethrown, leaving the item unchanged and no save requested.
      boolean bOldRegEx = this.bRegEx;
      String sOldWord = sWord;
      Pattern pOldWord = pWord;

      this.bRegEx = bRegEx;
      
      try
      {
        compileWord();
      }
      catch (PatternSyntaxException ex)
      {
        this.bRegEx = bOldRegEx;
        sWord = sOldWord;
        pWord = pOldWord;
        throw ex;
      }

      if (vParent != null)
      {
        vParent.requestSave();
      }
    }
  }

  void setCaseSensitive(boolean bCaseSens)
  {
    if (this.bCaseSens != bCaseSens)
    {
      // Same rollback as setRegEx: on failure the flag and compiled word are restored before
      // rethrowing.
      boolean bOldCaseSens = this.bCaseSens;
      String sOldWord = sWord;
      Pattern pOldWord = pWord;

      this.bCaseSens = bCaseSens;
      
      try
      {
        compileWord();
      }
      catch (PatternSyntaxException ex)
      {
        this.bCaseSens = bOldCaseSens;
        sWord = sOldWord;
        pWord = pOldWord;
        throw ex;
      }

      if (vParent != null)
      {
        vParent.requestSave();
      }
    }
  }
  
  // 失敗した場合PatternSyntaxExceptionが発生する。
  void setRawWord(String sRawWord)
  {
    if (sRawWord == null) { sRawWord = ""; }
    
    // Only a real change recompiles and saves; an equal word does nothing.
    if (!this.sRawWord.equals(sRawWord))
    {
      String sOldRawWord = this.sRawWord;
      String sOldWord = sWord;
      Pattern pOldWord = pWord;

      this.sRawWord = sRawWord;
      
      try
      {
        compileWord();
      }
      catch (PatternSyntaxException ex)
      {
        this.sRawWord = sOldRawWord;
        sWord = sOldWord;
        pWord = pOldWord;
        throw ex;
      }

      if (vParent != null)
      {
        vParent.requestSave();
      }
    }
  }
  
  String getRawWord() { return sRawWord; }
  String getWord() { return sWord; }
  Pattern getPattern() { return pWord; }
  boolean isRegEx() { return bRegEx; }
  boolean isCaseSensitive() { return bCaseSens; }
  boolean isActive() { return bActive; }
  /**
   * Minutes are converted to milliseconds in long arithmetic, because epoch minutes times 60000
   * exceeds the int range.
   */
  long getTime() { return (long)iTime * 60000; }
  long getAppliedTime() { return (long)iAppliedTime * 60000; }

  void setWeight(String sWeight)
  {
    // A save is requested only when the parsed weight differs from the current one.
    int iNewWeight = V2CKeywordUtil.toWeight(sWeight);
    if (iWeight != iNewWeight)
    {
      iWeight = iNewWeight;

      if (vParent != null)
      {
        vParent.requestSave();
      }
    }
  }

  public int getWeight() { return iWeight; }
  String getWeightString()
  {
    return V2CKeywordUtil.getWeightString(iWeight);
  }

  // 0なら無期限
  long getExpirationTime(int defaultExpiration)
  {
    return (long)getExpirationMin(defaultExpiration) * 60000;
  }

  // 1日以内なら追加時刻、それより長ければ適用時刻から数える
  private int getExpirationMin(int defaultExpiration)
  {
    int exp = iExpiration;
    if (exp == 0)
    {
      exp = defaultExpiration;
    }
    // Short expirations count from the add time and longer ones from the last application. For
    // example, 60 with iTime 1000 gives 1060, and 2880 with iAppliedTime 5000 gives 7880. A
    // non-positive result after applying the default gives 0, meaning no expiry.
    return (exp <= 0) ? 0 : (exp <= 1440 ? iTime : iAppliedTime) + exp;
  }
  
  boolean isExpired(int currentTime, int defaultExpiration)
  {
    int expMin = getExpirationMin(defaultExpiration);
    // An item expires only after its deadline minute has passed; a deadline of 0 never expires.
    return (expMin > 0) ? currentTime > expMin : false;
  }

  // 期限が切れていてかつ有効だった場合、無効化してtrueを返す
  boolean checkExpiration(int currentTime, int defaultExpiration)
  {
    // No save is requested here, so a caller that gets true must handle persistence.
    if (bActive && isExpired(currentTime, defaultExpiration))
    {
      bActive = false;
      return true;
    }
    
    return false;
  }

  // iExpirationは-1(無期限),0(ユーザ設定値使う),n(n分後)を表す
  void setExpiration(int iExpiration)
  {
    // Does not request a save.
    this.iExpiration = iExpiration;
  }

  // UIで指定された文字列を解析して設定。
  // nullや書式誤りの場合は何もしない。
  void setExpiration(String sExpiration)
  {
    if (sExpiration == null)
    {
      return;
    }
      
    int iNewExp = V2CKeywordUtil.parseExpiration(sExpiration);
    // Values below -1 signal a parse error, so the current expiration is kept.
    if (iNewExp < -1)
    {
      return;
    }
    
    // Clearing the cache makes getExpirationString rebuild the text from the new value.
    this.sExpiration = null; // this.sExpirationはlazyで作る
    this.iExpiration = iNewExp;

    if (vParent != null)
    {
      vParent.requestSave();
    }
  }

  // 期限を表す文字列を返す(遅延生成)
  String getExpirationString()
  {
    String s = sExpiration;
    if (s == null)
    {
      s = V2CKeywordUtil.formatExpiration(iExpiration);
      sExpiration = s;
    }
    return s;
  }

  // 適用されたことを記録する(適用時刻はcheckAppliedTimeChangeで更新)
  void setApplied()
  {
    bATChanged = true;
  }

  // 適用時刻を更新した場合trueを返す。
  boolean checkAppliedTimeChange(int currentTime)
  {
    // setApplied only sets a flag; this call commits the given minute. The flag is cleared even
    // when the time does not advance, and the applied time only ever moves forward.
    if (bATChanged)
    {
      bATChanged = false;
      if (currentTime > iAppliedTime)
      {
        iAppliedTime = currentTime;
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * The four conditions are handled the same way. Each input is compared with the current pattern
   * text, which is empty when there is none. Empty input removes the condition, and input that
   * does not compile keeps the old pattern and sets an error message. The method returns true if
   * any condition changed.
   */
  boolean setApplicationCond(String sIncludedURL, String sExcludedURL, String sIncludedTitle, String sExcludedTitle)
  {
    boolean bChanged = false;
    
    if (!V2CMiscUtil.isEqual(sIncludedURL, pIncludedURL != null ? pIncludedURL.pattern() : ""))
    {
      if (sIncludedURL.length() > 0)
      {
        Pattern p = compilePattern(sIncludedURL);
        if (p != null)
        {
          pIncludedURL = p;
          bChanged = true;
        }
        else
        {
          V2CMain.setErrorMessage("適用URLが不正です。");
        }
      }
      else
      {
        pIncludedURL = null;
        bChanged = true;
      }
    }

    if (!V2CMiscUtil.isEqual(sExcludedURL, pExcludedURL != null ? pExcludedURL.pattern() : ""))
    {
      if (sExcludedURL.length() > 0)
      {
        Pattern p = compilePattern(sExcludedURL);
        if (p != null)
        {
          pExcludedURL = p;
          bChanged = true;
        }
        else
        {
          V2CMain.setErrorMessage("除外URLが不正です。");
        }
      }
      else
      {
        pExcludedURL = null;
        bChanged = true;
      }
    }

    if (!V2CMiscUtil.isEqual(sIncludedTitle, pIncludedTitle != null ? pIncludedTitle.pattern() : ""))
    {
      if (sIncludedTitle.length() > 0)
      {
        Pattern p = compilePattern(sIncludedTitle);
        if (p != null)
        {
          pIncludedTitle = p;
          bChanged = true;
        }
        else
        {
          V2CMain.setErrorMessage("適用スレタイが不正です。");
        }
      }
      else
      {
        pIncludedTitle = null;
        bChanged = true;
      }
    }

    if (!V2CMiscUtil.isEqual(sExcludedTitle, pExcludedTitle != null ? pExcludedTitle.pattern() : ""))
    {
      if (sExcludedTitle.length() > 0)
      {
        Pattern p = compilePattern(sExcludedTitle);
        if (p != null)
        {
          pExcludedTitle = p;
          bChanged = true;
        }
        else
        {
          V2CMain.setErrorMessage("除外スレタイが不正です。");
        }
      }
      else
      {
        pExcludedTitle = null;
        bChanged = true;
      }
    }

    if (bChanged && vParent != null)
    {
      vParent.requestSave();
    }
    
    return bChanged;
  }
  
  boolean hasMiscCond()
  {
    return (pIncludedURL != null || pExcludedURL != null
            || pIncludedTitle != null || pExcludedTitle != null);
  }

  /**
   * A null URL or title skips that pair of checks. An include pattern needs a match somewhere in
   * the text, and any exclude match rejects it; with no conditions the result is true.
   */
  boolean checkApply(String sURL, String sTitle)
  {
    if (sURL != null)
    {
      if (pIncludedURL != null && !pIncludedURL.matcher(sURL).find())
      {
        return false;
      }

      if (pExcludedURL != null && pExcludedURL.matcher(sURL).find())
      {
        return false;
      }
    }

    if (sTitle != null)
    {
      if (pIncludedTitle != null && !pIncludedTitle.matcher(sTitle).find())
      {
        return false;
      }

      if (pExcludedTitle != null && pExcludedTitle.matcher(sTitle).find())
      {
        return false;
      }
    }

    return true;
  }

  // sがワードを含めばtrue
  boolean find(CharSequence s)
  {
    // An inactive item never matches.
    if (!bActive) { return false; }
    
    if (bRegEx)
    {
      if (pWord == null)
      {
        return false;
      }
      
      return pWord.matcher(s).find();
    }
    else
    {
      if (sWord == null || sWord.length() == 0)
      {
        return false;
      }

      // Plain mode is a substring search. When the item is not case-sensitive, the input gets the
      // same normalization that was applied to sWord.
      String ss = s.toString();
      if (!bCaseSens)
      {
        ss = V2CMiscUtil.normalizeCase(ss);
      }

      return ss.indexOf(sWord) >= 0;
    }
  }
}
