/*
 * Loads an image source into one or more V2CSingleImage frames, checks size limits, corrects PNG
 * gamma, and draws the current frame scaled, centred and optionally as a mosaic. createImageSet0
 * opens an ImageIO reader and the private constructor picks the format, decodes a single GIF or
 * any JPEG in one pass with several fallbacks or else reads each frame, then records the logical
 * size, background colour and whether partial GIF frames need an off-screen buffer. A failure
 * yields a set with bOK false that carries the message and, for size violations, the measured
 * dimensions. For animations a one-shot Swing Timer calls actionPerformed, which advances
 * nDrawIndex and asks the open views to repaint; draw then composites that frame, through iBuffer
 * when frames do not cover the whole screen. The ratio constructor builds scaled thumbnail copies,
 * and cacheThumbnailImage writes them to disk.
 */
package org.welrazo.v2c;

import javax.imageio.IIOException;

public class V2CImageSet implements java.awt.event.ActionListener, java.lang.Cloneable {

    /**
     * Format codes stored in nFormat; anything ImageIO names other than JPEG, PNG or gif stays
     * FORMAT_UNKNOWN.
     */
    private static final int FORMAT_UNKNOWN = 0;
    private static final int FORMAT_JPEG = 1;
    private static final int FORMAT_PNG = 2;
    private static final int FORMAT_GIF = 3;

    private static final boolean bPrintNodeInfo = false;
    private static final boolean bPrintDebugInfo = false;

    // GIF用デフォルト背景色
    static final java.awt.Color cDefaultBackground = new java.awt.Color(204, 204, 204);

    /*==================================================================================================*/

    V2CSingleImage[] silImages;

    /**
     * Format name as reported by the ImageReader, or an empty string when it reports none; copied
     * into thumbnails and shown in captions.
     */
    java.lang.String sFormatName;
    int nFormat;  // FORMAT_xxx
    /**
     * Set only when the source is a File; getCaption falls back to it when fOriginalFile is null.
     */
    int nFileSize;

    /**
     * Composite canvas of the full logical screen, created lazily by createBuffer for animations
     * whose frames do not each cover it.
     */
    java.awt.Image iBuffer;  // GIF一部表示用バッファ

    /**
     * Substitute reader for JPEGs whose ICC profile comes without a JFIF header; createImageSet0
     * disposes it and closes its stream once construction ends.
     */
    javax.imageio.ImageReader vJFIFImageReader;  // 奇形JPEG

    /**
     * Set when the union of frame rectangles differs from the logical screen, which forces
     * createBuffer to allocate iBuffer.
     */
    boolean bNeedsBuffer;
    /**
     * False until createBuffer has decided on iBuffer; it stays false when a frame slot is null so
     * the decision is retried on the next draw.
     */
    private boolean bBufferChecked;

    /**
     * True only for a single-image GIF; draw then fills cBackground before each frame when no
     * buffer is in use.
     */
    boolean bAlwaysClear;

    int nWidth;
    int nHeight;
    int nRotation;
    boolean bMirror;


    /**
     * Mosaic block size in pixels; 0 means mosaic is off.
     */
    int nBlockSize;


    int nOriginalWidth;   // サムネイル専用
    int nOriginalHeight;  // サムネイル専用

    /**
     * Replaced by extractGIFBGColorInfo when a GIF global colour table names a background entry.
     */
    java.awt.Color cBackground = cDefaultBackground;

    /**
     * True for a PNG whose colour model is not opaque, so needPaintBG asks the caller to paint a
     * background under it.
     */
    boolean bDrawBG;



    /**
     * Index of the frame draw shows; nextFrame advances it modulo the frame count.
     */
    int nDrawIndex;
    /**
     * Frame last composited into iBuffer; -1 forces the first buffered draw to render.
     */
    int nLastDrawIndex = -1;
    /**
     * Index of the previous frame whose area must be cleared before the next one is drawn, or -1
     * for none; set by nextFrame.
     */
    int iClearIndex = -1;

    /*==================================================================================================*/

    javax.swing.Timer tTimer;
    /**
     * Whether the timer should keep running; rescheduleAnimation does nothing while it is false.
     */
    boolean bAnimate;
    /**
     * Playback speed chosen by FastPlay: 0 uses each frame's own delay, 1 to 3 use fixed 250, 125
     * and 60 ms, anything higher 30 ms.
     */
    int iRateIndex;

    /**
     * Volatile because the thumbnail constructor may set it off the event thread; clear() refuses
     * to release frames while it is true.
     */
    volatile boolean bThumbnailCreating;

    /**
     * Status-bar variant of sCaption, built together with it by getCaption.
     */
    java.lang.String sCaptionEx;
    java.lang.String sCaption;

    /**
     * Set on an error set when a width, height or area limit was exceeded; nWidth and nHeight then
     * hold the measured size.
     */
    boolean bSizeLimitExceeded;
    boolean bOK;
    java.lang.String sErrorMessage;

    java.io.File fOriginalFile;  // サムネイル専用

    /*==================================================================================================*/

    static final int MIN_BLOCKSIZE = 4;
    /**
     * Lower bound for calcMaxBlockSize, so small images still get a visible mosaic.
     */
    static final int DEF_BLOCKSIZE = 16;

    /*==================================================================================================*/

    boolean needPaintBG() {
        // Set only by the decoding constructor for non-opaque PNGs; other sets and thumbnails
        // return false.
        return bDrawBG;
    }

    /*==================================================================================================*/

