/*
 * Shows a radio-button menu with a no-label entry, one entry per active label and an optional
 * configuration entry; choosing an entry assigns that label to the current response through its
 * thread view. The single menu is held by a SoftReference. The static dirty flag bChanged is set
 * through resLabelChanged by V2CResLabel.postConfigLabel. checkChange rebuilds the items only when
 * that flag is set, and setSelectedLabel calls it before marking the current label. setCurrentRes
 * supplies the response and the weakly held thread view that the items act on.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class V2CResLabelMenu extends JMenu
{

    /**
     * bChanged starts true so that the first checkChange builds the items.
     */
    public V2CResLabelMenu(String name)
    {
        super(name);
        bChanged = true;
        buttonGroup = new ButtonGroup();
    }

    /**
     * The soft reference may be cleared under memory pressure, and a fresh menu is then built; the
     * title is used only in that case.
     */
    static V2CResLabelMenu getInstance(String title)
    {
        V2CResLabelMenu vRet = getInstance();
        if(vRet == null)
        {
            vRet = new V2CResLabelMenu(title);
            refResLabelMenu = new SoftReference(vRet);
        }
        return vRet;
    }

    private static V2CResLabelMenu getInstance()
    {
        if(refResLabelMenu != null)
            return (V2CResLabelMenu)refResLabelMenu.get();
        else
            return null;
    }

    static void resLabelChanged()
    {
        bChanged = true;
    }

    /**
     * The thread view is held weakly, and the stored response is what a picked item applies its
     * label to.
     */
    static void setCurrentRes(V2CResItem vResItem, V2CThreadRes vThRes)
    {
        V2CResLabelMenu.vResItem = vResItem;
        refThreadRes = new WeakReference(vThRes);
        V2CResLabelMenu vMenu = getInstance();
        if(vMenu != null)
            vMenu.setSelectedLabel(vResItem);
    }

    /**
     * The first item carries a null vResLabel and stands for no label. The configuration item is
     * added only when the action exists.
     */
    void checkChange()
    {
        if(!bChanged)
            return;
        bChanged = false;
        removeAll();
        add(new LabelMenuItem("（なし）"));
        V2CResLabel vLabels[] = V2CResLabel.getLabels();
        if(vLabels != null)
        {
            for(int i = 0; i < vLabels.length; i++)
                add(new LabelMenuItem(vLabels[i]));

        }
        V2CAbstractAction vAct = V2CAction.getAction("MiscAction");
        if(vAct != null)
        {
            addSeparator();
            JMenuItem vMenuItem = new JMenuItem(vAct);
            vMenuItem.setText("ラベルの設定…");
            vMenuItem.setActionCommand("Config$ResLabel");
            add(vMenuItem);
        }
    }

    /**
     * The loop stops before index 0 to skip the no-label item. A null, child or inactive label
     * selects item 0 instead.
     */
    void setSelectedLabel(V2CResItem vResItem)
    {
        checkChange();
        if(getItemCount() == 0)
            return;
        V2CResLabel vLabel = vResItem != null ? vResItem.getResLabel() : null;
        LabelMenuItem vMenuItem = null;
        if(vLabel != null && vLabel.isParent() && vLabel.isActive())
        {
            for(int i = getItemCount() - 1; i > 0; i--)
            {
                JMenuItem vItem = getItem(i);
                if(!(vItem instanceof LabelMenuItem))
                    continue;
                LabelMenuItem vItem2 = (LabelMenuItem)vItem;
                if(vLabel != vItem2.vResLabel)
                    continue;
                vMenuItem = vItem2;
                break;
            }

        } else
        {
            vMenuItem = (LabelMenuItem)getItem(0);
        }
        if(vMenuItem != null)
            vMenuItem.setSelected(true);
    }

    /**
     * Every item also joins buttonGroup, so only one radio item is selected at a time.
     */
    public JMenuItem add(JMenuItem m) {
	super.add(m);
	buttonGroup.add(m);
	return m;
    }

    public void remove(int i) {
	buttonGroup.remove(getItem(i));
	super.remove(i);
    }

    static Reference refResLabelMenu;
    static boolean bChanged;
    static V2CResItem vResItem;
    static Reference refThreadRes;
    ButtonGroup buttonGroup;

    private static class LabelMenuItem extends JRadioButtonMenuItem
        implements ActionListener
    {

        LabelMenuItem(String label)
        {
            super(label);
            addActionListener(this);
        }

        LabelMenuItem(V2CResLabel vRL)
        {
            super(vRL.getName());
            vResLabel = vRL;
            addActionListener(this);
        }

        /**
         * Does nothing once the thread view has been collected or no response is set; the no-label
         * item passes a null label.
         */
        public void actionPerformed(ActionEvent evt)
        {
            if(refThreadRes != null)
            {
                V2CThreadRes vThRes = (V2CThreadRes)refThreadRes.get();
                if(vThRes != null && vResItem != null)
                    vThRes.setResLabel(vResItem, vResLabel);
            }
        }

        V2CResLabel vResLabel;
    }

}
