/*
 * An empty public final class with no members, which scripts can name but which offers no
 * behavior.
 */
package org.welrazo.v2c;

public final class V2CScriptPopup {
}