    /*
      PNGのgAMAチャンクの値が 1/2.2 相当でない場合、画素値をガンマ補正する。
     */
    void checkGamma(java.io.File file) {
        // Only PNGs carry a gAMA chunk; the file is reopened here because the ImageIO stream is
        // already closed by the time this runs.
        if (nFormat != FORMAT_PNG) return;
        int len = (int)file.length();
        java.io.DataInputStream dis = null;
        int gamma = 0;
        int needconv = 0;
        try {
            dis = new java.io.DataInputStream(new java.io.FileInputStream(file));
            // Skips the 8-byte signature; each chunk is then read as length, type, data and CRC.
            if (dis.skipBytes(8) != 8) return;  // png magic
            int pos = 8;
L_TOP:          while (true) {
                // rlen starts as the data length; adding 8 and then subtracting 4 leaves data plus
                // CRC, the bytes still unread after the type field.
                int rlen = dis.readInt();
                if (rlen <= 0) break;
                rlen += 8;
                int rtype = dis.readInt();
                // pos becomes the offset just past this chunk's CRC; for a 4-byte gAMA chunk
                // starting at 8 it moves by 16 to 24.
                pos += rlen + 4;  // 4 = crc
                // Stops when fewer than four bytes would follow this chunk, so a truncated file
                // does not read past its end.
                if (pos + 4 > len) break;
                rlen -= 4;
                switch (rtype) {
                // Only a gAMA chunk met before PLTE or IDAT is honoured, because the scan stops at
                // either of those.
                case 0x67414D41:  // "gAMA"
                    gamma = dis.readInt();
                    rlen -= 4;
                    break;
                case 0x504C5445:  // "PLTE"
                    needconv = 1;
                    break L_TOP;
                case 0x49444154:  // "IDAT"
                    break L_TOP;
                }
                while (rlen > 0) rlen -= dis.skipBytes(rlen);
            }
        }
        catch (java.io.IOException e) {}
        finally {
            if (dis != null) {
                try { dis.close(); }
                catch (java.io.IOException e) {}
            }
        }
        // Zero means no gAMA was found; 45453 to 45456 brackets 100000/2.2, the value for which no
        // correction is needed.
        if (gamma == 0 || (45453 <= gamma && gamma <= 45456)) return;
        // gAMA stores gamma times 100000, so exp is the file's display exponent; gamma 100000
        // gives exp 1.0.
        double exp = 100000.0 / gamma;
        java.awt.image.BufferedImage bi = null;
        boolean tmp = false;
        // Only the first frame is corrected; a non-BufferedImage is first copied into an ARGB
        // BufferedImage so its pixels can be rewritten.
        if (silImages != null) {
            final java.awt.Image img = silImages[0].getImage();
            tmp = !(img instanceof java.awt.image.BufferedImage);
            if (tmp) {
                int w = nWidth, h = nHeight;
                bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                // Drawing the source image is done on the event thread, synchronously via
                // invokeAndWait when called from another thread, so the copy is complete before
                // pixels are read.
                if (java.awt.EventQueue.isDispatchThread()) {
                    java.awt.Graphics2D g = bi.createGraphics();
                    g.drawImage(img, 0, 0, null);
                    g.dispose();
                }
                else {
                    try {
                        final java.awt.image.BufferedImage biTemp = bi;
                        java.awt.EventQueue.invokeAndWait(new java.lang.Runnable() { public void run() {
                            java.awt.Graphics2D g = biTemp.createGraphics();
                            g.drawImage(img, 0, 0, null);
                            g.dispose();
                        }});
                    }
                    catch (java.lang.Exception e) {
                        // If the copy could not be made on the event thread the image is left
                        // uncorrected.
                        return;
                    }
                }
            }
            else bi = (java.awt.image.BufferedImage)img;
        }
        if (bi == null) return;
        // Lookup table mapping each 8-bit channel value through the exponent exp/2.2; with gamma
        // 100000 the exponent is about 0.4545 and 128 maps to 186.
        int[] table = new int[256];
        for (int i = 0; i < 256; ++i) {
            table[i] = (int)(256.0 * java.lang.Math.pow(i / 256.0, exp / 2.2));
        }
        int w = nWidth, h = nHeight;
        int y = 0;
L_TOP2: while (true) {
            if (y >= h) break;
            int x = 0;
L_TOP3:     while (true) {
                if (x >= w) break L_TOP3;                
                // Alpha is kept as is; red, green and blue each go through the table.
                int val = bi.getRGB(x, y);
                bi.setRGB(x, y,
                          (val & 0xFF000000)
                          | (table[(val >>> 16) & 0xFF] << 16)
                          | (table[(val >>> 8) & 0xFF] << 8)
                          | table[val & 0xFF]);
                ++x;
            }
            ++y;
        }
        // A BufferedImage was changed in place; only the converted copy needs to be put back into
        // the frame.
        if (tmp) silImages[0].setImage(bi);
    }

    /*==================================================================================================*/

    static V2CImageSet createImageSet(java.lang.Object source, boolean mosaic) {
        // Passes zero for the two size arguments that the worker accepts.
        return createImageSet0(source, 0, 0, mosaic);
    }

    /**
     * Never returns null: on any failure it returns an error set whose isOK is false and whose
     * message was also sent to V2CMain.setMessage.
     */
    private static V2CImageSet createImageSet0(java.lang.Object source, int ww, int wh, boolean mosaic) {

        java.lang.String sError = null;
        boolean vsle = false;

        javax.imageio.stream.ImageInputStream stream = null;
        javax.imageio.ImageReader reader = null;
        V2CImageSet imageset = null;

        int eiw = 0;
        int eih = 0;

        try {
            stream = javax.imageio.ImageIO.createImageInputStream(source);
            if (stream != null) {
                // Only the first reader ImageIO offers for the stream is tried.
                java.util.Iterator itReader = javax.imageio.ImageIO.getImageReaders(stream);
                if (itReader.hasNext()) {
                    reader = (javax.imageio.ImageReader)itReader.next();
                    reader.setInput(stream);
                    // All decoding happens inside this constructor, since the reader and stream
                    // are disposed in the finally block below.
                    imageset = new V2CImageSet(reader, source, mosaic);
                    if (source instanceof java.io.File) {
                        // Cast to int, so files of 2 GiB or more do not report a true size.
                        imageset.nFileSize = (int)((java.io.File)source).length();
                    }
                }
                else {
                    sError = "No ImageReader Found.";
                }
            }
            else {
                sError = "error in ImageIO.createImageInputStream()";
            }
        }
        catch (ImageSizeException e) {
            vsle = true;
            sError = e.getMessage();
            eiw = e.nWidth;
            eih = e.nHeight;
            V2CMain.setMessage(sError);
        }
        catch (java.io.IOException e) {
            sError = e.getMessage();
            V2CMain.setMessage(sError);
        }
        catch (java.lang.OutOfMemoryError e) {
            sError = "OutOfMemoryError: " + e.getMessage();
            V2CMain.setMessage(sError);
        }
        catch (java.lang.Exception e) {
            sError = e.getMessage();
            V2CMain.setMessage(sError);
        }
        finally {
            if (reader != null) reader.dispose();
            if (stream != null) {
                try { stream.close(); }
                catch (java.io.IOException e) {}
            }
            // The substitute JFIF reader owns its own input stream, which has to be closed
            // separately from the primary stream.
            if (imageset != null && imageset.vJFIFImageReader != null) {
                javax.imageio.ImageReader r = imageset.vJFIFImageReader;
                imageset.vJFIFImageReader = null;
                r.dispose();
                java.lang.Object o = r.getInput();
                if (o instanceof javax.imageio.stream.ImageInputStream) {
                    try { ((javax.imageio.stream.ImageInputStream)o).close(); }
                    catch (java.io.IOException e) {}
                }
            }
        }

        if (imageset != null && source instanceof java.io.File) {
            // Gamma correction runs after the reader is closed and only for File sources, because
            // it re-reads the file.
            imageset.checkGamma((java.io.File)source);
        }

        // Refreshes the memory display after decoding, whether it succeeded or not.
        V2CMemoryGauge.update();
        return imageset != null ? imageset : new V2CImageSet(sError, vsle, eiw, eih);
    }

