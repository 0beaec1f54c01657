package org.welrazo.v2c;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

/**
 * This is the shared base of thread panels and their popups. bPopup, bNewThread and bTwitter
 * switch off actions that do not apply to that kind of view.
 */
public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {
    /**
     * The citation mark is shared by every panel and is saved to user properties by
     * setCitationMark.
     */
    static String sCitationMark;
    static String sBBSStatusFormat;

        final boolean bPopup;
        final boolean bNewThread;
        final boolean bTwitter;

    V2CThreadItem vtiThreadItem;
    V2CThreadRes vtrThreadRes;

    V2CAbstractThreadPanel vtpParent;
    V2CPopupPanel vppChild;
    ActiveShape asPopupMenu;
    ResCheckBox rcbPopupMenu;

    ResNote rnPopupMenu;

    V2CResNote vResNote;

    volatile int[] nlDisplayIndex; /* indices into resitem visible in the display window */
    volatile int[] nlNLines; /* individual item heights or negative numbers if they 
     are out of date */
    int nDisplayIndex;
    int iSelectedResIndex = -1; /* index of the selected res, -1 if none */

    String sSelText;
    boolean bSelectionActive;

    boolean setHideThisRes0(int[] checkedResNum, boolean bHide, boolean bTransparentNG) {
        if (bTwitter || bNewThread) { return false; }
        if (checkedResNum == null || checkedResNum.length == 0) {
            return false;
        }
        closeChildPopups(true);

        int l = vtrThreadRes.getNRes();
        int depth;
        // This starts at the res count and drops to the smallest checked index. The hide-change
        // notice then starts from the first res affected. If every index is at least the res
        // count, the count itself is passed.
        int iFirstChange = l;

        for (int i = 0; i < checkedResNum.length; i++) {
            depth = checkedResNum[i];
            if (depth < iFirstChange) {
                iFirstChange = depth;
            }

            vtrThreadRes.setResNumHide(depth, bHide, bTransparentNG);
        }

        vtrThreadRes.resNumHideChanged(iFirstChange);

        return true;
    }

    abstract void setHideThisRes(int[] a, boolean bSet, boolean bA);

    void hideAllRes(boolean bTransparentNG) {
        if (bTwitter) { return; }
        V2CThreadRes vtrThreadRes = this.vtrThreadRes;

        int nRes = vtrThreadRes.getNRes();

        if (nRes <= 0) {
            return;
        }

        V2CResNote ResNote = this.vResNote;

        V2CResItem ri;
        int cnt = 0;
        int[] resArray = new int[nRes];
        V2CResLabel vrl;

        for (int i = 0; i < nRes; i++) {
            ri = vtrThreadRes.getResItem(i);

            // Missing res and res carrying a note are never hidden from here.
            if (ri == null || ResNote.getItem(i) != null) {
                continue;
            }

            vrl = vtrThreadRes.getResLabel(i);
            // Skipped: labels that are parents, and res whose display state is already 2 with the
            // same transparency, so that they are not hidden again in the same mode.
            if ((vrl != null && vrl.isParent())
                || (ri.getDisplayState() == 2
                    && ri.isTransparentNG() == bTransparentNG)) {
                continue;
            }

            resArray[cnt++] = i;
        }

        if (cnt == 0) {
            return;
        } else if (cnt < nRes) {
            int[] tmpRes = new int[cnt];
            System.arraycopy(resArray, 0, tmpRes, 0, cnt);
            resArray = tmpRes;
        }

        setHideThisRes(resArray, true, bTransparentNG);
    }

    void copyVisibleRes() {
        selectAllRes(true);
        copySelText();

        // clear the selection
        bSelectionActive = false;
        setSelTextIM(false);
    }

    void copySelText() {
        copySelText(true);
    }

    void copySelText(boolean use_child) {
        // The request is handed down the chain of thread popups, so the innermost popup's
        // selection is copied. A plain popup child falls through to this panel's own text.
        if (use_child && (vppChild instanceof V2CAbstractThreadPanel)) {
            ((V2CAbstractThreadPanel) vppChild).copySelText();
        } else if (sSelText != null) {
            V2CMain.setSelectedString(sSelText);
            V2CMain.copySelection();
        }
    }

    void copyThisRes(Point p, String s) {
        V2CResItem ri = getActionResItem(p, s);

        if (ri == null) {
            return;
        }

        V2CResItem newItem = vtrThreadRes.createNewResItem(ri);
        StringBuffer sb = new StringBuffer();
        sb.append(getMessageHeaderString(newItem));
        sb.append('\n');
        sb.append((Object) newItem);
        V2CMain.copyString(sb.toString());
    }

    void copyThisMessage(Point p, String s) {
        V2CResItem ri = getActionResItem(p, s);

        if (ri == null || ri.isNotNG() == false) {
            return;
        }

        V2CResItem newItem = vtrThreadRes.createNewResItem(ri);
        V2CMain.copyString(newItem.toString());
    }

    void copyThisMessage(boolean use_citation) {
        V2CResItem ri = getResItemOfPopup();
        if (ri == null || ri.isNotNG() == false) {
            return;
        }

        V2CResItem newItem = vtrThreadRes.createNewResItem(ri);
        String s;

        if (use_citation) {
            s = addReferenceMark(newItem);
        } else {
            s = newItem.toString();
        }

        V2CMain.copyString(s);
    }

    void copyResSource() {
        V2CResItem ri = getResItemOfPopup();
        if(ri == null) { return; }
        
        String resCxt = vtrThreadRes.getResSource(ri.getResIndex());

        if (resCxt == null) {
            return;
        }

        V2CMain.copyString(resCxt);
    }

    void copyInRegForm() {
        V2CResItem ri = getResItemOfPopup();
        if (ri == null) {
            return;
        }

        copyInRegForm(new int[]{ri.getResIndex()});
    }

    void copyInRegForm(int[] nResForCopy) {
        if (nResForCopy == null || nResForCopy.length == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();

        V2CResItem ri;
        long l;
        for (int i = 0; i < nResForCopy.length; i++) {
            ri = vtrThreadRes.getResItem(nResForCopy[i]);
            if (ri == null) {
                continue;
            }

            l = ri.getTime();
            // Res with an unknown or non-positive time are left out of the list entirely.
            if (l <= 0) {
                continue;
            }

            V2CMiscThreadUtil.appendResURL(vtiThreadItem, ri, sb);
            sb.append(' ');

            boolean bShowSubSecond = ri.hasSubSecond();
            SimpleDateFormat sdf = new SimpleDateFormat(bShowSubSecond
                    ? "yyyy/MM/dd HH:mm:ss.SSS" : "yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(V2CBBS.tzWritePreview);
            sb.append(sdf.format(new Date(l)));

            if (bShowSubSecond) {
                // The existing comment's rule produces two fraction digits: "SSS" gives three, so
                // 12:34:56.789 is copied as 12:34:56.78.
                sb.setLength(sb.length() - 1); // drop the last digit of the fraction
            }

            String _id = ri.getID();
            if (_id != null) {
                // IDs longer than four characters are copied with " ID:". A one-character ID is
                // copied bare, and only when there is no ID label. IDs of two to four characters
                // are omitted.
                if (_id.length() > 4) {
                    sb.append(" ID:");
                    sb.append(_id);
                } else if (_id.length() == 1) {
                    String id_label = ri.getIDLabel();
                    if (id_label == null || id_label.length() == 0) {
                        sb.append(' ');
                        sb.append(_id);
                    }
                }
            }

            sb.append('\n');
        }

        if (sb.length() > 0) {
            V2CMain.copyString(sb.toString());
        }
    }

    private V2CResItem getActionResItem(Point p, String s) {
        V2CResItem ri;
        if (p != null) {
            ri = getResItemAt(p.y);
        } else if (s != null && s.length() == 2 && s.charAt(0) == 'M') {
            ri = getResItemOfPopup();
        } else {
            ri = getSelectedRes();
        }
        return ri;
    }

    void selTextFromThisRes(Point p, String actionCommand) {
        V2CResItem ri = getActionResItem(p, actionCommand);

        if (ri == null) {
            return;
        }

        selectResFrom(ri.getResIndex());
        forceRepaint();
    }

    void postBoo2008() {
        if (!vtiThreadItem.is2ch()) {
            V2CSwingUtil.showErrorMessage("2chのスレッドではありません。");
            return;
        }

        V2CResItem ri = getResItemOfPopup();
        if (ri == null) {
            return;
        }

        if (ri.getTime() == 0) {
            V2CMain.setErrorMessage("指定されたレスの時間が不明です");
            return;
        }

        String posttime = ri.getTimeString();
        StringBuffer sb = new StringBuffer();
        V2CMiscThreadUtil.appendResURL(vtiThreadItem, ri, sb);

        V2C2chBBS.postBoo2008(sb.toString(), posttime);
    }

    void showCustomCopy() {
        V2CResItem ri = getResItemOfPopup();
        if(ri == null) { return; }
            
        V2CCopyDialog.showPanel(this, ri);
    }

    void customCopy(V2CResItem ri, boolean bCopyToClipboard, boolean bInsertResNum,
            boolean bInsertThreadTitle, boolean bInsertLink,
            boolean bInsertMessageHeader, boolean bInsertMessageBody,
            boolean bQuoteMessageBody, boolean bUseSubset) {
        V2CResItem _ri = vtrThreadRes.createNewResItem(ri);

        StringBuffer _sb = new StringBuffer();

        if (bInsertResNum) {
            _sb.append(">>");
            // Res indices are zero-based while anchors are one-based: index 0 is copied as ">>1".
            _sb.append(ri.getResIndex() + 1);
            _sb.append('\n');
        }

        if (bInsertThreadTitle) {
            String title = vtiThreadItem.getTitle();
            if (title != null) {
                _sb.append(title);
                _sb.append('\n');
            }
        }

        if (bInsertLink) {
            V2CMiscThreadUtil.appendResURL(vtiThreadItem, ri, _sb);
            _sb.append('\n');
        }

        String outgoing;
        if (bInsertMessageHeader || bInsertMessageBody) {
            StringBuffer mbSB = new StringBuffer();
            if (bInsertMessageHeader) {
                mbSB.append(getMessageHeaderString(_ri));
                mbSB.append('\n');
            }

            // The body of an NG res is never copied, even when requested.
            if (bInsertMessageBody && ri.isNotNG()) {
                mbSB.append(_ri.getSubstring(0, _ri.length()));
            }

            outgoing = mbSB.toString();
            // Trimming happens before quoting, so the citation marks added next are not trimmed
            // away.
            if (bUseSubset) {
                outgoing = V2CWriteMessagePanel.trimString(outgoing, false);
            }

            if (bQuoteMessageBody) {
                outgoing = addReferenceMark(outgoing);
            }

            _sb.append(outgoing);
        }

        outgoing = _sb.toString();
        if (_sb.length() > 0) {
            if (bCopyToClipboard) {
                V2CMain.setSelectedString(outgoing);
                V2CMain.copySelection();
            } else {
                V2CAbstractThreadPanel vtp;
                // A popup hands the text to its root panel; only a V2CThreadPanel can open a write
                // panel.
                if (!bPopup) {
                    vtp = this;
                } else {
                    vtp = getRootPanel();
                }

                if (vtp instanceof V2CThreadPanel) {
                    V2CThreadPanel vtp2 = (V2CThreadPanel) vtp;
                    vtp2.openWritePanelAndInsertText(outgoing, true);
                }
            }
        }
    }

    void changeResNote(String actionCommand) {
        /*
         * add, edit or delete the note of a res
         */
        if (bTwitter) { return; }
        if (actionCommand == null) {
            return;
        }

        int iResIndex = -1;
        // The res comes from the popup menu's shape when one is open, otherwise from a note's
        // menu. With neither, nothing changes.
        if (asPopupMenu != null) {
            V2CResItem ri = getResItemOfPopup();
            if(ri == null) { return; }
            iResIndex = ri.getResIndex();
        } else if (rnPopupMenu != null) {
            iResIndex = rnPopupMenu.iRes;
        }

        if (iResIndex < 0) {
            return;
        }

        boolean bResHeightChanged = false;

        if (actionCommand.equals("Add") || actionCommand.equals("Edit")) {
            if (vResNote.editItem(iResIndex)) {
                bResHeightChanged = true;
            } else {
                return;
            }
        } else if (actionCommand.equals("Delete")) {
            if (vResNote.deleteItem(iResIndex)) {
                bResHeightChanged = true;
            } else {
                return;
            }
        } else {
            return;
        }

        if (bResHeightChanged) {
            resLayoutChanged(iResIndex);
        }
    }

    void resLayoutChanged(int iResIndex) {
        // Negating a height marks it out of date, e.g. 12 becomes -12. Zero or already-negative
        // heights are left as they are. An index outside the height array is ignored without a
        // height check.
        if (iResIndex >= 0 && iResIndex < nlNLines.length) {
            int i = nlNLines[iResIndex];
            if (i > 0) {
                nlNLines[iResIndex] = -i;
            }

            checkContentHeight();
        }
    }

    static void setCitationMark(String iCitationMark, String iConf) {
        V2CProperty vp = V2CMain.getUserProperty();
        if (iCitationMark != null && !iCitationMark.equals(sCitationMark)) {
            sCitationMark = iCitationMark;
            // ">" is the default mark, so choosing it removes the stored property instead of
            // saving it.
            if (iCitationMark.equals(">")) {
                vp.remove("ThreadView.CitationMark");
            } else {
                vp.put("ThreadView.CitationMark", iCitationMark);
            }
        }

        // Tabs become spaces before the comparison, so a format differing only in tabs counts as
        // unchanged.
        iConf = V2CMiscUtil.replaceTab2SP(iConf);
        String currentConf = sBBSStatusFormat;
        if (currentConf == null) {
            currentConf = "%T： %M";
        }

        if (!iConf.equals(currentConf)) {
            // The default format is held as null and its property removed; any other format is
            // stored with a ":f" prefix.
            if (iConf.equals("%T： %M")) {
                sBBSStatusFormat = null;
                vp.remove("ThreadView.StausBarConf");
            } else {
                sBBSStatusFormat = iConf;
                vp.put("ThreadView.StausBarConf", ":f" + iConf);
            }
            // Open thread views are told to refresh only when the status format really changed.
            V2CThreadPanel.notifyUpdateThread((V2CBoardItem) null);
        }
    }

    static String addReferenceMark(CharSequence message) {
        int l = message.length();
        if (l == 0) {
            return "";
        }

        // sCitationMark must be set before this is called; an empty mark returns the message
        // unchanged.
        int l2 = sCitationMark.length();
        if (l2 == 0) {
            return message.toString();
        }

        // This is only a capacity guess for the added marks; the buffer grows if more are needed.
        StringBuffer sb = new StringBuffer((int) (l * 1.2));

        sb.append(sCitationMark);

        char c;
        for (int i = 0; i < l; i++) {
            c = message.charAt(i);
            if (c == '\n') {
                sb.append(c);
                sb.append(sCitationMark);
            } else {
                sb.append(c);
            }
        }

        // The loop puts a mark after every newline, so a message ending in '\n' would end with a
        // bare mark; any mark at the very end is cut. With ">", "a\nb\n" becomes ">a\n>b\n" rather
        // than ">a\n>b\n>".
        if (sb.length() >= l2) {
            boolean b = true;
            int i = sb.length() - l2;
            for (int j = 0; j < l2; j++) {
                if (sb.charAt(i + j)
                        != sCitationMark.charAt(j)) {
                    b = false;
                    break;
                }
            }

            if (b) {
                sb.setLength(i);
            }
        }

        return sb.toString();
    }

    static String removeReferenceMark(String message) {
        if (message.length() == 0) {
            return "";
        }

        String s1 = sCitationMark;
        int l1 = s1.length();
        if (l1 == 0) {
            return message;
        }

        StringBuffer sb = new StringBuffer(message);
        // Only the first line has no preceding newline, so its leading mark is removed separately.
        if (message.startsWith(s1)) {
            sb.delete(0, l1);
        }

        String s2 = '\n' + s1;
        int lastPos = 0;
        int nextPos;
        // indexOf returns -1 when nothing is found, so "+ 1 > 0" means found. nextPos is moved
        // past the '\n' so only the mark is deleted. The search resumes at the start of that line,
        // which now begins after the removed mark. With ">", ">a\n>b" becomes "a\nb".
        while ((nextPos = sb.indexOf(s2, lastPos)) + 1 > 0) {
            nextPos++;
            sb.delete(nextPos, nextPos + l1);
            lastPos = nextPos;
        }

        return sb.toString();
    }

    void copyResURL(Point p, String actionCommand) {
        V2CResItem ri = getActionResItem(p, actionCommand);

        if (ri == null) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        V2CMiscThreadUtil.appendResURL(vtiThreadItem, ri, sb);
        V2CMain.setSelectedString(sb.toString());
        V2CMain.copySelection();
    }

    private boolean checkResAction(String actionCommand) {
        if (bTwitter) { return false; }
        if (actionCommand.equals("ResTo")) {
            resToThisRes(vtrThreadRes.getCheckedResNums(), false);
        } else if (actionCommand.equals("CopyRes")) {
            int[] a = vtrThreadRes.getCheckedResNums();
            // Returning true with nothing checked still marks the command as handled, so checkRes
            // does nothing more.
            if (a == null || a.length <= 0) {
                return true;
            }

            StringBuffer sb = new StringBuffer();
            V2CResItem ri;
            for (int i = 0; i < a.length; i++) {
                ri = vtrThreadRes.getResItem(a[i]);
                if (ri != null && ri.isNotNG() == true) {
                    sb.append(getMessageHeaderString(ri));
                    sb.append('\n');
                    sb.append(ri.getSubstring(0, ri.length()));
                    sb.append('\n');
                }
            }

            String s = sb.toString();
            if (s.length() > 0) {
                // The trailing '\n' after the last res is dropped.
                V2CMain.copyString(sb.substring(0, sb.length() - 1));
            }
        } else if (actionCommand.equals("CopyInRegForm")) {
            int[] a = vtrThreadRes.getCheckedResNums();
            copyInRegForm(a);
        } else if (actionCommand.equals("CopyResAnchor")) {
            String f = V2CMiscUtil.intArrayToString(vtrThreadRes.getCheckedResNums(), true);

            if (f != null) {
                f = ">>" + f;
                V2CMain.copyString(f);
            }
        } else if (actionCommand.equals("CopyResURL")) {
            String f = vtiThreadItem.getFormalURLString();
            String f2 = V2CMiscUtil.intArrayToString(vtrThreadRes.getCheckedResNums(), true);
            if (f2 != null) {
                // With no checked res the bare thread URL is copied.
                f = f + f2;
            }

            V2CMain.copyString(f);
        } else if (actionCommand.equals("ShowA")) {
            setHideThisRes(vtrThreadRes.getCheckedResNums(), false, true);

        } else if (actionCommand.equals("Hide")) {
            setHideThisRes(vtrThreadRes.getCheckedResNums(), true, false);

        } else if (actionCommand.equals("HideTP")) {
            setHideThisRes(vtrThreadRes.getCheckedResNums(), true, true);

        } else if (actionCommand.equals("Show")) {
            setHideThisRes(vtrThreadRes.getCheckedResNums(), false, false);

        } else if (actionCommand.equals("Filter")) {
            // Filtering is refused in popups. Otherwise the cast relies on a non-popup panel being
            // a V2CThreadPanel.
            if (bPopup) {
                V2CMain.setErrorMessage("ポップアップでは実行できません。");
            } else {
                ((V2CThreadPanel) this).filterCheckedRes();
            }
        } else if (actionCommand.startsWith("Scrap")) {
            // A "Scrap" command ending in 'U' copies annotations along with the res.
            scrapCheckedResToLocalThread(actionCommand.charAt(
                    actionCommand.length() - 1) == 'U');
        } else if (actionCommand.equals("DelLocRes")) {
            if (!bPopup) {
                ((V2CThreadPanel) this).deleteLocalRes(
                        vtrThreadRes.getCheckedResNums());
            }
        } else {
            // Returning false lets checkRes try the check and uncheck commands.
            return false;
        }

        return true;
    }

    void checkRes(String actionCommand) {
        if (bTwitter) { return; }
        if (actionCommand == null) {
            return;
        }

        if (checkResAction(actionCommand)) {
            return;
        }

        boolean bChanged = false;

        if (actionCommand.equals("InvertAll")) {
            vtrThreadRes.invertResCheck(nlDisplayIndex, nDisplayIndex);
            bChanged = true;
        } else if (actionCommand.equals("ClearAll")) {
            vtrThreadRes.checkResFrom(0, false, nlDisplayIndex, nDisplayIndex);
            bChanged = true;
        }

        if (!bChanged) {
            // The commands starting here need a res from the open menu; without one (-1) nothing
            // changes.
            int r = getResIndexToCheck();
            if (r >= 0) {
                if (actionCommand.equals("FromHere")) {
                    vtrThreadRes.checkResFrom(r, true, nlDisplayIndex, nDisplayIndex);
                    bChanged = true;
                } else if (actionCommand.equals("ClearFromHere")) {
                    vtrThreadRes.checkResFrom(r, false, nlDisplayIndex, nDisplayIndex);
                    bChanged = true;
                }
            }
        }

        if (bChanged) {
            repaintParents(vtiThreadItem);
        }
    }

    void repaintParents(V2CThreadItem iStatus) {
        // Each panel up the parent chain repaints only if it shows the same thread item.
        if (iStatus == vtiThreadItem) {
            forceRepaint();
        }
        if (vtpParent != null) {
            vtpParent.repaintParents(iStatus);
        }
    }

    void clearAllResCheck() {
        if (bTwitter || bNewThread) { return; }
        vtrThreadRes.checkResFrom(0, false, nlDisplayIndex, nDisplayIndex);
        repaintParents(vtiThreadItem);
    }

    void toggleCheckThisRes(Point p) {
        if (bTwitter || bNewThread) { return; }
        V2CResItem ri = getResItemAt(p.y);

        if (ri != null) {
            checkRes(ri.getResIndex(), !vtrThreadRes.isResChecked(ri.getResIndex()));
        }
    }

    void toggleCheckSelRes() {
        toggleCheckThisRes(iSelectedResIndex);
    }

    void toggleCheckThisRes(int iResNum) {
        if (bTwitter || bNewThread) { return; }
        V2CResItem ri = vtrThreadRes.getResItem(iResNum);

        if (ri != null) {
            checkRes(ri.getResIndex(), !vtrThreadRes.isResChecked(iResNum));
        }
    }

    void checkThisRes(boolean bCheck) {
        if (bTwitter || bNewThread) { return; }
        checkRes(getResIndexToCheck(), bCheck);
    }

    private void checkRes(int iResIndex, boolean bCheck) {
        if (bTwitter || bNewThread) { return; }
        vtrThreadRes.checkRes(iResIndex, bCheck);
        repaintParents(vtiThreadItem);
    }

    private int getResIndexToCheck() {
        int r = -1;
        // The check box menu's res takes precedence over the popup menu's res.
        if (rcbPopupMenu != null) {
            r = rcbPopupMenu.iRes;
        } else {
            V2CResItem ri = getResItemOfPopup();
            if (ri != null) {
                r = ri.getResIndex();
            }
        }
        return r;
    }

    void setNewThreshold(Point p, String s) {
        V2CResItem ri;
        if (p != null) {
            ri = getResItemAt(p.y);
        } else if (s != null && s.length() == 2 && s.charAt(0) == 'M') {
            ri = getResItemOfPopup();
        } else {
            ri = getSelectedRes();
        }
        
        if (ri == null) {
            return;
        }
        
        int n = ri.getResIndex();
        // Choosing the res already at the new-mark position clears the threshold instead, so the
        // action toggles.
        if(n != vtrThreadRes.getNewMarkPos()) {
            setNewThreshold(n);
        } else {
            resetNewThreshold();
        }
    }

    void setNewThreshold(int nHidden) {
        V2CThreadItem iStatus = vtiThreadItem;

        // The res list is updated before the thread item, whose status is then saved later and
        // announced. Styles are refreshed only when the thread is open in a panel.
        vtrThreadRes.setNResLocal(nHidden);
        iStatus.setNewThreshold(nHidden);
        iStatus.updateLocalThreadStatusLater();
        iStatus.threadStatusChanged();

        if (V2CThreadPanel.getOpenPanel(iStatus) != null) {
            V2CThreadPanel.styleChanged(null);
        }
    }
    
    void resetNewThreshold() {
        V2CThreadItem iStatus = vtiThreadItem;

        vtrThreadRes.resetNewMarkPos();
        iStatus.resetNewThreshold();
        iStatus.updateLocalThreadStatusLater();

        V2CThreadPanel vtp = V2CThreadPanel.getOpenPanel(iStatus);
        if (vtp != null) {
            V2CThreadPanel.styleChanged(null);
            vtp.checkNewTweets();
        }        
    }

    void scrapCheckedResToLocalThread(boolean bCopyAnno) {
        V2CThreadRes vtrThreadRes = this.vtrThreadRes;
        int[] a = vtrThreadRes.getCheckedResNums();
        if (a == null || a.length == 0) {
            return;
        }

        // Missing res are dropped; if none remain, nothing is scrapped.
        ArrayList v = new ArrayList();
        V2CResItem ri;
        for (int i = 0; i < a.length; i++) {
            ri = vtrThreadRes.getResItem(a[i]);

            if (ri != null) {
                v.add(ri);
            }
        }

        int l = v.size();
        if (l == 0) {
            return;
        }

        V2CResItem[] ris = (V2CResItem[]) v.toArray(new V2CResItem[l]);

        scrapToLocalThread(ris, bCopyAnno);
    }

    void addToLocalThread(Point p) {
        if (bTwitter || bNewThread) { return; }
    
        V2CResItem ri = getResItemAt(p.y);
        
        if(ri == null) { return; }
        
        V2CResItem[] lri = { ri };
        scrapToLocalThread(lri, true);
    }
}
