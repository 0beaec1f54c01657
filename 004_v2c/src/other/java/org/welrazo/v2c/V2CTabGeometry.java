/*
 * Holds the layout settings of a tab area and converts them to and from a packed property value.
 * The constructor reads each setting and asks V2CTabbedPane.checkTabConfig whether the position,
 * style, layout and width mode work together. If not, it falls back step by step to a combination
 * the check accepts. getSaveValue writes the settings under the same keys, and a null value gives
 * defaults. equals compares every setting, while hashCode uses only the position, the flags and
 * the font size.
 */
package org.welrazo.v2c;

/* V2CTabGeometry.java

   編集可能タブ領域の情報
   
   int NUMMAXTITLELENGTH 10 タイトル長の初期値
   int MINTABHEIGHT 10 タブ高さ設定の最小値
   int MAXTABHEIGHT 50 タブ高さ設定の最大値
   int MINTABWIDTH 30 タブ幅設定の最小値
   int TAB_TOP 0 タブ領域の位置の上
   int TAB_LEFT 1 タブ領域の位置の左
   int TAB_BOTTOM 2 タブ領域の位置の下
   int TAB_RIGHT 3 タブ領域の位置の右
   int TABWIDTH_FREE 0 自由なサイズ
   int TABWIDTH_NCHAR 1 文字数で制限
   int TABWIDTH_FIX 2 固定幅
   int MINFONTSIZE 5 最小フォントサイズ
   int MAXFONTSIZE 30 最大フォントサイズ
   int nTabPosition; タブ位置
   boolean bFlatTab;
   int nFixedTabHeight タブの高さ(0以下では未設定)
   boolean bScrollTabLayout; false:折り返し true:スクロール
   boolean bUseScrollBar;
   int nLimitTabWidth;
   int nMaxFullLengthTab;
   int nMaxTitleLength;
   int nFixedTabWidth;
   int nMaxFixedTabWidth;
   int nFontSize;
   boolean bShowIcon;
   boolean bShowSingleTab;
   public V2CTabGeometry(V2CPackedPropValue vValue)
   V2CPackedPropValue getSaveValue()
   public int hashCode()
   public boolean equals(Object o)

*/

public class V2CTabGeometry {

    static final int NUMMAXFULLLENGTHTAB = 4 + 1 - 1;
    static final int NUMMAXTITLELENGTH = 10 + 1 - 1;
    static final int MINTABHEIGHT = 10 + 1 - 1;
    static final int MAXTABHEIGHT = 50 + 1 - 1;
    static final int MINTABWIDTH = 30 + 1 - 1;
    static final int TAB_TOP = 0;
    static final int TAB_LEFT = 1;
    static final int TAB_BOTTOM = 2;
    static final int TAB_RIGHT = 3;
    static final int TABWIDTH_FREE = 0;
    static final int TABWIDTH_NCHAR = 1;
    static final int TABWIDTH_FIX = 2;
    static final int MINFONTSIZE = 5 + 1 - 1;
    static final int MAXFONTSIZE = 30 + 1 - 1;

    int nTabPosition;
    boolean bFlatTab;
    int nFixedTabHeight;
    boolean bScrollTabLayout; // false:折り返し true:スクロール
    boolean bUseScrollBar;
    int nLimitTabWidth;
    int nMaxFullLengthTab;
    int nMaxTitleLength;
    int nFixedTabWidth;
    int nMaxFixedTabWidth;
    int nFontSize;
    boolean bShowIcon;
    boolean bShowSingleTab;

