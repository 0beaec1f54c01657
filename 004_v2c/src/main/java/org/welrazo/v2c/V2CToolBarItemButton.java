/*
 * Base class for toolbar buttons that can be edited in place. It sets margins per platform, runs
 * doAction on a release inside the button, shows a context menu and starts a drag of itself.
 * Paste, new, delete and move forward to the enclosing V2CToolBarButtonPanel and do nothing in any
 * other container. Subclasses supply the action, the save string, the name, icon switching and
 * copying. The bPopup flag, shared by the popup listener's press, setup and release handlers,
 * keeps one click from both opening a menu and running the action.
 */
package org.welrazo.v2c;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public abstract class V2CToolBarItemButton extends JButton
        implements Cloneable {
        /**
         * Set once when the class loads: 2/3 on Mac, negative -1/-7 under Nimbus, and 2/1 on other
         * looks.
         */
        static final Insets insButton;

        static {
            Insets insets;
            if (V2CApp.isMacintosh()) {
                insets = new Insets(2, 3, 2, 3);
            } else {
                insets = new Insets(2, 1, 2, 1);
                if (V2CApp.isNimbus()) {
                    insets = new Insets(-1, -7, -1, -7);
                }
            }
            insButton = insets;
        }

        boolean bPopup;

        /**
         * Non-focusable buttons leave keyboard focus where it was when clicked. The gesture
         * recognizer accepts copy or move drags and hands them to a DnDListener.
         */
        public V2CToolBarItemButton() {
            if (V2CApp.isMacintosh()
                && V2CMacQuaquaSupport.needsGeometryTweak()) {
                V2CMacQuaquaSupport.resetVisualMargin(this);
                V2CMacQuaquaSupport.setSquareButtonStyle(this);
                setMargin(new Insets(0, 1, 0, 1));
            } else {
                setMargin(insButton);
            }
            setFocusable(false);
            setIconTextGap(2);
            addMouseListener(new PopupListener());
            DnDListener ddl = new DnDListener();
            DragSource.getDefaultDragSource()
                .createDefaultDragGestureRecognizer(this,
                                                    DnDConstants.ACTION_COPY_OR_MOVE,
                                                    ddl);
        }

        void pasteButton() {
            Container ctnSelf = getParent();
            if (!(ctnSelf instanceof V2CToolBarButtonPanel)) {
                return;
            }
            ((V2CToolBarButtonPanel)ctnSelf).pasteButton(this);
        }

        void newURLButton() {
            Container ctnSelf = getParent();
            if (!(ctnSelf instanceof V2CToolBarButtonPanel)) {
                return;
            }
            ((V2CToolBarButtonPanel)ctnSelf).newURLButton(this);
        }

        void newCMDButton() {
            Container ctnSelf = getParent();
            if (!(ctnSelf instanceof V2CToolBarButtonPanel)) {
                return;
            }
            ((V2CToolBarButtonPanel)ctnSelf).newCMDButton(this);
        }

        void delete() {
            Container ctnSelf = getParent();
            if (!(ctnSelf instanceof V2CToolBarButtonPanel)) {
                return;
            }
            ((V2CToolBarButtonPanel)ctnSelf).deleteButton(this);
        }

        void showProperty() {
            V2CToolBarItemButtonPropertyPanel pp = new
                V2CToolBarItemButtonPropertyPanel(this);
            pp.showDialog();
        }

        /**
         * cmd must be exactly one character. "R" moves the button right, and any other single
         * character moves it left.
         */
        void move(String cmd) {
            if (cmd == null || cmd.length() != 1) {
                return;
            }
            Container ctnSelf = getParent();
            if (!(ctnSelf instanceof V2CToolBarButtonPanel)) {
                return;
            }
            boolean bRight = (cmd.charAt(0) == 'R');
            ((V2CToolBarButtonPanel)ctnSelf).moveButton(this, bRight);
        }

        boolean getShowIcon() {
            return getIcon() != null;
        }

        /**
         * Gives the icon flag field for a subclass save string: ",i," when an icon is shown, ",,"
         * otherwise, so the number of fields stays the same.
         */
        String getIconSaveString() {
            return (getIcon() != null) ? ",i," : ",,";
        }

        abstract V2CToolBarItemButton copyButton();
        /**
         * Hooks with empty or null defaults, for subclasses to override.
         */
        void openItemOutside() {
        }

        Object getItem() {
            return null;
        }

        void doMiddleClickAction(MouseEvent evt) {
        }

        abstract void doAction(MouseEvent evt);
        abstract String getSaveString();
        abstract String getOriginalName();
        abstract void setIcon(boolean bShow);

        /**
         * null makes the popup listener fall back to its default menu name.
         */
        String getPopupMenuName() {
            return null;
        }

        private class DnDListener implements DragGestureListener,
                                             DragSourceListener {

        /**
         * Starts a drag only for a plain copy or move; any other action returns without dragging.
         * The no-drop cursor is used until a later drag event changes it. The dispatched exit and
         * release events take the button out of its pressed and rollover state. The release at
         * (-1,-1) lies outside the bounds, so PopupListener skips doAction.
         */
        public void dragGestureRecognized(DragGestureEvent evt) {
            Transferable tr = new V2CToolBarItemButtonTransferable
                (V2CToolBarItemButton.this);
            Cursor cur = null;
            switch (evt.getDragAction()) {
            case DnDConstants.ACTION_COPY:
                cur = DragSource.DefaultCopyNoDrop;
                break;
            case DnDConstants.ACTION_MOVE:
                cur = DragSource.DefaultMoveNoDrop;
                break;
            default:
                return;
            }
            evt.getDragSource().startDrag(evt, cur, tr, this);
            dispatchEvent(new MouseEvent(V2CToolBarItemButton.this,
                                         MouseEvent.MOUSE_EXITED,
                                         System.currentTimeMillis(),
                                         MouseEvent.BUTTON1_DOWN_MASK,
                                         -1, -1, 1, false,
                                         MouseEvent.BUTTON1));
            dispatchEvent(new MouseEvent(V2CToolBarItemButton.this,
                                         MouseEvent.MOUSE_RELEASED,
                                         System.currentTimeMillis(), 0,
                                         -1, -1, 1, false,
                                         MouseEvent.BUTTON1));
        }

        public void dragEnter(DragSourceDragEvent evt) {
            V2CDnDUtil.checkSourceDrag(evt);
        }

        public void dragOver(DragSourceDragEvent evt) {
            V2CDnDUtil.checkSourceDrag(evt);

        }

        public void dropActionChanged(DragSourceDragEvent evt) {
            V2CDnDUtil.checkSourceDrag(evt);
        }

        /**
         * Leaving a target always shows the move no-drop cursor, whichever action is under way.
         */
        public void dragExit(DragSourceEvent evt) {
	evt.getDragSourceContext().setCursor
	    (DragSource.DefaultMoveNoDrop);
        }

        public void dragDropEnd(DragSourceDropEvent evt) {
        }
    }

        /**
         * Each press clears bPopup. When setupAction runs for the popup it sets the flag, and the
         * release then skips doAction.
         */
        private class PopupListener extends V2CPopupListener {
            PopupListener() {
                super("ToolBarItemButton");
            }

            public void mousePressed(MouseEvent evt) {
                bPopup = false;
                super.mousePressed(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                super.mouseReleased(evt);
                if (bPopup) {
                    return;
                }
                // Runs the action only when the release falls inside the button, edges included;
                // releasing after moving off the button cancels it.
                Dimension size = getSize();
                Point pt = evt.getPoint();
                if (pt.x < 0 || pt.x > size.width ||
                    pt.y < 0 || pt.y > size.height) {
                    return;
                }
                doAction(evt);
            }

            void setupAction(MouseEvent evt) {
                bPopup = true;
            }

            /**
             * Asks the clicked button for its own menu name and uses the listener's sPopupName
             * when it returns null.
             */
            JPopupMenu getPopupMenu(MouseEvent evt) {
                String popupName = ((V2CToolBarItemButton)evt
                                    .getComponent()).getPopupMenuName();
                if (popupName == null) {
                    popupName = sPopupName;
                }
                return V2CMain.getPopupMenu(popupName);
            }
        }
    }
