/*
 * Static wrappers over JDK networking, image, AWT and Swing calls, reached through this one class.
 * openConnection builds an HTTP proxy from a host and port, falls back to a direct connection, and
 * returns the connection only when it is HTTP; setURLConnectionTimeouts can then be applied to it.
 * The form helpers read a HyperlinkEvent: whether it is a form submission, its method, and its
 * data re-encoded as UTF-8. Auth2 is an Authenticator whose request details can be hidden.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.LookAndFeel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLEditorKit;

public class V2CJ2SE5Util
{

	/**
	 * Returns Proxy.NO_PROXY, a direct connection, unless the host is non-empty and the port lies
	 * in 1..65535. If building the address throws, the same fallback applies, so the result is
	 * never null.
	 */
	private static Proxy createProxy(String proxyHost, int proxyPort)
	{
		Proxy proxy = null;
		if(proxyHost != null && proxyHost.length() > 0 && proxyPort > 0 && proxyPort <= 65535)
		{
			try
			{
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			}
			catch(Exception e) {}
		}

		return proxy != null ? proxy : Proxy.NO_PROXY;
	}

	/**
	 * Returns null when the scheme does not yield an HttpURLConnection, so callers must check for
	 * null. The returned connection has not connected yet.
	 */
	static HttpURLConnection openConnection(URL url, String proxyHost, int proxyPort) throws IOException
	{
		URLConnection uc = url.openConnection(createProxy(proxyHost, proxyPort));

		HttpURLConnection huc = null;
		if(uc instanceof HttpURLConnection)
		{
			huc = (HttpURLConnection)uc;
		}
		return huc;
	}

	/**
	 * Both values are in milliseconds. Zero means no limit, and a negative value makes the JDK
	 * throw IllegalArgumentException.
	 */
	static void setURLConnectionTimeouts(URLConnection uc, int nDownloadTimeOut, int nReadDataTimeOut)
	{
		uc.setConnectTimeout(nDownloadTimeOut);
		uc.setReadTimeout(nReadDataTimeOut);
	}

	/**
	 * The default handler is process-wide, so clearing it affects every later connection. The null
	 * check skips the call when no handler is installed.
	 */
	static void unsetCookieHandler()
	{
		if(CookieHandler.getDefault() != null)
			CookieHandler.setDefault(null);

	}

	/**
	 * Reads the whole Pack200 stream from is and writes the rebuilt jar entries into jos.
	 */
	static void unpackJarFile(InputStream is, JarOutputStream jos) throws IOException
	{
		Pack200.Unpacker unpacker = Pack200.newUnpacker();
		unpacker.unpack(is, jos);
	}

	/**
	 * With true, the pane takes its font and foreground from the component's own settings rather
	 * than only from the HTML styling.
	 */
	static void setHonorDisplayProperties(JEditorPane jep, boolean bUseSystemFont)
	{
		jep.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.valueOf(bUseSystemFont));
	}

	static FileDialog createFileDialog(Dialog dialog, String sTitle, int nMode)
	{
		return new FileDialog(dialog, sTitle, nMode);
	}

	static void setAlwaysOnTop(Window w, boolean bAlwaysOnTop)
	{
		w.setAlwaysOnTop(bAlwaysOnTop);
	}

	/**
	 * The bEnabled flag is fixed at construction. When it is false, the requesting URL and the
	 * requestor type both read as absent.
	 */
	static class Auth2 extends Authenticator
	{
		final boolean bEnabled;

		Auth2(boolean bEnabled)
		{
			this.bEnabled = bEnabled;
		}

		/**
		 * A disabled instance reports no URL, as if none were known.
		 */
		@Override
		protected URL getRequestingURL()
		{
			return bEnabled ? super.getRequestingURL() : null;
		}

		/**
		 * True only for server authentication, not proxy authentication, and always false when
		 * disabled.
		 */
		boolean isServerType()
		{
			return bEnabled ? super.getRequestorType() == RequestorType.SERVER : false;
		}

	}

	/**
	 * Returns null when MouseInfo gives no pointer information. Otherwise the point is in screen
	 * coordinates.
	 */
	static Point getMouseLocation()
	{
		Point pt = null;
		PointerInfo pi = MouseInfo.getPointerInfo();
		if(pi != null)
		{
			pt = pi.getLocation();
		}
		return pt;
	}

	static void clearSystemProperty(String propertyName)
	{
		System.clearProperty(propertyName);
	}

	static int getBiCubicInterpolationType()
	{
		return AffineTransformOp.TYPE_BICUBIC;
	}

	/**
	 * Bitmask and translucent images both count as not opaque.
	 */
	static boolean isOpaque(BufferedImage bi)
	{
		return bi.getTransparency() == BufferedImage.OPAQUE;
	}

	static void setComponentPopupMenu(JComponent component, JPopupMenu popup)
	{
		component.setComponentPopupMenu(popup);
	}

	static boolean isSynthLaF(LookAndFeel laf)
	{
		return laf instanceof SynthLookAndFeel;
	}


	static Transferable getTransferable(DropTargetDragEvent dtde)
	{
		return dtde.getTransferable();
	}


	static boolean canDisplay(Font font, int c)
	{
		return font.canDisplay(c);
	}


	static void setComponentZOrder(Container container, Component component, int index)
	{
		container.setComponentZOrder(component, index);
	}


	/**
	 * A FormSubmitEvent reaches hyperlink listeners only when auto submission is set to false.
	 */
	static void setAutoFormSubmission(HTMLEditorKit htmlEditorKit, boolean isAutoForm)
	{
		htmlEditorKit.setAutoFormSubmission(isAutoForm);
	}


	/**
	 * Returns null for non-form events or null data. When file.encoding is UTF-8 or unset, the
	 * data passes through unchanged. Otherwise each value is decoded with that encoding and
	 * encoded again as UTF-8.
	 */
	static String getFormData(HyperlinkEvent hle)
	{
		if(!(hle instanceof FormSubmitEvent))
		{
			return null;
		}
		String sData = ((FormSubmitEvent)hle).getData();
		if(sData == null)
		{
			return null;
		}

		String sEncoding = System.getProperty("file.encoding");
		if(sEncoding == null || sEncoding.equals("UTF-8"))
		{
			return sData;
		}

		String[] asData = sData.split("&");
		StringBuilder sbData = new StringBuilder();
		for(int nMax = asData.length, nLoop = 0; nLoop < nMax; ++nLoop)
		{
			String sTmp = asData[nLoop];
			int nEqualPos = sTmp.indexOf('=');
			// Pairs with no name or no '=' are dropped. For example, "a=b+c&=z&d" gives "a=b+c":
			// "=z" has '=' at index 0, and "d" has none.
			if(nEqualPos <= 0)
				continue;
			// Steps past '=' so the name and '=' are copied as they are and only the value is
			// re-encoded.
			nEqualPos++;
			sbData.append(sTmp.substring(0, nEqualPos));
			try
			{
				// If an encoding name is unsupported, the value is left out, but its "name=" and
				// the '&' are still written.
				sbData.append(URLEncoder.encode(URLDecoder.decode(sTmp.substring(nEqualPos), sEncoding), "UTF-8"));
			}
			catch(UnsupportedEncodingException uee) {}
			sbData.append('&');
		}
		// Removes the '&' added after the last kept pair. If no pair was kept, the result is an
		// empty string.
		int nLength = sbData.length();
		if(nLength > 0)
		{
			sbData.setLength(nLength - 1);
		}

		return sbData.toString();
	}


	static boolean isFormSubmittedEvent(HyperlinkEvent hle)
	{
		return hle instanceof FormSubmitEvent;
	}


	/**
	 * Returns the enum's name, such as "GET" or "POST", or null for non-form events or a missing
	 * method.
	 */
	static String getFormMethod(HyperlinkEvent hle)
	{
		if(!(hle instanceof FormSubmitEvent))
		{
			return null;
		}
		FormSubmitEvent.MethodType fm = ((FormSubmitEvent)hle).getMethod();
		return fm != null ? fm.toString() : null;
	}



}
