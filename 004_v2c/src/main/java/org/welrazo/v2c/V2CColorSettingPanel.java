/*
 * Builds the color settings panel and applies it: buttons are grouped into titled sub-panels
 * (common, thread list, status bar, message display, graph) and mostly start from the current
 * static colors of other classes. When the dialog is confirmed, every chosen color is pushed back
 * into those classes and the main window is repainted. Thread-view style colors are different:
 * their buttons are registered in hmConfigurableColors by style key, and V2CThreadStyle fills and
 * reads them through this panel. One GridBagConstraints is shared and mutated across all sections,
 * so each section depends on the gridx/gridy values the previous one left behind.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class V2CColorSettingPanel extends JPanel {
	/**
	 * A new panel is built on each call, so the buttons always start from the colors current at
	 * that moment.
	 */
	static void showPanel() {
		(new V2CColorSettingPanel()).showDialog();
	}

	V2CColorSelectButton
		jlForeground,
		jlBackground;
	JCheckBox
		jcbListOddBG;
	V2CColorSelectButton
		jlListOddBG,
		jlListEvenBG,
		jlNewItemBG,
		csbHiddenItemFG,
		csbMemoryUsed,
		csbMemoryFree,
		csbStatusBarFG,
		jlResNumber,
		jlNoName,
		jlOtherName,
		jlMail,
		jlMailAge,
		jlMailSage,
		jlTime,
		jlID;
	JCheckBox
		jcbNGReason;
	V2CColorSelectButton
		jlNGReason,
		jlLink,
		jlLinkImage,
		jlLinkMovie,
		jlLinkChecking,
		jlLinkSameBBS,
		jlLinkDisabled,
		jlLinkChecked,
		jlBookMarkBG,
		jlNewMarkBG,
		jlWritePreviewMarkBG,
		jlPopupBG,
		jlPopupAltBG;

	/**
	 * Maps style property keys such as "ThreadView.LinkFG" to their buttons. Only createStyleEntry
	 * and the NG-reason block put entries here. Any other key finds nothing in setStyleColor and
	 * getStyleColor.
	 */
	HashMap
		hmConfigurableColors = new HashMap();

	V2CColorSelectButton
		csbLine,
		csbSpeed,
		csbBGIn,
		csbBGOut,
		csbFrame,
		csbGrid,
		csbCursor,
		csbCursorLetter,
		csbReference,
		csbNewMark;

	public V2CColorSettingPanel() {
		super(new GridBagLayout());

		// This single constraints object is reused for every sub-panel; most blocks reset gridx
		// and gridy to 0 before the next section starts.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = gbc.gridy = 0;
		gbc.insets = new Insets(1, 2, 1, 2);

		JPanel jpCommon, jpSpecialList, jpStaus, jpHeader, jpLinks, jpMessage, jpGraph;

		//--------------------------------------------------------
		{ // default colors
			jpCommon = new JPanel(new GridBagLayout());
			jpCommon.setBorder(new TitledBorder("共通"));

			// Only the first label gets weightx 1 with horizontal fill. GridBagLayout takes the
			// largest weight in a column, so the label column absorbs extra width and the buttons
			// keep their preferred size.
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			jpCommon.add(new JLabel("文字："), gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;

			++gbc.gridx;
			jlForeground = new V2CColorSelectButton(V2CThreadStyle.getDefaultForeground());
			jpCommon.add(jlForeground, gbc);

			gbc.gridx = 0;
			++gbc.gridy;
			jpCommon.add(new JLabel("背景："), gbc);

			++gbc.gridx;
			jlBackground = new V2CColorSelectButton(V2CThreadStyle.getDefaultBackground());
			jpCommon.add(jlBackground, gbc);

			gbc.gridx = gbc.gridy = 0;

		} { // スレ only colors
			jpSpecialList = new JPanel(new GridBagLayout());
			jpSpecialList.setBorder(new TitledBorder("スレ一覧"));

			// The box starts checked only when the user property ItemList.OddBG is stored; when it
			// is unchecked, showDialog passes null as the odd-row color.
			jcbListOddBG = new JCheckBox("奇数行背景：",
				V2CMain.getUserProperty().getColor("ItemList.OddBG", null) != null);
			jcbListOddBG.setFocusable(false);
			jpSpecialList.add(jcbListOddBG, gbc);
			++gbc.gridx;
			jlListOddBG = new V2CColorSelectButton(V2CListTable.cOddBG);
			jpSpecialList.add(jlListOddBG, gbc);

			gbc.gridx = 0; ++gbc.gridy;
			jpSpecialList.add(new JLabel("偶数行背景："), gbc);
			++gbc.gridx;
			jlListEvenBG = new V2CColorSelectButton(V2CListTable.cEvenBG);
			jpSpecialList.add(jlListEvenBG, gbc);

			gbc.gridx = 0; ++gbc.gridy;
			jpSpecialList.add(new JLabel("新規背景："), gbc);
			++gbc.gridx;
			jlNewItemBG = new V2CColorSelectButton(V2CListTable.cNewItemBG);
			jpSpecialList.add(jlNewItemBG, gbc);

			gbc.gridx = 0; ++gbc.gridy;
			jpSpecialList.add(new JLabel("非表示文字："), gbc);
			++gbc.gridx;
			csbHiddenItemFG = new V2CColorSelectButton(V2CListTable.cHiddenItemFG);
			jpSpecialList.add(csbHiddenItemFG, gbc);

			gbc.gridx = gbc.gridy = 0;

		} { // ステータスバーの設定
			jpStaus = new JPanel(new GridBagLayout());
			jpStaus.setBorder(new TitledBorder("ステータスバー"));

			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			jpStaus.add(new JLabel("文字："), gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;

			++gbc.gridx;
			csbStatusBarFG = new V2CColorSelectButton(V2CStatusBarComponent.cForeground);
			jpStaus.add(csbStatusBarFG, gbc);

			// gridwidth REMAINDER lets the heading span the whole row; it is set back to 1 right
			// after, otherwise the following cells would span too.
			gbc.gridy = gbc.gridy + 1;
			gbc.gridx = 0; gbc.gridwidth = GridBagConstraints.REMAINDER;
			jpStaus.add(new JLabel("メモリ使用量"), gbc);

			gbc.gridwidth = 1;
			++gbc.gridy;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			jpStaus.add(new JLabel("  Used："), gbc);
			gbc.fill = GridBagConstraints.NONE;

			++gbc.gridx;
			csbMemoryUsed = new V2CColorSelectButton(V2CMemoryGauge.cUsedColor);
			jpStaus.add(csbMemoryUsed, gbc);

			gbc.gridx = 0; ++gbc.gridy;
			jpStaus.add(new JLabel("  Free："), gbc);

			++gbc.gridx;
			csbMemoryFree = new V2CColorSelectButton(V2CMemoryGauge.cFreeColor);
			jpStaus.add(csbMemoryFree, gbc);

			gbc.gridx = gbc.gridy = 0;

		} { // レス表示単独style
			// This panel has no border because it is later nested beside jpLinks inside the titled
			// jpMessage.
			jpHeader = new JPanel(new GridBagLayout());

			{ // レス番号
				// createStyleEntry advances gridy itself, so successive calls stack one row each.
				jlResNumber = createStyleEntry(
					"レス番号：","ThreadView.ResNumberFG", jpHeader, gbc);
			}
			{ // 名前
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				jpHeader.add(new JLabel("名前"), gbc);
				gbc.gridwidth = 1;

				gbc.gridy = gbc.gridy + 1;
				jlNoName = createStyleEntry(
					"  名無：", "ThreadView.NoNameFG", jpHeader, gbc);
				jlOtherName = createStyleEntry(
					"  その他：", "ThreadView.NameFG", jpHeader, gbc);
			}
			{ // メール
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				jpHeader.add(new JLabel("メール"), gbc);
				gbc.gridwidth = 1;

				gbc.gridy = gbc.gridy + 1;
				jlMailAge = createStyleEntry( // age
					"  age：", "ThreadView.MailAgeFG",jpHeader, gbc);
				jlMailSage = createStyleEntry( // sage
					"  sage：", "ThreadView.MailSageFG", jpHeader, gbc);
				jlMail = createStyleEntry( // others
					"  その他：", "ThreadView.MailFG", jpHeader, gbc);
			}

			jlTime = createStyleEntry("時刻：", "ThreadView.TimeFG", jpHeader, gbc);
			jlID = createStyleEntry("ID：", "ThreadView.IDFG", jpHeader, gbc);

			{ // NG reason
				// The box starts checked only if ThreadView.NGReasonFG is stored; its state is
				// handed to configureDefaultColors. The button sits beside it and is registered in
				// the map like the other style entries.
				jcbNGReason = new JCheckBox("非表示の理由：",
					V2CMain.getUserProperty().getColor("ThreadView.NGReasonFG", null) != null);
				jcbNGReason.setFocusable(false);
				jpHeader.add(jcbNGReason, gbc);
				++gbc.gridx;

				V2CColorSelectButton jl =
					jlNGReason = new V2CColorSelectButton();
				hmConfigurableColors.put("ThreadView.NGReasonFG", jl);
				jpHeader.add(jl, gbc);

				gbc.gridx = 0; ++gbc.gridy;
			}

		} { // レス表示　リンクstyle
			// gridy is not reset here, so rows start where jpHeader stopped; GridBagLayout gives
			// rows with no components zero height, so the layout is unaffected.
			jpLinks = new JPanel(new GridBagLayout());

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			jpLinks.add(new JLabel("リンク"), gbc);
			gbc.gridwidth = 1;

			gbc.gridy = gbc.gridy + 1;
			jlLink = createStyleEntry(
				"  通常：", "ThreadView.LinkFG", jpLinks, gbc);
			jlLinkImage = createStyleEntry(
				"  画像：","ThreadView.LinkImageFG", jpLinks, gbc);
			jlLinkMovie = createStyleEntry(
				"  動画：", "ThreadView.LinkMovieFG", jpLinks, gbc);
			jlLinkChecking = createStyleEntry(
				"  ダウンロード中：","ThreadView.LinkCheckingFG",jpLinks,gbc);
			jlLinkSameBBS = createStyleEntry(
				"  同一掲示板：", "ThreadView.LinkSameBBSFG", jpLinks, gbc);
			jlLinkDisabled = createStyleEntry(
				"  無効：", "ThreadView.LinkDisabledFG", jpLinks, gbc);
			jlLinkChecked = createStyleEntry(
				"  他チェック済：", "ThreadView.LinkCheckedFG", jpLinks, gbc);

			{ // bookmark bg
				// The last createStyleEntry left gridx at 0 on a fresh row, so this row follows
				// the link entries directly.
				jpLinks.add(new JLabel("しおり："), gbc);
				++gbc.gridx;
				jlBookMarkBG = new V2CColorSelectButton(V2CThreadPanel.cBookMarkBG);
				jpLinks.add(jlBookMarkBG, gbc);

				gbc.gridx = 0; ++gbc.gridy;
			} { // newmark bg
				jpLinks.add(new JLabel("新着表示："), gbc);
				++gbc.gridx;
				jlNewMarkBG = new V2CColorSelectButton(V2CThreadPanel.cNewMarkBG);
				jpLinks.add(jlNewMarkBG, gbc);

				gbc.gridx = 0; ++gbc.gridy;
			} { // write preview mark bg
				jpLinks.add(new JLabel("書込プレビュー："), gbc);
				++gbc.gridx;
				jlWritePreviewMarkBG = new V2CColorSelectButton(V2CThreadPanel.cWritePreviewMarkBG);
				jpLinks.add(jlWritePreviewMarkBG, gbc);

				gbc.gridx = 0; ++gbc.gridy;
			}
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			jpLinks.add(new JLabel("ポップアップ"), gbc);
			gbc.gridwidth = 1;

			{ // popup bg
				gbc.gridy = gbc.gridy + 1;
				jpLinks.add(new JLabel("  通常背景："), gbc);
				++gbc.gridx;
				jlPopupBG = new V2CColorSelectButton(V2CThreadPopup.cPopupBG);
				jpLinks.add(jlPopupBG, gbc);

				gbc.gridx = 0; ++gbc.gridy;
			} {
				jpLinks.add(new JLabel("  他スレ背景："), gbc);
				++gbc.gridx;
				jlPopupAltBG = new V2CColorSelectButton(V2CThreadPopup.cPopupAltBG);
				jpLinks.add(jlPopupAltBG, gbc);
			}

			jpMessage = new JPanel(new GridBagLayout());
			jpMessage.setBorder(new TitledBorder("レス表示"));

			// NORTH anchoring top-aligns the two nested columns, and it stays in effect for the
			// graph section below.
			gbc.gridx = gbc.gridy = 0; gbc.anchor = GridBagConstraints.NORTH;
			jpMessage.add(jpHeader, gbc);
			++gbc.gridx;
			{
				// The insets are saved and restored so the 10-pixel left gap applies only to
				// jpLinks.
				Insets ib = gbc.insets;
				gbc.insets = new Insets(0,10,0,0);
				jpMessage.add(jpLinks, gbc);
				gbc.insets = ib;
			}

			gbc.gridx = gbc.gridy = 0;

		}{ // graph
			jpGraph = new JPanel(new GridBagLayout());
			jpGraph.setBorder(new TitledBorder("グラフ"));

			// createColorSelectButton sets gridx itself and advances gridy, so the rows stack from
			// 0 after the reset above.
			csbLine = createColorSelectButton(
				"折線：", V2CThreadGraph.cLine, jpGraph, gbc);
			csbSpeed = createColorSelectButton(
				"速度：", V2CThreadGraph.cSpeed, jpGraph, gbc);
			csbBGOut = createColorSelectButton(
				"背景（外側）：", V2CThreadGraph.cBGOut, jpGraph, gbc);
			csbBGIn = createColorSelectButton(
				"背景（内側）：", V2CThreadGraph.cBGIn, jpGraph, gbc);
			csbFrame = createColorSelectButton(
				"枠・ラベル文字：", V2CThreadGraph.cFrame, jpGraph, gbc);
			csbGrid = createColorSelectButton(
				"グリッド：", V2CThreadGraph.cGrid, jpGraph, gbc);
			csbCursor = createColorSelectButton(
				"カーソル：", V2CThreadGraph.cCursor, jpGraph, gbc);
			csbCursorLetter = createColorSelectButton(
				"カーソル文字：", V2CThreadGraph.cCursorLetter, jpGraph, gbc);
			csbReference = createColorSelectButton(
				"被参照マーク：", V2CThreadGraph.cReference, jpGraph, gbc);
			csbNewMark = createColorSelectButton(
				"新着境界：", V2CThreadGraph.cNewMark, jpGraph, gbc);


		}{ // Adding
			// Separate constraints are used for the outer grid: column 0 stacks three panels,
			// jpMessage spans 4 rows in column 1, and jpGraph in column 2 inherits gridheight 4.
			GridBagConstraints ogbc = new GridBagConstraints();
			ogbc.gridx = ogbc.gridy = 0;
			ogbc.anchor = GridBagConstraints.NORTH;
			ogbc.fill = GridBagConstraints.HORIZONTAL;
			add(jpCommon, ogbc);
			ogbc.gridy = ogbc.gridy + 1; add(jpSpecialList, ogbc);
			ogbc.gridy = ogbc.gridy + 1; add(jpStaus, ogbc);
			ogbc.gridy = 0; ogbc.gridx = ogbc.gridx + 1;
				ogbc.gridheight = 4; add(jpMessage, ogbc);
			ogbc.gridy = 0; ogbc.gridx = ogbc.gridx + 1;
				add(jpGraph, ogbc);
		}

		// This runs last so that every style button already exists in hmConfigurableColors when
		// the panel is handed to V2CThreadStyle.
		V2CThreadStyle.setInitialColorConfiguration(this);
	}

	/**
	 * Puts a stretching label in column 0 and a button holding defaultColor in column 1, then
	 * moves to the next row. It leaves gridx at 1, which the next call resets.
	 */
	private static V2CColorSelectButton createColorSelectButton(
			String label,
			Color defaultColor,
			JPanel container,
			GridBagConstraints gbc) {
		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		container.add(new JLabel(label), gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		gbc.gridx = 1;
		V2CColorSelectButton csb =
			new V2CColorSelectButton(defaultColor);
		container.add(csb, gbc);
		gbc.gridy = gbc.gridy + 1;

		return csb;
	}

	/**
	 * Places the label at the current column and an initially uncolored button next to it, then
	 * returns to column 0 on the next row. The button is registered under styleName; reusing a key
	 * would replace the earlier button in the map.
	 */
	private V2CColorSelectButton createStyleEntry(
			String text, String styleName,
			JPanel container, GridBagConstraints gbc) {
		container.add(new JLabel(text), gbc);
		++gbc.gridx;

		V2CColorSelectButton jl =
			new V2CColorSelectButton();
		hmConfigurableColors.put(styleName, jl);
		container.add(jl, gbc);

		gbc.gridx = 0; ++gbc.gridy;
		return jl;
	}

	/**
	 * Blocks until the dialog closes. Cancel or closing the window returns without applying
	 * anything.
	 */
	void showDialog() {
		if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, this, "色の設定",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
			!= JOptionPane.OK_OPTION)
			return;

		{
			// Both setters are evaluated before the test, so neither is skipped by
			// short-circuiting. Thread panels and the tree refresh only if at least one of them
			// returns true.
			boolean
				bFColor = V2CThreadStyle.setDefaultForeground
					(jlForeground.getColor()),
				bBGColor = V2CThreadStyle.setDefaultBackground
					(jlBackground.getColor());

			if (bFColor || bBGColor) {
				V2CThreadPanel.styleChanged();
				V2CThreadPanel.defaultColorChanged();
				V2CTree.updateDefaultColor();
			}

		}

		// The odd-row color is null when its checkbox is unchecked.
		V2CListTable.updateColors(
			jcbListOddBG.isSelected() ? jlListOddBG.getColor() : null,
			jlListEvenBG.getColor(),
			jlNewItemBG.getColor(),
			csbHiddenItemFG.getColor());

		V2CStatusBarComponent.updateColor(csbStatusBarFG.getColor());
		V2CMemoryGauge.updateColors(
			csbMemoryUsed.getColor(), csbMemoryFree.getColor());

		V2CThreadPopup.updatePopupBGs(
			jlPopupBG.getColor(), jlPopupAltBG.getColor());
		V2CAbstractThreadPanel.updateMarkBG(
			jlBookMarkBG.getColor(), jlNewMarkBG.getColor(),
			jlWritePreviewMarkBG.getColor());

		// The graph colors are written straight into static fields, and saveColor must come after
		// these assignments to store the new values.
		V2CThreadGraph.cLine = csbLine.getColor();
		V2CThreadGraph.cSpeed = csbSpeed.getColor();
		V2CThreadGraph.cBGOut = csbBGOut.getColor();
		V2CThreadGraph.cBGIn = csbBGIn.getColor();
		V2CThreadGraph.cFrame = csbFrame.getColor();
		V2CThreadGraph.cGrid = csbGrid.getColor();
		V2CThreadGraph.cCursor = csbCursor.getColor();
		V2CThreadGraph.cCursorLetter = csbCursorLetter.getColor();
		V2CThreadGraph.cReference = csbReference.getColor();
		V2CThreadGraph.cNewMark = csbNewMark.getColor();

		V2CThreadGraph.saveColor();
		V2CMain.v2cMain.repaint();

		{
			// Style colors are applied last, through the buttons registered in
			// hmConfigurableColors.
			V2CThreadStyle.configureDefaultColors(this, jcbNGReason.isSelected());
		}
	}

	/**
	 * Unknown keys are ignored.
	 */
	void setStyleColor(String key, Color c) {
		V2CColorSelectButton csb = (V2CColorSelectButton)
			hmConfigurableColors.get(key);
		if (csb != null)
			csb.setColor(c);
	}

	/**
	 * Returns null for an unknown key.
	 */
	Color getStyleColor(String key) {
		V2CColorSelectButton csb = (V2CColorSelectButton)
			hmConfigurableColors.get(key);
		if (csb == null) return null;
		return csb.getColor();
	}

}
