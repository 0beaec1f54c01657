/*
 * Holds the tab layout settings for the client area, read from and written back to a packed
 * property value keyed by single letters. Given a packed value, the constructor clamps each field
 * and repairs combinations that V2CTabbedPane.checkTabConfig rejects. Given null, it fills a
 * default preset chosen by a static counter that every construction advances. getSaveValue encodes
 * the fields back under the same letters, and equals and hashCode compare two geometries as
 * settings.
 */
package org.welrazo.v2c;

/** クライアントエリア上のタブの配置設定を格納する */
public class V2CTabGeometry {
	static final int NUMMAXFULLLENGTHTAB = 4;
	
	static final int NUMMAXTITLELENGTH = 10;
	
	static final int MINTABHEIGHT = 10;
	static final int MAXTABHEIGHT = 50;
	static final int MINTABWIDTH = 30;
	
	static final int TAB_TOP = 0;
	static final int TAB_LEFT = 1;
	static final int TAB_BOTTOM = 2;
	static final int TAB_RIGHT = 3;
	
	static final int TABWIDTH_FREE = 0;
	static final int TABWIDTH_NCHAR = 1;
	static final int TABWIDTH_FIX = 2;
	
	static final int MINFONTSIZE = 5;
	static final int MAXFONTSIZE = 30;

	/**
	 * One of TAB_TOP to TAB_RIGHT; the constructor reads it within 0 to 3.
	 */
	int nTabPosition;
	boolean bFlatTab;
	/**
	 * Zero means no fixed height. Otherwise it lies between MINTABHEIGHT and MAXTABHEIGHT, and
	 * only then is it saved under 'h'.
	 */
	int nFixedTabHeight;
	boolean bScrollTabLayout;
	
	boolean bUseScrollBar;
	
	/**
	 * One of the TABWIDTH_ constants; the constructor reads it within 0 to 2.
	 */
	int nLimitTabWidth;
	int nMaxFullLengthTab;
	int nMaxTitleLength;
	int nFixedTabWidth;
	int nMaxFixedTabWidth;
	int nFontSize;
	boolean bShowIcon;
	boolean bShowSingleTab;
	
	public V2CTabGeometry(V2CPackedPropValue packedProp){
		if(packedProp != null){
			int nTabPosition = packedProp.getIntInRange('P', 0, 3);
			String strTabStyle = packedProp.getString('S');
			boolean bFlatTab = strTabStyle != null && strTabStyle.equals("F");
			int nFixedTabHeight = packedProp.getInt('h');
			// Heights below MINTABHEIGHT leave the field at 0, so no fixed height applies. Larger
			// heights are capped: 70 is stored as 50, and 5 leaves 0.
			if(nFixedTabHeight >= MINTABHEIGHT){
				this.nFixedTabHeight = Math.min(nFixedTabHeight, MAXTABHEIGHT);
			}
			boolean bScrollTab = packedProp.getBoolean('s');
			int nLimitTabWidth = packedProp.getIntInRange('L', 0, 2);
			int nMaxFullLengthTab = packedProp.getIntGE('N', 0);
			int nMaxTitleLength = packedProp.getIntGE('C', 2);
			int nFixedTabWidth = packedProp.getIntGE('W', MINTABWIDTH);
			// The maximum fixed width is never read below the fixed width just read, so W=120
			// makes X at least 120.
			int nMaxFixedTabWidth = packedProp.getIntGE('X', nFixedTabWidth);
			boolean bShowSingleTab = packedProp.getBoolean('l');
			int nFontSize = packedProp.getIntInRangeIfExists('F', MINFONTSIZE, MAXFONTSIZE);
			this.bUseScrollBar = packedProp.getBoolean('b');
			// The key records hidden icons, so the flag is inverted here and inverted again in
			// getSaveValue.
			this.bShowIcon = !packedProp.getBoolean('i');
			
			// When the requested combination is not accepted, the fallbacks are tried in order:
			// flat tabs, the Mac standard scroll layout, a character-count width limit, and
			// finally a plain top layout. The first change that checkTabConfig accepts is kept.
			if(!V2CTabbedPane.checkTabConfig(nTabPosition, bFlatTab, bScrollTab, nLimitTabWidth)){
				boolean bFound = false;
				
				// タブコンポーネントを使用できない場合
				if(!V2CTabbedPane.bCanUseTabComponent && !bFlatTab && V2CTabbedPane.checkTabConfig(nTabPosition, true, bScrollTab, nLimitTabWidth)){
					bFlatTab = true;
					bFound = true;
				}
				
				boolean bOnMac = V2CApp.isMacintosh();		
				
				if(!bFound && bOnMac){
					// Only non-flat tabs whose scroll setting differs from the Mac standard are
					// switched.
					if(!bFlatTab && bScrollTab != V2CTabbedPane.bMacSTDScrollTabLayout){
						bScrollTab = V2CTabbedPane.bMacSTDScrollTabLayout;
						if(V2CTabbedPane.checkTabConfig(nTabPosition, bFlatTab, bScrollTab, nLimitTabWidth)){
							bFound = true;
						}
					}
	
					if(!bFound && (nTabPosition == TAB_TOP || nTabPosition == TAB_BOTTOM) && !bFlatTab && bScrollTab && nLimitTabWidth == TABWIDTH_FIX && V2CApp.javaVersionLessThan(1, 6) && V2CTabbedPane.checkTabConfig(nTabPosition, bFlatTab, bScrollTab, TABWIDTH_NCHAR)){
						// Mac で Java 1.6 未満の場合は文字数制限に切り替える
						nLimitTabWidth = TABWIDTH_NCHAR;
						bFound = true;
					}
				}
	
				// Last resort: top, non-flat, free width, with the scroll layout set to the Mac
				// standard on a Mac and off elsewhere. This combination is not passed through
				// checkTabConfig again.
				if(!bFound){
					nTabPosition = TAB_TOP;
					bFlatTab = false;
					bScrollTab = bOnMac ? V2CTabbedPane.bMacSTDScrollTabLayout : false;
					nLimitTabWidth = TABWIDTH_FREE;
				}
			}
	
			this.nTabPosition = nTabPosition;
			this.bFlatTab = bFlatTab;
			this.bScrollTabLayout = bScrollTab;
			this.nLimitTabWidth = nLimitTabWidth;
			this.nMaxFullLengthTab = nMaxFullLengthTab;
			this.nMaxTitleLength = nMaxTitleLength;
			this.nFixedTabWidth = nFixedTabWidth;
			this.nMaxFixedTabWidth = nMaxFixedTabWidth;
			this.bShowSingleTab = bShowSingleTab;
			this.nFontSize = nFontSize;
		}
		else{
			// Defaults for when there is no stored value. Fields not set here keep Java's zero or
			// false, so the position is TAB_TOP and the width mode is TABWIDTH_FREE.
			nMaxFullLengthTab = -1;
			nMaxTitleLength = NUMMAXTITLELENGTH;
			nFixedTabWidth = 100;
			nMaxFixedTabWidth = 150;
			nFontSize = V2CTabbedPane.nDefaultFontSize;
			bShowIcon = true;
			
			// _activityIndex picks a preset for each construction: 0 gives standard tabs, 1 flat
			// tabs, and 2 flat tabs with fixed width 130 to 150 and height 24. Values of 3 or more
			// give standard tabs again.
			if(_activityIndex == 1 || _activityIndex == 2){
				bFlatTab = true;
			}
			if(_activityIndex == 2){
				nLimitTabWidth = TABWIDTH_FIX;
				nFixedTabWidth = 130;
				nMaxFixedTabWidth = 150;
				nFixedTabHeight = 24;
			}
		}
		
		// Advanced in both branches, so constructions from stored values also move the preset
		// counter.
		_activityIndex++;
	}
	
