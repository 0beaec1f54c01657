/*
 * Worker thread that takes boards off the end of a shared list while holding the list's lock, has
 * each one fetch and parse its subject text, and adds 1 to a progress state per board.
 */
package org.welrazo.v2c;

import java.util.Collections;
import java.util.List;

public class V2CThreadListUpdateChecker extends Thread
{
	private final V2CProgressState	psProgState;
	private final List				lstBoards;

	public V2CThreadListUpdateChecker(
		ThreadGroup tGroup,
		String sName,
		List lst,
		V2CProgressState vPSState
		)
	{
		super( tGroup, sName );

		psProgState = vPSState;

		lstBoards = lst;
		try
		{
			// Reversing first means that removing from the end visits the boards in the list's
			// original order.
			Collections.reverse(lst);
		}
		catch (Exception ignore) {}
	}

	public void run()
	{
		while (true)
		{
			V2CBoardItem v;
			synchronized ( lstBoards )
			{
				int cnt = lstBoards.size();
				if ( cnt == 0 )
					break;

				v = (V2CBoardItem) lstBoards.get( cnt - 1 );
				lstBoards.remove( cnt - 1 );
			}

			if ( v != null )
				v.getAndParseSubjectTxt(false);

			// An interrupt ends the loop before the progress step, and any remaining boards stay
			// in the list.
			if (Thread.currentThread().isInterrupted())
				break;
			psProgState.addValue(1);
		}
	}
}
