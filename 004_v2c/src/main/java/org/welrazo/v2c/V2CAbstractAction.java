/*
 * Holds a Swing action's labels, icon names, type and sequence number, and keeps soft references
 * to the buttons built from it. Selection, icon and accelerator changes are pushed to each
 * still-reachable button, and cleared references are pruned during those passes. actionPerformed
 * defers to actionPerformed0 through invokeLater, so subclasses put their work in
 * actionPerformed0. Icons are loaded only once, on the first checkIcon, from names set earlier by
 * setActionProp or setIconName.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

abstract class V2CAbstractAction extends AbstractAction {
    /**
     * Counter shared by all instances, so each constructed action gets the next number, starting
     * at 1.
     */
    private static int nSeqNo;

    String sName;
    int nType;
    int iSeqNo;
    String sToolBarLabel;
    String sMenuLabel;
    String sToolTipText;
    String sIconName;
    String sDisabledIconName;

    Icon iIcon;
    Icon iDisabledIcon;
    boolean bIconChecked;
    /**
     * Holds SoftReference wrappers rather than buttons; a button that is only softly reachable may
     * be collected and its entry then returns null.
     */
    final ArrayList alChildren = new ArrayList();
    // selection state shared with the child buttons
    boolean bSelectedState;

    int nInputMapMask;
    int nGestureMapMask;

    static int createSeqNo() {
        return ++nSeqNo;
    }

    boolean bGet;
    public V2CAbstractAction() {
        this(0);
    }
    public V2CAbstractAction(int actionType) {
        nType = actionType;
        iSeqNo = createSeqNo();
    }

    /**
     * Replaces the number assigned at construction; the counter itself is not changed.
     */
    void setSeqNo(int n) {
        iSeqNo = n;
    }
    int getSeqNo() {
        return iSeqNo;
    }

    /**
     * sl[0] is ignored; sl[1] is an icon spec such as "a|b" (icon a, disabled icon b) or "a" (no
     * disabled icon), and a null or empty sl[1] leaves icon names unchanged; sl[2..4] are toolbar
     * label, menu label and tooltip.
     */
    void setActionProp(String[] sl) {
        if (sl == null) return;
        int nArraySize = sl.length;
        if (nArraySize < 2) return;

        String ts = sl[1];
        String icon, diIcon;
        if (ts != null && ts.length() > 0) {
            int idx = ts.indexOf('|');
            if (idx < 0) {
                icon = ts;
                diIcon = null;
            }
            else {
                icon = ts.substring(0, idx);
                diIcon = ts.substring(idx+1);
            }
            setIconName(icon, diIcon);
        }
        if (nArraySize >= 3) {
            String tbLabel = sl[2];
            String menuLabel, tip;
            // Labels absent from a short array become null, overwriting any earlier values.
            menuLabel = tip = null;
            if (nArraySize >= 4) {
                menuLabel = sl[3];
                if (nArraySize >= 5) {
                    tip = sl[4];
                }
            }
            setLabels(tbLabel, menuLabel, tip);
        }
    }

    /**
     * Runs the work on a later event-queue turn, after the current event finishes dispatching.
     */
    public void actionPerformed(final ActionEvent e){
        SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    actionPerformed0(e);
                }
            });
    }

    /**
     * Empty hook that subclasses override with the action's behaviour.
     */
    void actionPerformed0(ActionEvent e) {
    }

    void addMouseListenerToButton(MouseListener mouseListener) {
        // Cleared references are skipped here but not removed.
        for(int i = alChildren.size()-1; i >= 0; i--){
            Object o = ((Reference)alChildren.get(i)).get();
            if (o instanceof AbstractButton) {
                ((AbstractButton) o).addMouseListener(mouseListener);
            } 
        }
    }

    void setLabels(String tbLabel_, String menuLabel_, String tip_) {
        sToolBarLabel = tbLabel_;
        sMenuLabel    = menuLabel_;
        sToolTipText  = tip_;
    }

    void setName(String name) {
        sName = name;
    }

    String getName() {
        return sName;
    }

    /**
     * Unlike setLabels, this also updates the action's NAME, so components bound to the action see
     * the new text.
     */
    void setMenuLabel(String label) {
        sMenuLabel = label;
        this.putValue(NAME, label);
    }

    void setIconName(String name, String disabledName) {
        sIconName = name;
        sDisabledIconName = disabledName;
    }

    /**
     * Runs once only; icon names changed afterwards are not reloaded, and the disabled icon stays
     * null when no name was given.
     */
    void checkIcon() {
        if (bIconChecked) return;
        bIconChecked = true;

        iIcon = V2CSwingUtil.getItemIcon(sIconName);
        if (sDisabledIconName != null) {
            iDisabledIcon = V2CSwingUtil.getItemIcon(sDisabledIconName);
        }
    }

    String getIconName() {
        return sIconName;
    }

    void add(AbstractButton but) {
        alChildren.add(new SoftReference(but));
    }

    boolean containsButton(AbstractButton searchButton) {
        for(int i = alChildren.size()-1; i >= 0; i--) {
            if (((Reference) alChildren.get(i)).get() == searchButton) return true;
        }
        return false;
    }

    /**
     * Searches from the end and removes only the last matching entry; returns false when the
     * button is not held.
     */
    boolean removeButton(AbstractButton searchButton) {
        final ArrayList alc = alChildren;
        int i;
        for(i = alc.size()-1; i >= 0; i--) {
            if (((Reference) alc.get(i)).get() == searchButton) break;
        }
        if (i == -1) return false;

        alc.remove(i);
        return true;
    }

    int getType() {
        return nType;
    }

    Icon getIcon() {
        return iIcon;
    }
    Icon getDisabledIcon() {
        return iDisabledIcon;
    }
    String getToolBarLabel() {
        return sToolBarLabel;
    }
    String getMenuLabel() {
        return sMenuLabel;
    }
    String getToolTipText() {
        return sToolTipText;
    }
    /**
     * No group by default.
     */
    ButtonGroup getButtonGroup() {
        return null;
    }

    public boolean isSelected() {
        return bSelectedState;
    }

    void invertSelected() {
        setSelected(!bSelectedState);
    }

    /**
     * Iterates backwards so removing a cleared entry does not shift indices still to be visited;
     * setSelected is called only on buttons whose state differs.
     */
    void setSelected(boolean set) {
        bSelectedState = set;
        Object o;
        for(int i = alChildren.size()-1; i >= 0; i--){
            o = ((Reference)alChildren.get(i)).get();
            if (o instanceof AbstractButton) {
                AbstractButton b = (AbstractButton) o;

                if (b.isSelected() != set) b.setSelected(set);
            } else {
                alChildren.remove(i);
            }
        }
    }

    void changeIcon(Icon icon) {
        Object o;
        for(int i = alChildren.size()-1; i >= 0; i--){
            o = ((Reference)alChildren.get(i)).get();
            if (o instanceof AbstractButton) {
                AbstractButton b = (AbstractButton) o;

                if (b.getIcon() != icon) b.setIcon(icon);
            } else {
                alChildren.remove(i);
            }
        }
    }

    /**
     * The accelerator is stored on the action and applied only to JMenuItem children; other
     * buttons are left untouched.
     */
    void setAcceleratorKeyStroke(KeyStroke accel) {
        putValue(ACCELERATOR_KEY, accel);
        Object o;
        for(int i = alChildren.size()-1; i >= 0; i--){
            o = ((Reference)alChildren.get(i)).get();
            if (o instanceof AbstractButton) {
                AbstractButton b = (AbstractButton) o;

                if (b instanceof JMenuItem) {
                    ((JMenuItem)b).setAccelerator(accel);
                }
            } else {
                alChildren.remove(i);
            }
        }
    }

    /**
     * Prefers a non-empty tooltip, then a non-empty menu label, then the name.
     */
    public String toString() {
        if (sToolTipText != null && sToolTipText.length() > 0) {
            return sToolTipText;
        } else if (sMenuLabel != null && sMenuLabel.length() > 0) {
            return sMenuLabel;
        } else {
            return sName;
        }
    }
}
