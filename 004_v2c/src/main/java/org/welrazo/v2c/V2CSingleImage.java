/*
 * Holds one decoded frame of an image with its canvas offset, size, GIF timing and disposal
 * settings, and draws it into a Graphics2D. A frame comes from a File, a byte array, an
 * ImageReader or a BufferedImage, with Toolkit images awaited through a MediaTracker. It can also
 * be rebuilt from an existing frame at a zoom factor, either by a fixed-point area-averaging loop
 * or by an AffineTransformOp with a Graphics fallback. extractInfo fills offset, interlace,
 * transparency, disposal and delay from GIF native metadata, and callers read these back through
 * needsBuffer, shouldClear, restoreToPrev and getDelayTime. When the block size is 4 or more, draw
 * lazily builds a shrunken cached copy and stretches it back, so setBlockSize must drop that
 * cache.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImagingOpException;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.swing.SwingUtilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 单帧图像的生成和缓存
 */
public class V2CSingleImage {
    private static final boolean bPrintNodeInfo = false;

    /**
     * GIF disposal modes assigned from metadata names in extractGIFInfo: DO_NOT_DISPOSE makes
     * needsBuffer true, RESTORE_TO_BG drives shouldClear and RESTORE_TO_PREV drives restoreToPrev.
     */
    static final int NONE = 0,                   //disposal values
    DO_NOT_DISPOSE = 1,
    RESTORE_TO_BG = 2,
    RESTORE_TO_PREV = 3;
    /**
     * Lower bound in milliseconds applied to any nonzero GIF delay after conversion.
     */
    private static final int nMinDelayTime=30;

    /**
     * Full-resolution frame; draw may replace it with an ARGB copy for large PNG-flagged frames,
     * and clear releases it.
     */
    Image iImage;
    /**
     * Cached shrunken copy for block-size rendering, built lazily by createScaledImage and
     * discarded by setBlockSize.
     */
    Image iScaledImage;

    /**
     * Frame offset inside the animation canvas, read from the GIF image descriptor or scaled from
     * a source frame.
     */
    int nX;
    int nY;
    int nWidth;
    int nHeight;

    boolean bInterlace;
    boolean bTransparent;
    /**
     * One of NONE, DO_NOT_DISPOSE, RESTORE_TO_BG or RESTORE_TO_PREV; it starts at NONE (0).
     */
    int iDisposalMethod;
    /**
     * Frame delay in milliseconds; 500 holds until GIF metadata supplies a delayTime.
     */
    int nDelayTime=500;

    /**
     * Set only for PNG sources by setScaledImageCreated and consumed once by draw.
     */
    boolean bThumbnailImageCreated;

    // 4通道样本到RGB的二次多项式系数
    private static float[] flcr = {
            -0.05930647f, -0.2515778f, -0.23557812f, -1.1090195f, 0.35699975f,
            -0.1684346f, -0.31154224f, -0.20283332f, 0.55225927f, -0.1587408f,
            -1.577459f, 0.5184523f, -0.04045399f, 1.9835776f, -0.4294166f
    };
    /**
     * Each of the three tables has 15 entries, one for every term of the product vector built in
     * the four-band fallback of the file constructor, so tables and vector must keep the same
     * length.
     */
    private static float[] flcg = {
            -0.08279894f, -0.30088562f, -0.28102827f, -1.1301343f, 0.43929404f,
            -0.26312226f, -0.39744073f, 0.1177769f, 0.718766f, -0.17132558f,
            0.53735924f, 0.5986116f, -0.043202728f, 0.77968246f, -0.5170328f
    };
    private static float[] flcb = {
            0.005186297f, 0.056275643f, -0.0054614902f, -1.0151097f, -0.018772785f,
            0.12510085f, 0.14771836f, -1.7603017f, -0.2235212f, 0.055800404f,
            0.0115760425f, -0.11844744f, -0.0007781947f, 1.8844783f, 0.07955397f
    };

    /**
     * Values below 4 draw the full image; 4 or more draw an image shrunk by this factor and
     * stretched back up.
     */
    int nBlockSize;  //for progressive build

