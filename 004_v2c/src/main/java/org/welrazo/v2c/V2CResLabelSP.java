/*
 * Provides a Swing panel for editing a list of reply labels held in an editable combo box, along
 * with two check boxes that apply to all labels. Choosing a label loads its highlight styles,
 * reply sound, sound weight and tab image into the controls. The Set button writes the controls
 * back into the label whose name is typed, or creates a new label under that name, and Delete
 * removes the named label. One actionPerformed handles all three actions by checking the event
 * source, and every edit that goes through sets a flag that labelChanged reports. Callers show the
 * panel with showDialog and then read getResults and the two check-box getters.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

/** レスラベル設定UIパネルクラス
 */
public class V2CResLabelSP extends JPanel implements ActionListener {
  JComboBox jcbLabel;
  JButton jbSet;
  JButton jbDelete;
  JComboBox jcbStyle;
  JComboBox jcbReplyStyle;
  V2CSingleSoundSP sspReplySound;
  JSpinner jsSoundWeight;
  V2CTabImageSP vTabImageSP;
  JCheckBox jcbFillDivBG;
  JCheckBox jcbApplyNGWords;

  /**
   * Set by setParameter, by createNewStyle once a label is made, and by deleteStyle when deletion
   * is allowed; nothing in this class sets it back to false.
   */
  boolean bChanged;

  /** コンストラクタ
   * @param labels レスラベル群
   * @param fillDivBG ハイライト背景色をレス番号行全体に適用するかどうか
   * @param applyNGWords NGワードを適用するかどうか
   */
  public V2CResLabelSP(V2CResLabel[] labels, boolean fillDivBG, boolean applyNGWords) {
    super(new GridBagLayout());
    // This one constraints object is reused for the whole inner panel, so its gridx, gridy, insets
    // and anchor carry forward from one add to the next.
    GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
    c.insets = new Insets(2,2,2,2);
    {
      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(new TitledBorder("個別設定"));
      {
        jcbLabel = new JComboBox(labels);
        jcbLabel.setEditable(true);
        // Selecting an item or pressing Enter in the editor both reach actionPerformed, which
        // treats this source as a request to reload the controls.
        jcbLabel.addActionListener(this);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        p.add(jcbLabel, c);
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        
        c.gridx++;
        jbSet = new JButton("設定");
        jbSet.setFocusable(false);
        jbSet.addActionListener(this);
        p.add(jbSet, c);

        c.gridx++;
        jbDelete = new JButton("削除");
        jbDelete.setFocusable(false);
        jbDelete.addActionListener(this);
        p.add(jbDelete, c);
        
        c.gridy++;
        c.gridx = 0;
        V2CHighlightStyle[] styles = V2CHighlightStyle.getStyles();
        {
          JPanel pStyle = new JPanel(new GridBagLayout());
          {
            GridBagConstraints c3 = new GridBagConstraints();
            c3.gridx = 0;
            c3.gridy = 0;
            c3.insets = new Insets(2,2,2,2);
            c3.anchor = GridBagConstraints.WEST;
            
            pStyle.add(new JLabel("レス番号のハイライト："), c3);
            c3.gridx++;
            jcbStyle = V2CSwingUtil.createComboBox(styles);
            pStyle.add(jcbStyle, c3);
            
            c3.gridx = 0;
            c3.gridy++;
            pStyle.add(new JLabel("引用レス番号のハイライト："), c3);
            c3.gridx++;
            // Entry 0 is the "none" text, and styles[i] moves to index i+1; picking entry 0
            // becomes a null reply style because that string is not a V2CHighlightStyle.
            Object[] replyStyles = new Object[styles.length+1];
            replyStyles[0] = "（なし）";
            System.arraycopy(styles, 0, replyStyles, 1, styles.length);
            jcbReplyStyle = V2CSwingUtil.createComboBox(replyStyles);
            pStyle.add(jcbReplyStyle, c3);

            c3.gridx = 0;
            c3.gridy++;
            pStyle.add(new JLabel("新着引用レスの音："), c3);
            c3.gridx++;
            pStyle.add((sspReplySound = new V2CSingleSoundSP()).getPanel(), c3);
            c3.gridx++;
            pStyle.add(new JLabel(" ｳｪｲﾄ（0≦n≦9）："), c3);
            c3.gridx++;
            // The range is 0 to 9 and the start value is 0; resetParameter clamps each stored
            // weight into this range, so 12 shows as 9 and -3 shows as 0.
            jsSoundWeight = V2CSwingUtil.createIntSpinner(0, 0, 9);
            pStyle.add(jsSoundWeight, c3);

            c3.gridx = 0;
            c3.gridy++;
            pStyle.add(new JLabel("新着引用タブ画像："), c3);
            c3.gridx++;
            vTabImageSP = new V2CTabImageSP(null, true);
            c3.gridwidth = GridBagConstraints.REMAINDER;
            pStyle.add(vTabImageSP.getPanel(), c3);
          }
          
          // These settings are not undone, so the hint label added below also gets the wider
          // insets, the west anchor and the full row width.
          c.insets = new Insets(2,10,2,10);
	  c.anchor = GridBagConstraints.WEST;
          c.gridwidth = GridBagConstraints.REMAINDER;
          p.add(pStyle, c);
	}
        c.gridy ++;
	p.add(new JLabel("（「設定」ボタンを押さないと変更は反映されません）"), c);
      }
      c.gridy++;
      GridBagConstraints c2 = V2CSwingUtil.createGridBagConstraints();
      c2.insets = new Insets(2,10,0,10);
      c2.weightx = 1.0;
      JPanel p2 = new JPanel(new GridBagLayout());
      p2.setBorder(new TitledBorder("全体設定"));
      jcbFillDivBG = V2CSwingUtil.addCheckBox("ハイライト背景色をレス番号行全体に適用する",
                                              fillDivBG, p2, c2, true);
      c2.insets = new Insets(0,10,2,10);
      jcbApplyNGWords = V2CSwingUtil.addCheckBox("NGワードを適用する",
                                                 applyNGWords, p2, c2, true);
    
      // A fresh constraints object is used so the grid position built up in the inner panel does
      // not carry over; p goes in the first row and p2 in the row below it.
      c = V2CSwingUtil.createGridBagConstraints();
      c.insets = new Insets(2,2,2,2);
      c.fill = GridBagConstraints.HORIZONTAL;
      add(p, c);

      c.gridy++;
      add(p2, c);
    }

    // This fires the combo's action event, which loads the first label into the controls; labels
    // must not be empty, or JComboBox throws for index 0.
    jcbLabel.setSelectedIndex(0);
  }

