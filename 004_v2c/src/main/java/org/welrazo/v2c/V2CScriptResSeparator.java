/*
 * Immutable holder of one text string, fixed at construction and read back by getText.
 */
package org.welrazo.v2c;

// スクリプトでローカルスレッドを作るときにレスの間に入れる区切り(テキストは次のレスの見出しになる)
public final class V2CScriptResSeparator
{
	private final String sText;

	public V2CScriptResSeparator(String text)
	{
		sText = text;
	}

	public String getText()
	{
		return sText;
	}
}
