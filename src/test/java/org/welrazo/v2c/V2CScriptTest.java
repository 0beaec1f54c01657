/*
 * Writes scripts into the test data folder and runs them, then checks what each kind changes:
 * thread titles, console output, property access, popup menus and the chosen proxy.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * User scripts from the data folder's script/ folder, run the way the program runs them: system
 * scripts (script/system/NAME.js) through their V2C*Script classes, command scripts ("$SCRIPT
 * file.js") through V2CScriptUtil and V2CEvalScript, each with v2c bound to a V2CScriptApp.
 */
public class V2CScriptTest
{
	@BeforeClass
	public static void startApp() throws Exception { V2CTestApp.start(); }

	private static void write(String sPath, String sScript) throws Exception {
		// Paths are relative to script/. Parent folders are created so system/ exists before the
		// write.
		File f = new File(new File(V2CTestApp.fDir, "script"), sPath);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), sScript.getBytes("UTF-8"));
	}

	private static Object evalFunction(String sCommand, String sFunction, Object[] args) {
		// Wraps the command text in an external command of kind 'L' and calls the named function
		// with a placeholder event source.
		V2CExtCommand cmd = new V2CExtCommand('L', "test", null, null, sCommand);
		return V2CScriptUtil.evalScriptFunction(cmd, new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "test"), sFunction, args);
	}

	@Test
	public void subjectScriptChangesThreadTitles() throws Exception {
		write("system/subject.js",
			"function checkSubject(subject, board, o) { return subject.replace(/<>/g, '<>[' + board.name + ']'); }\n");
		// Reloading makes the system script read the file just written. The script puts the board
		// name after each "<>", so "1.dat<>スレ一 (1)" becomes "1.dat<>[板]スレ一 (1)".
		V2CSystemScript.reload("subject.js");
		V2CBoardItem bi = V2CBoardItem.createUserDefinedBoard("板", "http://127.0.0.1:9/brd/");
		assertEquals("1.dat<>[板]スレ一 (1)\n2.dat<>[板]スレ二 (5)\n",
			V2CSubjectScript.checkSubject("1.dat<>スレ一 (1)\n2.dat<>スレ二 (5)\n", bi));
	}

	@Test
	public void commandScriptRunsAndPrintsToConsole() throws Exception {
		write("cmd.js", "function checkURL(url, ctx) { v2c.println('url ' + url); return 'checked ' + url.host; }\n");
		// The console is shown before the call so that its text area can be read afterwards.
		V2CScriptConsole.showConsole();
		Object o = evalFunction("$SCRIPT cmd.js", "checkURL", new Object[]{ new URL("http://example.test/a"), null });
		assertEquals("checked example.test", o);
		// An empty task waits out events already queued on the event thread, so console text added
		// there is present before the check.
		SwingUtilities.invokeAndWait(new Runnable(){ public void run(){} });
		assertTrue(V2CScriptConsole.vScriptConsole.jTextArea.getText().contains("url http://example.test/a\n"));
	}

	@Test
	public void scriptReadsPrivatePropertiesOnlyWithPermission() throws Exception {
		write("prop.js", "function checkURL(url, ctx) { try { return '' + java.lang.System.getProperty('user.home'); } catch (e) { return 'denied'; } }\n");
		// With plain $SCRIPT the property read throws and the script returns "denied". The :P form
		// lets the script read user.home.
		assertEquals("denied", evalFunction("$SCRIPT prop.js", "checkURL", new Object[]{ null, null }));
		assertEquals(System.getProperty("user.home"), evalFunction("${SCRIPT:P} prop.js", "checkURL", new Object[]{ null, null }));
	}

	@Test
	public void menuScriptAddsToPopupMenus() throws Exception {
		write("system/menu.js", "function popupMenuCreated(menu, id) { menu.add(new javax.swing.JMenuItem('from menu.js ' + id)); }\n");
		V2CSystemScript.reload("menu.js");
		JPopupMenu pm = new JPopupMenu();
		V2CMenuScript.checkPopupMenu(pm, "ThreadPanel");
		// The popup started empty, so its one item is the script's, named with the id that was
		// passed in.
		assertEquals(1, pm.getComponentCount());
		assertEquals("from menu.js ThreadPanel", ((JMenuItem)pm.getComponent(0)).getText());
	}

	@Test
	public void proxyScriptChoosesProxy() throws Exception {
		write("system/proxy.js",
			"function checkProxy(url, proxy) { if (url.host == 'via.test') { proxy.host = '127.0.0.1'; proxy.port = 3128; } }\n");
		V2CSystemScript.reload("proxy.js");
		V2CProxyItem given = new V2CProxyItem("proxy.test", 8080);
		V2CProxyItem pi = V2CProxyScript.checkProxy(new URL("http://via.test/x"), given);
		// For via.test the script overwrites host and port. For any other host, the given proxy's
		// host and port come back.
		assertEquals("127.0.0.1:3128", pi.sHost + ":" + pi.nPort);
		pi = V2CProxyScript.checkProxy(new URL("http://other.test/x"), given);
		assertEquals("proxy.test:8080", pi.sHost + ":" + pi.nPort);
	}
}
