/*
 * Builds a small Swing panel where the user picks a tab image from the tab-image directory, a left
 * or right position, and a pixel offset from that side. The constructor fills the controls from an
 * optional V2CTabImageHolder. A null holder also gives an untitled border with narrower insets.
 * setParameter later reloads the same controls from another holder or resets them. The getters
 * read the current choices back, with the "（なし）" entry reported as null.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

public class V2CTabImageSP
{
	JPanel		jPanel;
	JComboBox	jcbTabImage;
	JComboBox	jcbTabImageHPosition;
	JSpinner	jsTabImageHOffset;

	/**
	 * Whether the first entry returned by listTabImgDir is kept; isImageAvailable depends on it to
	 * know how many entries are not real images.
	 */
	final boolean	bPrependNashi;

	private static final int	MAX_HOFFSET = 9999;

	public V2CTabImageSP(V2CTabImageHolder vTabImageHolder, boolean bPrependNashi) {
		this.bPrependNashi = bPrependNashi;
		{
			JPanel 			jPanel = new JPanel(new GridBagLayout());
				this.jPanel = jPanel;
			GridBagConstraints	vGridBagConstraints = V2CSwingUtil.createGridBagConstraints();
				// A null holder marks embedded use: no border title and 2-pixel instead of
				// 10-pixel side insets.
				boolean	bNoTitle = (vTabImageHolder == null);
				int	iLeftRight = bNoTitle ? 2 : 10;

			jPanel.setBorder(new TitledBorder(bNoTitle ? null : "タブ画像（新着レス）"));

			vGridBagConstraints.insets = new Insets(2, iLeftRight, 2, iLeftRight);

			// 画像
			jPanel.add(new JLabel("画像："), vGridBagConstraints);
			vGridBagConstraints.gridx++;
			{
				JComboBox	jcbTabImage = V2CSwingUtil.createComboBox(V2CLocalFileHandler.listTabImgDir());

					jcbTabImage.setFocusable(false);

				// Removing index 0 before the selection is applied means the initial selected
				// index can still be 0, now pointing at the first remaining entry.
				if (! bPrependNashi) jcbTabImage.removeItemAt(0);

				this.jcbTabImage = jcbTabImage;

				if (vTabImageHolder != null) {
					String	sTabImgName = vTabImageHolder.getTabImageName();

					// Only a non-empty saved name changes the selection; otherwise the combo keeps
					// its default first entry.
					if ((sTabImgName != null) && (sTabImgName.length() > 0)) jcbTabImage.setSelectedItem(sTabImgName);
				}

				// REMAINDER lets the image combo span the rest of the row, which is wider than the
				// single-cell controls below; gridwidth is reset right after so later cells take
				// one column again.
				vGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
				jPanel.add(jcbTabImage, vGridBagConstraints);

				vGridBagConstraints.gridwidth = 1;
			}
			vGridBagConstraints.gridx = 0;
			vGridBagConstraints.gridy ++;

			// 表示位置
			jPanel.add(new JLabel("表示位置："), vGridBagConstraints);
			vGridBagConstraints.gridx ++;
			{
				JComboBox	jcbTabImageHPosition = V2CSwingUtil.createComboBox(new String[] { "左", "右" });

				this.jcbTabImageHPosition = jcbTabImageHPosition;

				jcbTabImageHPosition.setSelectedIndex((vTabImageHolder == null) ? 0 : (vTabImageHolder.getTabImageRight() ? 1 : 0));

				vGridBagConstraints.insets = new Insets(2, iLeftRight, 2, 2);
				jPanel.add(jcbTabImageHPosition, vGridBagConstraints);
			}
			vGridBagConstraints.gridx ++;
			vGridBagConstraints.insets = new Insets(2, 2, 2, 2);
			jPanel.add(new JLabel("から"), vGridBagConstraints);
			vGridBagConstraints.gridx ++;
			{
				// The saved offset is first passed through restrictRange with 0 and MAX_HOFFSET,
				// the same bounds given to the spinner.
				int	iVal = (vTabImageHolder == null) ? 0 : V2CMiscUtil.restrictRange(0, vTabImageHolder.getTabImageHOffset(), MAX_HOFFSET);

				jPanel.add(jsTabImageHOffset = V2CSwingUtil.createIntSpinner(iVal, 0, MAX_HOFFSET),  vGridBagConstraints);
			}
			vGridBagConstraints.gridx ++;
			// Only the trailing "px" label gets weightx, so extra width goes to that last column
			// and the controls stay packed to the left.
			vGridBagConstraints.weightx = 1.0;
			jPanel.add(new JLabel("px"),  vGridBagConstraints);
			vGridBagConstraints.gridx ++;
		}
	}

	/**
	 * Unlike the constructor, an empty or missing name here explicitly selects index 0, so a value
	 * from an earlier holder is not left selected.
	 */
	void setParameter(V2CTabImageHolder vTabImageHolder)
	{
		if (vTabImageHolder == null) {
			jcbTabImage.setSelectedIndex(0);
			jcbTabImageHPosition.setSelectedIndex(0);
			jsTabImageHOffset.setValue(new Integer(0));
		} else {
			String	sTabImageName = vTabImageHolder.getTabImageName();

			if ((sTabImageName != null) && (sTabImageName.length() > 0)) {
				jcbTabImage.setSelectedItem(sTabImageName);
			} else {
				jcbTabImage.setSelectedIndex(0);
			}
			jcbTabImageHPosition.setSelectedIndex(vTabImageHolder.getTabImageRight() ? 1 : 0);
			jsTabImageHOffset.setValue(new Integer(V2CMiscUtil.restrictRange(0, vTabImageHolder.getTabImageHOffset(), MAX_HOFFSET)));
		}
	}

	JPanel getPanel()
	{
		return jPanel;
	}

	boolean isImageAvailable()
	{
		// With the first entry kept, at least 2 items are needed (e.g. 1 item means only that
		// entry); without it, any item counts.
		return jcbTabImage.getItemCount() > (bPrependNashi ? 1 : 0);
	}

	String getTabImageName()
	{
		String	sName = (String)jcbTabImage.getSelectedItem();

		// Maps the "（なし）" entry, or no selection, to null, so callers never see that label as an
		// image name.
		return (sName == null) || sName.equals("（なし）") ? null : sName;
	}

	boolean getTabImageRight()
	{
		// Index 1 is the second of the two position entries built in the constructor ("右").
		return jcbTabImageHPosition.getSelectedIndex() == 1;
	}

	int getTabImageHOffset()
	{
		return V2CSwingUtil.getInt(jsTabImageHOffset);
	}
}
/* end of class V2CTabImageSP */