    /**
     * 缩放
     */
    public V2CSingleImage(V2CSingleImage singleImage, double dZoomFactor, AffineTransformOp affineOp, boolean bPreScale, String sFromFormat) {
        // The local shadows the field: inside this constructor iImage is always the source frame,
        // while this.iImage is the new result.
        Image iImage = singleImage.iImage;
        // Offsets are scaled and truncated, so nX 7 at zoom 0.5 becomes 3.
        nX = (int) (dZoomFactor * singleImage.nX);
        nY = (int) (dZoomFactor * singleImage.nY);

        bInterlace = singleImage.bInterlace;
        bTransparent = singleImage.bTransparent;
        iDisposalMethod = singleImage.iDisposalMethod;
        nDelayTime = singleImage.nDelayTime;

        // This branch averages source pixels itself in fixed point and always produces a
        // TYPE_INT_ARGB BufferedImage.
        if (bPreScale) { // 用像素加权平均缩放
            // 缩放前设置标志
            singleImage.setScaledImageCreated(sFromFormat);
            int nSrcWidth = iImage.getWidth(null);
            int nSrcHeight = iImage.getHeight(null);
            // An image whose size is not yet known reports -1; returning here leaves this frame
            // with no image and zero size.
            if (nSrcWidth <= 0 || nSrcHeight <= 0) {
                return;
            }

            /*
             * Figure out the size to scale the image.
             */
            int dstw = Math.max((int) Math.round(dZoomFactor * nSrcWidth), 1);
            // Rounding with a floor of 1 keeps at least one pixel: 300 pixels at zoom 0.001 rounds
            // to 0 and becomes 1.
            int dsth = Math.max((int) Math.round(dZoomFactor * nSrcHeight), 1);
            nWidth = dstw;
            nHeight = dsth;

            // get pixels
            int[] pixels = new int[nSrcWidth * nSrcHeight];
            // Grabs the whole source as default-RGB ARGB ints in row-major order with stride
            // nSrcWidth, which the index k + j * nSrcWidth below relies on.
            PixelGrabber pgImage = new PixelGrabber(iImage, 0, 0, nSrcWidth, nSrcHeight, pixels, 0, nSrcWidth);
            try {
                pgImage.grabPixels();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An aborted or failed grab is only reported on standard output; scaling continues
            // with the array as filled.
            if ((pgImage.getStatus() & ImageObserver.ABORT) != 0) {
                System.out.println("image fetch aborted or errored");
            }

            // scale
            int af = 1, as = 8, bl = 256, mk = 255;
            // 缩小倍数大时降低定点精度，防止累加溢出
            if (dZoomFactor < 0.1) {
                // as is the count of fractional bits, bl is one whole source pixel in fixed point,
                // mk keeps the fraction and af divides the colour sums. Zoom 0.05 gives sh =
                // (int)(1 - 2*log2(0.5)) = 3, so af = 255 >>> 6 = 3, as = 6, bl = 64, mk = 63;
                // zoom 0.01 gives sh = 7, af = 15, as = 4, bl = 16.
                int sh = (int) (1 - 2 * Math.log(dZoomFactor * 10) / Math.log(2));
                // The cap leaves as at least 1: sh = 14 gives af = 255, as = 1, bl = 2, mk = 1.
                if (sh > 14) {
                    sh = 14;
                }
                af = 255 >>> (7 - (sh >>> 1));
                as = 8 - (sh - (sh >>> 1));
                bl = 256 >>> (8 - as);
                mk = bl - 1;
            }

            // i walks scaledPixels row by row and advances once per destination pixel, including
            // pixels left at zero.
            int[] scaledPixels = new int[dstw * dsth];
            for (int i = 0, dy = 0; dy < dsth; dy++) {
                // Rows sy..ey are the source rows touched by destination row dy; yb weights the
                // first row and ye the partial last row, both in units of 1/bl.
                int sy = dy * nSrcHeight / dsth;
                int ey = (dy + 1) * nSrcHeight / dsth;
                int sx, ex, a, r, g, b;
                // 落到原始网格里面的卷积比重
                int yb = bl - ((dy * nSrcHeight << as) / dsth & mk);
                int ye = ((dy + 1) * nSrcHeight << as) / dsth & mk;

                for (int dx = 0; dx < dstw; dx++) {
                    // 求每个像素的综合值是多个像素值的加权平均
                    sx = dx * nSrcWidth / dstw;
                    // Example with 3 source columns into 2 and as = 8: dx = 0 gives sx = 0, xb =
                    // 256, ex = 1, xe = 128; dx = 1 gives sx = 1, xb = 128, ex = 3, xe = 0, so
                    // each output covers 1.5 columns with total weight 384.
                    int xb = bl - ((dx * nSrcWidth << as) / dstw & mk);
                    ex = (dx + 1) * nSrcWidth / dstw;
                    int xe = ((dx + 1) * nSrcWidth << as) / dstw & mk;

                    a = r = g = b = 0;
                    int c = 0;
                    // The j < nSrcHeight test stops at the image edge when ey equals nSrcHeight.
                    for (int j = sy; (j <= ey) && (j < nSrcHeight); j++) {
                        int ci;
                        if (j == sy) {
                            ci = yb;
                        } else if (j == ey) {
                            // A zero end weight means the span ends exactly on a row boundary, so
                            // that row belongs wholly to the next destination row and is skipped.
                            if (ye == 0) continue;
                            ci = ye;
                        } else {
                            ci = bl;
                        }

                        for (int k = sx; (k <= ex) && (k < nSrcWidth); k++) {
                            int pixel = pixels[k + j * nSrcWidth];
                            int alpha = pixel >>> 24;
                            int red = (pixel >>> 16) & 0xFF;
                            int grn = (pixel >>> 8) & 0xFF;
                            int blu = pixel & 0xFF;

                            int cj;
                            if (k == sx) {
                                cj = xb;
                            } else if (k == ex) {
                                if (xe == 0) continue;
                                cj = xe;
                            } else {
                                cj = bl;
                            }

                            // Corner weights combine the row and column fractions; for a full row
                            // (ci == bl) the column weight is kept as is.
                            if (ci != bl) {
                                cj = cj * ci >>> 8;
                            }
                            // Weighting colour by alpha as well keeps transparent pixels from
                            // tinting the average.
                            int m = alpha * cj;

                            c += cj;
                            a += m;
                            // Dividing each term by af keeps the sums inside int range when many
                            // source pixels fall into one output pixel.
                            r += red * m / af;
                            g += grn * m / af;
                            b += blu * m / af;
                        }
                    }
                    // an rescales the alpha-weighted sum to match the divided colour sums, so r /
                    // an is the weighted mean channel and a / c the weighted mean alpha.
                    int an = a / af;
                    // If every covered pixel is fully transparent, or the sum is below af, the
                    // output pixel stays 0, transparent black.
                    if (an > 0) {
                        int rr = r / an & 0xFF, gg = g / an & 0xFF, bb = b / an & 0xFF;
                        scaledPixels[i] = (a / c << 24) | (rr << 16) | (gg << 8) | (bb);
                    }
                    i++;
                }
            }

            BufferedImage bufImg = new BufferedImage(dstw, dsth, BufferedImage.TYPE_INT_ARGB);
            bufImg.setRGB(0, 0, dstw, dsth, scaledPixels, 0, dstw);
            this.iImage = bufImg;

            return;
        }

        // Without pre-scaling, a BufferedImage source keeps its own colour model in the result, so
        // indexed or premultiplied data stay in that form.
        if (iImage instanceof BufferedImage) {
            BufferedImage bimage = (BufferedImage) iImage;
            ColorModel model = bimage.getColorModel();
            bimage.getType();

            int dstw = Math.max((int) Math.round(dZoomFactor * bimage.getWidth()), 1);
            int dsth = Math.max((int) Math.round(dZoomFactor * bimage.getHeight()), 1);
            nWidth = dstw;
            nHeight = dsth;

            WritableRaster r = model.createCompatibleWritableRaster(dstw, dsth);
            BufferedImage scaled = new BufferedImage(model, r, model.isAlphaPremultiplied(), null);
            this.iImage = scaled;

            boolean bScaled = false;
            if (affineOp != null) {
                // 缩放前设置标志
                singleImage.setScaledImageCreated(sFromFormat);
                try {
                    affineOp.filter(bimage, scaled);
                    bScaled = true;
                } catch (ImagingOpException ie) {
                }
            }
            // If no op was given or it threw ImagingOpException, Graphics scaling into the same
            // destination is used instead.
            if (!bScaled) {
                Graphics2D g = (Graphics2D) this.iImage.getGraphics();
                g.drawImage(iImage, 0, 0, dstw, dsth, null);
                g.dispose();
            }

        } else {
            int dstw = Math.max((int) Math.round(dZoomFactor * iImage.getWidth(null)), 1);
            int dsth = Math.max((int) Math.round(dZoomFactor * iImage.getHeight(null)), 1);
            nWidth = dstw;
            nHeight = dsth;

            // Other image kinds go into an offscreen image from the main component, since their
            // colour model is not exposed.
            this.iImage = V2CMain.v2cMain.createImage(dstw, dsth);
            Graphics2D g = (Graphics2D) this.iImage.getGraphics();
            g.drawImage(iImage, 0, 0, dstw, dsth, null);
            g.dispose();
        }
    }

    /**
     * For a File read through ImageIO, image 0 of reader is decoded directly and no wait is
     * needed; Toolkit images from a path or byte array load asynchronously and are awaited below.
     * Any other kind of in leaves iImage null and ends in IOException.
     */
    public V2CSingleImage(ImageReader reader, Object in, int blockSize, boolean isImageIO, boolean isCache)
            throws IOException {
        boolean bWaitForLoad = true;
        if (in instanceof File) {
            File f = (File) in;
            if (isImageIO) {
                BufferedImage bimage = null;
                try {
                    bimage = reader.read(0);
                } catch (IIOException e) {
                    e.getStackTrace();
                    // When decoding fails, a raw four-band raster is tried; any other outcome
                    // rethrows the original exception.
                    Raster r = reader.readRaster(0, null);
                    if (r == null || r.getNumBands() != 4) {
                        throw e;
                    }

                    int width = r.getWidth();
                    int height = r.getHeight();
                    bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

                    // data holds the four samples plus a constant 1 in slot 4, which supplies the
                    // linear and constant terms of the polynomial.
                    float[] data = new float[5];
                    float[] data2 = new float[15];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            r.getPixel(x, y, data);

                            // Normalize the samples to [0,1)
                            data[0] /= 256f;
                            data[1] /= 256f;
                            data[2] /= 256f;
                            data[3] /= 256f;
                            data[4] = 1f;

                            // Compute the second order polynomial vector
                            for (int c = 0, i = 0; c < 5; c++) {
                                float t = data[c];
                                for (int j = c; j < 5; j++) {
                                    data2[i++] = t * data[j];
                                }
                            }

                            // Compute the resulting RGB values
                            float ro = 0f, go = 0f, bo = 0f;
                            for (int c = 0; c < 15; c++) {
                                ro += data2[c] * flcr[c];
                                go += data2[c] * flcg[c];
                                bo += data2[c] * flcb[c];
                            }
                            // Results are clamped to 0..255: 1.2 becomes 306 then 255, -0.1
                            // becomes -25 then 0; every pixel is written fully opaque.
                            int rb = Math.max(0, Math.min((int)(255 * ro), 255));
                            int gb = Math.max(0, Math.min((int)(255 * go), 255));
                            int bb = Math.max(0, Math.min((int)(255 * bo), 255));
                            bimage.setRGB(x, y, 0xff000000 | (rb << 16) | (gb << 8) | bb);
                        }
                    }
                }
                iImage = bimage;
                bWaitForLoad = false;
            } else {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                // The path is loaded asynchronously, so width and height are unknown until the
                // MediaTracker wait below.
                iImage = toolkit.createImage(f.getPath());
            }
        } else if (in instanceof byte[]) {
            byte[] array = (byte[]) in;
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            iImage = toolkit.createImage(array);
        }
        if (iImage == null) {
            throw new IOException("createImage failed !");
        }

