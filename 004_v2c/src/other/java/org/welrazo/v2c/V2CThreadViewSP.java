/*
 * Builds the tabbed thread-view settings dialog from panels supplied by each feature class, and
 * applies them only when OK is pressed. Each post-config call returns change flags; these are ORed
 * together and passed to the thread panels in one requestChange call. The selected tab is kept in
 * a static field, so the next dialog opens on the same tab.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CThreadViewSP extends JPanel {

	static int nLastSelectedIndex;

	static void setThreadView() {
		new V2CThreadViewSP().showDialog();
	}

	JTabbedPane jTabbedPane;
	V2CResPopupSP vResPopupSP;
	V2CResLabelSP vResLabelSP;
	V2CCountHighlightSP vRefCountHighlightSP, vIDCountHighlightSP;
	V2CResNoteStyleSP vResNoteStyleSP;
	V2CHistorySP vHistorySP;
	V2CAutoReloadSP vAutoReloadSP;
	V2CGraphSP vGraphSP;

	public V2CThreadViewSP() {
		super(new GridBagLayout());
		GridBagConstraints vConstraints = V2CSwingUtil.createGridBagConstraints();
		JTabbedPane jTabbedPane = new JTabbedPane();
		this.jTabbedPane = jTabbedPane;
		jTabbedPane.setFocusable(false);

		vResPopupSP = V2CThreadPopup.createResPopupSP();
		jTabbedPane.addTab("一般", vResPopupSP);
		vResLabelSP = V2CResLabel.createResLabelSP();
		jTabbedPane.addTab("レスラベル", vResLabelSP);
		vRefCountHighlightSP = V2CCountHighlight.createRefCountHighlightSP();
		jTabbedPane.addTab("被参照数", vRefCountHighlightSP);
		vIDCountHighlightSP = V2CCountHighlight.createIDCountHighlightSP();
		jTabbedPane.addTab("ID出現数", vIDCountHighlightSP);
		vResNoteStyleSP = V2CResNoteStyle.createResNoteStyleSP();
		jTabbedPane.addTab("付箋", vResNoteStyleSP.getPanel());
		vHistorySP = V2CThreadViewHistory.createHistorySP();
		jTabbedPane.addTab("履歴", vHistorySP);
		vAutoReloadSP = V2CAutoReloader.createAutoReloadSP();
		jTabbedPane.addTab("オートリロード", vAutoReloadSP);
		vGraphSP = V2CThreadGraph.createGraphSP();
		jTabbedPane.addTab("グラフ", vGraphSP);

		// Restores the tab that was selected when OK was last pressed.
		jTabbedPane.setSelectedIndex(nLastSelectedIndex);
		add(jTabbedPane, vConstraints);
	}

	void showDialog() {
		if (!V2CSwingUtil.showOKCancelDialog(this, "レス表示設定")) {
			// On cancel nothing is applied and the selected tab is not remembered.
			return;
		}
		int nConfigFlag = 0;
		nConfigFlag |= V2CThreadPopup.postConfigResPopup(
		  vResPopupSP, false);
		nConfigFlag |= V2CResLabel.postConfigLabel(
		  vResLabelSP, false);
		nConfigFlag |= V2CCountHighlight.postConfig(
		  vRefCountHighlightSP, false);
		nConfigFlag |= V2CCountHighlight.postConfig(
		  vIDCountHighlightSP, false);
		// This flag comes from the ID-count panel's show-count setting, which is stored separately
		// from that panel's highlight configuration.
		nConfigFlag |= V2CThreadStyle.setShowIDNum(
		  vIDCountHighlightSP.getShowCount(), false);
		nConfigFlag |= V2CResNoteStyle.postConfigStyle(
		  vResNoteStyleSP);
		nConfigFlag |= 0;

		// The history and auto-reload settings are applied without adding change flags.
		V2CThreadViewHistory.postConfigHistory(vHistorySP);
		vAutoReloadSP.postConfig();
		nConfigFlag |= V2CThreadGraph.postConfig(vGraphSP);
		V2CThreadPanel.requestChange(nConfigFlag);
		nLastSelectedIndex = jTabbedPane.getSelectedIndex();
	}
}
