package org.welrazo.v2c;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.image.VolatileImage;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class V2CThreadPanel
	extends V2CAbstractThreadPanel
	implements FocusListener
{
/**
 * 書き込みパネル。
 * 
 * あらかじめ生成しておいて必要な時に表示するのでもないかぎりこれが null
 * の場合は書き込みパネルは生成されていない。
 */
	V2CWritePanel vwpWritePanel;

/**
 * 書き込みパネルを表示する場合に1ピクセル高の仕切りを表示する
 * JPanel。このオブジェクトの親は当オブジェクトとなる。
 */
	JPanel jpDivider;

	boolean bDisplayed;
	boolean bFiltered;
	/**
	 * Volatile so that a request set from another thread is seen by the next paint.
	 */
	volatile boolean bRequestCalcHeight;
	boolean bGoToLastViewPosition;
	boolean bReallyJumpToNewResTop;
	boolean bFocusRequestAfterUpdate;
	/**
	 * -1 means no pane mode change is pending.
	 */
	int nHeightBeforePaneModeChange = -1;
	boolean bTwitterAutoUpdateRequest;
	boolean bReplaying;
	boolean bReplayControllerShown;

	
/**
 * 書き込みパネルを閉じる。
 */
	void closeWritePanel( boolean isSwitchWritePanelPosition )
	{
		V2CWritePanel writePanel =  vwpWritePanel;

		if ( ! bWritePanelShown || writePanel == null ) {
			return;
		}

		final boolean closeDiscarded;

		bWritePanelShown = false;
		closeDiscarded = writePanel.setPanelVisible( false );
	
		// UI updates are skipped once the thread panel is closed. State is still saved below.
		if ( ! bClosed ) {
			if ( ! writePanel.isInWindow() ) {
				jpDivider.setVisible( false );
				bImageChanged = true;
				revalidate();
			
				requestFocusInWindow();
			}

			// The preview survives when only the panel's position is being switched.
			if ( ! isSwitchWritePanelPosition && bDrawWritePreview ) {
				bDrawWritePreview = false;
				writePreviewChanged( true );
			}
		}

		writePanel.resetNameAndMail();

		if ( bTwitter ) {
			clearTweetInfo();
			
			if ( closeDiscarded ) {
				writePanel.updateMiscState( false );
			}
		}
		
		writePanel.saveState();
		V2CAction.setSelected( "OpenWritePanel", false );

		// When setPanelVisible(false) returns true, the write panel and divider are kept for
		// reuse; otherwise both references are dropped, so the next open builds new ones.
		if ( ! closeDiscarded ) {
			vwpWritePanel = null;
			jpDivider = null;
		}

		if ( ! bClosed) {
			repaintDrawingArea();
		}
	}

	
/**
 * 書き込みパネルの表示を切り替える。
 */
	void toggleWritePanel()
	{
		toggleWritePanel( getUseWriteWindow(), false );
	}

/**
 * 書き込みパネルの表示を切り替える。
 * 
 * すでに表示されている場合も移動をおこなう。
 */
	void toggleWritePanel( boolean openInFrame )
	{
		toggleWritePanel( openInFrame, true );
	}

/**
 * 書き込みパネルの表示を切り替える。
 */
	private void toggleWritePanel(
		boolean	openInFrame,
		boolean	doAllowMove
		)
	{
		if ( bWritePanelShown ) {
			// When moving is allowed and the requested location differs, the panel is reopened
			// there instead of closed.
			if ( doAllowMove
				&& vwpWritePanel != null
				&& openInFrame != vwpWritePanel.isInWindow() )
			{
				openWritePanel( openInFrame, true, true );
			}
			else if ( ! bNewThread ) {
				closeWritePanel( false );
			}
		}
		else {
			openWritePanel( openInFrame, true, true );
		}
	}
	

/**
 * 書き込みパネルの表示領域を更新する。
 */
	void resizeWritePanel()
	{
		// Requires vwpWritePanel and jpDivider to be non-null. A panel in its own window takes no
		// space here.
		if ( vwpWritePanel.isInWindow() ) {
			return;
		}
	
	/* スレッド表示領域とパネルの仕切り */
		int nDividerBottomOffset;
		int nDividerY;
	
		final Insets insets = getInsets();
		final int nPanelHeight = getHeight();
		final int nPanelWidth = getWidth() - insets.left - insets.right;

		final Rectangle writePanelBounds = vwpWritePanel.getBounds();
		final Rectangle dividerBounds = jpDivider.getBounds();
	
		// Space left under the write panel, added to the divider so the panel stays pinned to the
		// bottom. Example: height 600, panel y 400, height 150 gives offset 50; divider y 380
		// becomes 430.
		nDividerBottomOffset = nPanelHeight - writePanelBounds.y
			- writePanelBounds.height;
	
		/* 変更後の境界の位置を算出 */
		nDividerY = dividerBounds.y + nDividerBottomOffset;
		
		// The divider stays at least one line below the top (10 px while lineHeight is 0) and
		// never below the panel's height.
		if ( lineHeight > 0 ) {
			if ( nDividerY < lineHeight ) {
				nDividerY = lineHeight;
			}
		}
		else if ( nDividerY < 10 ) {
			nDividerY = 10;
		}
	
		if ( nPanelHeight < nDividerY ) {
			nDividerY = nPanelHeight;
		}
		
	/* 変更後の境界の位置を設定 */
		nThreadDisplayHeight = nDividerY;
		
		dividerBounds.x = insets.left;
		dividerBounds.y = nDividerY - insets.bottom;
		dividerBounds.width = nPanelWidth;
		jpDivider.setBounds( dividerBounds );
	
		writePanelBounds.x = insets.left;
		writePanelBounds.y = dividerBounds.y + dividerBounds.height;
		writePanelBounds.width = dividerBounds.width;
		// Height is kept at least 1 even when the divider sits at the bottom.
		writePanelBounds.height =
			Math.max( 1, nPanelHeight - writePanelBounds.y - insets.bottom );
	
		vwpWritePanel.setBounds( writePanelBounds );
		rDrawingArea = null;
	}

	
	V2CResItem getResItemForWritePreview( int resNum )
	{
		return vwpWritePanel != null
			? vwpWritePanel.getResItemForWritePreview( resNum )
			: null
			;
	}


	String getNewThreadTitle()
	{
		return vwpWritePanel != null ? vwpWritePanel.getTitle() : null;
	}


	void stopWritePreview()
	{
		if ( ! bDrawWritePreview ) {
			return;
		}
		
		bDrawWritePreview = false;
		writePreviewChanged( true );
	}


	void defaultFontChanged()
	{
		rememberViewPosition();
		// Zero marks the line height unknown. resizeWritePanel falls back to 10 px meanwhile.
		lineHeight = 0;
		clearLayoutInfo();
		bStyleChanged = true;
	}
	

	void drawWritePreview( boolean show )
	{
		if ( show != bDrawWritePreview ) {
			toggleWritePreview();
		}
	}


/**
 * メッセージの書き込みプレビューの有無を切り替える。
 */
	boolean toggleWritePreview()
	{
		final V2CBBS bbs = vtiThreadItem.getBBS();

		// Leaves the preview state unchanged and returns false.
		if ( ! bbs.isWritePreviewSupported() ) {
			V2CSwingUtil.showWarningMessage(
				V2CJStr.getWritePreviewNotSupportedMessage( bbs )
				);
			return false;
		}
	
		final boolean show = ! bDrawWritePreview;
		bDrawWritePreview = show;
	
		vwpWritePanel.setPreviewButtonState( show );
	
		if ( show ) {
			vwpWritePanel.updateMessageStatus( true );
		}
		
		writePreviewChanged( true );

		// Scrolls to where the newest content is shown: top when newest-first, else bottom.
		if ( show ) {
			if ( getShowFromNewest() ) {
				goToPageTop( true );
			}
			else {
				goToPageBottom( true );
			}
		}

		return show;
	}


	void showGraphController()
	{
		if ( nMode == 1 ) {
			vtgThreadGraph.showController();
		}
	}


	void saveGraph()
	{
		if ( nMode == 1 ) {
			vtgThreadGraph.saveGraph();
		}
	}


	void setGraphMode( boolean graphMode, boolean graphModePos )
	{
		setMode( graphMode ? 1 : 0, graphModePos );
	}


	void toggleGalleryMode()
	{
		setMode( nMode == 2 ? 0 : 2, false );
	}


	void setGalleryMode( boolean isGallery )
	{
		setMode( isGallery ? 2 : 0, false );
	}


	void toNormalMode()
	{
		setMode( 0, false );
	}


	void setMode( int nNewMode, boolean graphModePos )
	{
		// Modes: 0 normal, 1 graph, 2 gallery. Setting the current mode does nothing.
		if ( nMode == nNewMode ) {
			return;
		}
		
		final int nOldMode = nMode;

		stopTimer( false );
		closeChildPopups( true );

		V2CThreadGraph vtgOldThreadGraph = null;
		V2CThreadGallery vtgOldThreadGallery = null;
		
		if ( nOldMode == 0 ) {
			bInWheelSearch = false;

			rememberViewPosition();
		/* 文字選択をクリア */
			bSelectionActive = false;
			alSelRects = null;
			alShapes.clear();
			asPopupWindow = null;
		}
		else if ( nOldMode == 1 ) {
			// The old graph or gallery is kept locally so its target res can be read after the
			// switch.
			vtgOldThreadGraph = vtgThreadGraph;
			vtgThreadGraph = null;
		}
		else if ( nOldMode == 2 ) {
			vtgOldThreadGallery = vThreadGallery;
			vThreadGallery = null;
		}

		if ( nOldMode != 0 ) {
			endISearch( true );
		}
			
		nMode = nNewMode;
		V2CMain.getDisplayPane().setModeButtons( this );
		
		bImageChanged = true;

		if ( nNewMode == 0 ) {
			resizeScrollBar();
			
			if ( nOldMode == 1 ) {
			/* フレッキャの中身から元の位置を移動。 */
				if ( vtgOldThreadGraph != null ) {
					int nToResNum =
						vtgOldThreadGraph.getResNumToGo( graphModePos );
					
					// A negative number means no target, so the position remembered on entering
					// the mode is restored.
					if ( nToResNum >= 0 ) {
						goToResNumber( nToResNum, false );
					}
					else {
						goToPosition( vpCurrentPos );
					}
				}
			}
			else if ( nOldMode == 2 ) {
			/* ギャラリーの中身から元の位置へ */
				int nToResNum = vtgOldThreadGallery != null
					? vtgOldThreadGallery.getResNumToGo()
					: -1;
			
				if ( nToResNum >= 0 ) {
					checkThumbnail( nToResNum );
					goToResNumber( nToResNum );
				}
				else {
					goToPosition( vpCurrentPos );
				}
			}
		}
		else if ( nNewMode == 1 ) {
			hideScrollBar();
			vtgThreadGraph = new V2CThreadGraph( this );
		}
		else if ( nNewMode == 2 ) {
			vThreadGallery = new V2CThreadGallery( this );
			setLinksToGallery();
			checkGalleryHeight( true );
		}

		revalidate();
		repaint();
	
		// A Twitter auto-update deferred during another mode runs only on returning to normal
		// mode.
		if ( bTwitter ) {
			if ( nNewMode == 0 && bTwitterAutoUpdateRequest ) {
				autoUpdateThread();
			}
		}
	}


	void setModeButtons()
	{
		V2CThreadViewPane.setModeButtons(
			! bNewThread, true,
			nMode, bWritePanelShown, bFiltered
			);
		
		if ( bWritePanelShown
			&& vwpWritePanel != null && ! vwpWritePanel.isInWindow() )
		{
			V2CAbstractAction	action;
			
			action = vwpWritePanel.getToggleWritePreviewAction();
			
			if ( action == null ) {
				action = V2CAction.getAction( "ToggleWritePreview" );
			}
			
			if ( action != null ) {
				action.setEnabled( ! bNewThread );
				action.setSelected( bDrawWritePreview );
			}
		}
	}


	void openSlideShowWindow()
	{
		if ( V2CSlideShowPanel.checkExistingPanel( this) ) {
			return;
		}
		
		final V2CLink ltsCurrTS =
			ltsImagePopup != null ? ltsImagePopup.getLink( false ) : null;

		V2CSlideShowPanel.show(
			this, createGalleryEntries(), ltsCurrTS
			);
	}


	Image getImageBuffer()
	{
		return imgBuf;
	}

	
	void createDBImage()
	{
		// The old buffer's resources are released before it is replaced.
		if ( imgBuf != null ) {
			imgBuf.flush();
		}
		imgBuf = createVolatileImage( getWidth(), getHeight() );
		setDrawingParameters();
		bImageChanged = true;
	}


	void renderOffscreen()
	{
		final Graphics2D g2d = getBufferGraphics();
		renderOffscreen( g2d );
		g2d.dispose();
	}


	void renderOffscreen( Graphics2D g2d )
	{
		if ( ! bImageChanged ) {
			return;
		}

		if ( nMode == 0 ) {
			draw( g2d );
		}
		else if ( nMode == 1 ) {
			vtgThreadGraph.drawGraph( g2d, getRealDrawingRect(), false );
		}
		else if ( nMode == 2 ) {
			vThreadGallery.draw(
				g2d, getRealDrawingRect(),
				jsbVertical.getValue()
				);
		}
	}


	void copyBuffer( Graphics2D g2d )
	{
		final int nWidth = getWidth();
		final int nHeight = nThreadDisplayHeight;

		// Only the thread display height is copied, so the embedded write panel below is not
		// overdrawn.
		g2d.drawImage(
			imgBuf,
			0, 0, nWidth, nHeight,
			0, 0, nWidth, nHeight,
			null
			);
	}
	
		
/**
 * ペインモード変更前の高さを記録する。
 */
	void paneModeChanged()
	{
		nHeightBeforePaneModeChange = getHeight();
	}


	static Reference	refImgOwner;

/**
 * 画像バッファを最後に使用したパネルを記録する。
 * 
 * 所有者が変わった場合に true を返す。
 */
	boolean checkImageOwner()
	{
		// A single static owner is shared by all panels. The weak reference does not keep a closed
		// panel alive.
		synchronized ( V2CThreadPanel.class ) {
			if ( refImgOwner != null
				&& refImgOwner.get() == this )
			{
				return false;
			}

			refImgOwner = new WeakReference( this );

			return true;
		}
	}


/**
 * スレッド表示画面の表示内容
 */
	public void paintComponent( Graphics g )
	{
		if ( bClosed ) {
			return;
		}
		
		bWaitingRepaint = false;
	
		// A height change after a pane mode change is added to the display offset once. The -1
		// record stays pending until a paint sees a different height.
		if ( nHeightBeforePaneModeChange >= 0 ) {
			int nNewHeight = getHeight();
			if ( nHeightBeforePaneModeChange != nNewHeight ) {
				bImageChanged = true;
				vpDispPos.iResOffset +=
					nNewHeight - nHeightBeforePaneModeChange;
				 
				nHeightBeforePaneModeChange = -1;
			}
		}

		// Until the content height is known, painting is skipped and the calculation runs later on
		// the event queue.
		if ( ! bUpdating && ! bContentHeightCalculated ) {
			EventQueue.invokeLater( new Runnable() {
				@Override
				public void run()
				{
					if ( bNewThread ) {
						writePreviewChanged( true );
					}
					else {
						contentHeightChanged();
					}
				}
			} );
		
			return;
		}

		final int nState = vtrThreadRes.getState();

		if ( nState > 0 && vtiThreadItem.checkNewThreshold() ) {
			vtiThreadItem.updateLocalThreadStatusLater();
		}

		final Graphics2D g2d = (Graphics2D) g.create();
	
		// The buffer is only ever enlarged, never shrunk.
		if ( imgBuf == null
			|| imgBuf.getWidth( null ) < getWidth()
			|| imgBuf.getHeight( null ) < nThreadDisplayHeight )
		{
			createDBImage();
		}

		// createVolatileImage returns null while the component is not displayable.
		if ( imgBuf == null ) {
			return;
		}

		// Another panel painted last, so the buffer contents cannot be reused and everything is
		// redrawn.
		if ( checkImageOwner() ) {
			bImageChanged = true;
		}


		final boolean doRequestFocus;
		
		// Focus is taken only when nothing owns it or the owner lies outside the display pane.
		if ( bFocusRequestAfterUpdate ) {
			bFocusRequestAfterUpdate = false;
			
			final Component compOwner =
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.getFocusOwner();

			doRequestFocus = compOwner == null
				|| ! SwingUtilities.isDescendingFrom(
					compOwner, V2CMain.getDisplayPane()
					);
		}
		else {
			doRequestFocus = false;
		}

		if ( ! V2CThreadViewPane.isLastPainted( this ) ) {
			V2CMain.getDisplayPane().setModeButtons( this );
		}
		
		V2CThreadViewPane.setLastPainted( this );

		if ( doRequestFocus ) {
			requestFocusInWindow();
		}

		boolean bImageCleared = false;

		if ( bStyleChanged ) {
			bStyleChanged = false;

			bImageCleared = true;
		}
		
		if ( bRequestCalcHeight ) {
			bRequestCalcHeight = false;
	
			bImageCleared = true;
		}
		
		if ( bImageCleared ) {
			slNoName = null;
		
			bImageChanged = true;
	
			setDrawingParameters();
	
			// If the height cannot be calculated yet, this paint is abandoned and retried the same
			// way.
			if ( ! calcContentHeight( true, true, true, 0 ) ) {
				EventQueue.invokeLater( new Runnable() {
					@Override
					public void run()
					{
						if ( bNewThread ) {
							writePreviewChanged( true );
						}
						else {
							contentHeightChanged();
						}
					}
				} );

				return;
			}
	
			setVerticalScrollBar();
		}

		// This runs once, after updating ends in state 4, and moves three lines above the new
		// mark. Marks at 0 or at/after the last res are ignored.
		if ( bReallyJumpToNewResTop && ! bUpdating
			&& nState == 4 )
		{
			bReallyJumpToNewResTop = false;
			final int nrl = vtrThreadRes.getNewMarkPos();

			if ( nrl > 0 && nrl < vtrThreadRes.getNRes() ) {
				EventQueue.invokeLater( new Runnable() {
					@Override
					public void run()
					{
						goForwardToResNumber( nrl, - lineHeight * 3 );
					}
				} );
			}
		}

		// A BLT request forces one full re-render. The flag is cleared on the paint where the
		// image is already marked changed.
		if ( bImageChanged ) {
			if ( bBLTRequest ) {
				bBLTRequest = false;
			}
		}
		else {
			if ( bBLTRequest ) {
				bImageChanged = true;
			}
		}

		// Graph mode always goes through the offscreen buffer.
		if ( reallyDrawDirect() && nMode != 1 ) {
			if ( nMode == 0 ) {
				draw( g2d );
			}
			else if ( nMode == 2 ) {
				vThreadGallery.draw(
					g2d, getRealDrawingRect(),
					jsbVertical.getValue()
					);

					drawAutoScrollIcon( g2d );
			}
		}
		else {
			// VolatileImage loop: revalidate against the current configuration, redraw fully if
			// restored, recreate if incompatible, and repeat until the contents survive the copy.
			do {
				int nVIStatus = ( (VolatileImage) imgBuf ).validate(
					getGraphicsConfiguration()
					);
				
				if ( nVIStatus == VolatileImage.IMAGE_RESTORED ) {
					bImageChanged = true;
				}
				else if ( nVIStatus == VolatileImage.IMAGE_INCOMPATIBLE ) {
					createDBImage();
				}
	
				renderOffscreen();
				copyBuffer( g2d );
			} while ( ( (VolatileImage) imgBuf ).contentsLost() );
		}

		// After a selected-res change, the highlight survives one more paint.
		if ( bHighlightFindText ) {
			if ( bRepaintRequestAfterSelResChange ) {
				bRepaintRequestAfterSelResChange = false;
			}
			else {
				bHighlightFindText = false;
			}
		
			invertFindText( g2d );
		}

		g2d.dispose();

		bDisplayed = true;

		if ( bLocalCalcReady && nMode == 0 ) {
			final V2CThreadItem vtiThreadItem = this.vtiThreadItem;

			if ( nState > 0
				&& vtiThreadItem.notDisplayedAll()
				&& isAtPageBottom() )
			{
				if ( vtiThreadItem.getAutoNewThreshold() ) {
					vtiThreadItem.resetNewThreshold();
					vtiThreadItem.updateLocalThreadStatusLater();
				}
			}
		}

		threadPanelPainted();
	}


/**
 * メッセージエリアの最小幅を返す。
 */
	int getMinContentWidth()
	{
		return nDefMinWidth;
	}


/**
 * 描画領域の幅を返す。
 */
	int getDrawingWidth()
	{
		final int width = getWidth();
		
		if ( width <= 1 ) {
			return width;
		}
		
		final int iwidth = width - ( getInsets().left + jsbVertical.getWidth() );
		// Converts to unscaled width, rounding up. Example: 801 px at dScale 1.5 gives 534. Widths
		// of 0 or 1 are returned unchanged.
		return nScale != 0 ? (int) Math.ceil( iwidth / dScale ) : iwidth;
	}


	boolean bInWheelSearch;


	void find()
	{
		closeChildPopups( false );
		V2CFindPanel.showFindDialog( this );
	}


/**
 * フォント種別を切り替える。
 */
	void toggleAltFont()
	{
		// While a thread popup is shown, the popup handles the toggle instead.
		if ( vppChild instanceof V2CThreadPopup ) {
			( (V2CThreadPopup) vppChild ).toggleAltFont();

			return;
		}

		bAltMode = ! bAltMode;
		rememberViewPosition();
		bGoToLastViewPosition = true;

		contentHeightCompletelyChanged();
	}


	void toggleExpandResAnchor()
	{
		setExpandResAnchor( ! bExpandResAnchor );
	}


	void setExpandResAnchor( boolean doExpand )
	{
		if ( bNewThread ) {
			return;
		}

		if ( doExpand == bExpandResAnchor ) {
			return;
		}
	/* スレッドポップアップ表示中は行われない */
		if ( vppChild instanceof V2CThreadPopup ) {
			return;
		}

		bExpandResAnchor = doExpand;

		// The inner layout array is allocated lazily, with one slot per entry in nllLayoutInfo.
		if ( bExpandResAnchor && nllInnerLayoutInfo == null ) {
			nllInnerLayoutInfo = new int[ nllLayoutInfo.length][];
		}

		rememberViewPosition();
		bGoToLastViewPosition = true;

		contentHeightCompletelyChanged();

		if ( bReplayControllerShown || bReplaying ) {
			createReplayArrays();
		}
	}


	void toggleTempShowNGRes()
	{
		if ( vppChild instanceof V2CThreadPopup ) {
			( (V2CThreadPopup) vppChild ).toggleTempShowNGRes();

			return;
		}

		bShowNGRes = ! bShowNGRes;
		rememberViewPosition();
		bGoToLastViewPosition = true;

		contentHeightCompletelyChanged();
	}


	void deleteLog( boolean includesCachedFile )
	{
		vtiThreadItem.tryDeleteLog( includesCachedFile );
	}



/**
 * @twitter
 * ダイレクトメッセージ用の添付情報を保持しているか
 */
	boolean	bDirectMessage;

	/**
	 * @twitter
	 * ダイレクトメッセージ用の添付情報を保持しているかを返す
	 */
	boolean isDirectMessage()
	{
		return bDirectMessage;
	}


	/**
	 * @twitter
	 * リプライ用の添付情報を保持しているか
	 */
	boolean	bReplyCiting;

	/**
	 * @twitter
	 * リプライ用の添付情報を保持しているかを返す
	 */
	boolean isInReplyTo()
	{
		return bReplyCiting;
	}


	void clearTweetInfo()
	{
		bDirectMessage = false;
		vInReplyToTweetItem = null;
	}


	/**
	 * @twitter
	 * リプライ用の情報。
	 * null ではない場合はリプライ用の添付情報が残っている場合か
	 * ダイレクトメッセージとして書き込まれる場合を意味する。
	 */
	V2CTweetItem	vInReplyToTweetItem;

	/**
	 * @twitter
	 * リプライ用の情報を返す
	 * @return リプライ用の情報。該当がない場合は null
	 */
	V2CTweetItem getInReplyToTweetItem()
	{
		return vInReplyToTweetItem;
	}


/**
 * @twitter
 */
	void replyTo( 
		V2CTweetItem tweetItem, String pageType, char linkType, boolean inReplyTo
		)
	{
		if ( tweetItem == null ) {
			return;
		}

		final V2CThreadItem vtiThreadItem = this.vtiThreadItem;

		if ( ! vtiThreadItem.getBBS().isPostSupported( vtiThreadItem ) ) {
			V2CSwingUtil.showErrorMessage( "このタブからの書き込みはできません。" );
			return;
		}


		final int nPos2 = 0;
		final int nPos1 = 0;

		final boolean bDirectMessage = pageType.equals( "D" );

		final StringBuffer sb = new StringBuffer();

		if ( ! bDirectMessage ) {
			// The mention list is extended only for page type "U".
			inReplyTo &= pageType.equals( "U" );

			final String userName =
				V2CTwitterBBS.getUserName( tweetItem, linkType );

			if ( userName != null ) {
				// Collects names already mentioned and the tab's own user, so each is added once.
				final HashSet<String> userSet = new HashSet<String>();
				userSet.add( userName );

				if ( inReplyTo ) {
					sb.append( '.' );
				}

				sb.append( '@' );
				sb.append( userName );
				sb.append( ' ' );

				if ( inReplyTo ) {
					final V2CTwitterUser user =
						V2CTwitterBBS.getUser( vtiThreadItem );

					if ( user != null ) {
						final String userName1 = user.getUserName();

						if ( userName1 != null ) {
							userSet.add( userName1 );
						}
					}

					final String[] userNames = tweetItem.getMentionedUsers();

					if ( userNames != null ) {
						for ( int i = 0; i < userNames.length; i++ ) {
							final String userName1 = userNames[ i ];

							if ( ! userSet.contains( userName1 ) ) {
								userSet.add( userName1 );

								sb.append( '@' );
								sb.append( userName1 );
								sb.append( ' ' );
							}
						}
					}
				}
			}
		}

		boolean reset = false;
		boolean inReplyTo_ = false;
		
		if ( bDirectMessage ) {
			reset = true;

			this.vInReplyToTweetItem = tweetItem;
			this.bDirectMessage = true;
		}
		else if ( pageType.equals( "T" )
			|| pageType.equals( "TC" ) || pageType.equals( "C" ) )
		{
			reset = true;
			inReplyTo_ = ! pageType.equals( "C" );

			this.vInReplyToTweetItem = tweetItem;
			this.bDirectMessage = false;

			if ( pageType.equals( "C" ) || pageType.equals( "TC" ) ) {
				// For "C" and "TC" the text becomes "RT @name: <tweet text>", with the trailing
				// space and newline removed.
				final int nLen = sb.length();

				if ( nLen > 0 && sb.charAt( nLen - 1 ) == ' ' ) {
					sb.setLength( nLen - 1 );
				}

				sb.insert( 0, "RT " );
				sb.append( ": " );
				sb.append( vtrThreadRes.createNewResItem( tweetItem ) );

				if ( sb.charAt( sb.length() - 1 ) == '\n' ) {
					sb.setLength( sb.length() - 1 );
				}
			}
		}
		else if ( inReplyTo ) {
			inReplyTo_ = true;

			this.vInReplyToTweetItem = tweetItem;
			this.bDirectMessage = false;
		}
		
		// True for "T", "TC" and accepted "U" replies. False for "C", "D" and everything else.
		this.bReplyCiting = inReplyTo_;

		openWritePanelAndInsertText(
			sb.toString(), nPos1, nPos2, true
			);

		if ( vwpWritePanel != null ) {
			// A reset is requested only when reply or direct-message info was attached above.
			vwpWritePanel.updateMiscState( reset );
		}
	}


	void resToThisRes( int[] nResNumbers, boolean withAnchor )
	{
		if ( bNewThread || nResNumbers == null || nResNumbers.length == 0 ) {
			return;
		}

		final StringBuffer sb =
			new StringBuffer();


		if ( bTwitter ) {
			// Twitter replies take exactly one res. Several selected does nothing.
			if ( nResNumbers.length > 1 ) {
				return;
			}

			final V2CTweetItem tweetItem =
				( (V2CTwitterThreadRes) vtrThreadRes ).getTweetItem(
					nResNumbers[ 0 ]
					);

			if ( tweetItem != null ) {
				replyTo( tweetItem, "T", '\0', false );
			}

			return;
		}

		final String sNames = V2CMiscUtil.intArrayToString( nResNumbers, true );

		if ( sNames != null ) {
			sb.append( ">>" );
			sb.append( sNames );
			sb.append( '\n' );
		}
		
		// The quoted body is added only for a single res.
		if ( withAnchor && nResNumbers.length == 1 ) {
			V2CResItem vrItem = vtrThreadRes.getResItem( nResNumbers[0] );
			if ( vrItem != null ) {
				sb.append( addReferenceMark( vtrThreadRes.createNewResItem( vrItem ) ) );
			}
		}
		
		openWritePanelAndInsertText( sb.toString(), true );
	}

	void openWritePanelAndInsertText( String text, boolean requestFocus )
	{
		openWritePanelAndInsertText( text, 0, 0, requestFocus );
	}
}
