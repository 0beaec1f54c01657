package org.welrazo.v2c;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

/**
 * Panel to show V2CThreadItem.
 */
public abstract class V2CAbstractThreadPanel extends JPanel
   implements ActionListener,AdjustmentListener,KeyListener,
	      MouseWheelListener,V2CPanel,
	      PopupMenuListener,V2CImagePopupParent,V2CKeyPopupMenu {


    //
    // V2C Shared instances
    //

    V2CThreadStyle vThreadStyle;
    V2CThreadItem vtiThreadItem;
    final boolean bPopup;


    //
    // Image cache for thumbnail.
    //

    private class ThumbnailUpdater implements Runnable {

	ThumbnailUpdater(Rectangle rRect,V2CTextSegment vTextSegment,
			 boolean bSelected) {
	    this.rRect=rRect;
	    this.vTextSegment=vTextSegment;
	    this.bSelected=bSelected;
	}

	@Override
	public void run() {
	    redrawThumbnail(rRect,vTextSegment,bSelected);
	}

	Rectangle rRect;
	V2CTextSegment vTextSegment;
	boolean bSelected;
    }


    //
    // Class to store a note box of a res.
    //

    static class ResNote {
	final int iRes;
	final Rectangle rBox;
	ResNote(int iRes,Rectangle rBox){
	    this.iRes=iRes;
	    this.rBox=rBox;
	}
    }


    //
    // Class to store a checkbox.
    //

    static class ResCheckBox {
	final int iRes;
	final Rectangle rBox;
	final boolean bExplicitTag;
	ResCheckBox(int iRes,int iX,int iY,boolean bExplicitTag){
	    this.iRes=iRes;
	    // Only the origin is known here, so the box starts with zero size.
	    rBox=new Rectangle(iX,iY,0,0);
	    this.bExplicitTag=bExplicitTag;
	}
    }


    //
    // Class to store mouse-related position
    //

    class ClickPosition implements Comparable,Cloneable {

	ClickPosition(int iRes) {
	    this(iRes,0);
	}

	ClickPosition(int iRes,int iChar) {
	    this.iRes=iRes;
	    V2CResItem vreItem=getGenResItem(iRes);
	    if(vreItem!=null){
		V2CResStyle rsStyle=getResStyle(vreItem);
		this.rsStyle=rsStyle;
		// A negative iChar means the end of the whole res string. If the res is not found, it is
		// clamped to 0 below.
		if(iChar<0)iChar=
		   rsStyle.getStringLength(vreItem,vtiThreadItem);
	    }
	    this.iChar=iChar>=0?iChar:0;
	}

	ClickPosition(V2CResRect rrParent,V2CTextSegment vTextSegment,
		      int iRes,int iChar,boolean bRight) {
	    this.rrParent=rrParent;
	    this.iRes=iRes;
	    this.bRight=bRight;
	    int iRootIndex=-1;
	    // 1073741823 marks the footer instead of a res
	    if(iRes!=1073741823){
		V2CResItem vreItem=getGenResItem(iRes);
		if(vreItem!=null){
		    iRootIndex=rrParent.getRoot().
			getCharIndex(vreItem,vTextSegment,vtiThreadItem);
		    rsStyle=getResStyle(vreItem);
		    // A negative iChar means the end of this segment's text. If the segment yields no
		    // text, it stays negative.
		    if(iChar<0){
			CharSequence csString=vTextSegment.
			    getTextToDraw(vreItem,vtiThreadItem);
			if(csString!=null){
			    iChar=csString.length();
			}
		    }
		}
	    }
	    else{
		iRootIndex=rrParent.getRoot().
		    getCharIndex(null,vTextSegment,vtiThreadItem);
		rsStyle=vThreadStyle.getFooterStyle(bPopup);
		if(iChar<0){
		    CharSequence csString=vTextSegment.
			getTextToDraw(null,vtiThreadItem);
		    if(csString!=null){
			iChar=csString.length();
		    }
		}
	    }
	    // The stored index is relative to the root, not the segment: a root index of 40 and a
	    // segment offset of 5 give 45. A negative root index counts as 0.
	    this.iChar=(iRootIndex>=0?iRootIndex:0)+iChar;
	}

	int getMessageCharIndex() {
	    V2CResItem vreItem=getGenResItem(iRes);
	    if(vreItem==null)return -1;
	    // Falls back to a style lookup when no style was kept at construction.
	    V2CResStyle rsStyle=this.rsStyle;
	    if(rsStyle==null){
		rsStyle=getResStyle(vreItem);
	    }
	    int iMessageCharIndex=
		rsStyle.getMessageCharIndex(vreItem,vtiThreadItem);
	    // Returns -1 when the style has no message index for this res.
	    if(iMessageCharIndex<0)return -1;
	    int iCharIndex=iChar;
	    // Positions at or before the start of the message map to 0, and later ones are capped at
	    // the message length. For example, a start of 10, iChar 25 and length 8 give 8.
	    if(iCharIndex<=iMessageCharIndex)return 0;
	    iCharIndex-=iMessageCharIndex;
	    int iMessageLength=vreItem.length();
	    return iCharIndex<iMessageLength?iCharIndex:iMessageLength;
	}

	int compareTo(ClickPosition val2) {
	    int iDiff=iRes-val2.iRes;
	    if(iDiff!=0)
		return getShowFromNewest()?-iDiff:iDiff;
	    return iChar-val2.iChar;
	}

	public int compareTo(Object objVal2) {
	    return compareTo((ClickPosition)objVal2);
	}

	public Object clone() throws CloneNotSupportedException {
	    return super.clone();
	}

	V2CResStyle rsStyle;
	V2CResRect rrParent;
	int iRes,iChar;
	boolean bRight;
    }


    //
    // Class to restore view position.
    //

    static class ViewPosition {
	int iRes,iResOffset;
	boolean bBottom;

	ViewPosition() {
	    iRes=-1;
	}

	ViewPosition(int iRes,int iResOffset) {
	    setPosition(iRes,iResOffset);
	}

	ViewPosition(int iRes,int iResOffset,boolean bBottom) {
	    setPosition(iRes,iResOffset,bBottom);
	}

	ViewPosition(ViewPosition vposSrc) {
	    setPosition(vposSrc.iRes,vposSrc.iResOffset);
	}

	void setPosition(int iRes,int iResOffset) {
	    setPosition(iRes,iResOffset,false);
	}

	void setPosition(int iRes,int iResOffset,boolean bBottom) {
	    this.iRes=iRes;
	    this.iResOffset=iResOffset;
	    this.bBottom=bBottom;
	}

	void setPosition(ViewPosition vposSrc) {
	    setPosition(vposSrc.iRes,vposSrc.iResOffset,vposSrc.bBottom);
	}

	/**
	 * An iRes of -1 marks an undefined position. clear() leaves iResOffset as it is.
	 */
	boolean isDefined() {
	    return iRes>=0;
	}

	void clear() {
	    iRes=-1;
	}

	@Override
	public String toString() {
	    StringBuffer sbufRet=new StringBuffer();
	    // The res number is printed one-based.
	    sbufRet.append("VewPosition: (").append(iRes+1).append(",").
		append(iResOffset).append(")");
	    return sbufRet.toString();
	}
    }
}
