/*
 * Settings panel for editing the list of web search URL entries, shown through showDialog and
 * reporting afterwards whether anything changed. MyTableModel wraps the entry list passed to the
 * constructor, and every add, delete, move or cell edit sets its bChange flag, which checkEditing
 * returns. Button clicks all go to actionPerformed, which validates and adds the typed entry,
 * moves the selected row, or fills the text fields. The fields can be filled from the keyword and
 * example combo boxes or from the selected row. Row edits and deletions act on the shared list
 * directly, while additions and label or URL updates go through static V2CWebSearchEntry methods.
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

/**
 * 検索URL設定パネル
 */
public class V2CWebSearchSP extends JPanel implements ActionListener {

    /**
     * 選択肢コンボボックス用のクラス
     */
    private static class ExampleEntry {
	/**
	 * Text shown in the example combo box, since toString returns it; copied into the label field
	 * by the input button.
	 */
	String sLabel;
	/**
	 * Complete search URL copied into the URL field when this example is applied.
	 */
	String sCommand;

	public String toString() {
	    return sLabel;
	}

	ExampleEntry(String label, String command) {
	    this.sLabel = label;
	    this.sCommand = command;
	}
    }


    /**
     * キーワードコンボボックス用のクラス
     */
    private static class KeywordEntry {
	final String sKeyword;
	final String sLabel;

	public String toString() {
	    return sLabel;
	}

	KeywordEntry(String keyword, String comment) {
	    this.sKeyword = keyword;
	    // The combo box shows keyword plus a full-width colon and the description, while only
	    // sKeyword is inserted into the URL.
	    this.sLabel = keyword + "：  " + comment;
	}
    }


    /**
     * 検索URLリストのテーブルモデル
     */
    private static class MyTableModel extends AbstractTableModel {
	static final int LABEL = 0;
	static final int COMMAND = 1;
	static final String[] slColNames = { "ラベル", "検索URL" };

        /**
         * The same list object the constructor received, so removals and swaps here change the
         * caller's list in place.
         */
        final ArrayList alEntries;
	/**
	 * Set by every mutating method and never cleared here; checkEditing reports it after the
	 * dialog closes.
	 */
	boolean bChange = false;

	MyTableModel(ArrayList alEntries) {
	    this.alEntries = alEntries;
	}

	void add(String label, String command) {
	    bChange = true;
	    V2CWebSearchEntry.addEntry(label, command);
	    // The insert event is fired for the last index of alEntries, so the new entry is expected
	    // to appear at the end of this same list.
	    int i = alEntries.size() - 1;
	    fireTableRowsInserted(i, i);
	}

	/**
	 * Indices are sorted ascending and then removed from highest to lowest, so each removal leaves
	 * the lower indices still to be removed unshifted; for {3, 1} the order is 3, then 1. An empty
	 * array removes nothing.
	 */
	void delete(int[] indices) {
	    bChange = true;
	    if (indices.length > 1)
		Arrays.sort(indices);
	    for (int i = indices.length - 1; i >= 0; --i) {
		int ix = indices[i];
		alEntries.remove(ix);
		fireTableRowsDeleted(ix, ix);
	    }
	}

	/**
	 * Swaps row i with its neighbour and returns false, with no change, when the row is already at
	 * the top or bottom. For i = 2 moving up, rows 2 and 1 swap and rows 1 to 2 are repainted.
	 */
	boolean moveEntry(int i, boolean up) {
	    if (up && i == 0 || !up && i == getRowCount() - 1)
		return false;
	    bChange = true;
	    Object el = alEntries.get(i);
	    int j = up ? i - 1 : i + 1;
	    alEntries.set(i, alEntries.get(j));
	    alEntries.set(j, el);
	    if (up)
		fireTableRowsUpdated(i - 1, i);
	    else
		fireTableRowsUpdated(i, i + 1);
	    return true;
	}


	public Class getColumnClass(int col) {
	    return String.class;
	}

	public boolean isCellEditable(int row, int col) {
	    return true;
	}

	public int getRowCount() {
	    return alEntries.size();
	}

	public int getColumnCount() {
	    return slColNames.length;
	}

	public String getColumnName(int col) {
	    return slColNames[col];
	}


	/**
	 * The value is cast to String, matching getColumnClass. Label and URL both start from the
	 * current entry, so editing one column keeps the other.
	 */
	public void setValueAt(Object val, int row, int col) {
	    bChange = true;
	    String str = (String)val;
	    V2CWebSearchEntry resentry = getSearchEntry(row);
	    String label = resentry.getLabel();
	    String command = resentry.getRawURL();

	    switch (col) {
	    case LABEL:
		label = str;
		break;

	    case COMMAND:
		if (str.length() > 0)
		    command = str;
		else {
		    // 空文字列が入力されたら、その行を消す
		    alEntries.remove(row);
		    fireTableRowsDeleted(row, row);
		    return;
		}
	    }

	    // 変更を反映させる
	    if (!V2CWebSearchEntry.setEntryAt(row, label, command))
		fireTableRowsUpdated(row, row);
	}

