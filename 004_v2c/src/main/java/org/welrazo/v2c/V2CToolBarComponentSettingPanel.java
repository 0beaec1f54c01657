/*
 * A Swing panel that asks for an integer width and reports it back. A checkbox in front of the
 * number field switches the fixed width on or off; callers that pass a label index get a plain
 * label in its place instead. showDialog shows the panel in an OK/Cancel dialog, and getFixedWidth
 * reads the checkbox and field as they stand at that moment.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class V2CToolBarComponentSettingPanel extends JPanel {

   JCheckBox jcbFixWidth;
   JFormattedTextField jftfWidth;

   public V2CToolBarComponentSettingPanel(int nFixedWidth, int nNoCheckBoxLabelIndex) {
      this(false, nFixedWidth, nNoCheckBoxLabelIndex);
   }

   public V2CToolBarComponentSettingPanel(boolean bFixed, int nFixedWidth) {
      this(bFixed, nFixedWidth, -1);
   }

   public V2CToolBarComponentSettingPanel(boolean bFixed, int nFixedWidth, int nNoCheckBoxLabelIndex) {
      super(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      // A negative index selects the checkbox layout; otherwise jcbFixWidth stays null, which
      // getFixedWidth treats as always fixed.
      if (nNoCheckBoxLabelIndex < 0) {
         jcbFixWidth = new JCheckBox("\u5e45\u3092\u56fa\u5b9a\u3059\u308b[>0]\uff1a", bFixed);
         jcbFixWidth.setFocusable(false);
         add(jcbFixWidth, gbc);
      } else {
         add(new JLabel(V2CJStr.getToolBarComponentWidthLabel(nNoCheckBoxLabelIndex)), gbc);
      }
      gbc.gridx++;
      NumberFormat nfFormat = NumberFormat.getIntegerInstance();
      // Without grouping, 1200 shows as 1200 rather than 1,200, so the text reads back as a plain
      // integer.
      nfFormat.setGroupingUsed(false);
      jftfWidth = new JFormattedTextField(nfFormat);
      jftfWidth.setHorizontalAlignment(JFormattedTextField.RIGHT);
      jftfWidth.setColumns(10);
      jftfWidth.setValue(new Integer(nFixedWidth));
      add(jftfWidth, gbc);
   }

   boolean showDialog() {
      return JOptionPane.showConfirmDialog(V2CMain.v2cMain,
            this, "Set Width", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
   }

   int getFixedWidth() {
      // An unchecked box yields 0 whatever the field holds.
      if (jcbFixWidth != null && !jcbFixWidth.isSelected()) return 0;
      // Negative input is clamped, so -5 becomes 0.
      return Math.max(V2CSwingUtil.getInt(jftfWidth), 0);
   }
}
