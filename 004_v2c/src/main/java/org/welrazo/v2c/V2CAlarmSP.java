/*
 * Builds the alarm settings form: a wait-time row and an absolute-time row, each with an hour
 * spinner and a minute spinner, chosen by two radio buttons in one group. The spinners and the
 * selection start from V2CAlarm's static fields, and showDialog writes the values back only when
 * the user confirms.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

public class V2CAlarmSP
{
	JPanel jPanel;
	JSpinner jsWaitHour, jsWaitMin;
	JRadioButton jrbAbsTime;
	JSpinner jsAbsHour, jsAbsMin;

	public V2CAlarmSP()
	{
		JLabel jLabel1;
		JLabel jLabel2;
		JLabel jLabel3;

		final JPanel jPanelLocal = new JPanel(new GridBagLayout());
		jPanel = jPanelLocal;
		GridBagConstraints vC = V2CSwingUtil.createGridBagConstraints();
		// A wider right inset keeps each spinner apart from the label that follows it.
		vC.insets = new Insets(1, 1, 1, 4);

		final ButtonGroup bgRadioButton = new ButtonGroup();
		JRadioButton jrbWaitTime = new JRadioButton("待機時間");
		bgRadioButton.add(jrbWaitTime);
		jPanelLocal.add(jrbWaitTime, vC);
		vC.gridx++;
		JSpinner jsWaitHourLocal = V2CSwingUtil.createIntSpinner(V2CAlarm.nWaitHour, 0, 23);
		jsWaitHour = jsWaitHourLocal;
		jPanelLocal.add(jsWaitHourLocal, vC);
		vC.gridx++;
		jLabel1 = new JLabel("時間 ");
		jPanelLocal.add(jLabel1, vC);
		vC.gridx++;
		JSpinner jsWaitMinLocal = V2CSwingUtil.createIntSpinner(V2CAlarm.nWaitMin, 0, 59);
		jsWaitMin = jsWaitMinLocal;
		jPanelLocal.add(jsWaitMinLocal, vC);
		vC.gridx++;
		jLabel2 = new JLabel("分後");
		jPanelLocal.add(jLabel2, vC);
		// The absolute-time row starts again at column 0, one row down.
		vC.gridx = 0;
		vC.gridy++;
		jrbAbsTime = new JRadioButton("通知時間");
		bgRadioButton.add(jrbAbsTime);
		jPanelLocal.add(jrbAbsTime, vC);
		vC.gridx++;
		JSpinner jsAbsHourLocal = V2CSwingUtil.createIntSpinner(V2CAlarm.nAbsHour, 0, 23);
		jsAbsHour = jsAbsHourLocal;
		jPanelLocal.add(jsAbsHourLocal, vC);
		vC.gridx++;
		jLabel3 = new JLabel("時 ");
		jPanelLocal.add(jLabel3, vC);
		vC.gridx++;
		JSpinner jsAbsMinLocal = V2CSwingUtil.createIntSpinner(V2CAlarm.nAbsMin, 0, 59);
		jsAbsMin = jsAbsMinLocal;
		jPanelLocal.add(jsAbsMinLocal, vC);
		vC.gridx++;
		JLabel jLabel4 = new JLabel("分");
		jPanelLocal.add(jLabel4, vC);

		// Preselects the mode saved in V2CAlarm, so exactly one button is on.
		JRadioButton jrb = (V2CAlarm.bAbsTime) ? jrbAbsTime : jrbWaitTime;
		jrb.setSelected(true);
	}

	boolean showDialog()
	{
		// Cancel leaves V2CAlarm untouched; on OK all four spinner values are copied whatever mode
		// is chosen.
		if (!V2CSwingUtil.showOKCancelDialog(jPanel, "V2C アラーム設定")) return false;
		V2CAlarm.bAbsTime = jrbAbsTime.isSelected();
		V2CAlarm.nWaitHour = V2CSwingUtil.getInt(jsWaitHour);
		V2CAlarm.nWaitMin = V2CSwingUtil.getInt(jsWaitMin);
		V2CAlarm.nAbsHour = V2CSwingUtil.getInt(jsAbsHour);
		V2CAlarm.nAbsMin = V2CSwingUtil.getInt(jsAbsMin);
		return true;
	}
}
