package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

/**
 * スレッドパネル/ポップアップパネルの共通部分
 */
public abstract class V2CAbstractThreadPanel extends JPanel implements
    ActionListener,
    AdjustmentListener,
    KeyListener,
    MouseWheelListener,
    V2CPanel,
    PopupMenuListener,
    V2CImagePopupParent,
    V2CKeyPopupMenu
{
    /** 参照レスのスタイルに現在のレススタイルを使うかどうか */
    static boolean bUseCurrentStyleForInnerRes;
    
    /** 画像を使った背景を表示するかどうか */
    static boolean bDrawBorderImage;

    final boolean bPopup;

    V2CThreadRes vtrThreadRes;
    boolean bShowNGRes;
    V2CThreadStyle vThreadStyle;

    V2CResStyle vDefResStyle;

    V2CResStyle vLastResStyle;        
    int[]         ilDefRectWidths;
    int[]         ilLastRectWidths;
    HashMap       hmRectWidths;
    
    V2CResStyle vLastInnerResStyle;   
    int[]         ilLastInnerRectWidths;
    HashMap       hmInnerRectWidths;
    
    /**
     * 指定レンダリングコンテキストにbdImgSrcを使ってスレッド背景描画処理を行う。
     * 
     * @param g 描画先レンダリングコンテキスト
     * @param rect ブロック矩形領域
     * @param left ブロック塗りつぶし左端
     * @param right ブロック塗りつぶし右端
     * @param w ブロック塗りつぶし幅
     * @param top ブロック塗りつぶし上端
     * @param bottom ブロック塗りつぶし下端
     * @param h ブロック塗りつぶし高さ
     */
    private void drawBDImg(Graphics2D g, V2CResRect rect,
        int left, int right, int w, int top, int bottom, int h)
    {
        if (!bDrawBorderImage) return;

        BufferedImage[] bdImgSrc = rect.bilBDImgSrc;

        if (bdImgSrc == null) return;

        BufferedImage bdimg = bdImgSrc[0];

        int iw = bdimg.getWidth();
        int ih = bdimg.getHeight();

        // Slice widths in the order top, left, bottom, right, as used for y1, x1, y2, x2 below.
        int[] slice = rect.nlBDImgSlc; // スライス位置

        int bdiS = slice[0];
        int bdiW = slice[1];
        int bdiE = slice[2];
        int bdiN = slice[3];

        // Size of the middle part of the source left after cutting off the slices. It can be zero
        // or negative, so it is checked before being used as a tile size or divisor.
        int ciw = iw - bdiW - bdiN;
        int cih = ih - bdiS - bdiE;

        int rpt = rect.nBDImgRpt;
        // The low byte selects the horizontal mode and the next byte the vertical one. 0 stretches
        // the middle and edges, 1 repeats them centred, and any other value skips the middle and
        // the edges running along that axis.
        int hrpt = rpt & 0xff;
        int vrpt = (rpt >>> 8) & 0xff;
        
        // Margins widen the clip past the fill rectangle, so the offsets below can push the image
        // out into the margin.
        int clipLeft =  left  - rect.nMarginLeft;
        int clipRight = right + rect.nMarginRight;
        int clipTop = top - rect.nMarginTop;
        int clipBottom = bottom + rect.nMarginBottom;

        // The caller's clip is restored at the end. clipArea is the margin-widened clip that each
        // tiling branch returns to after narrowing it further.
        Shape clip = g.getClip();

        g.clipRect(clipLeft, clipTop,
            clipRight - clipLeft, clipBottom - clipTop);

        Shape clipArea = g.getClip();

        int[] offsets = rect.nlBDImgOS; // 描画位置オフセット

        // Each edge moves outward by its offset before slicing.
        if (offsets != null) {
            top -= offsets[0];
            left -= offsets[1];
            bottom += offsets[2];
            right += offsets[3];
            w = right - left;
            h = bottom - top;
        }
        
        int x1 = left + bdiW;
        int x2 = right - bdiN;

        int y1 = top + bdiS;
        int y2 = bottom - bdiE;
        
        /* 背景イメージ描画位置 */
        
        if (x1 > x2) {
            // When the box is narrower than both side slices together, the inner edges collapse to
            // the midpoint, clamped to the box. Each corner then gets half the width and is
            // cropped instead of overlapping. Example: left = 0, right = 10 with 8-pixel slices
            // gives x1 = 8, x2 = 2, so both become 5.
            int mid = (x1 + x2) / 2;
            mid = mid < left ? left : mid > right ? right : mid;
            x1 = x2 = mid;
        }
        if (y1 > y2) {
            int mid = (y1 + y2) / 2;
            mid = mid < top ? top : mid > bottom ? bottom : mid;
            y1 = y2 = mid;
        }
        
        /* 四隅 */

        int ww, wh;

        // 北西
        if ((ww = x1 - left) > 0 && (wh = y1 - top) > 0)
            g .drawImage(bdimg, left, top, x1, y1, 0, 0, ww, wh, null);

        // 南西
        if ((ww = x1 - left) > 0 && (wh = bottom - y2) > 0)
            g .drawImage(bdimg, left, y2, x1, bottom, 0, ih - wh, ww, ih, null);

        // 南東
        if ((ww = right - x2) > 0 && (wh = bottom - y2) > 0)
            g .drawImage(bdimg, x2, y2, right, bottom,
                iw - ww, ih - wh, iw, ih, null);

        // 北東
        if ((ww = right - x2) > 0 && (wh = y1 - top) > 0)
            g .drawImage(bdimg, x2, top, right, y1,
                iw - ww, 0, iw, wh, null);
        
        // Origin of the tile centred in the middle area, so repeated tiles sit symmetrically about
        // the centre. Example: x1 = 10, x2 = 110, ciw = 30 gives tx = 45, a tile from 45 to 75
        // around 60.
        int tx = (x1 + x2 - ciw) / 2;
        int ty = (y1 + y2 - cih) / 2;

        int zw = x2 - x1;
        int zh = y2 - y1;

        Rectangle realRect = new Rectangle();
        Rectangle fillRect = new Rectangle();

        // The middle is drawn only if filling is on, the inner area is non-empty and the slices
        // leave a centre in the source. This also keeps ciw and cih positive for the divisions
        // below.
        if (rect.bBDImgFill &&
            zw > 0 && zh > 0 && bdiW + bdiN < iw && bdiS + bdiE < ih) {

            if (hrpt == 0) {
                if (vrpt == 0) {
                    g .drawImage(bdimg,
                        x1, y1, x2, y2,
                        bdiW, bdiS, bdiW + ciw, bdiS + cih, null);
                } else if (vrpt == 1) {
                    
                    // If the area is no taller than one tile, a centred band of the source is
                    // cropped instead of tiling. Example: cih = 40 and an area height of 20 give
                    // off = bdiS + 10.
                    if (y2 - y1 <= cih) {
                        int off = (cih - y2 + y1) / 2 + bdiS;
                        
                        g .drawImage(bdimg,
                            x1, y1, x2, y2,
                            bdiW, off, bdiW + ciw, off + y2 - y1, null);
                    } else {
                        g .clipRect(x1, y1, x2 - x1, y2 - y1);
                        // Tiles are laid out symmetrically around the centred tile at ty, so nt is
                        // the count needed on each side to reach y1, that is ceil((ty - y1) /
                        // cih). Example: y1 = 0, y2 = 100, cih = 30 gives ty = 35, nt = 2 and
                        // tiles at -25, 5, 35, 65, 95; the clip trims the overhang.
                        int nt = (ty - y1 - 1) / cih + 1;
                    
                        for (int i = -nt; i <= nt; i++) {
                            int py = ty + i * cih;
                            g .drawImage(bdimg,
                                x1, py, x2, py + cih,
                                bdiW, bdiS, bdiW + ciw, bdiS + cih, null);
                        }
                        g .setClip(clipArea);
                    }
                }
            } else if (hrpt == 1) {
                if (vrpt == 0) {
                    if (x2 - x1 <= ciw) {
                        int off = (ciw - x2 + x1) / 2 + bdiW;
                        
                        g .drawImage(bdimg,
                            x1, y1, x2, y2,
                            off, bdiS, off + x2 - x1, bdiS + cih, null);
                    } else {
                        g .clipRect(x1, y1, x2 - x1, y2 - y1);
                        int nt = (tx - x1 - 1) / ciw + 1;
                    
                        for (int i = -nt; i <= nt; i++) {
                            int px = tx + i * ciw;
                            g .drawImage(bdimg,
                                px, y1, px + ciw, y2,
                                bdiW, bdiS, bdiW + ciw, bdiS + cih, null);
                        }
                        g .setClip(clipArea);
                    }
                } else if (vrpt == 1) {
                    if (x2 - x1 <= ciw && y2 - y1 <= cih) {
                        int offx = (ciw - x2 + x1) / 2 + bdiW;
                        int offy = (cih - y2 + y1) / 2 + bdiS;
                        
                        g .drawImage(bdimg,
                            x1, y1, x2, y2,
                            offx, offy, offx + x2 - x1, offy + y2 - y1, null);
                    } else if (ciw * cih <= 100 * 100){
                        // The source array doubles as a cache. Slot 0 is the full image, 1 and 3
                        // hold the top and bottom edge tiles, 2 and 4 the left and right ones, and
                        // 5 the middle. Slots are filled lazily and never reset here, so they
                        // match only the current slot 0 and slices.
                        BufferedImage ti = bdImgSrc[5];

                        if (ti == null) {
                            ti = V2CSwingUtil.clipImage(bdimg,
                                bdiW, bdiS, bdiW + ciw, bdiS + cih);

                            bdImgSrc[5] = ti;
                        }
                        realRect.setBounds(tx, ty, ciw, cih);
                        g.setPaint(new TexturePaint(ti, realRect));
                        fillRect.setBounds(x1, y1, x2 - x1, y2 - y1);
                        g.fill(fillRect);
                    } else {
                        int nx, ny, px, py;
                        g .clipRect(x1, y1, x2 - x1, y2 - y1);
                        nx = (tx - x1 - 1) / ciw + 1;
                        ny = (ty - y1 - 1) / cih + 1;
                        
                        for (int i = -nx; i <= nx; i++) {
                            px = tx + i * ciw;

                            for (int j = -ny; j <= ny; j++) {
                                py = ty + j * cih;
                                
                                g .drawImage(bdimg,
                                    px, py, px + ciw, py + cih,
                                    bdiW, bdiS, bdiW + ciw, bdiS + cih, null);
                            }
                        }
                        g .setClip(clipArea);
                    }
                }
            }
        }

        /* 行 */
        
        if (zw > 0 && ciw > 0) {
            if (hrpt == 0) {
                // Source height is y1 - top rather than bdiS, so a collapsed edge is cropped, not
                // squashed.
                if (y1 > top)
                    g .drawImage(bdimg,
                        x1, top, x2, y1,
                        bdiW, 0, bdiW + ciw, y1 - top, null);

                if (y2 < bottom)
                    g .drawImage(bdimg,
                        x1, y2, x2, bottom,
                        bdiW, ih - (bottom - y2), bdiW + ciw, ih, null);
            } else if (hrpt == 1) {
                for (int i = 0; i < 2; i++) {
                    boolean bN = i == 0;

                    int wb = bN ? bdiS : bdiE;

                    if (wb > 0) {
                        int zwb = bN ? y1 - top : bottom - y2;

                        if (zwb > 0) {
                            int py1 = bN ? top : bottom - bdiE;
                            int py2 = bN ? top : y2;
                            int pby = bN ? 0 : ih - bdiE;
                            
                            // When more than one tile fits on each side of the centred one, a
                            // TexturePaint covers the strip. Otherwise a few tiles are drawn under
                            // a clip. The bottom texture is anchored at bottom - bdiE so its rows
                            // line up with the source edge.
                            if (tx > x1 + ciw) {
                                BufferedImage ti = bdImgSrc[bN ? 1 : 3];
        
                                if (ti == null) {
                                    ti = V2CSwingUtil.clipImage(bdimg,
                                        bdiW, pby, bdiW + ciw,
                                        bN ? bdiS : ih);
        
                                    bdImgSrc[bN ? 1 : 3] = ti;
                                }
                                realRect.setBounds(tx, py1, ciw, wb);
                                g.setPaint(new TexturePaint(ti, realRect));
                                fillRect.setBounds(x1, py2, zw, zwb);
                                g.fill(fillRect);
                            } else {
                                g .clipRect(x1, py2, zw, zwb);
        
                                int py = bN ? bdiS : ih;
                                
                                // x1 >= tx means the strip is no wider than one tile, so the
                                // single centred tile, cropped by the clip, is enough.
                                if (x1 >= tx) {
                                    g .drawImage(bdimg,
                                        tx, py2, tx + ciw, py2 + zwb,
                                        bdiW, pby, bdiW + ciw, py, null);
                                } else {
                                    int n = (tx - x1 - 1) / ciw + 1;
            
                                    for (int j = -n; j <= n; j++) {
                                        int px = tx + j * ciw;
                                    
                                        g .drawImage(bdimg,
                                            px, py2, px + ciw, py2 + zwb,
                                            bdiW, pby, bdiW + ciw, py, null);
                                    }
                                }
                                g .setClip(clipArea);                                
                            }
                        }
                    }
                }
            }
        }

        /* 列 */

        if (zh > 0 && cih > 0) {
            if (vrpt == 0) {
                if (x1 > left)
                    g .drawImage(bdimg,
                        left, y1, x1, y2,
                        0, bdiS, x1 - left, bdiS + cih, null);

                if (x2 < right)
                    g .drawImage(bdimg,
                        x2, y1, right, y2,
                        iw - (right - x2), bdiS, iw, bdiS + cih, null);
            } else if (vrpt == 1) {
                for (int i = 0; i < 2; i++) {
                    boolean bW = i == 0;

                    int wb = bW ? bdiW : bdiN;

                    if (wb > 0) {
                        int zhb = bW ? x1 - left : right - x2;

                        if (zhb > 0) {
                            int px1 = bW ? left : right - bdiN;
                            int px2 = bW ? left : x2;
                            int pbx = bW ? 0 : iw - bdiN;
                            
                            if (ty > y1 + cih) {
                                BufferedImage ti = bdImgSrc[bW ? 2 : 4];
        
                                if (ti == null) {
                                    ti = V2CSwingUtil.clipImage(bdimg,
                                        pbx, bdiS, bW ? bdiW : iw,
                                        bdiS + cih);
        
                                    bdImgSrc[bW ? 2 : 4] = ti;
                                }
                                realRect.setBounds(px1, ty, wb, cih);
                                g.setPaint(new TexturePaint(ti, realRect));
                                fillRect.setBounds(px2, y1, zhb, zh);
                                g.fill(fillRect);
                            } else {
                                g .clipRect(px2, y1, zhb, zh);
        
                                int px = bW ? bdiW : iw;
                                
                                if (y1 >= ty) {
                                    g .drawImage(bdimg,
                                        px2, ty, px2 + zhb, ty + cih,
                                        pbx, bdiS, px, bdiS + cih, null);
                                } else {
                                    int n = (ty - y1 - 1) / cih + 1;
            
                                    for (int j = -n; j <= n; j++) {
                                        int py = ty + j * cih;
                                    
                                        g .drawImage(bdimg,
                                            px2, py, px2 + zhb, py + cih,
                                            pbx, bdiS, px, bdiS + cih, null);
                                    }
                                }
                                g .setClip(clipArea);                                
                            }
                        }
                    }
                }
            }
        }

        g .setPaint(null);
        g .setClip(clip);
    }


    
    void fillSpecialBG(Graphics2D g, Color bg, V2CResRect rect,
        int left, int top, int w, int h)
    {
        int maxPad = 3; // 最大パディング幅

        // Only padding beyond 3 pixels pulls the background in. A 5-pixel pad insets it by 2, and
        // pads of 3 or less fill the whole block.
        int padLeft =   Math.max(rect.nPadLeft - maxPad, 0);
        int padRight =  Math.max(rect.nPadRight - maxPad, 0);
        int padTop =    Math.max(rect.nPadTop - maxPad, 0);
        int padBottom = Math.max(rect.nPadBottom - maxPad, 0);

        int arc = 3;

        int l = left + padLeft;
        // r and b are the width and height of the filled area, not its right and bottom edges.
        int r = w - padLeft - padRight;
        int t = top + padTop;
        int b = h - padTop - padBottom;
        
        g .setColor(bg);
        
        fillRoundRect(g, l, t, r, b, arc, arc);
    }

    
    
    /**
     * 既読・NG非表示なしの既定レススタイルを取得する。
     * 
     * @return 既定レススタイル
     */
    private V2CResStyle getResStyle() {
        return getResStyle(false, false);
    }
    
    /**
     * レスオブジェクトから、レススタイルを取得する。
     * 
     * @param vri レスオブジェクト
     * @return レススタイル
     */
    V2CResStyle getResStyle(V2CResItem vri) {
        // A res counts as new when its index is at or past the thread's new-mark position.
        return getResStyle(vri, vri.getResIndex() >= vtrThreadRes.getNewMarkPos());
    }

    /**
     * レスオブジェクトから、新旧別のレススタイルを取得する
     * 
     * @param vri レスオブジェクト
     * @param bNew 新着かどうか
     * @return レススタイル
     */
    private V2CResStyle getResStyle(V2CResItem vri, boolean bNew) {
        // The NG-hidden style applies only when NG res are not shown and isNotNG() is false.
        return getResStyle(!bShowNGRes && !vri.isNotNG(), bNew);
    }

    /**
     * NG非表示有無・新着/既読別の既定レススタイルを取得する。
     * 
     * @param bNoNG NG非表示がある場合trueとする
     * @param bNew 新着かどうか
     * @return レススタイル
     */
    private V2CResStyle getResStyle(boolean bNoNG, boolean bNew) {
        return vThreadStyle.getResStyle(bNew, bNoNG, bPopup);
    }
    
    /**
     * 引数レスオブジェクトから、レススタイルを取得する。
     * 
     * @param vri レスオブジェクト
     * @param bNew 新着レスかどうか
     * @return レススタイル
     */
    private V2CResStyle getInnerResStyle(V2CResItem vri, boolean bNew) {
        // Whether a referenced res takes the current res style is decided by
        // bUseCurrentStyleForInnerRes.
        return vThreadStyle.getRefResStyle(bNew,
            !bShowNGRes && !vri.isNotNG(), bUseCurrentStyleForInnerRes);
    }
    
    /**
     * レススタイルのキャッシュ済幅を取得する。未計算ならnullを返す。
     * @param vrs 現在のレススタイル
     */
    private int[] getRectWidths(V2CResStyle vrs) {
        // Lookup only; a miss returns null instead of computing.
        return getRectWidths(vrs, -1);
    }
    
    /**
     * レススタイルのキャッシュ済幅を取得する。未計算なら計算してキャッシュする。
     * @param vrs 現在のレススタイル
     * @param ires 幅計算に渡す値。負の場合は計算せずnullを返す
     */
    private int[] getRectWidths(V2CResStyle vrs, int ires) {
        // Widths are cached at three levels: the default style in its own field, the most recently
        // used other style in a one-entry cache, and the rest in a map keyed by style.
        boolean bDefault = vrs == vDefResStyle;
        int[] rectWidths;

        if (bDefault) {
            rectWidths = ilDefRectWidths;
        } else if (vrs == vLastResStyle) {
            rectWidths = ilLastRectWidths;
        } else {
            if (hmRectWidths == null)
                hmRectWidths = new HashMap();

            rectWidths = (int[])hmRectWidths.get(vrs);
            // The one-entry cache moves to vrs even on a miss and holds null. A later call for the
            // same style with a non-negative ires therefore still reaches the calculation below.
            vLastResStyle = vrs;
            ilLastRectWidths = rectWidths;
        }

        if (rectWidths == null) {
            if (ires < 0) return null;

            rectWidths = vrs.calcWidths(ires);
            
            if (bDefault) {
                ilDefRectWidths = rectWidths;
            } else {
                ilLastRectWidths = rectWidths;
                // vrs must not be null. For any non-null vrs the map exists here, since
                // vLastResStyle is set only in the branch that creates it.
                hmRectWidths.put(vrs, rectWidths);
            }
        }

        return rectWidths;        
    }
    
    /**
     * 内部レススタイルのキャッシュ済幅を取得する。未計算なら計算してキャッシュする。
     * 
     * @param vrs_ 現在のレススタイル
     * @param ires 幅計算に渡す値。負の場合は計算せずnullを返す
     * @return レイアウト幅
     */
    private int[] getInnerRectWidths(V2CResStyle vrs_, int ires) {
        int[] rectWidths;

        if (vrs_ == vLastInnerResStyle) {
            rectWidths = ilLastInnerRectWidths;
        } else {
            if (hmInnerRectWidths == null)
                hmInnerRectWidths = new HashMap();

            rectWidths = (int[])hmInnerRectWidths.get(vrs_);
            vLastInnerResStyle = vrs_;
            ilLastInnerRectWidths = rectWidths;
        }

        if (rectWidths == null) {
            if (ires < 0) return null;

            rectWidths = vrs_.calcWidths(ires);

            ilLastInnerRectWidths = rectWidths;
            hmInnerRectWidths.put(vrs_, rectWidths);
        }

        return rectWidths;        
    }

    
    /**
     * キャッシュ済のレイアウト幅をクリアする。
     */
    void clearLayoutInfo() {
        // The last-style fields are kept but their arrays are nulled. The next lookup of that
        // style then misses and recomputes, just like a cleared map entry.
        ilDefRectWidths = null;
        ilLastRectWidths = null;
        ilLastInnerRectWidths = null;

        if (hmRectWidths != null) {
            hmRectWidths.clear();
        }

        if (hmInnerRectWidths != null) {
            hmInnerRectWidths.clear();
        }
    }
}
