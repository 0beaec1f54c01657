package org.welrazo.v2c;
import java.awt.event.FocusListener;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class V2CThreadPanel extends V2CAbstractThreadPanel
  implements
    FocusListener
{
    static int nMaxThreadCache = 10;

    static final HashMap hmOpenThread = new HashMap();

    static Reference refImgOwner;

    V2CWritePanel vwpWritePanel;
    boolean bWithTab, bAutoLoad, bGoToLastViewPosition;


    static V2CThreadPanel vTwitterHiddenPanel;
    static ArrayList alFloatingPanels;

    /**
     * Looks up or creates the panel for v2cTI under the hmOpenThread lock, so two callers cannot
     * create two panels for one thread. Returns null when no panel is open and the thread has no
     * fetched responses.
     */
    private static V2CThreadPanel loadThreadIfNotLoaded0(V2CThreadItem v2cTI)
    {
        V2CThreadPanel threadPanel;

        synchronized (hmOpenThread)
        {
            if ((threadPanel = getOpenPanel(v2cTI)) != null)
            {
                if (threadPanel.bAutoLoad)
                {
                    // The flag is cleared before displaying, so an auto-load panel is displayed
                    // only once.
                    threadPanel.bAutoLoad = false;
                    threadPanel.displayThread(false);
                }
            }
            else
            {
                if (v2cTI.getNResGet() > 0)
                {
                    threadPanel = new V2CThreadPanel(v2cTI, false);
                    // The panel is registered before loadThread, so a lookup made during loading
                    // finds this panel instead of creating another.
                    putOpenPanel(v2cTI, threadPanel);
                    threadPanel.loadThread();
                }
            }
        }
        return threadPanel;
    }

    // 'S': selected panel only; 'L': panels of active threads; 'A': all loaded panels
    static void reloadLocalDat(String sType)
    {
        boolean     bAllPanels = false;
        TPIterator tpIterator;
        V2CThreadPanel threadPanel;

        // Only a one-letter type is accepted. Null or longer input returns without repainting,
        // while an unknown single letter still reaches the repaint below.
        if (sType == null || sType.length() != 1)
            return;

        switch (sType.charAt(0))
        {
        default:
            break;

        case 'S':
            if (null != (threadPanel = getActivePanel()))
            {
                threadPanel.reReadLocalDat();
            }
            break;

        case 'A':
            bAllPanels = true;
            // fall through
        case 'L':
            tpIterator = getTPIterator();
            while (tpIterator.hasNext())
            {
                threadPanel = tpIterator.next();
                // Panels still waiting for auto-load have no content yet and are skipped.
                if (! threadPanel.bAutoLoad)
                {
                    if (bAllPanels || threadPanel.getThreadItem().isActive())
                        threadPanel.reReadLocalDat();
                }
            }
        }

        repaintActivePanels();
    }

    /**
     * Created on first use and then reused. It is registered in the open-panel map so that the
     * broadcast methods below also reach it.
     */
    static V2CThreadPanel getTwitterHiddenThreadPanel()
    {
        if (vTwitterHiddenPanel != null)
            return vTwitterHiddenPanel;
        V2CThreadItem v2cTITmp = V2CTwitterBBS.getHiddenThread();
        V2CThreadPanel threadPanel = new V2CThreadPanel(v2cTITmp,false);
        vTwitterHiddenPanel = threadPanel;
        putOpenPanel(v2cTITmp,threadPanel);
        return threadPanel;
    }

    /**
     * The list exists only while at least one popup is floating. It is created on the first
     * floating popup and reset to null once the last one is removed, so readers treat null as
     * "none".
     */
    static void floatingStateChanged(V2CThreadPopup floatingPanel)
    {
        ArrayList alFloatingPanels0;
        int i;

        // The field is copied to a local first, so that a concurrent reset to null cannot leave
        // this method holding a null list.
        if ((alFloatingPanels0 = alFloatingPanels) == null)
        {
            if (! floatingPanel.bFloating)
                return;
            alFloatingPanels0 = new ArrayList(); // No synchronized here
            alFloatingPanels = alFloatingPanels0;
        }
        synchronized (alFloatingPanels0)
        {
            if (floatingPanel.bFloating)
            {
                alFloatingPanels0.add(floatingPanel);
            }
            else
            {
                // Removes only the last matching entry.
                for (i = alFloatingPanels0.size() - 1; i >= 0; --i)
                {
                    if (alFloatingPanels0.get(i) == floatingPanel)
                    {
                        alFloatingPanels0.remove(i);
                        if (alFloatingPanels0.size() == 0)
                            alFloatingPanels = null;
                        break;
                    }
                }
            }
        }
    }

    static void notifyLinkStateChangeForFloatingPopup(V2CLink v2cL, boolean bImage)
    {
        ArrayList alFloatingPanels0;
        int         i;
        V2CThreadPopup floatingPanel;

        // A null list means no popup is floating, so there is nothing to notify.
        if ((alFloatingPanels0 = alFloatingPanels) != null)
            synchronized (alFloatingPanels0)
            {
                for (i = alFloatingPanels0.size() - 1; i >= 0; --i)
                {
                    floatingPanel = (V2CThreadPopup) alFloatingPanels0.get(i);
                    if (bImage)
                        floatingPanel.imageThumbnailCreated(v2cL);
                    else
                        floatingPanel.redrawLinkState(v2cL);
                }
            }
    }

    static void deleteTab(V2CThreadItem v2cTI)
    {
        V2CThreadPanel threadPanel;

        synchronized (hmOpenThread)
        {
            if ((threadPanel = (V2CThreadPanel) getOpenPanel(v2cTI)) == null)
                return;
            // Only the map update is done under the lock. The tab is removed from the display pane
            // after the lock is released.
            hmOpenThread.remove(v2cTI);
        }
        V2CMain.getDisplayPane().removePanel(threadPanel);
    }

    static void threadLogWillBeDeleted(V2CThreadItem v2cTI)
    {
        V2CThreadPanel threadPanel;

        if ((threadPanel = getOpenPanel(v2cTI)) != null)
            threadPanel.threadLogWillBeDeleted();
    }

    static void threadLogDeleted(V2CThreadItem v2cTI, boolean     bAutoNotify)
    {
        V2CThreadPanel threadPanel;
        V2CThreadPopup floatingPanel;
        ArrayList alFloatingPanels0;
        int         i;

        synchronized (hmOpenThread)
        {
            if ((threadPanel = (V2CThreadPanel) getOpenPanel(v2cTI)) == null)
                return;

            // The panel is unlocked and unregistered before it navigates back or closes, so it is
            // no longer found as the open panel for this thread.
            threadPanel.setLocked(false);
            hmOpenThread.remove(v2cTI);
        }
        threadPanel.goBackHistoryOrCloseTab(bAutoNotify);

        if ((alFloatingPanels0 = alFloatingPanels) != null)
            synchronized (alFloatingPanels0)
            {
                // Iterating from the end keeps index-based removal from skipping entries.
                for (i = alFloatingPanels0.size() - 1; i >= 0; --i)
                {
                    floatingPanel = (V2CThreadPopup) alFloatingPanels0.get(i);
                    if (floatingPanel.getThreadItem() == v2cTI)
                    {
                        alFloatingPanels0.remove(i);
                        // The popup is already out of the list, so any floatingStateChanged call
                        // made while it closes finds nothing to remove.
                        floatingPanel.bFloating = false;
                        floatingPanel.closePopupWindow();
                    }
                }
                if (alFloatingPanels0.size() == 0)
                    alFloatingPanels = null;
            }
    }

    /**
     * No range check is applied here.
     */
    static void setMaxThreadCache(int maxThreadCache)
    {
        nMaxThreadCache = maxThreadCache;
    }

    static void restoreDefaultMaxThreadCache()
    {
        // This must match the initial value of nMaxThreadCache.
        nMaxThreadCache = 10;
    }

    /**
     * Only the highest set bit takes effect. For example, 0x06 runs only applyNGKWordToPanels, and
     * 0x18 runs only the full style reload, which already recalculates layouts.
     */
    static void requestChange(int nRequest)
    {
        if ((nRequest & 0x10) != 0)
        {
            V2CThreadStyle.reloadAll();
            recalcLayoutAll();
        }
        else if ((nRequest & 0x08) != 0)
        {
            styleChanged();
        }
        else if ((nRequest & 0x04) != 0)
        {
            applyNGKWordToPanels();
        }
        else if ((nRequest & 0x02) != 0)
        {
            V2CMain.getDisplayPane().checkThreadIcon();
            V2CMain.v2cMain.repaint();
        }
        else if ((nRequest & 0x01) != 0)
        {
            repaintActivePanels();
        }
    }

    /**
     * Returns the selected thread panels in reverse order of getSelectedPanels, dropping
     * non-thread panels. The result is an empty array when none are selected.
     */
    static V2CThreadPanel[] getActivePanels()
    {
        V2CPanel[] activePanels = V2CMain.getDisplayPane().getSelectedPanels();
        V2CPanel     activePanel;
        ArrayList  alNew = new ArrayList();
        int          i;

        for (i = activePanels.length - 1; i >= 0; --i)
        {
            activePanel = activePanels[i];
            if (activePanel instanceof V2CThreadPanel)
                alNew.add(activePanel);
        }
        return (V2CThreadPanel[]) alNew.toArray(new V2CThreadPanel[alNew.size()]);
    }

    static V2CThreadPanel getActivePanel()
    {
        V2CPanel activePanel;

        if ((activePanel = V2CMain.getDisplayPane().getSelectedPanel()) instanceof V2CThreadPanel)
            return (V2CThreadPanel) activePanel;
        return null;
    }

    /**
     * bInvalidate forces a full repaint. Otherwise only the drawing area is repainted.
     */
    static void repaintActivePanel(boolean bInvalidate)
    {
        V2CThreadPanel activePanel;

        if ((activePanel = getActivePanel()) != null)
            if (bInvalidate)
                activePanel.forceRepaint();
            else
                activePanel.repaintDrawingArea();
    }

    static void repaintActivePanel()
    {
        repaintActivePanel(false);
    }

    static void repaintActivePanels(boolean bInvalidate)
    {
        V2CThreadPanel[] activePanels = getActivePanels();
        V2CThreadPanel     activePanel;
        int              i;

        for (i = activePanels.length - 1; i >= 0; --i)
        {
            activePanel = activePanels[i];
            if (bInvalidate)
                activePanel.forceRepaint();
            else
                activePanel.repaintDrawingArea();
        }
    }

    static void repaintActivePanels()
    {
        repaintActivePanels(false);
    }

    /**
     * Returns true only when the selection of the topmost popup of the active panel was copied, so
     * the caller can fall back to its own copy handling.
     */
    static boolean copyTopThreadPopupSelText()
    {
        V2CPopupPanel      floatingPanel;
        V2CThreadPopup threadPopup;
        V2CThreadPanel       threadPanel;

        if ((threadPanel = getActivePanel()) != null
         && (floatingPanel = threadPanel.getTopPopup()) instanceof V2CThreadPopup
         && (threadPopup = (V2CThreadPopup) floatingPanel).isSelectionActive())
        {
            threadPopup.copySelText();
            return true;
        }
        return false;
    }

    static void clearImgOwner()
    {
        refImgOwner = null;
    }

    /**
     * Every open panel is flagged, including panels still awaiting auto-load, so they pick up the
     * change when first shown.
     */
    static void imageChanged()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            threadPanel.getBGISetting().imageChanged();
            threadPanel.bImageChanged = true;
        }
        repaintActivePanels();
    }

    static void recalcLayoutAll()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.getDefaultResStyle(true);
                threadPanel.rememberViewPosition();
                threadPanel.bGoToLastViewPosition = true;
                threadPanel.contentHeightCompletelyChanged();
            }
        }
        repaintActivePanels();
    }

    /**
     * Uses two passes. Every panel saves its position and clears its drawing parameters before any
     * panel recomputes its content height. The second pass takes a fresh snapshot, and no repaint
     * is requested here.
     */
    static void styleCompletelyChanged()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.rememberViewPosition();
                threadPanel.clearDrawingParameters();
            }
        }
        tpIterator = getTPIterator();
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.bGoToLastViewPosition = true;
                threadPanel.contentHeightCompletelyChanged();
            }
        }
    }

    static void setTwitterDisplayConstants(int nAvatarSize, int nFontSize, int nMessageFontSize)
    {
        // Avatar size is clamped to 12..48. Font sizes of zero or less mean "not set" and pass
        // through unclamped. For example, 60 becomes 50, 3 becomes 5, and 0 stays 0.
        nAvatarSize = V2CMiscUtil.restrictRange(12, nAvatarSize, 48);
        if (nFontSize > 0)
            nFontSize = V2CMiscUtil.restrictRange(5, nFontSize, 50);
        if (nMessageFontSize > 0)
            nMessageFontSize = V2CMiscUtil.restrictRange(5, nMessageFontSize, 50);

        // Nothing is stored or reloaded when all three values are unchanged.
        if (nAvatarSize == nSNSAvatarSize
         && nFontSize == TWITTER_FONTSIZE
         && nMessageFontSize == TWITTER_MESSAGEFONTSIZE)
            return;
        nSNSAvatarSize = nAvatarSize;
        TWITTER_FONTSIZE = nFontSize;
        TWITTER_MESSAGEFONTSIZE = nMessageFontSize;

        V2CProperty prop = V2CBBS.getTwitterBBS().getProperty();
        // With all values at their defaults (avatar 48, fonts not set), the property is removed.
        // Otherwise only the non-default values are packed.
        if (nAvatarSize == 48 && nFontSize <= 0 && nMessageFontSize <= 0)
        {
            prop.remove("ThreadView.SNSDisplayConf:");
        }
        else
        {
            V2CPackedPropValue pgpSettings = new V2CPackedPropValue();
            if (nAvatarSize != 48)
                pgpSettings.setInt('I', nAvatarSize);
            if (nFontSize > 0)
                pgpSettings.setInt('F', nFontSize);
            if (nMessageFontSize > 0)
                pgpSettings.setInt('M', nMessageFontSize);
            prop.putPackedValue("ThreadView.SNSDisplayConf:", pgpSettings);
        }

        V2CThreadStyle.reloadTwitterStyles();
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            // Only loaded Twitter panels re-check their style.
            if (! threadPanel.bAutoLoad && threadPanel.bTwitter)
                threadPanel.checkThreadStyleChange(null);
        }
        repaintActivePanels();
    }

    static void reloadThreadStyle()
    {
        V2CThreadPanel activePanel;
        V2CThreadStyle        newStyle;
        TPIterator           tpIterator;

        if ((activePanel = getActivePanel()) == null)
            return;
        // The style is reloaded for the active panel's thread. A null result means nothing
        // changed, and then no panel is touched.
        if ((newStyle = V2CThreadStyle.reload(activePanel.getThreadItem(), activePanel.vNormalThreadStyle)) == null)
            return;

        for (tpIterator = getTPIterator(); tpIterator.hasNext();)
            tpIterator.next().checkThreadStyleChange(newStyle);
        repaintActivePanels();
    }

    static void threadStyleSelectionChanged()
    {
        TPIterator tpIterator = getTPIterator();

        while (tpIterator.hasNext())
            tpIterator.next().checkThreadStyleChange(null);
        repaintActivePanels();
    }

    static void styleChanged()
    {
        styleChanged(null);
    }

    static void styleChanged(V2CBoardItem v2cBI)
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().setStyleChanged(v2cBI);
        repaintActivePanels();
    }

    static void notifyDefaultFontChanged()
    {
        // The order matters here. Panels are notified first, then the SS font, and the style
        // metrics are cleared and reloaded before each panel recomputes its default response style
        // against the reloaded styles.
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
            tpIterator.next().defaultFontChanged();
        V2CSSFont.defaultFontChanged();

        V2CThreadStyle.clearFontMetrics();
        V2CThreadStyle.reloadAll();
        for (tpIterator = getTPIterator(); tpIterator.hasNext();)
        {
            threadPanel = tpIterator.next();
            threadPanel.getDefaultResStyle(true);
            if (threadPanel.vwpWritePanel != null)
                threadPanel.vwpWritePanel.defaultFontChanged();
        }
        repaintActivePanels();
    }

    static void notifyUseDefaultFontChanged()
    {
        new HashSet();

        for (TPIterator tpIterator = getTPIterator(); tpIterator.hasNext();)
        {
            V2CThreadPanel threadPanel = (V2CThreadPanel) tpIterator.next();
            if (! threadPanel.bAutoLoad && threadPanel.vwpWritePanel != null)
                threadPanel.vwpWritePanel.defaultFontChanged();
        }
    }

    static void autoAAChanged()
    {
        V2CThreadPanel threadPanel;

        // With auto AA off, a general style change replaces the per-panel AA check.
        if (! bAutoAA)
        {
            styleChanged();
            return;
        }
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.rememberViewPosition();
                threadPanel.checkAA();
                threadPanel.bStyleChanged = true;
            }
        }
        repaintActivePanels();
    }

    static void altFontChanged()
    {
        V2CThreadPanel threadPanel;

        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.rememberViewPosition();
                // Here the AA check runs only when auto AA is on, but the style is marked changed
                // either way.
                if (bAutoAA)
                    threadPanel.checkAA();
                threadPanel.bStyleChanged = true;
            }
        }
        repaintActivePanels();
    }

    static void keywordChanged()
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().resetKeywordHighlight();
        repaintActivePanels();
    }

    static void useTwitpic()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CWritePanel vwpTmp;

        while (tpIterator.hasNext())
        {
            if ((vwpTmp = tpIterator.next().vwpWritePanel) != null)
                vwpTmp.resetNameAndMail();
        }
    }

    static void updateWritePanels()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            if ((threadPanel = tpIterator.next()).vwpWritePanel != null)
                threadPanel.vwpWritePanel.updateWritePanelStatus();
        }
    }

    static void notifyNGWordChanged()
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().ngWordChanged();
    }

    static void applyNGKWordToPanels()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.applyNGKWord(true, true, true);
        }
    }

    static void applyNGWordToPanels(char cType, V2CThreadItem v2cTIExcepted)
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.applyNGWord(cType, v2cTIExcepted);
        }
    }

    static void clearNGWordOfPanels()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.ngWordCleared();
        }
    }

    static void notifyNGWordCleared()
    {
        V2CThreadPanel activePanel;

        if ((activePanel = getActivePanel()) == null)
            return;
        activePanel.ngWordCleared();
    }

    static void permanentIDChanged(V2CBoardItem v2cBI)
    {
        V2CThreadItem v2cTI;
        V2CThreadPanel    threadPanel;
        TPIterator        tpIterator = getTPIterator();

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad
             && (v2cTI = threadPanel.getThreadItem()).getBoardItem() == v2cBI)
                threadPanel.applyNGWord();
        }
    }

    static void checkNG(Object objNewNG)
    {
        V2CThreadPanel    threadPanel;

        // For a thread item, only its attached panel is refiltered. For a board item, every open
        // panel of that board is refiltered, including auto-load panels. Other objects are
        // ignored.
        if (objNewNG instanceof V2CThreadItem)
        {
            if ((threadPanel = getAttachedPanel((V2CThreadItem) objNewNG)) != null)
                threadPanel.applyNGKWord(true, true, true);
        }
        else if (objNewNG instanceof V2CBoardItem)
        {
            TPIterator tpIterator = getTPIterator();
            while (tpIterator.hasNext())
                if (objNewNG == (threadPanel = tpIterator.next()).getThreadItem().getBoardItem())
                    threadPanel.applyNGKWord(true, true, true);
        }
    }

    static void replaceStrTxtReloaded(boolean bTwitter)
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            // Only panels of the matching kind (Twitter or not) reload their replacement text.
            if (bTwitter == threadPanel.isTwitter())
                threadPanel.reloadReplaceStrTxt();
        }
    }

    static void resetLinkTypeCheckAll()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.resetLinkTypeCheck();
        }
        repaintActivePanels();
    }

    static void setRecursiveOrTransparentHideAll(boolean bRecursive)
    {
        V2CThreadPanel[] activePanels = getActivePanels();
        V2CThreadPanel     threadPanel;
        int              i;
        TPIterator        tpIterator;

        // Popups of the selected panels are closed before the hide mode changes on every loaded
        // panel.
        for (i = activePanels.length - 1; i >= 0; --i)
            if ((threadPanel = activePanels[i]) != null)
                threadPanel.closeChildPopups(true);

        for (tpIterator = getTPIterator(); tpIterator.hasNext();)
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.setRecursiveOrTransparentHide(bRecursive);
        }
    }

    static void defaultColorChanged()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
            if ((threadPanel = tpIterator.next()).vwpWritePanel != null)
                threadPanel.vwpWritePanel.defaultColorChanged();
    }

    static void saveStates()
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().saveState();
    }

    static void notifyUseCurrentStyleForInnerResChanged()
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().useCurrentStyleForInnerResChanged();
    }

    static void notifyUpdateThread(V2CBoardItem v2cBITarget)
    {
        V2CThreadPanel    threadPanel;
        V2CThreadViewPane displayPane;
        TPIterator         tpIterator;

        displayPane = V2CMain.getDisplayPane();
        tpIterator = getTPIterator();
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            // Panels without a tab are skipped.
            if (! threadPanel.bWithTab)
                continue;
            // The icon is refreshed only when a specific board is given.
            if (v2cBITarget != null)
                displayPane.setIcon(threadPanel, threadPanel.vtiThreadItem.getIcon());
            threadPanel.subjectTxtChanged(v2cBITarget);
        }
        V2CMain.getDisplayPane().updateAllTabColors();
    }

    static void notifyUpdateThread(V2CThreadItem v2cTITarget)
    {
        V2CThreadViewPane displayPane;
        V2CThreadPanel      threadPanel;

        // Nothing happens when the thread has no open panel or its panel has no tab.
        if ((threadPanel = getOpenPanel(v2cTITarget)) == null || ! threadPanel.bWithTab)
            return;
        displayPane = V2CMain.getDisplayPane();
        displayPane.setIcon(threadPanel, v2cTITarget.getIcon());
        displayPane.updateTabColor(threadPanel);
    }

    static boolean find(boolean bReverse)
    {
        V2CThreadPanel activePanel;

        if ((activePanel = getActivePanel()) != null)
            return activePanel.searchRes(bReverse);
        return false;
    }

    static void closeThreadWithNoNewLink()
    {
        V2CThreadViewPane displayPane;
        V2CThreadPanel panel;
        TPIterator     tpIterator;
        ArrayList list = new ArrayList();
        int        i;

        // Candidates are gathered first, so every tabbed panel is checked before any tab is
        // removed.
        for (tpIterator = getTPIterator(); tpIterator.hasNext();)
        {
            panel = tpIterator.next();
            if (! panel.bWithTab)
                continue;
            if (! panel.hasLinkInNewRes())
                list.add(panel);
        }
        displayPane = V2CMain.getDisplayPane();
        for (i = 0; i < list.size(); ++i)
            displayPane.removePanel((V2CThreadPanel)list.get(i));
    }


    static void checkAllThumbnailKey()
    {
        TPIterator     tpIterator = getTPIterator();

        while (tpIterator.hasNext())
            tpIterator.next().checkThumbnailKey();
    }


    // Iterates over a snapshot of the live open panels; cleared references are purged from the map.
    static class TPIterator
    {
        final Iterator itOpenPanels;

        TPIterator()
        {
            Iterator       itRefVals;
            Object       objPanel;
            Reference refPanel;

            // Collect the panels under the lock, but iterate only after the lock is released.
            HashSet setValues = new HashSet();
            synchronized (hmOpenThread)
            {
                itRefVals = hmOpenThread.values().iterator();
                while (itRefVals.hasNext())
                {
                    refPanel = (Reference) itRefVals.next();
                    if ((objPanel = refPanel.get()) instanceof V2CThreadPanel)
                        setValues.add(objPanel);
                    else
                        itRefVals.remove();
                }
            }
            itOpenPanels = setValues.iterator();
        }

        public boolean hasNext()
        {
            return itOpenPanels.hasNext();
        }

        public V2CThreadPanel next()
        {
            return (V2CThreadPanel) itOpenPanels.next();
        }
    }
}