        //判断图像是否已加载成功(完全载入)
        if (bWaitForLoad) {
            // MediaTracker needs a Component, here the main application component; interruption
            // and load errors both become IOException.
            MediaTracker tracker = new MediaTracker(V2CMain.v2cMain);
            tracker.addImage(iImage, 0);
            try {
                tracker.waitForAll();
            } catch (InterruptedException e) {
                throw new IOException("image loading interrupted !");
            }
            if (tracker.isErrorAny()) {
                throw new IOException("image loading error !");
            }
        }
        nWidth = iImage.getWidth(null);
        nHeight = iImage.getHeight(null);

        // A width or height of -1 means the geometry is still unknown after loading.
        if ((nWidth < 0) || (nHeight < 0)) {
            throw new IOException("unknown image geometry !");
        }
        nBlockSize = blockSize;
    }

    public V2CSingleImage(ImageReader reader, int index, int blockSize)
            throws IOException {
        // Reads frame index from reader and wraps it; read failures propagate as IOException.
        this(reader.read(index), blockSize);
    }

    public V2CSingleImage(BufferedImage iImage, int blockSize)
            throws IOException {
        this.iImage = iImage;
        nWidth = iImage.getWidth();
        nHeight = iImage.getHeight();

        if ((nWidth < 0) || (nHeight < 0)) {
            throw new IOException("(nWidth<0)||(nHeight<0)");
        }
        nBlockSize = blockSize;
    }

    /**
     * The field is cleared before flush, and the null check makes a second call do nothing.
     */
    void clear() {
        if (iImage != null) {
            Image aim = iImage;
            iImage = null;
            aim.flush();
        }
    }

    void setBlockSize(int blockSize) {
        if (blockSize != nBlockSize) {
            nBlockSize = blockSize;
            // Clearing the cache forces createScaledImage to rebuild at the new factor on the next
            // draw.
            iScaledImage = null;   //reset-image
        }
    }

    void createScaledImage() {
        // Returns for block sizes below 4 or when a cached copy exists, so the shrink runs at most
        // once per block size.
        if (nBlockSize < 4 || iScaledImage != null)
            return;

		/*
		 * If this image is really small
		 * don't bother caching a scaled version of it.
		 */
        if (nWidth <= 1 && nHeight <= 1) {
            // A 1x1 frame serves as its own cache.
            iScaledImage = iImage;
            return;
        }

        // Integer division with a floor of 1: a 100x50 frame with block size 8 gives a 12x6 image,
        // which draw stretches back to the frame size.
        int dstw = Math.max(nWidth / nBlockSize, 1);
        int dsth = Math.max(nHeight / nBlockSize, 1);

        if (iImage instanceof BufferedImage) {
            BufferedImage bimage = (BufferedImage) iImage;
            ColorModel model = bimage.getColorModel();
            bimage.getType();

            // A BufferedImage source gets a cache with the same colour model; other kinds use an
            // offscreen image from the main component.
            WritableRaster r = model.createCompatibleWritableRaster(dstw, dsth);
            iScaledImage = new BufferedImage(model, r, model.isAlphaPremultiplied(), null);
        } else {
            iScaledImage = V2CMain.v2cMain.createImage(dstw, dsth);
        }
        Image img = this.iImage;
        Graphics g = iScaledImage.getGraphics();
        g.drawImage(img, 0, 0, dstw, dsth, null);
        g.dispose();
    }

    //-------------------------------------------------------------------------
    void computeUnion(Rectangle bounds) {
        // An empty bounds is replaced by this frame's rectangle; otherwise SwingUtilities grows
        // bounds in place, so calls over all frames give their combined area.
        if ((bounds.width > 0) && (bounds.height > 0)) {
            SwingUtilities.computeUnion(nX, nY, nWidth, nHeight, bounds);
        } else {
            bounds.setBounds(nX, nY, nWidth, nHeight);
        }
    }

    int getWidth() {
        return nWidth;
    }

    int getHeight() {
        return nHeight;
    }

    /**
     * A buffer is needed when the frame must stay for the next one or when it does not fully cover
     * a width by height canvas.
     */
    boolean needsBuffer(int width, int height) {
        return (iDisposalMethod == DO_NOT_DISPOSE)
                || isBGVisible(width, height);
    }

    Image getImage() {
        return iImage;
    }

    void setImage(Image image) {
        iImage = image;
    }

    int getDelayTime() {
        return nDelayTime;
    }

    int getDisposalMethod() {
        return iDisposalMethod;
    }

    void setDisposalMethod(int i) {
        iDisposalMethod = i;
    }

    boolean shouldClear() {
        return iDisposalMethod == RESTORE_TO_BG;
    }

    boolean isBGVisible(int width, int height) {
        // The canvas shows through if the frame has transparency, is offset from the origin, or is
        // smaller than the canvas.
        return (bTransparent || (nX > 0) || (nY > 0) || (nWidth < width) || (nHeight < height));
    }

    boolean restoreToPrev() {
        return iDisposalMethod == RESTORE_TO_PREV;
    }

    void clearRect(Graphics2D g, int xOrigin, int yOrigin,
                   double scale, Color bColor) {
        g.setColor(bColor);
        int x, y;
        int w, h;
        // Same placement rule as draw: a scale of 0 or less, or exactly 1, means unscaled;
        // otherwise values are scaled and truncated, so nX 3 at scale 1.5 gives x 4 past the
        // origin.
        if ((scale > 0.0) && (scale != 1.0)) {
            x = xOrigin + (int) (scale * nX);
            y = yOrigin + (int) (scale * nY);
            w = (int) (scale * nWidth);
            h = (int) (scale * nHeight);
        } else {
            x = xOrigin + nX;
            y = yOrigin + nY;
            w = nWidth;
            h = nHeight;
        }
        g.fillRect(x, y, w, h);
    }


    // 仅PNG格式设置标志
    void setScaledImageCreated(String sFormat) {
        // A null or non-PNG format leaves the flag false.
        bThumbnailImageCreated = false;
        if (sFormat != null) {
            if (sFormat.equalsIgnoreCase("PNG")) {
                bThumbnailImageCreated = true;
            } else {
                bThumbnailImageCreated = false;
            }
        }
    }

    void draw(Graphics2D g, int xOrigin, int yOrigin, double scale) {
        int x, y;
        int w, h;
        // One-time step: a flagged frame of more than 500,000 pixels, such as 1000x600, is copied
        // into a TYPE_INT_ARGB buffer that replaces iImage; the flag is cleared first so this runs
        // once.
        if (bThumbnailImageCreated) {
            bThumbnailImageCreated = false;
            int nSourcePixels = nWidth * nHeight;
            if (nSourcePixels > 500 * 1000) { // 大图先复制为ARGB缓冲图像
                BufferedImage bufImg = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gg = (Graphics2D) bufImg.getGraphics();
                gg.drawImage(iImage, 0, 0, nWidth, nHeight, null);
                gg.dispose();
                this.iImage = bufImg;
            }
        }

        if ((scale > 0.0) && (scale != 1.0)) {
            x = xOrigin + (int) (scale * nX);
            y = yOrigin + (int) (scale * nY);
            w = (int) (scale * nWidth);
            h = (int) (scale * nHeight);
            // With block size 4 or more the shrunken cache is drawn stretched to the target size
            // instead of the full image.
            if (nBlockSize >= 4) {
                createScaledImage();
                g.drawImage(iScaledImage, x, y, w, h, null);
            } else {
                g.drawImage(iImage, x, y, w, h, null);
            }
        } else {
            x = xOrigin + nX;
            y = yOrigin + nY;
            if (nBlockSize >= 4) {
                createScaledImage();
                g.drawImage(iScaledImage, x, y, nWidth, nHeight, null);
            } else {
                // The full image is drawn unscaled at its natural size.
                g.drawImage(iImage, x, y, null);
            }
        }
    }

    void extractInfo(ImageReader ir, int index) {
        IIOMetadata metadata = null;
        try {
            // A read error is printed and the frame keeps its current settings.
            metadata = ir.getImageMetadata(index);
        } catch (IOException e) {
            // error occur
            System.out.println(e.getMessage());
        }
        if (null == metadata) {
            return;
        }

        String formatName = metadata.getNativeMetadataFormatName();
        if (formatName == null || formatName.length() == 0) {
            return;
        }

        Node root = metadata.getAsTree(formatName);

        // GIF image metadata uses a native format name such as javax_imageio_gif_image_1.0, where
        // "_gif_" appears after position 0; other formats are left alone.
        boolean bGIF = (formatName.indexOf("_gif_") > 0);
        if (bGIF) {
            extractGIFInfo(root);
        }
    }

    void extractGIFInfo(Node root) {
        // Only top-level children are visited: the ImageDescriptor gives offset and interlace, the
        // GraphicControlExtension gives disposal, transparency and delay.
        NodeList children = root.getChildNodes();
        if (children == null)
            return;

        int len = children.getLength();
        for (int i = 0; i < len; i++) {
            Node child = children.item(i);
            String childName = child.getNodeName();
            if (childName == null)
                continue;

            NamedNodeMap attributes = child.getAttributes();
            if (childName.equals("ImageDescriptor")) {
                Node node  = attributes.getNamedItem("imageLeftPosition");
                if (node != null) {
                    try {
                        // An unparsable position keeps the previous offset.
                        nX = Integer.parseInt(node.getNodeValue());
                    } catch (NumberFormatException e) {
                    }
                }
                node = attributes.getNamedItem("imageTopPosition");
                if (node != null) {
                    try {
                        nY = Integer.parseInt(node.getNodeValue());
                    } catch (NumberFormatException e) {
                    }
                }
                node = attributes.getNamedItem("interlaceFlag");
                if (node != null) {
                    String s = node.getNodeValue();
                    // These flags are only ever set to true here, never reset.
                    if ((s != null) && (s.equalsIgnoreCase("TRUE"))) {
                        bInterlace = true;
                    }
                }
            } else if (childName.equals("GraphicControlExtension")) {
                Node node = attributes.getNamedItem("disposalMethod");
                if (node != null) {
                    String s = node.getNodeValue();
                    if (s != null) {
                        // An unrecognised disposal name leaves iDisposalMethod unchanged.
                        if (s.equals("none")) {
                            iDisposalMethod = V2CSingleImage.NONE;
                        } else if (s.equals("doNotDispose")) {
                            iDisposalMethod = V2CSingleImage.DO_NOT_DISPOSE;
                        } else if (s.equals("restoreToBackgroundColor")) {
                            iDisposalMethod = V2CSingleImage.RESTORE_TO_BG;
                        } else if (s.equals("restoreToPrevious")) {
                            iDisposalMethod = V2CSingleImage.RESTORE_TO_PREV;
                        }
                    }
                }
                node  = attributes.getNamedItem("transparentColorFlag");
                if (node != null) {
                    String s = node.getNodeValue();
                    if ((s != null) && s.equalsIgnoreCase("TRUE")) {
                        bTransparent = true;
                    }
                }
                node  = attributes.getNamedItem("delayTime");
                if (node != null) {
                    int d = 0;
                    try {
                        // GIF delays are in hundredths of a second; multiplying by 10 gives
                        // milliseconds, so 5 becomes 50.
                        d = Integer.parseInt(node.getNodeValue()) * 10;
                    } catch (NumberFormatException e) {
                    }
                    // A zero or unparsable delay becomes 100 ms; any other is raised to at least
                    // nMinDelayTime, so 2 (20 ms) becomes 30.
                    if (d == 0) {
                        nDelayTime = 100;
                    } else {
                        nDelayTime = Math.max(d, nMinDelayTime);
                    }
                }
            }
        }
    }
}
