package org.welrazo.v2c;

/**
 * State of the HTTP settings added on top of the base program.
 */
public class V2CPlusHttpUtil {

	/**
	 * True once the User-Agent for reading has been changed from the built-in one. While it is
	 * false the network log leaves out the built-in User-Agent lines.
	 */
	static boolean uaReadChanged;
}