	V2CWebSearchEntry getSearchEntry(int row) {
	    return (V2CWebSearchEntry)alEntries.get(row);
	}

	public Object getValueAt(int row, int col) {
	    V2CWebSearchEntry resentry = getSearchEntry(row);
	    // A null entry yields null for both columns, so the table shows an empty cell.
	    if (resentry == null)
		return null;

	    switch (col) {
	    case LABEL:
		return resentry.getLabel();

	    case COMMAND:
		return resentry.getRawURL();
	    }
	    return null;
	}
    }


    /**
     * Model shared by the table and the button handlers; holds the change flag.
     */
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


    /**
     * Constructor
     */
    public V2CWebSearchSP(ArrayList entries) {
	super(new GridBagLayout());

	GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
	gbc.insets = new Insets(1, 1, 1, 1);

	// The grid has five rows: the table spanning two columns with the up and down buttons beside
	// it, then label plus add, URL spanning two columns, keyword plus insert, and example plus
	// input.
	tmTableModel = new MyTableModel(entries);
	// Assigns the field and a final local at once, so the popup listener below can use the local.
	final JTable jTable = this.jTable = new JTable(tmTableModel);
	TableColumnModel tcm = jTable.getColumnModel();
	tcm.getColumn(MyTableModel.LABEL).setPreferredWidth(100);
	tcm.getColumn(MyTableModel.COMMAND).setPreferredWidth(300);
	jTable.addMouseListener(new V2CTablePopupListener("EditAndDeleteEntry", this, jTable));
	JScrollPane scrlist = V2CSwingUtil.createScrollPaneForTable(jTable, 200);
	gbc.weightx = gbc.weighty = 1.0;
	gbc.fill = GridBagConstraints.BOTH;
	// The table spans columns 0 and 1, leaving column 2 on the same grid row for the up/down
	// button box.
	gbc.gridwidth = 2;
	add(scrlist, gbc);

	gbc.weightx = gbc.weighty = 0.0;
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth = 1;

	Box bp = new Box(BoxLayout.Y_AXIS);
	// Buttons are made non-focusable so clicking them keeps focus and caret in the text fields and
	// table.
	jbUp = new JButton("↑");
	jbUp.setFocusable(false);
	jbUp.addActionListener(this);
	bp.add(jbUp);
	jbDown = new JButton("↓");
	jbDown.setFocusable(false);
	jbDown.addActionListener(this);
	bp.add(jbDown);
	gbc.gridx = 2;
	add(bp, gbc);

	gbc.gridx = 0;
	gbc.gridy++;
	add(new JLabel("ラベル： "), gbc);
	gbc.gridx++;
	jtfLabel = new V2CTextField();
	gbc.fill = GridBagConstraints.HORIZONTAL;
	add(jtfLabel, gbc);
	gbc.gridx++;
	jbAdd = new JButton("追加");
	jbAdd.setFocusable(false);
	jbAdd.addActionListener(this);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	add(jbAdd, gbc);

	gbc.fill = GridBagConstraints.NONE;
	gbc.gridx = 0;
	gbc.gridy++;
	add(new JLabel("検索URL： "), gbc);
	gbc.gridx++;
	jtfCommand = new V2CTextField();
	gbc.fill = GridBagConstraints.HORIZONTAL;
	// The URL field spans two columns, the only input row without a button on its right.
	gbc.gridwidth = 2;
	add(jtfCommand, gbc);

	gbc.fill = GridBagConstraints.NONE;
	gbc.gridwidth = 1;
	gbc.gridx = 0;
	gbc.gridy++;
	add(new JLabel("キーワード: "), gbc);
	gbc.gridx++;
	KeywordEntry[] keywords = {
	    new KeywordEntry("$INPTEXTU", "URLエンコードした入力テキスト（UTF-8）"),
	    new KeywordEntry("$INPTEXTE", "URLエンコードした入力テキスト（EUC-JP）"),
	    new KeywordEntry("$INPTEXTS", "URLエンコードした入力テキスト（MS932、シフトJIS）")
	};
	jcbKeywords = new JComboBox(keywords);
	jcbKeywords.setFocusable(false);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	add(jcbKeywords, gbc);
	gbc.gridx++;
	jbInsert = new JButton("挿入");
	jbInsert.setFocusable(false);
	jbInsert.addActionListener(this);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	add(jbInsert, gbc);

	gbc.fill = GridBagConstraints.NONE;
	gbc.gridy++;
	gbc.gridx = 0;
	add(new JLabel("例: "), gbc);
	gbc.gridx++;
	ExampleEntry[] examples = {
	    new ExampleEntry("２ちゃんねる検索(dig.2ch.net)", 
			     "http://dig.2ch.net/?keywords=$INPTEXTU"),
	    new ExampleEntry("domo2", 
			     "http://www.domo2.net/search/search.cgi?word=$INPTEXTE&tnum=50&bbs=all"),
	    new ExampleEntry("ttsearch", 
			     "http://ttsearch.net/s.cgi?k=$INPTEXTS&N=50"),
	    new ExampleEntry("Google [site:.2ch.net]", 
			     "http://www.google.co.jp/search?as_q=$INPTEXTU+site:.2ch.net&num=50"),
	    new ExampleEntry("2NN+", 
			     "http://www.2nn.jp/")
	};
	jcbLinkEx = new JComboBox(examples);
	jcbLinkEx.setFocusable(false);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	add(jcbLinkEx, gbc);
	gbc.gridx++;
	jbInsertEx = new JButton("入力");
	jbInsertEx.setFocusable(false);
	jbInsertEx.addActionListener(this);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	add(jbInsertEx, gbc);

	gbc.fill = GridBagConstraints.NONE;
    }

