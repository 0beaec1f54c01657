package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu
{
    /**
     * Shared by all panels: the last ID highlight colour chosen.
     */
    static Color vLastIDHighLightColor;

    /**
     * ポップアップからのパネルか?
     */
    final boolean bPopup;

    final boolean bNewThread;
    
    final boolean bTwitter;
    
    V2CThreadItem vtiThreadItem;
    
    V2CThreadRes vtrThreadRes;

    /**
     * -1 means no bookmark; otherwise it holds a res index.
     */
    int iBookMark = -1;

    
    /**
     * Both fields are kept by updateNoName.
     */
    String[] slNoName;
    boolean bBBS_JP_CHECK;

    void scrapToLocalThread(final boolean bSelection)
    {
        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }
        scrapToLocalThread(new V2CResItem[]{rzItem}, bSelection);
    }

    private void scrapToLocalThread(final V2CResItem[] as, final boolean bSelection)
    {
        if(bTwitter || bNewThread){
            return;
        }

        final V2CProperty prop;
        V2CPackedPropValue ppv;

        prop = V2CApp.getUserProperty();
        ppv = prop.getPackedValue("ThreadView.ScrapConf");

        // board and thread used for the previous scrap
        V2CBoardItem vbiScrapBoard = null;
        V2CThreadItem vtiScrapItem = null;
        String sFormat = null;

        if(ppv != null){
            final String sBoard;
            final String sThread;

            sBoard = ppv.getString('B');
            sThread = ppv.getString('T');

            if(sBoard != null &&
               sBoard.matches("\\p{Alnum}+") &&
               sThread != null &&
               sThread.matches("\\d+")){
                vtiScrapItem =
                    V2CThreadItem.getThreadItem(new StringBuffer().
                                                append("http://localboard/").
                                                append(sBoard).
                                                append('/').
                                                toString(),
                                                new StringBuffer().
                                                append(sThread).
                                                append(".dat").
                                                toString());
                if(vtiScrapItem != null){
                    vbiScrapBoard = vtiScrapItem.getBoardItem();
                }
            }

            // The format is read even when the stored board or thread was rejected.
            sFormat = ppv.getString('F');
        }

        // Fallback when no 'F' value is stored.
        if(sFormat == null){
            sFormat = "%P%n%n\u5143\u30ec\u30b9\uff1a %H";
        }

        final V2CBoardItem[] ab;

        if((ab = V2CBoardItem.getLocalBoards()) == null){
            V2CSwingUtil.showErrorMessage("ローカル板が存在しません。");
            return;
        }

        final V2CBoardItem vbiBoard;

        // With a single local board no dialog is shown.
        if(ab.length > 1){
            V2CBoardItem vbiDefault;

            vbiDefault = ab[0];

            if(vbiScrapBoard != null){
                // Starts at 1 because ab[0] is already the default. Boards are matched by
                // identity.
                for(int i=1;i<ab.length;i++){
                    if(ab[i] == vbiScrapBoard){
                        vbiDefault = vbiScrapBoard;
                        break;
                    }
                }
            }

            vbiBoard = (V2CBoardItem)V2CSwingUtil.showComboBoxDialog(ab, vbiDefault, "レスを追加する板：", "ローカルスレッドに追加");

            // A null choice means the dialog was cancelled.
            if(vbiBoard == null){
                return;
            }
        }else{
            vbiBoard = ab[0];
        }

        final ArrayList ayList;

        ayList = new ArrayList();

        final V2CThreadItem[] at;

        if((at = vbiBoard.getBoardHashMap().getThreads(true)) != null){
            for(int i=0;i<at.length;i++){
                final V2CThreadItem vti;

                // Null thread entries are skipped.
                if((vti = at[i]) != null){
                    ayList.add(vti);
                }
            }
        }
        
        final int iLength;

        if((iLength = ayList.size()) == 0){
            V2CSwingUtil.showErrorMessage("ローカルスレッドが存在しません。");
            return;
        }

        final V2CThreadItem vtiScrap;

        if(iLength > 1){
            // Sorts by title, with null titles placed before all others.
            Collections.sort(ayList, new Comparator(){
                    public int compare(final Object arg0, final Object arg1)
                    {
                        final String s0;
                        final String s1;

                        s0 = ((V2CThreadItem)arg0).getTitle();
                        s1 = ((V2CThreadItem)arg1).getTitle();

                        if(s0 != null){
                            if(s1 != null){
                                return s0.compareTo(s1);
                            }
                            return 1;
                        }
                        if(s1 != null){
                            return -1;
                        }
                        return 0;
                    }
                });

            V2CThreadItem vtiDefault;

            vtiDefault = (V2CThreadItem)ayList.get(0);

            // vbiScrapBoard is non-null only when vtiScrapItem is. The identity match succeeds
            // only if the previous thread is in the chosen board's list.
            if(vbiScrapBoard != null){
                for(int i=1;i<iLength;i++){
                    if(ayList.get(i) == vtiScrapItem){
                        vtiDefault = vtiScrapItem;
                        break;
                    }
                }
            }

            vtiScrap = (V2CThreadItem)V2CSwingUtil.showComboBoxDialog(ayList, vtiDefault, "レスを追加するスレッド：", "ローカルスレッドに追加");

            if(vtiScrap == null){
                return;
            }
        }else{
            vtiScrap = (V2CThreadItem)ayList.get(0);
        }

        boolean bScrap = false;

        // Each res is appended on its own, and one success is enough to refresh and remember the
        // target.
        for(int i=0;i<as.length;i++){
            if(V2CLocalThreadUtil.appendResToLocalThread(vtiThreadItem, as[i], vtiScrap, sFormat, bSelection)){
                bScrap = true;
            }
        }

        if(bScrap){

            final V2CThreadPanel zPanel;

            // An open panel for the target thread rereads its local file so the new res appears.
            if((zPanel = V2CThreadPanel.getOpenPanel(vtiScrap)) != null){
                zPanel.reReadLocalFile(true);
            }

            if(ppv == null){
                ppv = new V2CPackedPropValue();
            }

            final String sKey;

            // Board and thread are stored only when the thread has a key. Any existing 'F' entry
            // stays in the value as it was.
            if((sKey = vtiScrap.getThreadKey()) != null){
                ppv.setString('B', vbiBoard.getBoardDir());
                ppv.setString('T', sKey);
                prop.putPackedValue("ThreadView.ScrapConf", ppv);
            }
        }
    }

    void openResWithExtBrowser(final Point zPoint)
    {
        // Not available for new threads or local threads.
        if(bNewThread || vtiThreadItem.isLocalThread()){
            return;
        }

        final V2CResItem rzItem;

        if(zPoint != null){
            if((rzItem = getResItemAt(zPoint.y)) == null){
                return;
            }
        }else{
            if((rzItem = getResItemOfPopup()) == null){
                return;
            }
        }

        final String sURL;

        if(bTwitter){
            // In a Twitter panel every res item is a V2CTweetItem.
            sURL = ((V2CTweetItem)rzItem).getURLString(false);
        }else{
            sURL = rzItem.getURLString(vtiThreadItem);
        }

        if(sURL != null){
            V2CMiscUtil.openLinkOutside(sURL, this);
        }
    }

    void getTweetsFromNext(final Point zPoint)
    {
        if(!bTwitter){
            return;
        }

        final V2CResItem rzItem;

        if(zPoint != null){
            if((rzItem = getResItemAt(zPoint.y)) == null){
                return;
            }
        }else{
            if((rzItem = getResItemOfPopup()) == null){
                return;
            }
        }

        final V2CThreadPanel zPanel;

        // A popup panel hands the request to the open panel for the thread. Otherwise this panel
        // must itself be a V2CThreadPanel.
        if(bPopup){
            zPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem, true);
            if(zPanel == null){
                return;
            }
        }else{
            zPanel = (V2CThreadPanel)this;
        }

        zPanel.getThreadFrom((V2CTweetItem)rzItem);
    }
    
    void toggleBookmark(final Point zPoint)
    {
        toggleBookmark(getResItemAt(zPoint.y));
    }

    void toggleBookmarkSelRes()
    {
        toggleBookmark(getSelectedRes());
    }

    void setBookmark(final boolean bBookmark)
    {
        if(bTwitter || bNewThread){
            return;
        }

        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) != null){
            setBookmark(rzItem, bBookmark);
        }
    }

    private void toggleBookmark(final V2CResItem rzItem)
    {
        if(rzItem != null){
            // Clears the bookmark when this res already holds it, otherwise moves it here.
            setBookmark(rzItem, (iBookMark != rzItem.getResIndex()));
        }
    }

    private void setBookmark(final V2CResItem rzItem, final boolean bBookmark)
    {
        if(bTwitter || bNewThread){
            return;
        }

        final V2CProperty prop;

        prop = vtiThreadItem.getProperty();

        final int iNextBookMark;

        // The bookmark persists in the thread's property. Clearing removes the key and stores -1
        // in iBookMark.
        if(bBookmark){
            iNextBookMark = rzItem.getResIndex();
            prop.putInt("ThreadView.BookMark:", iNextBookMark);
        }else{
            iNextBookMark = -1;
            prop.remove("ThreadView.BookMark:");
        }

        iBookMark = iNextBookMark;

        V2CThreadPanel zPanel;

        if((zPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem)) != null){
            // A popup panel also updates the open panel's field so both show the same bookmark.
            if(bPopup){
                zPanel.iBookMark = iNextBookMark;
            }
            V2CThreadPanel.styleChanged(null);
        }
    }
    
    void createNewThread(boolean bReply, final Point zPoint, final String sCommand)
    {
        final V2CBoardItem vbiBoard;

        vbiBoard = vtiThreadItem.getBoardItem();

        V2CResItem zRes;

        zRes = null;

        // A reply is made only without a point and with a two-character command starting with 'M'.
        // If that command finds no popup res, nothing is created at all.
        if(bReply){
            if(zPoint != null){
                bReply = false;
            }else if(sCommand != null && sCommand.length() == 2 && sCommand.charAt(0) == 'M'){
                if((zRes = getResItemOfPopup()) == null){
                    return;
                }
            }else{
                bReply = false;
            }
        }

        if(bReply){
            vbiBoard.createNewThread(this.vtiThreadItem, zRes);
        }else{
            vbiBoard.createNewThread();
        }
    }

    private void updateNoName()
    {
        final V2CBoardItem vbiBoard;

        vbiBoard = vtiThreadItem.getBoardItem();

        final String[] as;

        slNoName = as = vbiBoard.getNoName();

        bBBS_JP_CHECK = (vbiBoard.is2ch() && vbiBoard.isSettingPropertyDefined("BBS_JP_CHECK"));

        // Only on 2ch boards that define BBS_JP_CHECK. The array must then hold at least one
        // entry. It is changed in place, so slNoName sees the same changes.
        if(bBBS_JP_CHECK){
            final String sSec;

            if((sSec = as[as.length - 1]) != null){
                as[as.length - 1] = new StringBuffer().append(sSec).append('(').toString();

                // Fills null entries from the third-to-last index down to 0 with the original last
                // value; the second-to-last entry is never filled. Example: {null, null, "X"}
                // becomes {"X", null, "X("}.
                for(int i=as.length-3;i>=0;i--){
                    if(as[i] == null){
                        as[i] = sSec;
                    }
                }
            }
        }
    }

    void addToNoName()
    {
        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        final String sNoName;

        if((sNoName = rzItem.getNameString()) == null ||
           sNoName.length() == 0){
            return;
        }

        final V2CBoardItem vbiBoard;

        vbiBoard = this.vtiThreadItem.getBoardItem();

        final String[] asNoName;

        asNoName = vbiBoard.getUDNoName();

        // An exact duplicate of an existing user-defined name is not added again.
        if(asNoName != null){
            for(int i=0;i<asNoName.length;i++){
                if(sNoName.equals(asNoName[i])){
                    return;
                }
            }
        }

        final String sKey;
        final V2CProperty vpValue;

        sKey = "Board.AnonymousName";

        vpValue = vbiBoard.getProperty();

        final String sEscpNoName;
        final String sCurrentNoName;

        // The name is comma-escaped because the property is a comma-separated list.
        sEscpNoName = V2CMiscUtil.escapeComma(sNoName);

        if((sCurrentNoName = vpValue.get(sKey)) != null){
            vpValue.put(sKey, new StringBuffer().append(sCurrentNoName).append(',').append(sEscpNoName).toString());
        }else{
            vpValue.put(sKey, sEscpNoName);
        }

        // Recomputes slNoName and restyles panels so the new setting shows at once.
        updateNoName();
        V2CThreadPanel.styleChanged();
    }

    void deleteNoName()
    {
        final V2CBoardItem vbiBoard;

        vbiBoard = this.vtiThreadItem.getBoardItem();

        final String[] asNoName;

        asNoName = vbiBoard.getUDNoName();

        final V2CProperty vpValue;

        vpValue = vbiBoard.getProperty();

        final String sKey;

        sKey = "Board.AnonymousName";

        // Nothing to delete unless both the user-defined list and the stored property exist.
        if((asNoName == null) ||
           asNoName.length == 0 ||
           vpValue.get(sKey) == null){
            V2CSwingUtil.showErrorMessage("名無が設定されていません。");
            return;
        }

        final int iNoName;

        iNoName = asNoName.length;

        final Object oDelNoName;
        final V2CMain z2Main;

        z2Main = V2CMain.v2cMain;

        if((oDelNoName = JOptionPane.showInputDialog(z2Main, V2CSwingUtil.wrapString("削除する名無："), "名無の削除", JOptionPane.QUESTION_MESSAGE, null, asNoName, asNoName[0])) == null){
            return;
        }

        if(iNoName > 1){
            final StringBuffer sbNoName;

            sbNoName = new StringBuffer();

            // Rebuilds the list without every entry equal to the chosen one, re-escaping commas.
            // The trailing comma is cut before storing.
            for(int i=0;i<iNoName;i++){
                final String sNoName;

                sNoName = asNoName[i];

                if(!oDelNoName.equals(sNoName)){
                    sbNoName.append(V2CMiscUtil.escapeComma(sNoName));
                    sbNoName.append(',');
                }
            }

            vpValue.put(sKey, sbNoName.substring(0, sbNoName.length() - 1));
        }else{
            vpValue.remove(sKey);
        }

        updateNoName();
        V2CThreadPanel.styleChanged();
    }

    void setTLastWriteToThis()
    {
        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        // The time is set first, then the status is registered, then listeners are notified.
        this.vtiThreadItem.setTLastWrite(rzItem.getTime());
        this.vtiThreadItem.registerLocalThreadStatus();
        this.vtiThreadItem.threadStatusChanged();
    }

    void clearTLastWrite()
    {
        // Already cleared, so the status is neither registered nor announced again.
        if(this.vtiThreadItem.getTLastWrite() == 0){
            return;
        }
        this.vtiThreadItem.setTLastWrite(0);
        this.vtiThreadItem.registerLocalThreadStatus();
        this.vtiThreadItem.threadStatusChanged();
    }

    void copyNMIB(final String sCommand)
    {
        // The fifth character picks the field: U user name, N name, M mail, I ID, B Be ID.
        if(sCommand == null || sCommand.length() < 5){
            return;
        }

        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        String sString;
        final char cNMIB;

        cNMIB = sCommand.charAt(4);

        sString = null;

        if(cNMIB == 'U'){
            sString = rzItem.getUserName();
        }else if(cNMIB == 'N'){
            sString = rzItem.getNameString();
        }else if(cNMIB == 'M'){
            sString = rzItem.getMail();
        }else if(cNMIB == 'I'){
            final V2CTextSegment vsSegment;

            // an ID segment under the popup is copied as it is
            if((vsSegment = getTextSegmentOfPopup()) != null &&
               vsSegment.getType() == 4){
                sString = vsSegment.toString();
            }else{
                sString = rzItem.getID();

                final String sIDLabel;

                // When the res has an ID label, it is prefixed to the ID.
                if((sIDLabel = rzItem.getIDLabel()) != null){
                    sString = new StringBuffer().append(sIDLabel).append(sString).toString();
                }
            }
        }else if(cNMIB == 'B'){
            final int iBeID0;

            // Only a positive Be ID is copied.
            if((iBeID0 = rzItem.getBeID0()) > 0){
                sString = String.valueOf(iBeID0);
            }
        }

        // Null or empty values are never copied.
        if(sString != null && sString.length() > 0){
            V2CMain.copyString(sString);
        }
    }
    
    void performIDAction(final String sCommand, final ActionEvent _zEvent)
    {
        if(sCommand == null || sCommand.length() != 1){
            return;
        }

        final char cCommand;

        cCommand = sCommand.charAt(0);

        final V2CThreadPanel zControlPanel;

        // Every command, including 'h' and 'a', needs an attached panel and a popup res.
        if((zControlPanel = V2CThreadPanel.getAttachedPanel(vtiThreadItem)) == null){
            return;
        }

        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        if(cCommand == 'F'){
            zControlPanel.filterID(rzItem.getIDForDupCheck2());
            return;
        }else if(cCommand == 'L'){
            zControlPanel.addToLogSearch(false);
            return;
        }else if(cCommand == 'A'){
            // Opens the highlight dialog for the popup res's auxiliary string, without duplicate
            // checking.
            setIDHighlight(null, false);
            return;
        }else if((cCommand == 'h') || (cCommand == 'a')){
            final boolean bDefault;

            // 'h' edits the default highlight, 'a' the other one.
            bDefault = (cCommand == 'h');

            final V2CIDHighlightItem vsItem;

            if((vsItem = new V2CIDColorAliasSP(bDefault).showDialog()) != null){
                vsItem.saveAsDefault(bDefault);
            }
            return;
        }

        final String sID;

        // IDs of four characters or fewer are ignored.
        if((sID = rzItem.getIDForDupCheck2()) == null || sID.length() <= 4){
            return;
        }
        
        final int[] aiID;

        if((aiID = vtrThreadRes.getResOfID(-1, sID)) == null){
            return;
        }

        // 'N' and 'T' pass true as the second argument, 'D' and 'C' pass false. The third argument
        // is true only for 'T' or 'D'.
        if(cCommand == 'N' || 
           cCommand == 'T'){
            setHideThisRes(aiID, true, (cCommand == 'T'));
        }else if(cCommand == 'D' ||
                 cCommand == 'C'){
            setHideThisRes(aiID, false, (cCommand == 'D'));
        }else{
            return;
        }
    }

    void addToLogSearch(final boolean bAddBeID)
    {
        final V2CResItem rzItem; 

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        final String sAddString;

        if(bAddBeID){
            final int iBeID0;

            // Only a positive Be ID is added; a null ID adds nothing.
            if((iBeID0 = rzItem.getBeID0()) <= 0){
                return;
            }
            sAddString = String.valueOf(iBeID0);
        }else{
            sAddString = rzItem.getID();
        }

        if(sAddString != null){
            V2CLogSearchPanel.addWord(sAddString, bAddBeID);
        }
    }

    void setIDHighlight(Point zPoint, final boolean bDupChk)
    {
        final V2CResItem rzItem;
        final String sID;

        if(zPoint != null){
            if((rzItem = getResItemAt(zPoint.y)) == null){
                return;
            }
        }else{
            if((rzItem = getResItemOfPopup()) == null){
                return;
            }
        }

        // With bDupChk the duplicate-check ID is used, otherwise the auxiliary string. Values of
        // four characters or fewer are ignored.
        if((sID = 
            (bDupChk ? 
             rzItem.getIDForDupCheck() :
             rzItem.getAuxString())) == null ||
           sID.length() <= 4){
            return;
        }

        final V2CBoardItem vbiBoard;

        vbiBoard = this.vtiThreadItem.getBoardItem();

        final V2CIDHighlightItem vihlAction;

        if((vihlAction = new V2CIDColorAliasSP(vbiBoard, sID, bDupChk).showDialog()) == null){
            return;
        }

        // For duplicate checks the ID is stored after conversion by toIDForDupCheck2.
        vbiBoard.setIDHighlight(bDupChk ? V2CResItem.toIDForDupCheck2(sID) : sID, bDupChk, vihlAction);

        final Color vNextLastIDHighLightColor;
        // Only a non-null colour replaces the shared last colour and is saved.
        if((vNextLastIDHighLightColor = vihlAction.vHighlightColor) != null){
            V2CAbstractThreadPanel.vLastIDHighLightColor = vNextLastIDHighLightColor;
            V2CAbstractThreadPanel.saveIDConf();
        }
        V2CThreadPanel.styleChanged(vbiBoard);
        V2CThreadPanel.repaintActivePanels(true);
    }

    void setBeLabel(final boolean bAdd)
    {
        final V2CResItem rzItem;

        Integer zBeID;

        // Nothing happens without a popup res that has a Be ID.
        if((rzItem = getResItemOfPopup()) == null ||
           (zBeID = rzItem.getBeID()) == null){
            return;
        }

        V2CBeIDItem.add(zBeID, bAdd);
    }

    void copyThreadItem()
    {
        V2CFavoritePanel.copyThreadItem(vtiThreadItem);
    }
}
