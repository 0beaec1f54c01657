/*
 * Holds one image link shown in a gallery: the response item it comes from, the link and its text
 * segment, and the link's thumbnail key. It also keeps an optional on-screen rectangle, stored as
 * edge coordinates, for hit testing.
 */
package org.welrazo.v2c;

import java.awt.Point;
import java.awt.Rectangle;

public class V2CGalleryEntry {
    V2CResItem vResItem;
    V2CLinkTextSegment vLinkTextSegment;
    V2CLink vLink;
    Object oKey;
    boolean bRectSet;
    int iX0, iX1, iY0, iY1;

    public V2CGalleryEntry(V2CResItem resitem, V2CLink link, V2CLinkTextSegment seg) {
        vResItem = resitem;
        vLink = link;
        if (link != null) {
            // The thumbnail key is taken once at construction. With a null link it stays null.
            oKey = link.getThumbnailKey();
        }
        vLinkTextSegment = seg;
    }

    V2CResItem getResItem() {
        return vResItem;
    }

    V2CLink getLink() {
        return vLink;
    }

    V2CImageSet getImage() {
        return vLink != null ? vLink.getLocalImage() : null;
    }

    V2CImageSet getValidThumbnail() {
        return vLink != null ? vLink.getValidThumbnail() : null;
    }

    V2CLinkTextSegment getLinkTextSegment() {
        return vLinkTextSegment;
    }

    Rectangle getRect() {
        // Rebuilds a new Rectangle from the stored edges on each call, and returns null when no
        // rectangle is set.
        return bRectSet ? new Rectangle(iX0, iY0, iX1-iX0, iY1-iY0) : null;
    }

    void clearRect() {
        bRectSet = false;
    }

    void setRect(Rectangle r) {
        if (r != null) {
            iX0 = r.x;
            iY0 = r.y;
            iX1 = iX0 + r.width;
            iY1 = iY0 + r.height;
            bRectSet = true;
        } else {
            bRectSet = false;
        }
    }

    boolean contains(int x, int y) {
        // Both edges are inclusive. A rectangle (10,20,5,5) accepts x from 10 to 15 and y from 20
        // to 25.
        return bRectSet && x >= iX0 && x <= iX1 && y >= iY0 && y <= iY1;
    }

    boolean isRectSet() {
        return bRectSet;
    }

    V2CAbstractThreadPanel.ActiveShape createDummyActiveShape() {
        // Needs a non-null text segment. The shape is placed at the rectangle's stored top-left
        // corner.
        return new V2CAbstractThreadPanel.ActiveShape(vLinkTextSegment.getType(), new Point(iX0, iY0), vResItem);
    }
}
