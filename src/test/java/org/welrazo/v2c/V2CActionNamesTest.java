package org.welrazo.v2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

// Every action name that the jar's menus, toolbars, action labels and default key/gesture files
// ask for, and every name V2CAction registers, gives an action through the program's action map.
public class V2CActionNamesTest
{
	@BeforeClass public static void startApp() throws Exception { V2CTestApp.start(); }

	static void check(BufferedReader br, String sPrefix, int iField, List<String> lMissing) throws Exception
	{
		for (String s; (s = br.readLine()) != null; ) {
			if (s.length() == 0 || s.charAt(0) == '#' || !s.startsWith(sPrefix)) continue;
			String[] sa = V2CMiscUtil.split(s);
			if (sa.length <= iField || sa[0].equals("Map")) continue;
			if (V2CAction.getAction(sa[iField]) == null) lMissing.add(sa[iField]);
		}
		br.close();
	}

	@Test public void resourceNamesAreRegistered() throws Exception
	{
		List<String> l = new ArrayList<>();
		check(V2CLocalFileHandler.getConfigReader("menu.txt"), "MenuItem,", 1, l);
		check(V2CLocalFileHandler.getConfigReader("action.txt"), "", 0, l);
		for (String f : new String[] {"toolbar.txt", "toolbar2.txt", "tbcmps.txt"})
			check(V2CLocalFileHandler.getConfigReader(f), "Button,", 1, l);
		for (String f : new String[] {"gesture.txt", "inputmap.txt"})
			check(V2CLocalFileHandler.getJarFileReader("org/welrazo/v2c/deffile/" + f, "UTF-8"), "", 1, l);
		assertEquals(new ArrayList<String>(), l);
	}

	@Test public void everyRegisteredNameCreatesItsAction()
	{
		List<String> l = new ArrayList<>();
		for (Object o : V2CActionMap.hmActionsToLoad.keySet().toArray())
			if (V2CActionMap.getAction(o) == null) l.add((String)o);
		assertEquals(new ArrayList<String>(), l);
	}

	// A new data folder gets inputmap.txt from the jar, so every key map exists for the key
	// bindings and their settings page.
	@Test public void keyMapsAreSetOnANewDataFolder()
	{
		for (V2CInputMap m : V2CInputMap.vimlInputMaps) assertNotNull(m);
	}
}
