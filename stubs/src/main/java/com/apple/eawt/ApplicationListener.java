// Stand-in for the Mac host's com.apple.eawt.ApplicationListener (not served): the callbacks the program implements.
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener
{
	void handleAbout(ApplicationEvent e);
	void handleOpenApplication(ApplicationEvent e);
	void handleOpenFile(ApplicationEvent e);
	void handlePreferences(ApplicationEvent e);
	void handlePrintFile(ApplicationEvent e);
	void handleQuit(ApplicationEvent e);
	void handleReOpenApplication(ApplicationEvent e);
}
