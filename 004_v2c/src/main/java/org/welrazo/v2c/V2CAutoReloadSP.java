/*
 * Builds a Swing settings panel for the auto-reloader. Its controls start from static fields and
 * getters of V2CAutoReloader and from the constructor's line speeds and page intervals. showDialog
 * shows the panel in an OK/Cancel dialog, and only on OK does postConfig read every control back
 * and hand them all to V2CAutoReloader.setParameters in one call. Page speed is shown as pages per
 * second but comes in and goes out as a millisecond interval, so the minimum-speed field pairs
 * with the maximum interval. The layout helpers share one GridBagConstraints and move it forward
 * row by row, so the order of calls decides where each control lands.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CAutoReloadSP extends JPanel {
	JCheckBox jcbPageScroll, jcbOneLineMode, jcbDefExpandResAnchor, jcbNoAutoScroll, jcbJumpToNewRes,
		jcbAutoReloadWithoutFocus, jcbStartImmediately, jcbNextThreadIfAny, jcbKeepInterval,
		jcbAlwaysOnTop, jcbCloseAfterWrite, jcbReloadAfterWrite;
	JFormattedTextField jftfLineMinSpeed, jftfLineMaxSpeed;
	JFormattedTextField jftfPageMinSpeed, jftfPageMaxSpeed;
	JRadioButton jrbNormalInterval, jrbNewInterval;
	JFormattedTextField jftfInitialInterval, jftfIntervalIncrement;
	JSpinner jsMaxZeroCount;

	public V2CAutoReloadSP(float fLineMinSpeed, float fLineMaxSpeed, int nPageMinInterval, int nPageMaxInterval) {
		super(new GridBagLayout());
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		// REMAINDER gives each checkbox added below a whole row of jpGeneral to itself.
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		JPanel jpGeneral = new JPanel(new GridBagLayout());
		jpGeneral.setBorder(new TitledBorder("オートリロードの動作"));

		gbc.insets = new Insets(0, 10, 0, 5);
		jcbPageScroll = createCheckBox("ページスクロール（開始時）", V2CAutoReloader.bPageScroll0, jpGeneral, gbc);
		jcbOneLineMode = createCheckBox("短縮モード（開始時）", V2CAutoReloader.bOneLineMode0, jpGeneral, gbc);
		jcbDefExpandResAnchor = createCheckBox("参照先のレスを表示する", V2CAutoReloader.bDefExpandResAnchor, jpGeneral, gbc);
		jcbNoAutoScroll = createCheckBox("オートスクロールしない", V2CAutoReloader.bNoAutoScroll, jpGeneral, gbc);
		jcbJumpToNewRes = createCheckBox("更新後新着レスをページ先頭に表示する", V2CAutoReloader.getJumpToNewRes(), jpGeneral, gbc);
		jcbAutoReloadWithoutFocus = createCheckBox("フォーカスを失っても停止しない", V2CAutoReloader.bReloadWithoutFocus, jpGeneral, gbc);
		jcbStartImmediately = createCheckBox("パネルを開くと同時にスタートする", V2CAutoReloader.getStartImmediately(), jpGeneral, gbc);
		jcbNextThreadIfAny = createCheckBox("次スレ検索の一番上のスレッドに自動で移動する", V2CAutoReloader.getNextThreadIfAny(), jpGeneral, gbc);
		jcbKeepInterval = createCheckBox("最後に到達しなくても更新する", V2CAutoReloader.bKeepNormalInterval, jpGeneral, gbc);
		jcbAlwaysOnTop = createCheckBox("常に手前に表示する", V2CAutoReloader.bAlwaysOnTop, jpGeneral, gbc);
		// A disabled checkbox still keeps its value, and postConfig still reads it.
		if (!V2CAutoReloader.bAlwaysOnTopSupported)
			jcbAlwaysOnTop.setEnabled(false);
		jcbCloseAfterWrite = createCheckBox("書き込み後書き込み欄を自動で閉じる", V2CAutoReloader.getCloseAfterWrite(), jpGeneral, gbc);
		// Only the last checkbox gets a bottom inset, which pads the bottom of the group.
		gbc.insets = new Insets(0, 10, 5, 5);
		jcbReloadAfterWrite = createCheckBox("書き込み後スレッドを更新する",V2CAutoReloader.bReloadAfterWrite, jpGeneral, gbc);

		// Exactly one fraction digit and no grouping, so a speed of 2 shows as 2.0 with the
		// locale's decimal separator.
		final NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(false);
		// createCheckBox left gridy past the last checkbox, so reset to the top-left cell; each
		// createFormattedTextField row then uses columns 0 to 2.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;

		JPanel jpLineScroll = new JPanel(new GridBagLayout());
		jpLineScroll.setBorder(new TitledBorder("行スクロール速度"));
		jftfLineMinSpeed = createFormattedTextField("最小速度：", fLineMinSpeed, "[行/秒]", nf, jpLineScroll, gbc);
		jftfLineMaxSpeed = createFormattedTextField("最大速度：", fLineMaxSpeed, "[行/秒]", nf, jpLineScroll, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(5, 40, 5, 0);
		jpLineScroll.add(new JLabel("（1.0≦最小速度≦最大速度≦40.0）"), gbc);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;

		JPanel jpPageScroll = new JPanel(new GridBagLayout());
		jpPageScroll.setBorder(new TitledBorder("ページスクロール速度"));
		// Page rows start at gridy 1, and GridBagLayout collapses the empty row 0.
		gbc.gridy++;
		gbc.gridwidth = 1;
		// An interval in milliseconds becomes speed as 1000 / interval; for example a 2000 ms
		// maximum interval shows as a 0.5 pages/s minimum speed.
		jftfPageMinSpeed = createFormattedTextField("最小速度：", 1000f/nPageMaxInterval, "[ページ/秒]", nf, jpPageScroll, gbc);
		jftfPageMaxSpeed = createFormattedTextField("最大速度：", 1000f/nPageMinInterval, "[ページ/秒]", nf, jpPageScroll, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(5, 40, 5, 0);
		jpPageScroll.add(new JLabel("（0.1≦最小速度≦最大速度≦10.0）"), gbc);

		final NumberFormat intNF = NumberFormat.getIntegerInstance();
		intNF.setGroupingUsed(false);

		// Separate constraints keep the interval panel's rows from disturbing gbc, which is still
		// in use.
		final GridBagConstraints intervalGBC = V2CSwingUtil.createGridBagConstraints();
		intervalGBC.fill = GridBagConstraints.HORIZONTAL;
		intervalGBC.gridwidth = GridBagConstraints.REMAINDER;
		intervalGBC.insets = new Insets(0, 5, 0, 5);

		JPanel jpInterval = new JPanel(new GridBagLayout());
		jpInterval.setBorder(new TitledBorder("更新間隔"));
		final ButtonGroup bg = new ButtonGroup();
		final JRadioButton jrbNormal = new JRadioButton("標準");
		jrbNormalInterval = jrbNormal;
		bg.add(jrbNormal);
		jrbNormal.setFocusable(false);
		jpInterval.add(jrbNormal, intervalGBC);
		intervalGBC.gridy++;
		final JRadioButton jrbNew = new JRadioButton("初期値・増分値指定");
		jrbNewInterval = jrbNew;
		bg.add(jrbNew);
		jrbNew.setFocusable(false);
		jpInterval.add(jrbNew, intervalGBC);
		intervalGBC.gridy++;
		((V2CAutoReloader.bNewIntervalMode) ? jrbNew : jrbNormal).setSelected(true);

		// The two radio buttons fill whole rows; the label, field and unit cells added after them
		// stay at their natural width.
		intervalGBC.fill = GridBagConstraints.NONE;
		intervalGBC.weightx = 0.0;
		intervalGBC.gridwidth = 1;
		{
			// Boxed Integer values are shown through intNF, so there are no fraction digits and no
			// grouping.
			jftfInitialInterval = createFormattedTextField("初期値(≧5)：", new Integer(V2CAutoReloader.nInitialInterval), "[秒]", intNF, jpInterval, intervalGBC);
			jftfIntervalIncrement = createFormattedTextField("増分値(≧1)：", new Integer(V2CAutoReloader.nIntervalIncrement), "[秒]", intNF, jpInterval, intervalGBC);
		}

		final GridBagConstraints miscGBC = V2CSwingUtil.createGridBagConstraints();
		miscGBC.insets = new Insets(3, 25, 0, 0);

		JPanel jpMisc = new JPanel(new GridBagLayout());
		jpMisc.setBorder(new TitledBorder("無新着レスの連続最大更新回数"));
		final int nMaxLimit = 100;
		jpMisc.add(new JLabel("連続最大更新回数（≦" + nMaxLimit + "）："), miscGBC);
		miscGBC.gridx++;
		miscGBC.insets = new Insets(0, 5, 0, 5);
		// The same nMaxLimit shown in the label is passed to createIntSpinner, together with 1.
		final JSpinner js = V2CSwingUtil.createIntSpinner(V2CAutoReloader.nMaxZeroCount, 1, nMaxLimit);
		jsMaxZeroCount = js;
		jpMisc.add(js, miscGBC);
		miscGBC.gridx++;
		miscGBC.weightx = 1.0;
		miscGBC.fill = GridBagConstraints.HORIZONTAL;
		jpMisc.add(new JLabel("回"), miscGBC);

		// Fresh constraints for the outer grid: jpGeneral takes every row of column 0, and the
		// other four panels stack down column 1.
		gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.gridheight = GridBagConstraints.REMAINDER;
		add(jpGeneral, gbc);
		gbc.gridheight = 1;
		gbc.gridx++;
		add(jpLineScroll, gbc);
		gbc.gridy++;
		add(jpPageScroll, gbc);
		gbc.gridy++;
		add(jpInterval, gbc);
		gbc.gridy++;
		add(jpMisc, gbc);
	}

	/**
	 * Boxes the float so that the Number overload does all the layout work.
	 */
	private static JFormattedTextField createFormattedTextField(String sLabel, float fDefaultValue, String sUnit, NumberFormat nf, JPanel jp, GridBagConstraints gbc) {
		return createFormattedTextField(sLabel, new Float(fDefaultValue), sUnit, nf, jp, gbc);
	}
	/**
	 * Adds the label, the field and the unit label in columns 0 to 2 of gbc's current row, then
	 * sets gridx to 0 and increments gridy so that the next call starts a new row. On return, fill
	 * is NONE, weightx is 0 and insets hold the unit label's value, so callers set their own
	 * insets afterwards.
	 */
	private static JFormattedTextField createFormattedTextField(String sLabel, Number DefaultValue, String sUnit, NumberFormat nf, JPanel jp, GridBagConstraints gbc) {
		gbc.insets = new Insets(3, 25, 0, 0);
		jp.add(new JLabel(sLabel), gbc);
		gbc.gridx++;
		final JFormattedTextField jftf = new JFormattedTextField(nf);
		jftf.setValue(DefaultValue);
		jftf.setColumns(6);
		jftf.setHorizontalAlignment(SwingConstants.RIGHT);
		gbc.insets = new Insets(3, 10, 0, 0);
		jp.add(jftf, gbc);
		gbc.gridx++;
		gbc.insets = new Insets(3, 10, 0, 10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// The unit label takes the spare width, which keeps the label and field packed to the
		// left.
		gbc.weightx = 1.0;
		jp.add(new JLabel(sUnit), gbc);
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy++;
		return jftf;
	}

	/**
	 * Adds the box on gbc's current row and increments gridy, so consecutive calls stack downward.
	 */
	private static JCheckBox createCheckBox(String sText, boolean bSelected, JPanel jp, GridBagConstraints gbc) {
		final JCheckBox jcb = new JCheckBox(sText, bSelected);
		jcb.setFocusable(false);
		jp.add(jcb, gbc);
		gbc.gridy++;
		return jcb;
	}

	/**
	 * Turns a pages-per-second field into milliseconds, with 0.1f passed to getFloat. Zero or
	 * negative speeds are clamped to 0.1, and the cast truncates: 2.5 gives 400, 3.0 gives 333,
	 * and 0 gives 10000.
	 */
	private static int speedToInterval(JFormattedTextField jftf) {
		float fSpeed = V2CSwingUtil.getFloat(jftf, 0.1f);
		if (fSpeed <= 0) fSpeed = 0.1f;
		return (int)(1000f / fSpeed);
	}

	/**
	 * Cancel or closing the dialog leaves V2CAutoReloader untouched, while anything typed stays in
	 * this panel's controls.
	 */
	void showDialog() {
		if (JOptionPane.showOptionDialog(V2CMain.v2cMain, this, "オートリロード設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != JOptionPane.OK_OPTION)
			return;
		postConfig();
	}
	/**
	 * The max-speed field yields the smaller interval and is passed first, matching the
	 * constructor's min-interval-then-max-interval order; line speeds go through as floats with no
	 * conversion.
	 */
	void postConfig() {
		V2CAutoReloader.setParameters(jcbPageScroll.isSelected(), jcbOneLineMode.isSelected(), jcbDefExpandResAnchor.isSelected(),
			jcbNoAutoScroll.isSelected(), jcbJumpToNewRes.isSelected(), jcbAutoReloadWithoutFocus.isSelected(),
			jcbStartImmediately.isSelected(), jcbNextThreadIfAny.isSelected(), jcbKeepInterval.isSelected(),
			jcbAlwaysOnTop.isSelected(), jcbCloseAfterWrite.isSelected(), jcbReloadAfterWrite.isSelected(),
			V2CSwingUtil.getFloat(jftfLineMinSpeed), V2CSwingUtil.getFloat(jftfLineMaxSpeed),
			speedToInterval(jftfPageMaxSpeed), speedToInterval(jftfPageMinSpeed),
			jrbNewInterval.isSelected(), V2CSwingUtil.getInt(jftfInitialInterval),
			V2CSwingUtil.getInt(jftfIntervalIncrement), V2CSwingUtil.getInt(jsMaxZeroCount));
	}
}
