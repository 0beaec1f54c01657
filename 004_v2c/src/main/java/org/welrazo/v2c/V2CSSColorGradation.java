/*
 * Parses a color gradation made of colors alternating with distances and turns it into one
 * GradientPaint per segment, along a horizontal or vertical axis. calcFixedDistance resolves fixed
 * distances to pixels through a style sheet, while getPaints sizes percentage distances from the
 * width left over. calcFixedDistance must run before getPaints, otherwise fixed distances count as
 * 0. getPaints refills and returns the same array on every call.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GradientPaint;

public class V2CSSColorGradation {
   final boolean bLeft;
   final Color[] clColor;
   final V2CSSDistance[] dlDistance;
   final int[] ilDistance;
   final GradientPaint[] gplPaint;


   static V2CSSColorGradation parse(String value) {
      if (value == null) {
         return null;
      }

      String[] sl = V2CMiscUtil.split(value, ' ', true);
      int length;
      // At least three tokens are needed: a color, a distance and a color.
      if (sl == null || (length = sl.length) < 3)
         return null;

      boolean bLeft;
      String s = sl[0];
      // An optional leading "left" or "top" is dropped by shifting the tokens down. Only "left"
      // gives a horizontal gradient; a missing keyword behaves like "top".
      if ((bLeft = s.equals("left")) || s.equals("top")) {
         for (int i = 1; i < length; ++i)
            sl[i-1] = sl[i];
         --length;
      }

      // The remaining tokens must alternate color, distance, ..., color, so their count is odd:
      // "red 10px blue 50% green" gives 5 tokens, 2 distances and 3 colors.
      if ((length%2) == 0)
         return null;

      int nColors = length/2;
      Color[] clColor = new Color[nColors+1];
      V2CSSDistance[] dlDistance = new V2CSSDistance[nColors];

      for (int i = 0; i <= nColors; ++i) {
         V2CSSColor csc = V2CSSColor.parseColor(sl[2*i]);
         if (csc == null) {
            return null;
         }
         // Colors are resolved here, so usc(...) colors keep the value they had at parse time.
         clColor[i] = csc.getColor();
      }

      for (int i = 0; i < nColors; ++i) {
         V2CSSDistance dl = V2CSSDistance.parse(sl[2*i+1], 32);
         if (dl == null || dl.getValue() < 0.0f) {
            return null;
         }
         dlDistance[i] = dl;
      }

      return new V2CSSColorGradation(bLeft, clColor, dlDistance);
   }

   public V2CSSColorGradation(
      boolean bLeft,
      Color[] clColor,
      V2CSSDistance[] dlDistance)
   {
      this.bLeft = bLeft;
      this.clColor = clColor;

      this.dlDistance = dlDistance;
      ilDistance = new int[dlDistance.length];

      gplPaint = new GradientPaint[dlDistance.length];
   }

   boolean isLeft() {
      return bLeft;
   }

   void calcFixedDistance(V2CStyleSheet styleSheet) {
      V2CSSDistance[] dlDistance = this.dlDistance;
      int[] ilDistance = this.ilDistance;
      
      for (int i = 0, length = dlDistance.length; i < length; ++i) {
         V2CSSDistance dl = dlDistance[i];
         if (!dl.isPercent()) {
            ilDistance[i] = (int)styleSheet.getValue(dl);
         }
      }
   }

   /*
    * Builds one gradient paint per color stop, starting at x; percentages
    * refer to the part of w left over by the fixed distances.
    */
   GradientPaint[] getPaints(int x, int w) {
      // s accumulates exact positions as a float while x holds the rounded start of the current
      // segment, so rounding errors do not build up across the stops.
      float s = x;
      Color c0 = clColor[0];
      int fw = 0;
      float pw = 0;
      V2CSSDistance[] dlDistance = this.dlDistance;
      int[] ilDistance = this.ilDistance;
      GradientPaint[] gplPaint = this.gplPaint;

      /* Having measured fixed widths and percentages
       */
      for (int i = 0, length = dlDistance.length; i < length; ++i) {
         V2CSSDistance dl = dlDistance[i];
         if (dl.isPercent()) {
            pw += dl.getValue();
         } else {
            fw += ilDistance[i];
         }
      }

      /* Then calculates the width a percent width refers to.
       */
      float rx = 0;
      // This is the leftover width for percentages; when their values sum above 1 it is divided by
      // that sum, so they share it proportionally. With w = 100, fixed widths of 20 and percent
      // values summing to 2, rx = 40, and a value of 1 gets 40 pixels. When the fixed widths fill
      // w, or there are no percentages, percent stops get zero width.
      if (fw < w && pw > 0) {
         rx = w - fw;
         if (pw > 1) {
            rx /= pw;
         }
      }

      /* Finally makes a table of gradient-paints
       */
      for (int i = 0, length = dlDistance.length; i < length; ++i) {
         V2CSSDistance dl = dlDistance[i];

         float dx;
         if (dl.isPercent()) {
            dx = (float)rx * dl.getValue();
         } else {
            dx = (float)ilDistance[i];
         }

         float t = s + dx;
         Color c1 = clColor[i+1];

         GradientPaint gp;

         int ix = Math.round(t);
         // A segment that rounds to no width gets a null paint, but its end color still becomes
         // the next start color. When bLeft is false, x is the starting y coordinate.
         if (ix > x) {
            if (bLeft) {
               gp = new GradientPaint(x, 0, c0, ix, 0, c1);
            } else {
               gp = new GradientPaint(0, x, c0, 0, ix, c1);
            }
         } else {
            gp = null;
         }
         gplPaint[i] = gp;
         c0 = c1;
         s = t;
         x = ix;
      }

      return gplPaint;
   }
}