    static V2CImageSet createImageSet(final java.awt.image.BufferedImage bi) {
        java.lang.String sError = null;
        V2CImageSet imageset = null;
        // The constructor throws when bi is null, which becomes an error set with message
        // "bi==null".
        try { imageset = new V2CImageSet(bi); }
        catch (java.io.IOException e) {
            sError = e.getMessage();
            V2CMain.setMessage(sError);
        }
        return imageset != null ? imageset : new V2CImageSet(sError, false, 0, 0);
    }

    /*==================================================================================================*/
    /*==================================================================================================*/
    /*==================================================================================================*/

    static V2CImageSet createImageSet(V2CImageSet origin, double ratio, java.io.File fOriginalFile) {
        // A ratio of 1 or more reuses the original through Object.clone, a shallow copy that
        // shares the frame array; smaller ratios build scaled frames.
        V2CImageSet cpy = null;
        if (ratio >= 1.0) {
            try { cpy = (V2CImageSet)origin.clone(); }
            catch (java.lang.CloneNotSupportedException e) {}
        }
        else cpy = new V2CImageSet(origin, ratio, fOriginalFile);
        return cpy;
    }

    /*==================================================================================================*/
    /*==================================================================================================*/

    private V2CImageSet(java.lang.String sError, boolean vsle, int eiw, int eih) {
        // bOK stays false, so isOK reports failure; the dimensions are only meaningful when vsle
        // is true.
        this.sErrorMessage = (sError != null ? sError : "unknown error");
        this.bSizeLimitExceeded = vsle;
        this.nWidth = eiw;
        this.nHeight = eih;
    }

    private V2CImageSet(final java.awt.image.BufferedImage bi) throws java.io.IOException {

        // Wraps an already decoded image as a single non-animated frame with no format, mosaic or
        // background settings.
        if (bi == null) throw new java.io.IOException("bi==null");

        V2CSingleImage vsi = new V2CSingleImage(bi, 0);
        silImages = new V2CSingleImage[] { vsi };
        nWidth = vsi.getWidth();
        nHeight = vsi.getHeight();

        bOK = true;
    }

