/*
 * Holds the board's thread hash map, fetched once at construction, and passes thread requests
 * straight to it.
 */
package org.welrazo.v2c;

// スレッド一覧(板のスレッドハッシュ)を参照するためのラッパ
class V2CBoardHash
{
	final V2CThreadHashMap vThreadHashMap;

	V2CBoardHash(V2CBoardItem bi)
	{
		vThreadHashMap = bi.getBoardHashMap();
	}

	//
	// 板のスレッドを取得する(bWithReferredThreads: 参照されているスレッドも含める)
	//
	V2CThreadItem[] getThreads(boolean bWithReferredThreads)
	{
		return vThreadHashMap.getThreads(bWithReferredThreads);
	}
}
