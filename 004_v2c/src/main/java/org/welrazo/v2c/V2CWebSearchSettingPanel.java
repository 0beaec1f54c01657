/*
 * Swing panel for editing the web search entries in the list passed to the constructor, shown as a
 * two-column table of label and search URL. Below the table, text fields for a label and a URL
 * feed the add button, a keyword combo inserts a placeholder at the URL field's caret, and an
 * example combo fills both fields at once. The add button appends through
 * V2CWebSearchEntry.addEntry, while deletes, moves and cell edits change the list directly through
 * the table model. Each of these sets the model's bChange flag, which showDialog returns once the
 * dialog closes.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;

public class V2CWebSearchSettingPanel extends JPanel
  implements ActionListener
{
  MyTableModel tmTableModel;
  JTable jTable;
  JButton jbUp;
  JButton jbDown;
  JTextField jtfLabel;
  JTextField jtfCommand;
  JComboBox jcbKeywords;
  JComboBox jcbLinkEx;
  JButton jbAdd;
  JButton jbInsert;
  JButton jbInsertEx;

  public V2CWebSearchSettingPanel(ArrayList alEntries)
  {
    super(new GridBagLayout());

    GridBagConstraints cConstraints = new GridBagConstraints();
    cConstraints.insets = new Insets(1, 1, 1, 1);
    // Anchor 21 is GridBagConstraints.LINE_START; the later fill values 0, 1 and 2 are NONE, BOTH
    // and HORIZONTAL.
    cConstraints.anchor = 21;
    cConstraints.gridx = 0; cConstraints.gridy = 0;

    // The model keeps this list, so moves and deletes in the table change the caller's list in
    // place.
    tmTableModel = new MyTableModel(alEntries);
    JTable jtTable = this.jTable = new JTable(tmTableModel);
    TableColumnModel tcmColumnModel = jtTable.getColumnModel();
    tcmColumnModel.getColumn(0).setPreferredWidth(100);
    tcmColumnModel.getColumn(1).setPreferredWidth(300);
    jtTable.addMouseListener(new V2CTablePopupListener("EditAndDeleteEntry", this, jtTable));

    V2CSwingUtil.setTableRowHeight(jtTable);
    JScrollPane jspScrollPane = new JScrollPane(jtTable);
    jspScrollPane.setPreferredSize(new Dimension(400, 200));
    cConstraints.weightx = 1.0D; cConstraints.weighty = 1.0D;
    // The table spans grid columns 0 and 1 and takes all extra space; the arrow box goes in column
    // 2 beside it.
    cConstraints.fill = 1; cConstraints.gridwidth = 2;
    add(jspScrollPane, cConstraints);

    cConstraints.weightx = 0.0D; cConstraints.weighty = 0.0D;
    cConstraints.fill = 0; cConstraints.gridwidth = 1;
    // Axis 1 is BoxLayout.Y_AXIS, so the up and down buttons stack vertically.
    Box boxArrows = new Box(1);
    (jbUp = new JButton("↑")).setFocusable(false);
    jbUp.addActionListener(this);
    boxArrows.add(jbUp);
    (jbDown = new JButton("↓")).setFocusable(false);
    jbDown.addActionListener(this);
    boxArrows.add(jbDown);
    cConstraints.gridx = 2;
    add(boxArrows, cConstraints);

    cConstraints.gridx = 0; cConstraints.gridy += 1;
    add(new JLabel("ラベル： "), cConstraints);
    cConstraints.gridx += 1;
    jtfLabel = new V2CTextField();
    cConstraints.fill = 2;
    add(jtfLabel, cConstraints);
    cConstraints.fill = 0;

    cConstraints.gridx += 1;
    jbAdd = new JButton("追加");
    jbAdd.setFocusable(false);
    jbAdd.addActionListener(this);
    cConstraints.fill = 2;
    add(jbAdd, cConstraints);
    cConstraints.fill = 0;

    cConstraints.gridx = 0; cConstraints.gridy += 1;
    add(new JLabel("検索URL： "), cConstraints);
    cConstraints.gridx += 1;
    jtfCommand = new V2CTextField();
    cConstraints.fill = 2; cConstraints.gridwidth = 2;
    add(jtfCommand, cConstraints);
    cConstraints.fill = 0; cConstraints.gridwidth = 1;

    cConstraints.gridx = 0; cConstraints.gridy += 1;
    add(new JLabel("キーワード: "), cConstraints);

    // The combo shows each keyword with its description, but the insert button puts only the bare
    // keyword into the URL field.
    KeywordEntry[] vlList = new KeywordEntry[3];
    vlList[0] = new KeywordEntry("$INPTEXTU", "URLエンコードした入力テキスト（UTF-8）");

    vlList[1] = new KeywordEntry("$INPTEXTE", "URLエンコードした入力テキスト（EUC-JP）");

    vlList[2] = new KeywordEntry("$INPTEXTS", "URLエンコードした入力テキスト（MS932、シフトJIS）");

    cConstraints.gridx += 1;
    jcbKeywords = new JComboBox(vlList);
    jcbKeywords.setFocusable(false);
    cConstraints.fill = 2;
    add(jcbKeywords, cConstraints);
    cConstraints.fill = 0;

    cConstraints.gridx += 1;
    jbInsert = new JButton("挿入");
    jbInsert.setFocusable(false);
    jbInsert.addActionListener(this);
    cConstraints.fill = 2;
    add(jbInsert, cConstraints);
    cConstraints.fill = 0;

    cConstraints.gridy += 1; cConstraints.gridx = 0;
    add(new JLabel("例: "), cConstraints);

    cConstraints.gridx += 1;
    // Choosing an example and pressing the input button overwrites both text fields; nothing is
    // stored until the add button is pressed.
    ExampleEntry[] vlExList = new ExampleEntry[7];
    vlExList[0] = new ExampleEntry("２ちゃんねる検索（両方から）", "http://find.2ch.net/?BBS=ALL&TYPE=TITLE&STR=$INPTEXTE&COUNT=50");

    vlExList[1] = new ExampleEntry("２ちゃんねる検索（２ちゃんねる）", "http://find.2ch.net/?BBS=2ch&TYPE=TITLE&STR=$INPTEXTE&COUNT=50");

    vlExList[2] = new ExampleEntry("２ちゃんねる検索（PINKちゃんねる）", "http://find.2ch.net/?BBS=bbspink&TYPE=TITLE&STR=$INPTEXTE&COUNT=50");

    vlExList[3] = new ExampleEntry("domo2", "http://www.domo2.net/search/search.cgi?word=$INPTEXTE&tnum=50&bbs=all");

    vlExList[4] = new ExampleEntry("ttsearch", "http://ttsearch.net/s.cgi?k=$INPTEXTS&N=50");

    vlExList[5] = new ExampleEntry("Google [site:.2ch.net]", "http://www.google.co.jp/search?as_q=$INPTEXTU+site:.2ch.net&num=50");

    vlExList[6] = new ExampleEntry("2NN+", "http://www.2nn.jp/");

    jcbLinkEx = new JComboBox(vlExList);
    jcbLinkEx.setFocusable(false);
    cConstraints.fill = 2;
    add(jcbLinkEx, cConstraints);
    cConstraints.fill = 0;

    cConstraints.gridx += 1;
    jbInsertEx = new JButton("入力");
    jbInsertEx.setFocusable(false);
    jbInsertEx.addActionListener(this);
    cConstraints.fill = 2;
    add(jbInsertEx, cConstraints);
    cConstraints.fill = 0;
  }

  boolean showDialog()
  {
    V2CSwingUtil.showDialogWithClose(this, jtfCommand, "Web検索の設定");

    // bChange is never cleared, so this is true if any add, delete, move or cell edit happened
    // since the panel was built.
    return tmTableModel.bChange;
  }

  void deleteSelectedEntry()
  {
    int[] rows = jTable.getSelectedRows();
    if (rows == null) return;
    tmTableModel.delete(rows);
  }

  void editSelectedEntry()
  {
    // Only the first selected row is loaded into the fields; a null label or URL shows as an empty
    // field.
    int row = jTable.getSelectedRow();
    if (row < 0) return;

    V2CWebSearchEntry vEntry = tmTableModel.getSearchEntry(row);
    if (vEntry == null) return;
    String s = vEntry.getLabel();
    if (s != null) jtfLabel.setText(s); else {
      jtfLabel.setText("");
    }
    s = vEntry.getRawURL();
    if (s != null) jtfCommand.setText(s); else
      jtfCommand.setText("");
  }

  void insertCommandString(String sCmd)
  {
    // The caret position is clamped to 0 before it is used as the insert offset.
    int pos = Math.max(jtfCommand.getCaretPosition(), 0);

    try
    {
      jtfCommand.getDocument().insertString(pos, sCmd, null);
    }
    catch (BadLocationException e)
    {
      return;
    }
    // Moving the caret past the inserted text makes a second insert land after the first rather
    // than before it.
    jtfCommand.setCaretPosition(pos + sCmd.length());
  }

  public void actionPerformed(ActionEvent avEvent)
  {
    int row = -1;
    JTable jtTable = jTable;
    Object source = avEvent.getSource();
    if (source == jbAdd)
    {
      String sURL = jtfCommand.getText();
      // A URL that fails checkURL beeps and is not added, and both fields keep their text so it
      // can be corrected.
      if (!V2CWebSearchEntry.checkURL(sURL)) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
      tmTableModel.add(jtfLabel.getText(), sURL);
    }
    else if (source == jbInsert)
    {
      Object item = jcbKeywords.getSelectedItem();
      if ((item instanceof KeywordEntry)) {
        KeywordEntry vkEntry = (KeywordEntry)item;
        insertCommandString(vkEntry.sKeyword);
      }
    } else if (source == jbInsertEx)
    {
      Object item = jcbLinkEx.getSelectedItem();
      if ((item instanceof ExampleEntry)) {
        ExampleEntry veEntry = (ExampleEntry)item;
        jtfLabel.setText(veEntry.sLabel);
        jtfCommand.setText(veEntry.sCommand);
      }
    } else if (source == jbUp) {
      row = jtTable.getSelectedRow();
      if (row < 0) return;
      // The selection follows the moved entry, so repeated clicks keep moving the same entry; at
      // the top or bottom moveEntry returns false and the selection stays.
      if (tmTableModel.moveEntry(row, true))
        jtTable.changeSelection(row - 1, 0, false, false);
    }
    else if (source == jbDown)
    {
      row = jtTable.getSelectedRow();
      if (row < 0) return;
      if (tmTableModel.moveEntry(row, false))
        jtTable.changeSelection(row + 1, 0, false, false);
    }
  }

  /**
   * Table model over the shared entry list; rows are list indices and each element is cast to
   * V2CWebSearchEntry.
   */
  private static class MyTableModel extends AbstractTableModel
  {
    static final int LABEL = 0;
    static final int COMMAND = 1;
    static final String[] slColNames = { "ラベル", "検索URL" };
    final ArrayList alEntries;
    boolean bChange;

    MyTableModel(ArrayList alEntries)
    {
      this.alEntries = alEntries;
    }

    void add(String asLabel, String asCommand)
    {
      bChange = true;
      V2CWebSearchEntry.addEntry(asLabel, asCommand);
      // The new entry is taken to be the last element of alEntries, so the inserted-row event
      // names that last index.
      int pos = alEntries.size() - 1;
      fireTableRowsInserted(pos, pos);
    }

    void delete(int[] indices)
    {
      bChange = true;
      // Indices are sorted and removed from the highest down so each removal leaves the lower
      // indices still valid; for rows {3, 1}, row 3 goes first, then row 1, whereas removing 1
      // first would shift the old row 4 into index 3.
      if (indices.length > 1) Arrays.sort(indices);
      for (int i = indices.length - 1; i >= 0; i--) {
        int index = indices[i];
        alEntries.remove(index);
        fireTableRowsDeleted(index, index);
      }
    }

    boolean moveEntry(int index, boolean bUp)
    {
      // With && binding tighter than ||, this rejects only an up move of the first row or a down
      // move of the last row.
      if ((bUp) && (index == 0) || (!bUp) && (index == getRowCount() - 1))
        return false;
      bChange = true;
      Object oEntry = alEntries.get(index);
      // Moving swaps the entry with its neighbour; for index 2 going up, src is 1, the entries at
      // 1 and 2 trade places and rows 1 to 2 are reported updated.
      int src = bUp ? index - 1 : index + 1;
      alEntries.set(index, alEntries.get(src));
      alEntries.set(src, oEntry);
      if (bUp) fireTableRowsUpdated(index - 1, index); else
        fireTableRowsUpdated(index, index + 1);
      return true;
    }

    public Class getColumnClass(int column)
    {
      return String.class; } 
    /**
     * Both columns are editable in place, and edits go through setValueAt.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) { return true; } 
    public int getRowCount() {
      return alEntries.size();
    }
    public int getColumnCount() {
      return slColNames.length; } 
    public String getColumnName(int column) { return slColNames[column]; }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
      bChange = true;
      String text = (String)aValue;
      // The unedited column keeps its current value, so editing one column rewrites the entry with
      // the other unchanged.
      V2CWebSearchEntry veEntry = getSearchEntry(rowIndex);
      String sLabel = veEntry.getLabel();
      String sCommand = veEntry.getRawURL();
      switch (columnIndex)
      {
      case 0:
        sLabel = text;
        break;
      case 1:
        // an empty URL removes the entry
        if (text.length() > 0) sCommand = text; else
        {
          // Clearing the URL cell removes the row from the list directly;
          // V2CWebSearchEntry.setEntryAt is not called for it.
          alEntries.remove(rowIndex);
          fireTableRowsDeleted(rowIndex, rowIndex);
          return;
        }
      }

      // When setEntryAt returns true, no row-updated event is fired here; when it returns false,
      // only this row is reported updated.
      if (V2CWebSearchEntry.setEntryAt(rowIndex, sLabel, sCommand)) return;
      fireTableRowsUpdated(rowIndex, rowIndex);
    }

    V2CWebSearchEntry getSearchEntry(int index)
    {
      return (V2CWebSearchEntry)alEntries.get(index);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      V2CWebSearchEntry veEntry = getSearchEntry(rowIndex);
      // Any column other than 0 or 1 yields null.
      if (veEntry == null) return null;
      switch (columnIndex)
      {
      case 0:
        return veEntry.getLabel();
      case 1:
        return veEntry.getRawURL();
      }
      return null;
    }
  }

  private static class KeywordEntry
  {
    final String sKeyword;
    final String sLabel;

    KeywordEntry(String asKeyword, String asDescription)
    {
      sKeyword = asKeyword;
      // toString returns this combined text for the combo display, while sKeyword alone is what
      // gets inserted.
      sLabel = asKeyword + "：  " + asDescription;
    }

    public String toString() {
      return sLabel;
    }
  }

  /**
   * Label and URL pair for the example combo; the combo displays only the label.
   */
  private static class ExampleEntry {
    String sLabel;
    String sCommand;

    ExampleEntry(String asLabel, String asCommand) {
      sLabel = asLabel;
      sCommand = asCommand;
    }

    public String toString() {
      return sLabel;
    }
  }
}
