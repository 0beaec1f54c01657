/*
 * Parses dat lines into posts and checks their fields, body text, anchors, NG-word matching and
 * res-number lists.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import org.junit.Test;

public class V2CResItemTest
{
	@org.junit.BeforeClass
	public static void startApp() throws Exception { V2CTestApp.start(); }

	/**
	 * Fields are split at "<>": name, mail, date with ID, body, and thread title.
	 */
	private static final String DAT_LINE =
		"名無しさん </b>◆Abc.trip <b><>sage<>2010/01/23(土) 12:34:56.78 ID:AbCdEfGh0<>"
		+ " 本文1行目 <br> &gt;&gt;1 http://example.com/a <br> 3行目 <>スレタイ";

	private static V2CResItem parse(int iRes, String line){
		V2CResItem item = V2CResItem.createFromDatLine(iRes, line, false, null);
		item.doParse(null, null);
		return item;
	}

	@Test
	public void datLineGivesNumberNameMailDateIDAndBody(){
		V2CResItem item = parse(1, DAT_LINE);
		assertEquals(1, item.getResIndex());
		// Index 1 is drawn as number 2. The tags around the trip are dropped from the name. Each
		// "<br>" becomes a line break, with the spaces around it trimmed.
		assertEquals("2", item.getResNumToDraw());
		assertEquals("名無しさん ◆Abc.trip ", item.getNameString());
		assertEquals("sage", item.getMail());
		assertEquals(2, item.getAgeSage());
		// 2010-01-23 12:34:56.78 JST = 03:34:56.78 UTC
		assertEquals(1264217696780L, item.getTime());
		assertTrue(item.hasSubSecond());
		assertEquals("2010/01/23(土) 12:34:56.78", item.getTimeString());
		assertEquals("AbCdEfGh0", item.getID());
		// The ID's last character, '0', is read as the posting device and is left out of the ID
		// used for duplicate checks.
		assertEquals('0', item.getPostDevice());
		assertEquals("AbCdEfGh", item.getIDForDupCheck2());
		assertEquals("本文1行目\n>>1 http://example.com/a\n3行目", item.toString());
		// the anchor refers to res 0
		int[] refs = item.getAllResRef((V2CThreadRes)null);
		assertArrayEquals(new int[] {0}, refs);
		V2CTextSegment first = item.getMessages()[0];
		assertEquals("本文1行目", first.toString());
		assertTrue(first.newLineNext());
	}

	@Test
	public void brokenLineBecomesBody(){
		// A line with no "<>" keeps its whole text as body, with time 0 and no ID.
		V2CResItem item = parse(0, "壊れた行");
		assertEquals("壊れた行", item.toString());
		assertEquals(0, item.getTime());
		assertNull(item.getID());
	}

	/**
	 * Overrides the item array so a set can be built from the given items without settings.
	 */
	private static V2CNGWordSet setOf(final V2CNGWordItem... items){
		return new V2CNGWordSet((V2CProperty)null, 4) {
			V2CNGWordItem[] getNGWordItemArray(){ return items; }
		};
	}

	@Test
	public void ngWordHidesAndHigherWeightShows(){
		V2CResItem item = parse(1, DAT_LINE);
		V2CNGWordItem ng = new V2CNGWordItem(null, "3行目");
		item.findNGWords(setOf(ng), item);
		assertFalse(item.isNotNG());
		assertSame(ng, item.getNGItem());

		// an item of higher weight (positive = show) wins over a later hiding one
		V2CNGWordItem show = new V2CNGWordItem(null, "本文");
		show.iWeight = 1;
		// Clears the earlier NG result before the set is searched again.
		item.resetDisplayState();
		item.findNGWords(setOf(show, ng), item);
		assertTrue(item.isNotNG());
		assertSame(show, item.getNGItem());

		// This post has no ID and no "3行目" in its body, so the same NG item leaves it shown.
		V2CResItem other = parse(2, "名無し<><>2010/01/23(土) 12:00<>関係ない話<>");
		other.findNGWords(setOf(ng), other);
		assertTrue(other.isNotNG());
	}

	@Test
	public void resNumbersInStrings(){
		// Numbers are 1-based in the text and 0-based in the result, so "1-3,5" gives 0, 1, 2, 4.
		assertArrayEquals(new int[] {0, 1, 2, 4}, V2CResItem.getNumberInString("1-3,5", 1000, 1000, false));
		// With 1 as the second argument, only index 0 comes back.
		assertArrayEquals(new int[] {0}, V2CResItem.getNumberInString("1-3", 1, 1000, false));
		assertNull(V2CResItem.getNumberInString(">>3 abc", 1000, 1000, true));
		assertArrayEquals(new int[] {2}, V2CResItem.getNumberInString(">>3 abc", 1000, 1000, false));
	}
}
