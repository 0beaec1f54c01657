/*
 * Shows live counters for a message being written: characters against a limit, lines against a
 * limit, an optional level number and a Unicode-mode marker. The constructor lays these out in one
 * GridBagLayout row, advancing gridx after each component. It uses the panel's thread item to
 * decide which components exist: Twitter threads get only the character counter, and only 2ch
 * threads get the level pair. setNumbers then refreshes text, background colour and visibility,
 * skipping any component the constructor never created.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2CWriteMessageStatus extends JPanel {
    
    private static Color cWarning = Color.YELLOW;
    private static Color cOver = Color.RED;
    private static Color cLevelUp = new Color(0x7f7f);

    final V2CWritePanel vWritePanel;
    
    // row1
    V2CNumTextField jtfTotalNumChars;
    /**
     * Stays null for Twitter threads, as do the level and Unicode fields below, because the
     * constructor returns before creating them; setNumbers checks each for null.
     */
    V2CNumTextField jtfTotalNumLines;
    /**
     * Label and field for the level number exist only for 2ch threads; both share one popup
     * listener and setNumbers shows or hides them together.
     */
    JLabel jlNinjaLevel;
    V2CNumTextField jtfNinjaLevel;
    JLabel jlUnicode;

    public V2CWriteMessageStatus(V2CWritePanel vWritePanel) {

        super(new GridBagLayout());
        GridBagConstraints c;
        
        this.vWritePanel = vWritePanel;
        setOpaque(false);
        
        c = V2CSwingUtil.createGridBagConstraints();
        // Default insets, kept so the next label can go back to them after a counter field was
        // added with the tighter Synth insets.
        Insets border0 = c.insets;
      
        boolean tightLaF = V2CSwingUtil.isSynthLaF();
        boolean needsMacTweak
            = V2CApp.isMacintosh()
            &&  V2CMacQuaquaSupport.needsGeometryTweak();
      
        // row1
        JLabel lTotalNumChars = new JLabel(" 文字:");
        if (needsMacTweak)
            V2CMacQuaquaSupport.resetVisualMargin(lTotalNumChars);
        add(lTotalNumChars, c); c.gridx++;
        // Initial text has the same count/limit shape that setNumbers writes.
        jtfTotalNumChars = new V2CNumTextField("00000/00000");
        jtfTotalNumChars.setEditable(false);
        // Under a Synth look and feel each counter field is added with only a one-pixel bottom
        // inset instead of the default insets.
        if (tightLaF)
            c.insets = new Insets(0,0,1,0);
        add(jtfTotalNumChars, c);

        V2CThreadItem tThreadItem = vWritePanel.getThreadItem();

        // Twitter threads stop here with only the character counter, so every later field stays
        // null.
        if (tThreadItem.isTwitter()) // row1
            return;

        c.insets = border0; c.gridx++;
        JLabel lTotalNumLines = new JLabel(" 行:");
        if (needsMacTweak)
            V2CMacQuaquaSupport.resetVisualMargin(lTotalNumLines);
        add(lTotalNumLines, c); c.gridx++;
        jtfTotalNumLines = new V2CNumTextField("000/000");
        jtfTotalNumLines.setEditable(false);
        if (tightLaF)
            c.insets = new Insets(0,0,1,0);
        add(jtfTotalNumLines, c); c.gridx++;

        if (tThreadItem.is2ch()) { // row1
            // One listener is attached to both the label and the number field, so the popup can be
            // opened from either.
            V2CPopupListener p = new V2CPopupListener("PostNinjaStatus");
            JLabel lNinjaLevel = new JLabel(" 忍:");
            jlNinjaLevel = lNinjaLevel;
            lNinjaLevel.addMouseListener(p);
            if (needsMacTweak)
                V2CMacQuaquaSupport.resetVisualMargin(lNinjaLevel);
            add(lNinjaLevel, c); c.gridx++;
            V2CNumTextField jtfNinjaLvNum
                = new V2CNumTextField("00");
            jtfNinjaLevel = jtfNinjaLvNum;
            jtfNinjaLvNum.addMouseListener(p);
            jtfNinjaLvNum.setEditable(false);
            if (tightLaF)
                c.insets = new Insets(0,0,1,0);
            add(jtfNinjaLvNum, c); c.gridx++;
        }
        
        // Reached only for non-Twitter threads, so the Unicode marker exists for every thread type
        // that has the line counter.
        if (!tThreadItem.isTwitter()) { // row1
            JLabel lUnicode = new JLabel("UC");
            jlUnicode = lUnicode;
            c.insets = new Insets(0,2,0,2);
            add(lUnicode, c); c.gridx++;
        }
    }
    
    /**
     * Character-only update: a line limit of 0 shows no line limit, level -1 hides the level pair,
     * and the Unicode marker is hidden.
     */
    void setNumbers(int numChar, int maxNumChar) {
        setNumbers(numChar, maxNumChar, 0, 0, -1, false);
    }
    
    void setNumbers(int numChar, int maxNumChar,
            int numLine, int maxNumLine, 
            int forrowLevel, boolean unicodeMode) {
        // A limit of zero or less means no limit: the text ends in dashes and no warning colour is
        // set.
        String str = numChar + "/";
        if (maxNumChar > 0) {
            str += maxNumChar;
        }
        else {
            str += "---";
        }
        jtfTotalNumChars.setText(str);
        Color cBgColor = null;
        // The background turns red once the count passes the limit and yellow once it passes 90%
        // of it; otherwise it keeps the default. With a limit of 1000, a count of 900 keeps the
        // default, 950 turns yellow and 1001 turns red.
        if (maxNumChar > 0) {
            if (numChar > maxNumChar) {
                cBgColor = cOver;
            }
            else if (numChar > (0.9 * maxNumChar)) {
                cBgColor = cWarning;
            }
        }
        jtfTotalNumChars.setBackground(cBgColor);
        V2CNumTextField jtfTotalNL = jtfTotalNumLines;
        if (jtfTotalNL != null) {
            str = numLine + "/";
            // The displayed line limit is twice maxNumLine, and the colouring uses both values.
            // With maxNumLine 30 the text reads n/60: 31 to 60 lines are yellow and 61 or more are
            // red.
            if (maxNumLine > 0) {
                str += (maxNumLine * 2);
            }
            else {
                str += "--";
            }
            jtfTotalNL.setText(str);
            cBgColor = null;
            if (maxNumLine > 0) {
                if (numLine > (maxNumLine * 2)) {
                    cBgColor = cOver;
                }
                else if (numLine > maxNumLine) {
                    cBgColor = cWarning;
                }
            }
            jtfTotalNL.setBackground(cBgColor);
        }
        // The fields are copied to locals before the null checks; the pair is null for every
        // non-2ch thread.
        JLabel jlNinjaLevel = this.jlNinjaLevel;
        V2CNumTextField jtfNinjaLevel = this.jtfNinjaLevel;
        if (jlNinjaLevel != null && jtfNinjaLevel != null) {
            boolean oldV = jtfNinjaLevel.isVisible();
            // A negative level hides the pair. The text is updated only when the pair is to be
            // shown, and visibility is changed only when it differs from the current state.
            boolean newV = forrowLevel >= 0;
            if (newV) {
                jtfNinjaLevel.setText(String.valueOf(forrowLevel));
            }
            if (newV != oldV) {
                jlNinjaLevel.setVisible(newV);
                jtfNinjaLevel.setVisible(newV);
            }
        }
        JLabel jlUnicode = this.jlUnicode;
        if (jlUnicode != null) {
            jlUnicode.setVisible(unicodeMode);
        }
    }

    /* (非 Javadoc)
     * @see java.awt.Component#getMaximumSize()
     */
    @Override
    public Dimension getMaximumSize() {
        // Maximum size equals preferred size, so layouts that honour maximum size do not stretch
        // the status row.
        return getPreferredSize();
    }
}
