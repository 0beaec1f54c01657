/*
 * Keeps the status bar message in static fields and paints it in one shared component. A message
 * is either single or split into left and right parts. A temporary message set with a subject
 * object overrides both until that same subject ends it, and setting a normal message also cancels
 * it. Every setter ends with update, which only requests a repaint, so painting reads the fields
 * later.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

/**
 * ステータスバーに表示されるメッセージを管理
 */
public class V2CMessageField extends V2CStatusBarComponent {
    static V2CMessageField vMessageField;
    static boolean bSingleMessage; // 左右に二分されたメッセージの場合はfalse
    static String sMessage, sMessageL, sMessageR;
    static Object vMessageOwner; // メッセージ設定したV2CThreadPanelなど
    static String sTmpMessage;
    static Object oTempSubject;

    /** インスタンス */
    static V2CMessageField getInstance() {
        // Created on the first call; before that, update and updateImmediately do nothing.
        if (vMessageField == null)
            vMessageField = new V2CMessageField();
        return vMessageField;
    }

    /** 即座に再描画 */
    static void updateImmediately() {
        V2CMessageField vMF = vMessageField;
        // Paints synchronously only on the event dispatch thread and only while the field is
        // showing; otherwise it does nothing.
        if (vMF != null && SwingUtilities.isEventDispatchThread() && vMF.isShowing())
            vMF.paintImmediately(vMF.getBounds());
    }

    static String getMessage() {
        // Precedence is temporary message, then single message, then the two halves joined.
        // Example: left "abc" and right null gives "abc"; both null gives null.
        if (oTempSubject != null) return sTmpMessage;
        if (bSingleMessage) return sMessage;
        if (sMessageL == null) return sMessageR;
        if (sMessageR == null) return sMessageL;
        return (sMessageL + sMessageR);
    }

    static boolean isMessageOwner(Object vOwner) {
        return (vOwner == vMessageOwner);
    }

    /**
     * 左右ブロックに二分されたメッセージを設定
     * @param vOwner (V2CThreadPanelなど) メッセージを出したオブジェクト
     */
    static void setDoubleMessage(String sNewMessageL, String sNewMessageR,
                                 Object vOwner)
    {
        oTempSubject = null;
        bSingleMessage = false;
        sMessageL = sNewMessageL;
        sMessageR = sNewMessageR;
        vMessageOwner = vOwner;
        update();
    }

    /**
     * 単一のメッセージを設定
     * @param vOwner (V2CThreadPanelなど) メッセージを出したオブジェクト
     */
    static void setMessage(String sNewMessage, Object vOwner) {
        oTempSubject = null;
        bSingleMessage = true;
        sMessage = sNewMessage;
        vMessageOwner = vOwner;
        update();
    }

    /** 仮のメッセージを設定 */
    static void setTempMessage(String sNewTempMessage, Object oSubject) {
        // A null subject leaves no temporary message active, because getMessage tests the subject,
        // not the text.
        oTempSubject = oSubject;
        sTmpMessage = sNewTempMessage;
        update();
    }

    /** 仮のメッセージを終了 */
    static void endTempMessage(Object oSubject) {
        // Compared by identity, so a temporary message set later by another subject stays in
        // place.
        if (oSubject == oTempSubject) {
            oTempSubject = null;
            update();
        }
    }

    /** 表示を更新 */
    static void update() {
        if (vMessageField != null) vMessageField.repaint();
    }

    private V2CMessageField() {
        super(null,
              bMacSpecial ? BorderFactory.createEmptyBorder(2, 2, 2, 2) : null);
        addMouseListener(new PopupListener());
    }

    public Dimension getPreferredSize() {
        return new Dimension(500, nHeight);
    }

    void copyMessage() {
        String sMsg = getMessage();
        V2CMain.copyString((sMsg != null) ? sMsg : "");
    }

    public void paintComponent(Graphics g) {
        V2CSwingUtil.setRenderingHint((Graphics2D)g);

        Insets insets = getInsets();
        int x0 = insets.left;
        int y0 = insets.top;
        int width = getWidth() - x0 - insets.right;
        int height = getHeight() - y0 - insets.bottom;
        // On the Mac-specific path the background is left unpainted.
        if (!bMacSpecial) {
            g.setColor(getBackground());
            g.fillRect(x0, y0, width, height);
        }

        int nWidth;
        if (oTempSubject != null || bSingleMessage) {
            String sMsg = getMessage();
            if (sMsg == null) return;
            g.setFont(getFont());
            nWidth = SwingUtilities.computeStringWidth
                (((Graphics2D)g).getFontMetrics(), sMsg);
            int xLeft = x0 + 2;
            // x is where right-aligned text would start; if the text fits, x exceeds xLeft and is
            // replaced by xLeft. Example: x0 0, width 500, text 600 wide gives x = 2 + 500 - 4 -
            // 600 = -102, so the text ends at 498 and its start is cut off.
            int x = xLeft + width - 4 - nWidth;
            // 収まらない場合は右寄せ
            if (x > xLeft) x = xLeft;
            drawString(g, sMsg, x);
            return;
        }

        g.setFont(getFont());
        int xLeft = x0 + 2;
        int xRight;
        String sMsg = sMessageR;
        if (sMsg != null && sMsg.length() > 0) {
            nWidth = SwingUtilities.computeStringWidth
                (((Graphics2D)g).getFontMetrics(), sMsg);
            // The right part is right-aligned; with no right part, the left part may use the whole
            // width.
            xRight = xLeft + width - 4 - nWidth;
            drawString(g, sMsg, xRight);
        } else {
            xRight = xLeft + width;
        }

        sMsg = sMessageL;
        // The left part is drawn only if space remains before the right part, and it is clipped at
        // xRight so the two never overlap; the previous clip is restored afterwards.
        if (xRight > xLeft && sMsg != null && sMsg.length() > 0) {
            // 右側のメッセージの手前でクリップ
            boolean bClip = (xRight >= 0);
            Shape vShape = g.getClip();
            if (bClip) g.clipRect(0, 0, xRight, getHeight());
            drawString(g, sMsg, xLeft);
            if (bClip) g.setClip(vShape);
        }
    }

    /** POPUPMENUリスナ */
    private static class PopupListener extends V2CPopupListener {
        PopupListener() { super("MessageField"); }

        public void mouseClicked(MouseEvent e) {
            // A plain click toggles the active thread panel's write panel, only when that setting
            // is on.
            if (V2CWritePanel.getOpenPanelWithStatusBarClick() &&
                V2CSwingUtil.isSimpleClick(e))
            {
                V2CThreadPanel vThreadPanel = V2CThreadPanel.getActivePanel();
                if (vThreadPanel != null) vThreadPanel.toggleWritePanel();
            }
        }
    }
}
