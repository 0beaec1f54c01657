/*
 * Builds the settings panel for automatic image saving. It has a combo box with three save
 * methods, three radio buttons for the save mode, and a read-only root-folder field filled through
 * a folder chooser. The constructor reads the initial state from V2CLink's static fields.
 * postConfig encodes the current choices as character codes and passes them back through
 * V2CLink.setAutoImageSaveConf.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class V2CAutoImageSaveSP implements ActionListener
{
  JPanel jPanel;
  JComboBox jcbSaveMethod;
  JRadioButton jrbNoAutoSave, jrbImageSaveDir, jrbThreadTitle;
  JTextField jtfThreadTitleRoot;
  JButton jbBrowse;

  public V2CAutoImageSaveSP()
  {
    JPanel jPanel = new JPanel(new GridBagLayout());
    this.jPanel = jPanel;
    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.insets = new Insets(0, 40, 20, 5);
    jPanel.add(new JLabel("自動保存の方法："), gbc);
    ++gbc.gridx;

    final JComboBox jcbSaveMethod = V2CSwingUtil.createComboBox(new String[]
      { "ハードリンク",
        "ハードリンク（失敗した場合コピー）",
        "コピー" });
    this.jcbSaveMethod = jcbSaveMethod;
    int nSaveMethodIndex = 0;
    // Only the low byte counts: 'h' selects index 1, 'c' selects index 2, and any other value
    // selects index 0.
    switch(V2CLink.nAutoSaveMethod & 0xff) {
      case 'h': nSaveMethodIndex = 1; break;
      case 'c': nSaveMethodIndex = 2;
    }
    jcbSaveMethod.setSelectedIndex(nSaveMethodIndex);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(0, 5, 20, 15);
    jPanel.add(jcbSaveMethod, gbc);
    gbc.gridx = 0;  ++gbc.gridy;
    gbc.insets = new Insets(0, 10, 0, 10);

    ButtonGroup bgSaveType = new ButtonGroup();
    final JRadioButton jrbNoAutoSave = new JRadioButton("自動保存しない");
    this.jrbNoAutoSave = jrbNoAutoSave;
    jrbNoAutoSave.setFocusable(false);
    bgSaveType.add(jrbNoAutoSave);
    jPanel.add(jrbNoAutoSave, gbc);
    gbc.gridy++;

    final JRadioButton jrbImageSaveDir = new JRadioButton("画像保存フォルダ設定を使用");
    this.jrbImageSaveDir = jrbImageSaveDir;
    jrbImageSaveDir.setFocusable(false);
    bgSaveType.add(jrbImageSaveDir);
    jPanel.add(jrbImageSaveDir, gbc);
    gbc.gridy++;

    final JRadioButton jrbThreadTitle = new JRadioButton("保存パスをスレッドのURLとスレタイから自動生成");
    this.jrbThreadTitle = jrbThreadTitle;
    jrbThreadTitle.setFocusable(false);
    bgSaveType.add(jrbThreadTitle);
    jPanel.add(jrbThreadTitle, gbc);
    gbc.gridy++;

    gbc.gridwidth = 1;
    gbc.insets = new Insets(0, 40, 0, 5);
    jPanel.add(new JLabel("ルートフォルダ： "), gbc);
    ++gbc.gridx;

    final JTextField jtfThreadTitleRoot = new V2CTextField(35);
    this.jtfThreadTitleRoot = jtfThreadTitleRoot;
    // The field is read-only, so the browse button is the only way the user changes the path.
    jtfThreadTitleRoot.setEditable(false);
    gbc.insets = new Insets(0, 5, 0, 5);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    jPanel.add(jtfThreadTitleRoot, gbc);
    ++gbc.gridx;

    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    JButton jbBrowse = new JButton("…");
    this.jbBrowse = jbBrowse;
    jbBrowse.setFocusable(false);
    jbBrowse.addActionListener(this);
    gbc.insets = new Insets(0, 5, 0, 15);
    jPanel.add(jbBrowse, gbc);

    JRadioButton jrbDefault = jrbNoAutoSave;
    // 'S' selects the save-folder mode. 'T' selects the thread-title mode, and fills the field,
    // only when the stored folder still exists as a directory. Every other case leaves the no-save
    // radio selected.
    switch(V2CLink.bAutoSaveImage & 0xff) {
      case 'S': jrbDefault = jrbImageSaveDir; break;
      case 'T':
        File vAutoSaveImageDir = V2CLink.vAutoSaveImageDir;
        if(vAutoSaveImageDir != null && vAutoSaveImageDir.isDirectory()) {
          jtfThreadTitleRoot.setText(vAutoSaveImageDir.getAbsolutePath());
          jrbDefault = jrbThreadTitle;
        }
    }
    jrbDefault.setSelected(true);
  }

  JPanel getPanel() { return jPanel; }

  public void actionPerformed(ActionEvent vEvent)
  {
    if(vEvent.getSource() != jbBrowse) return;
    String sDirPath = jtfThreadTitleRoot.getText();
    File vDir = null;
    // The chooser starts in the field's folder if that is a directory. Otherwise it starts in the
    // userdata subfolder of the V2C folder, creating it if needed. If creating it fails, it starts
    // in the V2C folder itself.
    if(sDirPath.length() > 0) {
      vDir = new File(sDirPath);
      if(!vDir.isDirectory()) vDir = null;
    }
    if(vDir == null) {
      vDir = V2CLocalFileHandler.getV2CDir();
      File vSub = new File(vDir, "userdata");
      if(vSub.isDirectory()) {
        vDir = vSub;
      }else {
        vSub.mkdir();
        if(vSub.isDirectory()) vDir = vSub;
      }
    }

    JFileChooser vChooser = V2CSwingUtil.createFileChooser(vDir);
    vChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if(vChooser.showOpenDialog(jPanel) != JFileChooser.APPROVE_OPTION)
      return;
    File vSelected = vChooser.getSelectedFile();
    // Cancelling, or picking something that is not an existing directory, leaves the field and the
    // radio buttons unchanged.
    if(!vSelected.isDirectory()) return;
    sDirPath = vSelected.getAbsolutePath();
    // タブを含むパスは拒否する
    if(sDirPath.indexOf('\t') >= 0) return;
    // Picking a folder also switches the mode to the thread-title radio, since only that mode uses
    // the root folder.
    jtfThreadTitleRoot.setText(sDirPath);
    jrbThreadTitle.setSelected(true);
  }

  /**
   * The mode maps to 'S', 'T' or 0, and the method index maps to 0, 'h' or 'c'. These ASCII codes
   * fit the byte casts unchanged. The root path is passed even when the thread-title mode is not
   * selected.
   */
  void postConfig()
  {
    int nAutoSaveImage = 0;
    if(jrbImageSaveDir.isSelected())
      nAutoSaveImage = 'S';
    else if(jrbThreadTitle.isSelected())
      nAutoSaveImage = 'T';

    int nSaveMethod;
    switch(jcbSaveMethod.getSelectedIndex()) {
      default: nSaveMethod = 0; break;
      case 1: nSaveMethod = 'h'; break;
      case 2: nSaveMethod = 'c';
    }

    V2CLink.setAutoImageSaveConf((byte)nAutoSaveImage, (byte)nSaveMethod,
                                 jtfThreadTitleRoot.getText());
  }
}
