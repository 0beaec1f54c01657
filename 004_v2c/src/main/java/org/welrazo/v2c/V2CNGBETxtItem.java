/*
 * Loads a list of positive integer IDs from the user config file NGBE.txt and turns each into a
 * filter item labelled "NGBE:" plus the ID. The map is built once at class load and rebuilt on
 * reload. checkNG looks an ID up in that map.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;

public class V2CNGBETxtItem implements V2CNGItem
{
	private static final String sFileName="NGBE.txt";
	private static HashMap vNGBEMap;
	private static int nCount;
	static
	{
		getMap(false);
	}
	/**
	 * Builds a complete new map before assigning it, so checkNG keeps seeing the old map until the
	 * swap. Lines that parse to zero or less are skipped, and a repeated ID simply replaces the
	 * earlier entry with an identical one.
	 */
	private static HashMap getMap(boolean bForce)
	{
		HashMap hm=vNGBEMap;
		if(bForce || hm==null)
		{
			hm=new HashMap();
			BufferedReader r=V2CLocalFileHandler.getUserConfigReader(sFileName, "MS932");
			if(r!=null)
			{
				try
				{
					for(String s; (s=r.readLine())!=null;)
					{
						int n=V2CMiscUtil.parseInt(s);
						if(n<=0){continue;}
						hm.put(new Integer(n), new V2CNGBETxtItem(n));
					}
				}
				catch(IOException ioe){System.out.println(ioe.getMessage());}
				finally{V2CLocalFileHandler.closeReader(r);}
			}
			vNGBEMap=hm;
			nCount=hm.size();
		}
		return hm;
	}
	static void reload(){getMap(true);}
	static V2CNGBETxtItem checkNG(Integer e)
	{
		// Returns null without a lookup when the last load found no IDs, including when the file
		// is absent.
		if(nCount<=0){return null;}
		return (V2CNGBETxtItem)vNGBEMap.get(e);
	}

	final String sLabel;
	private V2CNGBETxtItem(int id)
	{
		sLabel=new StringBuffer().append("NGBE:").append(id).toString();
	}
	public String getReasonString(){return sLabel;}
	public int getWeight(){return 0;}
	public int getMaxRecDepth(){return -1;}
	public boolean isTransparent(){return false;}
}
