/*
 * Provides the Swing settings panel for the default external browser command and for the table of
 * URL command rules. The table model edits a copy taken from V2CURLCommand.duplicateCommands and
 * sets bChange on any edit. saveChange writes the default command back and, only when bChange is
 * set, hands the copy to V2CURLCommand.setCommands, which makes it live and saves it. Buttons add
 * a rule from the pattern and command fields, insert a chosen file path at the caret of a command
 * field, and swap the selected rule with its neighbour.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;

public class V2CURLCommandSP extends JPanel
  implements ActionListener
{
  JTextField jtfDefCommand;
  JButton jbDefBrowse;
  MyTableModel tmTableModel;
  JTable jTable;
  JButton jbUp;
  JButton jbDown;
  JTextField jtfPattern;
  JTextField jtfCommand;
  JButton jbAdd;
  JButton jbBrowse;
  JFileChooser jFileChooser;

  public V2CURLCommandSP()
  {
    super(new GridBagLayout());

    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.insets = new Insets(1, 1, 1, 1);
    JPanel p1 = new JPanel(new GridBagLayout());
    p1.setBorder(new TitledBorder("デフォルト外部ブラウザ"));
    GridBagConstraints gbc1 = V2CSwingUtil.createGridBagConstraints();
    gbc1.insets = new Insets(1, 1, 1, 1);
    // Starts with the current default command and is written back only in saveChange.
    this.jtfDefCommand = new V2CTextField(V2CMiscUtil.getExtBrowserCommand(), 20);
    gbc1.weightx = 1.0D;
    // GridBagConstraints constants: fill 2 is HORIZONTAL, 1 is BOTH and 0 is NONE; gridwidth 0 is
    // REMAINDER, so the component fills the rest of the row; anchor 10 is CENTER.
    gbc1.fill = 2;
    p1.add(this.jtfDefCommand, gbc1);
    gbc1.fill = 0;
    gbc1.weightx = 0.0D;
    gbc1.gridx += 1;
    this.jbDefBrowse = new JButton("参照…");
    this.jbDefBrowse.setFocusable(false);
    this.jbDefBrowse.addActionListener(this);
    p1.add(this.jbDefBrowse, gbc1);
    gbc.gridwidth = 0;
    gbc.weightx = 1.0D;
    gbc.fill = 2;
    add(p1, gbc);
    gbc.gridy += 1;

    p1 = new JPanel(new GridBagLayout());
    gbc1 = V2CSwingUtil.createGridBagConstraints();
    gbc1.insets = new Insets(1, 1, 1, 1);
    this.tmTableModel = new MyTableModel();
    this.jTable = new JTable(this.tmTableModel);
    TableColumnModel tcm = this.jTable.getColumnModel();
    tcm.getColumn(0).setPreferredWidth(30);
    tcm.getColumn(1).setPreferredWidth(170);
    tcm.getColumn(2).setPreferredWidth(100);
    tcm.getColumn(3).setPreferredWidth(230);
    this.jTable.addMouseListener(new V2CTablePopupListener("Entry", this, this.jTable));
    JScrollPane scrollPane = V2CSwingUtil.createScrollPaneForTable(this.jTable, 200);
    gbc1.weightx = 1.0D;
    gbc1.weighty = 1.0D;
    gbc1.fill = 1;
    p1.add(scrollPane, gbc1);
    gbc1.weightx = 0.0D;
    gbc1.weighty = 0.0D;
    gbc1.fill = 0;
    gbc1.gridx += 1;
    // Axis 1 is Y_AXIS, so the up and down buttons stack vertically beside the table.
    Box vBox = new Box(1);
    this.jbUp = new JButton(new StringBuffer().append("").append('↑').toString());
    this.jbUp.setFocusable(false);
    this.jbUp.addActionListener(this);
    vBox.add(this.jbUp);
    this.jbDown = new JButton(new StringBuffer().append("").append('↓').toString());
    this.jbDown.setFocusable(false);
    this.jbDown.addActionListener(this);
    vBox.add(this.jbDown);
    p1.add(vBox, gbc1);
    gbc.weighty = 1.0D;
    gbc.fill = 1;
    add(p1, gbc);
    gbc.gridy += 1;

    gbc.gridwidth = 1;
    gbc.weightx = 0.0D;
    gbc.weighty = 0.0D;
    gbc.fill = 0;
    add(new JLabel("URL[正規表現]: "), gbc);
    gbc.gridx += 1;
    this.jtfPattern = new V2CTextField();
    gbc.fill = 2;
    gbc.weightx = 1.0D;
    add(this.jtfPattern, gbc);
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridx += 1;
    this.jbAdd = new JButton("追加");
    this.jbAdd.setFocusable(false);
    this.jbAdd.addActionListener(this);
    gbc.fill = 2;
    add(this.jbAdd, gbc);
    gbc.fill = 0;
    gbc.gridx = 0;
    gbc.gridy += 1;

    add(new JLabel("コマンド: "), gbc);
    gbc.gridx += 1;
    this.jtfCommand = new V2CTextField();
    gbc.weightx = 1.0D;
    gbc.fill = 2;
    add(this.jtfCommand, gbc);
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridx += 1;
    this.jbBrowse = new JButton("参照…");
    this.jbBrowse.setFocusable(false);
    this.jbBrowse.addActionListener(this);
    add(this.jbBrowse, gbc);

    gbc.gridx = 0;
    gbc.gridy += 1;
    gbc.gridwidth = 0;
    gbc.anchor = 10;
    add(new JLabel("注： コマンドで使用できるキーワードは\"$SCRIPT\"及び\"$LINK\"で始まるものだけです。"), gbc);
  }

  /**
   * getSelectedRows gives an empty array when nothing is selected, so the model then removes
   * nothing but still sets bChange.
   */
  void deleteSelectedEntry()
  {
    int[] ar = this.jTable.getSelectedRows();
    if (ar == null)
      return;
    this.tmTableModel.delete(ar);
  }

  /**
   * A negative caretPos means the text field's current caret. After inserting, the caret moves
   * just past the inserted text; on BadLocationException nothing changes.
   */
  void insertCommandString(String str, int caretPos, boolean bDef)
  {
    JTextField jt = bDef ? this.jtfDefCommand : this.jtfCommand;
    if (caretPos < 0)
      caretPos = jt.getCaretPosition();
    try {
      jt.getDocument().insertString(caretPos, str, null);
    }
    catch (BadLocationException e) {
      return;
    }
    jt.setCaretPosition(caretPos + str.length());
  }

  void saveChange()
  {
    V2CSwingUtil.checkEditing(this.jTable);
    V2CMiscUtil.setExtBrowserCommand(this.jtfDefCommand.getText());
    // Without a table change the stored rule list is neither replaced nor rewritten.
    if (this.tmTableModel.bChange)
      V2CURLCommand.setCommands(this.tmTableModel.alCommands);
  }

  public void actionPerformed(ActionEvent ae) {
    JTable jTable = this.jTable;
    Object obj = ae.getSource();
    if (obj == this.jbAdd) {
      V2CSwingUtil.checkEditing(jTable);
      // The replacement starts as "", which setReplaceString turns into null; a pattern that does
      // not compile makes the model beep and add nothing.
      this.tmTableModel.add(this.jtfPattern.getText(), "", this.jtfCommand.getText());
      return;
    }
    if ((obj == this.jbDefBrowse) || (obj == this.jbBrowse)) {
      if (this.jFileChooser == null) {
        this.jFileChooser = V2CSwingUtil.createFileChooser();
        // Mode 2 is FILES_AND_DIRECTORIES; a return value of 0 from showOpenDialog is
        // APPROVE_OPTION, so any other result leaves the fields untouched.
        this.jFileChooser.setFileSelectionMode(2);
      }
      if (this.jFileChooser.showOpenDialog(this) != 0)
        return;
      // The chosen path goes into the default command field when the default browse button fired,
      // and otherwise into the rule command field.
      insertCommandString(this.jFileChooser.getSelectedFile().getAbsolutePath(), -1, obj == this.jbDefBrowse);
      return;
    }
    int rowIndex;
    if (obj == this.jbUp) {
      rowIndex = jTable.getSelectedRow();
      if (rowIndex < 0) {
        return;
      }
      V2CSwingUtil.checkEditing(jTable);
      // moveEntry returns false at the top or bottom edge, so the selection is only moved after a
      // real swap.
      if (this.tmTableModel.moveEntry(rowIndex, true)) {
        jTable.changeSelection(rowIndex - 1, 0, false, false);
      }
    }
    else if (obj == this.jbDown) {
      rowIndex = jTable.getSelectedRow();
      if (rowIndex < 0) {
        return;
      }
      V2CSwingUtil.checkEditing(jTable);
      if (this.tmTableModel.moveEntry(rowIndex, false)) {
        jTable.changeSelection(rowIndex + 1, 0, false, false);
      }
    }
  }

  /**
   * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError;
   * getColumnClass uses it to fill the cached classBoolean and classString.
   */
  static Class classForName(String cls)
  {
    try {
      return Class.forName(cls);
    }
    catch (ClassNotFoundException e) {
      throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(e));
    }
  }

  static Class classBoolean;
  static Class classString;

  /**
   * Columns 0 to 3 are active flag, pattern, replacement and command, matching the indices that
   * getValueAt and setValueAt switch on.
   */
  private static class MyTableModel extends AbstractTableModel {
    static final int ACTIVE = 0;
    static final int PATTERN = 1;
    static final int REPLACE = 2;
    static final int COMMAND = 3;
    static final String[] slColNames = { "Ac", "URL[正規表現]", "URL置換", "コマンド" };

    /**
     * Copied when the model is created, so table edits stay off the live list until saveChange.
     */
    ArrayList alCommands = V2CURLCommand.duplicateCommands();
    boolean bChange;

    /**
     * The new rule is appended, so its row index is size - 1.
     */
    void add(String sPattern, String sReplace, String sCommand)
    {
      if (!V2CURLCommand.add(sPattern, sReplace, sCommand, this.alCommands)) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
      this.bChange = true;
      int i = this.alCommands.size() - 1;
      fireTableRowsInserted(i, i);
    }

    /**
     * Sorts the caller's array in place, then removes from the highest row down so earlier
     * removals don't shift rows still to be removed. For example, {3, 1} becomes {1, 3}; row 3 is
     * removed first, then row 1.
     */
    void delete(int[] ar)
    {
      int row;
      this.bChange = true;
      if (ar.length > 1)
        Arrays.sort(ar);
      for (int i = ar.length - 1; i >= 0; i--) {
        row = ar[i];
        this.alCommands.remove(row);
        fireTableRowsDeleted(row, row);
      }
    }

    /**
     * Swaps a row with its neighbour and repaints both rows; for example, row 2 moving up swaps
     * with row 1 and updates rows 1 to 2. Returns false for up on row 0 or down on the last row.
     */
    boolean moveEntry(int rowIndex, boolean bUp)
    {
      if (((bUp) && (rowIndex == 0)) || ((!bUp) && (rowIndex == getRowCount() - 1)))
      {
        return false;
      }
      this.bChange = true;
      Object obj = this.alCommands.get(rowIndex);
      int ri2 = bUp ? rowIndex - 1 : rowIndex + 1;
      this.alCommands.set(rowIndex, this.alCommands.get(ri2));
      this.alCommands.set(ri2, obj);
      if (bUp)
        fireTableRowsUpdated(rowIndex - 1, rowIndex);
      else
        fireTableRowsUpdated(rowIndex, rowIndex + 1);
      return true;
    }

    /**
     * Column 0 reports Boolean, so JTable shows it as a checkbox; every other column is String.
     */
    public Class getColumnClass(int columnIndex)
    {
      Class cls;
      if (columnIndex == 0) {
        if (V2CURLCommandSP.classBoolean == null) {
          cls = V2CURLCommandSP.classBoolean = V2CURLCommandSP.classForName("java.lang.Boolean");
        }
        else
          cls = V2CURLCommandSP.classBoolean;
      }
      else {
        if (V2CURLCommandSP.classString == null) {
          cls = V2CURLCommandSP.classString = V2CURLCommandSP.classForName("java.lang.String");
        }
        else
          cls = V2CURLCommandSP.classString;
      }
      return cls;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return true;
    }

    public int getRowCount()
    {
      if (this.alCommands == null)
        return 0;
      return this.alCommands.size();
    }

    public int getColumnCount()
    {
      return slColNames.length;
    }

    public String getColumnName(int columnIndex)
    {
      return slColNames[columnIndex];
    }

    /**
     * Sets bChange on every call, even when nothing ends up changing. An empty string in the
     * pattern or command column deletes the whole row, while an empty replacement clears it. Text
     * containing a tab is rejected with an error message, and an invalid pattern beeps and keeps
     * the old one.
     */
    public void setValueAt(Object obj, int rowIndex, int columnIndex)
    {
      this.bChange = true;
      V2CURLCommand ucmd = (V2CURLCommand)this.alCommands.get(rowIndex);
      if ((obj instanceof Boolean)) {
        if (columnIndex == 0) {
          ucmd.setActive(((Boolean)obj).booleanValue());
        }
      }
      else if ((obj instanceof String)) {
        String str = (String)obj;
        if ((columnIndex != 2) && (str.length() == 0)) {
          this.alCommands.remove(rowIndex);
          fireTableRowsDeleted(rowIndex, rowIndex);
        }
        else if (str.indexOf('\t') >= 0)
          V2CMain.setErrorMessage("タブコードが含まれています。");
        else if (columnIndex == 1) {
          if (!ucmd.setPatternString(str))
            Toolkit.getDefaultToolkit().beep();
        }
        else if (columnIndex == 2)
          ucmd.setReplaceString(str);
        else if (columnIndex == 3)
          ucmd.setCommand(str);
      }
    }

    V2CURLCommand getURLCommand(int row)
    {
      return (V2CURLCommand)this.alCommands.get(row);
    }

    /**
     * Columns map to active flag, pattern text, replacement (which may be null) and command; any
     * other index gives null.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      V2CURLCommand ucmd = (V2CURLCommand)this.alCommands.get(rowIndex);
      if (ucmd == null)
        return null;
      switch (columnIndex) {
      case 0:
        return Boolean.valueOf(ucmd.isActive()); case 1:
        return ucmd.getPatternString(); case 2:
        return ucmd.getReplaceString(); case 3:
        return ucmd.getCommand(); } return null;
    }
  }
}
