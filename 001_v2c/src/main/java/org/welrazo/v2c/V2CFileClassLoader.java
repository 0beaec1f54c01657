/*
 * Loads classes from a list of file-system paths, asking the current thread's context class loader
 * first, and grants every class it defines all permissions on top of those of its code source. The
 * string-array constructor turns the paths into file URLs before passing them to the URL-array
 * constructor.
 */
package org.welrazo.v2c;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.ArrayList;

public class V2CFileClassLoader extends URLClassLoader{

	private static URL[] createURLArray(String[] sV2CLibPaths)
			throws MalformedURLException {
        final ArrayList<URL> paths = new ArrayList<URL>();
        for (String path : sV2CLibPaths){
            // A null entry ends the list and later paths are ignored, so {"a.jar", null, "b.jar"}
            // yields one URL.
            if (path == null) break;
            paths.add(new File(path).toURI().toURL());
        }
        final URL[] url = new URL[paths.size()];
        for (int i = 0; i < url.length; i++) {
            url[i] = paths.get(i);
        }
		return url;
	}
	
	public V2CFileClassLoader(String[] sV2CLibPaths) throws MalformedURLException {
		this(createURLArray(sV2CLibPaths));
	}
	
	public V2CFileClassLoader(URL[] V2CLibPaths){
		super(V2CLibPaths, Thread.currentThread().getContextClassLoader());
	}

   @Override
    protected PermissionCollection getPermissions(CodeSource codesource)  {
   		 PermissionCollection perms = super.getPermissions(codesource);
   		 perms.add(new AllPermission());
   		 return perms;
   }
   
   Class defineV2CClass(String name, byte[] b, int len) throws ClassFormatError {
   		return null;
   }

}