    public V2CTabGeometry(V2CPackedPropValue vValue) {

	if (vValue != null) {
	    int nTabPosition = vValue.getIntInRange('P', TAB_TOP, TAB_RIGHT);
	    String sTabStyle = vValue.getString('S');
	    boolean bFlatTab = (sTabStyle != null &&
		sTabStyle.equals("F"));
	    int nFixedTabHeight = vValue.getInt('h');
	    // A fixed height below MINTABHEIGHT leaves the field at 0, meaning unset, and larger
	    // values are capped. So 5 stays unset and 70 becomes 50.
	    if (nFixedTabHeight >= MINTABHEIGHT) {
		this.nFixedTabHeight = Math.min(nFixedTabHeight,
		    MAXTABHEIGHT);
	    }
	    boolean bScrollTabLayout = vValue.getBoolean('s');
	    int nLimitTabWidth = vValue.getIntInRange('L',
		TABWIDTH_FREE, TABWIDTH_FIX);
	    int nMaxFullLengthTab = vValue.getIntGE('N', 0);
	    int nMaxTitleLength = vValue.getIntGE('C', 2);
	    int nFixedTabWidth = vValue.getIntGE('W',
		MINTABWIDTH);
	    // The fixed width read just above is passed as the bound for the maximum fixed width.
	    int nMaxFixedTabWidth = vValue.getIntGE('X',
		nFixedTabWidth);
	    boolean bShowSingleTab = vValue.getBoolean('l');
	    int nFontSize = vValue.getIntInRangeIfExists('F',
		MINFONTSIZE, MAXFONTSIZE);
	    this.bUseScrollBar = vValue.getBoolean('b');
	    // The key stores the inverse, and getSaveValue writes !bShowIcon to match.
	    this.bShowIcon = !vValue.getBoolean('i');
	    // bCheckUI records whether an accepted combination has been found. The first fallback
	    // switches to flat tabs when tab components cannot be used and the flat variant passes the
	    // check.
	    if (!V2CTabbedPane.checkTabConfig(nTabPosition,
		    bFlatTab, bScrollTabLayout, nLimitTabWidth)) {
		boolean bCheckUI = false;
		if (!V2CTabbedPane.bCanUseTabComponent && !bFlatTab &&
		    V2CTabbedPane.checkTabConfig(nTabPosition,
			true, bScrollTabLayout, nLimitTabWidth)) {
		    bCheckUI = true;
		    bFlatTab = true;
		}
		boolean bForMac = V2CApp.isMacintosh();
		// On a Mac, when the flat fallback did not succeed, a non-flat style whose scroll setting
		// differs from the platform standard first tries that standard. Next, top or bottom
		// scrolling tabs with fixed width under Java below 1.6 try the character-count width mode.
		if (!bCheckUI && bForMac) {
		    if (!bFlatTab && bScrollTabLayout !=
			V2CTabbedPane.bMacSTDScrollTabLayout) {
			bScrollTabLayout = V2CTabbedPane.bMacSTDScrollTabLayout;
			if (V2CTabbedPane.checkTabConfig(
			    nTabPosition, bFlatTab, bScrollTabLayout,
			    nLimitTabWidth)) {
			    bCheckUI = true;
			}
		    }
		    if (!bCheckUI && (nTabPosition == TAB_TOP
			|| nTabPosition == TAB_BOTTOM)
			&& !bFlatTab && bScrollTabLayout &&
			nLimitTabWidth == TABWIDTH_FIX &&
			V2CApp.javaVersionLessThan(1, 6) &&
			V2CTabbedPane.checkTabConfig(
			    nTabPosition, bFlatTab,
			    bScrollTabLayout, TABWIDTH_NCHAR)) {
			// Java 1.6 未満では固定幅の代わりに文字数制限を使う
			nLimitTabWidth =  TABWIDTH_NCHAR;
			bCheckUI = true;
		    }
		}
		// When no combination passed, the settings reset to top, non-flat and free width. Tabs
		// wrap, except on a Mac, which uses its standard scroll layout.
		if (!bCheckUI) {
		    nTabPosition = TAB_TOP;
		    bFlatTab = false;
		    bScrollTabLayout = bForMac ?
			V2CTabbedPane.bMacSTDScrollTabLayout : false;
		    nLimitTabWidth = TABWIDTH_FREE;
		}
	    }
	    this.nTabPosition = nTabPosition;
	    this.bFlatTab = bFlatTab;
	    this.bScrollTabLayout = bScrollTabLayout;
	    this.nLimitTabWidth = nLimitTabWidth;
	    this.nMaxFullLengthTab = nMaxFullLengthTab;
	    this.nMaxTitleLength = nMaxTitleLength;
	    this.nFixedTabWidth = nFixedTabWidth;
	    this.nMaxFixedTabWidth = nMaxFixedTabWidth;
	    this.bShowSingleTab = bShowSingleTab;
	    this.nFontSize = nFontSize;
	}
	else {
	    // These are the defaults for a null value. Fields not set here stay at 0 or false, so the
	    // position is TAB_TOP and no fixed height is set.
	    this.nMaxFullLengthTab = -1;
	    this.nMaxTitleLength = NUMMAXTITLELENGTH;
	    this.nFixedTabWidth = 100;
	    this.nMaxFixedTabWidth = 150;
	    this.nFontSize = V2CTabbedPane.nDefaultFontSize;
	    this.bShowIcon = true;
	}
    }
    V2CPackedPropValue getSaveValue() {
	V2CPackedPropValue vValue = new V2CPackedPropValue();
	vValue.setInt('P', nTabPosition);
	// Flat style, height and font size are written only when set, so unset values produce no key.
	if (bFlatTab) vValue.setString('S', "F");
	if (nFixedTabHeight > 0) {
	    vValue.setInt('h', nFixedTabHeight);
	}
	vValue.setBoolean('s', bScrollTabLayout);
	vValue.setBoolean('b', bUseScrollBar);
	vValue.setInt('L', nLimitTabWidth);
	vValue.setInt('N', nMaxFullLengthTab);
	vValue.setInt('C', nMaxTitleLength);
	vValue.setInt('W', nFixedTabWidth);
	vValue.setInt('X', nMaxFixedTabWidth);
	vValue.setBoolean('l', bShowSingleTab);
	if (nFontSize > 0) {
	    vValue.setInt('F', nFontSize);
	}
	vValue.setBoolean('i', !bShowIcon);
	return vValue;
    }
    public int hashCode() {
	// The position fills the low bits, the five flags take bits 26 to 30, and the font size is
	// shifted left by 8. For TAB_LEFT, flat tabs and font size 12, with the other flags false, the
	// result is 0x40000C01.
	return (nTabPosition | (bFlatTab ? 0x40000000 : 0) |
		(bScrollTabLayout ? 0x20000000 : 0) |
		(bUseScrollBar ? 0x10000000 : 0) |
		(bShowIcon ? 0x08000000 : 0) |
		(bShowSingleTab ? 0x04000000 : 0)) |
	       (nFontSize << 8);
    }
    public boolean equals(Object o) {
	if (this == o) return true;
	// instanceof lets subclass instances compare equal too. Fields left out of hashCode are still
	// compared here, so equal objects still get equal hash codes.
	if (!(o instanceof V2CTabGeometry)) return false;

	V2CTabGeometry vGeometry = (V2CTabGeometry)o;

	return (nTabPosition == vGeometry.nTabPosition &&
	    bFlatTab == vGeometry.bFlatTab &&
	    nFixedTabHeight == vGeometry.nFixedTabHeight &&
	    bScrollTabLayout == vGeometry.bScrollTabLayout &&
	    bUseScrollBar == vGeometry.bUseScrollBar &&
	    nLimitTabWidth == vGeometry.nLimitTabWidth &&
	    nMaxFullLengthTab == vGeometry.nMaxFullLengthTab &&
	    nMaxTitleLength == vGeometry.nMaxTitleLength &&
	    nFixedTabWidth == vGeometry.nFixedTabWidth &&
	    nMaxFixedTabWidth == vGeometry.nMaxFixedTabWidth &&
	    nFontSize == vGeometry.nFontSize &&
	    bShowIcon == vGeometry.bShowIcon &&
	    bShowSingleTab == vGeometry.bShowSingleTab);
    }
}
