package org.welrazo.v2c;

// The MonaTicket file of the post-time offset per board, one entry a line (UTF-8).

import java.io.File;

public class V2CCookieMonaTicketTime
{
	static final File MonaTicketTime = V2CLocalFileHandler.getUserConfigFile("MonaTicketTime.txt");
}
