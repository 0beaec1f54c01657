/*
 * A JComboBox whose minimum and preferred sizes are each 6 pixels wider than the superclass
 * computes, widening the returned Dimension in place; the three constructors pass straight through
 * to JComboBox.
 */
package org.welrazo.v2c;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

// A JComboBox that reports a slightly wider minimum and preferred size.
public class V2CWinComboBox extends JComboBox
{ public V2CWinComboBox(ComboBoxModel cbmModel)
 { super(cbmModel);
 }
 public V2CWinComboBox(Object objs[])
 { super(objs);
 }
 public V2CWinComboBox()
 {
 }

 public Dimension getMinimumSize()
 { final Dimension dmdrSize = super.getMinimumSize();
  dmdrSize.width += 6;
  return dmdrSize;
 }

 public Dimension getPreferredSize()
 { final Dimension dmdrSize = super.getPreferredSize();
  dmdrSize.width += 6;
  return dmdrSize;
 }
}
