/*
 * Holds a popup's placement: the normal popup point, plus a mouse point and popup region that the
 * one-argument constructor leaves null.
 */
package org.welrazo.v2c;

import java.awt.Point;
import java.awt.Rectangle;

public class V2CPopupPos {
    Point vMousePoint;
    Point vNormalPopupPoint;
    Rectangle vPopupRegion;

    V2CPopupPos(Point normalPopupPoint) {
        vNormalPopupPoint = normalPopupPoint;
    }

    V2CPopupPos(Point mousePoint, Point normalPopupPoint, Rectangle popupRegion) {
        vMousePoint = mousePoint;
        vNormalPopupPoint = normalPopupPoint;
        vPopupRegion = popupRegion;
    }
}
