package org.welrazo.v2c;

// The MonaTicket file of the User-Agent per server, one entry a line (UTF-8).

import java.io.File;

public class V2CCookieMonaTicketUA
{
	static final File MonaTicketUA = V2CLocalFileHandler.getUserConfigFile("MonaTicketUA.txt");
}
