/*
 * Builds the Twitter display settings panel: time format and UTC offset, icon and font sizes,
 * user-state colours, and body line breaking. Controls start from statics in V2CTwitterBBS and
 * V2CAbstractThreadPanel. An unchecked option is read back as a sentinel: Integer.MIN_VALUE for
 * the offset, null for a colour, 0 for a font size. postConfig passes the time and colour values
 * to V2CTwitterBBS.setDisplayConf and the sizes to V2CThreadPanel.setTwitterDisplayConstants.
 * getRetainNewLine is read by V2CTwitterActionSP.postConfig.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

public class V2CTwitterDisplaySP {
	JPanel jPanel;
	JComboBox jcbDateFormat;
	JCheckBox jcbUTCOffset;
	JSpinner jsUTCOffsetHour, jsUTCOffsetMin, jsIconSize;
	JCheckBox jcbFontSize;
	JSpinner jsFontSize;
	JCheckBox jcbMsgFontSize;
	JSpinner jsMsgFontSize;
	JCheckBox[] jcblColors;
	V2CColorSelectButton[] csblColors;
	JCheckBox jcbRetainNewLine;

	public V2CTwitterDisplaySP() {
		JPanel jp = new JPanel(new GridBagLayout());
		jPanel = jp;

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

		final int nDefaultUTCOffset = V2CTwitterBBS.nDefaultUTCOffset;
		int nDefO = nDefaultUTCOffset;
		// Integer.MIN_VALUE marks "no offset set". In that case the check box starts unchecked and
		// the spinners show 540 minutes (9 h).
		final boolean bHasDefOffset = nDefO != Integer.MIN_VALUE;
		if(!bHasDefOffset) { nDefO = 9 * 60; }
		// Minutes are split into hours and minutes with truncating / and %, so both parts share a
		// sign. For example, 540 gives 9 h 0 m and -330 gives -5 h -30 m. Only the hour is clamped
		// to -13..13.
		final int nOffsetH = V2CMiscUtil.restrictRange(-13, nDefO / 60, 13);
		final int nOffsetM = nDefO % 60;

		Insets ins = gbc.insets;
		gbc.insets = new Insets(0, 6, 0, 0);

		JPanel jpTime = new JPanel(new GridBagLayout());
		jpTime.setBorder(new TitledBorder("時間"));{
			jpTime.add(new JLabel("表示形式："), gbc);{
				++gbc.gridx;{
					final String[] ds = new String[] {
						"yyyy/MM/dd(E) HH:mm:ss",
						"yy/MM/dd(E) HH:mm:ss",
						"yy/MM/dd(E) HH:mm",
						"yy/MM/dd HH:mm",
					};
					final JComboBox jc =
						V2CDateFormatEntry.createComboBox(ds,
														  V2CTwitterBBS.sDateFormat);
					jcbDateFormat = jc;
					// The combo box ends the row. gridwidth and gridx are then reset so the offset
					// row starts at column 0.
					gbc.gridwidth = GridBagConstraints.REMAINDER;
					jpTime.add(jc, gbc);
				}gbc.gridwidth = 1;
				gbc.gridx = 0;
			}++gbc.gridy;

			{
				// Check box, hour spinner and minute spinner share one row. Passing false keeps
				// the cursor on the row, and the minute spinner's true wraps to the next row.
				jcbUTCOffset =
					V2CSwingUtil.addCheckBox("UTCからのオフセット： ",
											 bHasDefOffset, jpTime,
											 gbc, false);

				jsUTCOffsetHour =
					createSpinner(nOffsetH, -13, 13, "時間", jpTime, gbc, false);

				jsUTCOffsetMin = createSpinner(nOffsetM, -59, 59, "分 ", jpTime, gbc, true);
			}

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(4, 4, 10, 4);
			gbc.anchor = GridBagConstraints.CENTER;

			jpTime.add(new JLabel("（UTCからのオフセットはV2C再起動後に有効）"), gbc);
		}

		GridBagConstraints gbcSize = V2CSwingUtil.createGridBagConstraints();
		gbcSize.insets = new Insets(0, 6, 0, 0);

		JPanel jpSize = new JPanel(new GridBagLayout());
		jpSize.setBorder(new TitledBorder("サイズ"));{
			jpSize.add(new JLabel("アイコンサイズ[12≦N≦48]："), gbcSize);{
				++gbcSize.gridx;{
					jsIconSize = createSpinner(V2CAbstractThreadPanel.nSNSAvatarSize,
						12, 48, "px", jpSize, gbcSize, true);
				}
			}

			{
				// Fallback shown in both font spinners when no override is stored.
				final int nDefFS = (int)V2CSSFont.getDefaultFont().getSize();{
					final int n = V2CAbstractThreadPanel.TWITTER_FONTSIZE;{
						jcbFontSize =
							V2CSwingUtil.addCheckBox("フォントサイズ： ", n > 0,
													 jpSize, gbcSize, false);

						// A stored size above 0 is an override and checks the box. Zero or less
						// leaves it unchecked and shows the default font size instead.
						jsFontSize = createSpinner(n > 0 ? n : nDefFS,
							5, 50, "px", jpSize, gbcSize, true);
					}
				}

				{
					final int n = V2CAbstractThreadPanel.TWITTER_MESSAGEFONTSIZE;{
						jcbMsgFontSize =
							V2CSwingUtil.addCheckBox("本文フォントサイズ： ",
													 n > 0, jpSize, gbcSize, false);

						jsMsgFontSize = createSpinner(n > 0 ? n : nDefFS,
							5, 50, "px", jpSize, gbcSize, true);
					}
				}
			}
		}

		GridBagConstraints gbcColor = V2CSwingUtil.createGridBagConstraints();
		gbcColor.insets = new Insets(0, 6, 0, 0);

		JPanel jpColor = new JPanel(new GridBagLayout());
		jpColor.setBorder(new TitledBorder("ユーザ状態色"));{
			gbcColor.anchor = GridBagConstraints.WEST;

			jcblColors = new JCheckBox[4];
			csblColors = new V2CColorSelectButton[4];

			Color[] cls = V2CTwitterBBS.clUserStateColor;{
				createColorSelector(0, "非公開：", cls[0],
									new Color(0xDE4942), jpColor, gbcColor);

				createColorSelector(1, "フォローしている： ", cls[1],
									new Color(0x55CCAA), jpColor, gbcColor);

				createColorSelector(2, "フォローされている： ", cls[2],
									new Color(0x55CCAA), jpColor, gbcColor);

				createColorSelector(3, "相互フォロー： ", cls[3],
									new Color(0x55CCAA), jpColor, gbcColor);
			}
		}

		GridBagConstraints gbcText = V2CSwingUtil.createGridBagConstraints();
		gbcText.insets = new Insets(0, 6, 0, 0);

		JPanel jpText = new JPanel(new GridBagLayout());
		jpText.setBorder(new TitledBorder("本文"));{
			gbcText.weightx = 1.0;

			jcbRetainNewLine =
				V2CSwingUtil.addCheckBox("改行コードで改行する",
										 V2CTwitterBBS.bRetainNewLine,
										 jpText, gbcText, true);
		}

		GridBagConstraints gbcMain = V2CSwingUtil.createGridBagConstraints();{
			gbcMain.weightx = 1.0;
			gbcMain.fill = GridBagConstraints.HORIZONTAL;
		}

		jp.add(jpTime, gbcMain);{
			++gbcMain.gridy;{
				jp.add(jpSize, gbcMain);
			}
		}

		++gbcMain.gridy;{
			jp.add(jpColor, gbcMain);
		}

		++gbcMain.gridy;{
			jp.add(jpText, gbcMain);
		}
	}

	/**
	 * Adds an integer spinner filled horizontally, then sText as a label in the next column. If
	 * bWeight is true, the label takes weightx 1 to absorb spare width, and the cursor wraps to
	 * column 0 of the next row. Otherwise the cursor moves one column right. The caller's gbc is
	 * mutated and left with fill NONE and weightx 0.
	 */
	private JSpinner createSpinner(int n, int nMin, int nMax, String sText,
								   JPanel jp, final GridBagConstraints gbc,
								   boolean bWeight) {
		final JSpinner js = V2CSwingUtil.createIntSpinner(n, nMin, nMax);{
			gbc.fill = GridBagConstraints.HORIZONTAL;
			jp.add(js, gbc);{
				gbc.fill = GridBagConstraints.NONE;
				++gbc.gridx;{
					if(bWeight) { gbc.weightx = 1.0; }
					jp.add(new JLabel(sText), gbc);
					gbc.weightx = 0.0;
					if(bWeight) { gbc.gridx = 0; ++gbc.gridy; }
					else { ++gbc.gridx; }
				}
			}
		}
		return js;
	}

	/**
	 * Fills slot i (0 to 3) of both colour arrays. The box is checked only when a colour is
	 * stored, and the button shows the stored colour or _default. The row is then ended.
	 */
	private void createColorSelector(int i, String sCheckBoxText, Color color,
									 Color _default,
									 JPanel jp, GridBagConstraints gbc) {
		final JCheckBox jcb =
			V2CSwingUtil.addCheckBox(sCheckBoxText, color != null,
									 jp, gbc, false);
		jcblColors[i] = jcb;
		final V2CColorSelectButton csl =
			new V2CColorSelectButton(color != null ? color : _default);
		csblColors[i] = csl;
		gbc.weightx = 1.0;
		jp.add(csl, gbc);
		gbc.weightx = 0.0;
		gbc.gridx = 0;
		++gbc.gridy;
	}

	JPanel getPanel() { return jPanel; }
	boolean getRetainNewLine() { return jcbRetainNewLine.isSelected(); }

	void postConfig() {
		final int nUTCOffset;{
			// Stored as total minutes with signed parts. For example, hour -5 and minute -30 give
			// -330, while hour 5 and minute -30 give 270. An unchecked box stores
			// Integer.MIN_VALUE, the same sentinel the constructor tests.
			nUTCOffset = jcbUTCOffset.isSelected() ?
				(V2CSwingUtil.getInt(jsUTCOffsetHour) * 60 +
				 V2CSwingUtil.getInt(jsUTCOffsetMin)) : Integer.MIN_VALUE;
		}
		final Color[] cls = new Color[4];
		for(int i = cls.length; i-- > 0;) {
			final JCheckBox jcb = jcblColors[i];
			// An unchecked state stores null, which the constructor reads back as "unchecked, show
			// default colour".
			cls[i] = jcb.isSelected() ? csblColors[i].getColor() : null;
		}
		V2CTwitterBBS.setDisplayConf(nUTCOffset,
									 cls,
									 ((V2CDateFormatEntry)jcbDateFormat.
									  getSelectedItem()).sDateFormat);

		// An unchecked box stores 0, so the constructor's n > 0 test shows it unchecked next time.
		final int nFontSize =
			jcbFontSize.isSelected() ? V2CSwingUtil.getInt(jsFontSize) : 0;
		final int nMsgFontSize =
			jcbMsgFontSize.isSelected() ? V2CSwingUtil.getInt(jsMsgFontSize) : 0;
		// The icon size has no check box and is always sent.
		V2CThreadPanel.
			setTwitterDisplayConstants(V2CSwingUtil.getInt(jsIconSize),
									   nFontSize, nMsgFontSize);
	}
}
// End of V2CTwitterDisplaySP.java
