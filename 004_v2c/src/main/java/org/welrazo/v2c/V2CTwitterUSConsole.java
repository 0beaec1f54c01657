/*
 * Keeps one process-wide text log of stream notices and shows it in a single non-modal dialog.
 * Text goes into a shared buffer through appendText whether or not a dialog exists, and an open
 * dialog is refreshed with the whole buffer. showConsole creates the one instance on first use and
 * shows it. Closing the dialog clears that instance and saves its bounds, so the next showConsole
 * builds a fresh dialog seeded from the buffer.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class V2CTwitterUSConsole
    implements ActionListener, WindowListener
{
    /**
     * Key under which the dialog bounds are stored as rectangle 'B' of a packed value in the
     * Twitter BBS properties; windowClosed writes it and showDialog reads it.
     */
    private final static String
        sConfKey = "UserStreamConsole.Conf";

    /**
     * Holds all console text for the process and outlives each dialog; only the clear button
     * empties it.
     */
    private final static StringBuffer
        vStringBuffer = new StringBuffer();

    /**
     * The currently open console, or null when none exists; showConsole sets it and windowClosed
     * clears it, both under the class lock.
     */
    private static V2CTwitterUSConsole
        vTwitterUSConsole;

    final JDialog
        jDialog;
    final JEditorPane
        jEditorPane;
    final JButton
        jbClear,
        jbClose;

    static synchronized void showConsole()
    {
        V2CTwitterUSConsole se = vTwitterUSConsole;
        if (se == null)
            vTwitterUSConsole = se = new V2CTwitterUSConsole();
        se.showDialog();
    }

    /**
     * Drops null or empty text, and all text once the application is quitting. Accepted text
     * always goes into the buffer, so messages added while no dialog exists appear when one is
     * next created.
     */
    static synchronized void appendText(String sm)
    {
        if (V2CApp.isQuitting()
            || sm == null || sm.length() == 0)
            return;
        vStringBuffer.append(sm);
        V2CTwitterUSConsole se = vTwitterUSConsole;
        if (se != null)
            se.textAppended();
    }

    /**
     * The read-only pane sits in a scroll pane that spans the first row and takes all extra space.
     * The two buttons share the next row with equal weight and are anchored east and west, so they
     * meet near the centre.
     */
    public V2CTwitterUSConsole()
    {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        // Seeded with the buffer contents so a reopened console shows earlier text.
        JEditorPane jep = new JEditorPane("text/plain", vStringBuffer.toString());
        jEditorPane = jep;
        jep.setEditable(false);

        JScrollPane
            jsp = new JScrollPane(jep);
        jsp.setPreferredSize(new Dimension(400, 300));
        gbc.weightx = 2;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        p.add(jsp, gbc);

        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;
        gbc.insets = new Insets(2, 2, 2, 2);

        JButton
            jb = new JButton("閉じる");
        jbClose = jb;
        jb.setFocusable(false);
        jb.addActionListener(this);
        gbc.anchor = GridBagConstraints.EAST;
        p.add(jb, gbc);
        gbc.gridx++;
        jb = new JButton("クリア");
        jbClear = jb;
        jb.setFocusable(false);
        jb.addActionListener(this);
        gbc.anchor = GridBagConstraints.WEST;
        p.add(jb, gbc);

        JDialog jd =
            new JDialog(V2CMain.v2cMain, "Twitter UserStream", false);
        jDialog = jd;
        // Disposing instead of hiding makes windowClosed fire, which detaches this instance and
        // saves its bounds.
        jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jd.addWindowListener(this);
        jd.add(p);
    }

    /**
     * Brings a visible dialog to the front. Otherwise it restores the saved bounds after
     * checkWindowPosition adjusts them, or packs to the preferred 400x300 text area when nothing
     * is saved.
     */
    void showDialog()
    {
        JDialog jd = jDialog;
        if (jd.isVisible())
            jd.toFront();
        else
        {
            V2CPackedPropValue ppv =
                V2CBBS.getTwitterBBS().getProperty()
                    .getPackedValue(sConfKey);
            Rectangle r = ppv != null ? ppv.getRectangle('B') : null;
            if (r != null)
            {
                V2CSwingUtil.checkWindowPosition(r);
                jd.setBounds(r);
            }
            else
                jd.pack();
            jd.setVisible(true);
        }
    }

    /**
     * Replaces the whole pane text with a snapshot of the buffer instead of appending only the new
     * part. The snapshot is taken on the calling thread and is handed to the event thread when the
     * caller is not already on it.
     */
    private void textAppended()
    {
    final String
        sm = vStringBuffer.toString();
        if (SwingUtilities.isEventDispatchThread())
            jEditorPane.setText(sm);
        else
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                jEditorPane.setText(sm);
            }
        });
    }

    //
    // ActionListener
    //

    public void actionPerformed(ActionEvent evt)
    {
        Object so = evt.getSource();
        if (so == jbClear)
        {
            // Clearing the shared buffer as well as the pane keeps the next append from bringing
            // the old text back.
            vStringBuffer.setLength(0);
            jEditorPane.setText("");
        }
        else
        if (so == jbClose)
            jDialog.dispose();
    }

    //
    // WindowListener
    //

    public void windowOpened(WindowEvent e)
    {
    }

    public void windowClosing(WindowEvent e)
    {
    }

    /**
     * Runs after dispose from either the close button or the window's close box.
     */
    public void windowClosed(WindowEvent e)
    {
        synchronized (V2CTwitterUSConsole.class) {
            vTwitterUSConsole = null;
        }
        V2CPackedPropValue ppv = new V2CPackedPropValue();
        ppv.setRectangle('B', jDialog.getBounds());
        V2CBBS.getTwitterBBS().getProperty()
            .putPackedValue(sConfKey, ppv);
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

}
