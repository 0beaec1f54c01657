package org.welrazo.v2c;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.PopupMenuListener;

/**
 * Scrollable view of a thread's responses, used both as the main view and as a popup (bPopup).
 * Navigation keys go to the open popup child when checkKeyForwarding() says so, and most moves
 * apply only when nMode is 0.
 */
public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener,
                                               AdjustmentListener,
                                               KeyListener,
                                               MouseWheelListener,
                                               V2CPanel,
                                               PopupMenuListener,
                                               V2CImagePopupParent,
                                               V2CKeyPopupMenu {

    static boolean bShowSelRes;
    static int nSmoothScrollStep;

    final boolean bPopup;

    V2CThreadRes vtrThreadRes;

    V2CAbstractThreadPanel vtpThreadParent; // for popup

    V2CPopupPanel vppChild;

    int nMode;

    boolean bShowNGRes;

    /**
     * -1 means no bookmark; goToBookMark() acts only on values of 0 or more.
     */
    int iBookMark = -1;

    int nNewMarkHeight;

    boolean bImageChanged;
                                 
    JScrollBar jsbVertical;

    int lastVerticalScrollBarValue; // 表示位置記憶用

    int nTopBarHeight; // 上罫線ステータスバーの高さ
    int nBottomBarHeight; // 下マージンの高さ

    /**
     * Methods copy this array to a local once before looping, so one pass never mixes an old array
     * with a replacement.
     */
    volatile int[] nlDisplayIndex; // 表示インデックス

    volatile int[] nlNLines; // 各表示インデックスのライン数

    int nDisplayIndex; // 表示レス数

    boolean bBLTRequest; // 表示領域をダブルバッファから直接描画するリクエストフラグ


    /**
     * -1 means nothing is selected; selectNextRes() and selectPrevRes() then start from
     * vpDispPos.iRes.
     */
    int iSelectedResIndex = -1; // 選択レス番号

    /**
     * The offset is stored negated from the goToResNumber() argument, so a negative offset means
     * the view is partway into the response.
     */
    final ViewPosition vpDispPos = new ViewPosition(); // 表示位置（レス単位）

    final ViewPosition vpDispPos2 = new ViewPosition(); // 表示位置（レス単位）

    final ViewPosition vpCurrentPos0 = new ViewPosition();

    final ViewPosition vpMarkPos = new ViewPosition();

    void markViewPosition() {
        if (checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).markViewPosition();
            return;
        }
        if (nMode != 0) {
            return;
        }
        rememberViewPosition(vpMarkPos);
    }

    void goToMark() {
        if (checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToMark();
            return;
        }
        if (vpMarkPos.isDefined()) {
            goToPosition(vpMarkPos);
        }
    }

    void goToBookMark() {
        if (checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToMark();
            return;
        }
        if (iBookMark >= 0) {
            goToResNumber(iBookMark, 0);
        }
    }

    void goToInputResNum() {
        if (checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToInputResNum();
            return;
        }

        if (nMode != 0) {
            return;
        }

        JLabel jlMsg = new JLabel("ジャンプするレス番号を入力：");

        String sReply =
            JOptionPane.showInputDialog(
                V2CMain.v2cMain,
                jlMsg,
                "レス番号入力",
                JOptionPane.PLAIN_MESSAGE
            );

        // A cancelled dialog returns null, and an empty reply is ignored.
        if (sReply == null || sReply.length() == 0) {
            return;
        }

        // Non-numeric input leaves 0, which the check below ignores. The user types a 1-based
        // number, so 5 jumps to index 4.
        int nNumber = 0;
        try {
            nNumber = Integer.parseInt(sReply);
        } catch (NumberFormatException e) {
        }

        if (nNumber > 0) {
            goToResNumber(nNumber - 1);
        }
    }


    /**
     * Mode 0 records the value and repaints, mode 2 moves the scroll bar itself, and any other
     * mode ignores the call.
     */
    void setLastVerticalScrollBarValue(int value) {
        if (nMode == 0) {
            lastVerticalScrollBarValue = value;
            if (bPopup || reallyDrawDirect()) {
                bImageChanged = true;
            } else {
                bBLTRequest = true;
            }
            repaintDrawingArea();
        } else if (nMode == 2) {
            jsbVertical.setValue(value);
        }
    }


    void goToResNumberLater(final int iResNumber, final int nLines) {
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    goToResNumber(iResNumber, nLines);
                }
            });
    }


    /**
     * Positive counts scroll down and negative counts scroll up; zero does nothing. The move runs
     * later on the event thread.
     */
    void unitMoveLater(final float nLines) {
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    if (nLines > 0) {
                        unitDown(nLines);
                    } else if (nLines < 0) {
                        unitUp(-nLines);
                    }
                }
            });
    }

    
    void goToPosition(ViewPosition vpPosition) {
        // The stored offset is negated again, so a position saved by rememberViewPosition() comes
        // back unchanged.
        goToResNumber(vpPosition.iRes, -vpPosition.iResOffset);
    }


    void goForwardToPosition(ViewPosition vpPosition) {
        goForwardToResNumber(vpPosition.iRes, -vpPosition.iResOffset);
    }


    void jumpToResNumber(int iResNumber) { // オフセット0
        // bLocal is false, so a popup hands this jump to its parent view instead of scrolling
        // itself.
        goToResNumber(iResNumber, 0, true, false, false);
    }


    void goToResNumber(int iResNumber) { // オフセット0
        goToResNumber(iResNumber, 0, true, false, true);
    }


    void goToResNumber(int iResNumber, int iOffset) {
        goToResNumber(iResNumber, iOffset, true, false, true);
    }


    void goForwardToResNumber(int iResNumber, int iOffset) { // 対象が現在位置より前の場合は実行しない
        goToResNumber(iResNumber, iOffset, true, true, true);
    }


    void goToResNumber(int iResNumber, boolean bRepaint) { // オフセット 0
        goToResNumber(iResNumber, 0, bRepaint, false, true);
    }

    
    /**
     * A popup handing off to its parent passes only the number and repaint flag, so the offset and
     * the forward check are dropped.
     */
    void goToResNumber(int iResNumber, int iOffset, boolean bRepaint, boolean bForward, boolean bLocal) {
        if (!bLocal && bPopup) {
            vtpThreadParent.goToResNumber(iResNumber, bRepaint);
            return;
        }

        if (nMode != 0) {
            return;
        }

        if (!checkBeforeScroll()) {
            return;
        }

        // Indexes past the last response are ignored, so no position is ever stored for them.
        if (iResNumber >= vtrThreadRes.getNRes()) {
            return;
        }

        int nDisplayLine = calcDispPos(iResNumber, iOffset);

        // 対象が現在位置より前の場合は実行しない
        if (bForward) {
            if (getShowFromNewest()) {
                if (nDisplayLine > lastVerticalScrollBarValue) {
                    return;
                }
            } else {
                if (nDisplayLine < lastVerticalScrollBarValue) {
                    return;
                }
            }
        }

        // The position before the jump is saved so it can be restored later.
        rememberViewPosition(vpCurrentPos0);

        vpDispPos.setPosition(iResNumber, -iOffset);

        lastVerticalScrollBarValue = nDisplayLine;

        if (bRepaint) {
            if (bPopup || reallyDrawDirect()) {
                bImageChanged = true;
            } else {
                bBLTRequest = true;
            }
            repaintDrawingArea();
        }
    }

	void goToTopOfNewRes(boolean forwarded) {
		if (!forwarded && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).goToTopOfNewRes(false);
			return;
		}

		boolean descending = getShowFromNewest();

		int nRes = vtrThreadRes.getNRes();
		int iOffsetNew = vtrThreadRes.getNewMarkPos();

		// A mark at or past the response count means there are no new responses, so the view goes
		// to the newest end instead.
		if (iOffsetNew < nRes) {
			if (descending) {
				// When newest is first, the view lands on the response before the mark, moved back
				// by one visible page. Index 0 is the lowest allowed.
				goToResNumber(Math.max(iOffsetNew - 1, 0), -jsbVertical.getVisibleAmount());
			} else {
				goToResNumber(iOffsetNew, -nNewMarkHeight);
			}
			selectResAfter(iOffsetNew);
		} else {
			if (descending) {
				goToPageTop(false);
			} else {
				goToPageBottom(false);
			}
		}
	}

	void goToPreviousRes(boolean forwarded) {
		if (!forwarded && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).goToPreviousRes(false);
			return;
		}

		if (nMode != 0) {
			return;
		}

		if (!checkBeforeScroll()) {
			return;
		}

		V2CThreadRes _vtrThreadRes = vtrThreadRes;
		ViewPosition _vpDispPos = vpDispPos;
		int iRes = _vpDispPos.iRes;
		boolean bPopupLocal = bPopup;
		boolean descending = getShowFromNewest();
		int _nDisplayIndex = nDisplayIndex;
		int[] _nlDisplayIndex = nlDisplayIndex;
		boolean _bShowNGRes = bShowNGRes;
		// At the very top there is nowhere to scroll, so only the selection moves to the previous
		// visible response.
		if (lastVerticalScrollBarValue == 0) {
			int _iSelectedResIndex = iSelectedResIndex;
			for (int i = _nDisplayIndex - 1; i >= 0; --i) {
				int k = _nlDisplayIndex[i];
				V2CResItem resItem = _vtrThreadRes.getResItem(k);

				// With NG responses shown, only missing items are skipped; otherwise hidden NG
				// responses are skipped.
				if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
					continue;
				}

				if (descending ? k <= _iSelectedResIndex : k >= _iSelectedResIndex) {
					continue;
				}
				iSelectedResIndex = k;
				if (bShowSelRes) {
					forceRepaint();
				}
				break;
			}
			return;
		}
		// Holds the last visible response before the current one. -1 means there is none, and the
		// view goes to the list top.
		int nBefore = -1;
		for (int i = 0; i < _nDisplayIndex; ++i) {
			int k = _nlDisplayIndex[i];
			V2CResItem resItem = _vtrThreadRes.getResItem(k);

			if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
				continue;
			}

			if (descending ? k > iRes : k < iRes) {
				nBefore = k;
				continue;
			}

			// 表示位置がレスの途中でなければ一つ前のレスへ
			int iTarget = _vpDispPos.iResOffset >= 0 ? nBefore : k;
			if (nSmoothScrollStep > 0) {
				requestSmoothScroll((iTarget >= 0 ? calcDispPos(iTarget, 0) : 0) - jsbVertical.getValue());
			} else {
				int nDisplayLine;
				if (iTarget >= 0) {
					nDisplayLine = calcDispPos(iTarget, 0);
					_vpDispPos.setPosition(iTarget, 0);
				} else {
					nDisplayLine = 0;
					// A large positive offset pins the position to the top of the first response.
					_vpDispPos.setPosition(0, 10000);
				}
				setLastVerticalScrollBarValue(nDisplayLine);
			}
			iSelectedResIndex = iTarget;
			return;
		}
	}

	void goToNextRes(boolean forwarded) {
		if (!forwarded && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).goToNextRes(false);
			return;
		}

		if (nMode != 0) {
			return;
		}

		V2CThreadRes _vtrThreadRes = vtrThreadRes;
		ViewPosition _vpDispPos = vpDispPos;
		int iRes = _vpDispPos.iRes;
		boolean bPopupLocal = bPopup;
		boolean descending = getShowFromNewest();
		int _nDisplayIndex = nDisplayIndex;
		int[] _nlDisplayIndex = nlDisplayIndex;
		boolean _bShowNGRes = bShowNGRes;

		// Snapshot of the field; setLastVerticalScrollBarValue() below changes the field, not this
		// copy.
		int lastVerticalScrollBarValue = this.lastVerticalScrollBarValue;

		// At the bottom there is nowhere to scroll, so only the selection moves to the next
		// visible response.
		if (lastVerticalScrollBarValue >= jsbVertical.getMaximum() - jsbVertical.getVisibleAmount()) {
			int _iSelectedResIndex = iSelectedResIndex;
			for (int i = 0; i < _nDisplayIndex; ++i) {
				int k = _nlDisplayIndex[i];
				V2CResItem resItem = _vtrThreadRes.getResItem(k);

				if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
					continue;
				}
				if (descending ? k >= _iSelectedResIndex : k <= _iSelectedResIndex) {
					continue;
				}
				iSelectedResIndex = k;
				if (bShowSelRes) {
					forceRepaint();
				}
				break;
			}
			return;
		}

		if (!checkBeforeScroll()) {
			return;
		}

		boolean isPassed = false;

		for (int i = 0; i < _nDisplayIndex; ++i) {
			int k = _nlDisplayIndex[i];
			V2CResItem resItem = _vtrThreadRes.getResItem(k);
			if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
				continue;
			}
			// The response after the current one is the target. A move is capped at one block
			// increment; for example, delta 900 with block 300 scrolls 300.
			if (isPassed) {
				int nDisplayLine = calcDispPos(k, 0);
				int nDelta = nDisplayLine - lastVerticalScrollBarValue;
				int nBlock = jsbVertical.getBlockIncrement();
				boolean shouldFocus = true;
				if (nSmoothScrollStep > 0) {
					requestSmoothScroll(Math.min(nDelta, nBlock));
				} else {
					if (nDelta <= nBlock) {
						nDisplayLine = lastVerticalScrollBarValue + nDelta;
						_vpDispPos.setPosition(k, 0);
					} else {
						// The target is still off screen after one block, so the selection stays
						// and the offset moves further into the current response.
						shouldFocus = false;
						nDisplayLine = lastVerticalScrollBarValue + nBlock;
						_vpDispPos.iResOffset -= nBlock;
					}
					setLastVerticalScrollBarValue(nDisplayLine);
				}
				if (shouldFocus) {
					iSelectedResIndex = k;
				}
				return;
			}
			if (descending ? k > iRes : k < iRes) {
				continue;
			}
			// A positive offset means the view has not reached the start of the current response,
			// so it first snaps to that start.
			if (_vpDispPos.iResOffset > 0) {
				int nDisplayLine = calcDispPos(k, 0);
				_vpDispPos.setPosition(k, 0);
				setLastVerticalScrollBarValue(nDisplayLine);
				iSelectedResIndex = k;
				return;
			}
			isPassed = true;
		}
		// No visible response follows the current one.
		pageDown();
	}

	void goToNextResB(boolean forwarded) {
		if (!forwarded && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).goToNextResB(false);
			return;
		}

		if (nMode != 0) {
			return;
		}

		// Visible text height: the drawing area minus the top status bar and the bottom margin.
		int nAreaHeight = getDrawingRect().height - nTopBarHeight - nBottomBarHeight;

		V2CThreadRes _vtrThreadRes = vtrThreadRes;
		ViewPosition _vpDispPos = vpDispPos;
		ViewPosition _vpDispPos2 = vpDispPos2;
		int iRes2 = _vpDispPos2.iRes;
		boolean bPopupLocal = bPopup;
		boolean descending = getShowFromNewest();
		int _nDisplayIndex = nDisplayIndex;
		int[] _nlDisplayIndex = nlDisplayIndex;
		boolean _bShowNGRes = bShowNGRes;
		int lastVerticalScrollBarValue = this.lastVerticalScrollBarValue;

		if (lastVerticalScrollBarValue >= jsbVertical.getMaximum() - jsbVertical.getVisibleAmount()) {
			int iThreadItemListSize = _nDisplayIndex;
			int _iSelectedResIndex = iSelectedResIndex;
			for (int i = 0; i < iThreadItemListSize; ++i) {
				int k = _nlDisplayIndex[i];
				V2CResItem resItem = _vtrThreadRes.getResItem(k);

				if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
					continue;
				}
				if (descending ? k >= _iSelectedResIndex : k <= _iSelectedResIndex) {
					continue;
				}
				iSelectedResIndex = k;
				if (bShowSelRes) {
					forceRepaint();
				}
				break;
			}
			return;
		}

		if (!checkBeforeScroll()) {
			return;
		}

		int[] _nlNLines = nlNLines;

		boolean isPassed = false;
		int nPrev = -1;
		int nDelta = Integer.MAX_VALUE;
		int nPrevNLines = 0;

		for (int i = 0; i < _nDisplayIndex; ++i) {
			int k = _nlDisplayIndex[i];
			V2CResItem resItem = _vtrThreadRes.getResItem(k);

			if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
				continue;
			}

			if (isPassed) {
				int nDisplayLine = calcDispPos(k, -nAreaHeight);
				nDelta = nDisplayLine - lastVerticalScrollBarValue;
				iSelectedResIndex = nPrev;
				break;
			} else {
				if (descending ? k > iRes2 : k < iRes2) {
					continue;
				}
				if (_vpDispPos2.iResOffset > 0) {
					if (i == 0) {
						k = 0;
					}
					int nDisplayLine = calcDispPos(k, -nAreaHeight);
					nDelta = nDisplayLine - lastVerticalScrollBarValue;
					iSelectedResIndex = k;
					break;
				}
				// nlNLines is indexed by display slot in a popup and by response number otherwise.
				// Negative counts are taken as their magnitude.
				nPrevNLines = _nlNLines[bPopupLocal ? i : k];
				if (nPrevNLines < 0) {
					nPrevNLines *= -1;
				}
				nPrev = k;
				isPassed = true;
			}
		}
		// No next response was found, so the scroll falls back to the line count of the last
		// response passed. A count of 0 means nothing to scroll.
		if (nDelta == Integer.MAX_VALUE) {
			if (isPassed) {
				if (nPrevNLines == 0) {
					return;
				}
				nDelta = nPrevNLines;
			} else {
				return;
			}
		}
		// Never scroll more than one visible area. For example, a delta of 650 with a height of
		// 400 becomes 400.
		if (nDelta > nAreaHeight) {
			nDelta = nAreaHeight;
		}

		// After clamping to the scroll bar range, only a positive remaining delta starts a scroll.
		// For example, 1000+400 clamped to 1300 scrolls 300.
		int nNewPos = checkVSBRange(lastVerticalScrollBarValue + nDelta);

		nDelta = nNewPos - lastVerticalScrollBarValue;

		if (nDelta > 0) {
			startScroll(nNewPos - nDelta, nNewPos);
		}
	}

    V2CResItem getSelectedRes() {
        return vtrThreadRes.getResItem(iSelectedResIndex);
    }

    /**
     * Selects the first visible response in display order whose number is iResNumber or more. It
     * repaints only when the selection changes.
     */
    void selectResAfter(int iResNumber) {

        V2CThreadRes _vtrThreadRes = vtrThreadRes;
        boolean bPopupLocal = bPopup;
        boolean _bShowRoute = getShowFromNewest();
        int[] _nlDisplayIndex = nlDisplayIndex;
        boolean _bShowNGRes = bShowNGRes;
        int _iSelectedResIndex = iSelectedResIndex;

        for (int i = 0; i < nDisplayIndex; i++) {
            int k = _nlDisplayIndex[i];
            if (k < iResNumber) {
                continue;
            }

            V2CResItem resItem = _vtrThreadRes.getResItem(k);

            if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
                continue;
            }

            if (k != _iSelectedResIndex) {
                iSelectedResIndex = k;
                if (bShowSelRes) {
                    forceRepaint();
                }
            }
            break;
        }
    }

    void selectNextRes(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).selectNextRes(forwarded);
            return;
        }

        if (nMode != 0) {
            return;
        }

        int _iSelectedResIndex = iSelectedResIndex;

        if (_iSelectedResIndex < 0) { // これにより選択なしを表す -1も安全に扱える
            _iSelectedResIndex = vpDispPos.iRes;
            if (_iSelectedResIndex < 0) {
                return;
            }
        }

        V2CThreadRes _vtrThreadRes = vtrThreadRes;
        boolean bPopupLocal = bPopup;
        boolean descending = getShowFromNewest();
        int _nDisplayIndex = nDisplayIndex;
        int[] _nlDisplayIndex = nlDisplayIndex;
        boolean _bShowNGRes = bShowNGRes;

        for (int i = 0; i < _nDisplayIndex; ++i) {
            int k = _nlDisplayIndex[i];

            V2CResItem resItem = _vtrThreadRes.getResItem(k);

            if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
                continue;
            }

            // When newest is first, the next response in display order has a lower number.
            if (descending ? k < _iSelectedResIndex : k > _iSelectedResIndex) {
                iSelectedResIndex = k;
                goToResNumber(k);
                if (bShowSelRes) {
                    forceRepaint();
                }
                return;
            }
        }
    }

    void selectPrevRes(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).selectPrevRes(forwarded);
            return;
        }

        if (nMode != 0) {
            return;
        }

        int _iSelectedResIndex = iSelectedResIndex;

        if (_iSelectedResIndex < 0) { // これにより選択なしを表す -1も安全に扱える
            _iSelectedResIndex = vpDispPos.iRes;
            if (_iSelectedResIndex < 0) {
                return;
            }
        }

        V2CThreadRes _vtrThreadRes = vtrThreadRes;
        boolean bPopupLocal = bPopup;
        boolean _bShowNewAtBottom = getShowFromNewest();
        int _nDisplayIndex = nDisplayIndex;
        int[] _nlDisplayIndex = nlDisplayIndex;
        boolean _bShowNGRes = bShowNGRes;

        // Walks the display order backward, so the nearest earlier visible response wins.
        for (int i = _nDisplayIndex - 1; i >= 0; --i) {
            int k = _nlDisplayIndex[i];

            V2CResItem resItem = _vtrThreadRes.getResItem(k);

            if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
                continue;
            }

            if (_bShowNewAtBottom ? k > _iSelectedResIndex : k < _iSelectedResIndex) {
                iSelectedResIndex = k;

                goToResNumber(k);
                if (bShowSelRes) {
                    forceRepaint();
                }
                return;
            }
        }
    }

    void goToPageTop(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToPageTop(false);
            return;
        }

        // The selection is updated even when checkBeforeScroll() then blocks the scroll.
        if (isNormalMode()) {
            selectResAfter(0);
        }

        if (!checkBeforeScroll()) {
            return;
        }
        rememberViewPosition(vpCurrentPos0);

        if (getShowFromNewest()) {
            // The top of the page is the newest response when newest is shown first. The positive
            // offset keeps the view at that response's start.
            vpDispPos.setPosition(vtrThreadRes.getNRes() - 1, 1000);
        } else {
            vpDispPos.setPosition(0, 1000);
        }
        setLastVerticalScrollBarValue(0);
    }


	private void selectLastRes() {
		if (!isNormalMode()) {
			return;
		}

		V2CThreadRes _vtrThreadRes = vtrThreadRes;
		boolean bPopupLocal = bPopup;
		boolean _bShowNewAtBottom = getShowFromNewest();
		int[] _nlDisplayIndex = nlDisplayIndex;
		boolean _bShowNGRes = bShowNGRes;
		int _iSelectedResIndex = iSelectedResIndex;

		for (int i = nDisplayIndex - 1; i >= 0; --i) {
			int k = _nlDisplayIndex[i];

			V2CResItem resItem = _vtrThreadRes.getResItem(k);

			if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
				continue;
			}

			if (k != _iSelectedResIndex) {
				iSelectedResIndex = k;
				if (bShowSelRes) {
					forceRepaint();
				}
			}
			return;
		}

	}

    void goToPageBottom(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToPageBottom(false);
            return;
        }

        selectLastRes();

        if (!checkBeforeScroll()) {
            return;
        }
        rememberViewPosition(vpCurrentPos0);

        if (getShowFromNewest()) {
            // A large negative offset pins the position to the end of the bottom response.
            vpDispPos.setPosition(0, -10000);
        } else {
            vpDispPos.setPosition(vtrThreadRes.getNRes() - 1, -10000);
        }

        // The largest value the scroll bar accepts is its maximum minus the visible amount.
        setLastVerticalScrollBarValue(jsbVertical.getMaximum() - jsbVertical.getVisibleAmount());
    }

    void pageUp() {
        // This overload passes true, so it never forwards to a popup child.
        pageUp(true);
    }

    void pageUp(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).pageUp(false);
            return;
        }

        JScrollBar scrollbarV = jsbVertical;
        int nOld = scrollbarV.getValue();

        // Already at the top, so only the first visible response is selected.
        if (nOld == 0) {
            if (isNormalMode()) {
                selectResAfter(0);
            }
            return;
        }

        if (!checkBeforeScroll()) {
            return;
        }

        int nUpper = nOld - scrollbarV.getBlockIncrement();

        if (nUpper < 0) {
            nUpper = 0;
        }

        startScroll(nOld, nUpper);
    }


    void unitUp(float nLines) {
        unitUp(nLines, true);
    }

    void unitUp(boolean forwarded) {
        unitUp(1.0F, forwarded);
    }

}
