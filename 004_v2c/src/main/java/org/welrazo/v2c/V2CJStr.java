/*
 * Holds the application's Japanese user-interface text as static constants, plus static methods
 * that build dialog messages from objects. Each message method creates a new StringBuffer, places
 * a value taken from its argument between fixed text, and returns the string, keeping nothing
 * between calls. Besides labels and column names, the class holds arrow and triangle characters, a
 * day-of-week table, and a table that pairs Mac key display names (first column) with key names
 * (second column). Several display names map to the same key name, such as "上" and "↑" to "Up".
 * isKana tests whether a character is Japanese kana. The members have no access modifier, so only
 * code in package org.welrazo.v2c can use them.
 */
package org.welrazo.v2c;

import java.io.File;

public class V2CJStr {

    static final  String sNoNameSet="名称未設定";

    static final String sTojiru="閉じる";
    static final String sChushi="中止";
    static final String sSusumu="進む";
    static final String sModoru="戻る";
    static final String sZokkou="続行";
    static final String sShuryo="終了";

    static final String sKensaku="検索";

    static final String sYomikomi="読み込み";
    static final String sHonbun="本文";
    static final String sBun="文";
    static final String sLabel="ラベル";
    static final String sTanbun="短文";
    static final String sShortcut="ショートカット";
    static final String sCancel="キャンセル";
    
    /**
     * These are the full-width colon and the ideographic space (U+3000) rather than ASCII ':' and
     * ' ', so they match the width of Japanese text.
     */
    static final String sColon="：";
    static final String sSpace="　";

    /**
     * This is the single ellipsis character U+2026, held as a char rather than three dots.
     */
    static final char cTenTenTen='…';
    
    static final String sKakeru="×";

    static final String sClear="クリア";
    static final String sTekiyou="適用";
    static final String sShinchaku="新着";
    static final String sRei="例";

    static final String sDefault="デフォルト";
    static final String sTsujo="通常";

    static final String sWaku="枠";
    static final String sHeaderLine="ヘッダー行";
    static final String sSiborikomi="絞り込み";
    static final String sKaijo="解除";

    static final String sGazou="画像";
    static final String sRes="レス";

    static final String sHihyouji="非表示";
    static final String sNGWord="NGワード";
    static final String sDownload="ダウンロード";
    static final String sChuu="中";
    static final String sShippai="失敗";
    static final String sHatena="？";
    
    /**
     * These are built from Unicode code points: U+2192 right, U+2190 left, U+2191 up and U+2193
     * down.
     */
    static final char cRightArrow=(char)0x2192;
    static final char cLeftArrow=(char)0x2190;
    static final char cUpArrow=(char)0x2191;
    static final char cDownArrow=(char)0x2193;

    static final String sEffectiveAfterRestartMessage="＊＊ 変更はV2Cの再起動後に有効 ＊＊";

    /**
     * Both ranges include their ends: hiragana from U+3041 to U+3093 and katakana from U+30A1 to
     * U+30F6. For example, 'カ' is 0x30AB and falls in the second range, so the result is true. The
     * prolonged sound mark 'ー' is 0x30FC, above 0x30F6, so the result is false, as it is for
     * half-width katakana (U+FF65 and up) and for kanji.
     */
    static boolean isKana(char c) {
        return ( 0x3041<=c && c<=0x3093 ) || ( 0x30a1<=c && c<=0x30f6 );
    }

    /**
     * Index 0 is Sunday (日) and index 6 is Saturday (土). A java.util.Calendar DAY_OF_WEEK value
     * runs from 1 to 7 with Sunday as 1, so it must be reduced by one before it is used as an
     * index here.
     */
    static final char clDayOfWeek[]= {'日','月','火','水','木','金','土'};

    static final String sKouki = "皇紀";

    static final char   cKanjiEx  = '亜';

    static final String sInformOffline="オンライン状態ではないので実行されませんでした";

    static final String sGetDone="取得完了";
    static final String sZentai="全体";
    static final String sLocalLog="既得ログ";

    /**
     * The embedded \n splits the message into two lines in a dialog box.
     */
    static final String  sErrorWhileSettingLookAndFeel="Look&Feelの設定中に例外が発生したので\n"
        +"Look&Feelは変更できませんでした。";
    static final String  sChangeToJavaLAFMessage="Java Look&Feel (Metal) を設定します。";
    static final String  sChangeToSystemLAFMessage="システムのLook&Feelを設定します。";