  boolean showDialog() {
    // Returns true only for OK; Cancel or closing the dialog gives false.
    return JOptionPane.showOptionDialog(V2CMain.v2cMain,
	this, "レスラベルの設定", JOptionPane.OK_CANCEL_OPTION, -1, null, null, null)
    == JOptionPane.OK_OPTION;
  }

  boolean getFillDivBG() {
    return jcbFillDivBG.isSelected();
  }

  boolean getApplyNGWords() {
    return jcbApplyNGWords.isSelected();
  }

  boolean labelChanged() {
    return bChanged;
  }

  private boolean canDelete() {
    // 最後の1つは消させない
    return jcbLabel.getItemCount() > 1;
  }

  /**
   * rl is null when the typed name matches no label, and the controls are then left unchanged so
   * Set can build a new label from them. A null style selects entry 0: the first style for the
   * main combo and "none" for the reply combo.
   */
  private void resetParameter(V2CResLabel rl) {
    if (rl == null) return;
    jbDelete.setEnabled(canDelete());
    V2CHighlightStyle style = rl.getStyle();
    if (style != null) {
      jcbStyle.setSelectedItem(style);
    } else {
      jcbStyle.setSelectedIndex(0);
    }
    V2CHighlightStyle replyStyle = rl.getReplyStyle();
    if (replyStyle != null) {
      jcbReplyStyle.setSelectedItem(replyStyle);
    } else {
      jcbReplyStyle.setSelectedIndex(0);
    }
    sspReplySound.setSoundName(rl.getReplySoundName());
    jsSoundWeight.setValue(new Integer(Math.max(0, Math.min(rl.getReplySoundWeight(), 9))));
    vTabImageSP.setParameter(rl);
  }

  void setParameter(V2CResLabel rl) {
    // The flag is set even when every value is the same as before.
    bChanged = true;
    V2CHighlightStyle style = (V2CHighlightStyle) jcbStyle.getSelectedItem();
    if (style != null) {
      rl.setStyle(style);
    }
    Object replyStyle = jcbReplyStyle.getSelectedItem();
    rl.setReplyStyle(replyStyle instanceof V2CHighlightStyle
		     ? (V2CHighlightStyle) replyStyle : null);
    rl.setReplySoundName(sspReplySound.getSoundName(), V2CSwingUtil.getInt(jsSoundWeight));
    rl.setTabImage(vTabImageSP);
  }

  void createNewStyle(String name) {
    // Names that contain a tab are dropped silently, and so are names for which createNewInstance
    // returns null.
    if (name.indexOf('\t') >= 0) return;
    V2CHighlightStyle style = (V2CHighlightStyle) jcbStyle.getSelectedItem();
    Object replyStyle = jcbReplyStyle.getSelectedItem();
    V2CResLabel rl = V2CResLabel.createNewInstance
      (name, style, (replyStyle instanceof V2CHighlightStyle)
       ? (V2CHighlightStyle) replyStyle : null);
    if (rl == null) return;
    bChanged = true;
    jcbLabel.addItem(rl);
    // 自動的に選択する
    jcbLabel.setSelectedIndex(jcbLabel.getItemCount()-1);
  }

  void deleteStyle(V2CResLabel rl) {
    if (!canDelete()) return;
    bChanged = true;
    jcbLabel.removeItem(rl);
  }
  
  /**
   * Keys are label names, so if two labels share a name, the later one in the list replaces the
   * earlier.
   */
  HashMap getResults() {
    HashMap map = new HashMap();
    int n = jcbLabel.getItemCount();
    for (int i=0;i<n;i++) {
      V2CResLabel rl = (V2CResLabel) jcbLabel.getItemAt(i);
      map.put(rl.getName(), rl);
    }
    return map;
  }

  /**
   * Linear scan by exact name that returns the first match, or null.
   */
  private V2CResLabel getExsitingLabel(String name) {
    int n = jcbLabel.getItemCount();
    for (int i=0;i<n;i++) {
      V2CResLabel rl = (V2CResLabel) jcbLabel.getItemAt(i);
      if (name.equals(rl.getName())) {
        return rl;
      }
    }
    return null;
  }

  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    // The name comes from the editor text and not from the selected item, so a name that is typed
    // but not yet committed decides which label Set and Delete act on; an empty name ignores the
    // event.
    String name = jcbLabel.getEditor().getItem().toString();
    if (name == null || name.length() == 0) return;
    V2CResLabel rl = getExsitingLabel(name);

    if (source == jcbLabel) {
      resetParameter(rl);
    } else if (source == jbSet) {
      // An unknown name creates a label instead of updating one, so Set does both jobs.
      if (rl != null) {
	setParameter(rl);
      } else {
	createNewStyle(name);
      }
    } else if (source == jbDelete) {
      if (rl != null) {
	deleteStyle(rl);
      }
    }
  }
}
