/*
 * Parses a CSS-like box-shadow value into offsets, blur radius, spread and color, and renders the
 * blur as a set of small translucent images. parse reads two to four lengths and then an optional
 * color, and the constructor derives the inset from the radius. getBorderImage builds the images
 * on its first call and caches them in bilBorder: four straight edge strips, four corner squares
 * and a solid fill tile. Every alpha ramp follows one Gaussian falloff table, which getERF
 * computes once and keeps in a static field; calcFactor and calcAlpha interpolate that table.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CSSBoxShadow {
   /**
    * Offsets, blur radius and spread, in that order; entries beyond those parsed stay null, and
    * getRadius and getSpread read a null entry as 0.
    */
   final V2CSSDistance[] ssdlLength;
   final V2CSSColor sscColor;

   /**
    * Slots 8 to 16 are filled by createBorderImage; the field stays null until getBorderImage is
    * called, and remains null when the radius is not positive.
    */
   BufferedImage[] bilBorder;
   int nInset;

   /**
    * Matches one length token: an optional minus, digits, then letters, digits or dots, or a bare
    * 0; whitespace or the end of the string must follow it.
    */
   static final Pattern pLength =
      Pattern.compile("(-?\\d+[\\w.]+|0)(?:\\s+|$)");

   private static final int NINTP = 20;
   private static final float fDX = 2.0f;
   private static float[] flERF;

   static V2CSSBoxShadow parse(String value) {
      Matcher m = pLength.matcher(value);
      V2CSSDistance[] ssdl = new V2CSSDistance[4];
      int pos = 0;
      int nLength = 0;
      V2CSSColor scColor = null;

      // Reads at most four lengths, each starting exactly where the previous one ended, so the
      // first text that is not a length stops the loop and is left for the color.
      for (int i = 0; i < 4 && m.find(pos); ++i) {
         if (m.start() != pos) break;
         pos = m.end();

         V2CSSDistance dl = V2CSSDistance.parse(m.group(1));
         if (dl == null)
            return null;
         ssdl[nLength++] = dl;
      }

      // Both offsets are required; blur and spread are optional.
      if (nLength < 2)
         return null;

      if (nLength >= 3 && ssdl[2].isNegative())
         // negative blur-radius
         return null;

      // Whatever text follows the lengths goes to the color parser; a null result there becomes
      // black in the constructor.
      if (pos < value.length()) {
         scColor = V2CSSColor.parseColor(value.substring(pos));
      }

      return new V2CSSBoxShadow(ssdl, scColor);
   }

   private V2CSSBoxShadow(V2CSSDistance[] ssdlLength, V2CSSColor sscColor) {
      this.ssdlLength = ssdlLength;
      this.sscColor = sscColor != null ? sscColor : new V2CSSColor(Color.BLACK);

      // The radius is an int, so this equals the radius: 5 gives (int)10.0 / 2 = 5.
      nInset = (int)(fDX * getRadius()) / 2;
   }

   /*
    * Builds (once) a table of 1 minus the normalized cumulative Gaussian,
    * sampled at NINTP+1 points.
    */
   static float[] getERF() {
      if (flERF == null) {
         double fSigma = 0.1052631587f;
         double fDelta = fSigma * fSigma/2;
         int nMin = NINTP/2;

         float[] fl = new float[NINTP+1];
         fl[0] = 0;
         fl[NINTP] = 0;
         // Samples a Gaussian centered on index NINTP/2; the two endpoints are forced to 0.
         for (int i = 1; i < NINTP; ++i) {
            fl[i] = (float)Math.exp(-(i-nMin) * (i-nMin) * fDelta);
         }

         float[] flSum = new float[NINTP+1];
         float fSum = 0;
         // Trapezoid rule: each step adds the mean of two neighbouring samples, so flSum[i] holds
         // the area from index 0 to i.
         for (int i = 1; i <= NINTP; ++i) {
            fSum += (fl[i-1] + fl[i])/2;
            flSum[i] = fSum;
         }

         float fFactor = 1/fSum;
         for (int i = 1; i <= NINTP; ++i) {
            // Dividing by the total area makes the table fall from 1 at index 0 to about 0 at
            // index NINTP.
            flSum[i] = 1-flSum[i] * fFactor;
         }
         flSum[0] = 1;

         flERF = flSum;
      }

      return flERF;
   }

   /**
    * Maps a distance x to a factor from 1 down to 0. fRange converts pixels to table steps, and
    * positions between two entries are linearly interpolated. With radius 5, fRange is 20/10 = 2,
    * so x = 3 lands on index 6, and any x of 10 or more reaches index 20 and returns 0.
    */
   static float calcFactor(float x, float fRange, float[] fl) {
      if (x <= 0)
         return 1;
      float f = x * fRange;
      int i = (int)f;
      if (i >= NINTP)
         return 0;
      float f0 = fl[i];

      return f0 + (f-i) * (fl[i+1]-f0);
   }

   static int calcAlpha(int x, float fRange, int nAlpha, float[] fl) {
      return calcAlpha(x, 1f, fRange, nAlpha, fl);
   }
      
   static int calcAlpha(int x, float fScale, float fRange,
                        int nAlpha, float[] fl) {
      // fScale lets a corner pixel multiply the falloff along one axis by the falloff along the
      // other.
      return Math.round(nAlpha * calcFactor(x, fRange, fl) * fScale);
   }

   /**
    * Alpha at distance 0 equals the color's own alpha and fades to 0 over d = 2 * radius pixels;
    * each pixel combines the color's RGB with the alpha from calcAlpha.
    */
   void createBorderImage() {
      int r = getRadius();
      if (r <= 0)
         return;

      float[] fl = getERF();
      // NINTP table steps span 2r pixels, so the falloff reaches 0 exactly at distance d.
      float fRange = NINTP/(float)(2*r);
      int d = (int)(fDX*r);
      int dm = d-1;
      // One pixel buffer serves every image: d*d covers the corner squares and 10*d the strips,
      // because for d under 10 the floor of 100 exceeds 10*d, and otherwise d*d does.
      int[] n = new int[Math.max(d*d, 10*10)]; // 10 is sufficient.
      int i;
      Color cColor = sscColor.getColor();
      int nRGB = cColor.getRGB();
      int nRGBColor = nRGB&0xFFFFFF;
      int nAlpha = nRGB>>>24;
      Color cTransparentBG = new Color(0, true);

      // Only slots 8 through 16 are filled; the lower slots stay null.
      BufferedImage[] bil = new BufferedImage[17];
      bilBorder = bil;

      GraphicsConfiguration gc = V2CMain.v2cMain.getGraphicsConfiguration();

      BufferedImage bi;

      bi = gc.createCompatibleImage(10, d, Transparency.TRANSLUCENT);
      i = 0;
      for (int y = 0; y < d; ++y) {
         // The row y = dm has distance 0, so this strip is at full alpha on its bottom row and
         // fades upward.
         int a = nRGBColor | (calcAlpha(dm-y, fRange, nAlpha, fl) << 24);
         for (int x = 0; x < 10; ++x) {
            n[i++] = a;
         }
      }
      bi.setRGB(0, 0, 10, d, n, 0, 10);
      bil[8] = bi;

      bi = gc.createCompatibleImage(d, 10, Transparency.TRANSLUCENT);
      i = 0;
      // Filled column by column: k starts at column x of row 0 and steps down by the scanline
      // width d. Alpha is full at the right column and fades leftward.
      for (int x = 0; x < d; ++x) {
         int a = nRGBColor | (calcAlpha(dm-x, fRange, nAlpha, fl) << 24);
         int k = i++;
         for (int y = 0; y < 10; ++y) {
            n[k] = a;
            k += d;
         }
      }
      bi.setRGB(0, 0, d, 10, n, 0, d);
      bil[10] = bi;

      bi = gc.createCompatibleImage(10, d, Transparency.TRANSLUCENT);
      i = 0;
      for (int y = 0; y < d; ++y) {
         // Mirror of slot 8: full alpha on the top row, fading downward.
         int a = nRGBColor | (calcAlpha(y, fRange, nAlpha, fl) << 24);
         for (int x = 0; x < 10; ++x) {
            n[i++] = a;
         }
      }
      bi.setRGB(0, 0, 10, d, n, 0, 10);
      bil[12] = bi;

      bi = gc.createCompatibleImage(d, 10, Transparency.TRANSLUCENT);
      i = 0;
      for (int x = 0; x < d; ++x) {
         // Mirror of slot 10: full alpha at the left column, fading rightward.
         int a = nRGBColor | (calcAlpha(x, fRange, nAlpha, fl) << 24);
         int k = i++;
         for (int y = 0; y < 10; ++y) {
            n[k] = a;
            k += d;
         }
      }
      bi.setRGB(0, 0, d, 10, n, 0, d);
      bil[14] = bi;

      bi = gc.createCompatibleImage(d, d, Transparency.TRANSLUCENT);
      i = 0;
      for (int y = 0; y < d; ++y) {
         // Each corner pixel's alpha is the row factor times the column falloff, so this square is
         // full only at its bottom-right pixel and fades toward the top-left.
         float fFactor = calcFactor(dm-y, fRange, fl);
         for (int x = 0; x < d; ++x) {
            n[i++] = nRGBColor | (calcAlpha(dm-x, fFactor, fRange, nAlpha, fl) << 24);
         }
      }
      bi.setRGB(0, 0, d, d, n, 0, d);
      bil[9] = bi;

      // The remaining corners flip the row and column directions: slot 11 peaks at the top-right
      // pixel, slot 13 at the top-left and slot 15 at the bottom-left.
      bi = gc.createCompatibleImage(d, d, Transparency.TRANSLUCENT);
      i = 0;
      for (int y = 0; y < d; ++y) {
         float fFactor = calcFactor(y, fRange, fl);
         for (int x = 0; x < d; ++x) {
            n[i++] = nRGBColor | (calcAlpha(dm-x, fFactor, fRange, nAlpha, fl) << 24);
         }
      }
      bi.setRGB(0, 0, d, d, n, 0, d);
      bil[11] = bi;

      bi = gc.createCompatibleImage(d, d, Transparency.TRANSLUCENT);
      i = 0;
      for (int y = 0; y < d; ++y) {
         float fFactor = calcFactor(y, fRange, fl);
         for (int x = 0; x < d; ++x) {
            n[i++] = nRGBColor | (calcAlpha(x, fFactor, fRange, nAlpha, fl) << 24);
         }
      }
      bi.setRGB(0, 0, d, d, n, 0, d);
      bil[13] = bi;

      bi = gc.createCompatibleImage(d, d, Transparency.TRANSLUCENT);
      i = 0;
      for (int y = 0; y < d; ++y) {
         float fFactor = calcFactor(dm-y, fRange, fl);
         for (int x = 0; x < d; ++x) {
            n[i++] = nRGBColor | (calcAlpha(x, fFactor, fRange, nAlpha, fl) << 24);
         }
      }
      bi.setRGB(0, 0, d, d, n, 0, d);
      bil[15] = bi;

      // Background image
      bi = gc.createCompatibleImage(10, 10, Transparency.TRANSLUCENT);
      // A 10x10 tile of the solid shadow color, including its alpha, for the area inside the blur.
      Graphics2D g2d = bi.createGraphics();
      g2d.setColor(cColor);
      g2d.fillRect(0, 0, 10, 10);
      g2d.dispose();
      bil[16] = bi;
   }

   /**
    * Returns null when the radius is not positive.
    */
   BufferedImage[] getBorderImage() {
      if (bilBorder == null)
         createBorderImage();
      return bilBorder;
   }

   int getInset() {
      return nInset;
   }

   int getHOffset() {
      // Lengths are truncated toward zero to whole pixels, so 2.7 becomes 2.
      return (int)ssdlLength[0].getValue();
   }

   int getVOffset() {
      return (int)ssdlLength[1].getValue();
   }

   int getRadius() {
      V2CSSDistance dl = ssdlLength[2];
      return (dl != null) ? (int)dl.getValue() : 0;
   }

   int getSpread() {
      V2CSSDistance dl = ssdlLength[3];
      return (dl != null) ? (int)dl.getValue() : 0;
   }
}