    static final String sCheckingJPFontsMessage="日本語フォントのチェック中：          ";
    static final String sSettingNonThreadBaseFont="スレッド以外（メニューや板一覧等）の表示に使用されるフォントを設定します。";

    static final String sBrowseButtonLabel="…";
    static final String sUseJRESettingLabel="JREのデフォルトを使用する";
    static final String sBGColorLabel="背景色:";

    static final String sMouseOpenOperationLabel="開く操作の設定";
    static final String sNewTabWithSimpleClickLabel="clickで新しいタブ、shift+clickで現在のタブ";

    static final String sFavorite = "お気に入り";

    static final String sNewFolderName="新しいフォルダの名前";
    static final String sAskNewFavoriteName="新しいお気に入りの名前：";

    static final String sInputUDBURLMessage="登録する板のURLを入力してください：";
    static final String sSelectFavoriteMessage="表示するお気に入りを選択してください：";

    static final String sShowIconLabel="アイコンを表示する";
    static final String sToolBarItemButtonNamaeLabel="名前："; 
    static final String sToolBarItemButtonLabelLabel="ラベル："; 
    static final String sFixToolBarComponentWidthLabel="幅を固定する[>0]："; 

    // 板リスト＋お気に入り

    static final String sMachiBBSName="まちBBS";
    static final String sJBBSShitarabaName="したらばJBBS";
    static final String s2chEqBBSName="外部板";
    static final String sUserDefinedBBSName="ユーザ定義";
    static final String sSofIta="ソフ板";

    /**
     * This is the error text for adding a user-defined board that matches one already present.
     */
    static final String sCannotDuplicateBoardErrorMessage="同一のユーザ定義板が存在します。";
    
    static final String sNewCategoryName="新しいカテゴリーの名前：";

    static final String sNewBoardName="新しい板の名前：";

    static final String sCategoryNotEmptyMessage="空でないカテゴリーは削除できません。";

    static final String sNoReferringRes="参照レスなし";
    static final String sNoSameName="同名レスなし";
    static final String sNewThreadTitle="新規スレッド";
    static final String sNoResToDisplayMessage="表示するレスがありません。";

    static final char   cHatsu='発';
    static final String sHassinmotoIDLabel="発信元:";
    static final String sColumnLabelChangeLabel="ラベル（Enterで決定）：";

    // スレッド一覧
    static final String sFavCountColName="お気に入り登録数";
    static final String sThreadNumColName="スレッド番号";
    static final String sTitleColName="スレッド名";
    static final String sResNumColName="総レス数";
    static final String sResNumGetColName="既得レス数";
    static final String sResNumNewColName="未取得レス数";
    static final String sResNumDiffColName="新規レス数";
    static final String sGetTimeColName="最終取得時刻";
    static final String sWriteTimeColName="最終書込時刻";

    static final String sBirthdayColName="スレ立て時刻";
    static final String sFirstTimeColName="初レス時刻";
    static final String sLastTimeColName="既得最終レス時刻";
    static final String sAvgTimeColName="レス当り平均時間";
    static final String sSpeedColName="時間当りレス数";
    static final String sLogSizeColName="既得ログのサイズ";

    static final String sDatColName="Datファイル名";
    static final String sBoardColName="板名";
    static final String sBBSColName="BBS名";

    static final String sThread924="[スレッド924]";

    /**
     * These four Strings use the same glyphs as cRightArrow, cLeftArrow, cUpArrow and cDownArrow,
     * but as String values rather than chars.
     */
    static final String sAddElement="→";
    static final String sHideElement="←";
    static final String sUpElement="↑";
    static final String sDownElement="↓";

    static final char   cUpTriangle='▴';
    static final char   cDownTriangle='▾';

    // スレ履歴
  static final  String sSureRireki="スレ履歴";

  static String sDefcls ="defineClass";

    // スレッド表示

    static final String sMojiIroLabel="文字色：";
    static final String sHaikeiIroLabel="背景色：";
    static final String sFutojiLabel="太字";
    static final String sShataiLabel="斜体";
    static final String sStrikeLabel="取消線";
    static final String sKasenLabel="下線";