    /**
     * Runs in four stages: format detection, size checks, decoding, and extraction of overall
     * geometry and background; any IOException, including ImageSizeException, leaves no partial
     * set for the caller.
     */
    private V2CImageSet(javax.imageio.ImageReader ir, java.lang.Object source, boolean mosaic)
            throws java.io.IOException {

        V2CImageInfo imageinfo = null;
        if (source instanceof java.io.File) {
            // Header information read straight from the file gives dimensions without decoding,
            // and flags used for the JPEG colour-profile handling below.
            imageinfo = V2CImageInfo.getImageInfo((java.io.File)source, false, true);
        }

        /*============================== フォーマット推定 ==============================*/

        java.lang.String sFmtName = ir.getFormatName();
        if (sFmtName == null) sFmtName = "";
        sFormatName = sFmtName;

        int format = FORMAT_UNKNOWN;
        // Format matching ignores case, so names such as jpeg or PNG are accepted.
        if (sFmtName.equalsIgnoreCase("JPEG")) format = FORMAT_JPEG;
        else if (sFmtName.equalsIgnoreCase("PNG")) format = FORMAT_PNG;
        else if (sFmtName.equalsIgnoreCase("gif")) format = FORMAT_GIF;
        nFormat = format;

        /*============================== 前処理 ==============================*/

        boolean isJPEG = (format == FORMAT_JPEG);
        boolean isGIF = (format == FORMAT_GIF);
        // A JPEG is always counted as one image, so getNumImages is never asked to scan it.
        int imageCount = (isJPEG ? 1 : ir.getNumImages(true));  // JPEGイメージは1枚として扱う

        if (imageCount <= 0) throw new java.io.IOException("No. of Image <= 0.");

        // A non-positive configured limit means 32768 pixels per side; the area limit applies only
        // when it is positive.
        int maxWidth  = V2CLink.nMaxLoadImageSize;
        if (maxWidth  <= 0) maxWidth  = 32768;
        int maxHeight = V2CLink.nMaxLoadImageSize;
        if (maxHeight <= 0) maxHeight = 32768;
        int maxArea = V2CLink.nMaxLoadImageArea;

        int imageW = 0;
        int imageH = 0;
        if (imageinfo != null) {
            imageW = imageinfo.nWidth;
            imageH = imageinfo.nHeight;
            if (imageW <= 0 || imageH <= 0) {
                imageW = 0;
                imageH = 0;
            }
        }

        // Without usable header dimensions the largest frame width and height reported by the
        // reader are used, e.g. frames of 100x50 and 80x60 give 100x60.
        if (imageW <= 0 || imageH <= 0) {
            for (int i = 0; i < imageCount; ++i) {
                int w = ir.getWidth(i);
                int h = ir.getHeight(i);
                if (w > imageW) imageW = w;
                if (h > imageH) imageH = h;
            }
        }

        // With a limit of 4000, a 5000x300 image fails here with its width and height recorded in
        // the exception.
        if (imageW > maxWidth) {
            throw new ImageSizeException(
                    "幅が上限を越えています（" + imageW + "＞" + maxWidth + "）", imageW, imageH);
        }
        if (imageH > maxHeight) {
            throw new ImageSizeException(
                    "高さが上限を越えています（" + imageH + "＞" + maxHeight + "）", imageW, imageH);
        }
        if (maxArea > 0 && imageW * imageH > maxArea) {
            throw new ImageSizeException(
                    "幅×高さが上限を越えています（" + (imageW * imageH) + "＞" + maxArea + "）",
                    imageW, imageH);
        }

        // Mosaic starts at the largest block size for the image, e.g. 16 for an 800x600 image.
        int blockSize = (mosaic ? calcMaxBlockSize(imageW, imageH) : 0);
        nBlockSize = blockSize;

        // A single-image GIF or any JPEG is decoded in one pass from the source; everything else
        // goes through the per-frame loop.
        boolean tryContinuous = (imageCount == 1 && isGIF);
        bAlwaysClear = tryContinuous;  // GIFのみ clearRect(cBackground) で新画像描画の準備をする
        tryContinuous |= isJPEG;  // 奇形JPEG対応でJPEGも一括処理に

        V2CSingleImage vsi = null;
        if (tryContinuous) {

            if (isJPEG && imageinfo != null) {
                // An ICC profile with no JFIF header, before or after it, switches to a reader
                // built by V2CJFIFInputStream and marks the header as present so the file-based
                // fix below applies.
                if (imageinfo.bICC && !imageinfo.bJFIFBeforeICC && !imageinfo.bJFIF) {
                    if (source instanceof java.io.File) {
                        java.io.File file = (java.io.File)source;
                        javax.imageio.ImageReader vjpegir =
                                V2CJFIFInputStream.createImageReader(file);
                        if (vjpegir != null) {
                            ir = vjpegir;
                            vJFIFImageReader = vjpegir;
                            imageinfo.bJFIFBeforeICC = true;
                        }
                    }
                }
            }

            // fix selects the file-based decoding path inside V2CSingleImage; it applies to File
            // sources that are GIFs or JPEGs with ICC after a JFIF header.
            boolean fix = (source instanceof java.io.File) && (isGIF || (isJPEG && imageinfo != null
                    && imageinfo.bICC && imageinfo.bJFIFBeforeICC));

            java.lang.Exception ex2 = null;
            boolean gFileFix = fix;
            try { vsi = new V2CSingleImage(ir, source, blockSize, gFileFix, isJPEG); }
            catch (java.lang.IllegalArgumentException | IIOException | java.awt.color.CMMException ex) {
                ex2 = ex;
            }
            catch (java.io.IOException e) {
                // Without fix, an IOException carrying exactly this message is retried with fix
                // forced on; any other IOException leaves vsi null.
                if (!fix && V2CMiscUtil.isEqual(e.getMessage(), "image loading error !")) {
                    try { vsi = new V2CSingleImage(ir, source, blockSize, true, isJPEG); }
                    catch (java.lang.IllegalArgumentException e2) {
                        throw new java.lang.IllegalArgumentException(e2.getMessage());
                    }
                }
            }
            if (ex2 != null && fix) {
                // Second attempt passes no reader, leaving V2CSingleImage to work from the source
                // alone; if that also fails, the first error's message is reported.
                try { vsi = new V2CSingleImage(null, source, blockSize, false, isJPEG); }
                catch (java.lang.IllegalArgumentException e2) {
                    throw new java.lang.IllegalArgumentException(ex2.getMessage());
                }
            }
            if (vsi != null) {
                this.silImages = new V2CSingleImage[] { vsi };
            }
            else {
                // The single-pass decode failed; after a short pause the per-frame loop below
                // tries the same reader.
                try { java.lang.Thread.sleep(100); }
                catch (java.lang.InterruptedException e) { throw new java.io.IOException("Interrupted during sleep"); }
            }
        }

        if (!tryContinuous || silImages == null) {
            java.util.ArrayList list = new java.util.ArrayList();            
            int index;
            for (index = 0; index < imageCount; ++index) {
                // Frames are read by index from the reader; a PNG File that runs out of memory
                // here gets one retry through the source-only path.
                try { vsi = new V2CSingleImage(ir, index, blockSize); }
                catch (java.lang.OutOfMemoryError e) {
                    if (format != FORMAT_PNG || !(source instanceof java.io.File)) throw e;
                    vsi = new V2CSingleImage(null, source, blockSize, false, false);
                }
                catch (java.lang.IndexOutOfBoundsException e) {
                    // 実際の枚数が報告された枚数より少ない場合
                    break;
                }
                list.add(vsi);
            }
            imageCount = list.size();  // IndexOutOfBoundsExceptionの結果を反映
            if (imageCount <= 0) throw new java.io.IOException("No. of Image <= 0.");
            this.silImages = new V2CSingleImage[imageCount];
            // toArray fills the preallocated array since its size equals the list size.
            this.silImages = (V2CSingleImage[])list.toArray(silImages);
        }

        /*============================== 総合情報の抽出 ==============================*/

        V2CSingleImage[] silImages = this.silImages;
        // Multi-frame sets take their size from GIF stream metadata, falling back to the union of
        // frame rectangles.
        if (imageCount > 1) {
            bAnimate = true;
            extractStreamInfo(ir);
            java.awt.Rectangle totalRect = new java.awt.Rectangle();
            for (int i = 0; i < imageCount; ++i) {
                vsi = silImages[i];
                vsi.extractInfo(ir, i);
                vsi.computeUnion(totalRect);
            }
            if (nWidth <= 0 || nHeight <= 0) {
                nWidth = totalRect.width;
                nHeight = totalRect.height;
            }
            // A union that does not start at the origin or does not fill the logical screen means
            // frames overlap only part of it, so draw must composite through iBuffer.
            if (totalRect.x != 0 || totalRect.y != 0 || totalRect.width != nWidth
                    || totalRect.height != nHeight) {
                bNeedsBuffer = true;
            }
        }
        else {
            final V2CSingleImage vsi0 = silImages[0];

            if (nWidth <= 0 || nHeight <= 0) {
                nWidth = vsi0.getWidth();
                nHeight = vsi0.getHeight();
            }

            // Only PNGs get the background and compatible-image treatment below.
            if (nFormat == FORMAT_PNG) {
                java.awt.Image img = vsi0.getImage();
                if (img instanceof java.awt.image.BufferedImage) {
                    final java.awt.image.BufferedImage bi = (java.awt.image.BufferedImage)img;
                    boolean background = (bi.getColorModel().getTransparency()
                            != java.awt.Transparency.OPAQUE);
                    bDrawBG = background;
                    // On Windows with either Java2D property set to true, opaque PNGs are also
                    // converted, but bDrawBG keeps its value.
                    if (!background && V2CApp.isWinType()) {
                        java.lang.String s1 = java.lang.System.getProperty("sun.java2d.noddraw");
                        java.lang.String s2 = java.lang.System.getProperty("sun.java2d.d3d");
                        if (s1 != null && s1.equals("true") || s2 != null && s2.equals("true")) {
                            background = true;
                        }
                    }
                    // Conversion runs later on the event thread and replaces the frame image only
                    // if it succeeds, so the set is usable before it finishes.
                    if (background) java.awt.EventQueue.invokeLater(new java.lang.Runnable() {
                        public void run() {
                            java.awt.image.BufferedImage ibi = V2CSwingUtil.convertToCompatibeImage(bi);
                            if (ibi != null) vsi0.setImage(ibi);
                        }
                    });                    
                }
            }
        }

        bOK = true;
    }

