/*
 * Lays out a thread panel by handing the work to the panel's own doLayoutWorks while holding the
 * AWT tree lock; size queries return fixed dimensions.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class V2CThreadPanelLayout implements LayoutManager
{
  static final Dimension dMinimum = new Dimension(200, 100);
  static final Dimension dPreferred = new Dimension(400, 300);

  public void addLayoutComponent(String s, Component c) {};
  public void removeLayoutComponent(Component c) {};
  /**
   * The same shared Dimension objects are returned every time, whatever the parent holds.
   */
  public Dimension preferredLayoutSize(Container parent) {return dPreferred;}
  public Dimension minimumLayoutSize(Container parent) {return dMinimum;}

  public void layoutContainer(Container parent)
  {
    // Containers of any other type are left unlaid.
    if (!(parent instanceof V2CAbstractThreadPanel)) return;
    synchronized (parent.getTreeLock()) {
      V2CAbstractThreadPanel vtp = (V2CAbstractThreadPanel) parent;
      vtp.doLayoutWorks();
    }
  }
}
