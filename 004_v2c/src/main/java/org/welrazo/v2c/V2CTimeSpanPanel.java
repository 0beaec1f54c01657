/*
 * Builds a one-row form for a start date, a start hour and minute, and a length in minutes, and
 * reads the chosen values back. The constructor places the date selector, two spinners made by
 * createJSpinner and an integer field from left to right, advancing gc.gridx after each add. The
 * package-private getters read each widget's current value when called.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class V2CTimeSpanPanel extends JPanel {
        V2CDateSelector vdsStartDate;
        JSpinner jsStartHour;
        JSpinner jsStartMinute;
        JFormattedTextField jftfSpan;

        public V2CTimeSpanPanel(Date dateMin, Date dateMax,
                                boolean withTime, int nHour,
                                int nMin, int nSpan,
                                ActionListener listener) {
            super(new GridBagLayout());

            GridBagConstraints gc = V2CSwingUtil
                .createGridBagConstraints();

            vdsStartDate = new V2CDateSelector(dateMin, dateMax,
                                               withTime, listener);
            // The wider right inset sets the date selector apart from the time widgets, which
            // share a 3-pixel gap.
            gc.insets = new Insets(1, 1, 1, 10);
            add(vdsStartDate, gc);
            gc.gridx++;

            gc.insets = new Insets(1, 1, 1, 3);
            jsStartHour = createJSpinner(nHour, true, gc);
            jsStartMinute = createJSpinner(nMin, false, gc);

            // With grouping off, a span such as 1500 shows and parses as 1500, with no thousands
            // separator.
            NumberFormat nf = NumberFormat.getIntegerInstance();
            nf.setGroupingUsed(false);
            jftfSpan = new JFormattedTextField(nf);
            jftfSpan.setHorizontalAlignment(JTextField.RIGHT);
            jftfSpan.setValue(new Integer(nSpan));
            jftfSpan.setColumns(4);
            add(jftfSpan, gc);
            gc.gridx++;

            add(new JLabel("分間"), gc);
            gc.gridy++;
        }

        /**
         * Adds a spinner plus its unit label and moves gc.gridx two cells. SpinnerNumberModel
         * throws IllegalArgumentException for a start value outside 0..23 (hour) or 0..59
         * (minute), so n must be in range.
         */
        private JSpinner createJSpinner(int n, boolean bHour,
                                        GridBagConstraints gc) {
            JSpinner js  = new JSpinner(new SpinnerNumberModel
                                        (n, 0, (bHour) ? 23 : 59, 1));
            add(js, gc);
            gc.gridx++;
            add(new JLabel((bHour) ? "時" : "分から"), gc);
            gc.gridx++;
            return js;
        }

        Date getDate() {
            return vdsStartDate.getDate();
        }

        int getHour() {
            return ((Integer)jsStartHour.getValue()).intValue();
        }

        int getMin() {
            return ((Integer)jsStartMinute.getValue()).intValue();
        }

        int getSpan() {
            return V2CSwingUtil.getInt(jftfSpan);
        }
    }
