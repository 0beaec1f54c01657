/*
 * Builds the panel of an edit dialog for one sticky note on a post, and reads the edited values
 * back afterwards. The constructor fills a grid with the creation and modification times, a style
 * combo box, a keyword field and the note text area, taking values from the given item when one
 * exists. The combo box drives the text area's colours through actionPerformed, and callers read
 * getKeyword, getNote and getNoteStyle after showDialog returns true.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class V2CResNoteSP implements ActionListener {

    JPanel jPanel;
    JComboBox jcbResNoteStyle;
    JTextField jtfKeyword;
    JTextArea jtaNote;

    /**
     * A null item means a new note: the passed creationTime is shown, and the modification time,
     * keyword and note stay empty. Every row reuses one constraints object, so gridx and gridy are
     * reset by hand before each row.
     */
    public V2CResNoteSP(V2CResNoteItem item, long creationTime) {
	JPanel jPanel = new JPanel(new GridBagLayout());
	this.jPanel = jPanel;

	GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
	Insets ins = gc.insets;

	gc.insets = new Insets(5, 0, 0, 0);

	SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm");

	jPanel.add(new JLabel("作成日時："), gc);
	gc.gridx++;
	// An existing item's stored creation time replaces the passed one.
	if (item != null) creationTime = item.getCreationTime();
	// A time of zero or less adds no value label, so that grid cell stays empty.
	if (creationTime > 0L)
	    jPanel.add(new JLabel(dateFormat.format(new Date(creationTime))), gc);

	gc.gridx = 0;
	gc.gridy++;
	jPanel.add(new JLabel("変更日時："), gc);
	gc.gridx++;
	long modificationTime = 0L;
	if (item != null) modificationTime = item.getModificationTime();
	if (modificationTime > 0L)
	    jPanel.add(new JLabel(dateFormat.format(new Date(modificationTime))), gc);

	gc.gridx = 0;
	gc.gridy++;
	jPanel.add(new JLabel("スタイル： "), gc);
	gc.gridx++;
	V2CResNoteStyle[] vlResNoteStyle = V2CResNoteStyle.getStyles();
	JComboBox jcbResNoteStyle = V2CSwingUtil.createComboBox(vlResNoteStyle);
	jcbResNoteStyle.setFocusable(false);
	jcbResNoteStyle.setMaximumRowCount(vlResNoteStyle.length);
	// The listener is attached after the combo box already holds its items, so it does not react
	// to the initial default selection.
	jcbResNoteStyle.addActionListener(this);
	jPanel.add(jcbResNoteStyle, gc);
	this.jcbResNoteStyle = jcbResNoteStyle;

	gc.gridx = 0;
	gc.gridy++;
	// A stored index outside the style list is clamped. With 10 styles, an index of 12 becomes 9
	// and an index of -1 becomes 0.
	int ind = 0;
	if (item != null) ind = item.getStyleIndex();
	int maxind = vlResNoteStyle.length - 1;
	if (ind > maxind) ind = maxind;
	if (ind < 0) ind = 0;

	jPanel.add(new JLabel("キーワード： "), gc);
	gc.gridx++;
	JTextField jtfKeyword = new V2CTextField();
	if (item != null) jtfKeyword.setText(item.getKeyword());
	gc.fill = GridBagConstraints.HORIZONTAL;
	gc.weightx = 1;
	jPanel.add(jtfKeyword, gc);
	this.jtfKeyword = jtfKeyword;

	gc.gridx = 0;
	gc.gridy++;
	// The note area spans the remaining columns, so it sits under both the label column and the
	// field column.
	gc.gridwidth = GridBagConstraints.REMAINDER;

	JTextArea jtaNote = new V2CTextArea();
	this.jtaNote = jtaNote;
	jtaNote.setMargin(new Insets(8, 8, 8, 8));
	V2CFont font = V2CSSFont.getDefaultFont();
	if (font != null) jtaNote.setFont(font.getAwtFont());
	if (item != null) jtaNote.setText(item.getNote());
	JScrollPane jScrollPane = new JScrollPane(jtaNote);
	jScrollPane.setPreferredSize(new Dimension(400, 150));

	gc.insets = new Insets(5, 5, 5, 5);
	gc.fill = GridBagConstraints.BOTH;
	jPanel.add(jScrollPane, gc);

	gc.gridy++;
	gc.anchor = GridBagConstraints.CENTER;
	gc.fill = GridBagConstraints.NONE;
	// This restores the insets taken from the fresh constraints before the first row changed them.
	gc.insets = ins;
	jPanel.add(new JLabel("（内容が空の付箋は削除されます）"), gc);

	// Selecting the style triggers actionPerformed, which reads jtaNote. The selection therefore
	// has to come after jtaNote is assigned above, and it gives the area its initial colours.
	jcbResNoteStyle.setSelectedIndex(ind);
    }

    boolean showDialog() {
	return V2CSwingUtil.showOKCancelDialog(jPanel, "付箋の設定");
    }

    /**
     * The text area takes the style's background. If the style has no foreground of its own, the
     * thread default foreground is used.
     */
    public void actionPerformed(ActionEvent e) {
	V2CResNoteStyle rns = (V2CResNoteStyle)jcbResNoteStyle.getSelectedItem();
	if (rns == null) return;
	jtaNote.setBackground(rns.getBackground());
	Color color = rns.getForeground();
	if (color == null) color = V2CThreadStyle.getDefaultForeground();
	jtaNote.setForeground(color);
    }

    /**
     * Tabs in the keyword are replaced by spaces through the shared helper.
     */
    String getKeyword() {
	return V2CMiscUtil.replaceTab2SP(jtfKeyword.getText());
    }

    String getNote() {
	return jtaNote.getText();
    }

    /**
     * This returns the combo box position, which matches an index into
     * V2CResNoteStyle.getStyles().
     */
    int getNoteStyle() {
	return jcbResNoteStyle.getSelectedIndex();
    }

}
