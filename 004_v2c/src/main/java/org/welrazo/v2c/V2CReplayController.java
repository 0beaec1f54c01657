/*
 * Lays out a single-row replay toolbar with start, pause and stop buttons, a one-line-mode toggle,
 * a time label, and set and close buttons, each placed by advancing the shared GridBagConstraints
 * column. Button presses are forwarded to the owning V2CThreadPanel. The started, paused and
 * stopped methods recolour the time label. The stored time is kept in whole seconds, and turning
 * the mouse wheel over the label shifts it while no replay is running.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class V2CReplayController
        extends JPanel
        implements ActionListener, MouseWheelListener {

    /**
     * Label backgrounds for the running and paused states; the stopped state clears the background
     * with null.
     */
    private static final Color
        cNormal = new Color(0x87ceeb),
        cPaused = new Color(0x98fb98);

    /**
     * Formats with the default time zone, so the label shows the local wall-clock time of the
     * stored millisecond value.
     */
    private static final SimpleDateFormat sdfTime
        = new SimpleDateFormat("HH:mm:ss");

    final V2CThreadPanel vThreadPanel;

    JButton jbStart, jbPause, jbStop;
    JToggleButton jtbOneLineMode;
    JLabel jlTimeIndicator;
    /**
     * Stored milliseconds, always truncated to a whole second by setTime.
     */
    long lTime;
    JButton jbSet;
    JButton jbClose;

    public V2CReplayController(V2CThreadPanel vThreadPanel, long lTime) {
        super(new GridBagLayout());

        this.vThreadPanel = vThreadPanel;

        if (V2CApp.isMacintosh()) setOpaque(true);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill  = GridBagConstraints.VERTICAL;

        // The three transport buttons get wider horizontal margins than the controls created after
        // insets is reassigned.
        Insets insets = new Insets(2,7,2,7);
        jbStart = createButton("arstart", insets, gbc);
        jbPause = createButton("arpause", insets, gbc);
        jbStop  = createButton("arstop",  insets, gbc);
        insets  = new Insets(2,2,2,2);
        jtbOneLineMode
            = createToggleButton("ar1lmode", vThreadPanel.isOneLineMode(),
                                 insets, gbc);

        JLabel jl = new JLabel("00:00:00");
        jl.setBorder(BorderFactory.createEmptyBorder(2,4,2,4));
        jl.setOpaque(true);
        jl.addMouseWheelListener(this);
        // The label must be assigned before setTime runs, because setTime reads and writes
        // jlTimeIndicator.
        jlTimeIndicator = jl;
        setTime(lTime);
        add(jl, gbc);
        ++ gbc.gridx;

        jbSet   = createButton("arset",   insets, gbc);
        jbClose = createButton("arclose", insets, gbc);
    }

    /**
     * Adds the button at the current column and then advances gridx, so call order fixes the
     * left-to-right layout.
     */
    private JButton createButton(
            String sNameBase, Insets insets, GridBagConstraints gbc) {
        JButton jb = new JButton(V2CSwingUtil.getSystemIcon(sNameBase));

        jb.setFocusable(false);

        if (V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak()) {
            V2CMacQuaquaSupport.resetVisualMargin(jb);
            V2CMacQuaquaSupport.setSquareButtonStyle(jb);
        }

        jb.setMargin(insets);
        jb.addActionListener(this);

        add(jb, gbc);
        ++ gbc.gridx;

        return jb;
    }

    private JToggleButton createToggleButton(
            String sNameBase, boolean bOn, Insets insets,
            GridBagConstraints gbc) {
        JToggleButton jtb
            = new JToggleButton(V2CSwingUtil.getSystemIcon(sNameBase));

        jtb.setFocusable(false);

        if (V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak()) {
            V2CMacQuaquaSupport.resetVisualMargin(jtb);
            V2CMacQuaquaSupport.setSquareButtonStyle(jtb);
        }

        // A freshly created toggle is unselected, so only the on state needs setting.
        if (bOn) jtb.setSelected(bOn);

        jtb.setMargin(insets);
        jtb.addActionListener(this);

        add(jtb, gbc);
        ++ gbc.gridx;

        return jtb;
    }

    boolean isOneLineMode() { return jtbOneLineMode.isSelected(); }

    void setOneLineMode(boolean b) { jtbOneLineMode.setSelected(b); }

    void toggleOneLineMode() {
        jtbOneLineMode.setSelected(!jtbOneLineMode.isSelected());
    }

    /**
     * Copies only the one-line-mode state from another controller; null leaves the state
     * unchanged.
     */
    void setMode(V2CReplayController vCtrlr) {
        if (vCtrlr != null)
            jtbOneLineMode.setSelected(vCtrlr.jtbOneLineMode.isSelected());
    }

    long getTime() { return lTime; }

    /**
     * Drops the sub-second part by subtracting the remainder, for example 12345 becomes 12000;
     * since Java's % keeps the sign, -1500 becomes -1000, which truncates toward zero.
     */
    void setTime(long lTime) {
        lTime -= lTime % 1000;
        this.lTime = lTime;

        String s = sdfTime.format(new Date(lTime));
        // Skips setText when the formatted text is unchanged, so repeated calls within the same
        // second do no label update.
        if (!s.equals(jlTimeIndicator.getText()))
            jlTimeIndicator.setText(s);
    }

    void started() { setIndicatorColor(cNormal); }
    void stopped() { setIndicatorColor(null); }
    void paused()  { setIndicatorColor(cPaused); }

    void setIndicatorColor(Color color) {
        jlTimeIndicator.setBackground(color);
    }

    /**
     * Routes each press to the thread panel by comparing the event source with the stored
     * component references.
     */
    public void actionPerformed(ActionEvent ae) {
        Object o = ae.getSource();
        if (o == jbStart) {
            vThreadPanel.startReplay(true);
        } else if (o == jbPause) {
            vThreadPanel.togglePauseReplay();
        } else if (o == jbStop) {
            vThreadPanel.stopReplay(true);
        } else if (o == jtbOneLineMode) {
            vThreadPanel.setOneLineMode(jtbOneLineMode.isSelected());
        } else if (o == jbSet) {
            vThreadPanel.setReplay();
        } else if (o == jbClose) {
            vThreadPanel.hideReplayController(true);
        }
    }

    /**
     * Wheel input is ignored during a replay. When no time is stored yet, the panel's current
     * replay time is used instead, and the method gives up if that is not positive as well. Each
     * wheel notch moves the time by one second, for example 60000 with a rotation of -2 becomes
     * 58000.
     */
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        if (vThreadPanel.isReplaying()) return;
            long lTime = this.lTime;
            if (lTime <= 0) {
                lTime = vThreadPanel.replayCurrentTime();
                if (lTime <= 0) return;
                this.lTime = lTime;
            }
        setTime(lTime + mwe.getWheelRotation() * 1000);
    }

}
