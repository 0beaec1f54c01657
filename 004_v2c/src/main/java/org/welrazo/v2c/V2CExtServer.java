/*
 * Runs an HTTP endpoint that lets another process of the program hand URL arguments to this
 * running instance, and lets movie panels be driven by GET or POST commands. startServer binds a
 * server socket to a free port and starts this daemon thread. writeServerInfo records the port,
 * plus this machine's IP and hardware address, in the share info file. A client calls sendRequest,
 * which uses getRequestPort to read that file and confirm it was written on the same machine, then
 * posts to 127.0.0.1. Each accepted connection gets a SendThread that parses the request, queues
 * URL opening on the Swing event thread or runs a panel command, and writes the reply.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class V2CExtServer extends Thread
{
	/**
	 * Keys of the share info file lines written by writeServerInfo and read back by
	 * getRequestPort; the address values are unsigned byte values in decimal, separated by colons.
	 */
	private static final String sServerPortKey = "ServerPort";
	private static final String sInetAddressKey = "InetAddress";
	private static final String sHWAddressKey = "HWAddress";

	static int getServerPort()
	{
		return nServerPort;
	}

	/**
	 * Turning acceptance on starts the server if needed and rewrites the share info. Turning it
	 * off empties the share file, so getRequestPort sees length 0 and returns -1.
	 */
	static void setAcceptExtRequest( boolean bAccept )
	{
		if ( bAccept )
			startServer( true );
		else
			V2CLocalFileHandler.emptyShareInfFile();
	}

	//
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	private static int nServerPort = -1;
	
	/**
	 * Synchronized so two callers cannot both see a dead thread and bind two sockets. A new server
	 * starts only when none exists or the previous thread has died. Returns false only if binding
	 * fails, which leaves nServerPort unchanged.
	 */
	static synchronized boolean startServer( boolean bWriteServerInfo )
	{
		boolean bNeedStartNew = vExtServer == null || !vExtServer.isAlive();
		
		if ( bNeedStartNew )
		{
			ServerSocket sServer;
			try
			{
				sServer = new ServerSocket();
				// Binding to null picks a free ephemeral port on the wildcard address, so the port
				// differs on each start and has to be published through writeServerInfo.
				sServer.bind( null );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				return false;
			}

			nServerPort = sServer.getLocalPort();	

			vExtServer = new V2CExtServer( sServer );
			vExtServer.start();
		}
		// A freshly started server always republishes its new port; one that is already running
		// does so only on request.
		if ( bNeedStartNew || bWriteServerInfo )
			writeServerInfo();
		return true;
	}

	/**
	 * Client side: posts the http or ttp arguments, and two-character switches such as -c or -w,
	 * to a running instance. Returns an error text only when no port is known and null otherwise;
	 * network failures propagate as IOException.
	 */
	static String sendRequest( String sParams[] )
		throws IOException
	{

		int nPort = getRequestPort();
		if ( nPort <= 0 )
			return "Request Port Unknown";

		StringBuffer sbPostContents = new StringBuffer("url=");

		{
			for( int i = 0; i < sParams.length; i++ )
			{
				String s = sParams[ i ];
				if ( s != null )
				{
					if ( s.startsWith( "ttp" ) || s.startsWith( "http" ) ||
						( s.length() == 2 && s.charAt( 0 ) == '-' ) )
					{
						sbPostContents
							.append( URLEncoder.encode( s, "UTF-8" ) )
							.append( "%0A" )
							;
					}
				}
			}
		}
		// The CRLF ends the body line, because the server reads the body as exactly one line with
		// readLine after the headers.
		sbPostContents.append( "\r\n" );

		URL url = new URL( "http://127.0.0.1:" + nPort + "/V2C/R" );
		HttpURLConnection hrc =
			(HttpURLConnection)url.openConnection();

		hrc.setRequestMethod( "POST" );
		hrc.setDoOutput( true );
		hrc.setUseCaches( false );
		hrc.setAllowUserInteraction( false );
		hrc.setRequestProperty( "Host", "127.0.0.1:" + nPort );
		hrc.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );

		{
			PrintWriter pw = new PrintWriter( hrc.getOutputStream() );
			pw.print( sbPostContents.toString() );
			pw.close();
		}

		// Forces the request to be sent and the status to be read before the body is fetched.
		hrc.getResponseCode();

		{
			BufferedReader b = new BufferedReader(
				new InputStreamReader( hrc.getInputStream(), "UTF-8" ) );

			String sHandle = b.readLine();
			// The server answers with the main window handle as a decimal line. Only an all-digit
			// line is passed on, so an empty reply changes nothing.
			if ( sHandle != null && Pattern.compile("\\d+").matcher( sHandle ).matches() )
				V2CApp.setActiveV2CWindowHandle( Long.parseLong( sHandle ) );

			b.close();
		}
		return null;
	}

	/**
	 * Returns -1 when the file is empty, the port is missing or not positive, interfaces cannot be
	 * listed, or the recorded address matches no non-loopback interface here. When no address was
	 * recorded at all, the port is returned unchecked.
	 */
	static int getRequestPort()
	{
		File f = V2CLocalFileHandler.getShareInfFile();
		if ( f.length() == 0 )
			return -1;

		V2CProperty v = new V2CProperty( f, null, null );
		v.setReadOnly( true );

		int nPort = v.getInt( sServerPortKey );
		if ( nPort <= 0 )
			return -1;

		{
			String sAddressInfo = null;
			boolean bHWAddressValid = false;
			// On Java 6 or later the hardware address is preferred; the IP address is used only
			// when it is absent.
			if ( V2CApp.javaVersionEqualOrGreaterThan( 1, 6 ) )
			{
				sAddressInfo = v.get( sHWAddressKey );
				bHWAddressValid = sAddressInfo != null;
			}
			if ( !bHWAddressValid )
				sAddressInfo = v.get( sInetAddressKey );
			if ( sAddressInfo == null )
				return nPort;

			// The address text is split on ':' into numbers, so "192:168:0:5" gives {192,168,0,5},
			// which is later compared with unsigned bytes.
			String sa[] = V2CMiscUtil.split( sAddressInfo, ':', true );
			int nLen = sa.length;
			int nValue[] = new int[ nLen ];
			for ( int i = 0; i < nLen; i++ )
				nValue[ i ] = V2CMiscUtil.parseInt( sa[ i ] );
			Enumeration ni = null;
			try
			{
				ni = NetworkInterface.getNetworkInterfaces();
			}
			catch ( IOException e )
			{}
			if ( ni == null )
				return -1;

			while ( ni.hasMoreElements() )
			{
				NetworkInterface x = (NetworkInterface)ni.nextElement();
				if ( V2CApp.javaVersionEqualOrGreaterThan( 1, 6 ) )
				{
					if ( V2CJSE6Util.isLoopback( x ) )
						continue;
					// When a hardware address is being matched, this interface's IP addresses are
					// never examined: the interface either matches or is skipped.
					if ( bHWAddressValid )
					{
						byte b[] = V2CJSE6Util.getHardwareAddress( x );
						if ( b == null || b.length != nLen )
							continue;
						boolean bMatch = true;
						for ( int i = 0; i < nLen; i++ )
						{
							// Masking with 0xff turns a signed byte such as -64 into 192, so it
							// compares equal to the stored unsigned value.
							if ( ( b[ i ] & 0xff ) != nValue[ i ] )
							{
								bMatch = false;
								break;
							}
						}
						if ( bMatch )
							return nPort;
						continue;
					}
				}
				Enumeration a = x.getInetAddresses();
				if ( a == null )
					continue;
				while ( a.hasMoreElements() )
				{
					InetAddress ia = (InetAddress)a.nextElement();
					if ( ia.isLoopbackAddress() )
						continue;
					byte b[] = ia.getAddress();
					// The length check keeps a 4-part IPv4 record from being compared with 16-byte
					// IPv6 addresses, and the reverse.
					if ( b == null || b.length != nLen )
						continue;
					boolean bMatch = true;
					for( int i = 0; i < nLen; i++ )
					{
						if ( ( b[ i ] & 0xff ) != nValue[ i ] )
						{
							bMatch = false;
							break;
						}
					}
					if ( bMatch )
						return nPort;
				}
			}
		}
		return -1;
	}

	/**
	 * Publishes this instance's port and identifying addresses to the share info file, but only
	 * while external requests are accepted. If interfaces cannot be listed, the failure is
	 * swallowed and only the port line is written.
	 */
	static void writeServerInfo()
	{
		if ( !V2CApp.acceptExtRequest() )
			return;

		Enumeration ni = null;
		try
		{
			ni = NetworkInterface.getNetworkInterfaces();
		}
		catch ( IOException e )
		{}
		byte b[] = null;
		byte b1[] = null;
		boolean bUseJSE6 = V2CApp.javaVersionEqualOrGreaterThan( 1, 6 );
		{
			byte b2[] = null;
			byte b3[] = null;
			if ( ni != null )
			{
				// The labelled loop runs once; its label lets the first IPv4 address end both the
				// interface scan and the address scan at once.
				loopI:
				for(;;)
				{
					while ( ni.hasMoreElements() )
					{
						NetworkInterface x = (NetworkInterface)ni.nextElement();
						if ( bUseJSE6 )
						{
							if ( V2CJSE6Util.isLoopback( x ) )
								continue;
							// Keeps the first non-null hardware address found on a non-loopback
							// interface.
							if ( b1 == null )
							{
								byte b11[] = V2CJSE6Util.getHardwareAddress( x );
								if ( b11 != null )
									b1 = b11;
							}
						}
						Enumeration a = x.getInetAddresses();
						if ( a == null )
							continue;
						while ( a.hasMoreElements() )
						{
							InetAddress ia = (InetAddress)a.nextElement();
							if ( ia.isLoopbackAddress() )
								continue;
							byte b4[] = ia.getAddress();
							if ( b4 == null )
								continue;
							if ( b4.length == 4 )
							{
								b2 = b4;
								break loopI;
							}
							// The first 16-byte IPv6 address is kept only as a fallback while the
							// scan goes on looking for IPv4.
							if ( b3 == null && b4.length == 16 )
								b3 = b4;
						}
					}
					break;
				}
			}
			// prefer an IPv4 address, fall back to IPv6
			b = b2 != null ? b2 : b3;
		}
		StringBuffer sb = new StringBuffer();
		{
			sb.append( sServerPortKey );
			sb.append( '=' );
			sb.append( nServerPort );
			sb.append( '\n' );
		}
		if ( b != null )
		{
			sb.append( sInetAddressKey );
			sb.append( '=' );
			for ( int i = 0; i < b.length; i++ )
			{
				sb.append( b[ i ] & 0xff );
				sb.append( ':' );
			}
			// Replaces the trailing ':' with the line end, so {192,168,0,5} becomes
			// InetAddress=192:168:0:5 followed by a newline.
			sb.setCharAt( sb.length() - 1, '\n' );
		}
		if ( b1 != null )
		{
			sb.append( sHWAddressKey );
			sb.append( '=' );
			for ( int i = 0; i < b1.length; i++ )
			{
				sb.append( b1[ i ] & 0xff );
				sb.append( ':' );
			}
			sb.setCharAt( sb.length() - 1, '\n' );
		}
		V2CLocalFileHandler.addToShareInfFile( sb.toString() );
	}
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	private static V2CExtServer vExtServer;

	/**
	 * Owned by this thread; accept blocks on it in an endless loop.
	 */
	ServerSocket sServer;
	
	public V2CExtServer( ServerSocket sServer )
	{
		// Made a daemon so the endless accept loop does not keep the JVM alive on exit.
		setDaemon( true );

		this.sServer = sServer;
	}

	/**
	 * Each accepted connection gets its own handler thread. An IOException from accept is printed
	 * and the loop continues. Connections that arrive while the application is quitting get no
	 * handler.
	 */
	public void run()
	{
		for(;;)
		{
			try
			{
				Socket sSocket = sServer.accept();
				if ( !V2CApp.isQuitting() )
					new Thread( new SendThread( sSocket ) ).start();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	// static 
	
	static void openExtRequestLater( String sExtRequest )
	{
		// Only bodies starting with url= are handled. The rest is decoded once and split on
		// newlines back into the arguments that sendRequest encoded.
		if ( sExtRequest == null || !V2CApp.acceptExtRequest() )
			return;

		if ( !sExtRequest.startsWith( "url=" ) )
			return;

		try
		{
			sExtRequest = URLDecoder.decode( sExtRequest.substring(4), "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{};

		if ( sExtRequest == null )
			return;

		final String sa[] = V2CMiscUtil.split( sExtRequest, '\n', true );

		// The links are opened later on the Swing event thread, so the socket handler can send its
		// reply at once.
		EventQueue.invokeLater(
			new Runnable()
			{
				public void run()
				{
					if ( sa != null )
					{
						boolean bAutoDetect = V2CApp.assumeBoardURL();
						boolean bShowOpenFailDialog = false;
						boolean bOpenInTabLaunch = true;

						for ( int i = 0; i < sa.length; i++ )
						{
							String s = sa[ i ];
							if ( s == null )
								continue;
							if ( s.startsWith( "ttp" ) )
								s = "h" + s;
							if ( s.equals( "-c" ) )
								bOpenInTabLaunch = false;
							else
							if ( s.equals( "-w" ) )
								bShowOpenFailDialog = true;
							else
							if ( s.startsWith( "http" ) )
							{
								if ( !V2CMiscUtil.openUnknownLink( s, true,
									bOpenInTabLaunch, false, false, false, false, true, bAutoDetect )
										&& bShowOpenFailDialog )
									showOpenFailDialog( s );
								bOpenInTabLaunch = true;
							}
						}
					}
					// The main window is brought to the front even when no URL was given.
					V2CMain.v2cMain.activateToFront( true );
				}
			}
		);
	}

	/**
	 * Shows an error dialog naming the URL that could not be opened; choosing the second button
	 * (index 1, copy) hands the URL to V2CMain.copyString.
	 */
	static void showOpenFailDialog( String sURL )
	{
		Object oButtons[] = V2CSwingUtil.createJButtonForOptionPane( new String[] { "閉じる", "コピー" } );
		JComponent jc = V2CSwingUtil.wrapStringIntoComponent(
			new StringBuffer()
				.append( "外部からのURL\n\n" )
				.append( sURL )
				.append( "\n\n" )
				.append( "を開くことができませんでした。" )
				.toString()
		);
		// Passing -1 for the option and message types equals DEFAULT_OPTION and PLAIN_MESSAGE.
		// With custom buttons, the result is the chosen button index, or -1 when the dialog is
		// closed.
		if ( JOptionPane.showOptionDialog( V2CMain.v2cMain, jc, "エラー",
			-1, -1, null, oButtons, oButtons[ 0 ] ) == 1 )
		{
			V2CMain.copyString( sURL );
		}
	}

	//
	//////////////////////////////////////////////////////////////////////////////////////////
	//

	private static class SendThread implements Runnable
	{
		final Socket sSocket;

		/**
		 * Kept as fields so the finally block in run can close them whichever step failed;
		 * osResponse is set only once a reply is being written.
		 */
		BufferedReader brRequest;
		OutputStream osResponse;

		/**
		 * Filled by parseRequest: the site and id from the path, the command letter, and for POST
		 * the single body line.
		 */
		String sReqSiteID;
		String sReqID;
		String sPostContents;
		char cCmd;

		boolean bExtRequest;

		SendThread( Socket sSocket )
		{
			this.sSocket = sSocket;
		}

		/**
		 * Ext requests are queued and answered with the window handle. Panel commands get a reply
		 * only when the panel exists and executeCommand returns true; otherwise the connection is
		 * closed with no response.
		 */
		public void run()
		{
			try
			{
				if ( parseRequest() )
				{
					if ( bExtRequest )
					{
						openExtRequestLater( sPostContents );
						sendResult();
					}
					else
					{
						V2CMoviePanel vmp = V2CMoviePanel.getPanel(
							sReqSiteID, sReqID
						);
						if ( vmp != null && vmp.executeCommand( cCmd ) )
							sendResult( vmp );
					}
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			finally
			{
				// Closing the reader closes the socket's input stream, which closes the socket
				// too. The socket is closed directly only when no reader was created.
				if ( brRequest != null )
				{
					try
					{
						brRequest.close();
					}
					catch ( IOException e )
					{}
				}
				else
				{
					try
					{
						sSocket.close();
					}
					catch ( IOException e )
					{}
				}
				if ( osResponse != null )
				{
					try
					{
						osResponse.close();
					}
					catch ( IOException e )
					{}
				}
			}
		}

		boolean parseRequest() throws IOException
		{
			boolean bMatched;
			{
				BufferedReader b =
					new BufferedReader( new InputStreamReader( sSocket.getInputStream(), "ISO-8859-1" ) );
				brRequest = b;

				String s = b.readLine();
				if ( s == null )
					return false;

				// lookingAt matches only the start of the line, so the HTTP version after the path
				// is ignored.
				if ( Pattern.compile( "POST\\s+/V2C/R\\s+" ).matcher( s ).lookingAt() )
				{
					bExtRequest = true;
					bMatched = true;
					cCmd = 'R';
				}
				else
				{
					Matcher matchRequest = Pattern
						.compile( "(GET|POST)\\s+/(\\w{2})/([A-Za-z0-9_-]{4,15})/([GRX])\\s+" )
						.matcher( s );

					if ( !matchRequest.lookingAt() )
						return false;
					// From here on, bMatched means the method is POST and a body line must be read
					// after the headers.
					bMatched = matchRequest.group( 1 ).equals( "POST" );
					cCmd = matchRequest.group( 4 ).charAt( 0 );
					if ( bMatched && cCmd != 'R' )
						return false;
					sReqSiteID = matchRequest.group( 2 );
					sReqID = matchRequest.group( 3 );
				}
			}
			boolean bHost = false;
			{
				Matcher matchHost = Pattern
					.compile( "Host:\\s*127\\.0\\.0\\.1:\\d+\\s*", Pattern.CASE_INSENSITIVE )
					.matcher( "" );

				// Headers are read up to the blank line, and any single Host line in the loopback
				// form is enough.
				for(;;)
				{
					String s = brRequest.readLine();
					if ( s == null || s.length() == 0 )
						break;
					matchHost.reset( s );
					if ( matchHost.matches() )
						bHost = true;
				}
			}
			if ( bMatched && bHost )
			{
				sPostContents = brRequest.readLine();
				return true;
			}
			return bHost;
		}

		/**
		 * For a G command, replies 200 with the panel's HTML and a Last-Modified taken from
		 * vmp.lTime, or 404 when there is no HTML. R and X get 200 with an empty body.
		 */
		void sendResult( V2CMoviePanel vmp ) throws IOException
		{
			SimpleDateFormat sdf = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z" );
			sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

			String s = null;
			boolean bPanel;
			if ( bPanel = vmp != null && cCmd == 'G' && ( s = vmp.createHTMLContents() ) != null )
				;
			else
				s = cCmd == 'G' ? "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\"><html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>" : "";

			// Content-Length counts UTF-8 bytes rather than characters, so non-ASCII HTML is sized
			// correctly.
			byte[] bVisibleInfo = s.getBytes( "UTF-8" );
			StringBuffer sb;
			{
				sb = new StringBuffer( s.length() + 1000 );
				sb.append( bPanel ? "HTTP/1.1 200 OK\r\n" : cCmd == 'G' ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n" );
				sb.append( "Date: " )
					.append( sdf.format( new Date() ) )
					.append( "\r\n" );
				sb.append( "Server: V2C_" )
					.append( V2CReleaseInfo.getReleaseName() )
					.append( "\r\n" );
				if ( bPanel )
				{
					sb.append( "Last-Modified: " )
					.append( sdf.format( new Date( vmp.lTime ) ) )
					.append( "\r\n" );
				}
				sb.append( "Content-Length: " )
					.append( bVisibleInfo.length )
					.append( "\r\n" );
				sb.append( "Content-Type: text/html; charset=UTF-8\r\n" )
					.append( "\r\n" )
					;
			}
			// Header and body go out in one write; the header text is ASCII, so ISO-8859-1 encodes
			// it byte for byte.
			byte bHeader[] = sb.toString().getBytes( "ISO-8859-1" );

			byte a[] = new byte[ bHeader.length + bVisibleInfo.length ];
			System.arraycopy( bHeader, 0, a, 0, bHeader.length );
			System.arraycopy( bVisibleInfo, 0, a, bHeader.length, bVisibleInfo.length );

			OutputStream os = sSocket.getOutputStream();
			osResponse = os;
			os.write( a );
		}


		/**
		 * Replies to an ext request with the main window handle and a CRLF, which sendRequest
		 * reads as one line of digits. The stream is closed here after the write.
		 */
		void sendResult() throws IOException
		{
			String s = bExtRequest && cCmd == 'R' ?
				new StringBuffer()
					.append( V2CApp.getMainWindowHandle( false ) )
					.append( "\r\n" )
					.toString()
				: "";

			SimpleDateFormat sdf = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z" );
			sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			StringBuffer sb = new StringBuffer();
			{
				sb.append( "HTTP/1.1 200 OK\r\n" );
				sb.append( "Date: " )
					.append( sdf.format( new Date() ) )
					.append( "\r\n" );
				sb.append( "Server: V2C_" )
					.append( V2CReleaseInfo.getReleaseName() )
					.append( "\r\n" );
				sb.append( "Content-Length: " )
					.append( s.length() )
					.append( "\r\n" );
				sb.append( "\r\n" );
				sb.append( s );
			}
			byte bHeader[] = sb.toString().getBytes( "UTF-8" );

			OutputStream os = sSocket.getOutputStream();
			osResponse = os;
			os.write( bHeader );
			os.close();
		}
	}
}
