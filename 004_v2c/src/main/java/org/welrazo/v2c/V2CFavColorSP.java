/*
 * Builds a dialog for choosing a favorite's tab color: a label with the favorite's name, a
 * checkbox ticked when the favorite already has a color, and a color button starting from that
 * color or orange. showDialog returns true on OK; getFavColor then gives the chosen color, or null
 * when the box is unticked.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CFavColorSP extends JPanel
{
	JCheckBox jcbFavColor;
	V2CColorSelectButton csbFavColor;

	public V2CFavColorSP( V2CFavoritePanel vfp )
	{
		super( new GridBagLayout() );

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets( 4, 4, 4, 4 );

		Color cBackground = vfp.cTabColor;

		add( new JLabel(
			new StringBuffer().append( "お気に入り「" )
				.append( vfp.getFavoriteName() )
				.append( "」の色：" )
				.toString()
		), gbc );

		gbc.gridx++;

		JCheckBox c1 = new JCheckBox( "", cBackground != null );
		add( jcbFavColor = c1, gbc );

		c1.setFocusable( false );

		gbc.gridx++;
		add(
			csbFavColor =
				new V2CColorSelectButton(
					cBackground != null ? cBackground : Color.ORANGE
				),
			gbc
		);
	}
	
	boolean showDialog()
	{
		return JOptionPane.showOptionDialog(
			V2CMain.v2cMain, this,
			"お気に入りの色設定",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
			null, null, null
		) == JOptionPane.OK_OPTION;
	}

	Color getFavColor()
	{
		return jcbFavColor.isSelected() ?
			csbFavColor.getColor() : null;
	}
}
