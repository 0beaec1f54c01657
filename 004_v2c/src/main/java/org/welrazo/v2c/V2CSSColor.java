/*
 * Parses CSS-like color text into V2CSSColor values, each holding either a fixed AWT Color or an
 * index naming one of the application's configurable colors. parseColorArray scans the string left
 * to right, trying #hex, rgb()/rgba(), usc(...) and color names, and accepts a trailing !important
 * flag; parseColor is the single-color case. An indexed color is resolved only when getColor is
 * called, so it reflects the thread style and panel colors in effect at that moment.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CSSColor {
   private static final boolean bDbg = false;

   /**
    * Indices used by usc(...) names. The default of iColorIndex is 0, which matches none of them,
    * so getColor returns null when no fixed color is set either.
    */
   static final int FG = 1;
   static final int BG = 2;
   static final int BOOKMARK    = 3;
   static final int NEWMARK     = 4;
   static final int PREVIEWMARK = 5;
   static final int SEPARATOR   = 6;

   int iColorIndex;
   Color cColor;
   boolean bImportant;

   /**
    * One hex matcher is reused for every '#' in a call; a color name needs a letter followed by at
    * least one more letter or digit.
    */
   private static Pattern
   pSharpColor   = Pattern.compile("[\\dA-Fa-f]+"),
   pRGBAColor    = Pattern.compile("rgba?\\(\\s*(\\d+%?)\\s*,\\s*(\\d+%?)\\s*,\\s*(\\d+%?)\\s*(?:,\\s*([\\d.]+%?)\\s*)?\\)"),
   pUserDefinedColor = Pattern.compile("usc\\(\\s*(\\w+)\\s*\\)"),
   pNamedColor   = Pattern.compile("\\p{Alpha}\\p{Alnum}+");

   /*
    * Finds a color value:
    *   #rgb, #rrggbb
    *   usc(FG|BG|BookMark|NewMark|PreviewMark|Separator)
    *   color names such as blue, red, etc.
    *   rgb(...), rgba(...)
    */
   static V2CSSColor parseColor(String value) {
      V2CSSColor[] sscl = parseColorArray(value, 1);
      return (sscl != null) ? sscl[0] : null;
   }

   /*
    * Finds color values such as #rgb, #rrggbb, usc(...), or rgb cyan etc.
    * These values are separated by whitespace; '!important' ends the list.
    */
   static V2CSSColor[] parseColorArray(String value, int count) {
      Matcher m = pSharpColor.matcher(value);
      V2CSSColor[] sscl = new V2CSSColor[count];
      int i = 0;
      // Holds how many colors were already stored when !important was read; it is applied only
      // when that count equals 1.
      int iImportantPos = -1;

      int last = value.length();
      // Each branch leaves pos on the last character it consumed, so the loop's ++pos resumes just
      // after it. Any token that yields no color stops the scan and leaves the later slots null.
      for (int pos = 0; pos < last; ++pos) {
         char ch = value.charAt(pos);
         if (Character.isWhitespace(ch))
            continue;

         V2CSSColor sc = null;

         if (ch == '!') {
            boolean bImportant = false;
            // The flag counts only when the nine letters after '!' are followed by whitespace or
            // the end of the string; "!importantX" ends the scan.
            if (last >= (pos+10) && value.regionMatches(pos+1, "important", 0, 9)) {
               if (last > (pos+10)) {
                  bImportant = Character.isWhitespace(value.charAt(pos+10));
               } else {
                  bImportant = true;
               }
            }

            if (bImportant) {
               iImportantPos = i;
               // Skips the word. sc stays null here, so the check after the branches ends the loop
               // right after the flag.
               pos += 9;
            } else {
               break;
            }
         } else if (ch == '#') {
            int posStart = pos+1;
            // The hex digits must start right after '#'; an invalid value from parseHexColorString
            // leaves sc null and stops the scan.
            if (m.find(posStart) && m.start() == posStart) {
               int posEnd = m.end();
               Color c;

               int nLength = posEnd - posStart;
               c = V2CSwingUtil.parseHexColorString(value, posStart, posEnd, true);
               if (c != null) {
                  sc = new V2CSSColor(c);
               }

               pos = posEnd - 1;
            } else {
               break;
            }
         } else {
            if (ch == 'r') {
               Matcher rgbaMatch = pRGBAColor.matcher(value);

               if (rgbaMatch.find(pos) && rgbaMatch.start() == pos) {
                  final int nColor = 4;
                  if (rgbaMatch.groupCount() != nColor) {
                     break;
                  }

                  boolean bAlpha = true;
                  int c = 0;
                  int k;
                  for (k = 0; k < nColor; ++k) {
                     String sColor = rgbaMatch.group(k+1);
                     // The pattern requires the first three groups, so a null group here means the
                     // optional fourth one is absent.
                     if (sColor == null) {
                        if (k < 3) {
                           break;
                        } else {
                           bAlpha = false;
                           break;
                        }
                     }
                     if (sColor.length() == 0)
                        break;
                     boolean bPercent = (sColor.charAt(sColor.length()-1) == '%');
                     int n;
                     if (k < 3) {
                        // This must be integer.
                        n = V2CMiscUtil.parseInt(sColor, 0,
                                                 bPercent ? sColor.length()-1 : sColor.length(),
                                                 -1);
                     } else if (sColor.indexOf('.') < 0) {
                        // For an integer alpha, 1 means fully opaque and becomes 255; other
                        // integers are used as they are, so 0 stays transparent.
                        n = V2CMiscUtil.parseInt(sColor, 0,
                                                 bPercent ? sColor.length()-1: sColor.length(),
                                                 -1);
                        if (n == 1)
                           n = 255;
                     } else {
                        try {
                           // A decimal alpha is scaled, so 0.5 gives 127. A trailing '%' makes
                           // parseFloat throw, which ends parsing.
                           n = (int)(Float.parseFloat(sColor) * 255.0f);
                        } catch (NumberFormatException e) {
                           n = -1;
                           break;
                        }
                     }
                     if (n < 0)
                        break;
                     // Percentages scale to the 0-255 range: 50% gives (int)127.5 = 127.
                     if (bPercent)
                        n = (int)(n * 2.55f);
                     if (n > 255)
                        n = 255;
                     // Components are packed from high to low in parsing order, giving 0xRRGGBB,
                     // or 0xRRGGBBAA when alpha is present.
                     c = (c<<8)|n;
                  }
                  // A missing alpha component is allowed; any other failure ends parsing.
                  if (k < nColor && bAlpha)
                     break;

                  // This verifies the next char is '(' or 'a'.
                  if (value.charAt(pos+nColor-1) != (bAlpha ? 'a' : '('))
                     break;

                  if (bAlpha) {
                     // Moves the alpha byte from the bottom to the top, where Color expects it:
                     // rgba(255,0,0,0.5) packs to 0xFF00007F, and 0x7F000000 | 0x00FF0000 gives
                     // 0x7FFF0000.
                     c = ((c<<24) | (c>>>8));
                  }

                  sc = new V2CSSColor(new Color(c, bAlpha));

                  pos = rgbaMatch.end() - 1;
               }
            } else if (ch == 'u') {
               Matcher uc = pUserDefinedColor.matcher(value);
               if (uc.find(pos) && uc.start() == pos) {
                  // Names are matched case-sensitively; an unknown name leaves sc null, which
                  // stops the scan.
                  String sColor = value.substring(uc.start(1), uc.end(1));

                  int nIndex = -1;
                  if (sColor.equals("FG")) {
                     nIndex = FG;
                  } else if (sColor.equals("BG")) {
                     nIndex = BG;
                  } else if (sColor.equals("BookMark")) {
                     nIndex = BOOKMARK;
                  } else if (sColor.equals("NewMark")) {
                     nIndex = NEWMARK;
                  } else if (sColor.equals("PreviewMark")) {
                     nIndex = PREVIEWMARK;
                  } else if (sColor.equals("Separator")) {
                     nIndex = SEPARATOR;
                  }

                  if (nIndex >= 0) {
                     sc = new V2CSSColor(nIndex);
                  }

                  pos = uc.end() - 1;
               }
            }

            // Also reached when an 'r' or 'u' token produced no color from its function form.
            if (sc == null) {
               Matcher nc = pNamedColor.matcher(value);
               if (nc.find(pos)) {
                  // A name must start at the current position; anything else ends the scan.
                  if (nc.start() != pos)
                     break;

                  int posEnd = nc.end();
                  Color c = V2CSwingUtil.parseColorName(value.substring(pos, posEnd), false);
                  if (c != null)
                     sc = new V2CSSColor(c);

                  pos = posEnd - 1;
               }
            }
         }

         if (sc == null)
            break;

         // Only the first count colors are stored; a further color ends the scan.
         if (i >= count)
            break;

         sscl[i++] = sc;
      }

      // The flag is attached only when exactly one color was requested, exactly one was parsed,
      // and the flag followed it, as in "red !important". In "!important red" the flag ends the
      // scan before any color is read.
      if (count == 1 && i == 1 && iImportantPos == 1) {
         sscl[0].setImportant();
      }

      // Slots that were not parsed stay null; the array itself is never null.
      return sscl;
   }

   public V2CSSColor(Color c) {
      cColor = c;
   }

   public V2CSSColor(int index) {
      iColorIndex = index;
   }

   /*
    * Make 'this' 'important'.
    * @see #parseColorArray()
    */
   void setImportant() {
      bImportant = true;
   }

   /*
    * Returns whether 'this' is important.
    */
   boolean isImportant() {
      return bImportant;
   }

   /**
    * Fixed colors are returned as stored. Indexed colors are looked up on every call, so they
    * follow changes to the thread style and panel colors.
    */
   Color getColor() {
      if (cColor != null) {
         return cColor;
      }

      Color c = null;
      switch (iColorIndex) {
      case FG:
         c = V2CThreadStyle.getDefaultForeground();
         break;
      case BG:
         c = V2CThreadStyle.getThreadBackground();
         break;
      case BOOKMARK:
         c = V2CAbstractThreadPanel.cBookMarkBG;
	 break;
      case SEPARATOR:
	 // Unlike the other indices, SEPARATOR yields a constant color.
	 c = new Color(0xFF8C00);
	 break;
      case NEWMARK:
         c = V2CAbstractThreadPanel.cNewMarkBG;
	 break;
      case PREVIEWMARK:
         c = V2CAbstractThreadPanel.cWritePreviewMarkBG;
	 break;
      }

      return c;
   }
}
