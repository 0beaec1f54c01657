/*
 * Shows a non-modal control window whose checkboxes switch static drawing flags on
 * V2CAbstractThreadPanel and repaint the active thread panel at once. Only one window exists at a
 * time: showController records the instance in vThreadStyleCP, and the windowClosed handler clears
 * it. When the window closes, its position and the reset-on-close choice are stored under sConfKey
 * and read back by the next constructor; if reset is chosen, the flags return to their standard
 * values. The checkboxes start from the current flag values, not from stored ones.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 *  スレッドタブの描画部品状態を設定するコントロールパネル
 *  コントロールパネルはSingletonなので一度だけの使用を想定（class変数を使用）
 */
public class V2CThreadStyleCP extends JPanel
                       implements ActionListener {
    /**
     * User property key that holds the window position ('P') and the reset-on-close flag ('R').
     */
    private static final String sConfKey = "ThreadStyleCP.Conf";


    //// static method

    static V2CThreadStyleCP vThreadStyleCP;

    /**
     * Does nothing while a window is open. The static field is set before showDialog, so the
     * instance is registered as soon as it is built.
     */
    static void showController() {
        if(vThreadStyleCP != null) {
            return;
        }
        V2CThreadStyleCP cpInst = new V2CThreadStyleCP();
        vThreadStyleCP = cpInst;
        cpInst.showDialog();
    }

    //// instance holder

    JDialog jDialog;
    /**
     * Position saved at the previous close, or null when none was stored, in which case showDialog
     * uses the mouse position.
     */
    Point pLocation;
    JCheckBox jcbDrawMarginRect, jcbDrawBorderRect, jcbDrawPaddingRect;
    JCheckBox jcbDrawBoxShadow,
              jcbDrawThreadBG, jcbDrawBGColor, jcbDrawBGImage,
              jcbDrawBorderImage, jcbDrawBorder;
    JCheckBox jcbResetOnClose;
    JButton jbReload, jbClose;

    //// constructor

    public V2CThreadStyleCP() {
        super(new GridBagLayout());
        this.setBorder(new EmptyBorder(5, 5, 5, 5));
        
        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        // Reset on close defaults to on when no settings have been stored.
        boolean bReset = true;
        V2CPackedPropValue ppv = V2CApp.getUserProperty().getPackedValue(sConfKey);
        if(ppv != null) {
            pLocation = ppv.getPoint('P');
            bReset = ppv.getBoolean('R');
        }

        JPanel jpBool = new JPanel(new GridBagLayout());
        jpBool.setBorder(new TitledBorder("表示・非表示"));
        GridBagConstraints gbcBool = V2CSwingUtil.createGridBagConstraints();
        gbcBool.fill = GridBagConstraints.HORIZONTAL;
        gbcBool.weightx = 1.0;
        gbcBool.insets = new Insets(0, 10, 0, 0);
        // The outer and border frame boxes sit side by side, and the padding box ends that row.
        // From box-shadow on, gridwidth REMAINDER puts each box on its own row.
        jcbDrawMarginRect = createCheckBox(
         "外枠", V2CAbstractThreadPanel.bDrawMarginFrame, true, jpBool, gbcBool
        );
        jcbDrawBorderRect = createCheckBox(
         "border枠", V2CAbstractThreadPanel.bDrawBorderFrame, true, jpBool, gbcBool
        );
        gbcBool.insets = new Insets(0, 10, 0, 10);
        jcbDrawPaddingRect = createCheckBox(
         "内枠", V2CAbstractThreadPanel.bDrawPaddingFrame, false, jpBool, gbcBool
        );
        gbcBool.gridwidth = GridBagConstraints.REMAINDER;
        jcbDrawBoxShadow = createCheckBox(
         "box-shadow", V2CAbstractThreadPanel.bDrawBoxShadow, false, jpBool, gbcBool
        );

        jcbDrawThreadBG = createCheckBox(
         "背景画像", V2CAbstractThreadPanel.bDrawThreadBG, false, jpBool, gbcBool
        );
        jcbDrawBGColor = createCheckBox(
         "background-color", V2CAbstractThreadPanel.bDrawBGColor, false, jpBool, gbcBool
        );
        jcbDrawBGImage = createCheckBox(
         "background-image", V2CAbstractThreadPanel.bDrawBGImage, false, jpBool, gbcBool
        );
        jcbDrawBorderImage = createCheckBox(
         "border-image", V2CAbstractThreadPanel.bDrawBorderImage, false, jpBool, gbcBool
        );
        jcbDrawBorder = createCheckBox(
         "border", V2CAbstractThreadPanel.bDrawBorder, false, jpBool, gbcBool
        );

        // createCheckBox has already moved to a new row, so the separator takes its own row and
        // gridy++ puts the reset box below it.
        jpBool.add(new JSeparator(), gbcBool);
        gbcBool.gridy++;
        jcbResetOnClose = createCheckBox(
         "閉じる時標準状態にリセット", bReset, false, jpBool, gbcBool
        );

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(jpBool, gbc);

        // チェックボックスとボタンのためGridのy幅を切替
        gbc.gridy++;
        // The buttons go on the row under the checkbox panel with single-cell width, so both fit
        // side by side.
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 5, 5, 5);

        JButton jb = new JButton("再読み込み");
        this.jbReload = jb;
        jb.setFocusable(false);
        jb.addActionListener(this);
        add(jb, gbc);

        gbc.gridx++;
        jb = new JButton("　閉じる　");
        this.jbClose = jb;
        jb.setFocusable(false);
        jb.addActionListener(this);
        add(jb, gbc);
    }

    /**
     * Adds a checkbox wired to this listener, then advances the shared constraints. With bRight
     * the next box stays on the same row; otherwise the next box starts at column 0 of the next
     * row.
     */
    private JCheckBox createCheckBox(String text, boolean bSety, boolean bRight, JPanel jpBool, GridBagConstraints gbc) {
        JCheckBox jcb = new JCheckBox(text, bSety);
        jcb.setFocusable(false);
        jcb.addActionListener(this);
        jpBool.add(jcb, gbc);
        if(bRight) {
            gbc.gridx++;
        }
        else {
            gbc.gridx = 0;
            gbc.gridy++;
        }
        return jcb;
    }

    void showDialog() {
        JDialog jDialog = new JDialog(V2CMain.v2cMain, "レス表示スタイル", false);
        this.jDialog = jDialog;

        // Disposal, whether from the window frame or the close button, leads to windowClosed,
        // which is where the state is saved.
        jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jDialog.addWindowListener(
            new WindowAdapter() {
                public void windowClosed(WindowEvent we) {
                    // jDialog is cleared after the save, so the save and the unregistering run at
                    // most once per window.
                    if(V2CThreadStyleCP.this.jDialog != null) {
                        V2CThreadStyleCP.vThreadStyleCP = null; 
                        saveState(V2CThreadStyleCP.this.jDialog.getLocation());
                        V2CThreadStyleCP.this.jDialog = null;
                    }
                }
            }
        );
        jDialog.setContentPane(this);
        jDialog.pack();

        Point pLc = pLocation;
        if(pLc == null) {
            pLc = V2CSwingUtil.getMouseLocationOnScreen(null);
        }
        V2CSwingUtil.checkWindowPosition(pLc);
        jDialog.setLocation(pLc);
        jDialog.setVisible(true);
    }

    /**
     * Always stores the position and the reset choice. With reset on, all three frame outlines are
     * turned off and every other drawing flag is turned on, then the active panel repaints. With
     * reset off, the flags stay as the user left them.
     */
    private void saveState(Point p) {
        boolean bReset = jcbResetOnClose.isSelected();
        V2CPackedPropValue ppv = new V2CPackedPropValue();
        ppv.setPoint('P', p);
        ppv.setBoolean('R', bReset);
        V2CApp.getUserProperty().putPackedValue(sConfKey, ppv);

        if(bReset) {
            V2CAbstractThreadPanel.setDrawRectFrame(false, false, false);
            V2CAbstractThreadPanel.bDrawBoxShadow = true;

            V2CAbstractThreadPanel.bDrawThreadBG = true;
            V2CAbstractThreadPanel.bDrawBGColor = true;
            V2CAbstractThreadPanel.bDrawBGImage = true;
            V2CAbstractThreadPanel.bDrawBorderImage = true;
            V2CAbstractThreadPanel.bDrawBorder = true;

            V2CThreadPanel.repaintActivePanel();
        }
    }

    //// ActionListener

    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if(src instanceof JCheckBox) {
            // The three frame boxes are passed together, so setDrawRectFrame always gets the
            // current state of all three.
            if(src == jcbDrawMarginRect ||
               src == jcbDrawBorderRect ||
               src == jcbDrawPaddingRect) {
                V2CAbstractThreadPanel.setDrawRectFrame(
                 jcbDrawMarginRect.isSelected(),
                 jcbDrawBorderRect.isSelected(),
                 jcbDrawPaddingRect.isSelected()
                );
            }
            else if(src == jcbDrawBoxShadow) {
                V2CAbstractThreadPanel.bDrawBoxShadow =
                  jcbDrawBoxShadow.isSelected();
            }
            else if(src == jcbDrawThreadBG) {
                V2CAbstractThreadPanel.bDrawThreadBG = jcbDrawThreadBG.isSelected();
            }
            else if(src == jcbDrawBGColor) {
                V2CAbstractThreadPanel.bDrawBGColor = jcbDrawBGColor.isSelected();
            }
            else if(src == jcbDrawBGImage) {
                V2CAbstractThreadPanel.bDrawBGImage = jcbDrawBGImage.isSelected();
            }
            else if(src == jcbDrawBorderImage) {
                V2CAbstractThreadPanel.bDrawBorderImage = jcbDrawBorderImage.isSelected();
            }
            else if(src == jcbDrawBorder) {
                V2CAbstractThreadPanel.bDrawBorder = jcbDrawBorder.isSelected();
            }
            else {
                // Checkboxes not tied to a drawing flag, such as the reset box, skip the repaint.
                // The reset box is read only by saveState.
                return;
            }
            V2CThreadPanel.repaintActivePanel();
        }
        else if(src instanceof JButton) {
            if(src == jbReload) {
                V2CThreadPanel.reloadThreadStyle();
            }
            else if(src == jbClose) {
                // Disposing fires windowClosed, which saves the state and clears the singleton.
                jDialog.dispose();
            }
        }
    }
}
