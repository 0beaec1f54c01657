/*
 * A fixed-width mini search box made of a clickable find icon followed by the search text field.
 * The width is read from the user property under sWidthKey, defaulting to 110. Preferred, minimum
 * and maximum sizes all return that width with the superclass's preferred height, so layouts
 * neither stretch nor shrink it. Clicking the icon looks up an action for the box's area and runs
 * the matching search operation from the superclass.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;

/** ミニ検索窓 */
public class V2CMiniSearch extends V2CAbstractMiniSearch {
    static final Icon icFind = V2CSwingUtil.getItemIcon("Find");

    public V2CMiniSearch(int iType) {
        super(iType, new GridBagLayout());
        setOpaque(false);
        nWidth = V2CMain.getUserProperty().getInt(sWidthKey, 110);

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        Insets insets = gbc.insets;

        // A one-pixel right gap separates the icon from the field; the original insets are saved
        // for the field.
        gbc.insets = new Insets(0, 0, 0, 1);
        JLabel vIconLabel = new JLabel(icFind);
        vIconLabel.setBorder(BorderFactory.createCompoundBorder
                             (BorderFactory.createEtchedBorder(EtchedBorder.RAISED),
                              BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        vIconLabel.addMouseListener(new IconClickListener());
        add(vIconLabel, gbc);

        // Under a Synth look and feel the field gets a one-pixel bottom inset instead.
        gbc.insets = V2CSwingUtil.isSynthLaF()
            ? new Insets(0, 0, 1, 0) : insets;
        ++gbc.gridx;
        // Only the field takes extra horizontal space; the icon keeps its natural size.
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(jtfSearchWords, gbc);
    }

    int getMinimumWidth() {
        return 40;
    }

    // Y方向はTextFieldで伸びるのを防ぐ
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        Dimension di = super.getPreferredSize();
        return new Dimension(nWidth, di.height);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    class IconClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            String sAreaID;
            // iType picks the click area ID, and any type other than 0 to 3 ignores icon clicks.
            if (iType == 0) {
                sAreaID = "TF";
            } else if (iType == 1 ||
                       iType == 3) {
                sAreaID = "LF";
            } else if (iType == 2) {
                sAreaID = "DF";
            } else {
                return;
            }
            // A multiple click is replaced by a copy with click count 1, so a quick second click
            // is looked up as a single click, not as a double-click action.
            if (e.getClickCount() > 1)
                e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(),
                                   e.getModifiers(), e.getX(), e.getY(), 1,
                                   e.isPopupTrigger());
            String sActionID = V2CMouseClickManager.checkClickAction(sAreaID, e);
System.out.println(sActionID);
            // A null or unrecognised action ID does nothing.
            if (sActionID == null) return;
            if (sActionID.equals("fF")) {
                filter();
            } else if (sActionID.equals("fD")) {
                resetDisplay();
            } else if (sActionID.equals("fC")) {
                clear(null);
            } else if (sActionID.equals("fN")) {
                findNext(true);
            } else if (sActionID.equals("fP")) {
                findNext(false);
            }
        }
    }
}
