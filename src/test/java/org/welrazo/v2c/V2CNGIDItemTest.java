/*
 * Loads NG ID items from their saved lines, checks each parsed field, and checks that saving
 * writes the same line back.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import org.junit.Test;

public class V2CNGIDItemTest
{
	@org.junit.BeforeClass
	public static void startApp() throws Exception { V2CTestApp.start(); }

	private static String save(V2CNGIDItem item){
		StringBuffer sb = new StringBuffer();
		item.getSaveString(sb);
		return sb.toString();
	}

	@Test
	public void transparencyWeightDepthAndLabelSurviveSaveAndLoad(){
		// Flags come before the first ':': A is active, T is transparent, W-3 is weight -3 and D2
		// is depth 2. Then come the date, the ID and, after a tab, the label.
		V2CNGIDItem item = new V2CNGIDItem(null, "ATW-3D2:14000:AbCdEfGh\tmy label");
		assertTrue(item.isActive());
		assertTrue(item.isTransparent());
		assertEquals(-3, item.getWeight());
		assertEquals(2, item.getMaxRecDepth());
		assertEquals("my label", item.getLabel());
		assertEquals(14000, item.getDate());
		assertEquals("AbCdEfGh", item.getNGID());
		assertEquals("ATW-3D2:14000:AbCdEfGh\tmy label", save(item));
	}

	@Test
	public void oldFormLoadsWithNoDepthAndIsSavedUnchanged(){
		V2CNGIDItem item = new V2CNGIDItem(null, "A:14000:xyz");
		assertFalse(item.isTransparent());
		assertEquals(0, item.getWeight());
		// Without a D flag the depth reads as -1, the weight as 0, and there is no label.
		assertEquals(-1, item.getMaxRecDepth());
		assertNull(item.getLabel());
		assertEquals("A:14000:xyz", save(item));
	}

	@Test
	public void inactiveItemWithDepthZeroKeepsTheZero(){
		// Depth 0 is a real setting (no chaining) and must not turn into "not set".
		V2CNGIDItem item = new V2CNGIDItem(null, "D0:15000:abc");
		// There is no A flag, so the item is inactive.
		assertFalse(item.isActive());
		assertEquals(0, item.getMaxRecDepth());
		assertEquals("D0:15000:abc", save(item));
	}
}
