package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import javax.swing.JMenuItem;

public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants
{
  /**
   * Quits the application; quitApp is passed false.
   */
  static class Exit extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CApp.quitApp(false);
    }

    public Exit()
    {
      // On Macintosh the action is disabled and no input or gesture mask is set, so it cannot be
      // triggered from here.
      super(0);
      if (!V2CApp.isMacintosh()) {
	nInputMapMask = 1;
	nGestureMapMask = 1;
      } else {
	setEnabled(false);
      }
    }
  }

  static class DoubleSizeImage extends ZoomImage
  {
    public DoubleSizeImage()
    {
      super(2.0);
    }
  }

  /**
   * Image-scale action that passes 1 to setImageScale.
   */
  static class FitImage extends SetImageScale
  {
    public FitImage()
    {
      super(1);
    }
  }

  /**
   * Applies a fixed scale to the source panel. It does nothing unless that panel is a
   * V2CAbstractImagePanel. It uses the same masks as ZoomImage and DetouchImagePopup.
   */
  private static class SetImageScale extends V2CAbstractAction
  {
    final int nImageScale;

    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CAbstractImagePanel) {
	((V2CAbstractImagePanel )panel).setImageScale(nImageScale);
      }
    }

    public SetImageScale(int nScale)
    {
      super(0);
      nImageScale = nScale;
      nInputMapMask = 2048;
      nGestureMapMask = 512;
    }
  }

  /**
   * One class covers both zoom and rotation. A positive dFactor zooms by that factor; zero or less
   * rotates, and bLeft picks the direction.
   */
  private static class ZoomImage extends V2CAbstractAction
  {
    final double dFactor;
    final boolean bLeft;

    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CAbstractImagePanel) {
	if (dFactor > 0)
	  ((V2CAbstractImagePanel )panel).zoomImage(dFactor);
	else
	  ((V2CAbstractImagePanel )panel).rotateImage(bLeft);
      }
    }

    /**
     * Passes factor 0, so this instance always rotates and never zooms.
     */
    public ZoomImage(boolean bLeft)
    {
      this(0, bLeft);
    }

    /**
     * bLeft is fixed to false. A factor of zero or less given here would rotate right instead of
     * zooming.
     */
    public ZoomImage(double factor)
    {
      this(factor, false);
    }

    private ZoomImage(double factor, boolean bLeft)
    {
      super(0);
      dFactor = factor;
      this.bLeft = bLeft;
      nInputMapMask = 2048;
      nGestureMapMask = 512;
    }
  }

  /**
   * Removes from favorites whatever the gesture or source panel holds. The first matching panel
   * type wins, and any other panel is ignored.
   */
  static class DeleteFavoriteItem extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, "Favorite");
      if (panel instanceof V2CFavoritePanel) {
	((V2CFavoritePanel )panel).deleteSelectedItem();
      } else if (panel instanceof V2CThreadList) {
	((V2CThreadList )panel).deleteSelectedThreadsFromFavorite();
      } else if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).removeFromFavorite();
      }
    }

    public DeleteFavoriteItem()
    {
      super(0);
    }
  }

  /**
   * The implicit super() runs DeleteFavoriteItem(), which calls super(0). Only the masks are added
   * here.
   */
  static class DeleteFavoriteThread extends DeleteFavoriteItem
  {
    public DeleteFavoriteThread()
    {
      nInputMapMask = nGestureMapMask = 24;
    }
  }

  /**
   * Same action as DeleteFavoriteThread but sets no masks of its own.
   */
  static class DeleteFavoriteThreadM extends DeleteFavoriteItem
  {
    public DeleteFavoriteThreadM() {}
  }

  /**
   * Tries panel types first. Only when the source panel matches none of them does it fall back to
   * the raw source component, for viewers that are not V2CPanels.
   */
  static class DeleteLinkCache extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).deleteLinkCache(e);
      } else if (panel instanceof V2CAbstractImagePanel) {
	((V2CAbstractImagePanel )panel).deleteLinkCache();
      } else if (panel instanceof V2CImageCacheList) {
	((V2CImageCacheList )panel).deleteSelectedLinkCache(getGestureOrigin(e));
      } else {
	// Only V2CImageViewer receives the action command; the slide show and thumbnail strip take no
	// argument.
	Component sc = getSourceComponent(e);
	if (sc instanceof V2CImageViewer) {
	  ((V2CImageViewer )sc).deleteLinkCache(e.getActionCommand());
	} else if (sc instanceof V2CSlideShowPanel) {
	  ((V2CSlideShowPanel )sc).deleteLinkCache();
	} else if (sc instanceof V2CThumbnailStrip) {
	  ((V2CThumbnailStrip )sc).deleteLinkCache();
	}
      }
    }

    public DeleteLinkCache()
    {
      super(0);
      nInputMapMask = 6176;
      nGestureMapMask = 736;
    }
  }

  static class DeleteLocalRes extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // A gesture event passes its start point, so the res under the gesture start is deleted. Any
      // other event deletes through the no-argument call.
      V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
      if (!(panel instanceof V2CThreadPanel))
	return;

      V2CThreadPanel tp = (V2CThreadPanel )panel;
      if (e instanceof V2CGestureActionEvent) {
	V2CGestureActionEvent ev = (V2CGestureActionEvent )e;
	tp.deleteLocalRes(ev.getStartPoint());
      } else {
	tp.deleteLocalRes();
      }
    }

    public DeleteLocalRes()
    {
      super(0);
    }
  }

  static class DeleteLog extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel p = getGestureSourcePanel(e, true);
      if (p instanceof V2CThreadList) {
	((V2CThreadList )p).deleteSelectedLogs();
      } else if (p instanceof V2CThreadPanel) {
	((V2CThreadPanel )p).deleteLog(false);
      }
    }

    public DeleteLog()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 24;
    }
  }

  /**
   * Same action as DeleteLog with both masks cleared, so it has no input or gesture binding of its
   * own.
   */
  static class DeleteLogM extends DeleteLog
  {
    public DeleteLogM()
    {
      nInputMapMask = nGestureMapMask = 0;
    }
  }

  /**
   * Dispatch is by the popup invoker's type; the first match wins. V2CNGFilePanel is the one case
   * that calls deleteSelectedItems. With no invoker, nothing happens.
   */
  static class DeleteSettingTableEntry extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      Component invoker = getInvoker(e);
      if (invoker == null)
	return;

      if (invoker instanceof V2CKeywordPanel) {
	((V2CKeywordPanel )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGWordSP.IDPanel) {
	((V2CNGWordSP.IDPanel )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGWordSP.BePanel) {
	((V2CNGWordSP.BePanel )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGWordSP.NGExPanel) {
	((V2CNGWordSP.NGExPanel )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CShortPhraseSP) {
	((V2CShortPhraseSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CWebSearchSP) {
	((V2CWebSearchSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CMiscExtCommandSP) {
	((V2CMiscExtCommandSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CURLCommandSP) {
	((V2CURLCommandSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGUrlSP) {
	((V2CNGUrlSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CCountHighlightSP) {
	((V2CCountHighlightSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CQuickImageSaveSP) {
	((V2CQuickImageSaveSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CReplayList) {
	((V2CReplayList )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGFilePanel) {
	((V2CNGFilePanel )invoker).deleteSelectedItems();
      }
    }

    public DeleteSettingTableEntry()
    {
      super(0);
    }
  }

  static class DeleteToolBarItemButton extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      Component invoker = getInvoker(e);
      if (invoker instanceof V2CToolBarItemButton)
	((V2CToolBarItemButton )invoker).delete();
    }

    public DeleteToolBarItemButton()
    {
      super(0);
    }
  }

  static class DeleteUserDefinedBoard extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e, "Board");
      if (panel instanceof V2CUserDefinedBoardTree)
	((V2CUserDefinedBoardTree )panel).deleteUserDefinedBoard();
    }

    public DeleteUserDefinedBoard()
    {
      super(0);
    }
  }

  static class DetouchImagePopup extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CImagePopup)
	((V2CImagePopup )panel).detouchImagePopup();
    }

    public DetouchImagePopup()
    {
      super(0);
      nInputMapMask = 2048;
      nGestureMapMask = 512;
    }
  }

  static class DisableLinkM extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).disableLink(e);
      } else if (panel instanceof V2CAbstractImagePanel) {
	((V2CAbstractImagePanel )panel).disableLink();
      } else if (panel instanceof V2CImageCacheList) {
	((V2CImageCacheList )panel).disableSelectedLink(getGestureOrigin(e));
      } else {
	// With no popup invoker, the event source is tried when it is a Component. This differs from
	// DeleteLinkCache, which asks getSourceComponent.
	Component invoker = getInvoker(e);
	if (invoker == null && e.getSource() instanceof Component)
	  invoker = (Component )e.getSource();

	if (invoker instanceof V2CImageViewer) {
	  ((V2CImageViewer )invoker).disableLink(e.getActionCommand());
	} else if (invoker instanceof V2CSlideShowPanel) {
	  ((V2CSlideShowPanel )invoker).disableLink();
	} else if (invoker instanceof V2CThumbnailStrip) {
	  ((V2CThumbnailStrip )invoker).disableLink();
	}
      }
    }

    public DisableLinkM()
    {
      super(0);
    }
  }

  /**
   * Same behaviour as DisableLinkM, plus the masks DeleteLinkCache uses.
   */
  static class DisableLink extends DisableLinkM
  {
    public DisableLink()
    {
      nInputMapMask = 6176;
      nGestureMapMask = 736;
    }
  }

  static class DisplayPaneHistoryMove extends V2CAbstractAction
  {
    final boolean bForward;

    public void actionPerformed(ActionEvent e)
    {
      // A single-tab thread view handles the move itself. The return keeps the default ThreadView
      // pane from moving as well.
      V2CSingleTabbedPane stp = getGestureSourceSTP(e, true);
      if (stp instanceof V2CSingleThreadViewPane) {
	((V2CSingleThreadViewPane )stp).historyMove(bForward);
	return;
      }

      // Fallback when the gesture or source pane is not a V2CSingleThreadViewPane.
      V2CTabbedPane tp = V2CMain.getDefaultPane("ThreadView");
      if (tp instanceof V2CThreadViewPane)
	((V2CThreadViewPane )tp).historyMove(bForward);
    }

    public DisplayPaneHistoryMove(boolean bForward)
    {
      super(0);
      this.bForward = bForward;
      nInputMapMask = 16;
      nGestureMapMask = 16;
    }
  }

  static class DisplayPaneHistoryForward extends DisplayPaneHistoryMove
  {
    public DisplayPaneHistoryForward()
    {
      super(true);
    }
  }

  static class DisplayPaneHistoryBack extends DisplayPaneHistoryMove
  {
    public DisplayPaneHistoryBack()
    {
      super(false);
    }
  }

  static class DownloadImageFromHere extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // Non-gesture events pass null instead of a start point.
      V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).downloadImageFromHere
	  (e instanceof V2CGestureActionEvent ?
	   ((V2CGestureActionEvent )e).getStartPoint() : null);
      }
    }

    public DownloadImageFromHere()
    {
      super(0);
      nGestureMapMask = 16;
    }
  }

  /**
   * Only these five setting panels support editing; any other invoker is ignored.
   */
  static class EditSettingTableEntry extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      Component invoker = getInvoker(e);
      if (invoker == null)
	return;

      if (invoker instanceof V2CWebSearchSP) {
	((V2CWebSearchSP )invoker).editSelectedEntry();
      } else if (invoker instanceof V2CMiscExtCommandSP) {
	((V2CMiscExtCommandSP )invoker).editSelectedEntry();
      } else if (invoker instanceof V2CCountHighlightSP) {
	((V2CCountHighlightSP )invoker).editSelectedEntry();
      } else if (invoker instanceof V2CQuickImageSaveSP) {
	((V2CQuickImageSaveSP )invoker).editSelectedEntry();
      } else if (invoker instanceof V2CShortPhraseSP) {
	((V2CShortPhraseSP )invoker).editSelectedEntry();
      }
    }

    public EditSettingTableEntry()
    {
      super(0);
    }
  }

  static class FavThisTweet extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // Non-gesture events pass null instead of a start point.
      V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).favThisTweet
	  (e instanceof V2CGestureActionEvent ?
	   ((V2CGestureActionEvent )e).getStartPoint() : null);
      }
    }

    public FavThisTweet()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class Filter extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // Order matters. A mini search source filters itself first, before the source panel is
      // consulted.
      Object source = e.getSource();
      if (source instanceof V2CAbstractMiniSearch) {
	((V2CAbstractMiniSearch )source).filter();
	return;
      }

      V2CPanel panel = getSourcePanel(e);

      // For a thread panel source, the display pane's mini search is used. If there is none,
      // nothing is filtered.
      if (source instanceof V2CThreadPanel) {
	V2CAbstractMiniSearch miniSearch =
	  V2CAbstractMiniSearch.getDisplayPaneMiniSearch();
	if (miniSearch != null)
	  ((V2CThreadPanel )source).filterRes(miniSearch, false, false);
	return;
      }

      // Only menu items acting on a thread panel reach the selected-text filter.
      if (!(source instanceof JMenuItem) ||
	  !(panel instanceof V2CAbstractThreadPanel)) {
	return;
      }

      // Only the command "P" passes true; a null or any other command passes false.
      String cmd = e.getActionCommand();
      ((V2CAbstractThreadPanel )panel).filterResBySelectedText
	(cmd != null && cmd.equals("P"));
    }

    public Filter()
    {
      super(0);
      nInputMapMask = 784;
    }
  }

  static class FilterNextThread extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).filterNextThread(false);
      } else if (panel instanceof V2CFavoritePanel) {
	((V2CFavoritePanel )panel).filterNextThread();
      }
    }

    public FilterNextThread()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class FilterPopup extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CAbstractThreadPanel)
	((V2CAbstractThreadPanel )panel).filterResBySelectedText(true);
    }

    public FilterPopup()
    {
      super(0);
      nInputMapMask = 32;
      nGestureMapMask = 128;
    }
  }

  static class FilterResWithKW extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CThreadPanel)
	((V2CThreadPanel )panel).filterResWithKW();
    }

    public FilterResWithKW()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class FilterResWithLabel extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CThreadPanel)
	((V2CThreadPanel )panel).filterResWithLabel();
    }

    public FilterResWithLabel()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class CreateNextThread extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CThreadPanel)
	((V2CThreadPanel )panel).createNextThread();
    }

    public CreateNextThread()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class FilterResWithLink extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CThreadPanel)
	((V2CThreadPanel )panel).filterResWithLink();
    }

    public FilterResWithLink()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class FilterThreadWithKW extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CThreadList)
	((V2CThreadList )panel).filterThreadWithKW();
    }

    public FilterThreadWithKW()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 8;
    }
  }

  static class FilterThreadWithLog extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CBoardList)
	((V2CBoardList )panel).filterThreadWithLog();
    }

    public FilterThreadWithLog()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 8;
    }
  }

  static class Find extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager()
	.getFocusOwner();
      if (comp == null)
	return;

      // The last focused panel's type picks which pane's selected panel is compared with it. A web
      // browser panel ends the action without searching.
      V2CPanel lastPanel = V2CTabbedPane.getLastFocusedPanel();
      V2CPanel focusedPanel = null;

      V2CTabbedPane tp = null;
      if (lastPanel instanceof V2CThreadPanel) {
	tp = V2CMain.getDisplayPane();
      } else if (lastPanel instanceof V2CListTable) {
	tp = V2CMain.getTablePane();
      } else if (lastPanel instanceof V2CTree) {
	tp = V2CMain.getTreePane();
      } else if (lastPanel instanceof V2CWebBrowserPanel) {
	return;
      }
      if (tp != null)
	focusedPanel = tp.getSelectedPanel();

      // If nothing was focused last, or the last panel is no longer its pane's selected panel,
      // fall back in this order: a thread panel in the display pane, then the table pane, then the
      // tree pane.
      if (lastPanel == null || lastPanel != focusedPanel) {
	focusedPanel = V2CMain.getDisplayPane().getSelectedPanel();
	// The display pane may hold non-thread panels; those are skipped so the table pane is tried.
	if (!(focusedPanel instanceof V2CThreadPanel))
	  focusedPanel = null;
	if (focusedPanel == null)
	  focusedPanel = V2CMain.getTablePane().getSelectedPanel();
	if (focusedPanel == null)
	  focusedPanel = V2CMain.getTreePane().getSelectedPanel();
      }

      // A fallback panel of any other type is ignored, and no find starts.
      if (focusedPanel instanceof V2CThreadPanel) {
	((V2CThreadPanel )focusedPanel).find();
      } else if (focusedPanel instanceof V2CListTable) {
	((V2CListTable )focusedPanel).find();
      } else if (focusedPanel instanceof V2CTree) {
	((V2CTree )focusedPanel).find();
      }
    }

    public Find()
    {
      super(0);
      nInputMapMask = 25;
      nGestureMapMask = 1;
    }
  }

  static class FindNext extends V2CAbstractAction
  {
    /**
     * A mini search source searches forward within itself; otherwise the shared find panel runs.
     */
    public void actionPerformed(ActionEvent e)
    {
      Object source = e.getSource();
      if (source instanceof V2CAbstractMiniSearch) {
	((V2CAbstractMiniSearch )source).findNext(true);
      } else {
	V2CFindPanel.doFind(true);
      }
    }

    public FindNext()
    {
      super(0);
      nInputMapMask = 921;
      nGestureMapMask = 1;
    }
  }

  static class FindPrevious extends V2CAbstractAction
  {
    /**
     * A mini search source searches backward within itself; otherwise the shared find panel runs.
     */
    public void actionPerformed(ActionEvent e)
    {
      Object source = e.getSource();
      if (source instanceof V2CAbstractMiniSearch) {
	((V2CAbstractMiniSearch )source).findNext(false);
      } else {
	V2CFindPanel.doFind(false);
      }
    }

    public FindPrevious()
    {
      super(0);
      nInputMapMask = 921;
      nGestureMapMask = 1;
    }
  }
}