    /**
     * ダイアログ表示
     */
    boolean showDialog() {
	V2CSwingUtil.showDialogWithClose(this, jtfCommand, "Webスレッド検索の設定");
	// Returns true if the model was changed at any point while the panel was in use, including
	// edits that later cancelled out.
	return checkEditing();
    }
    boolean checkEditing() {
	V2CSwingUtil.checkEditing(jTable);
	return tmTableModel.bChange;
    }

    void deleteSelectedEntry() {
	int[] rows = jTable.getSelectedRows();
	if (rows == null)
	    return;
	tmTableModel.delete(rows);
    }

    void editSelectedEntry() {
	// Only the first selected row is copied into the fields; changing them does not alter that
	// entry until Add creates a new one.
	int rows = jTable.getSelectedRow();
	if (rows < 0)
	    return;
	V2CWebSearchEntry resentry = tmTableModel.getSearchEntry(rows);
	if (resentry == null)
	    return;

	String labelAtRow = resentry.getLabel();
	if (labelAtRow != null)
	    jtfLabel.setText(labelAtRow);
	else
	    jtfLabel.setText("");

	String commandAtRow = resentry.getRawURL();
	if (commandAtRow != null)
	    jtfCommand.setText(commandAtRow);
	else
	    jtfCommand.setText("");
    }

    /**
     * コマンドテキスト入力部にテキストを挿入
     */
    void insertCommandString(String command) {
	// Negative caret positions are clamped to 0. After inserting, the caret moves past the text:
	// caret 5 plus "$INPTEXTU" (9 chars) gives 14.
	int caret = Math.max(jtfCommand.getCaretPosition(), 0);
	try {
	    jtfCommand.getDocument().insertString(caret, command, null);
	} catch (BadLocationException ble) {
	    // If the insert position is rejected, nothing is inserted and the caret stays put.
	    return;
	}
	jtfCommand.setCaretPosition(caret + command.length());
    }


    /**
     * イベント受信
     */
    public void actionPerformed(ActionEvent ae) {
	final JTable jTable = this.jTable;
	Object source = ae.getSource();

	if (source == jbAdd) {
	    String cmd = jtfCommand.getText();
	    // The URL must pass checkURL before anything is added; otherwise the panel beeps and keeps
	    // the fields as they are. The label is not checked and may be empty.
	    if (!V2CWebSearchEntry.checkURL(cmd)) {
		Toolkit.getDefaultToolkit().beep();
		return;
	    }

	    V2CSwingUtil.checkEditing(jTable);
	    // The typed fields are not cleared after adding, so the same text can be tweaked and added
	    // again.
	    tmTableModel.add(jtfLabel.getText(), cmd);

	} else if (source == jbInsert) {
	    Object o = jcbKeywords.getSelectedItem();
	    if (o instanceof KeywordEntry)
		insertCommandString(((KeywordEntry)o).sKeyword);

	} else if (source == jbInsertEx) {
	    Object o = jcbLinkEx.getSelectedItem();
	    if (o instanceof ExampleEntry) {
		ExampleEntry entry = (ExampleEntry)o;
		jtfLabel.setText(entry.sLabel);
		// Both fields are overwritten with the example, discarding whatever was typed.
		jtfCommand.setText(entry.sCommand);
	    }

	} else if (source == jbUp) {
	    int row = jTable.getSelectedRow();
	    if (row < 0)
		return;

	    V2CSwingUtil.checkEditing(jTable);
	    // Selection follows the moved row; at the top edge moveEntry returns false and the
	    // selection stays.
	    if (tmTableModel.moveEntry(row, true))
		this.jTable.changeSelection(row - 1, 0, false, false);

	} else if (source == jbDown) {
	    int row = jTable.getSelectedRow();
	    if (row < 0)
		return;

	    V2CSwingUtil.checkEditing(jTable);
	    if (tmTableModel.moveEntry(row, false))
		this.jTable.changeSelection(row + 1, 0, false, false);
	}
    }
}
