/*
 * Edits a time of day as an hour spinner (0-23) and a minute spinner (0-59), converting to and
 * from a count of seconds. Seconds below a minute are dropped, so 3725 seconds shows 1 hour 2
 * minutes and reads back as 3720.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class V2CTimePanel extends JPanel {

	JSpinner jsHour, jsMinute;
	
	public V2CTimePanel(int nSec) {
		super(new GridBagLayout());
		GridBagConstraints vConstraints = V2CSwingUtil.createGridBagConstraints();
		int nHour = nSec / 3600;
		int nMinute = nSec % 3600 / 60;
		vConstraints.insets = new Insets(1, 1, 1, 3);
		jsHour = createJSpinner(nHour, true, vConstraints);
		jsMinute = createJSpinner(nMinute, false, vConstraints);
	}

	private JSpinner createJSpinner(int nValue, boolean bHour, GridBagConstraints vConstraints) {
		JSpinner js = new JSpinner(new SpinnerNumberModel(nValue, 0, bHour ? 23 : 59, 1));
		add(js, vConstraints);
		// gridx is advanced after the spinner and after its label, so each spinner is followed by
		// its unit label on one row; hour fields come first because of the call order.
		vConstraints.gridx++;
		add(new JLabel(bHour ? "時" : "分"), vConstraints);
		vConstraints.gridx++;
		return js;
	}

	void setTime(int nSec) {
		// The input is clamped to 0..86400 before it is split into hours and minutes.
		nSec = Math.max(0, Math.min(nSec, 86400));
		jsHour.setValue(new Integer(nSec / 3600));
		jsMinute.setValue(new Integer(nSec % 3600 / 60));
	}

	int getTime() {
		return getHour() * 3600 + getMin() * 60;
	}

	int getHour() {
		return ((Integer)jsHour.getValue()).intValue();
	}

	int getMin() {
		return ((Integer)jsMinute.getValue()).intValue();
	}
}
