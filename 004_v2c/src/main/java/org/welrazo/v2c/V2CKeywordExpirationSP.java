/*
 * Shows the default keyword expiration as a whole number of days next to a toggle button that
 * unlocks the field for editing. When an edit is finished, the given component is repainted so it
 * shows the new default. Callers read the value back either in days or converted to minutes.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * キーワードの有効期限の初期設定用パネル。
 * 期限の数値は日数で表示・編集する。
 */
public class V2CKeywordExpirationSP extends JPanel implements ActionListener {

  JFormattedTextField jftfDefExpiration;
  JToggleButton jtbChangeDefEx;
  JComponent jcRepaint;

  public V2CKeywordExpirationSP(int defExInDays, JComponent jcRepaint) {
    super(new GridBagLayout());
    this.jcRepaint = jcRepaint;
    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.insets = new Insets(1, 3, 1, 0);

    add(new JLabel("デフォルトの有効期間（0で無期限）： "), gbc);
    ++gbc.gridx;
    NumberFormat nf = NumberFormat.getIntegerInstance();
    // Grouping is turned off so that large values show no separators that the field would then
    // have to parse.
    nf.setGroupingUsed(false);
    JFormattedTextField jftf = new JFormattedTextField(nf);
    jftfDefExpiration = jftf;
    jftf.setHorizontalAlignment(JFormattedTextField.RIGHT);
    jftf.setValue(new Integer(defExInDays));
    jftf.setColumns(6);
    jftf.setEditable(false);
    jftf.addActionListener(this);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    add(jftf, gbc);
    gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
    ++gbc.gridx;
    add(new JLabel("日 "), gbc);
    ++gbc.gridx;
    JToggleButton jtb = new JToggleButton("変更する");
    jtbChangeDefEx = jtb;
    jtb.setFocusable(false);
    jtb.addActionListener(this);
    add(jtb, gbc);
  }

  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    boolean bRepaint = false;
    if (source == jtbChangeDefEx) {
      // Selecting the toggle makes the field editable. Deselecting it locks the field again and
      // triggers a repaint.
      bRepaint = !jtbChangeDefEx.isSelected();
      jftfDefExpiration.setEditable(!bRepaint);
    } else if (source == jftfDefExpiration) bRepaint = true;
    if (bRepaint) jcRepaint.repaint();
  }

  int getDefaultExpiration() {
    // Days are converted to minutes. For example, 7 days gives 7 × 1440 = 10080.
    return getDefaultExpirationInDays() * 1440;
  }

  /**
   * @return デフォルトの有効期間（単位：日）
   */
  int getDefaultExpirationInDays() {
    // Negative input is clamped to 0, which the label describes as no expiry.
    return Math.max(0, V2CSwingUtil.getInt(jftfDefExpiration));
  }
}
