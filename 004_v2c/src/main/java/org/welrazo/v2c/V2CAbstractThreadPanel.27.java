package org.welrazo.v2c;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

/**
 * Base for thread views. Each image, link-cache and NG-file action resolves its targets the same
 * way: the selected text, the link under the pointer or popup, or a forwarded popup child.
 */
public abstract class V2CAbstractThreadPanel extends JPanel implements
                                                                ActionListener,
                                                                AdjustmentListener,
                                                                KeyListener,
                                                                MouseWheelListener,
                                                                V2CPanel,
                                                                PopupMenuListener,
                                                                V2CImagePopupParent,
                                                                V2CKeyPopupMenu {

    /**
     * Static, so one gesture setting is shared by every thread panel. When true, gestures act on
     * the selected text instead of the link under the gesture.
     */
    static boolean bSelTextGesture = false;

    final boolean bPopup;

    V2CThreadItem vtiThreadItem;
    V2CThreadRes vtrThreadRes;
    V2CPopupPanel vppChild;
    int nMode;
    V2CThreadGallery vThreadGallery;
    ActiveShape asPopupMenu;
    /**
     * Only the first nDisplayIndex entries are meaningful; they are the res indices currently
     * displayed.
     */
    volatile int[] nlDisplayIndex;
    int nDisplayIndex;
    boolean bSelectionActive;
    String sSelText;

    void createAllThumbnails() {
        // Thumbnails for the whole thread are only built in mode 2, after the gallery's links are
        // refreshed.
        if (nMode == 2) {
            setLinksToGallery();
            V2CLink.createThumbnailsBG(vThreadGallery.getLinks(), true);
        }
    }

    void createThumbnailInSelText() {
        V2CLink[] v2c0 = getLinkInSelectedText();

        if (v2c0 != null) {
            // The selection is cleared before the background work starts, so the selection
            // highlight ends as the batch is handed off.
            bSelectionActive = false;
            setSelTextIM(false);
            V2CLink.createThumbnailsBG(v2c0, true);
        }
    }

    void deleteThumbnailInSelText(boolean onlyTemp) {
        V2CLink[] v2c0 = getLinkInSelectedText();

        if (v2c0 != null) {
            bSelectionActive = false;
            setSelTextIM(false);
            V2CLink.deleteThumbnails(v2c0, onlyTemp);
        }
    }

    void viewImage(ActionEvent ae) {
        final boolean hasShift, isGesture =
            ae instanceof V2CGestureActionEvent;

        // Gestures take the selection flag from the shared gesture setting. Menu commands of the
        // form "M?" carry it in the second character, where 'S' means the selection.
        if (isGesture) {
            hasShift = bSelTextGesture;
        } else {
            String cmd = ae.getActionCommand();

            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                hasShift = cmd.charAt(1) == 'S';
            } else {
                // Any other command goes to an open popup child that is itself a thread panel.
                // Only mode 0 falls back to this panel's own selection state.
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).viewImage(ae);

                    return;
                }

                if (nMode != 0) return;

                hasShift = bSelectionActive;
            }
        }

        if (hasShift) {
            viewImageInSelText(isGesture);
        } else {
            V2CLinkTextSegment seg = getActionLinkTextSegment(isGesture);

            if (seg != null && !seg.isNGURL()) {
                V2CImageViewer.addImage(seg.getLink(false),
                    new V2CThreadAndRes(vtrThreadRes,
                        seg.getResIndex()), -1);
            }
        }
    }

    private void viewImageInSelText(boolean isGesture) {
        // Outside gestures, the popup child handles its own selection first. This panel's
        // selection is still processed afterwards.
        if (!isGesture && vppChild instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel) vppChild).viewImageInSelText(false);

        final V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null || ltsl.length == 0) return;

        // Adding images runs on a separate thread so a long selection does not block the caller.
        // The array is captured as final for that thread.
        new Thread(new Runnable() {

            public void run() {
                for (int i = 0; i < ltsl.length; i++) {
                    V2CLinkTextSegment seg = ltsl[i];

                    if (seg.isNGURL()) continue;

                    V2CImageViewer.addImage(seg.getLink(false), new V2CThreadAndRes(
                            vtrThreadRes, seg.getResIndex()), -1);
                }

            }

        }).start();
    }

    void openBTInSelText() {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return;

        for (int i = 0; i < ltsl.length; i++) {
            V2CLinkTextSegment seg = ltsl[i];

            if (seg == null) continue;

            String url = seg.getURLString();
            V2CParseLinkResult plr = new V2CParseLinkResult(url);
            V2CThreadItem ti = plr.parse(true) ? plr.getThreadItem() : null;
            V2CBoardItem bi = null;

            // A thread link opens directly. Otherwise the board is tried from the parse result,
            // then from the trimmed board URL: first the normalized Shitaraba form, then any
            // Shitaraba board, then any 2ch-style board.
            if (ti != null)
                openParseLinkResult(plr, true, true, true);
            else {
                bi = plr.getBoardItem();

                if (bi == null) {
                    String boardURL = V2CBBS.trimForBoardURL(url);

                    if (boardURL != null) {
                        bi = V2CBoardItem.getBoardItem(V2CJBBSShitarabaBBS.
                                normalizeURL(boardURL));
                        if (bi == null)
                            bi = V2CBBS.getJBBSShitarabaBBS().
                                getBoardIfPossible(boardURL);
                        if (bi == null)
                            bi = V2CBBS.get2chEqBBS().
                                getBoardIfPossible(boardURL);
                    }
                }

                if (bi != null)
                    V2CBoardList.openBoard(bi, true, true, true);
            }
        }
    }

    void deleteBeIcon() {
        // The popup shape is read once into a local, so the whole method works on the same shape.
        ActiveShape as = asPopupMenu;
        if (as == null) return;
        V2CTextSegment seg = as.getTextSegment();

        if (!(seg instanceof V2CSSSPTextSegment)) return;

        ((V2CSSSPTextSegment) seg).deleteIcon();

        int index = as.getResIndex();
        // A negative res index means the segment is not tied to a res, so there is nothing to
        // re-layout.
        if (index >= 0) imageInserted(index, true);
    }

    private void deleteLinkCacheInSelText() {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return;

        // MAX_VALUE marks "nothing changed". It fails the getNRes check below, so no final
        // re-layout happens.
        int index, min = Integer.MAX_VALUE;

        for (int i = 0; i < ltsl.length; ++i) {
            if ((index = deleteLinkCache(ltsl[i])) < 0) continue;

            // Outside a popup, each touched res is refreshed without the extra step. One final
            // imageInserted(min, true) then runs from the lowest touched res, so layout below it
            // is redone once per batch.
            if (!bPopup) imageInserted(index, false);

            if (index < min) min = index;
        }

        if ((index = (min < vtrThreadRes.getNRes() ? min : -1)) >= 0)
            imageInserted(index, true);
    }

    boolean isSelTextGesture() {
        return bSelTextGesture;
    }

    void deleteLinkCache(ActionEvent ae) {
        final boolean hasShift, isGesture =
            ae instanceof V2CGestureActionEvent;

        if (isGesture) {
            hasShift = bSelTextGesture;
        } else {
            String cmd = ae.getActionCommand();

            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                hasShift = cmd.charAt(1) == 'S';
            } else {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).deleteLinkCache(ae);

                    return;
                }

                if (nMode != 0) return;

                hasShift = bSelectionActive;
            }
        }

        if (hasShift)
            deleteLinkCacheInSelText();
        else
            deleteLinkCache(getActionLinkTextSegment(isGesture));
    }

    /**
     * The res index is returned even when no thumbnail was removed, so batch callers still refresh
     * that res. Returns -1 only for a null segment.
     */
    private int deleteLinkCache(V2CLinkTextSegment seg) {
        if (seg == null) return -1;

        int index = seg.getResIndex();
        V2CResItem ri = vtrThreadRes.getResItem(index);
        boolean changed = false;

        // The thumbnail is dropped from the res item before the link cache is deleted. Only a real
        // removal triggers the immediate re-layout.
        if (ri != null)
            changed = ri.deleteThumbNail(seg);

        seg.deleteLinkCache();

        int inserted = changed ? index : -1;

        if (inserted >= 0)
            imageInserted(inserted, true);

        return index;
    }

    int disableLinkInSelText() {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return -1;

        int index, min = Integer.MAX_VALUE;

        for (int i = 0; i < ltsl.length; ++i) {
            if ((index = disableLink(ltsl[i])) < 0) continue;

            if (!bPopup) imageInserted(index, false);

            if (index < min) min = index;
        }

        if ((index = (min < vtrThreadRes.getNRes() ? min : -1)) >= 0)
            imageInserted(index, true);

        return index;
    }

    void disableLink(ActionEvent ae) {
        final boolean hasShift, isGesture =
            ae instanceof V2CGestureActionEvent;

        if (isGesture) {
            hasShift = bSelTextGesture;
        } else {
            String cmd = ae.getActionCommand();

            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                hasShift = cmd.charAt(1) == 'S';
            } else {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).disableLink(ae);

                    return;
                }

                if (nMode != 0) return;

                hasShift = bSelectionActive;
            }
        }

        if (hasShift)
            disableLinkInSelText();
        else
            disableLink(getActionLinkTextSegment(isGesture));
    }

    /**
     * Same contract as deleteLinkCache(seg), but the link is disabled instead of having its cache
     * cleared.
     */
    int disableLink(V2CLinkTextSegment seg) {
        if (seg == null) return -1;

        int index = seg.getResIndex();
        V2CResItem ri = vtrThreadRes.getResItem(index);
        boolean changed = false;

        if (ri != null)
            changed = ri.deleteThumbNail(seg);

        seg.disableLink();

        int inserted = changed ? index : -1;

        if (inserted >= 0)
            imageInserted(inserted, true);

        return index;
    }

    private int addToNGFileSelText(boolean setNGFile) {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return -1;


        int index, min = Integer.MAX_VALUE;
        String comment = null;
        {
            int n = 0;

            // Keeps only links that can become NG files and are not already listed. They are
            // compacted in place to the front of the returned array.
            for (int i = 0; i < ltsl.length; ++i) {
                V2CLinkTextSegment seg = ltsl[i];
                V2CLink v2cLink = seg.getLinkForNGFile();

                if (v2cLink == null ||
                    v2cLink.isNGFile() ||
                    !v2cLink.hasImageInfo() ||
                    V2CNGFileItem.contains(v2cLink)) continue;

                ltsl[n++] = seg;
            }

            if (n == 0) return -1;

            // Setting an NG file uses an empty comment. Otherwise one comment is asked once for
            // the whole batch, and cancelling it (null) aborts with -1 before anything changes.
            if (setNGFile)
                comment = "";
            else
                if ((comment = V2CNGFileItem.getInputComment()) == null)
                    return -1;
            V2CLinkTextSegment[] filtered = new V2CLinkTextSegment[n];
            System.arraycopy(ltsl, 0, filtered, 0, n);
            ltsl = filtered;
        }

        for (int i = 0; i < ltsl.length; ++i) {
            if ((index = addToNGFile(ltsl[i], comment, setNGFile)) < 0)
                continue;

            if (!bPopup) imageInserted(index, false);

            if (index < min) min = index;
        }

        if ((index = (min < vtrThreadRes.getNRes() ? min : -1)) >= 0)
            imageInserted(index, true);

        return index;
    }

    int addToNGFile(ActionEvent ae, boolean setNGFile) {
        final boolean hasShift, isGesture =
            ae instanceof V2CGestureActionEvent;

        if (isGesture) {
            hasShift = bSelTextGesture;
        } else {
            String cmd = ae.getActionCommand();

            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                hasShift = cmd.charAt(1) == 'S';
            } else {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    return ((V2CAbstractThreadPanel) vppChild).
                        addToNGFile(ae, setNGFile);
                }

                if (nMode != 0) return -1;

                hasShift = bSelectionActive;
            }
        }

        if (hasShift)
            return addToNGFileSelText(setNGFile);
        else
            return addToNGFile(getActionLinkTextSegment(isGesture), null,
                setNGFile);
    }

    int addToNGFile(V2CLinkTextSegment seg, String comment, boolean setNGFile) {
        if (seg == null) return -1;

        V2CLink v2cLink = seg.getLinkForNGFile();

        if (v2cLink == null || v2cLink.isNGFile() || !v2cLink.hasImageInfo())
            return -1;

        if (V2CNGFileItem.contains(v2cLink)) return -1;

        // The comment is resolved only after every rejection check, so the prompt never appears
        // for a link that will be skipped.
        if (comment == null) {
            if (setNGFile)
                comment = "";
            else
                if ((comment = V2CNGFileItem.getInputComment()) == null)
                    return -1;
        }

        int index = seg.getResIndex();
        V2CResItem ri = vtrThreadRes.getResItem(index);
        boolean changed = false;

        if (ri != null)
            changed = ri.deleteThumbNail(seg);

        seg.addToNGFile(comment);

        int inserted = changed ? index : -1;

        if (inserted >= 0)
            imageInserted(inserted, true);

        return index;
    }

    void setNGFile() {
        V2CLinkTextSegment seg = getLinkTextSegmentOfPopup();

        if (seg == null) return;

        V2CNGFileItem.setNGFile(seg.getLink(false));
    }

    void addToNGFilesTxt(boolean result) {
        V2CJaneNGFileItem.add(getSelText(), result);
    }

    void setProtectCacheInSelText(boolean result) {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return;

        for (int i = 0; i < ltsl.length; ++i)
            setProtectCache(ltsl[i], result);

        forceRepaint();
    }

    void setProtectCache(boolean result) {
        V2CLinkTextSegment seg = getLinkTextSegmentOfPopup();
        setProtectCache(seg, result);
        forceRepaint();
    }

    private void setProtectCache(V2CLinkTextSegment seg, boolean result) {
        if (seg == null) return;

        V2CLink v2cLink = seg.getLink(false);

        if (v2cLink != null) v2cLink.setProtectCache(result);
    }

    void setMosaicInSelText(boolean result) {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return;

        for (int i = 0; i < ltsl.length; ++i)
            setMosaic(ltsl[i], result);
    }

    private void setMosaic(V2CLinkTextSegment seg, boolean result) {
        if (seg == null) return;

        V2CLink v2cLink = seg.getLink(false);

        if (v2cLink != null) v2cLink.setMosaic(result);
    }

    void toggleMosaic() {
        V2CLinkTextSegment seg = getLinkTextSegmentOfPopup();

        if (seg == null) return;

        V2CLink v2cLink = seg.getLink(false);

        if (v2cLink != null) v2cLink.toggleMosaic();
    }

    void openSelTextAsLink(String encoding) {
        if (!bSelectionActive) return;

        String selText = sSelText;

        if (selText == null || selText.length() == 0) return;

        selText = V2CMiscUtil.trim(selText);

        {
            Pattern p;
            p = Pattern.compile("^([\\w-]+)://");

            Matcher m = p.matcher(selText);

            if (m.lookingAt()) {
                String schemeName = m.group(1);

                if (schemeName.equalsIgnoreCase("ttp"))
                    selText = 'h' + selText;
                else if (schemeName.equalsIgnoreCase("tp"))
                    selText = "ht" + selText;
            } else
                selText = "http://" + selText;
        }

        byte[] blHTTP = V2CResItem.blHTTP;
        StringBuffer sb = new StringBuffer(selText);

        // Walks backwards so that deleting or inserting at i never shifts characters not yet
        // visited. Newlines are dropped. A character at or beyond blHTTP's length, or whose entry
        // is 0, is replaced by its URL-encoded form in the given encoding.
        for (int i = sb.length() - 1; 0 <= i; --i) {
            char c = sb.charAt(i);
            boolean replace = false;

            if (c == '\n')
                sb.deleteCharAt(i);
            else if (c >= blHTTP.length || blHTTP[c] == 0)
                replace = true;

            if (replace) {
                sb.deleteCharAt(i);
                sb.insert(i, V2CJPConverter.urlEncode(new String(
                            new char[] { c }), encoding));
            }
        }

        V2CMiscUtil.openLinkWithWebBrowser(sb.toString(), this);
    }

    void downloadImageFromHere(Point pt) {
        V2CResItem ri = (pt != null ? getResItemAt(pt.y) : getResItemOfPopup());

        if (ri == null) return;

        downloadImageFromHere(ri.getResIndex());
    }

    private void downloadImageFromHere(int index) {
        if (index < 0) return;

        // Collects links from this res to the end of the thread.
        downloadImage(getLinkTextSegmentInSelectedText(index, 0,
                vtrThreadRes.getNRes(), 0));
    }

    void openLinkInSelText(ActionEvent ae) {
        if (ae instanceof V2CGestureActionEvent) {
            if (!bSelTextGesture) return;
        } else {
            String cmd = ae.getActionCommand();

            // Only non-"M?" commands are forwarded to a thread-panel popup child. "M?" commands
            // and selection gestures use this panel's selection.
            if (cmd == null || cmd.length() != 2 || cmd.charAt(0) != 'M') {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).openLinkInSelText(ae);

                    return;
                }
            }
        }

        downloadImage(getLinkTextSegmentInSelectedText());
    }

    private void downloadImage(V2CLinkTextSegment[] ltsl) {
        if (ltsl == null) return;

        for (int i = 0; i < ltsl.length; ++i) {
            V2CLinkTextSegment seg = ltsl[i];

            // NG links and links that are not images are skipped.
            if (seg.isNGURL() || !seg.isImageLink()) continue;

            V2CLink.addImageLink(seg.getURLString(), true,
                new V2CThreadAndRes(vtrThreadRes, seg.getResIndex()));
        }
    }

    void openLinkOutside() {
        V2CLinkTextSegment seg = getLinkTextSegmentOfPopup();
        V2CResItem ri = null;

        if (seg != null)
            V2CMiscUtil.openLinkOutside(seg, this);
        else if ((ri = getResItemOfPopup()) != null) {
            String url = createBeProfileURLString(ri);

            if (url != null) V2CMiscUtil.openLinkOutside(url, this);
        }
    }

    void showImageProperty() {
        V2CLinkTextSegment seg = getActionLinkTextSegment(true);

        if (seg == null) return;

        V2CLink v2cLink = seg.getLink(false);

        if (v2cLink != null) v2cLink.showImageProperty();
    }

    void saveImage(ActionEvent ae, boolean result) {
        String cmd = null;

        if (ae instanceof V2CGestureActionEvent) {
            if (!bSelTextGesture) {
                V2CLink v2cLink = getActionLink(true);

                if (v2cLink != null) saveImage(v2cLink, null, result);

                return;
            }

            cmd = "S";
        } else {
            cmd = ae.getActionCommand();

            // "M-" means no batch method, so the popup link is saved. Any other "M?" passes its
            // second character on as the method.
            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                if (cmd.charAt(1) != '-')
                    cmd = cmd.substring(1);
                else
                    cmd = null;
            } else {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).saveImage(ae, result);

                    return;
                }

                if (nMode != 0) return;

                cmd = "S";
            }
        }

        saveImage(cmd, null, result);
    }

    /**
     * The method comes from a one-character cmd. 'C' uses checked res, 'S' the selected text, 'V'
     * every displayed res, and 'T' the link under the gesture. Anything else, including null, uses
     * the popup link.
     */
    void saveImage(String cmd, File outDir, boolean result) {
        char method = 0;

        if (cmd != null && cmd.length() == 1)
            method = cmd.charAt(0);

        V2CLink[] v2c0 = null;

        if (method == 'C') {
            if ((v2c0 = getLinkInCheckedRes()) == null) return;
        } else if (method == 'S') {
            if ((v2c0 = getLinkInSelectedText()) == null) return;
        } else if (method == 'V') {
            ArrayList v2cl0 = new ArrayList();

            for (int i = 0; i < nDisplayIndex; ++i) {
                int index = nlDisplayIndex[i];
                V2CResItem ri = vtrThreadRes.getResItem(index);

                // Res without links, or not marked isNotNG, contribute nothing.
                if (ri == null || ri.getNLinks() == 0 || !ri.isNotNG()) continue;

                V2CTextSegment[] segs = ri.getMessages();

                for (int j = 0, n = ri.getMessageCount(); j < n; ++j) {
                    V2CTextSegment seg = segs[j];

                    if (seg instanceof V2CLinkTextSegment)
                        v2cl0.add(((V2CLinkTextSegment) seg).getLink(false));
                }
            }

            // Nothing is saved when the displayed res hold no links.
            if (v2cl0.size() == 0) return;

            v2c0 = (V2CLink[]) v2cl0.toArray(new V2CLink[v2cl0.size()]);
        } else {
            V2CLink v2cLink = null;

            if (method == 'T') {
                V2CLinkTextSegment seg = getActionLinkTextSegment(true);

                if (seg == null) return;

                v2cLink = seg.getLink(false);
            } else
                v2cLink = getLinkOfPopup();

            if (v2cLink != null)
                saveImage(v2cLink, outDir, result);

            return;
        }

        V2CLink.saveImages(v2c0, V2CMain.v2cMain, outDir, vtiThreadItem,
            result);
    }

    private void saveImage(V2CLink v2cLink, File outDir, boolean result) {
        v2cLink.saveImage(V2CMain.v2cMain, outDir, vtiThreadItem, result);
    }

}