    static final String sNoThreadDisplayedMessage="スレッドが表示されていません。";

    /**
     * This is the same down-arrow glyph as sDownElement, kept under its own name.
     */
    static final String sMailSage="↓";


    // スレッドステータス
    static final String sThreadNotYetGet="未取得";
    static final String sThreadKitoku="既得";
    /**
     * The full-width question marks around these two statuses show that the state is only a guess,
     * unlike the plain statuses beside them.
     */
    static final String sThreadMaybeNew="？新スレッド？";
    static final String sThreadMaybePast="？DAT落ちまたは過去スレッド？";
    static final String sThreadNoInfo="情報なし";

    static final String sCache="キャッシュ";
    static final String sResNum="レス番号";
    static final String sEOIString="終了行：";
    static final String sEncode="エンコード：";
    static final String sBrowseLabel="参照…";
    static final String sFileLabel="ファイル：";
    static final String sAnchorLabel="アンカー：";

    static final String sSizeScaleLabel="拡大・縮小：";
    static final String sTilingLabel="タイリング：";
    static final String sIntensityScaleLabel="強度のスケール [0-1]：";
    static final String sIntensityOffsetLabel="強度のオフセット [0-1]：";
    static final String sMirrorLabel="左右反転：";
    /**
     * The four ideographic spaces at the front indent this label.
     */
    static final String sSetLevelLabel="　　　　設定レベル：";

    static final String sTileFillLabel="背景をタイリングして埋める";
    static final String sMirrorLabel2="画像の左右を反転する";

    static final String sOriginalScale="原寸";
    static final String sFitWidth="幅に合せる";
    static final String sFitHeight="高さに合せる";

    static final String sLeftLabel="左";
    static final String sRightLabel="右";
    static final String sTopLabel="上";
    static final String sBottomLabel="下";
    static final String sCenterLabel="中心";

    static final String sShowInlineThumbnailLabel="インラインサムネイルを表示する";
    static final String sInitialMaxSizeLabel="初期最大サイズ：";
    static final String sMaxSizeLabel="最大サイズ：";

    static final String  sImageCache  = "画像キャッシュ";

    static final String sTextMarker="マーカー一覧";
    static final String sResNoteList ="付箋一覧";
    static final String sUseProxyLabel="Proxyを使用する";
    static final String sProxyStteingWarningLabel="！！！！  現在この設定は人柱志望者用です  ！！！！";
    static final String sUseSystemProxySettingLabel="システムのProxy設定を使用する";
    static final String sUseSystemProxySettingMessage="    （しない→するの場合はV2Cの再起動が必要）";

    /**
     * The array holds thirteen labels in a fixed order, so any code that indexes it by position
     * depends on that order. The entry starting with two ASCII spaces marks a sub-item of the
     * "レス表示" entry just above it.
     */
    static final String[] slInputMapLabels={
            "全体", "板一覧", "お気に入り", "スレッド一覧", "レス表示", "  選択テキスト [レス表示]",
            "書き込み欄", "板一覧検索",  "スレッド一覧絞り込み",  "レス表示絞り込み",
            "画像キャッシュ一覧", "画像ポップアップ・ビューア",  "画像表示ウィンドウ"
    };

    /**
     * The array holds ten labels. The three entries that start with two spaces are sub-items of
     * "レス表示", and the second entry is in full-width parentheses, unlike its counterpart in
     * slInputMapLabels.
     */
    static final String[] slGestureMapLabels={
            "全体", "（板一覧）", "お気に入り", "スレッド一覧", "レス表示",
            "  リンク [レス表示]",
            "  サムネイル画像 [レス表示]",
            "  選択テキスト [レス表示]", 
            "書き込み欄", "画像ポップアップ・ビューア"
    };

    /**
     * Splitting the declaration before "=" changes nothing, because the value is a single literal.
     */
    static final String sNeedsKeyBindForShortPhraseMessage
        ="注意：キーバインド［書き込み欄：短文リストを表示する］が未設定です。";

    /**
     * The text lists the characters allowed in shortcuts: space, digits and ASCII letters.
     */
    static final String sCharsForShortcutsLabel="（ショートカットには[ 0-9A-Za-z]の文字が使用できます。）";


    // 2ch専ブラ関連

