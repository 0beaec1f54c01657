/*
 * Builds a month-grid date picker: a label showing the chosen date, month and year combo boxes,
 * and a 7x7 grid made of a weekday header row and 42 day cells. The selected date lives in
 * calDate. setMonth refills the cells for the year and month the combos show, records nDay0 (the
 * weekday offset of day 1) and nDayInMonth, and then calls highlightSelectedDate. A click on a
 * cell maps the cell back to a day through setDate, which only changes calDate for cells holding a
 * day, and then re-highlights. showDialog puts the panel in a modal option dialog and returns
 * calDate's time only when OK is pressed.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class V2CDatePanel extends JPanel implements ActionListener, MouseListener{

	Color cSelFG = Color.WHITE, cSelBG = Color.RED, cFG;
	Calendar calDate;
	JLabel jlSelDate;
	JComboBox jcbMonth, jcbYear;
	JLabel[] jlLabel;
	/**
	 * nYear0 is the year of combo index 0. nDay0 and nDayInMonth are written only by setMonth and
	 * are read by the index arithmetic in highlightSelectedDate and setDate.
	 */
	int nYear0, nDay0, nDayInMonth;
	JLabel jlLastSelected;

	/***
	 * Constructor
	 * 
	 * @param date Default date for initialization
	 * @param year Earliest year. Latest year is the current year.
	 */
	public V2CDatePanel(Date date, int year){
		super(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.insets = new Insets(5, 5, 5, 5);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		calDate = cal;
		// Clearing the time of day means the returned Date is always midnight of the picked day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		//選択された日付ラベル
		JLabel jlTemp = new JLabel("");
		jlSelDate = jlTemp;
		Font font = jlTemp.getFont();
		jlTemp.setFont(font.deriveFont((float) Math.floor(font.getSize() * 1.3)));
		gc.gridwidth = GridBagConstraints.REMAINDER;
		add(jlTemp, gc);
		
		gc.gridwidth = 1;

		//
		// *** 月 ***
		//
		gc.gridy++;
		int x = cal.get(Calendar.MONTH);
		String[] a = new String[12];
		for(int i = 0; i < 12; i++){
			a[i] = new StringBuffer().append(i + 1).append("月").toString();
		}
		JComboBox jcb = jcbMonth = new JComboBox(a);
		ListCellRenderer lcr = jcb.getRenderer();
		if(lcr instanceof JLabel)
			((JLabel) lcr).setHorizontalAlignment(SwingConstants.RIGHT);
		jcb.setMaximumRowCount(12);
		jcb.setFocusable(false);
		// The selection is set before the listener is added, so setMonth does not run before the
		// day cells exist. The same ordering is used for the year combo.
		jcb.setSelectedIndex(x);
		jcb.addActionListener(this);
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		add(jcb, gc);
		gc.gridx++;

		//
		// *** 年 ***
		//
		Calendar now = Calendar.getInstance();
		nYear0 = year;
		// One entry per year from year through the current year inclusive. For example, year 2005
		// with a current year of 2010 gives 6 entries. The year argument must not exceed the
		// current year, or the array size is zero or negative.
		int y = (now.get(Calendar.YEAR) + 1) - year;
		a = new String[y];
		for(int i = 0; i < y; i++){
			a[i] = new StringBuffer().append(year + i).append("年").toString();
		}
		jcb = jcbYear = new JComboBox(a);
		lcr = jcb.getRenderer();
		if(lcr instanceof JLabel)
			((JLabel) lcr).setHorizontalAlignment(SwingConstants.RIGHT);
		jcb.setMaximumRowCount(20);
		jcb.setFocusable(false);
		// A date whose year lies outside the list is clamped to the first or last entry. calDate
		// keeps its own year, so no cell is highlighted until the user clicks one.
		jcb.setSelectedIndex(Math.max(0, Math.min(
				(cal.get(Calendar.YEAR) - year), y - 1)));
		jcb.addActionListener(this);
		add(jcb, gc);
		gc.weightx = 0;

		//
		// *** 日 ***
		//
		gc.gridx = 0;
		gc.gridy++;
		Border bo = BorderFactory.createEmptyBorder(2, 5, 2, 5);
		JPanel jp = new JPanel(new GridLayout(7, 7));
		String[] ayWeek = { "日", "月", "火", "水", "木", "金", "土" };
		JLabel jl;
		for(int i = 0; i < 7; i++){
			(jl = new JLabel(ayWeek[i])).setBorder(bo);
			jl.setHorizontalAlignment(SwingConstants.CENTER);
			jp.add(jl);
		}
		JLabel[] jll = new JLabel[7*6];
		jlLabel = jll;
		for(int i = 0; i < 7 * 6; i++){
			(jl = new JLabel("")).setBorder(bo);
			jll[i] = jl;
			jl.setHorizontalAlignment(SwingConstants.CENTER);
			// The name stores the cell's index (0 to 41), which mouseClicked parses back to pass
			// to setDate.
			jl.setName(String.valueOf(i));
			jl.addMouseListener(this);
			jp.add(jl);
		}
		cFG =  jll[0].getForeground();
		// Must run after jlLabel is filled, because setMonth writes every cell.
		setMonth();
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.fill = GridBagConstraints.BOTH;
		add(jp, gc);
		gc.gridwidth = 1;
	} // new V2CDatePanel

	/***
	 * Highlight selected date
	 */
	void highlightSelectedDate(){
		int nYear = jcbYear.getSelectedIndex() + nYear0;
		int nMonth = jcbMonth.getSelectedIndex();
		JLabel jlCurSelected;
		// A local copy is used here, and the field is written back at the end.
		JLabel jlLastSelected = this.jlLastSelected;
		if(nYear == calDate.get(Calendar.YEAR)
				&& nMonth == calDate.get(Calendar.MONTH)){//hightlight
			// Maps the day to its cell. If day 1 is a Wednesday, nDay0 is 3, so day 10 goes to
			// index 12, which is row 1, column 5 (Friday).
			jlCurSelected = jlLabel[calDate.get(Calendar.DATE) + nDay0 - 1];
			if(jlCurSelected == jlLastSelected)
				return;
		}else{
			jlCurSelected = null;
		}
		if(jlLastSelected != null){
			// Passing null drops the explicit colour set for the highlight, and the label goes
			// back to transparent.
			jlLastSelected.setForeground(null);
			jlLastSelected.setOpaque(false);
		}
		if(jlCurSelected != null){
			jlCurSelected.setForeground(cSelFG);
			jlCurSelected.setBackground(cSelBG);
			jlCurSelected.setOpaque(true);
		}
		jlLastSelected = jlCurSelected;
		this.jlLastSelected = jlLastSelected;
		//月・日を更新
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		// Shows calDate even when the displayed month does not contain it.
		jlSelDate.setText(dateFormat.format(calDate.getTime()));
	}//highlightSelectedDate()

	/***
	 * 選択された日付の設定
	 * 
	 * @param nDayIndex Position from the head
	 */
	void setDate(int nDayIndex){
		int nYear = jcbYear.getSelectedIndex() + nYear0;
		int nMonth = jcbMonth.getSelectedIndex();
		// Turns a cell index into a zero-based day. With nDay0 = 3, index 2 gives -1, which is a
		// blank leading cell and is ignored, as is any cell past the last day.
		int nDate = nDayIndex - nDay0;
		if(nDate < 0 || nDate >= nDayInMonth)
			return;
		calDate.set(Calendar.YEAR, nYear);
		calDate.set(Calendar.MONTH, nMonth);
		calDate.set(Calendar.DATE, nDate + 1);
	}//setDate()

	/***
	 * 年月による日付の更新
	 */
	void setMonth(){
		//年月を取得
		int nYear = jcbYear.getSelectedIndex() + nYear0;
		int nMonth = jcbMonth.getSelectedIndex();
		Calendar cal = Calendar.getInstance();
		// Starting from a fixed instant rather than the current time gives a known base before the
		// year, month and day are set.
		cal.setTime(new Date(0L));
		cal.set(Calendar.YEAR, nYear);
		cal.set(Calendar.MONTH, nMonth);
		cal.set(Calendar.DATE, 1);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the column under the
		// matching header.
		int nIdx = cal.get(Calendar.DAY_OF_WEEK) - 1;
		nDay0 = nIdx;
		for(int i = 0; i < nIdx; i++)
			jlLabel[i].setText("");
		int nDate;
		// Advances one day at a time until the month changes, which counts the month's length (28
		// to 31). The largest last index is 6 + 31 - 1 = 36, so six rows are enough.
		for(nDate = 0; cal.get(Calendar.MONTH) == nMonth; nDate++, nIdx++){
			jlLabel[nIdx].setText(String.valueOf(nDate + 1));
			cal.add(Calendar.DATE, 1);
		}
		nDayInMonth = nDate;
		for(int i = nIdx; i < 7 * 6; i++)
			jlLabel[i].setText("");
		//選択された日にちをハイライト
		highlightSelectedDate();
	} // setMonth()

	/**
	 * Show dialog for selecting date
	 * 
	 * @param jc Parent component of dialog
	 * @param sKind Kind of date shown in the title
	 */
	Date showDialog(JComponent jc, String sKind){
		// Returns -1 when the dialog is closed, which is also treated as cancel below.
		int nOption = JOptionPane.showOptionDialog(jc, this, 
				new StringBuffer().append("検索").append(sKind).append("日の設定").toString(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
		if(nOption != JOptionPane.OK_OPTION)
			return null;
		return calDate.getTime();
	} // showDialog()

	// *********************************************************************************************
	// ActionListener implementation
	// *********************************************************************************************
	public void actionPerformed(ActionEvent event){
		// Both combos share this handler, so any year or month change redraws the grid.
		setMonth();
	} // actionPerformed()

	// *********************************************************************************************
	// MouseListener implementation
	// *********************************************************************************************
	public void mouseClicked(MouseEvent event){
		Component c = event.getComponent();
		if(!(c instanceof JLabel))
			return;
		JLabel jl = (JLabel) c;
		try{
			// The parse can only fail if a cell name was not set to an index. Either way, the
			// highlight is refreshed afterwards.
			setDate(Integer.parseInt(jl.getName()));
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}
		highlightSelectedDate();
	} // mouseClicked()

	public void mousePressed(MouseEvent event){
		// ignore
	} // mousePressed()

	public void mouseReleased(MouseEvent event){
		// ignore
	} // mouseReleased()

	public void mouseEntered(MouseEvent event){
		// ignore
	} // mouseEntered()

	public void mouseExited(MouseEvent event){
		// ignore
	} // mouseExited()
} // class V2CDatePanel