    public V2CImageSet(V2CImageSet origin, double ratio, java.io.File fOriginalFile) {

        // An origin that failed to load yields a thumbnail whose bOK is false and whose frame
        // array is null.
        if (!origin.bOK) return;

        this.fOriginalFile = fOriginalFile;
        bThumbnailCreating = true;

        // Sizes are rounded, e.g. 1000x750 at ratio 0.2 gives 200x150; the original size is kept
        // for captions.
        nWidth = (int)java.lang.Math.round(ratio * origin.nWidth);
        nHeight = (int)java.lang.Math.round(ratio * origin.nHeight);

        cBackground = origin.cBackground;
        bNeedsBuffer = origin.bNeedsBuffer;

        bAlwaysClear = origin.bAlwaysClear;

        sFormatName = origin.sFormatName;
        nFormat = origin.nFormat;

        final V2CSingleImage[] SSI = origin.silImages;
        final V2CSingleImage[] DSI = new V2CSingleImage[SSI.length];
        silImages = DSI;

        final boolean highQuality = V2CAbstractImagePanel.bHRQTh;
        // Nearest-neighbour scaling is used when high quality is off or the image is a GIF;
        // otherwise atop is null and V2CSingleImage chooses its own scaling.
        final java.awt.image.AffineTransformOp atop = (!highQuality || nFormat == FORMAT_GIF
            ? new java.awt.image.AffineTransformOp(new java.awt.geom.AffineTransform(
                    ratio, 0, 0, ratio, 0, 0), java.awt.image.AffineTransformOp.TYPE_NEAREST_NEIGHBOR)
            : null);
        // In the low-quality case frames are scaled on the event thread, synchronously when called
        // from elsewhere; an exception there leaves slots of DSI null.
        if (!highQuality && !java.awt.EventQueue.isDispatchThread()) try {
            java.awt.EventQueue.invokeAndWait(new java.lang.Runnable() { public void run() {
                for (int i = 0; i < DSI.length; ++i) DSI[i] = new V2CSingleImage(
                        SSI[i], ratio, atop, highQuality, sFormatName);
            }});
        }
        catch (java.lang.Exception e) { e.printStackTrace(); }
        else for (int i = 0; i < DSI.length; ++i) DSI[i] = new V2CSingleImage(
                SSI[i], ratio, atop, highQuality, sFormatName);

        nOriginalWidth = origin.nWidth;
        nOriginalHeight = origin.nHeight;

        // A scaled copy of an animation is itself animated; the thumbnail has no mosaic and
        // inherits no timer.
        bAnimate = (DSI.length > 1);
        bThumbnailCreating = false;
        bOK = true;
    }

    /*==================================================================================================*/

    private void createBuffer() {
        // Marked checked first; only a null frame resets it so a later draw can decide again.
        bBufferChecked = true;
        // A single frame is always drawn directly, so no buffer is made.
        if (silImages.length == 1) return;  // シングル
        if (bNeedsBuffer) {
            // NOP
        }
        else {
            boolean noBuf = false;
            for (int i = 0; i < silImages.length; ++i) {
                V2CSingleImage vsi = silImages[i];
                if (vsi == null) {
                    bBufferChecked = false;
                    return;
                }
                // The buffer is created as soon as any frame reports it needs one for the logical
                // size.
                if (vsi.needsBuffer(nWidth, nHeight)) {
                    noBuf = true;
                    break;
                }
            }
            if (!noBuf) return;
        }

        // The buffer starts filled with cBackground so uncovered areas show the GIF background
        // colour.
        iBuffer = V2CMain.v2cMain.createImage(nWidth, nHeight);
        java.awt.Graphics g = iBuffer.getGraphics();
        clearRect(g, 0, 0, 0);
        g.dispose();
    }

    /*==================================================================================================*/

    /**メタデータの取得・変換ルーチン（１．利用準備）*/
    void extractStreamInfo(javax.imageio.ImageReader readerx) {

        // A failure to read stream metadata is printed and leaves size and background as they
        // were.
        javax.imageio.metadata.IIOMetadata sdm = null;
        try { sdm = readerx.getStreamMetadata(); }
        catch (java.io.IOException e) {
            java.lang.System.out.println(e.getMessage());
        }
        if (sdm == null) return;

        java.lang.String fmtName = sdm.getNativeMetadataFormatName();
        if (fmtName == null || fmtName.length() == 0) {
            return;
        }

        org.w3c.dom.Node root = sdm.getAsTree(fmtName);

        // Only native GIF metadata, whose format name contains _gif_ past its first character, is
        // interpreted.
        if (fmtName.indexOf("_gif_") > 0) extractGIFInfo(root);
    }

    /*==================================================================================================*/

    int getWidth() { return nWidth; }
    int getHeight() { return nHeight; }

    int getOriginalWidth() { return nOriginalWidth; }
    int getOriginalHeight() { return nOriginalHeight; }

    boolean isOK() { return bOK; }

    boolean isSizeLimitExceeded() { return bSizeLimitExceeded; }
    java.lang.String getErrorMessage() { return sErrorMessage; }

    /**
     * Zero after clear() or for an error set, because silImages is then null.
     */
    int getImageCount() { return (silImages != null ? silImages.length : 0); }

    javax.swing.Icon createIcon() {
        if (silImages != null) {
            V2CSingleImage vsi = silImages[0];
            if (vsi != null) {
                java.awt.Image img = vsi.getImage();
                // The icon shows the first frame only.
                if (img != null) return new javax.swing.ImageIcon(img);
            }
        }
        return null;
    }

    int getDisplayIndex() { return nDrawIndex; }

    /**
     * Captions then read size and header information from this file.
     */
    void setOriginalFile(java.io.File fFile) { fOriginalFile = fFile; }  // 任意ファイルをオリジナルとする

    void setImageProperty(V2CProperty prop) {
        if (prop == null) return;
        // Properties that already hold a positive Height are left unchanged, so the values are
        // stored once.
        if (prop.getInt("Height") > 0) return;
        try {
            prop.putInt("Width", nWidth);
            prop.putInt("Height", nHeight);
            int noi = getImageCount();
            if (noi > 0) {
                prop.putInt("NumImages", noi);
                if (noi > 1) {
                    int totalTime = 0;
                    for (int i = 0; i < noi; ++i) {
                        // TotalTime is the sum of frame delays, stored only for animations; any
                        // exception from the property store is ignored.
                        totalTime += silImages[i].getDelayTime();
                    }
                    prop.putInt("TotalTime", totalTime);
                }
            }
            prop.doSaveState();
        }
        catch (java.lang.Exception e) {}
    }