    static final String s2chSessionExpired="指定時間が過ぎました";
    static final String s2chNoSuchThread="そんな板orスレッドないです";
    static final String s2chConvertedToHTML="過去ログ倉庫で発見";
    static final String s2chMaybeAboned="どこかであぼーんがあったみたいです";

  static  final String sMachiCategoryLabel="まちBBS";
  static  final String s2chKakikomiTabLabel="書き込み";
  static  final String sWritePreviewLabel="書き込みプレビュー";
  static  final String s2chKakikomuLabel="書き込む";
  static  final String s2chShinkiThreadLabel="新規スレッド作成"; 
  static  final String s2chSubShinkiThreadLabel="全責任を負うことを承諾して書き込む";
  static  final String sReloadAfterWriteTimeLabel="書き込み後更新までの時間（秒）";
  static  final String sWriteDone="書きこみました";
  static  final String sWriteError="ＥＲＲＯＲ";
  static  final String sWriteConfirmAttention="書き込みとキャンセルは最下段のボタンで";
  static  final String sLoginAgainMessage="再度ログインしてね";
  static  final String sUserSettingLostMessage="ユーザー設定が消失しています";
  /**
   * The trailing space here and the leading space of sSamba24Message separate a number placed
   * between them. For example, with 30 between them the text reads "あと 30 sec たたないと書けません".
   */
  static  final String sAto="あと ";
  static  final String sSamba24Message=" sec たたないと書けません";
  /**
   * This ends with a full-width opening parenthesis that sWithSecMargin closes, so a seconds value
   * placed between them reads as one bracketed phrase.
   */
  static  final String sSendMessageAutomatically="自動的に再度書き込む（";
  static  final String sWithSecMargin="秒余裕を見る）";
  static  final String sSaikakikomi="今すぐ再書き込み";
  static  final String sWriteCancel="キャンセル";
  static  final String sWriteTestMessage="てすと";
  static  final String sTitleLabel="タイトル： ";
  static  final String sNamaeLabel=" 名前:";
  static  final String sNotSendToTop="上にあげない";
  static  final String sCryptGeneratorLabel="　クリプトノモト:";
  static  final String sRaiseIndexLabel="インデックスを上げる";
  static  final String sThreadNotActiveMessage="このスレッドはアクティブではありません。";
  static  final String sThreadNotWritableMessage="このスレッドにはもう書き込めません。";



  static  final String sRegExp="正規表現";
  static  final String sCaseSensitive="大文字・小文字を区別";
    static final String sPatternSyntaxError
        ="正規表現文法エラー";



  static  final String sMaxHistorySaveNumLabel="履歴の最大保存数[≧0]：";


    /** shortcut edit field key name (mac) */
  static final String[][] sllMacKeyText = {
        {"スペース","Space"},
        {"マイナス","Minus"},
        {"＿記号","_"},
        {"クォート","'"},
        {"上","Up"}, {"下","Down"}, {"左","Left"}, {"右","Right"},
        {"↑","Up"},  {"↓","Down"}, {"←","Left"}, {"→","Right"},
        {"⇞","PAGE_UP"}, {"⇟","PAGE_DOWN"},
        {"↘","END"}, {"↖","HOME"},
        {"⏎","Enter"}, {"␣","Space"},
        {"⎋","Escape"}, {"⌧","Clear"}, {"⌫","Backspace"}, {"⌦","Delete"}
  };

  static final String sNumKey="数字キー";

  /**
   * The \n breaks give a three-line confirmation prompt. sCookieLongTimeWarningMessage below
   * follows the same layout.
   */
  static final String sLongTimeWarningMessage=
    "リリースノートの表示には非常に\n" +
    "時間がかかる可能性があります。\n" +
    "表示しますか？";

  static final String sCookieLongTimeWarningMessage=
    "クッキー確認の表示には非常に\n" +
    "時間がかかる可能性があります。\n" +
    "表示しますか？";

    static final String sHyoujisuru="表示する";

