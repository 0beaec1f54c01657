/*
 * Represents an unnamed highlight style, built from a predecessor packed value, from the current
 * choices of a selection panel, or from a pair of colours. It saves through the superclass with a
 * false flag. It also builds a one-line description of the set attributes, each entry ending in
 * '|'.
 */
package org.welrazo.v2c;

import java.awt.Color;

public class V2CAnonHighlightStyle extends V2CHighlightStyle
{
  public V2CAnonHighlightStyle(V2CPackedPropValue vPredecessor)
  {
    super(vPredecessor);
    // The name is cleared after the superclass copies the predecessor, so this style stays unnamed
    // whatever that value held.
    sName = null;
  }

  public V2CAnonHighlightStyle() { this(null, null); }

  public V2CAnonHighlightStyle(V2CHighlightSelectionPanel hsp)
  {
    cForeground = hsp.getTextForeground();
    cBackground = hsp.getTextBackground();
    bBold = hsp.getBold();
    bItalic = hsp.getItalic();
    bStrike = hsp.getStrike();
    bUnderline = hsp.getUnderline();
    checkDefined();
  }

  public V2CAnonHighlightStyle(Color cForeground, Color cBackground)
  {
    this.cForeground = cForeground;
    this.cBackground = cBackground;
    checkDefined();
  }

  V2CPackedPropValue getSaveValue() { return super.getSaveValue(false); }

  /**
   * Appends a prefix, then a label for each set attribute, adding the colour text for colours.
   * With only a foreground colour set, the result is the prefix, then the foreground label with
   * its colour string, and the trailing '|' is cut off.
   */
  String getDescription()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("直接指定：");
    if(cForeground != null)
      appendDesc(sb, "文字色", V2CSwingUtil.colorToString(cForeground));
    if(cBackground != null)
      appendDesc(sb, "背景色", V2CSwingUtil.colorToString(cBackground));
    if(bBold)
      appendDesc(sb, "太字", null);
    if(bItalic)
      appendDesc(sb, "斜体", null);
    if(bUnderline)
      appendDesc(sb, "下線", null);

    // This trims only a trailing separator. When no attribute is set, the string ends with the
    // prefix and nothing is removed.
    if(sb.charAt(sb.length() - 1) == '|') sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  private void appendDesc(StringBuffer sb, String sName, String sValue)
  {
    sb.append(sName);
    if(sValue != null) sb.append(sValue);
    sb.append('|');
  }
}
