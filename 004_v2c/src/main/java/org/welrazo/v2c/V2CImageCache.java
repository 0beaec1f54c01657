/*
 * Shares decoded background images between panels: a static set of weak references holds each
 * entry, matched by absolute path, rescale settings and mirroring, so equal requests reuse one
 * object while it is still strongly held elsewhere. A new entry decodes its file on a low-priority
 * thread, applies the color rescale and horizontal flip, stores the result, then asks each
 * registered V2CThreadPanel to repaint. getImage returns null until that load finishes or when it
 * fails.
 */
package org.welrazo.v2c;

import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.ImageIO;

public class V2CImageCache {
	/**
	 * Holds WeakReference entries, so the set alone keeps no image alive; every access
	 * synchronizes on the set.
	 */
	static HashSet hsImages = new HashSet();
	/**
	 * Scratch array for isEquivalent, shared by all instances and guarded by synchronizing on
	 * itself.
	 */
	static float[] flBuf = new float[4];

	File			fFile;
	String			sAbsPath;
	BufferedImage	biImage;
	RescaleOp		ropRescale;
	boolean			bMirror;
	boolean			bError;
	/**
	 * Panels to repaint once loading finishes; guarded by its own lock because the loader thread
	 * reads it.
	 */
	ArrayList		alClient = new ArrayList();
	
	static V2CImageCache getFromLocalFile(String fpath) {
		return getFromLocalFile(fpath, null, false, null);
	}
	
	static V2CImageCache getFromLocalFile(String fpath, RescaleOp rop, boolean mirror, V2CThreadPanel tp){
		File file = new File(fpath);
		String absPath = file.getAbsolutePath();
		if (absPath == null) {
			return null;
		}
		V2CImageCache ic = null;
		
		synchronized (hsImages) {
			// Cleared references are pruned during the same scan that looks for a match.
			Iterator it = hsImages.iterator();
			while (it.hasNext()) {
				Reference r = (Reference)it.next();
				V2CImageCache im = (V2CImageCache)r.get();
				if (im == null) {
					it.remove();
				} else {
					if (im.isEquivalent(absPath, rop, mirror)) {
						ic = im;
						break;
					}
				}
			}
			if (ic != null) {
				return ic;
			}
			
			// Created and registered while still holding the lock, so two callers with the same
			// settings cannot both add an entry.
			V2CImageCache newImage = new V2CImageCache(file, rop, mirror, tp);
			hsImages.add(new WeakReference(newImage));
			return newImage;
		}
	}
	
	public V2CImageCache(File file, RescaleOp rop, boolean mirror, V2CThreadPanel tp) {
		// A missing file leaves fFile and sAbsPath null and starts no load, so getImage keeps
		// returning null and isEquivalent never matches this entry.
		if (!file.exists()) {
			bError = true;
			return;
		}
		fFile = file;
		bMirror = mirror;
		sAbsPath = fFile.getAbsolutePath();
		ropRescale = rop;
		synchronized (alClient) {
			alClient.add(tp);
		}
		loadImageBackground();
	}
	
	void removeClient(V2CThreadPanel tp) {
		synchronized (alClient) {
			alClient.remove(tp);
		}
	}

	/**
	 * Runs on the background thread; biImage is assigned only after all processing is done.
	 */
	void loadImage() {
		BufferedImage image = null;
		
		try {
			if (fFile != null) {
				image = ImageIO.read(fFile);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			bError = true;
			return;
		}
		if (image == null) {
			bError = true;
			return;
		}
		if (image.getColorModel().getTransparency() !=
			Transparency.OPAQUE) {
			image = V2CSwingUtil.convertToCompatibeImage(image);
		}

		biImage = doImageOp(image);
		
		synchronized (alClient) {
			for (int i=0; i<alClient.size(); ++i) {
				Object o = alClient.get(i);
				if (o instanceof V2CThreadPanel) {
					((V2CThreadPanel)o).forceRepaint();
				}
			}
		}
	}

	BufferedImage doImageOp(BufferedImage src) {
		if (ropRescale != null) {
			ColorModel cm = src.getColorModel();
			if (cm instanceof IndexColorModel) { // convert indexed images before rescaling
				// RescaleOp rejects IndexColorModel sources, so the image is first redrawn into a
				// compatible image.
				BufferedImage tmp =
					V2CMain.v2cMain.getGraphicsConfiguration().createCompatibleImage(src.getWidth(), src.getHeight());
				Graphics g = tmp.getGraphics();
				g.drawImage(src, 0, 0, null);
				g.dispose();
				src = tmp;
			}
			try {
				// Filters in place; on failure only a status message is set and the image goes on
				// as it is.
				ropRescale.filter(src, src);
			} catch (Exception ee) {
				V2CMain.setMessage(
					"背景画像の色変換に失敗しました。");
			}
		}
		if (bMirror) {
			// Maps x to width - x with y unchanged; for a 100-pixel-wide image x = 0 lands at 100
			// and x = 100 at 0.
			AffineTransform at = new AffineTransform(
						-1.0f, 0.0f, 0.0f, 1.0f, src.getWidth(), 0.0f);
			AffineTransformOp atfilter = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			BufferedImage s = null;
			try {
				// A null destination lets the op build its own; if that throws, the flip is
				// retried into a compatible image, and if that also fails the unflipped image is
				// kept.
				src = atfilter.filter(src, s);
			} catch (Exception ee) {
				try {
					s = V2CMain.v2cMain.getGraphicsConfiguration().createCompatibleImage(src.getWidth(), src.getHeight());
					atfilter.filter(src, s);
					src = s;
				} catch (Exception ee1) {
					V2CMain.setMessage(
						"背景画像の左右反転に失敗しました。");
				}
			}
		}
		
		return src;
	}
	
	void loadImageBackground() {
		Thread th = new Thread(new Runnable() {
				public void run() {
					loadImage();
				}
			});
		// Each new entry starts its own loader thread.
		th.setPriority(Thread.MIN_PRIORITY); // best effort (^^ゞ
		th.start();
	}
	
	boolean isEquivalent(String fpath, RescaleOp rop, boolean mirror) {
		if (!fpath.equals(sAbsPath)) {
			return false;
		}
		if (mirror != bMirror) {
			return false;
		}
		
		if (rop == null) {
			return (ropRescale == null);
		}

		if (ropRescale == null) {
			return false;
		}
		
		synchronized (flBuf) {
			// Only the first scale factor and offset are compared; both calls write into flBuf,
			// but each [0] is read before the next call overwrites it.
			if (rop.getScaleFactors(flBuf)[0] != ropRescale.getScaleFactors(flBuf)[0]) {
				return false;
			}
			if (rop.getOffsets(flBuf)[0] != ropRescale.getOffsets(flBuf)[0]) {
				return false;
			}
		}
		return true;
	}

	BufferedImage getImage() {
		return biImage;
	}
}
