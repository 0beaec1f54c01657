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

	// The popup menus the program's code looks up by name (V2CMain.getPopupMenu, directly, through
	// V2CPopupListener and its kinds, or built from a prefix such as "Board"+"UD" or the movie
	// panels' site + "Function"), and the NGFilesTxt submenu of the SelText popup: each is
	// defined in menu.txt and holds items.
	static final String[] POPUPS = {
		"AddressBar", "AttachImage", "Aux", "BBS", "BBSUD", "Be", "Board", "BoardCategory",
		"BoardCategoryUD", "BoardListTab", "BoardProperty", "BoardTreeMiniSearch", "BoardUD", "ColorSel",
		"DeleteEntry", "DialogTLMiniSearch", "DownloadingImage", "EditAndDeleteEntry", "Entry",
		"FavoriteBoard", "FavoriteCMD", "FavoriteFolder", "FavoriteRSS", "FavoriteRoot", "FavoriteThread",
		"FavoriteURL", "FindPanel", "Gallery", "GalleryThumbnail", "ID", "IDLink", "ImageCacheList",
		"ImagePanel", "ImagePopup", "ImageTabCheck", "ImageViewer", "ImageViewerNoTab", "ImageViewerTab",
		"ImgDLStatus", "KakoLogSoko", "KeywordEntry", "KeywordHighlightEntry", "Link", "Mail", "MemoryGauge",
		"MessageField", "NGReason", "NVFunction", "Name", "NewThreadTitle", "OpenWritePanel", "PasteOnly",
		"PostFooter", "PostMail", "PostName", "PostNinjaStatus", "RSS", "RSSCategory", "RSSEntryList",
		"RSSRoot", "ResCheck", "ResNote", "ResNum", "ResPaneTab", "S6Function", "SSSP", "SelText",
		"SelTextLink", "SepEditOverwriteAndDeleteEntry", "SlideShow", "SlideShowImage", "TCSelText",
		"TabbedPane", "TextComponent", "TextMarker", "TextMarkerList", "ThreadGraph", "ThreadList",
		"ThreadListBoardMenu", "ThreadListHeader", "ThreadListHistory", "ThreadListMiniSearch",
		"ThreadPanel", "ThreadPanelSB", "ThreadPopup", "ThreadViewColumn", "ThreadViewHistory",
		"ThreadViewMiniSearch", "Thumbnail", "Time", "ToolBarBoardButton", "ToolBarButtonPanel",
		"ToolBarCMDButton", "ToolBarItemButton", "ToolBarItemButtonLS", "ToolBarURLButton", "Tripper",
		"TweetFilter", "TweetFilterButton", "TweetTarget", "TwitterDMTo", "TwitterHashLink", "TwitterIRT",
		"TwitterIcon", "TwitterPanel", "TwitterRTB", "TwitterSource", "TwitterUserLink", "TwitterUserName",
		"UnfocusableTextComponent", "UpdateList", "UpdateThread", "ViewerNoCache", "WPSelText",
		"WebSearchPanel", "WriteMessage", "YTFunction"
	};

	@Test public void popupsTheCodeRequestsAreDefined()
	{
		List<String> l = new ArrayList<>();
		for (String s : POPUPS) {
			javax.swing.JPopupMenu p = V2CMain.getPopupMenu(s);
			if (p == null || p.getComponentCount() == 0) l.add(s);
		}
		javax.swing.JMenu m = V2CMain.getSubMenu("NGFilesTxt");
		if (m == null || m.getItemCount() == 0) l.add("NGFilesTxt");
		assertEquals(new ArrayList<String>(), l);
	}

	// A new data folder gets inputmap.txt from the jar, so every key map exists for the key
	// bindings and their settings page.
	@Test public void keyMapsAreSetOnANewDataFolder()
	{
		for (V2CInputMap m : V2CInputMap.vimlInputMaps) assertNotNull(m);
	}
}
