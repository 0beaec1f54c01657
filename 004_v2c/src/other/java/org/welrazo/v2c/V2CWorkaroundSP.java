/*
 * Builds a panel of checkboxes for workaround settings, grouped into titled sections, and applies
 * the choices when the user confirms. The constructor reads each setting's current value from
 * static state in other classes into a checkbox. showDialog shows the panel in an OK/Cancel dialog
 * and, on OK, passes each checkbox state back through the matching setter. setWorkaround is the
 * entry point that creates a fresh panel and shows it. The DirectDraw section is built only on
 * Windows-type systems, so its checkbox can be null when the choices are applied.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

// 
// 問題回避用特殊設定
// 
public class V2CWorkaroundSP extends JPanel {

    JCheckBox jcbSkipJPFontCheck;
    JCheckBox jcbIgnoreWritePanelFont;
    /**
     * Value of V2CWritePanel.bIgnoreWritePanelFont at the time the panel was built. showDialog
     * compares against it, so the config is saved and thread panels are notified only on an actual
     * change.
     */
    boolean bIgnoreWritePanelFont;

    JCheckBox jcbNoDDraw;
    JCheckBox jcbUseJST;
    JCheckBox jcbNotDrawDirect;
    JCheckBox jcbOfflaw2;

    /**
     * Each call builds a new panel, so the checkboxes always start from the current settings.
     */
    static void setWorkaround() {
        (new V2CWorkaroundSP()).showDialog();
    }

    public V2CWorkaroundSP() {

        super(new GridBagLayout());

        GridBagConstraints c;

        //
        // ウィンドウの構成
        //
        c = V2CSwingUtil.createGridBagConstraints();
        // Checkboxes use the large insets. The explanatory labels under them use the small ones,
        // whose left inset of 20 indents them 10 px further than the checkboxes.
        Insets largeBorderInsets    = new Insets(0, 10, 3, 10);
        Insets smallBorderInsets    = new Insets(0, 20, 0, 10);

        c.insets    = largeBorderInsets;
        c.fill      = GridBagConstraints.HORIZONTAL;
        c.weightx   = 1.0;

        // フォント設定

        JPanel pFontPanel = new JPanel(new GridBagLayout());
        pFontPanel.setBorder(new TitledBorder("フォント設定"));

        jcbSkipJPFontCheck
            = V2CSwingUtil.addCheckBox("日本語フォントのチェックをスキップ",
                                       V2CBaseFont.getSkipJPFontCheck(),
                                       pFontPanel, c, true);

        c.insets    = smallBorderInsets;
        pFontPanel.add(new JLabel("フォント設定ダイアログを開く前の日本語フォントの"), c);
        c.gridy++;
        pFontPanel.add(new JLabel("チェックが正常に終了しない場合にオンにしてください。"), c);
        c.gridy++;

        // This top inset of 5 is wider than the large insets' 0, separating the second checkbox
        // from the explanation text above it.
        c.insets = new Insets(5, 10, 3, 10); // ちょっと広め

        bIgnoreWritePanelFont = V2CWritePanel.bIgnoreWritePanelFont;

        jcbIgnoreWritePanelFont
            = V2CSwingUtil.addCheckBox("書き込み欄でレス表示フォントを無視",
                                       bIgnoreWritePanelFont,
                                       pFontPanel, c, true);

        c.insets    = smallBorderInsets;
        pFontPanel.add(new JLabel("レス表示フォント設定によって書き込み欄で文字化けが起きる場合"), c);
        c.gridy++;
        pFontPanel.add(new JLabel("この設定で改善することがあります。"), c);

        // 全体
        GridBagConstraints aConst = V2CSwingUtil.createGridBagConstraints();
        aConst.fill     = GridBagConstraints.HORIZONTAL;
        aConst.weightx  = 1.0;
        aConst.weighty  = 1.0;

        add(pFontPanel, aConst);
        aConst.gridy++;

        if (V2CApp.isWinType()) {

            c = V2CSwingUtil.createGridBagConstraints();
            c.insets   = largeBorderInsets;
            c.fill      = GridBagConstraints.HORIZONTAL;
            c.weightx   = 1.0;

            JPanel pDDrawPanel = new JPanel(new GridBagLayout());
            pDDrawPanel.setBorder(new TitledBorder("DirectDraw & Direct3D"));

            // The checkbox stays editable only while V2CApp.sNoDDraw is null; otherwise it is
            // disabled, and showDialog then leaves the DirectDraw setting untouched.
            boolean disableEnabled = V2CApp.sNoDDraw == null;

            jcbNoDDraw
                = V2CSwingUtil.addCheckBox
                ("DirectDraw及びDirect3Dを使用しない（再起動後に有効）",
                 V2CApp.isDDrawDisabled(), pDDrawPanel, c, true);

            if (!disableEnabled)
                jcbNoDDraw.setEnabled(false);

            c.insets   = smallBorderInsets;
            pDDrawPanel.add
                (new JLabel("Windowsで表示に問題がある場合、"), c);
            c.gridy++;
            pDDrawPanel.add
                (new JLabel("この設定をオンにすると問題が改善することがあります。"), c);

            add(pDDrawPanel, aConst);
            aConst.gridy++;
        }

        // TimeZone
        c = V2CSwingUtil.createGridBagConstraints();
        c.insets    = largeBorderInsets;
        c.fill      = GridBagConstraints.HORIZONTAL;
        c.weightx   = 1.0;

        JPanel pTimeZonePanel = new JPanel(new GridBagLayout());
        pTimeZonePanel.setBorder(new TitledBorder("TimeZone"));

        jcbUseJST
            = V2CSwingUtil.addCheckBox
            ("TimeZone設定をJSTに固定する（再起動後に有効）",
             V2CApp.getUseJST(), pTimeZonePanel, c, true);

        c.insets    = smallBorderInsets;
        pTimeZonePanel.add
            (new JLabel("PCのTimeZone設定がJREに反映されないために"), c);
        c.gridy++;

        pTimeZonePanel.add
            (new JLabel("時刻表示がずれる時にこの設定をオンにしてください。"), c);

        add(pTimeZonePanel, aConst);
        aConst.gridy++;

        // その他： レス表示
        c = V2CSwingUtil.createGridBagConstraints();
        c.insets    = largeBorderInsets;
        c.fill      = GridBagConstraints.HORIZONTAL;
        c.weightx   = 1.0;

        JPanel pDrawPanel = new JPanel(new GridBagLayout());
        pDrawPanel.setBorder(new TitledBorder("レス表示"));

        // Inverted: the checkbox is ticked when direct drawing is off, and showDialog negates its
        // state again when writing it back.
        jcbNotDrawDirect
            = V2CSwingUtil.addCheckBox("描画に内部バッファを使用",
                                       !V2CAbstractThreadPanel.bDrawDirect,
                                       pDrawPanel, c, true);

        c.insets   = smallBorderInsets;
        pDrawPanel.add
            (new JLabel("レス表示欄が正常に描画されない時に"), c);
        c.gridy++;

        pDrawPanel.add
            (new JLabel("この設定をオンにすると改善する場合があります。"), c);

        add(pDrawPanel, aConst);
        aConst.gridy++;

        // その他： 2ch過去ログ取得
        c = V2CSwingUtil.createGridBagConstraints();
        c.insets    = largeBorderInsets;
        c.fill      = GridBagConstraints.HORIZONTAL;
        c.weightx   = 1.0;

        JPanel pOfflawPanel = new JPanel(new GridBagLayout());
        pOfflawPanel.setBorder(new TitledBorder("2ch過去ログ取得"));

        // The checkbox starts from V2C2chBBS.bNoOfflaw2, and showDialog passes its state to
        // V2C2chBBS.setOfflaw2 as is.
        jcbOfflaw2
            = V2CSwingUtil.addCheckBox
            ("2chからの過去ログ取得にofflaw2.soを使用しない",
             V2C2chBBS.bNoOfflaw2, pOfflawPanel, c, true);

        add(pOfflawPanel, aConst);
        aConst.gridy++;
    }

    void showDialog() {

        // When the dialog is not confirmed, nothing is applied and every setting keeps its
        // previous value.
        if (!V2CSwingUtil.showOKCancelDialog(this, "問題回避用特殊設定"))
                    return;

        // フォント設定
        V2CBaseFont.setSkipJPFontCheck(jcbSkipJPFontCheck.isSelected());

        // The checkbox is null on non-Windows systems and disabled when V2CApp.sNoDDraw was
        // non-null; in both cases the DirectDraw setting is left as it was.
        if (jcbNoDDraw != null && jcbNoDDraw.isEnabled()) {
            V2CApp.setNoDDraw(jcbNoDDraw.isSelected());
        }

        boolean bIgn = jcbIgnoreWritePanelFont.isSelected();
        // Only a change is acted on: the new value is stored, the write-panel config is saved, and
        // thread panels are told that font use changed.
        if (bIgn != bIgnoreWritePanelFont) {
            V2CWritePanel.bIgnoreWritePanelFont = bIgn;
            V2CWritePanel.saveConf();
            V2CThreadPanel.notifyUseDefaultFontChanged();
        }

        // タイムゾーン
        V2CApp.setUseJST(jcbUseJST.isSelected());

        // その他
        V2CAbstractThreadPanel.setDrawDirect(! jcbNotDrawDirect.isSelected());

        // Like the time-zone and drawing options above, this setter runs on every OK, whether or
        // not its checkbox was changed.
        V2C2chBBS.setOfflaw2(jcbOfflaw2.isSelected());
    }
}
