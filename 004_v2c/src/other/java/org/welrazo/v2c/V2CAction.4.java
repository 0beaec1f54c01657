/*
 * Holds small Swing actions that each handle an ActionEvent by looking up the panel behind it with
 * getSourcePanel, or the invoker with getInvoker, and calling a method chosen by that object's
 * runtime type. When no instanceof branch matches, the action does nothing. Toggle-style actions
 * read the clicked button's state with getButtonState and pass it to a static setter, and many
 * first call setSelected so the action mirrors the button. Action command strings pick variants:
 * "S" and "C" become boolean flags, and mode codes go to toggleARMode unchanged. A gesture event
 * carries a start point, which is used in place of the command.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;
import javax.swing.JMenuItem;

/**
 * Serves only as a namespace for the nested actions; because it implements the two constant
 * interfaces, their constants are in scope inside every nested class without qualification.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants
{
   /**
    * Same dispatch as SaveImage but passes false as the last argument to every save method, and
    * adds a gesture branch for thread panels. The instanceof chain is tried in order and the first
    * match wins.
    */
   static class SaveImageSilent extends V2CAbstractAction
   {
      /**
       * Sets nGestureMapMask to 48, while SaveImage keeps the inherited value.
       */
      public SaveImageSilent() { super(0); nGestureMapMask = 48; }
      public void actionPerformed(ActionEvent ae) {
         V2CPanel  panel = getSourcePanel(ae);

         if      (panel instanceof V2CImageCacheList     )
            ((V2CImageCacheList    )panel).saveSelectedImages(false);
         else if (panel instanceof V2CAbstractImagePanel )
            ((V2CAbstractImagePanel)panel).saveImage(false);
         else if (panel instanceof V2CAbstractThreadPanel) {
            V2CAbstractThreadPanel atp = (V2CAbstractThreadPanel)panel;

            // A gesture event supplies the point where the gesture began, so the thread panel
            // receives a location rather than a flag derived from the command string.
            if    (ae instanceof V2CGestureActionEvent)
               atp.saveImage(((V2CGestureActionEvent)ae).getStartPoint(), false);
            else {
               String s = ae.getActionCommand();

               // The null check comes first so that an event without a command yields false
               // instead of throwing; the match is exact, so "S" gives true and "s" or "" give
               // false.
               atp.saveImage((s != null) && s.equals("S"), false);
            }
         }
      }
   }

   static class SaveImage extends V2CAbstractAction
   {
      public SaveImage() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         V2CPanel  panel = getSourcePanel(ae);

         if      (panel instanceof V2CImageCacheList     )
            ((V2CImageCacheList    )panel).saveSelectedImages(true);
         else if (panel instanceof V2CAbstractImagePanel )
            ((V2CAbstractImagePanel)panel).saveImage(true);
         else if (panel instanceof V2CAbstractThreadPanel) {
            // Uses the same exact-"S" rule as SaveImageSilent, but it has no gesture branch, so a
            // gesture event also goes through getActionCommand here.
            String s = ae.getActionCommand();

            ((V2CAbstractThreadPanel)panel).saveImage((s != null) && s.equals("S"), true);
         }
      }
   }

   static class ShowAnimeController extends V2CAbstractAction
   {
      public ShowAnimeController() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         // The panel is held as Object because only the two image and thread panel types are acted
         // on; any other type is ignored.
         Object panel = getSourcePanel(ae);

         if      (panel instanceof V2CAbstractImagePanel )
            ((V2CAbstractImagePanel)panel).showAnimeController();
         else if (panel instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel)panel).showAnimeController();
      }
   }

   static class ToggleAlwaysPopupImage extends V2CAbstractAction
   {
      public ToggleAlwaysPopupImage() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         // The button state goes to a static method on the class rather than to the source panel,
         // so no panel lookup is needed.
         V2CImageCacheList.setAlwaysPopup(getButtonState(ae.getSource()));
      }
   }

   static class ToggleAlwaysCenterImage extends V2CAbstractAction
   {
      public ToggleAlwaysCenterImage() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         // Unlike ToggleAlwaysPopupImage, the invoker component is passed alongside the new state.
         V2CImagePopup.setAlwaysCenterImage(getButtonState(ae.getSource()), getInvoker(ae));
      }
   }

   static class ToggleRenderingQuality extends V2CAbstractAction
   {
      public ToggleRenderingQuality() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         // Follows the same pattern as ToggleAlwaysCenterImage: button state plus invoker, with no
         // setSelected call.
         V2CImagePopup.setRenderingQuality(getButtonState(ae.getSource()), getInvoker(ae));
      }
   }

   static class CenterImagePopup extends V2CAbstractAction
   {
      public CenterImagePopup() { super(0); nGestureMapMask = 32; }
      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         // Acts only when the source panel is an image popup; from any other panel this is a
         // no-op.
         if (panel instanceof V2CImagePopup)
            ((V2CImagePopup)panel).centerImagePopup();
      }
   }

   static class ToOriginalSize extends V2CAbstractAction
   {
      public ToOriginalSize() { super(0); nGestureMapMask = 32; }
      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if (panel instanceof V2CAbstractImagePanel)
            ((V2CAbstractImagePanel)panel).originalImage();
      }
   }

   /**
    * Each zoom variant only fixes the factor passed to ZoomImage and sets the gesture mask.
    * 0.6666666666666666 is the double nearest 2/3, the reciprocal of ZoomInImage's 1.5, just as
    * 0.5 is the reciprocal of DoubleSizeImage's 2.0.
    */
   static class HalfSizeImage extends ZoomImage
   {
      public HalfSizeImage() { super(0.5d); nGestureMapMask = 32; }
   }

   static class ZoomOutImage extends ZoomImage
   {
      public ZoomOutImage() { super(0.6666666666666666d); nGestureMapMask = 32; }
   }

   static class ZoomInImage extends ZoomImage
   {
      public ZoomInImage() { super(1.5d); nGestureMapMask = 32; }
   }

   static class DoubleSizeImage extends ZoomImage
   {
      public DoubleSizeImage() { super(2.0d); nGestureMapMask = 32; }
   }

   /**
    * Base for the fixed-factor zoom actions; the factor is stored at construction and handed
    * unchanged to zoomImage on every event.
    */
   static class ZoomImage extends V2CAbstractAction
   {
      public ZoomImage(double dFactor) {
         // ZoomImage leaves nGestureMapMask at its inherited value; each subclass sets it to 32
         // after this super call returns.
         super(0);
         this.dFactor = dFactor;
      }

      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if (panel instanceof V2CAbstractImagePanel)
            ((V2CAbstractImagePanel)panel).zoomImage(dFactor);
      }

      /**
       * Not final and package-visible, so code in this package could change it after construction.
       */
      double dFactor;
   }

   static class MaximizeImage extends V2CAbstractAction
   {
      public MaximizeImage() { super(0); nGestureMapMask = 32; }
      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if (panel instanceof V2CAbstractImagePanel)
            ((V2CAbstractImagePanel)panel).maximizeImage();
      }
   }

   static class FitImage extends V2CAbstractAction
   {
      public FitImage() { super(0); nGestureMapMask = 32; }
      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if (panel instanceof V2CAbstractImagePanel)
            ((V2CAbstractImagePanel)panel).fitImage();
      }
   }

   static class Filter extends V2CAbstractAction
   {
      /**
       * Sets nInputMapMask to 192 and takes its route from the event source, not only from the
       * panel.
       */
      public Filter() { super(0); nInputMapMask = 192; }
      public void actionPerformed(ActionEvent ae) {
         Object  source = ae.getSource();
         V2CPanel panel = getSourcePanel(ae);

         // A menu item filters a thread panel by its selected text. A mini search field instead
         // passes itself, with both flags false, to a list table's filterTitle or a thread panel's
         // filterRes. Any other source type does nothing.
         if (source instanceof JMenuItem) {
            if (panel instanceof V2CAbstractThreadPanel)
               ((V2CAbstractThreadPanel)panel).filterResBySelectedText();
         } else if (source instanceof V2CAbstractMiniSearch) {
            if      (panel instanceof V2CListTable)
               ((V2CListTable )panel).filterTitle((V2CAbstractMiniSearch)source, false, false);
            else if (panel instanceof V2CThreadPanel)
               ((V2CThreadPanel)panel).filterRes ((V2CAbstractMiniSearch)source, false, false);
         }
      }
   }

   static class ToggleInactiveColumn extends V2CAbstractAction
   {
      public ToggleInactiveColumn() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         // The panel lookup is given the name "ThreadList", unlike the plain getSourcePanel calls.
         Object panel = getSourcePanel(ae, "ThreadList");
         boolean   b = getButtonState(ae.getSource());

         // setSelected runs before the type check, so the action's selected state follows the
         // button even when the static column setting is not changed.
         setSelected(b);

         if (panel instanceof V2CThreadList)
            V2CThreadList.setInactiveColumn(b);
      }
   }

   static class SetDefaultSortColumn extends V2CAbstractAction
   {
      public SetDefaultSortColumn() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object   panel = getSourcePanel(ae, "ThreadList");
         String com = ae.getActionCommand();
         // A null or empty command returns before the panel type is examined; any other command is
         // passed unchanged to the chosen setter.
         if (com == null || com.length() == 0) return;

         // Only board lists and favorite lists are handled; other panel types are ignored, even
         // though the lookup named "ThreadList".
         if      (panel instanceof V2CBoardList)
            V2CBoardList.setDefaultSortColumn(com);
         else if (panel instanceof V2CFavoriteList)
            V2CFavoriteList.setDefaultSortColumn(com);
      }
   }

   static class TogglePopupObscuredTitle extends V2CAbstractAction
   {
      public TogglePopupObscuredTitle() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         // The new state is applied through a static setter, with no panel lookup at all.
         V2CListTable.setPopupObscuredTitle(b);
      }
   }

   static class ToggleThreadTransparentHide extends V2CAbstractAction
   {
      public ToggleThreadTransparentHide() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         V2CBoardList.setThreadHideTransparent(b);
      }
   }

   static class SetThreadNGWord extends V2CAbstractAction
   {
      public SetThreadNGWord() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         // Whatever guessBoardItem returns is passed straight on without a check here.
         V2CThreadNGWordSet.setNGWord(guessBoardItem(ae));
      }
   }

   static class SetThreadTitleKW extends V2CAbstractAction
   {
      public SetThreadTitleKW() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         V2CThreadTitleKeywordSet.setKeyword(guessBoardItem(ae));
      }
   }

   static class ShowSelectedThread extends V2CAbstractAction
   {
      public ShowSelectedThread() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae, "ThreadList");

         // ShowSelectedThread and HideSelectedThread differ only in the flag given to
         // setSelectedThreadVisible.
         if (panel instanceof V2CBoardList)
            ((V2CBoardList)panel).setSelectedThreadVisible(true);
      }
   }

   static class HideSelectedThread extends V2CAbstractAction
   {
      public HideSelectedThread() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae, "ThreadList");

         if (panel instanceof V2CBoardList)
            ((V2CBoardList)panel).setSelectedThreadVisible(false);
      }
   }

   static class ToggleShowIcon extends V2CAbstractAction
   {
      public ToggleShowIcon() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         Object panel  = getSourcePanel(ae);
         boolean   b  = getButtonState(ae.getSource());

         // The panel type only decides which class's static setter receives the state. There is no
         // setSelected call, unlike TogglePopupObscuredLabel.
         if      (panel instanceof V2CBoardTree)
            V2CBoardTree   .setShowIcon(b);
         else if (panel instanceof V2CFavoritePanel)
            V2CFavoritePanel.setShowIcon(b);
      }
   }

   static class TogglePopupObscuredLabel extends V2CAbstractAction
   {
      public TogglePopupObscuredLabel() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         V2CTree.setPopupObscuredLabel(b);
      }
   }

   static class SetFontSize extends V2CAbstractAction
   {
      public SetFontSize() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Component invoker = getInvoker(ae);

         // Dispatches on the invoker component rather than the source panel; V2CTree is checked
         // before V2CListTable.
         if      (invoker instanceof V2CTree) V2CTree.setFontSize();
         else if (invoker instanceof V2CListTable)
                                        V2CListTable.setFontSize();
      }
   }

   static class TableColumnSetting extends V2CAbstractAction
   {
      public TableColumnSetting() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         // Opens the column setting panel through a static call, whatever the event's source.
         V2CThreadList.showColumnSettingPanel();
      }
   }

   static class ResetDisplay extends V2CAbstractAction
   {
      /**
       * Sets nInputMapMask to 216, then resets whichever of a list table or thread panel the event
       * came from.
       */
      public ResetDisplay() { super(0); nInputMapMask = 216; }
      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if      (panel instanceof V2CListTable)
            ((V2CListTable)panel).resetDisplay();
         else if (panel instanceof V2CThreadPanel)
            ((V2CThreadPanel)panel).resetDisplay();
      }
   }

   static class AddToNGWord extends V2CAbstractAction
   {
      public AddToNGWord() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object   panel = getSourcePanel(ae);

         // The action command is forwarded unchanged as the argument, and it may be null.
         // AddToNGID is the only one of the four NG actions that passes no command.
         if (panel instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel)panel).addToNGWord(ae.getActionCommand());
      }
   }

   static class AddToNGID extends V2CAbstractAction
   {
      public AddToNGID() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object   panel = getSourcePanel(ae);

         if (panel instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel)panel).addToNGID();
      }
   }

   static class AddToNGMail extends V2CAbstractAction
   {
      public AddToNGMail() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object   panel = getSourcePanel(ae);

         if (panel instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel)panel).addToNGMail(ae.getActionCommand());
      }
   }

   static class AddToNGName extends V2CAbstractAction
   {
      public AddToNGName() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object   panel = getSourcePanel(ae);

         if (panel instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel)panel).addToNGName(ae.getActionCommand());
      }
   }

   static class ShowRanking extends V2CAbstractAction
   {
      public ShowRanking() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object   panel = getSourcePanel(ae);

         // Only a full V2CThreadPanel is accepted here, not any V2CAbstractThreadPanel.
         if (panel instanceof V2CThreadPanel)
            ((V2CThreadPanel)panel).showRanking(ae.getActionCommand());
      }
   }

   static class SetResPopup extends V2CAbstractAction
   {
      public SetResPopup() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         V2CThreadPopup.setResPopup();
      }
   }

   static class ToggleAltFont extends V2CAbstractAction
   {
      public ToggleAltFont() {
         // Passes 2 to the superclass like the toggle actions, yet never reads button state; the
         // panel flips the font on its own.
         super(2);
         nInputMapMask = 16;
      }

      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if (panel instanceof V2CThreadPanel)
            ((V2CThreadPanel)panel).toggleAltFont();
      }
   }

   static class ToggleUseResHideCache extends V2CAbstractAction
   {
      public ToggleUseResHideCache() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         // Passes the state on without setSelected, unlike the neighbouring NG-word toggles.
         V2CNGWordMatrix.setUseCache(getButtonState(ae.getSource()));
      }
   }

   static class ToggleTransparentHide extends V2CAbstractAction
   {
      public ToggleTransparentHide() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         // setSelected runs before the static setter, keeping the action in step with the button.
         setSelected(b);

         V2CNGWordMatrix.setTransparent(b);
      }
   }

   static class ToggleIDRecursiveHide extends V2CAbstractAction
   {
      public ToggleIDRecursiveHide() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         V2CNGWordMatrix.setIDRecursive(b);
      }
   }

   static class ToggleRecursiveHide extends V2CAbstractAction
   {
      public ToggleRecursiveHide() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         V2CNGWordMatrix.setRecursive(b);
      }
   }

   static class ToggleHideThisRes extends V2CAbstractAction
   {
      public ToggleHideThisRes() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean   b = getButtonState(ae.getSource());
         // The panel lookup is named "ThreadView"; the button state is read before the type check
         // but used only when the panel is a thread panel.
         Object panel = getSourcePanel(ae, "ThreadView");

         if (panel instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel)panel).setHideThisRes(b);
      }
   }

   static class ToggleBookmark extends V2CAbstractAction
   {
      public ToggleBookmark() {
         super(2);
         nGestureMapMask = 16;
      }

      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae, "ThreadView");

         // Returns early for a non-thread panel, so a gesture's start point is never read in that
         // case.
         if (!(panel instanceof V2CAbstractThreadPanel)) return;

         V2CAbstractThreadPanel atp = (V2CAbstractThreadPanel)panel;

         // A gesture toggles the bookmark at the point where the gesture began; any other event
         // sets it explicitly from the button state, so repeated clicks cannot drift out of step
         // with the button.
         if (ae instanceof V2CGestureActionEvent)
            atp.toggleBookmark(((V2CGestureActionEvent)ae).getStartPoint());
         else
            atp.setBookmark(getButtonState(ae.getSource()));
      }
   }

   static class ResToSelText extends V2CAbstractAction
   {
      public ResToSelText() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if (panel instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel)panel).resToSelText();
      }
   }

   static class ResToThisRes extends V2CAbstractAction
   {
      public ResToThisRes() { super(0); }
      public void actionPerformed(ActionEvent ae) {
         String   com = ae.getActionCommand();
         Object panel = getSourcePanel(ae);

         // The flag is true only when the command is exactly "C"; a null command gives false.
         if (panel instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel)panel)
               .resToThisRes((com != null) && com.equals("C"));
      }
   }

   /**
    * The four auto-reload mode subclasses differ only in the code passed to ToggleARMode, and each
    * code is handed to toggleARMode verbatim.
    */
   static class ToggleARAutoSearchNext extends ToggleARMode
   {
      public ToggleARAutoSearchNext() { super("AN"); }
   }

   static class ToggleARShortMode extends ToggleARMode
   {
      public ToggleARShortMode() { super("SH"); }
   }

   static class ToggleARPageScrollMode extends ToggleARMode
   {
      public ToggleARPageScrollMode()   { super("PS"); }
   }

   static class TogglePauseAutoReload extends ToggleARMode
   {
      public TogglePauseAutoReload() { super("P"); }
   }

   static class ToggleARMode extends V2CAbstractAction
   {
      public ToggleARMode(String sCommand) {
         super(0);
         this.sCommand    = sCommand;
         // Every mode sets both masks to 16, the same values StartAutoReload and StopAutoReload
         // use.
         nInputMapMask   = 16;
         nGestureMapMask = 16;
      }

      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if (panel instanceof V2CThreadPanel)
            ((V2CThreadPanel)panel).toggleARMode(sCommand);
      }

      /**
       * Fixed at construction, so one action instance always toggles the same mode.
       */
      final String sCommand;
   }

   static class StopAutoReload extends V2CAbstractAction
   {
      public StopAutoReload() {
         super(0);
         nInputMapMask   = 16;
         nGestureMapMask = 16;
      }

      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         if (panel instanceof V2CThreadPanel)
            ((V2CThreadPanel)panel).stopAutoReload();
      }
   }

   static class StartAutoReload extends V2CAbstractAction
   {
      public StartAutoReload() {
         super(0);
         nInputMapMask   = 16;
         nGestureMapMask = 16;
      }

      public void actionPerformed(ActionEvent ae) {
         Object panel = getSourcePanel(ae);

         // Calls startAutoReload with true; only V2CThreadPanel sources are handled.
         if (panel instanceof V2CThreadPanel)
            ((V2CThreadPanel)panel).startAutoReload(true);
      }
   }

   static class ToggleARKeepInterval extends V2CAbstractAction
   {
      public ToggleARKeepInterval() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         // Like the other auto-reloader toggles, setSelected runs first and the state is then
         // stored through a static setter, with no panel lookup.
         setSelected(b);

         V2CAutoReloader.setKeepInterval(b);
      }
   }

   static class ToggleARNextThreadIfAny extends V2CAbstractAction
   {
      public ToggleARNextThreadIfAny() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         // The same two-step order applies here: mirror the button state, then pass it to the
         // static setter.
         V2CAutoReloader.setNextThreadIfAny(b);
      }
   }

   static class ToggleStartARImmediately extends V2CAbstractAction
   {
      public ToggleStartARImmediately() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         // Passing the same boolean to both calls keeps the action's selection and the reloader
         // setting equal after every event.
         V2CAutoReloader.setStartImmediately(b);
      }
   }

}