    java.lang.String getCaption(boolean isforStatusBar) {
        // The caption is built once and cached; setNullCaption makes later calls return an empty
        // string.
        if (sCaption == null) {
            java.io.File file = fOriginalFile;  // サムネイル専用
            V2CImageInfo imageinfo = V2CImageInfo.getImageInfo(file, true, true);
            java.lang.StringBuffer sb = new java.lang.StringBuffer();

            int numOfImages = getImageCount();
            boolean isStored = (numOfImages > 1);

            // Header values win over the set's own size, so a thumbnail shows the original image's
            // dimensions.
            int wd = (imageinfo.nWidth > 0 ? imageinfo.nWidth : nWidth);
            int ht = (imageinfo.nHeight > 0 ? imageinfo.nHeight : nHeight);
            java.lang.String fmt = imageinfo.sFormatName;
            if (fmt == null) fmt = sFormatName;
            sb.append(fmt != null ? fmt : "unknown");
            sb.append(" (");
            sb.append(wd);
            sb.append('×');
            sb.append(ht);
            sb.append(')');

            if (isStored) {
                sb.append(' ');
                sb.append(numOfImages);
                sb.append("枚 合計 ");
                int totaltime = 0;
                for (int i = 0; i < numOfImages; ++i) {
                    totaltime += silImages[i].getDelayTime();
                }
                // Delays are summed in milliseconds and shown in seconds, e.g. 10 frames of 100 ms
                // show 1.0.
                sb.append(totaltime / 1000.);
                sb.append("秒");
            }

            // With a file the current file length is shown; without one, the length recorded when
            // the set was created.
            int fileSize = (file != null ? (int)file.length() : nFileSize);
            if (fileSize > 0) {
                sb.append(' ');
                java.text.DecimalFormat df = new java.text.DecimalFormat(",##0");
                boolean isk = false;
                // Sizes from 65536 bytes up are shown in whole kB by dropping the low 10 bits,
                // e.g. 100000 bytes shows 97kB; smaller sizes show grouped bytes.
                if (fileSize >= 0x10000) {  // >64k
                    isk = true;
                    fileSize >>= 10;
                }
                sb.append(df.format(fileSize));
                sb.append(isk ? "kB" : "bytes");
            }

            sCaption = sb.toString();
            // With Exif information the status-bar text is that information after a newline;
            // otherwise it equals the plain caption.
            if (imageinfo.bExif && imageinfo.sInfoString != null) {
                sCaptionEx = '\n' + imageinfo.sInfoString;
            }
            else sCaptionEx = sCaption;
        }
        return (isforStatusBar ? sCaptionEx : sCaption);
    }

    /**
     * An empty non-null string keeps getCaption from building a caption.
     */
    void setNullCaption() { sCaption = ""; }

    /*==================================================================================================*/

    boolean needsUpdate() { return silImages.length > 1; }

    /*==================================================================================================*/

    void clear() {
        // Does nothing on an error set or while a thumbnail is still being built; afterwards the
        // set has no frames, buffer or timer.
        if (!bOK || bThumbnailCreating) return;
        for (int i = 0; i < silImages.length; ++i) {
            V2CSingleImage image = silImages[i];
            if (image != null) {
                image.clear();
                silImages[i] = null;
            }
        }
        silImages = null;
        if (iBuffer != null) {
            iBuffer.flush();
            iBuffer = null;
        }
        if (tTimer != null) {
            tTimer.stop();
            tTimer = null;
        }
    }

    /*==================================================================================================*/

    private void setBlockSize(int blockSize) {

        // Equal sizes are skipped so frames are not reprocessed needlessly.
        if (blockSize == nBlockSize) return;
        nBlockSize = blockSize;

        for (int i = 0; i < silImages.length; ++i) {
            V2CSingleImage vsi = silImages[i];
            if (vsi != null) {
                vsi.setBlockSize(blockSize);
            }
        }
    }

    /*==================================================================================================*/

    private int calcMaxBlockSize() { return calcMaxBlockSize(nWidth, nHeight); }

    /**
     * Block size grows with the longer side, one block per 50 pixels but never below 16; a 500x300
     * image gets 16.
     */
    private static int calcMaxBlockSize(int width, int height) {
        // 800x600px→16, 1600x1200px→32, みたいな。
        return java.lang.Math.max(java.lang.Math.max(width, height)/50, DEF_BLOCKSIZE);
    }

    /*==================================================================================================*/

    boolean isMosaic() { return nBlockSize > 0; }

    /**
     * Turning mosaic on always starts from the largest block size.
     */
    void setMosaic(boolean on) { setBlockSize(on ? calcMaxBlockSize() : 0); }

    /**
     * Returns true only when mosaic was switched on or off; for a 1600x1200 image, 32 halves to
     * 16, 8, 4, then 2 is below 4 and turns mosaic off.
     */
    boolean changeBlockSize(boolean toLarger) {
        int current = nBlockSize;
        int target;
        if (toLarger) {
            // From off, a larger step jumps straight to the largest size; otherwise it doubles,
            // capped at the largest size and floored at 4.
            if (current == 0) target = calcMaxBlockSize();
            else {
                target = current * 2;
                target = java.lang.Math.min(target, calcMaxBlockSize());
                if (target < MIN_BLOCKSIZE) target = MIN_BLOCKSIZE;
            }
        }
        else {
            target = current / 2;
            if (target < MIN_BLOCKSIZE) target = 0;
        }
        setBlockSize(target);
        return (current > 0) != (target > 0);
    }

    /*==================================================================================================*/

    void startAnimation() {
        // Single-frame sets, such as JPEGs, never animate.
        if (silImages.length <= 1) return;  // JPEG
        bAnimate = true;
        rescheduleAnimation(false);
    }

    /*==================================================================================================*/

    void stopAnimation() {
        // Only stops a running timer; rescheduleAnimation will not restart it while bAnimate is
        // false.
        if (!bAnimate || silImages.length <= 1) return;  // JPEG
        bAnimate = false;
        if (tTimer != null && tTimer.isRunning()) tTimer.stop();
    }

    /*==================================================================================================*/

    void showAnimeController(javax.swing.JComponent owner, java.awt.Point pt) {
        // The controller sends its commands back through controlGIFAnimation.
        V2CAnimationController.showController(this, owner, pt);
    }