    /**
     * append(Object) goes through String.valueOf, so the File appears as its toString path, which
     * stays relative if the File was relative. A null argument shows as "null" instead of
     * throwing.
     */
    static String getV2CDirectoryErrorMessage(File directory) {
        return (
            new StringBuffer()
            .append(directory)
            .append(" は既に存在していますが、\n"+
                    "ディレクトリ（フォルダ）ではありません。")
            .toString()
        );
    }
    
    
    /**
     * The "\n  " before the path and the "\n" after it put the path on its own line, indented two
     * spaces. The delete and directory messages below use the same layout.
     */
    static final String getCantCreateLockFileMessage( File lockFile ) {
        return (
            new StringBuffer()
            .append("ロックファイル\n  ")
            .append(lockFile)
            .append("\nが作成できませんでした。")
            .toString() );
    }

    static final String getCantDeleteLockFileMessage( File lockFile ) {
        return (
            new StringBuffer()
            .append("ロックファイル\n  ")
            .append(lockFile)
            .append("\nを削除できませんでした。")
            .toString() );
    }


    static final String getCantCreateDirectoryMessage( File dirV2C ) {
        return (
            new StringBuffer()
            .append("V2Cディレクトリ\n  ")
            .append(dirV2C)
            .append("\nを作成できませんでした。")
            .toString() );
    }


    /**
     * The title is placed inside 「」 quotes between two blank lines. For example, a thread titled
     * "abc" yields "…スレッド\n\n「abc」\n\nの登録を解除しますか？". getTitle is called directly, so a null thread
     * throws NullPointerException.
     */
    static String getDeleteFavoriteThreadConfirmMessage( V2CThreadItem thread ) {
        return (
            new StringBuffer()
            .append("お気に入りに登録されているスレッド\n\n「")
            .append( thread.getTitle() )
            .append("」\n\nの登録を解除しますか？")
            .toString() );
    }

    /**
     * This follows the same pattern as the thread version, using the board's getName. A null board
     * throws NullPointerException.
     */
    static String getDeleteFavoriteBoardConfirmMessage( V2CBoardItem board ) {
        return ( new StringBuffer()
            .append("お気に入りに登録されている板\n\n「")
            .append(board.getName())
            .append("」\n\nの登録を解除しますか？")
            .toString() );
    }
    
    /**
     * This is the same pattern, using the RSS item's getName.
     */
    static String getDeleteFavoriteRSSConfirmMessage( V2CRSSItem rss ) {
        return ( new StringBuffer()
            .append("お気に入りに登録されているRSS\n\n「")
            .append(rss.getName())
            .append("」\n\nの登録を解除しますか？")
            .toString() );
    }
    /**
     * This is the same pattern, but it uses getLabel, so the quoted text is the item's label.
     */
    static String getDeleteFavoriteURLConfirmMessage( V2CURLItem pair ) {
        return ( new StringBuffer()
            .append("お気に入りに登録されているURL\n\n「")
            .append(pair.getLabel())
            .append("」\n\nの登録を解除しますか？")
            .toString() );
    }
    

  /**
   * The question asks to delete the whole favorite, including its registered items, named by
   * getFavoriteName.
   */
  static String getAskDeleteFavoritePanelMessage( V2CFavoritePanel favPnl ) {
    return new StringBuffer()
    .append("お気に入り\n\n「")
    .append(favPnl.getFavoriteName())
    .append("」\n\nを登録内容も含めて削除しますか？")
    .toString();
  }

  /**
   * One question covers two steps: removing the thread from the favorites and deleting its log. A
   * null thread throws NullPointerException.
   */
  static String getDeleteLogInFavoriteConfirmMessage( V2CThreadItem thread ) {
    return new StringBuffer()
    .append("スレッド「")
    .append(thread.getTitle())
    .append("」はお気に入りに登録されています。\n")
    .append("お気に入りを解除してログを削除しますか？").toString();
  }


    /**
     * The lower bound is filled in. For example, n = 0 yields "幅[>0]：", the same bracket form that
     * sFixToolBarComponentWidthLabel writes out as a fixed literal.
     */
    static final String getToolBarComponentWidthLabel(int n) {
        return ( new StringBuffer()
            .append("幅[>")
            .append(n)
            .append("]：")
            .toString() );
    }
    
    
    
    /**
     * StringBuffer.append(String) writes "null" for a null argument, so a null urlString still
     * produces a message.
     */
    static String getMalformedURLMessage( String urlString ) {
        return (
            new StringBuffer()
            .append(urlString)
            .append("\n\n")
            .append("は不正なURLです。")
            .toString() );
    }
    
    
        /**
         * The BBS name comes first, followed by the fixed sentence. A null bbs throws
         * NullPointerException.
         */
        static  String getCannotDefineBoardErrorMessage(V2CBBS bbs) {
        return ( new StringBuffer()
            .append( bbs.getName())
            .append(" の板は登録できません。")
            .toString() );
    }


