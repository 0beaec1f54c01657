/*
 * Lays out only V2CCenterPanel containers, handing sizing and placement to the panel's own
 * methods; any other container gets a fixed 100x100 size and no placement. The add and remove
 * hooks do nothing because the panel tracks its children itself.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/*
 * V2CCenterLayout.java
 */

public class V2CCenterLayout implements LayoutManager {

	public void addLayoutComponent(String sName, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container target) {
		if (target instanceof V2CCenterPanel)
			return ((V2CCenterPanel)target).preferredLayoutSize();
		return new Dimension(100, 100);
	}

	public Dimension minimumLayoutSize(Container target) {
		if (target instanceof V2CCenterPanel)
			return ((V2CCenterPanel)target).minimumLayoutSize();
		return new Dimension(100, 100);
	}

	public void layoutContainer(Container target) {
		if (target instanceof V2CCenterPanel) {
			synchronized (target.getTreeLock()) {
				((V2CCenterPanel)target).doLayoutWorks();
			}
		}
	}
}
