/*
 * Checks how V2CStyleSheet reads style text and resolves it. addRules parses rule text, and
 * getDeclarations merges the declarations of every rule that matches a tag and a class list into
 * one map keyed by property. The static split and expandSides turn value lists into arrays, and
 * getValue turns lengths into pixels. Each test builds its own sheet, so no state passes from one
 * test to the next.
 */
package org.welrazo.v2c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

// The rules of a style file's STYLE part, as the thread view's boxes are built from them.
public class V2CStyleSheetTest {

	@Test
	public void declarationsOfAnElementCascadeInRuleOrder() {
		V2CStyleSheet ss = new V2CStyleSheet(null);
		// One parse covers a comment, a compound selector (DIV.a.b) and a selector list (.c, RES).
		ss.addRules("/* note { color: green } */ .a { color: red; margin: 1px }\n"
			+ "DIV.a.b { color: blue }\n.c, RES { padding: 2px 3px; }");
		HashMap hm = ss.getDeclarations("DIV", new String[] { "a", "b" });
		// Color comes from the later DIV.a.b rule, while margin, set only by .a, still comes
		// through, so the merge is per property and not per rule.
		assertEquals("blue", hm.get("color"));
		assertEquals("1px", hm.get("margin"));
		// DIV.a.b needs the tag and both classes.
		assertEquals("red", ss.getDeclarations("SPAN", new String[] { "a", "b" }).get("color"));
		// Class b alone matches neither .a nor DIV.a.b, so the map has no color entry at all
		// rather than a default.
		assertNull(ss.getDeclarations("DIV", new String[] { "b" }).get("color"));
		// RES matches through the second selector of the list, with no classes given, and the
		// two-value padding stays one string.
		assertEquals("2px 3px", ss.getDeclarations("RES", new String[0]).get("padding"));
	}

	@Test
	public void shorthandDropsEarlierLonghands() {
		V2CStyleSheet ss = new V2CStyleSheet(null);
		// The later padding shorthand removes padding-left from the earlier rule, while
		// margin-top, a property of another family, survives.
		ss.addRules(".msg { padding-left: 2em; margin-top: 3px } .msg { padding: 1px 10px }");
		HashMap hm = ss.getDeclarations("DIV", new String[] { "msg" });
		assertNull(hm.get("padding-left"));
		assertEquals("1px 10px", hm.get("padding"));
		assertEquals("3px", hm.get("margin-top"));
	}

	@Test
	public void sidesGoFromCssOrderToBoxOrder() {
		// top right bottom left -> top left bottom right
		assertArrayEquals(new String[] { "1px", "4px", "3px", "2px" },
			V2CStyleSheet.expandSides(V2CStyleSheet.split("1px 2px 3px 4px", false)));
		// With two values the pairs repeat: 1px 2px gives top 1px, left 2px, bottom 1px and right
		// 2px.
		assertArrayEquals(new String[] { "1px", "2px", "1px", "2px" },
			V2CStyleSheet.expandSides(V2CStyleSheet.split("1px 2px", false)));
	}

	@Test
	public void listsSplitOutsideParentheses() {
		// With true, commas split items, but commas inside quotes or parentheses stay in their
		// item; the space after the separating comma is dropped.
		assertArrayEquals(new String[] { "url(\"a, b.png\")", "rgb(1, 2, 3)" },
			V2CStyleSheet.split("url(\"a, b.png\"), rgb(1, 2, 3)", true));
	}

	@Test
	public void lengthsAreJava2DPixels() {
		V2CStyleSheet ss = new V2CStyleSheet(null);
		// A pixel here is 1/72 inch: 1in gives 72, 12pt stays 12, and 2pc at 12pt each gives 24.
		assertEquals(72f, ss.getValue(new V2CSSDistance(1, V2CSSDistance.UNIT_IN)), 0f);
		assertEquals(12f, ss.getValue(new V2CSSDistance(12, V2CSSDistance.UNIT_PT)), 0f);
		assertEquals(24f, ss.getValue(new V2CSSDistance(2, V2CSSDistance.UNIT_PC)), 0f);
	}
}
