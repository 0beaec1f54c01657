/*
 * Loads classes from local file paths, with the current thread's context class loader as parent,
 * and gives every loaded code source all permissions; package code can also define a class
 * directly from a byte array.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.ArrayList;

public class V2CFileClassLoader
  extends URLClassLoader
{
    private static
    URL[] createURLArray(String[] asfile)
      throws MalformedURLException
    {
	final ArrayList lst = new ArrayList();
	for(int i = 0; i < asfile.length; i++){
	    final String s = asfile[i];
	    // A null entry ends the list and later paths are ignored, so {"/a.jar", null, "/b.jar"}
	    // yields one URL.
	    if(s == null) break;
	    final URL url = new URL("file://" + s); //$NON-NLS-1$
	    lst.add(url);
	}
	final URL[] aurl = new URL[lst.size()];
	for(int i = 0; i < aurl.length; i++) aurl[i] = (URL)lst.get(i);
	return aurl;
    }

    public V2CFileClassLoader(String[] asfile)
      throws MalformedURLException
    {
	this(createURLArray(asfile));
    }

    public
    V2CFileClassLoader(URL[] aurl)
    {
	super(aurl, Thread.currentThread().getContextClassLoader());
    }

    protected
    PermissionCollection getPermissions(CodeSource acodesource)
    {
	final PermissionCollection pc = super.getPermissions(acodesource);
	// Added on top of the parent's permissions rather than replacing them.
	pc.add(new AllPermission());
	return pc;
    }

    Class defineV2CClass(String sname, byte[] barray, int nlen)
      throws ClassFormatError
    {
	// Defines from bytes 0 through nlen-1, so nlen must not exceed barray.length.
	return defineClass(sname, barray, 0, nlen);
    }
}
