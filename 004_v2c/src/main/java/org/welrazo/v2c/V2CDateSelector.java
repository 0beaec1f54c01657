/*
 * Shows the current date in a read-only text field next to a clickable icon label. A click on the
 * enabled label queues run() on the event thread. run() opens a V2CDatePanel seeded with
 * dCurrentDate, with years starting at dMinimumDate's year. A cancelled choice, or a date earlier
 * than dMinimumDate, is dropped. Otherwise the field is updated and the optional listener gets an
 * ActionEvent whose source is this panel. setDate changes the date without notifying that
 * listener.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class V2CDateSelector extends JPanel
		implements Runnable, MouseListener{

	SimpleDateFormat sdfDateFormat;
	Date dMinimumDate;
	int iMinYear;
	Date dCurrentDate;
	JTextField jtfDate;
	JLabel jlDate;
	ActionListener alDateChangeListener;

	/***
	 * Constructor
	 * 
	 * @param dmin Earliest Date
	 * @param yearSp Display date with year if set to true
	 */
	public V2CDateSelector(Date defaultDate, Date dmin,
			boolean yearSp){
		this(defaultDate, dmin, yearSp,
				null);
	}
	public V2CDateSelector(Date defaultDate, Date dmin,
			boolean yearSp, ActionListener dateChangeListener){
		super(new GridBagLayout());
		// The pattern adds the weekday, written in Japanese, after the date, and includes the year
		// only when yearSp is true.
		sdfDateFormat = new SimpleDateFormat(yearSp ? "yyyy/MM/dd(E)" : "MM/dd(E)", Locale.JAPANESE);
		dCurrentDate = defaultDate;
		dMinimumDate = dmin;

		Calendar cal = Calendar.getInstance();
		cal.setTime(dmin);
		// Only the year of dmin bounds the picker's year list. The exact minimum is enforced in
		// run().
		iMinYear = cal.get(Calendar.YEAR);
		alDateChangeListener = dateChangeListener;
		//日付表示用テキストフィールド
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0;
		gc.gridy = 0;
		JTextField jtf;
		(jtf = jtfDate = new JTextField()).setEditable(false);
		jtf.setFocusable(false);
		jtf.setHorizontalAlignment(SwingConstants.RIGHT);
		String sDate = sdfDateFormat.format(defaultDate);
		jtf.setText(sDate);
		//入力領域を設定
		{
			Insets ins1 = jtf.getInsets();
			Insets ins2 = jtf.getMargin();
			Rectangle2D r2d = jtf.getFont().getStringBounds(sDate,
					new FontRenderContext(null, false, false));
			// The width is the measured text of the initial date plus 4 pixels, insets and
			// margins, so the field fits that text without extra room.
			jtf.setPreferredSize(new Dimension(
					(int)r2d.getWidth() + 2 * 2
					+ ins1.left + ins1.right + ins2.left + ins2.right,
					(int)r2d.getHeight() + 1
					+ ins1.top + ins1.bottom + ins2.top + ins2.bottom));
		}
		gc.insets = new Insets(0, 0, 1, 0);
		add(jtf, gc);
		//カレンダーアイコンのラベル
		gc.gridx++;
		JLabel jl;
		(jl = jlDate = new JLabel(V2CSwingUtil.getSystemIcon("arset"))).addMouseListener(this);
		jl.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(2, 1, 2 ,1)));
		gc.insets = new Insets(0, 0, 0, 0);
		gc.fill = GridBagConstraints.VERTICAL;
		add(jl, gc);
	}//V2CDateSelector(Date,Date,boolean,ActionListener)


	//
	// Runnable implementation (日付選択ダイアログ表示用)
	//
	public void run(){
		Date dDate = dCurrentDate;
		V2CDatePanel vdp = new V2CDatePanel(dDate, iMinYear);
		dDate = vdp.showDialog(this, "開始");
		// Compares full timestamps. Because picked dates are midnight, a day is rejected whenever
		// its midnight is before dMinimumDate.
		if(dDate == null || dDate.compareTo(dMinimumDate) < 0)
			return; // Date is dropped
		dCurrentDate = dDate;
		jtfDate.setText(sdfDateFormat.format(dDate));
		if(alDateChangeListener != null)
			alDateChangeListener.actionPerformed(new ActionEvent(
					this, ActionEvent.ACTION_PERFORMED, null));
	}

	// MouseListener implementation
	@Override
	public void mouseClicked(MouseEvent me){
		Component c = me.getComponent();
		// Clicks on a disabled label are ignored. The label's own enabled flag is the one set by
		// setEnabled below.
		if(!c.isEnabled()) return;
		if(c == jlDate)
			EventQueue.invokeLater(this);
	}

	@Override
	public void mousePressed(MouseEvent me){ // ignore
	}

	@Override
	public void mouseReleased(MouseEvent me){ // ignore
	}

	@Override
	public void mouseEntered(MouseEvent me){ // ignore
	}

	@Override
	public void mouseExited(MouseEvent me){ // ignore
	}

	/***
	 * 有効状態の設定
	 * 
	 * @param b 有効にするときtrue
	 */
	@Override
	public void setEnabled(boolean b){
		// Only the two child components are switched. super.setEnabled is not called.
		jtfDate.setEnabled(b);
		jlDate.setEnabled(b);
	}

	void setDate(long date){
		// Zero or negative millisecond values leave the current date unchanged.
		if(date <= 0L) return;
		Date d;
		dCurrentDate = d = new Date(date);
		jtfDate.setText(sdfDateFormat.format(d));
	}

	Date getDate(){ return dCurrentDate; } 

}//class V2CDateSelector
