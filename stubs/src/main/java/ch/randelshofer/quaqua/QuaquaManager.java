// Stand-in for the Quaqua Mac look and feel's QuaquaManager (not served by any registry): a plain stand-in that
// names the platform's cross-platform look and feel, so that the program's Quaqua path can run anywhere.
package ch.randelshofer.quaqua;

import javax.swing.UIManager;

public class QuaquaManager
{
	public static String getLookAndFeelClassName(){
		return UIManager.getCrossPlatformLookAndFeelClassName();
	}
}
