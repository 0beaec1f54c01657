/*
 * Routes macOS application-menu events from the com.apple.eawt API to the program's About and
 * Preferences dialogs and its quit routine. Constructing an instance registers it and enables the
 * Preferences item.
 */
package org.welrazo.v2c.mac;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.awt.Point;

import org.welrazo.v2c.V2CApp;
import org.welrazo.v2c.V2CMain;

public class V2CMacApplicationHandler implements ApplicationListener {

    public static Point getMouseLocationOnScreen() {
        return Application.getMouseLocationOnScreen();
    }

    /**
     * Creating an instance is what registers it, so no menu events arrive before then.
     */
    public V2CMacApplicationHandler() {
        Application myApp = Application.getApplication();
        myApp.addApplicationListener(this);
        myApp.setEnabledPreferencesMenu(true);
    }

    public void handleAbout(final ApplicationEvent e) {
        // Marking the event handled stops the system's default About box from also showing.
        e.setHandled(true);
        V2CMain.showAboutDialog();
    }

    public void handleQuit(final ApplicationEvent e) {
        e.setHandled(true);
        V2CApp.quitApp();
    }

    public void handlePreferences(final ApplicationEvent e) {
        e.setHandled(true);
        V2CMain.showMacPreferencesDialog();
    }

    /**
     * Empty bodies still satisfy the listener interface.
     */
    public void handleOpenApplication(final ApplicationEvent event) {
    }

    public void handleOpenFile(final ApplicationEvent event) {
    }

    public void handlePrintFile(final ApplicationEvent event) {
    }

    public void handleReOpenApplication(final ApplicationEvent event) {
    }

}
