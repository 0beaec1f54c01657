/*
 * Text area that can attach a named popup menu and routes copy through a thread-panel popup
 * selection first. It can opt in to Tab focus traversal and re-adjusts key bindings each time its
 * UI is installed.
 */
package org.welrazo.v2c;

import java.awt.AWTKeyStroke;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

@SuppressWarnings({"serial"})
public class V2CTextArea extends JTextArea {
    public V2CTextArea () {
        this(true);
    }

    // True selects the "TextComponent" menu; false passes null, so no popup listener is added.
    public V2CTextArea (boolean bEnablePopup) {
        this(bEnablePopup ? "TextComponent" : null);
    }

    public V2CTextArea (String sMenuName) {
        if (sMenuName != null) {
            V2CPopupListener rightClickListener =
                    new V2CPopupListener(sMenuName);
            rightClickListener.setRequestFocus(true);
            addMouseListener(rightClickListener);
        }
        V2CSwingUtil.disableQuaquaTextComponentPopup(this);
    }

    public void copy () {
        // The default copy runs only when copyTopThreadPopupSelText reports it copied nothing.
        if (!V2CThreadPanel.copyTopThreadPopupSelText()) {
            super.copy();
        }
    }

    // Adds Tab and Shift+Tab as traversal keys only when the current set holds at most one key,
    // leaving larger customized sets alone; the set is copied because getFocusTraversalKeys
    // returns an unmodifiable set.
    void enableTabFocusTraversal () {
        {
            Set<AWTKeyStroke> forwardKeys =
                getFocusTraversalKeys(
                    KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
            if (forwardKeys.size() <= 1) {
                final Set<AWTKeyStroke> set =
                    new HashSet<AWTKeyStroke>(forwardKeys);
                // The keys are written back only when Tab was not already present.
                if (set.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0))) {
                    setFocusTraversalKeys(
                        KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                        set);
                }
            }
        }
        {
            Set<AWTKeyStroke> backwardKeys =
                getFocusTraversalKeys(
                    KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
            if (backwardKeys.size() <= 1) {
                final Set<AWTKeyStroke> set =
                    new HashSet<AWTKeyStroke>(backwardKeys);
                if (set.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                                                   InputEvent.SHIFT_DOWN_MASK))) {
                    setFocusTraversalKeys(
                        KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                        set);
                }
            }
        }
    }

    // Runs again on each look-and-feel change, which can reinstall action and input maps, so the
    // delete and Shift+Enter adjustments are reapplied here.
    public void updateUI () {
        super.updateUI();
        ActionMap actionMap = getActionMap();
        V2CSwingUtil.replaceDeletePrevAction(actionMap);
        if (V2CApp.isMacintosh()) {
            if (V2CMacQuaquaSupport.isQuaquaInstalled()) {
                InputMap inputMap = getInputMap(
                    JComponent.WHEN_FOCUSED);
                KeyStroke kcEnter =
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                                           InputEvent.SHIFT_DOWN_MASK);
                // Shift+Enter is unbound only where an existing binding is found.
                if (inputMap.get(kcEnter) != null) {
                    inputMap.put(kcEnter, "none");
                }
            }
        }
    }
}
