/*
 * Keeps one script console dialog that shows text appended from any thread. showConsole creates
 * the shared instance on demand and shows it, and appendText writes to it only while it exists.
 * Closing the window clears the shared reference and stores the dialog bounds in user properties,
 * so the next showing reuses them. Both static entry points and windowClosed lock the class
 * object, so creating, appending and clearing do not interleave.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class V2CScriptConsole implements ActionListener, WindowListener {
    private static final String sConfKey = "ScriptConsole.Conf";
    static V2CScriptConsole vScriptConsole;
    final JDialog jDialog;
    final JTextArea jTextArea;
    final StringBuffer vStringBuffer = new StringBuffer();
    static synchronized void showConsole() {
        // Below Java 1.6 no console is created or shown.
        if (V2CApp.javaVersionLessThan(1, 6)) return;
        V2CScriptConsole console = vScriptConsole;
        if (console == null) {
            vScriptConsole = console = new V2CScriptConsole();
        }
        console.showDialog();
    }
    static synchronized void appendText(String text) {
        V2CScriptConsole console = vScriptConsole;
        if (console != null) {
            console.append(text);
        }
    }
    public V2CScriptConsole() {
        JDialog jDialog = new JDialog(V2CMain.v2cMain, "スクリプトコンソール", false);
        this.jDialog = jDialog;
        jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        jDialog.addWindowListener(this);
        V2CTextArea jTextArea = new V2CTextArea("UnfocusableTextComponent");
        this.jTextArea = jTextArea;
        jTextArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(jTextArea);
        scrollPane.setPreferredSize(new Dimension(400, 300));
        jDialog.add(scrollPane);
        JButton jButton = new JButton("クリア");
        jButton.setFocusable(false);
        jButton.addActionListener(this);
        jDialog.add(jButton, java.awt.BorderLayout.SOUTH);
    }
    void showDialog() {
        JDialog jDialog = this.jDialog;
        if (jDialog.isVisible()) {
            jDialog.toFront();
        } else {
            // Saved bounds are passed through V2CSwingUtil.checkWindowPosition before use; with
            // none saved, pack sizes the dialog around the 400 by 300 scroll pane and the button.
            V2CPackedPropValue conf = V2CApp.getUserProperty().getPackedValue(sConfKey);
            Rectangle bounds = (conf != null) ? conf.getRectangle('B') : null;
            if (bounds != null) {
                V2CSwingUtil.checkWindowPosition(bounds);
                jDialog.setBounds(bounds);
            } else {
                jDialog.pack();
            }
            jDialog.setVisible(true);
        }
    }
    void append(String text) {
        if (text == null || text.length() == 0) return;
        final StringBuffer sb = vStringBuffer;
        synchronized (sb) {
            // The buffer batches text from other threads: only the append that finds it empty
            // schedules an invokeLater, and later ones just add to it. For example, "a" then "b"
            // before the task runs gives one task that writes "ab".
            boolean willInvoke = (sb.length() == 0);
            sb.append(text);
            // On the event dispatch thread the buffer, including any text still pending, is
            // written at once and emptied, so a task that was already queued then appends an empty
            // string.
            if (SwingUtilities.isEventDispatchThread()) {
                jTextArea.append(sb.toString());
                sb.setLength(0);
            } else if (willInvoke) {
                Runnable r = new Runnable() {
                    public void run() {
                        // Locks the same buffer, so text added while it is being copied is neither
                        // lost nor written twice.
                        synchronized (sb) {
                            jTextArea.append(sb.toString());
                            sb.setLength(0);
                        }
                    }
                };
                EventQueue.invokeLater(r);
            }
        }
    }
    public void actionPerformed(ActionEvent e) {
        jTextArea.setText("");
    }
    static Class consoleClassRef;
    public void windowOpened(WindowEvent e) {
    }
    public void windowClosing(WindowEvent e) {
    }
    public void windowClosed(WindowEvent e) {
        // Class.forName returns the V2CScriptConsole class object, which is the monitor the static
        // synchronized methods use, so clearing the reference cannot interleave with showConsole
        // or appendText.
        Class clz = consoleClassRef;
        if (clz == null) {
            consoleClassRef = clz = classForName("org.welrazo.v2c.V2CScriptConsole");
        }
        synchronized (clz) {
            vScriptConsole = null;
        }
        V2CPackedPropValue conf = new V2CPackedPropValue();
        conf.setRectangle('B', jDialog.getBounds());
        V2CApp.getUserProperty().putPackedValue(sConfKey, conf);
    }
    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
