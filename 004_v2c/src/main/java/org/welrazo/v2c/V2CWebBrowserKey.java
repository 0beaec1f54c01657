/*
 * Declares an empty class with no fields or methods of its own.
 */
package org.welrazo.v2c;

public class V2CWebBrowserKey {
}