    void controlGIFAnimation(java.lang.String command) {
        if (command == null || silImages.length <= 1) return;  //JPEG
        // NormalPlay returns to per-frame delays, NextFrame steps once while stopped, and each
        // FastPlay raises the speed one step.
        if (command.equals("NormalPlay")) {
            iRateIndex = 0;
            startAnimation();
        }
        else if (command.equals("NextFrame")) {
            stopAnimation();
            paintNextFrame();
        }
        else if (command.equals("Stop")) {
            stopAnimation();
        }
        else if (command.equals("FastPlay")) {
            stopAnimation();
            ++iRateIndex;
            startAnimation();
        }
    }

    /*==================================================================================================*/

    void drawScaledAndCentered(java.awt.Graphics2D g2, int width, int height, boolean ignoreEnlarge) {
        // ratio fits the image inside width by height; without ignoreEnlarge an image smaller than
        // the area is drawn at its own size, which ratio 0 signals to draw.
        int w = nWidth;
        int h = nHeight;
        if (w <= 0 || h <= 0) return;
        double ratio = java.lang.Math.min((double)width / w, (double)height / h);
        if (!ignoreEnlarge && ratio > 1) ratio = 0;  //等倍
        int ww, hh;
        // A 200x100 image in 400x400 gets ratio 2; without ignoreEnlarge it stays 200x100 at
        // offset (100,150), with it it becomes 400x200 at (0,100).
        if (ignoreEnlarge || ratio > 0) {
            ww = (int)(ratio * w);
            hh = (int)(ratio * h);
        }
        else {
            ww = w;
            hh = h;
        }
        draw(g2, (width - ww) / 2, (height - hh) / 2, ratio);
    }

    /**
     * Draws at the origin at natural size.
     */
    void draw(java.awt.Graphics2D g) { draw(g, 0, 0, 0); }

    void draw(java.awt.Graphics2D g, int x, int y) { draw(g, x, y, 0); }

    void draw(java.awt.Graphics2D g, int x, int y, double ratio) {

        // A cleared set has no frames and draws nothing.
        V2CSingleImage[] SSI = silImages;
        if (SSI == null) return;

        // The buffer decision is deferred to the first draw so frames are fully built.
        if (!bBufferChecked) createBuffer();  // 作業バッファ有無の設定

        // Drawing the last frame passes the force-reset flag, which on UNIX syncs the toolkit
        // before the timer restarts.
        rescheduleAnimation(nDrawIndex == silImages.length - 1);
        int ofs = nDrawIndex;
        V2CSingleImage vsi = SSI[ofs];
        if (vsi == null) return;

        if (iBuffer != null) {
            boolean diff = ofs != nLastDrawIndex;
            // A frame that restores to the previous state is drawn over a copy of the buffer and
            // never written into it, so the next frame starts from the unchanged composite.
            if (vsi.restoreToPrev()) {
                if (ratio > 0 && ratio != 1) g.drawImage(iBuffer, x, y, (int)(ratio * nWidth), (int)(ratio * nHeight), null);
                else g.drawImage(iBuffer, x, y, null);
                vsi.draw(g, x, y, ratio);
            }
            else {
                // The buffer is only redrawn when the frame changed, so repeated repaints of one
                // frame just copy it.
                if (diff) {
                    java.awt.Graphics2D g2 = (java.awt.Graphics2D)iBuffer.getGraphics();
                    // Before compositing, the previous frame's area is cleared when it asked for
                    // that; otherwise the whole buffer is reset to background when the animation
                    // restarts at frame 0 and background shows through.
                    if (iClearIndex >= 0) SSI[iClearIndex].clearRect(g2, 0, 0, 0, cBackground);
					else if (nDrawIndex == 0 && vsi.isBGVisible(nWidth, nHeight)) clearRect(g2, 0, 0, 0);
                    vsi.draw(g2, 0, 0, 0);
                    g2.dispose();
                }
                // A ratio of 0 or 1 means natural size; any other ratio scales the buffer to the
                // logical size times ratio.
                if (ratio > 0 && ratio != 1) g.drawImage(iBuffer, x, y, (int)(ratio * nWidth), (int)(ratio * nHeight), null);
                else g.drawImage(iBuffer, x, y, null);
            }
            nLastDrawIndex = ofs;
        }
        else {
            // Unbuffered drawing clears the previous frame's area, or the full area for a single
            // GIF, directly on the target graphics.
            if (iClearIndex >= 0) SSI[iClearIndex].clearRect(g, x, y, ratio, cBackground);
            else if (bAlwaysClear) clearRect(g, x, y, ratio);
            vsi.draw(g, x, y, ratio);
        }
    }

    void nextFrame() {
        // Single-frame sets stay on frame 0.
        if (silImages.length <= 1) return;  // JPEG
        int ofs = nDrawIndex;
        V2CSingleImage vsi = silImages[ofs];
        // The frame being left decides whether its area is cleared before the next frame; with 3
        // frames, index 2 wraps to 0.
        iClearIndex = (vsi != null && vsi.shouldClear() ? ofs : -1);
        nDrawIndex = (ofs + 1) % silImages.length;
        V2CAnimationController.displayIndexChanged(this, nDrawIndex);
    }

    /**
     * Uses a one-shot timer so each frame schedules only the next delay; a running timer is left
     * alone so repeated draws do not reset it.
     */
    void rescheduleAnimation(boolean isForForceReset) {
        if (!bAnimate || silImages.length <= 1) return;  // JPEG
        if (tTimer == null) {
            tTimer = new javax.swing.Timer(0, this);
            tTimer.setRepeats(false);
        }
        if (tTimer.isRunning()) return;
        int delay = 0;
        int ri = iRateIndex;
        if (ri <= 0) {
            V2CSingleImage vsi = silImages[nDrawIndex];
            // At normal speed each frame's own delay is used, or 250 ms when the frame slot is
            // null.
            delay = (vsi != null ? vsi.getDelayTime() : 250);
        }
        else if (ri == 1) {
            delay = 250;
        }
        else if (ri == 2) {
            delay = 125;
        }
        else if (ri == 3) {
            delay = 60;
        }
        else {
            delay = 30;
        }
        if (isForForceReset && V2CApp.isUNIX()) {
            final int delayA = delay;
            // On UNIX, flushing pending drawing with sync and starting the timer are deferred to
            // the event queue.
            java.awt.EventQueue.invokeLater(new java.lang.Runnable() { public void run() {
                java.awt.Toolkit.getDefaultToolkit().sync();
                tTimer.setInitialDelay(delayA);
                tTimer.start();
            }});
        }
        else {
            tTimer.setInitialDelay(delay);
            tTimer.start();
        }
    }

