package org.welrazo.v2c;

// The MonaTicket file of the Cookie per server, one entry a line (UTF-8).

import java.io.File;

public class V2CCookieMonaTicket
{
	static final File CookieMonaTicket = V2CLocalFileHandler.getUserConfigFile("CookieMonaTicket.txt");
}
