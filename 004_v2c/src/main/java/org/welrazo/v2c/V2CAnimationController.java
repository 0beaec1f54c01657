/*
 * Shows a floating toolbar in a borderless window for controlling the animation of an image set.
 * It offers stop, next frame, normal play and fast play buttons, a read-only frame counter, a
 * close button and a drag handle. One shared instance is created lazily and reused. The static
 * entry points open it for a set, refresh the counter, or hide it when that set's popup closes.
 * Any call naming a set other than the one last shown is ignored. Button presses pass their action
 * command to the current set's controlGIFAnimation, and the close button only hides the window.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.MouseInputAdapter;

public class V2CAnimationController extends JPanel implements ActionListener
{
  /**
   * The single shared controller, created on the first showController call. Until then
   * displayIndexChanged and imagePopupClosed do nothing.
   */
  private static V2CAnimationController vAnimationController;

  V2CImageSet vImageSet;
  String sImageCount; // "/%d"
  JWindow jwPopup;
  JPanel jpMove;
  JButton jbStop, jbNextFrame, jbPlayNormal, jbPlayFast, jbClose;
  JTextField jtfCount;

  static void showController(V2CImageSet vSet, JComponent jOwner, Point ptScreen)
  {
    // A set with fewer than two images has nothing to animate, so no toolbar is shown for it.
    if(vSet == null || vSet.getImageCount() < 2) return;
    if(vAnimationController == null) vAnimationController = new V2CAnimationController();
    vAnimationController.showPanel(vSet, jOwner, ptScreen);
  }

  static void displayIndexChanged(V2CImageSet vSet, int nIndex)
  {
    if(vAnimationController != null) vAnimationController.setDisplayIndex(vSet, nIndex);
  }

  static void imagePopupClosed(V2CImageSet vSet)
  {
    if(vAnimationController != null) vAnimationController.checkClose(vSet);
  }

  public V2CAnimationController()
  {
    super(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = gbc.gridy = 0;
    gbc.fill = GridBagConstraints.VERTICAL;
    Insets vInsets = new Insets(2, 7, 2, 7);

    // This null-layout panel is the drag handle. Its listener moves the whole popup window.
    JPanel jpMove = new JPanel(null);
    this.jpMove = jpMove;
    jpMove.setBorder(new BevelBorder(BevelBorder.RAISED));
    jpMove.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    jpMove.setPreferredSize(new Dimension(15, 10));
    DragMover vMover = new DragMover();
    jpMove.addMouseListener(vMover);
    jpMove.addMouseMotionListener(vMover);
    add(jpMove, gbc);
    gbc.gridx++;

    // Each createButton call adds its button at the current gridx and then advances it, so the
    // call order fixes the left-to-right order.
    jbStop = createButton("arstop", "Stop", vInsets, gbc);
    jbNextFrame = createButton("acnext", "NextFrame", vInsets, gbc);
    jbPlayNormal = createButton("arstart", "NormalPlay", vInsets, gbc);
    jbPlayFast = createButton("acfast", "FastPlay", vInsets, gbc);

    JTextField jtfCount = new JTextField(5);
    this.jtfCount = jtfCount;
    jtfCount.setFocusable(false);
    jtfCount.setEditable(false);
    jtfCount.setFont(jtfCount.getFont().deriveFont(Font.BOLD, 12f));
    jtfCount.setHorizontalAlignment(JTextField.RIGHT);
    if(V2CApp.isMacintosh()) {
      jtfCount.setMargin(new Insets(1, 1, 1, 1));
      if(V2CMacQuaquaSupport.needsGeometryTweak())
        V2CMacQuaquaSupport.resetVisualMargin(jtfCount);
    }
    add(jtfCount, gbc);
    gbc.gridx++;

    // The close button gets no action command. actionPerformed recognises it by its source
    // instead.
    jbClose = createButton("arclose", null, new Insets(2, 2, 2, 2), gbc);
  }

  /**
   * Creates an icon button, makes this panel its listener, adds it at gbc's current cell and then
   * moves gbc one column right.
   */
  private JButton createButton(String sIconName, String sCommand,
                               Insets vMargin, GridBagConstraints gbc)
  {
    JButton jButton = new JButton(V2CSwingUtil.getSystemIcon(sIconName));
    jButton.setFocusable(false);
    if(V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak()) {
      V2CMacQuaquaSupport.resetVisualMargin(jButton);
      V2CMacQuaquaSupport.setSquareButtonStyle(jButton);
    }

    if(sCommand != null) jButton.setActionCommand(sCommand);
    jButton.setMargin(vMargin);
    jButton.addActionListener(this);
    add(jButton, gbc);
    gbc.gridx++;
    return jButton;
  }

  private void showPanel(V2CImageSet vSet, JComponent jOwner, Point ptScreen)
  {
    // The window is moved only when the set changes. Reshowing the same set keeps any position the
    // user dragged it to.
    boolean bLocationUpdate = (vSet != vImageSet);
    if(bLocationUpdate) vImageSet = vSet;
    sImageCount = "/" + vSet.getImageCount();
    // With no point given, the window's corner goes 10 pixels up and left of the pointer. For
    // example, a pointer at (300, 200) places it at (290, 190).
    if(ptScreen == null) {
      ptScreen = V2CSwingUtil.getMouseLocationOnScreen(null);
      ptScreen.translate(-10, -10);
    }

    JWindow jwPopup = this.jwPopup;
    Window vWindow = SwingUtilities.getWindowAncestor(jOwner);
    // A visible popup owned by a different window is hidden and dropped, so a new one can be
    // created with the owner's window as its parent.
    if(jwPopup != null && jwPopup.isVisible() && vWindow != jwPopup.getOwner())
    {
      hidePanel();
      jwPopup = null;
    }
    // A hidden popup is never reused; a new JWindow is built each time. The panel must be re-added
    // because hidePanel removed it.
    if(jwPopup == null || !jwPopup.isVisible()) {
      jwPopup = new JWindow(vWindow);
      this.jwPopup = jwPopup;
      jwPopup.getContentPane().add(this, BorderLayout.CENTER);
      jwPopup.setLocation(ptScreen.x, ptScreen.y);
      jwPopup.pack();
      jwPopup.setVisible(true);
    }else {
      if(bLocationUpdate) jwPopup.setLocation(ptScreen.x, ptScreen.y);
      jwPopup.toFront();
    }
  }

  /**
   * This requires a popup to exist. Removing the panel lets it be added to the next JWindow.
   */
  void hidePanel()
  {
    jwPopup.setVisible(false);
    jwPopup.getContentPane().remove(this);
  }

  /**
   * nIndex is zero-based. Index 2 with sImageCount "/5" shows "3/5".
   */
  void setDisplayIndex(V2CImageSet vSet, int nIndex)
  {
    if(vSet == vImageSet) {
      StringBuffer sbCount = new StringBuffer();
      sbCount.append(nIndex + 1).append(sImageCount);
      jtfCount.setText(sbCount.toString());
    }
  }

  void checkClose(V2CImageSet vSet)
  {
    if(vSet == vImageSet) hidePanel();
  }

  /**
   * The close button hides the window. Every other button forwards its command, for example
   * "NextFrame", to the set that was last shown.
   */
  public void actionPerformed(ActionEvent vEvent)
  {
    Object vTarget = vEvent.getSource();
    if(vTarget == jbClose) {
      hidePanel();
    }else if(vTarget instanceof JButton) {
      String sCommand = vEvent.getActionCommand();
      V2CImageSet vSet = vImageSet;
      if(vSet != null && sCommand != null)
        vSet.controlGIFAnimation(sCommand);
    }
  }

  /**
   * Moves the popup window while the handle is dragged, keeping the grab point under the pointer.
   */
  private class DragMover extends MouseInputAdapter
  {
    int nX, nY;
    boolean bCursorSet;

    public void mousePressed(MouseEvent vEvent)
    {
      // This stores the negated press point inside the handle. A press at (5, 4) with the pointer
      // later at (400, 300) on screen places the window at (395, 296).
      nX = -vEvent.getX();
      nY = -vEvent.getY();
    }

    public void mouseReleased(MouseEvent vEvent)
    {
      if(bCursorSet) {
        bCursorSet = false;
        jpMove.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
    }

    public void mouseDragged(MouseEvent vEvent)
    {
      Point pt = V2CSwingUtil.getMouseLocationOnScreen(vEvent);
      pt.translate(nX, nY);
      jwPopup.setLocation(pt);
      // The move cursor is set once per drag. mouseReleased restores the hand cursor.
      if(!bCursorSet) {
        bCursorSet = true;
        jpMove.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
      }
    }
  }
}
