/*
 * A bordered panel for the HTTP connect and read timeouts, each with a check box and an integer
 * field in seconds. Whether it is active depends on the Java version check at construction. When
 * inactive, every control is disabled and both setTimeoutValues methods return at once. When
 * active, the constructor passes the panel to V2CHttpUtil.getTimeoutValues to load the current
 * values. The no-argument setTimeoutValues sends the fields back, using 0 for any unticked box.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CHttpTimeoutSettingPanel extends JPanel {

	// 変数-------------------------------------------------------------------

	final boolean bActive;

	JCheckBox jcbSetConnectTimeout;
	JFormattedTextField jftfConnectTimeout;
	JCheckBox jcbSetReadTimeout;
	JFormattedTextField jftfReadTimeout;


	// メソッド(package、インスタンス)-----------------------------------------

	//----------------------------------------------------------

	public V2CHttpTimeoutSettingPanel() {

		super(new GridBagLayout());

		// Computed once and final, so the enabled state and the early returns in both setters
		// cannot change later.
		bActive = V2CApp.javaVersionEqualOrGreaterThan(1, 5);

		setBorder(new TitledBorder("HTTPタイムアウト [J2SE5.0以上]"));

		final NumberFormat nfInteger = NumberFormat.getIntegerInstance();

		// Grouping is off so that, for example, 1000 is shown and parsed as "1000" rather than
		// "1,000".
		nfInteger.setGroupingUsed(false);

		final GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(1, 2, 1, 2);

		//jcbSetConnectTimeout
		jcbSetConnectTimeout = new JCheckBox("接続タイムアウト");
		jcbSetConnectTimeout.setFocusable(false);
		if (!bActive)
			jcbSetConnectTimeout.setEnabled(false);
		add(jcbSetConnectTimeout, gbc);
		++gbc.gridx;

		jftfConnectTimeout = new JFormattedTextField(nfInteger);
		jftfConnectTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfConnectTimeout.setColumns(4);
		if (!bActive)
			jftfConnectTimeout.setEnabled(false);
		add(jftfConnectTimeout, gbc);
		++gbc.gridx;

		// The trailing label takes all extra width, keeping the check box and field packed to the
		// left.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(new JLabel(" 秒"), gbc);
		// Reset so the next row's check box and field keep their natural size.
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		//jcbSetReadTimeout
		gbc.gridx = 0;
		++gbc.gridy;
		
		jcbSetReadTimeout = new JCheckBox("読込タイムアウト");
		jcbSetReadTimeout.setFocusable(false);
		if (!bActive)
			jcbSetReadTimeout.setEnabled(false);
		add(jcbSetReadTimeout, gbc);
		++gbc.gridx;

		jftfReadTimeout = new JFormattedTextField(nfInteger);
		jftfReadTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfReadTimeout.setColumns(4);
		if (!bActive)
			jftfReadTimeout.setEnabled(false);
		add(jftfReadTimeout, gbc);
		++gbc.gridx;

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(new JLabel(" 秒"), gbc);

		if (bActive) {
			// The stored values are loaded only on a supported Java version; otherwise the fields
			// stay empty and disabled.
			V2CHttpUtil.getTimeoutValues(this);
		}
	}

	//----------------------------------------------------------

	void setTimeoutValues() {

		if (!bActive)
			return;

		final int nConnectTimeout;
		// The field is read only when its box is ticked, so an unticked box sends 0 whatever the
		// field holds.
		if (jcbSetConnectTimeout.isSelected())
			nConnectTimeout = V2CSwingUtil.getInt(jftfConnectTimeout);
		else
			nConnectTimeout = 0;

		final int nReadTimeout;
		if (jcbSetReadTimeout.isSelected())
			nReadTimeout = V2CSwingUtil.getInt(jftfReadTimeout);
		else
			nReadTimeout = 0;

		// Both timeouts go in a single call, so the connect and read values are always updated
		// together.
		V2CHttpUtil.setTimeoutValues(nConnectTimeout, nReadTimeout);
	}

	//----------------------------------------------------------

	void setTimeoutValues(final int nConnectTimeout, final boolean bConnectSelected,
					final int nReadTimeout, final boolean bReadSelected) {

		if (!bActive)
			return;

		jcbSetConnectTimeout.setSelected(bConnectSelected);
		// The field shows the value even when the box is unticked, so a later tick sends that
		// number.
		jftfConnectTimeout.setValue(new Integer(nConnectTimeout));

		jcbSetReadTimeout.setSelected(bReadSelected);
		jftfReadTimeout.setValue(new Integer(nReadTimeout));
	}

	//----------------------------------------------------------
}
