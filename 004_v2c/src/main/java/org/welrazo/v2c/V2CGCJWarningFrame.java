/*
 * Shows an AWT warning frame that recommends another JVM and holds the calling thread until the
 * user answers. showFrame records the calling thread, shows the frame and sleeps. The buttons and
 * closing the window wake that thread by interrupting it. The thread then continues only if "続行"
 * (continue) was pressed, and otherwise ends the program.
 */
package org.welrazo.v2c;

import java.awt.Button;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class V2CGCJWarningFrame extends Frame implements ActionListener, WindowListener {
    public V2CGCJWarningFrame() {
        super("GCJ warning");
        addWindowListener(this);
        setLayout(new GridBagLayout());

        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.insets = new Insets(10, 10, 1, 10);
        g.anchor = GridBagConstraints.WEST;
        g.gridwidth = 2;

        Label l = new Label("GCJでV2Cを実行しようとしています。");
        Font f = l.getFont();
        Font fl = null;
        if (f != null) {
            // The warning lines are drawn at 1.3 times the default label font size. If the label
            // has no font, the default is kept.
            fl = f.deriveFont(f.getSize() * 1.3f);
        }
        if (fl != null) {
            l.setFont(fl);
        }
        add(l, g);

        g.gridy++;
        g.insets = new Insets(1, 10, 1, 10);
        Label l2 = new Label("GCJではV2Cが動作しない可能性が高いので、");
        if (fl != null) {
            l2.setFont(fl);
        }
        add(l2, g);

        g.gridy++;
        l2 = new Label("他のJVMでの実行をお勧めします。");
        if (fl != null) {
            l2.setFont(fl);
        }
        add(l2, g);

        g.gridy++;
        g.gridwidth = 1;
        g.insets = new Insets(10, 5, 5, 5);
        Button b = new Button("続行");
        b.setFocusable(false);
        b.setActionCommand("C");
        b.addActionListener(this);
        add(b, g);
        g.gridx++;

        b = new Button("中止");
        b.setActionCommand("E");
        b.addActionListener(this);
        g.weightx = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL;
        add(b, g);
    }

    Thread thCurrent;
    /**
     * Written on the AWT event thread and read by the sleeping thread, which is why it is
     * volatile.
     */
    volatile boolean bContinue;

    void showFrame() {
        thCurrent = Thread.currentThread();
        setVisible(true);
        pack();
        try {
            // Waits up to 1,000,000 ms, about 16.7 minutes. A timeout with no answer leaves
            // bContinue false, so it also exits.
            Thread.sleep(1000000);
        } catch (InterruptedException iterex) {}
        if (!bContinue) {
            System.exit(0);
        }
    }

    public void actionPerformed(ActionEvent e) {
        String sCmd = e.getActionCommand();
        // Only the "C" command sets continue. "E" or any other command leaves it false.
        bContinue = sCmd != null && sCmd.equals("C");
        setVisible(false);
        thCurrent.interrupt();
    }

    public void windowClosing(WindowEvent e) {
        // Closing the window only wakes the waiting thread, and bContinue stays false, so the
        // program exits.
        thCurrent.interrupt();
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}
