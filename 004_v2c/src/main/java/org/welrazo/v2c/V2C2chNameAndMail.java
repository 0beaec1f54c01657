/*
 * Adds two clickable toggle icons to a write panel's name and mail row: one chooses posting with
 * the login session, the other posting with a Be cookie. Each icon is enabled only while V2C2chBBS
 * reports the matching login. loginStateChanged re-reads both logins when the panel, registered as
 * a login state listener, is notified, and close unregisters it. The session toggle starts from a
 * default stored in the BBS properties. The Be toggle is restored from and saved to properties
 * under separate keys for new threads and replies. useSessionID and useBeCookie combine toggle and
 * enabled state to give the effective choice.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

public class V2C2chNameAndMail extends V2CNameAndMail {
    static final String sBeKey = "WritePanel.Be";
    static final String sNewThreadBeKey = "WritePanel.NewThreadBe";

    static final String sDefault2chMaruPostKey = "WritePanel.Default2chMaruPost";
    static boolean bDefault2chMaruPost;
    static {
        // Read once at class initialisation, defaulting to true when unset, and mirrored into the
        // selected state of the ToggleDefault2chMaruPost action.
        bDefault2chMaruPost = V2CBBS.get2chBBS().getProperty()
                .getBoolean(sDefault2chMaruPostKey, true);
        if (bDefault2chMaruPost)
            V2CAction.setSelected("ToggleDefault2chMaruPost", true);
    }

    static void setDefault2chMaruPost(boolean b) {
        // The cached field changes only when putOrRemoveBoolean returns true, so it stays in step
        // with the stored value.
        if (V2CBBS.get2chBBS().getProperty()
                .putOrRemoveBoolean(sDefault2chMaruPostKey, bDefault2chMaruPost, b, true))
            bDefault2chMaruPost = b;
    }

    //アイコンデータ
    static Icon iMaruOn, iMaruOff, iBeOn, iBeOff;

    static {
        iMaruOn = V2CSwingUtil.getItemIcon("MaruOn");
        iMaruOff = V2CSwingUtil.getItemIcon("MaruOff");
        iBeOn = V2CSwingUtil.getItemIcon("BeOn");
        iBeOff = V2CSwingUtil.getItemIcon("BeOff");
    }

    JLabel jlMaru;
    /**
     * Per-panel session toggle, copied from the default at construction; clicks flip it only while
     * logged in.
     */
    boolean bMaruState;

    JLabel jlBe;
    boolean bBeState;

    public V2C2chNameAndMail(V2CWritePanel p) {
        super(p);

        //Quaquaでgeometryの微調整が必要な場合
        final boolean bTweakGeometry = V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak();

        bMaruState = bDefault2chMaruPost;
        jlMaru = new JLabel(bMaruState ? iMaruOn : iMaruOff);

        if(bTweakGeometry) {
          V2CMacQuaquaSupport.resetVisualMargin(jlMaru);
        }

        // A disabled icon still keeps its toggle state, but useSessionID then returns false.
        jlMaru.setEnabled(V2C2chBBS.isMaruLoggedIn());
        jlMaru.addMouseListener(new LoginMouseListener(this, "", null));
        appendComponent(jlMaru);
        V2C2chBBS.addLoginStateListener(this);

        jlBe = new JLabel(iBeOff);

        if(bTweakGeometry) {
           V2CMacQuaquaSupport.resetVisualMargin(jlBe);
        }

        jlBe.setEnabled(V2C2chBBS.getBeLoginState());
        jlBe.addMouseListener(new LoginMouseListener(this, "BeButton", this));
        appendComponent(jlBe);
        V2C2chBBS.addLoginStateListener(this);
    }

    void close() {
        super.close();
        V2C2chBBS.removeLoginStateListener(this);
    }

    void restoreState(V2CProperty p, boolean bNewThread) {
        super.restoreState(p, bNewThread);
        // Only the Be toggle is restored here; the session toggle keeps the value it got in the
        // constructor.
        setBeLabelState(p.getBoolean(bNewThread ? sNewThreadBeKey : sBeKey));
    }

    void saveState() {
        super.saveState();
        // Writes under the key chosen by bNewThread, the same key pair that restoreState reads
        // from.
        vThreadProperty.putBoolean(bNewThread ? sNewThreadBeKey : sBeKey, bBeState);
    }

    void loginStateChanged() {
        jlMaru.setEnabled(V2C2chBBS.isMaruLoggedIn());
        jlBe.setEnabled(V2C2chBBS.getBeLoginState());
    }

    boolean useSessionID() {
        // For example, toggled on while logged out gives false, because the icon was disabled at
        // the last login state update.
        return (bMaruState && jlMaru.isEnabled());
    }

    void setBeBrdDefault(boolean b) {
        // Writes the Be choice to the board's properties under the reply key.
        vWritePanel.getThreadItem().getBoardItem().getProperty().putBoolean(sBeKey, b);
    }

    boolean useBeCookie() {
        return (bBeState && jlBe.isEnabled());
    }

    /**
     * The Be ID to post with, or null when Be is off. A BEIDList.txt overrides the default ID, so
     * its first entry is used then.
     */
    V2CBeIDListItem getBeIDListItem() {
        // Also null when Be is toggled on but the icon is disabled.
        if (!useBeCookie())
            return null;
        V2CBeIDListItem[] items = V2C2chBBS.vlBEIDListItems;
        return (items != null) ? items[0] : V2C2chBBS.getDefBeIDListItem();
    }

    void setBeLabelState(boolean b) {
        // Flag and icon are updated together; every Be toggle change, including clicks, goes
        // through here.
        bBeState = b;
        jlBe.setIcon(bBeState ? iBeOn : iBeOff);
    }

    /**
     * One class serves both icons and picks the toggle to flip by comparing the event source with
     * the owner's two labels.
     */
    private static class LoginMouseListener extends V2CPopupListener {
        private final V2C2chNameAndMail owner;

        LoginMouseListener(V2C2chNameAndMail owner, String s, Component c) {
            super(s, c);
            this.owner = owner;
        }

        public void mouseClicked(MouseEvent e) {
            // Only simple clicks toggle.
            if (!V2CSwingUtil.isSimpleClick(e))
                return;

            Component comp = e.getComponent();

            if (comp == owner.jlMaru) {
                // ログイン中のみ切り替え可能
                if (!V2C2chBBS.isMaruLoggedIn())
                    return;

                owner.bMaruState = !owner.bMaruState;
                owner.jlMaru.setIcon(owner.bMaruState ? iMaruOn : iMaruOff);
                // Tells the write panel to refresh its preview, so it shows the changed posting
                // option.
                owner.vWritePanel.previewChanged();
            }
            else if (comp == owner.jlBe) {
                // Ignored unless logged in to Be, which matches the icon's enabled state.
                if (!V2C2chBBS.getBeLoginState())
                    return;

                owner.setBeLabelState(!owner.bBeState);
                owner.vWritePanel.previewChanged();
            }
        }
    }
}