	/**
	 * Writes each field back under the key the constructor reads. 'S' is written only for flat
	 * tabs, and 'h' and 'F' only when positive, so an unset height or font size is left out.
	 */
	V2CPackedPropValue getSaveValue(){
		V2CPackedPropValue packedProp = new V2CPackedPropValue();
		packedProp.setInt('P', nTabPosition);
		if(bFlatTab){
			packedProp.setString('S', "F");
		}
		if(nFixedTabHeight > 0){
			packedProp.setInt('h', nFixedTabHeight);
		}
		packedProp.setBoolean('s', bScrollTabLayout);
		packedProp.setBoolean('b', bUseScrollBar);
		packedProp.setInt('L', nLimitTabWidth);
		packedProp.setInt('N', nMaxFullLengthTab);
		packedProp.setInt('C', nMaxTitleLength);
		packedProp.setInt('W', nFixedTabWidth);
		packedProp.setInt('X', nMaxFixedTabWidth);
		packedProp.setBoolean('l', bShowSingleTab);
		if(nFontSize > 0){
			packedProp.setInt('F', nFontSize);
		}
		packedProp.setBoolean('i', !bShowIcon);
		
		return packedProp;
	}
	
	/**
	 * Packs the position into the low bits, the font size from bit 8 up, and five flags into bits
	 * 26 to 30. For example, position 2, flat, size 12 gives 2 | 12<<8 | 1<<30. Every field used
	 * here is also compared in equals, so equal geometries hash alike.
	 */
	public int hashCode(){
		int nHash = nTabPosition;
		if(bFlatTab){
			nHash |= 1L << 30;
		}
		if(bScrollTabLayout){
			nHash |= 1L << 29;
		}
		if(bUseScrollBar){
			nHash |= 1L << 28;
		}
		if(bShowIcon){
			nHash |= 1L << 27;
		}
		if(bShowSingleTab){
			nHash |= 1L << 26;
		}
		nHash |= nFontSize << 8;
		return nHash;
	}
	
	/**
	 * Compares all thirteen instance fields.
	 */
	public boolean equals(Object other){
		if(this == other){
			return true;
		}
		if(!(other instanceof V2CTabGeometry)){
			return false;
		}

		V2CTabGeometry otherGeometry = (V2CTabGeometry) other;
		if(
				nTabPosition == otherGeometry.nTabPosition &&
				bFlatTab == otherGeometry.bFlatTab &&
				nFixedTabHeight == otherGeometry.nFixedTabHeight &&
				bScrollTabLayout == otherGeometry.bScrollTabLayout &&
				bUseScrollBar == otherGeometry.bUseScrollBar &&
				nLimitTabWidth == otherGeometry.nLimitTabWidth &&
				nMaxFullLengthTab == otherGeometry.nMaxFullLengthTab &&
				nMaxTitleLength == otherGeometry.nMaxTitleLength &&
				nFixedTabWidth == otherGeometry.nFixedTabWidth &&
				nMaxFixedTabWidth == otherGeometry.nMaxFixedTabWidth &&
				nFontSize == otherGeometry.nFontSize &&
				bShowIcon == otherGeometry.bShowIcon &&
				bShowSingleTab == otherGeometry.bShowSingleTab 
		){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Counts constructions of this class; only the null branch reads it, to pick a default preset.
	 */
	private static int _activityIndex;
}
