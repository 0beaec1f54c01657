/*
 * Holds a favorite folder's name and optional tab color, and converts them to and from saved text.
 * getSaveString writes ",C,name" when there is no color, or ",P," plus a packed value holding name
 * N and color C. restore reads the flag at index nPart and the value from nPart+2, treating any
 * flag other than P as a plain name.
 */
package org.welrazo.v2c;

import java.awt.Color;

public final class V2CFavoriteFolder
{
	String sName;
	Color vTabColor;

	static V2CFavoriteFolder restore( String sFolder, int nPart )
	{
		// Returns null when the text is too short or the packed form has no name. For example,
		// ",C,News" with nPart 1 reads 'C' and restores the name News with no color.
		if ( sFolder == null || sFolder.length() < ( nPart + 2 ) )
			return null;
		String sValue = sFolder.substring( nPart + 2 );
		
		Color color = null;
		String sName;
		char cParse = sFolder.charAt( nPart );
		if ( cParse == 'P' )
		{
			V2CPackedPropValue vPPV = new V2CPackedPropValue( sValue, 'N' );
			sName = vPPV.getString( 'N' );
			color = vPPV.getColor( 'C' );
		}
		else
			sName = sValue;
		if ( sName == null )
			return null;
		return new V2CFavoriteFolder( sName, color );
	}

	public V2CFavoriteFolder( String sName )
	{
		this( sName, null );
	}

	private V2CFavoriteFolder( String sName, Color vTabColor )
	{
		this.sName = sName;
		this.vTabColor = vTabColor;
	}

	/**
	 * Saves the color passed in, not the vTabColor field.
	 */
	String getSaveString( Color vTabColor )
	{
		if ( vTabColor != null )
		{
			V2CPackedPropValue vPPV = new V2CPackedPropValue( 'N' );
			{
				vPPV.setColor( 'C', vTabColor );
				vPPV.setString( 'N', sName );
			}
			return new StringBuffer().append( "," )
				.append( "P" ).append( "," )
				.append( vPPV.getSaveString() )
				.toString();
		}
		return new StringBuffer().append( "," )
			.append( "C" ).append( "," )
			.append( sName )
			.toString();
	}

	void setName( String sName )
	{
		this.sName = V2CMiscUtil2.deleteCarriageReturn( sName );
	}

	String getName()
	{
		return sName;
	}

	public String toString()
	{
		return sName;
	}
}
