/*
 * Builds the Swing form that picks where logs and settings are saved, offering the home default,
 * the launcher directory or a chosen absolute path. The constructor lays out the three radio
 * buttons in one group and preselects one, either from the saved next-directory value or, on first
 * run, from what is found on disk. getDirectory and showDialog turn the selection into one string:
 * "" for the home default, "." for the launcher directory, or the path itself. The browse button
 * routes through actionPerformed, which is the only way to fill the read-only path field.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class V2CDirectorySettingPanel extends JPanel implements
        ActionListener {
    /**
     * Unused by the code shown.
     */
    private static final boolean bSamplePicture = false;

    /**
     * Chosen once in the constructor and reused by actionPerformed to label the chooser's approve
     * button.
     */
    boolean bJP;

    JRadioButton jrbHomeDir;

    JRadioButton jrbAppDir;

    JRadioButton jrbSpecifiedDir;

    JTextField jtfDirName;

    static String showPanel() {
        // The true flag gives the first-run layout, with no border, a larger heading and on-disk
        // detection of the initial choice.
        V2CDirectorySettingPanel pn = new V2CDirectorySettingPanel(true);
        return pn.showDialog();
    }

    public V2CDirectorySettingPanel(boolean bInit) {
        super(new GridBagLayout());

        Font font = this.getFont();
        // Japanese labels are used only when the panel font can display one fixed character; a
        // null font falls back to English.
        boolean bJP = font != null && font.canDisplay(0x4e9c);
        this.bJP = bJP;

        // Only the non-first-run panel gets a titled border, since it is shown as a settings
        // section.
        if (!bInit) {
            setBorder(new TitledBorder(bJP ? "ログ・設定保存用ディレクトリ"
                    : "Directory for saving logs & settings"));
        }

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.gridwidth = 2;

        Insets gbcInsetsBtn = gbc.insets;
        Insets gbcInsetsRadio = new Insets(0, 20, 0, 10);
        Insets gbcInsetsDir = new Insets(0, 50, 5, 10);

        ButtonGroup bg = new ButtonGroup();

        if (bInit) {
            gbc.insets = new Insets(5, 10, 10, 10);
            JLabel jl = new JLabel(bJP ? "V2Cのログを保存するディレクトリを設定します。"
                    : "Configure the location for saving logs & settings");
            Font f = jl.getFont();
            jl.setFont(f.deriveFont(f.getSize2D() * 1.2f));
            add(jl, gbc);
            ++gbc.gridy;
        }

        String strHomeDir = (bJP ? "デフォルト（ホームディレクトリ" : "Default ( HOME")
                + System.getProperty("file.separator")
                + V2CLocalFileHandler.getRelativeDefaultDir() + (bJP ? "）" : " )");
        jrbHomeDir = new JRadioButton(strHomeDir);
        jrbHomeDir.setFocusable(false);
        bg.add(jrbHomeDir);
        gbc.insets = gbcInsetsRadio;
        add(jrbHomeDir, gbc);
        ++gbc.gridy;
        gbc.insets = gbcInsetsDir;
        add(new JLabel(V2CLocalFileHandler.getDefaultV2CDir().toString()), gbc);
        ++gbc.gridy;
        boolean bAppDirEnabled = true;

        File appDir = V2CLauncher.getApplicationDir();
        String strAppDir;
        // Without a known launcher directory the label shows placeholder text and the radio button
        // is disabled.
        if (appDir != null) {
            strAppDir = appDir.getAbsolutePath();
        } else {
            strAppDir = "???";
            bAppDirEnabled = false;
        }

        jrbAppDir = new JRadioButton(bJP ? "ランチャーのディレクトリ"
                : "Launcher directory");

        // On Mac, a launcher placed directly in a home directory or on its Desktop
        // is not offered as a save location.
        if (bAppDirEnabled && V2CApp.isMacintosh() && appDir != null) {
            File f = appDir.getParentFile();
            if (f != null) {
                // For example, appDir /Users/x has parent /Users, which disables the button;
                // /Users/x/Desktop has grandparent /Users, which disables it too.
                if (f.getPath().equals("/Users")) {
                    bAppDirEnabled = false;
                } else if (strAppDir.endsWith("/Desktop")) {
                    f = f.getParentFile();
                    if (f != null && f.getPath().equals("/Users")) {
                        bAppDirEnabled = false;
                    }
                }
            }
        }
        jrbAppDir.setEnabled(bAppDirEnabled);
        jrbAppDir.setFocusable(false);
        bg.add(jrbAppDir);
        gbc.insets = gbcInsetsRadio;
        add(jrbAppDir, gbc);
        ++gbc.gridy;
        gbc.insets = gbcInsetsDir;
        add(new JLabel(strAppDir), gbc);
        ++gbc.gridy;

        jrbSpecifiedDir = new JRadioButton(bJP ? "絶対パスを指定" : "Absolute path");
        jrbSpecifiedDir.setFocusable(false);
        bg.add(jrbSpecifiedDir);
        gbc.insets = gbcInsetsRadio;
        add(jrbSpecifiedDir, gbc);
        ++gbc.gridy;
        jtfDirName = new JTextField(30);
        jtfDirName.setEditable(false);
        // The path field and browse button share one row, so each takes a single column.
        gbc.gridwidth = 1;
        gbc.insets.left = 20;
        gbc.insets = gbcInsetsDir;
        add(jtfDirName, gbc);
        ++gbc.gridx;
        JButton jb = new JButton(bJP ? "参照…" : "...");
        jb.setFocusable(false);
        jb.addActionListener(this);
        gbc.insets = gbcInsetsBtn;
        add(jb, gbc);

        if (bInit) {
            setInitialInitialValue(appDir);
        } else {
            // The saved value uses the same encoding that getDirectory returns: empty or null
            // means home, "." means launcher, and anything else is a path.
            String dir = V2CLauncher.getNextV2CDirectory();
            if (dir == null || dir.length() == 0) {
                jrbHomeDir.setSelected(true);
            } else if (dir.equals(".")) {
                jrbAppDir.setSelected(true);
            } else {
                jrbSpecifiedDir.setSelected(true);
                jtfDirName.setText(dir);
            }
        }
    }

    /**
     * Preselects a choice on first run; an earlier saved absolute path wins over the platform
     * rules below.
     */
    private void setInitialInitialValue(File appDir) {
        File f = V2CLocalFileHandler.getDefaultV2CDir();

        boolean bAppDir;

        // When the default location is a regular file and not a directory, its text names the real
        // directory, read as MS932 on Windows-type systems and UTF-8 elsewhere.
        if (f.isFile()) {
            String dir = V2CLocalFileHandler
                    .restoreFromFile(f, V2CApp.isWinType() ? "MS932" : "UTF-8");
            if (dir != null && dir.length() > 0) {
                File dirFile = new File(dir);
                // A relative or missing directory is ignored, and the code falls through to the
                // platform defaults.
                if (dirFile.isAbsolute() && dirFile.isDirectory()) {
                    jrbSpecifiedDir.setSelected(true);
                    jtfDirName.setText(dir);
                    return;
                }
            }
        }

        if (V2CApp.isWinType()) {
            // Windows picks the launcher directory unless the home default directory already
            // exists.
            bAppDir = !f.isDirectory();
        } else if (V2CApp.isMacintosh()) {
            bAppDir = false;
        } else {
            // Other systems pick the launcher directory only when it holds relseqno.txt and is not
            // itself the default directory.
            bAppDir = appDir != null
                    && new File(appDir, "relseqno.txt").isFile()
                    && !appDir.equals(f);
        }

        if (bAppDir) {
            jrbAppDir.setSelected(true);
        } else {
            jrbHomeDir.setSelected(true);
        }
    }

    /**
     * Returns null when the absolute-path option has no text or no button is selected.
     */
    String getDirectory() {
        if (jrbHomeDir.isSelected()) {
            return "";
        }

        if (jrbAppDir.isSelected()) {
            return ".";
        }

        if (jrbSpecifiedDir.isSelected()) {
            String dir = jtfDirName.getText();
            if (dir != null && dir.length() > 0) {
                return dir;
            }
        }

        return null;
    }

    String showDialog() {
        String[] btns = { " OK ", "Exit" };

        Object btnDefault = btns[0];
        String folder;
        for (;;) {
            // Any result other than the first button, including closing the window, exits the
            // application.
            if (JOptionPane.showOptionDialog(null, this, "V2Cディレクトリの設定", -1,
                    JOptionPane.QUESTION_MESSAGE, null, btns, btnDefault) != 0) {
                V2CApp.immediateExit(0);
            }

            folder = null;

            if (jrbHomeDir.isSelected()) {
                folder = "";
            } else if (jrbAppDir.isSelected()) {
                folder = ".";
            } else if (jrbSpecifiedDir.isSelected()) {
                folder = jtfDirName.getText();
                if (folder == null || folder.length() == 0) {
                    // An empty path shows the dialog again instead of returning.
                    continue;
                }
            } else {
                V2CApp.immediateExit(0);
            }
            // A null folder is only reached after immediateExit, so it loops rather than returning
            // null.
            if (folder != null) {
                break;
            }
        }
        return folder;
    }

    public void actionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        File dir = null;
        String strDir = jtfDirName.getText();
        // The chooser starts at the typed path only if it names an existing directory, and
        // otherwise at the current V2C directory.
        if (strDir != null && strDir.length() > 0) {
            dir = new File(strDir);
            if (!dir.isDirectory()) {
                dir = null;
            }
        }

        if (dir == null) {
            dir = V2CLocalFileHandler.getV2CDir();
        }
        fc.setSelectedFile(dir);

        // Cancelling leaves the field unchanged.
        if (fc.showDialog(this, bJP ? "選択" : "Choose") != JFileChooser.APPROVE_OPTION) {
            return;
        }

        jtfDirName.setText(fc.getSelectedFile().getAbsolutePath());
    }
}
