/*
 * Builds a settings panel for editing a list of web search entries: a table backed by the caller's
 * ArrayList, up and down buttons, label and URL text fields, a keyword picker and a combo of
 * preset examples. The inner table model changes that list directly and records any change in
 * bChange, which showDialog returns once the dialog call ends. Button clicks arrive in
 * actionPerformed, which validates and adds entries, inserts keywords at the URL caret, copies a
 * preset into the fields, or moves the selected row. deleteSelectedEntry and editSelectedEntry act
 * on the current table selection.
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
import javax.swing.BoxLayout;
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

public class V2CWebSearchSP extends JPanel implements ActionListener
{
 MyTableModel tmTableModel;
 JTable jTable;
 JButton jbUp, jbDown;
 JTextField jtfLabel, jtfCommand;
 JComboBox jcbKeywords, jcbLinkEx;
 JButton jbAdd, jbInsert, jbInsertEx;
	
 private static class MyTableModel extends AbstractTableModel
 {
  /**
   * The list shared with the panel's caller; rows are its indices, and each element is cast to
   * V2CWebSearchEntry in getSearchEntry.
   */
  final ArrayList alEntries;
  static final int LABEL = 0, COMMAND = 1;
	
  MyTableModel(ArrayList alEntries)
  { this.alEntries = alEntries;
  }
			
  static final String slColNames[] = {"ラベル", "検索URL"};
  /**
   * Set by add, delete, setValueAt and a successful moveEntry, and never cleared, so it tells
   * whether anything was edited since the model was built.
   */
  boolean bChange;
			
  void add(String sLabel, String sCommand)
  { bChange = true;
   V2CWebSearchEntry.addEntry(sLabel, sCommand);
   // The notified row is the last index of alEntries after addEntry returns.
   int iptRow = alEntries.size() - 1;
   fireTableRowsInserted(iptRow, iptRow);
  }
			
  void delete(int iRows[])
  { bChange = true;
   final int iLen = iRows.length;
   // Sorting ascending and then removing from the highest index down keeps the lower indices
   // valid: rows {3,1} become {1,3}, row 3 goes first, and row 1 still points at the same entry.
   if (iLen > 1) Arrays.sort(iRows);
   for (int iptRow = iLen - 1; iptRow >= 0; -- iptRow)
   { final int iRow = iRows[iptRow];
    alEntries.remove(iRow);
    fireTableRowsDeleted(iRow, iRow);
   }
  }
			
  boolean moveEntry(int iRow, boolean bUp)
  { if ((bUp && iRow == 0)
  || (! bUp && iRow == (getRowCount() - 1)))
    return false;
			
   bChange = true;
			
   final Object objEntry = alEntries.get(iRow);
   // Swaps the entry with its neighbour; for row 2 moving up, rows 1 and 2 exchange and rows 1 to
   // 2 are repainted.
   final int iMove = bUp ? iRow - 1 : iRow + 1;
   alEntries.set(iRow, alEntries.get(iMove));
   alEntries.set(iMove, objEntry);
   if (bUp) fireTableRowsUpdated(iRow - 1, iRow);
   else fireTableRowsUpdated(iRow, iRow + 1);
			
   return true;
  }
			
  public Class getColumnClass(int iCol)
  { return String.class;
  }
  public boolean isCellEditable(int iRow, int iCol) 
  { return true;
  }
  public int getRowCount()
  { return alEntries.size();
  }
  public int getColumnCount()
  { return slColNames.length;
  }
  public String getColumnName(int iCol)
  { return slColNames[iCol];
  }
  public void setValueAt(Object objInput, int iRow, int iCol)
  { bChange = true;

   String sCommand, sLabel;
   final String sInput = (String) objInput;

   // sCommand starts as the current label and sLabel as the current raw URL; the edited column
   // overwrites one of them before both go to setEntryAt in label, URL order.
   final V2CWebSearchEntry sTarget = getSearchEntry(iRow);
   sCommand = sTarget.getLabel();
   sLabel = sTarget.getRawURL();

   switch (iCol)
   {
    default:
     break;
    case LABEL:
     sCommand = sInput;
     break;
    case COMMAND:
     // An empty URL deletes the row instead of storing it and returns before setEntryAt is
     // reached.
     if (sInput.length() > 0)
     { sLabel = sInput;
      break;
     }
     alEntries.remove(iRow);
     fireTableRowsDeleted(iRow, iRow);
     return;	
   }

   // Only a false result from setEntryAt triggers a repaint of the row here.
   if (! V2CWebSearchEntry.setEntryAt(iRow, sCommand, sLabel))
    fireTableRowsUpdated(iRow, iRow);
  }
	
  V2CWebSearchEntry getSearchEntry(int iRow)
  { return (V2CWebSearchEntry) alEntries.get(iRow);
  }

  public Object getValueAt(int iRow, int iCol)
  {
   final V2CWebSearchEntry wsTarget = getSearchEntry(iRow);
   if (wsTarget == null)
    return null;
   switch (iCol)
   {
    case LABEL:
     return wsTarget.getLabel();
    case COMMAND:
     return wsTarget.getRawURL();
    default:
     return null;
   }
  }
 }

 private static class KeywordEntry
 {
  final String sKeyword, sLabel;
  KeywordEntry(String sKeyword, String sLabel)
  { this.sKeyword = sKeyword;
   // The combo shows the keyword followed by its description, while only sKeyword is inserted into
   // the URL field.
   this.sLabel = sKeyword + "：  " + sLabel;
  }
  public String toString()
  { return sLabel;
  }
 }

 private static class ExampleEntry
 {
  String sLabel, sCommand;
  ExampleEntry(String sLabel, String sCommand)
  { this.sLabel = sLabel;
   this.sCommand = sCommand;
  }
			
  public String toString()
  { return sLabel;
  }
 }
	
 public V2CWebSearchSP(ArrayList alEntries)
 { super(new GridBagLayout());
			
  // One GridBagConstraints is reused for every cell, so each block resets fill and gridwidth after
  // adding its component.
  final GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
  c.insets = new Insets(1, 1, 1, 1);
			
  //Add the scroll pane to this panel.
  tmTableModel = new MyTableModel(alEntries);
  final JTable jTable = new JTable(tmTableModel);
  this.jTable = jTable;
  final TableColumnModel tcmColumnModel = jTable.getColumnModel();
  tcmColumnModel.getColumn(MyTableModel.LABEL).setPreferredWidth(100);
  tcmColumnModel.getColumn(MyTableModel.COMMAND).setPreferredWidth(300);
  jTable.addMouseListener(new V2CTablePopupListener("EditAndDeleteEntry", this, jTable));
			
  JScrollPane jspEntries = V2CSwingUtil.createScrollPaneForTable(jTable, 200);
  c.weightx = 1.0;
  c.weighty = 1.0;
  c.fill = GridBagConstraints.BOTH;
  // The table spans columns 0 and 1, and the arrow buttons sit beside it in column 2 on the same
  // row.
  c.gridwidth = 2;
  add(jspEntries, c);
			
  //up & down buttons.
  c.weightx = 0.0;
  c.weighty = 0.0;
  c.fill = GridBagConstraints.NONE;
  c.gridwidth = 1;
						
  final Box bButtons = new Box(BoxLayout.Y_AXIS);
  bButtons.add(jbUp = new JButton("\u2191"));
  jbUp.setFocusable(false);
  jbUp.addActionListener(this);
  bButtons.add(jbDown = new JButton("\u2193"));
  jbDown.setFocusable(false);
  jbDown.addActionListener(this);
  c.gridx = 2;
  add(bButtons, c);
			
  //Label.
  c.gridx = 0;
  // Each following row increments gridy and restarts at column 0.
  ++ c.gridy;
  add(new JLabel("ラベル： "), c);
  c.gridx ++;
  c.fill = GridBagConstraints.HORIZONTAL;
  add(jtfLabel = new V2CTextField(), c);
  c.fill = GridBagConstraints.NONE;
  {
   c.fill = GridBagConstraints.HORIZONTAL;
   c.gridx ++;
   final JButton jbSet = jbAdd = new JButton("追加");
   jbSet.setFocusable(false);
   jbSet.addActionListener(this);
   add(jbSet, c);
   c.fill = GridBagConstraints.NONE;
  }
			
  //Command.
  c.gridx = 0;
  ++ c.gridy;
  add(new JLabel("検索URL： "), c);
  c.gridx ++;
  jtfCommand = new V2CTextField();
  {
   c.fill = GridBagConstraints.HORIZONTAL;
   c.gridwidth = 2;
   add(jtfCommand, c);
   c.fill = GridBagConstraints.NONE;
   c.gridwidth = 1;
  }
  c.gridx = 0;
  ++ c.gridy;
  add(new JLabel("キーワード: "), c);
  c.gridx ++;
  {
   // The three keywords differ only in the character encoding used to URL-encode the input text.
   KeywordEntry kkeKeywords[] = {new KeywordEntry("$INPTEXTU", "URLエンコードした入力テキスト（UTF-8）"),
    new KeywordEntry("$INPTEXTE", "URLエンコードした入力テキスト（EUC-JP）"),
    new KeywordEntry("$INPTEXTS", "URLエンコードした入力テキスト（MS932、シフトJIS）")};
   jcbKeywords = new JComboBox(kkeKeywords);
   jcbKeywords.setFocusable(false);
   c.fill = GridBagConstraints.HORIZONTAL;
   add(jcbKeywords, c);
   c.fill = GridBagConstraints.NONE;
  }
  c.gridx ++;
  {
   final JButton jbInsert = this.jbInsert = new JButton("挿入");
   jbInsert.setFocusable(false);
   jbInsert.addActionListener(this);
   c.fill = GridBagConstraints.HORIZONTAL;
   add(jbInsert, c);
   c.fill = GridBagConstraints.NONE;
  }
			
  //example.				
  ++ c.gridy;
  c.gridx = 0;
  add(new JLabel("例: "), c);
  ++ c.gridx;

  {
   // Choosing a preset and pressing the input button replaces both the label and URL fields with
   // it.
   ExampleEntry esLinkEx[] = {
    new ExampleEntry("２ちゃんねる検索（両方から）",
    "http://find.2ch.net/?BBS=ALL&TYPE=TITLE&STR=$INPTEXTE"),
    new ExampleEntry("２ちゃんねる検索（２ちゃんねる）",
    "http://find.2ch.net/?BBS=2ch&TYPE=TITLE&STR=$INPTEXTE"),
    new ExampleEntry("２ちゃんねる検索（PINKちゃんねる）",
    "http://find.2ch.net/?BBS=bbspink&TYPE=TITLE&STR=$INPTEXTE"),
    new ExampleEntry("domo2",
    "http://www.domo2.net/search/search.cgi?word=$INPTEXTE&tnum=50&bbs=all"),
    new ExampleEntry("ttsearch",
    "http://ttsearch.net/s.cgi?k=$INPTEXTS&N=50"),
    new ExampleEntry("Google [site:.2ch.net]",
    "http://www.google.co.jp/search?as_q=$INPTEXTU+site:.2ch.net&num=50"),
    new ExampleEntry("2NN+",
    "http://www.2nn.jp/")
   };
			
   jcbLinkEx = new JComboBox(esLinkEx);
   jcbLinkEx.setFocusable(false);
   c.fill = GridBagConstraints.HORIZONTAL;
   add(jcbLinkEx, c);
   ++ c.gridx;
   {
    final JButton jbInsertEx = this.jbInsertEx = new JButton("入力");
    jbInsertEx.setFocusable(false);
    jbInsertEx.addActionListener(this);
    c.fill = GridBagConstraints.HORIZONTAL;
    add(jbInsertEx, c);
   }
   c.fill = GridBagConstraints.NONE;
  }
 }
			
 boolean showDialog()
 { V2CSwingUtil.showDialogWithClose(this, jtfCommand, "Webスレッド検索の設定");
  V2CSwingUtil.checkEditing(jTable);
  // The result is true if any edit touched the model since the panel was built, including edits
  // from earlier calls.
  return tmTableModel.bChange;
 }
	
 void deleteSelectedEntry()
 { final int iRows[] = jTable.getSelectedRows();
  // getSelectedRows gives an empty array when nothing is selected, and delete then removes
  // nothing.
  if (iRows == null) return;
  tmTableModel.delete(iRows);
 }
	
 void editSelectedEntry()
 { final int iRow = jTable.getSelectedRow();
  if (iRow < 0) return;
  final V2CWebSearchEntry sTarget = tmTableModel.getSearchEntry(iRow);
  if (sTarget == null) return;
  final String sLabel = sTarget.getLabel(), sCommand = sTarget.getRawURL();
  // Null label or URL values are shown as empty text rather than leaving the previous field
  // contents.
  if (sLabel != null) jtfLabel.setText(sLabel);
  else jtfLabel.setText("");
  if (sCommand != null) jtfCommand.setText(sCommand);
  else jtfCommand.setText("");
 }
	
 void insertCommandString(String sInsert)
 { final int iStart = Math.max(jtfCommand.getCaretPosition(), 0);
  try
   { jtfCommand.getDocument().insertString(iStart, sInsert, null);
   }catch(BadLocationException e)
   { return;
   }
  jtfCommand.setCaretPosition(iStart + sInsert.length());
 }

 public void actionPerformed(ActionEvent e)
 { final JTable jTable = this.jTable;
  final Object objSource = e.getSource();
  if (objSource == jbAdd)
  {
   final String sCommand = jtfCommand.getText();
   // A URL rejected by checkURL only beeps, and nothing is added.
   if (! V2CWebSearchEntry.checkURL(sCommand))
   { Toolkit.getDefaultToolkit().beep();
    return;
   }
   // Runs on the table before the row count changes.
   V2CSwingUtil.checkEditing(jTable);
   tmTableModel.add(jtfLabel.getText(), sCommand);
  }
  else if (objSource == jbInsert)
  {
   final Object objKeyword = jcbKeywords.getSelectedItem();
   if (objKeyword instanceof KeywordEntry)
    insertCommandString(((KeywordEntry) objKeyword).sKeyword);
  }
  else if (objSource == jbInsertEx)
  {
   final Object objExample = jcbLinkEx.getSelectedItem();
   if (! (objExample instanceof ExampleEntry)) return;
   final ExampleEntry esEntry = (ExampleEntry) objExample;
				
   jtfLabel.setText(esEntry.sLabel);
   jtfCommand.setText(esEntry.sCommand);			
  }
  else if (objSource == jbUp)
  {
   final int iRow = jTable.getSelectedRow();
   if (iRow < 0) return;
   V2CSwingUtil.checkEditing(jTable);
   // The selection follows the moved entry; at an edge moveEntry returns false and the selection
   // stays where it was.
   if (tmTableModel.moveEntry(iRow, true))
     jTable.changeSelection(iRow -1, 0, false, false);
  }
  else if (objSource == jbDown)
  {
   final int iRow = jTable.getSelectedRow();
   if (iRow < 0) return;
   V2CSwingUtil.checkEditing(jTable);
   if (tmTableModel.moveEntry(iRow, false))
     jTable.changeSelection(iRow + 1, 0, false, false);
  }
 }
}
