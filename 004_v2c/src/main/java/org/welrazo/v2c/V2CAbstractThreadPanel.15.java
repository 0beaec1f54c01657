package org.welrazo.v2c;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel
        implements ActionListener, AdjustmentListener, KeyListener,
                   MouseWheelListener, V2CPanel, PopupMenuListener,
                   V2CImagePopupParent, V2CKeyPopupMenu {

    //---------------------------------------------------------------------

    int lineHeight;

    // 共通
    final boolean bPopup;
    final boolean bTwitter;
    V2CThreadItem vtiThreadItem;
    V2CThreadRes vtrThreadRes;

    boolean bOneLineMode;
    volatile boolean bHasContent;
    boolean bNoResDisplayed;
    boolean bShowNGRes;

    // ブックマーク・新着マーク
    int iBookMark = -1;
    int nBookMarkHeight;
    int nNewMarkHeight;
    volatile int nLastNResLocal;

    private boolean bInlineImageChanged;

    int nCalcTime;

    //---------------------------------------------------------------------

    // 幅の計算パラメータ
    V2CThreadStyle vThreadStyle;
    int nDefMinWidth;
    boolean bDrawingInnerRes;
    int nScale;

    // 高さ
    int nHeaderExHeight;
    int nHeaderHeight;
    int nTopBarHeight, nTopBarHeight0;
    int nTopBarMarginOffset;
    int nBottomBarHeight, nBottomBarHeight0;
    int nBottomBarMarginOffset;
    int nContentHeight, nContentHeight0;

    // 幅
    int nMaxLineLength;

    // 表示レスインデックス
    volatile int[] nlDisplayIndex;
    // 表示レスインデックスと対応するレスの高さ
    volatile int[] nlNLines;
    int[] nlWidths;
    // 上記と該当する表示レスのレイアウト(index: レイアウト項目, value: 高さ)
    int[][] nllLayoutInfo;
    int[][] nllInnerLayoutInfo;
    int[] ilHeaderExLayoutInfo;
    int[] ilHeaderLayoutInfo;
    int[] ilBookMarkLayoutInfo;
    int[] ilNewMarkLayoutInfo;
    int[] ilPreviewMarkLayoutInfo;
    int[] ilSeparatorLayoutInfo;
    int[] ilFooterLayoutInfo;
    int[] ilTopBarLayoutInfo;
    int[] ilBottomBarLayoutInfo;

    // 表示レス数
    int nDisplayIndex;
    volatile int nMaxCalculatedRes;

    // このスレッドのレスを全て表示する
    boolean bDisplayAll;

    // レイアウト用フラグ群
    boolean bHasResCheckBox;
    boolean bHasResCheckBox2;
    boolean bHasThumbnail;
    boolean bHasThumbnail2;
    boolean bHasResNote;
    boolean bHasResNote2;
    int nTextAlign;
    int nTextAlign2;

    // サムネイル数(グループサムネイル用)
    int nThumbnailCount;
    int nThumbnailCount2;

    // テキストセグメントレイアウト用
    int[] ilLineLength = new int[1000];   // 各行の幅のリスト
    int[] ilLineLength2;
    int nLineLength;   // 現在の行の幅
    int nLineLength2;
    V2CSSTextShadow ssTextShadow;
    V2CSSTextShadow ssTextShadow2;

    // セパレータテキスト
    String sSeparatorText;

    // ID背景色
    V2CIDHighlightItem vCurrentIDHighlightItem;
    V2CIDHighlightItem vCurrentIDHighlightItem2;
    V2CIDHighlightItem vCurrentAuxHighlightItem;
    V2CIDHighlightItem vCurrentAuxHighlightItem2;
    
    // グループレイアウト用
    ArrayList alThumbnailSegments = new ArrayList();
    ArrayList alThumbnailSegments2;

    // div境界
    int nDivRightEdge;
    int nBoxRightEdge;

    //---------------------------------------------------------------------

    static boolean bDrawNewMark;
    static boolean bGroupThumbnail;
    static boolean bNoThumbnailInInnerRes;
    static int nMaxConsNL;

    //---------------------------------------------------------------------

    private Dimension
    calcSize0(Graphics2D g, int x, int w, int nComplete) {
        if(g == null)
            return null;

        // Drawing parameters are set on first use; if the line height is still zero, no layout is
        // possible.
        if(lineHeight == 0)
            setDrawingParameters(g);

        if(lineHeight == 0)
            return null;

        V2CThreadStyle.setTextAAHint(g);
        int i;
        final boolean bThread = !bPopup;
        final boolean bLocal = vtiThreadItem.isLocalThread();
        int nMaxEdge = 0;
        V2CResItem ri;

        final V2CResRect vrrRoot = vThreadStyle.getRootRect(bPopup);

        // 左右のマージン・パディング合計
        final int nLeftMain = vrrRoot.nMarginLeft + vrrRoot.nPadLeft;
        final int nRightMain = vrrRoot.nPadRight + vrrRoot.nMarginRight;
        final int nRLMain = nLeftMain + nRightMain;

        // 枠幅チェック
        if(w < nRLMain + 10)
            return null;

        final int nLeft0 = x;
        x = x + nLeftMain;

        nMaxLineLength = 0;

        int y = 0;
        int y2;

        V2CResStyle vrs = vThreadStyle.getTopBarStyle(bPopup);
        if(vrs != null) {
            nBoxRightEdge = 0;
            // Bars are measured with the full width from nLeft0, before w is narrowed below, so
            // they span the root margins too.
            y = nTopBarHeight0 = calcRectSize(g, vrs, 0, nLeft0, w, 7);
            // A hover bar takes no room in the flow, but nTopBarHeight0 keeps its measured height.
            nTopBarHeight = vrs.isHover() ? 0 : y;
            if(nMaxEdge < nBoxRightEdge) {
                nMaxEdge = nBoxRightEdge;
            }
            // Clamped at zero, so a negative offset cannot pull the header above the top, e.g.
            // height 20 with offset -30 gives 0.
            nTopBarMarginOffset = Math.max(y + vrrRoot.nTBMOfst, 0);
        }
        else
            y = nTopBarMarginOffset = nTopBarHeight0 = nTopBarHeight = 0;

        vrs = vThreadStyle.getBottomBarStyle(bPopup);
        if(vrs != null) {
            nBoxRightEdge = 0;
            y2 = nBottomBarHeight0 =
                    calcRectSize(g, vrs, 0, nLeft0, w, 8);
            nBottomBarHeight = vrs.isHover() ? 0 : y2;
            if(nMaxEdge < nBoxRightEdge) {
                nMaxEdge = nBoxRightEdge;
            }
            nBottomBarMarginOffset = Math.max(y2 + vrrRoot.nBBMOfst, 0);
        }
        else
            y2 = nBottomBarMarginOffset = nBottomBarHeight0
                            = nBottomBarHeight = 0;

        // From here on w is the content width inside the root margins and padding.
        w -= nLeftMain + nRightMain;

        // スケーリング用
        final boolean bScale = nScale != 0;
        final AffineTransform afSave = transformScale(g);

        y = vrrRoot.nMarginTop + vrrRoot.nPadTop + nTopBarMarginOffset;

        if(shouldDrawTitle()) {
            y2 = y;
            nBoxRightEdge = 0;
            y = calcRectSize(g, vThreadStyle.getHeaderExStyle(bPopup), y,
                                        x, w, 0);
            nHeaderExHeight = y - y2;
            if(nMaxEdge < nBoxRightEdge) {
                nMaxEdge = nBoxRightEdge;
            }
        }

        y2 = y;
        nBoxRightEdge = 0;
        y = calcRectSize(g, vThreadStyle.getHeaderStyle(bPopup), y, x, w, 1);
        nHeaderHeight = y - y2;
        if(nMaxEdge < nBoxRightEdge) {
            nMaxEdge = nBoxRightEdge;
        }

        // These are read once into locals so the whole loop works on one set of arrays even if the
        // volatile fields are replaced meanwhile.
        final int nDplIdx = nDisplayIndex;
        final int[] ilDplIdx = nlDisplayIndex;
        final int[] ilNLines = nlNLines;
        final int[] ilWidths = nlWidths;

        final boolean bRefcount = V2CThreadStyle.getShowRefCount();
        final boolean bIdNum = V2CThreadStyle.getShowIDNum();
        final int nNewMarkPos = vtrThreadRes.getNewMarkPos();
        nLastNResLocal = nNewMarkPos;

        for(y2 = y, i = 0; i < nDplIdx; i++) {
            if(Thread.interrupted()) {
                return null;
            }
            final int iRes = ilDplIdx[i];
            // Popups key the caches by display position, thread views by res index.
            final int idx = bPopup ? i : iRes;
            ri = vtrThreadRes.getResItem(iRes);
            int n;
            // A res is re-measured when it lies at or past nComplete, when in thread view its
            // reference count or ID count changed, or when its cached height is negative. The
            // cache read into n comes last in the condition, so the else branch always has it.
            if(iRes >= nComplete
                    || !bPopup
                    && ri != null
                    && ((bRefcount && ri.isRefCountUpdated()) || (bIdNum && ri.isIDNumUpdated()))
                    || (n = ilNLines[idx]) < 0) {
                if(!bPopup && ri != null) {
                    if(bRefcount) {
                        // Marking the counts as seen lets the next pass reuse the cache instead of
                        // re-measuring again.
                        ri.updateLastRefCount();
                    }
                    if(bIdNum) {
                        ri.updateLastIDNum();
                    }
                }
                if(bShowNGRes
                        ? ri == null
                        : V2CNGWordMatrix.isTransparent(ri, bPopup)) {
                    // Hidden res are cached as zero height and width, so later passes take the
                    // cached branch and add nothing.
                    ilNLines[idx] = 0;
                    ilWidths[idx] = 0;
                    continue;
                }
                nBoxRightEdge = 0;
                n = y2;
                if(bThread && bLocal) {
                    String sTitle = ((V2CBBSThreadRes) vtrThreadRes).getSeparatorText(iRes);
                    if(sTitle != null) {
                        sSeparatorText = sTitle;
                        n = calcRectSize(g, vThreadStyle.getSeparatorStyle(),
                                                n, x, w, 5);
                        if(nMaxEdge < nBoxRightEdge) {
                            nMaxEdge = nBoxRightEdge;
                        }
                        nBoxRightEdge = 0;
                    }
                }
                n = calcSize(g, idx, ri, n, x, w, iRes >= nNewMarkPos);
                ilWidths[idx] = nBoxRightEdge;
                // The cached height spans from the res top, so it includes any separator drawn
                // above the res.
                ilNLines[idx] = n - y2;
                if(nMaxEdge < nBoxRightEdge) {
                    nMaxEdge = nBoxRightEdge;
                }
                y2 = n;
            }
            else {
                y2 += n;
                if(nMaxEdge < ilWidths[idx]) {
                    nMaxEdge = ilWidths[idx];
                }
            }
        }

        bNoResDisplayed = (y2 == y);
        nBoxRightEdge = 0;
        y = calcRectSize(g, vThreadStyle.getFooterStyle(bPopup), y2, x, w, 6);
        if(nMaxEdge < nBoxRightEdge) {
            nMaxEdge = nBoxRightEdge;
        }
        y += nBottomBarMarginOffset;

        // 新着マーカー/ブックマーク追加
        nContentHeight0 = y;
        if(bPopup) {
            if(bNoResDisplayed) {
                nContentHeight0 += lineHeight;
                // An empty popup still gets one line of height and the default minimum width.
                nMaxEdge = nDefMinWidth - nRightMain;
            }
            nContentHeight = nContentHeight0;
        }
        else {
            if(bDrawNewMark && vtrThreadRes.getNumResAfterNewMark() > 0) {
                y2 = y;
                nBoxRightEdge = 0;
                y = calcRectSize(g, vThreadStyle.getNewMarkStyle(), y, x, w, 3);
                nNewMarkHeight = y - y2;
                nContentHeight0 += nNewMarkHeight;
                nContentHeight += nNewMarkHeight;
                if(nMaxEdge < nBoxRightEdge) {
                    nMaxEdge = nBoxRightEdge;
                }
            }
            else {
                nNewMarkHeight = 0;
            }
            if(iBookMark >= 0 && iBookMark < vtrThreadRes.getNRes()) {
                y2 = y;
                nBoxRightEdge = 0;
                final int n = calcRectSize(g, vThreadStyle.getBookMarkStyle(), y, x, w, 2);
                nBookMarkHeight = n - y2;
                nContentHeight0 += nBookMarkHeight;
                nContentHeight += nBookMarkHeight;
                if(nMaxEdge < nBoxRightEdge) {
                    nMaxEdge = nBoxRightEdge;
                }
            }
            else {
                nBookMarkHeight = 0;
            }
        }

        // スケーリング用
        if(bScale) {
            g.setTransform(afSave);
        }

        // Taken before the bottom padding is added, so padding alone never counts as content.
        bHasContent = nContentHeight0 > 0;
        if(bDisplayAll) {
            nMaxCalculatedRes = nDplIdx;
        }

        nMaxLineLength += nLeftMain + nRightMain;
        // The width is measured from nLeft0, e.g. nLeft0 10, right edge 400 and right margin 8
        // give 398.
        nBoxRightEdge = nMaxEdge + nRightMain - nLeft0;

        nContentHeight0 += vrrRoot.nPadBottom + vrrRoot.nMarginBottom;
        nContentHeight += vrrRoot.nPadBottom + vrrRoot.nMarginBottom;

        return new Dimension(nBoxRightEdge, nContentHeight0);
    }

    //---------------------------------------------------------------------

    int
    calcRectSize(Graphics2D g, V2CResStyle vrs, int y0, int x, int w, int i) {
        if(vrs == null)
            return y0;

        vrs.calcAscent();
        final V2CResRect root = vrs.getRoot();
        final boolean bAuto = root.bMarginLeftAuto || root.bMarginRightAuto;
        int nWidths[] = getRectWidths(vrs, w);
        // Auto margins start from zero so calcWidths can share out the free width.
        if(bAuto) {
            if(root.bMarginLeftAuto) {
                root.nMarginLeft = 0;
            }
            if(root.bMarginRightAuto) {
                root.nMarginRight = 0;
            }
            root.calcWidths(w, nWidths);
        }
        final int ilInfo[] = new int[nWidths.length];
        // The kind selects which layout array keeps the result: 0 header extra, 1 header, 2
        // bookmark, 3 new mark, 4 preview mark, 5 separator, 6 footer, 7 top bar, 8 bottom bar.
        switch(i) {
        case 0:
            ilHeaderExLayoutInfo = ilInfo;
            break;
        case 1:
            ilHeaderLayoutInfo = ilInfo;
            break;
        case 2:
            ilBookMarkLayoutInfo = ilInfo;
            break;
        case 3:
            ilNewMarkLayoutInfo = ilInfo;
            break;
        case 4:
            ilPreviewMarkLayoutInfo = ilInfo;
            break;
        case 5:
            ilSeparatorLayoutInfo = ilInfo;
            break;
        case 6:
            ilFooterLayoutInfo = ilInfo;
            break;
        case 7:
            ilTopBarLayoutInfo = ilInfo;
            break;
        case 8:
            ilBottomBarLayoutInfo = ilInfo;
            break;
        }

        int n = calcRectSize(g, -1, null, vrs.getRoot(), y0, x, w, nWidths, ilInfo, false, false);
        vrs.calcMinHeightFill(ilInfo);
        if(bAuto) {
            // The auto-margin slot then holds the right edge, fixed at x plus the root width when
            // that width is limited.
            nWidths[vrs.getAutoMarginIndex()] = root.isWidthLimited()
                        ? (x + nWidths[0]) : nBoxRightEdge;
        }
        return n;
    }

    //---------------------------------------------------------------------

    void preInnerRes() {
        ArrayList al;
        if(bGroupThumbnail) {
            al = alThumbnailSegments2;
            if(al == null) {
                al = new ArrayList();
            }
            alThumbnailSegments2 = alThumbnailSegments;
            alThumbnailSegments = al;
        }

        bHasResCheckBox2 = bHasResCheckBox;
        bHasThumbnail2 = bHasThumbnail;
        bHasResNote2 = bHasResNote;
        nTextAlign2 = nTextAlign;

        int[] il = ilLineLength2;
        if(il == null) {
            il = new int[1000];
        }

        // The line-length buffers are swapped, not copied, so the outer res keeps its lines and no
        // new array is needed per call.
        ilLineLength2 = ilLineLength;
        ilLineLength = il;

        nLineLength2 = nLineLength;
        nThumbnailCount2 = nThumbnailCount;
        ssTextShadow2 = ssTextShadow;

        vCurrentIDHighlightItem2 = vCurrentIDHighlightItem;
        vCurrentAuxHighlightItem2 = vCurrentAuxHighlightItem;
    }

    /**
     * Restores the state saved by preInnerRes and swaps the buffers back.
     */
    void postInnerRes() {
        ArrayList al;
        if(bGroupThumbnail) {
            al = alThumbnailSegments2;
            alThumbnailSegments2 = alThumbnailSegments;
            alThumbnailSegments = al;
        }

        bHasResCheckBox = bHasResCheckBox2;
        bHasThumbnail = bHasThumbnail2;
        bHasResNote = bHasResNote2;
        nTextAlign = nTextAlign2;

        int[] il = ilLineLength2;
        ilLineLength2 = ilLineLength;
        ilLineLength = il;

        nLineLength = nLineLength2;
        nThumbnailCount = nThumbnailCount2;
        ssTextShadow = ssTextShadow2;

        vCurrentIDHighlightItem = vCurrentIDHighlightItem2;
        vCurrentAuxHighlightItem = vCurrentAuxHighlightItem2;
    }

    void
    checkThumbnailCount(V2CResStyle vrs, V2CResItem ri) {
        // Without grouped thumbnails the list is left untouched.
        if(!bGroupThumbnail)
            return;

        final ArrayList al = alThumbnailSegments;
        // Cleared on every call so segments of an earlier res never carry over.
        al.clear();
        if(!vrs.isThumbnailBeforeMessage())
            return;

        final V2CTextSegment[] segs = ri.getMessages();
        final int len = ri.getMessageCount();

        for(int i = 0; i < len; i++) {
            final V2CTextSegment seg = segs[i];
            // Only visible segments of type 16 are collected.
            if(!seg.isHidden() && seg.getType() == 16) {
                al.add(seg);
            }
        }
    }

    int
    calcSize(Graphics2D g, int idx, V2CResItem ri,
                                int y0, int x, int w, boolean bAfterNewMark) {
        if(ri == null) {
            return y0;
        }
        ri.checkConsecutiveNewLines(nMaxConsNL);
        if(!bTwitter) {
            String s = ri.getIDForDupCheck2();
            vCurrentIDHighlightItem = s == null ? null
                    : vtiThreadItem.getBoardItem().getIDHighlightColorItem(s, true);
            s = ri.getAuxString();
            vCurrentAuxHighlightItem = s == null ? null
                    : vtiThreadItem.getBoardItem().getIDHighlightColorItem(s, false);
        }
        if(V2CLink.getThumbnailUsed()) {
            if(ri.checkThumbnail(nCalcTime)) {
                if(bPopup) {
                    // Popups report the displayed res index, thread views the index of the res
                    // itself.
                    imageInserted(nlDisplayIndex[idx], true);
                }
                else {
                    bInlineImageChanged = true;
                    imageInserted(ri.getResIndex(), false);
                }
            }
        }
        final V2CResStyle vrs = getResStyle(ri, bAfterNewMark);
        if(vrs == null)
            System.out.println("rs==null: " + bOneLineMode);
        checkThumbnailCount(vrs, ri);
        bHasThumbnail = vrs.hasThumbnail();
        vrs.calcAscent(ri);
        int nWidths[] = getRectWidths(vrs, w);
        final int ilInfo[] = new int[nWidths.length];
        nllLayoutInfo[idx] = ilInfo;
        int nY = calcRectSize(g, idx, ri, vrs.getRoot(), y0, x, w, nWidths, ilInfo, bAfterNewMark, false);
        vrs.calcMinHeightFill(ilInfo);
        return nY;
    }

    int
    calcInnerSize(Graphics2D g, int idx, V2CResItem ri,
                                int y0, int x, int w, boolean bAfterNewMark) {
        if(ri == null) {
            return y0;
        }
        final int n = ri.getResIndex();
        ri.checkConsecutiveNewLines(nMaxConsNL);
        if(!bTwitter) {
            String s = ri.getIDForDupCheck2();
            vCurrentIDHighlightItem = s == null ? null
                    : vtiThreadItem.getBoardItem().getIDHighlightColorItem(s, true);
            s = ri.getAuxString();
            vCurrentAuxHighlightItem = s == null ? null
                    : vtiThreadItem.getBoardItem().getIDHighlightColorItem(s, false);
        }
        final V2CResStyle vrs = getInnerResStyle(ri, bAfterNewMark);
        if(vrs == null)
            System.out.println("rs==null: " + bOneLineMode);
        checkThumbnailCount(vrs, ri);
        bHasThumbnail = vrs.hasThumbnail();
        vrs.calcAscent(ri);
        int nWidths[] = getInnerRectWidths(vrs, w);
        final int ilInfo[] = new int[nWidths.length];
        // Inner layout is stored by res index, whereas calcSize stores by idx.
        nllInnerLayoutInfo[n] = ilInfo;
        int nY = calcRectSize(g, idx, ri, vrs.getRoot(), y0, x, w, nWidths, ilInfo, bAfterNewMark, false);
        vrs.calcMinHeightFill(ilInfo);
        return nY;
    }

    //---------------------------------------------------------------------

    int
    calcRectSize(Graphics2D g, int idx, V2CResItem ri, V2CResRect vrr, int y0, int x, int w, int nWidths[], int ilInfo[], boolean bAfterNewMark, boolean bContainer) {
        // A thumbnail box takes no height unless grouped thumbnails are on, the res has some, and
        // inner res are not excluded.
        if(vrr.bThumbnail && (!bGroupThumbnail || (bDrawingInnerRes && bNoThumbnailInInnerRes) || alThumbnailSegments.size() == 0)) {
            return y0;
        }

        // Reference-count, time and retweet boxes collapse when they have nothing to show: a
        // positive bTime needs a positive time, a negative one needs a time of zero or less.
        if(vrr.bRefCount && (!V2CThreadStyle.getShowRefCount()
                        || ri == null
                        || ri.getRefCount() <= 0)
                || vrr.bTime != 0
                        && (vrr.bTime > 0 ? ri.getTime() <= 0 : ri.getTime() > 0)
                || vrr.bRTB && (ri == null || ri.getRetweetName() == null)) {
            return y0;
        }

        final int seqNum = vrr.getSeqNum();
        // Only the root box, sequence number 0, is narrowed to its limited width.
        if(seqNum == 0 && vrr.isWidthLimited() && w > nWidths[0]) {
            w = nWidths[0];
        }

        final int x0 = x;
        final int y00 = y0;
        int y, y00_ = y = y0 + vrr.nMarginTop + vrr.nPadTop;

        if(vrr.isRectContainer()) {
            int nL = vrr.nMarginLeft + vrr.nPadLeft;
            int nR = vrr.nMarginRight + vrr.nPadRight;
            int nWT = w - nL - nR;
            x += nL;
            final V2CResRect[] ilChildren = vrr.getResRects();
            int nEdge = 0;

            if(vrr.isVertical()) {
                for(int i = 0; i < ilChildren.length; i++) {
                    final V2CResRect rect = ilChildren[i];
                    final int nw = nWidths[rect.getSeqNum()];
                    y = calcRectSize(g, idx, ri, rect, y, x, nw, nWidths,
                                                ilInfo, bAfterNewMark, true);
                    if(nEdge < nDivRightEdge) {
                        nEdge = nDivRightEdge;
                    }
                }
            }
            else {
                // Side-by-side children each start at the same top; the tallest one sets the
                // height.
                int A = y;
                for(int i = 0; i < ilChildren.length; i++) {
                    final V2CResRect rect = ilChildren[i];
                    final int nw = nWidths[rect.getSeqNum()];
                    int B = calcRectSize(g, idx, ri, rect, y, x, nw, nWidths,
                                                ilInfo, bAfterNewMark, true);
                    if(B > A) {
                        A = B;
                    }
                    x += nw;
                }
                y = A;
                // In a row the right edge is that of the last child.
                nEdge = nDivRightEdge;
            }
            nEdge += nR;
            if(nEdge > nBoxRightEdge) {
                nBoxRightEdge = nEdge;
            }
            nDivRightEdge = nEdge;
        }
        else {
            int B = vrr.nMarginRight + vrr.nPadRight;
            int x2 = x + w - B;
            x += vrr.nMarginLeft + vrr.nPadLeft;
            // The running line length is reset to this box's left edge so the element's own end is
            // measured, then the larger of the two is kept.
            int A = nMaxLineLength;
            nMaxLineLength = x;
            nThumbnailCount = alThumbnailSegments.size();
            y = calcElementSize(g, ri != null ? ri.getResIndex() : idx, ri, vrr, y, x, x2, bAfterNewMark);
            nDivRightEdge = nMaxLineLength + B;
            // Inside a container the container updates the box edge itself.
            if(!bContainer) {
                nBoxRightEdge = nDivRightEdge;
            }
            if(nMaxLineLength < A) {
                nMaxLineLength = A;
            }
        }

        // A width-limited popup root is at least its minimum full width.
        if(bPopup && seqNum == 0 && vrr.isWidthLimited()
                && x0 + vrr.getMinFullWidth() > nBoxRightEdge) {
            nBoxRightEdge = x0 + vrr.getMinFullWidth();
        }

        // Content height is raised to nMinHeight, e.g. 12 becomes 20 when the minimum is 20,
        // before bottom padding and margin are added.
        if((y -= y00_) < vrr.nMinHeight) {
            y = vrr.nMinHeight;
        }
        y += y00_ + vrr.nPadBottom + vrr.nMarginBottom;
        // The stored height covers both margins and paddings of the box.
        ilInfo[seqNum] = y - y00;

        return y;
    }

}