    /**
     * The board's name is quoted in 「」 between blank lines, in the same layout as the favorite
     * messages.
     */
    static  String getDeleteUserDefinedBoardConfirmMessage(V2CBoardItem board) {
        return ( new StringBuffer()
            .append( "ユーザ定義板\n\n「" )
            .append( board.getName() )
            .append( "」\n\nを削除しますか？" )
            .toString() );
    }

    /**
     * The limit starts the second line. For example, limit 20 yields
     * "開こうとしているスレッドの数が\n20を越えています。".
     */
    static  String getTooManyOpenThreadsMessage(int limit) {
        return ( new StringBuffer()
            .append("開こうとしているスレッドの数が\n")
            .append(limit)
            .append("を越えています。")
            .toString() );
    }
    

    /**
     * This has the same layout as getTooManyOpenThreadsMessage, worded for boards.
     */
    static  String getTooManyOpenBoardsMessage(int limit) {
        return ( new StringBuffer()
            .append("開こうとしている板の数が\n")
            .append(limit)
            .append("を越えています。")
            .toString() );
    }
    

    /**
     * Unlike getV2CDirectoryErrorMessage, this calls getAbsolutePath, so a relative path is shown
     * resolved against the working directory. A null file throws NullPointerException.
     */
    static  String getFileExistsMessage(File file) {
        return ( new StringBuffer()
            .append(file.getAbsolutePath())
            .append("\n\n")
            .append("は既に存在しています。\n\n" +
                    "上書きしますか？")
            .toString() );
    }
    

    /**
     * getWritePreviewNotSupportedMessage below has the same shape; only the fixed text differs.
     */
    static String getPostNotSupportedMessage(V2CBBS bbs) {
        return ( new StringBuffer()
            .append(bbs.getName())
            .append(" での書き込みは実装されていません。")
            .toString() );
    }
    
    
    static  String getWritePreviewNotSupportedMessage( V2CBBS bbs ) {
        return ( new StringBuffer()
            .append(bbs.getName())
            .append(" での書き込みプレビューは実装されていません。")
            .toString()
        );
    }

    /**
     * Each true flag adds one bullet line, in the fixed order of the parameters. prevThread is
     * read only when bPrevLinkNotInBody is true, so it may be null when that flag is false.
     */
    static  String getCreateThreadWarningMessage(V2CThreadItem prevThread,
            boolean bTitleRightSpace, boolean bTwinTitle,
            boolean bPrevTitleNotInBody, boolean bPrevLinkNotInBody,
            boolean bTitleGarbled, boolean bStilValid) {
        StringBuffer b = new StringBuffer();
        // The header and the closing question are always present. With every flag false, the
        // result is just these two, separated by a blank line.
        b.append("以下の状況が検出されました。\n\n");
        if(bTitleRightSpace)
            b.append(" ・タイトルの前後に空白があります。\n");
        if(bTwinTitle)
            b.append(" ・タイトルが前スレッドと同じです。\n");
        if(bPrevTitleNotInBody)
            b.append(
                    " ・前スレッドのタイトルが本文に含まれていません。\n");
        if(bPrevLinkNotInBody){
            // The six trailing spaces indent the URL appended next. The '\n' after it ends that
            // line before the next bullet. For example, with only bTwinTitle and
            // bPrevLinkNotInBody true, the lines are the header, a blank line, the same-title
            // bullet, the link bullet, the indented URL, a blank line and the question.
            b.append(" ・前スレッドへのリンクが本文に含まれていません。\n" +
                    "      ");
            b.append(prevThread.getFormalURLString());
            b.append('\n');
        }
        if(bTitleGarbled)
            b.append(" ・タイトルに文字化けの可能性があります。\n");
        if(bStilValid)
            b.append(" ・既にこの書き込み欄でのスレ立が成功しています。\n");
        // The leading \n leaves a blank line between the last bullet, or the header, and the
        // question.
        b.append("\nこのまま新規スレッドを立てますか？");
        return( b.toString() );
    }

}