    /**
     * Fills the logical size in cBackground, scaled by ratio unless ratio is 0 or 1.
     */
    void clearRect(java.awt.Graphics g, int x, int y, double ratio) {
        g.setColor(cBackground);
        if (ratio > 0 && ratio != 1) g.fillRect(x, y, (int)(ratio * nWidth), (int)(ratio * nHeight));
        else g.fillRect(x, y, nWidth, nHeight);
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
        // Fired by the one-shot timer; the repaint that follows calls draw, which schedules the
        // next tick.
        paintNextFrame();
    }

    void paintNextFrame() {
        // The frame advances even when thumbnail redraws are suppressed, but then no view is told
        // to repaint and no next tick is scheduled from here.
        nextFrame();
        if (V2CLink.bStopRedrawThumbnail) return;
        V2CImagePopup.imageUpdated(this);
        V2CImagePanel.imageUpdated(this);
        V2CMain.vtpDisplayPane.imageThumbnailUpdated(this);
        V2CMain.vtpTablePane.imageThumbnailUpdated(this);
        V2CLink.ThumbnailPanel thumbnailpanel = V2CLink.jcThumbnailPanel;
        if (thumbnailpanel != null) thumbnailpanel.imageThumbnailUpdated(this);
        if (V2CLink.bSlideShowPanelShown) {
            V2CSlideShowPanel vssp = V2CSlideShowPanel.getInstance();
            if (vssp != null) vssp.imageThumbnailUpdated(this);
        }
        if (V2CLink.bImageViewerShown) {
            V2CImageViewer viewer = V2CImageViewer.getInstance();
            if (viewer != null) viewer.imageUpdated(this);
        }
    }

    /*==================================================================================================*/

    void extractGIFInfo(final org.w3c.dom.Node root) {

        // Reads the logical screen size and the global background colour from GIF stream metadata;
        // unparsable values keep earlier settings.
        org.w3c.dom.NodeList chidren = root.getChildNodes();
        if (chidren == null) return;

        int bgColorIndex = -1;

        for (int i = 0, total = chidren.getLength(); i < total; ++i) {
            org.w3c.dom.Node node = chidren.item(i);
            java.lang.String nodeName = node.getNodeName();
            if (nodeName == null) continue;
            org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
            if (nodeName.equals("LogicalScreenDescriptor")) {
                org.w3c.dom.Node attr = attrs.getNamedItem("logicalScreenWidth");
                if (attr != null) {
                    // The logical screen size replaces nWidth and nHeight set before, so
                    // multi-frame size comes from the GIF header.
                    try { nWidth = java.lang.Integer.parseInt(attr.getNodeValue()); }
                    catch (java.lang.NumberFormatException e) {}
                }
                attr = attrs.getNamedItem("logicalScreenHeight");
                if (attr != null) {
                    try { nHeight = java.lang.Integer.parseInt(attr.getNodeValue()); }
                    catch (java.lang.NumberFormatException e) {}
                }
            }
            else if (nodeName.equals("GlobalColorTable")) {
                org.w3c.dom.Node attr = attrs.getNamedItem("backgroundColorIndex");
                if (attr != null) {
                    try {
                        bgColorIndex = java.lang.Integer.parseInt(attr.getNodeValue());
                        extractGIFBGColorInfo(node, bgColorIndex);
                    }
                    catch (java.lang.NumberFormatException e) {}
                }
            }
        }
    }

    /**
     * Scans colour table entries for the one whose index matches; a missing or unparsable
     * component defaults to 204, the value of cDefaultBackground.
     */
    void extractGIFBGColorInfo(final org.w3c.dom.Node root, int bgColorIndex) {

        org.w3c.dom.NodeList chidren = root.getChildNodes();
        if (chidren == null) return;

        for (int i = 0, total = chidren.getLength(); i < total; ++i) {
            org.w3c.dom.Node node = chidren.item(i);
            org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
            int idx = -1;
            org.w3c.dom.Node attr = attrs.getNamedItem("index");
            if (attr != null) {
                try { idx = java.lang.Integer.parseInt(attr.getNodeValue()); }
                catch (java.lang.NumberFormatException e) {}
            }
            if (idx == bgColorIndex) {
                int r = 204, g = 204, b = 204;
                attr = attrs.getNamedItem("red");
                if (attr != null) {
                    try { r = java.lang.Integer.parseInt(attr.getNodeValue()); }
                    catch (java.lang.NumberFormatException e) {}
                }
                attr = attrs.getNamedItem("green");
                if (attr != null) {
                    try { g = java.lang.Integer.parseInt(attr.getNodeValue()); }
                    catch (java.lang.NumberFormatException e) {}
                }
                attr = attrs.getNamedItem("blue");
                if (attr != null) {
                    try { b = java.lang.Integer.parseInt(attr.getNodeValue()); }
                    catch (java.lang.NumberFormatException e) {}
                }
                cBackground = new java.awt.Color(r, g, b);
            }
        }
    }

    /*==================================================================================================*/

    void cacheThumbnailImage(java.io.File file, int width, int height) {
        // Only single-frame sets with a known format are cached; an existing file is deleted
        // first, otherwise its parent directory is created.
        if (file == null) return;
        if (getImageCount() != 1 || sFormatName == null) return;
        // When the requested size equals the image size no pixels are stored, only the dimensions.
        boolean summaryOnly = (width == nWidth && height == nHeight);
        java.awt.Image img = silImages[0].getImage();
        // Pixel thumbnails need a BufferedImage; any other image type is not cached.
        if (!summaryOnly && !(img instanceof java.awt.image.BufferedImage)) return;    
        if (file.exists()) {
            file.delete();
        }
        else {
            java.io.File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        if (summaryOnly) {
            byte[] buffer = new byte[4];
            // Each dimension is written as two big-endian bytes, clamped to 65535; 800 becomes
            // 0x03 then 0x20.
            if (width > 0xFFFF) width = 0xFFFF;
            if (height > 0xFFFF) height = 0xFFFF;
            buffer[0] = (byte)(width >>> 8);
            buffer[1] = (byte)width;
            buffer[2] = (byte)(height >>> 8);
            buffer[3] = (byte)height;
            boolean success = V2CLocalFileHandler.saveToFile(file, buffer);
            // A failed write removes any partial file so no truncated entry remains.
            if (!success && file.exists()) file.delete();
        }
        else {
            V2CLocalFileHandler.saveThumbnail(file, (java.awt.image.BufferedImage)img);
        }
    }

    /**
     * IOException subtype carrying the measured dimensions, so createImageSet0 can build an error
     * set that reports them.
     */
    private static class ImageSizeException extends java.io.IOException {

        final int nWidth;
        final int nHeight;

        ImageSizeException(java.lang.String msg, int eiw, int eih) {
            super(msg);
            nWidth = eiw;
            nHeight = eih;
        }
    }
}
