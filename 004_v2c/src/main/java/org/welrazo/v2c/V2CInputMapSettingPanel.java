/*
 * Builds a Swing panel for editing key bindings. A combo box picks one V2CInputMap, and a table
 * lists the actions that map can bind with their current key strokes. Modifier check boxes, a
 * key-capture field and Set, Add and Clear buttons edit the selected row. Choosing a map sets
 * imCurrentInputMap and reloads the table model, which then reads that map. Button commands write
 * the built KeyStroke into the map (and, for a global map, into the action's accelerator), then
 * mirror the change in the table rows; showDialog reports whether any binding was changed.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class V2CInputMapSettingPanel extends JPanel implements V2CInputMapConstants,
                                                 ActionListener, ListSelectionListener,
                                                 KeyListener, FocusListener
{
   /**
    * Column headings are three modifier columns, the key name and the action; the letters match
    * those that ActionTableModel.setKeyStroke writes into rows.
    */
   static final String[] slOtherColNames = {"S","C","A","Key","Action"};
   static final String[] slMacColNames = {"S","O","C","Key","Action"};
   /**
    * On Macintosh the second and third modifier columns are Option and Command instead of Control
    * and Alt.
    */
   static final String[] slColNames = V2CApp.isMacintosh()?slMacColNames:slOtherColNames;

   /**
    * Action commands that actionPerformed uses to tell the combo box and the three buttons apart.
    */
   static final String sInputMapSelectionChanged = "InputMapSelectionChanged";
   static final String sSetKeyStroke = "SetKeyStroke";
   static final String sAddKeyStroke = "AddKeyStroke";
   static final String sClearKeyStroke = "ClearKeyStroke";

   V2CInputMap[] vimlInputMaps;
   /**
    * Map chosen in the combo box; edits and the table model's setActions read it, so it must be
    * set before setActions runs.
    */
   V2CInputMap imCurrentInputMap;

   JComboBox jcbComponent;
   ActionTableModel tmAction;
   JTable jtActions;
   JCheckBox jcbShift;
   JCheckBox jcbControl;
   JCheckBox jcbAlt;
   /**
    * Option and Command boxes exist only on Macintosh, and Control and Alt only elsewhere; the
    * unused pair stays null, which is why each use checks for null.
    */
   JCheckBox jcbOption;
   JCheckBox jcbCommand;
   JPanel jpKey;
   /**
    * Text painted in the key field; with nKeyCode at -1 and null text no key is chosen, and Set
    * and Add then do nothing.
    */
   String sKeyStr;
   int nKeyCode;
   JButton jbSet;
   JButton jbAdd;
   JButton jbClear;
   /**
    * Set by each set, add or clear that reaches the map, and returned by showDialog.
    */
   boolean bChanged;

   public V2CInputMapSettingPanel(V2CInputMap[] vim)
   {
      super(new GridBagLayout());
      vimlInputMaps = vim;
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      jcbComponent = new JComboBox(vimlInputMaps);
      // Every control except the key field is made non-focusable, so key presses reach only jpKey.
      jcbComponent.setFocusable(false);
      jcbComponent.setActionCommand(sInputMapSelectionChanged);
      jcbComponent.addActionListener(this);
      gbc.anchor = GridBagConstraints.WEST;
      add(jcbComponent,gbc);
      gbc.anchor = GridBagConstraints.CENTER;

      gbc.gridy++;
      tmAction = new ActionTableModel();
      jtActions = new JTable(tmAction);
      jtActions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      jtActions.setColumnSelectionAllowed(false);
      jtActions.getSelectionModel().addListSelectionListener(this);
      FontRenderContext frc = new FontRenderContext(null, false, false);
      // Width of the widest glyph in the table font, used as a unit: the three modifier columns
      // get one unit, the key column 7 and the action column 15.
      int ncw = (int)jtActions.getFont().getMaxCharBounds(frc).getWidth();
      TableColumnModel tcm = jtActions.getColumnModel();
      int nColCnt = slColNames.length;
      for (int i=0; i<nColCnt-2; i++)
         tcm.getColumn(i).setPreferredWidth(ncw);
      tcm.getColumn(nColCnt-2).setPreferredWidth(ncw*7);
      tcm.getColumn(nColCnt-1).setPreferredWidth(ncw*15);
      V2CSwingUtil.setTableRowHeight(jtActions);
      int width = V2CSwingUtil.ensureTableColumnWidths(jtActions);
      JScrollPane scr = new JScrollPane(jtActions);
      // Falls back to 400 pixels wide when ensureTableColumnWidths reports no positive width.
      scr.setPreferredSize(new Dimension(width>0?width:400,200));
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      add(scr,gbc);

      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridy++;
      JPanel jpButtons = new JPanel(new GridBagLayout());
      add(jpButtons,gbc);

      gbc.gridy = 0;
      gbc.insets = new Insets(5,3,5,2);
      jcbShift = new JCheckBox("Shift");
      jcbShift.setFocusable(false);
      jpButtons.add(jcbShift,gbc);
      gbc.gridx++;
      if (!V2CApp.isMacintosh())
      {
         jcbControl = new JCheckBox("Control");
         jcbControl.setFocusable(false);
         jpButtons.add(jcbControl,gbc);
         gbc.gridx++;
         jcbAlt = new JCheckBox("Alt");
         jcbAlt.setFocusable(false);
         jpButtons.add(jcbAlt,gbc);
         gbc.gridx++;
      }
      else
      {
         jcbOption = new JCheckBox("Option");
         jcbOption.setFocusable(false);
         jpButtons.add(jcbOption,gbc);
         gbc.gridx++;
         jcbCommand = new JCheckBox("Command");
         jcbCommand.setFocusable(false);
         jpButtons.add(jcbCommand,gbc);
         gbc.gridx++;
      }
      // Key-capture field: a plain panel that paints sKeyStr just inside its left inset, placed
      // vertically by the font height.
      jpKey = new JPanel()
      {
         protected void paintComponent(Graphics g)
            {
               super.paintComponent(g);
               if (sKeyStr == null)
                  return;
               int nHeight = g.getFontMetrics().getHeight();
               Insets ins = getInsets();
               g.drawString(sKeyStr,ins.left+1,(getHeight()+nHeight)/2-ins.bottom);
            }
      };
      jpKey.setFocusable(true);
      jpKey.addKeyListener(this);
      jpKey.addMouseListener(new MouseClickListener());
      jpKey.addFocusListener(this);
      Dimension dm = jcbShift.getPreferredSize();
      Dimension dm2 = new Dimension(dm);
      // Makes the field 1.5 times as wide as the Shift box, so 60 pixels becomes 90.
      dm2.width = (int)(dm2.width*1.5);
      jpKey.setPreferredSize(dm2);
      jpKey.setMinimumSize(dm2);
      // Starts in inactive colors because the field has no focus yet.
      setInactiveColor();
      Border border = UIManager.getBorder("TextField.border");
      if (border!=null)
         jpKey.setBorder(border);
      jpButtons.add(jpKey,gbc);
      gbc.gridx++;
      jbSet = new JButton("設定");
      jbSet.setFocusable(false);
      jbSet.setActionCommand(sSetKeyStroke);
      jbSet.addActionListener(this);
      jpButtons.add(jbSet,gbc);
      gbc.gridx++;
      jbAdd = new JButton("追加");
      jbAdd.setFocusable(false);
      jbAdd.setActionCommand(sAddKeyStroke);
      jbAdd.addActionListener(this);
      // Add stays disabled until inputMapSelectionChanged finds a non-global map.
      jbAdd.setEnabled(false);
      jpButtons.add(jbAdd,gbc);
      gbc.gridx++;
      jbClear = new JButton("削除");
      jbClear.setFocusable(false);
      jbClear.setActionCommand(sClearKeyStroke);
      jbClear.addActionListener(this);
      jpButtons.add(jbClear,gbc);
      gbc.gridx++;

      // Selecting index 0 fires the combo's action event, so the first map loads through
      // inputMapSelectionChanged; this runs last because that method uses jbAdd and tmAction.
      jcbComponent.setSelectedIndex(0);
   }

   /**
    * Shows the field as unfocused with the look-and-feel's inactive text-field colors; a color the
    * look-and-feel lacks leaves that color unchanged.
    */
   void setInactiveColor()
   {
      Color col = UIManager.getColor("TextField.inactiveForeground");
      if (col!=null)
         jpKey.setForeground(col);
      col = UIManager.getColor("TextField.inactiveBackground");
      if (col!=null)
         jpKey.setBackground(col);
   }

   void setActiveColor()
   {
      Color col = UIManager.getColor("TextField.foreground");
      if (col!=null)
         jpKey.setForeground(col);
      col = UIManager.getColor("TextField.background");
      if (col!=null)
         jpKey.setBackground(col);
   }

   /**
    * Loads a stroke into the editor: each box is checked from the stroke's down-mask bits (Option
    * reads the Alt bit), and the key code and text are stored. Null unchecks every box and clears
    * the key. Text here comes straight from getKeyText, while keyPressed also passes it through
    * convertKeyText.
    */
   void setKeyStrokeField(KeyStroke ks)
   {
      int nMod;
      if (ks!=null)
      {
         nMod = ks.getModifiers();
         jcbShift.setSelected((nMod&KeyEvent.SHIFT_DOWN_MASK)!=0);
         if (jcbControl!=null)
            jcbControl.setSelected((nMod&KeyEvent.CTRL_DOWN_MASK)!=0);
         if (jcbAlt!=null)
            jcbAlt.setSelected((nMod&KeyEvent.ALT_DOWN_MASK)!=0);
         if (jcbOption!=null)
            jcbOption.setSelected((nMod&KeyEvent.ALT_DOWN_MASK)!=0);
         if (jcbCommand!=null)
            jcbCommand.setSelected((nMod&KeyEvent.META_DOWN_MASK)!=0);
         nKeyCode = ks.getKeyCode();
         sKeyStr = KeyEvent.getKeyText(nKeyCode);
      }
      else
      {
         jcbShift.setSelected(false);
         if (jcbControl!=null)
            jcbControl.setSelected(false);
         if (jcbAlt!=null)
            jcbAlt.setSelected(false);
         if (jcbOption!=null)
            jcbOption.setSelected(false);
         if (jcbCommand!=null)
            jcbCommand.setSelected(false);
         nKeyCode = -1;
         sKeyStr = null;
      }
      jpKey.repaint();
   }

   /**
    * Switches to the chosen map, clears the key editor, enables Add only for non-global maps and
    * reloads the table. The index must be below slInputMapName.length and indexes both
    * vimlInputMaps and getInputActionsToConfigure.
    */
   void inputMapSelectionChanged()
   {
      int selected = jcbComponent.getSelectedIndex();
      if (selected>=0 && selected<slInputMapName.length)
      {
         // Set before setActions, which reads imCurrentInputMap.
         imCurrentInputMap = vimlInputMaps[selected];
         setKeyStrokeField(null);
         jbAdd.setEnabled(!imCurrentInputMap.isGlobal());
         tmAction.setActions(V2CAction.getInputActionsToConfigure(selected));
      }
   }

   /**
    * Binds the captured key plus the checked modifiers to the selected row's action. With bAdd
    * false it replaces the row's stroke; with true it adds another row for the action. It returns
    * early without a captured key, a selected row or an action.
    */
   void setKeyStroke(boolean bAdd)
   {
      if (nKeyCode<0)
         return;;
      int selectedIndex = jtActions.getSelectedRow();
      if (selectedIndex<0)
         return;;
      V2CAbstractAction action = tmAction.getAction(selectedIndex);
      if (action==null)
         return;;
      // For example, Shift and Control checked with key S gives SHIFT_DOWN_MASK|CTRL_DOWN_MASK; on
      // Macintosh Option sets the Alt mask and Command the Meta mask.
      int nMod = 0;
      if (jcbShift.isSelected())
         nMod |= KeyEvent.SHIFT_DOWN_MASK;
      if (jcbControl!=null && jcbControl.isSelected())
         nMod |= KeyEvent.CTRL_DOWN_MASK;
      if (jcbAlt!=null && jcbAlt.isSelected())
         nMod |= KeyEvent.ALT_DOWN_MASK;
      if (jcbOption!=null && jcbOption.isSelected())
         nMod |= KeyEvent.ALT_DOWN_MASK;
      if (jcbCommand!=null && jcbCommand.isSelected())
         nMod |= KeyEvent.META_DOWN_MASK;

      KeyStroke ks = KeyStroke.getKeyStroke(nKeyCode,nMod);
      // A stroke already present anywhere in this map is rejected without notice, so within one
      // map a key stays bound to one action, and setting a row to its own stroke changes nothing.
      KeyStroke[] ksl = imCurrentInputMap.keys();
      if (ksl!=null)
      {
         for (int i=0; i<ksl.length; i++)
         {
            if (ks.equals(ksl[i]))
               return;;
         }
      }
      // Set drops the row's old stroke from the map before the new one is put in.
      if (!bAdd)
      {
         KeyStroke keyStroke = tmAction.getKeyStroke(selectedIndex);
         if (keyStroke!=null)
            imCurrentInputMap.remove(keyStroke);
      }
      // For a global map the action's accelerator follows the binding as well.
      if (imCurrentInputMap.isGlobal())
         action.setAcceleratorKeyStroke(ks);
      imCurrentInputMap.put(ks,action.getName());
      tmAction.keyStrokeChanged(selectedIndex,ks,bAdd);
      bChanged = true;
   }

   /**
    * Removes the selected row's binding from the map and the table, clears a global action's
    * accelerator, and resets the key editor.
    */
   void clearKeyStroke()
   {
      int selectedIndex = jtActions.getSelectedRow();
      if (selectedIndex<0)
         return;;
      V2CAbstractAction action = tmAction.getAction(selectedIndex);
      if (action==null)
         return;
      if (imCurrentInputMap.isGlobal())
         action.setAcceleratorKeyStroke(null);
      KeyStroke keyStroke = tmAction.getKeyStroke(selectedIndex);
      if (keyStroke!=null)
         imCurrentInputMap.remove(keyStroke);
      tmAction.clearKeyStroke(selectedIndex);
      bChanged = true;
      setKeyStrokeField(null);
   }

   public void keyTyped(KeyEvent e)
   {
      // Each key event is consumed so that keys pressed in the field do not also act elsewhere.
      e.consume();
   }

   /**
    * Records the pressed key code and its converted display text. Presses of modifier or lock keys
    * alone return early and keep the last key, so modifiers come only from the check boxes.
    */
   public void keyPressed(KeyEvent e)
   {
      e.consume();
      int nKey = e.getKeyCode();
      if (nKey==KeyEvent.VK_ALT || nKey==0xff7e /* ALT GRAPH */ ||
          nKey==KeyEvent.VK_CAPS_LOCK || nKey==KeyEvent.VK_NUM_LOCK ||
          nKey==KeyEvent.VK_CONTROL || nKey==KeyEvent.VK_SHIFT ||
          nKey==KeyEvent.VK_META)
         return;
      nKeyCode = nKey;
      sKeyStr = KeyEvent.getKeyText(nKey);
      sKeyStr = V2CInputMap.convertKeyText(sKeyStr);
      jpKey.repaint();
   }

   public void keyReleased(KeyEvent e)
   {
      e.consume();
   }

   // implementation of ActionListener
   public void actionPerformed(ActionEvent e)
   {
      // Null or empty commands are ignored; any other command that matches none of the four does
      // nothing.
      String sActionCmd = e.getActionCommand();
      if (sActionCmd==null || sActionCmd.length()==0)
         return;
      if (sActionCmd.equals(sInputMapSelectionChanged))
         inputMapSelectionChanged();
      else if (sActionCmd.equals(sSetKeyStroke))
         setKeyStroke(false);
      else if (sActionCmd.equals(sAddKeyStroke))
         setKeyStroke(true);
      else if (sActionCmd.equals(sClearKeyStroke))
         clearKeyStroke();
   }

   // implementation of ListSelectionListener
   public void valueChanged(ListSelectionEvent e)
   {
      // Selecting a row copies its stroke into the editor; a row without a stroke clears it, so
      // Set does nothing until a key is pressed.
      int selectedIndex = jtActions.getSelectedRow();
      if (selectedIndex<0)
         return;
      setKeyStrokeField(tmAction.getKeyStroke(selectedIndex));
   }

   // implementation of FocusListener
   public void focusGained(FocusEvent e)
   {
      // The field shows active or inactive colors to signal whether it is capturing keys.
      setActiveColor();
   }

   public void focusLost(FocusEvent e)
   {
      setInactiveColor();
   }

   boolean showDialog()
   {
      // Returns bChanged as it stands once showDialogWithClose returns.
      V2CSwingUtil.showDialogWithClose(this,null,"Set KeyBind");
      return bChanged;
   }

   private class MouseClickListener extends MouseAdapter
   {
      public void mouseClicked(MouseEvent e)
      {
         // Clicking the key field gives it focus so it receives the key presses.
         jpKey.requestFocusInWindow();
      }
   }

   /**
    * Each row is an Object array of nColumns+1 slots: the modifier letters, the key text, the
    * action at nColumns-1, and the KeyStroke at nColumns. getColumnCount keeps that last slot
    * hidden. An action with several strokes gets one row per stroke, and those rows sit next to
    * each other.
    */
   private class ActionTableModel extends AbstractTableModel
   {
      int nColumns;
      Vector vActions;

      private ActionTableModel()
      {
         nColumns = slColNames.length;
         vActions = new Vector();
      }

      /**
       * Rebuilds the rows: one empty row per action, then each stroke in imCurrentInputMap whose
       * action name resolves to a listed action is attached to that action's last row. Strokes for
       * one action therefore stack in the order keys() returns them, e.g. k1 then k2 give rows
       * A,k1 and A,k2.
       */
      void setActions(V2CAbstractAction[] actions)
      {
         try
         {
            // The list is cleared before the empty check, and the finally block refreshes the view
            // on every path, so a null or empty array leaves an empty table.
            vActions.clear();
            if ((actions==null) || (actions.length == 0))
               return;
            for (int i=0; i<actions.length; i++)
            {
               V2CAbstractAction action = actions[i];
               Object[] arr = new Object[nColumns+1];
               arr[nColumns-1] = action;
               vActions.add(arr);
            }
            KeyStroke[] ksl = imCurrentInputMap.keys();
            if (ksl!=null)
            {
               for (int i=0; i<ksl.length; i++)
               {
                  String sAction = (String)imCurrentInputMap.get(ksl[i]);
                  if (sAction==null)
                     continue;
                  V2CAbstractAction action = V2CAction.getAction(sAction);
                  if (action==null)
                     continue;
                  for (int j=vActions.size()-1; j>=0; j--)
                  {
                     Object[] arr = (Object[])vActions.get(j);
                     // Compared by identity, so getAction must return the same object that is
                     // listed.
                     if (arr[nColumns-1]==action)
                     {
                        setKeyStroke(j,ksl[i],true);
                        break;
                     }
                  }
               }
            }
         }
         finally
         {
            fireTableDataChanged();
         }
      }

      private void setKeyStroke(int selectedIndex, KeyStroke ks, boolean bAdd)
      {
         // each key stroke has its own row; adding to a row that already
         // holds one inserts a new row for the same action below it.
         if (ks==null)
            return;
         Object[] arr = (Object[])vActions.get(selectedIndex);
         if (bAdd && arr[nColumns]!=null)
         {
            Object action = arr[nColumns-1];
            arr = new Object[nColumns+1];
            vActions.insertElementAt(arr,selectedIndex+1);
            arr[nColumns-1] = action;
         }
         else
         {
            // Replacing, or adding to a row that has no stroke, reuses the row after wiping its
            // letter and key cells.
            for (int i=0; i<nColumns-1; i++)
               arr[i] = null;
         }
         arr[nColumns] = ks;
         // Letters go in the columns that slColNames names: Shift in 0; elsewhere Control in 1 and
         // Alt in 2; on Macintosh the Alt mask shows as O in 1 and Meta as C in 2.
         int nMod = ks.getModifiers();
         if ((nMod&KeyEvent.SHIFT_DOWN_MASK)!=0)
            arr[0] = "S";
         if (!V2CApp.isMacintosh())
         {
            if ((nMod&KeyEvent.CTRL_DOWN_MASK)!=0)
               arr[1] = "C";
            if ((nMod&KeyEvent.ALT_DOWN_MASK)!=0)
               arr[2] = "A";
         }
         else
         {
            if ((nMod&KeyEvent.ALT_DOWN_MASK)!=0)
               arr[1] = "O";
            if ((nMod&KeyEvent.META_DOWN_MASK)!=0)
               arr[2] = "C";
         }
         arr[nColumns-2] = KeyEvent.getKeyText(ks.getKeyCode());
      }

      /**
       * Fires an update event or an insert event after the change, depending on whether
       * setKeyStroke added a row, judged by the change in row count.
       */
      void keyStrokeChanged(int selectedIndex, KeyStroke ks, boolean bAdd)
      {
         int nSize = vActions.size();
         setKeyStroke(selectedIndex,ks,bAdd);
         if (vActions.size()==nSize)
            fireTableRowsUpdated(selectedIndex,selectedIndex);
         else if (vActions.size()==nSize+1)
            fireTableRowsInserted(selectedIndex+1,selectedIndex+1);
      }

      /**
       * Wipes the row's stroke and cells. If a neighbouring row holds the same action, this row is
       * an extra and is deleted; otherwise it stays blank so the action remains listed. With rows
       * A,k1 then A,k2 then B, clearing A,k2 deletes it, while clearing B leaves B blank.
       */
      void clearKeyStroke(int selectedIndex)
      {
         Object[] arr = (Object[])vActions.get(selectedIndex);
         arr[nColumns] = null;
         for (int i=0; i<nColumns-1; i++)
            arr[i] = null;
         V2CAbstractAction action = (V2CAbstractAction)arr[nColumns-1];
         boolean bDoubled = false;
         if (selectedIndex>0)
            bDoubled = (action==((Object[])vActions.get(selectedIndex-1))[nColumns-1]);
         if (!bDoubled && selectedIndex<vActions.size()-1)
            bDoubled = (action==((Object[])vActions.get(selectedIndex+1))[nColumns-1]);
         if (bDoubled)
         {
            vActions.remove(selectedIndex);
            fireTableRowsDeleted(selectedIndex,selectedIndex);
         }
         else
            fireTableRowsUpdated(selectedIndex,selectedIndex);
      }

      V2CAbstractAction getAction(int selectedIndex)
      {
         // An index outside the rows yields null, which the callers treat as nothing to do.
         if (selectedIndex<0 || selectedIndex>=vActions.size())
            return null;
         Object[] arr = (Object[])vActions.get(selectedIndex);
         return (V2CAbstractAction)arr[nColumns-1];
      }

      KeyStroke getKeyStroke(int selectedIndex)
      {
         if (selectedIndex<0 || selectedIndex>=vActions.size())
            return null;
         Object[] arr = (Object[])vActions.get(selectedIndex);
         return (KeyStroke)arr[nColumns];
      }

      // interface of AbstractTableModel
      public int getRowCount()
      {
         return vActions.size();
      }

      public int getColumnCount()
      {
         return nColumns;
      }

      public String getColumnName(int column)
      {
         return slColNames[column];
      }

      public Object getValueAt(int row, int col)
      {
         // Columns up to nColumns-1 show cells directly, so the action object itself is the Action
         // column's value.
         Object[] arr = (Object[])vActions.get(row);
         return arr[col];
      }
   }
}
