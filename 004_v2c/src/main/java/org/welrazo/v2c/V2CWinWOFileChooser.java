/*
 * A JFileChooser that avoids the platform shell-folder support. On class load, a reflective write
 * replaces the static ShellFolder manager for the whole process and prints any error. Each
 * instance also disables FileChooser.useShellFolder before Swing's setup.
 */
package org.welrazo.v2c;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class V2CWinWOFileChooser extends JFileChooser {
	static {
		try {
			// replace the shell folder manager with the generic one
			Field f0 = Class.forName("sun.awt.shell.ShellFolder").getDeclaredField("shellFolderManager");
			f0.setAccessible(true);
	        Constructor c0 = Class.forName("sun.awt.shell.ShellFolderManager").getDeclaredConstructor((Class[])null);
	        c0.setAccessible(true);
			f0.set(null, c0.newInstance((Object[])null));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public V2CWinWOFileChooser(File file_) {
		super(file_);
	}
	protected void setup(FileSystemView view) {
		// This is set before super.setup, so the property is already in place while the chooser
		// sets itself up.
		putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
		super.setup(view);
	}
}
