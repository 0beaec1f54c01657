/*
 * NG-word keyword list for thread titles, whose items are V2CNGWordItem. getThreadNGWord returns
 * the instance a property already holds as a transient value keyed by this class, or else builds a
 * new one; the Class object is looked up once and cached in a static field.
 */
package org.welrazo.v2c;

public class V2CThreadNGWord extends V2CKeyword
{
	static Class threadNGWordClass = null;

	static V2CThreadNGWord getThreadNGWord( V2CProperty ngProperty )
	{
		Object o = ngProperty.getTransient( (threadNGWordClass != null) ?
						threadNGWordClass
						:
						(threadNGWordClass =
					loadClass("org.welrazo.v2c.V2CThreadNGWord")) );
		return ( o instanceof V2CThreadNGWord ) ?
				(V2CThreadNGWord ) o
				:
				new V2CThreadNGWord( ngProperty );
	}

	public V2CThreadNGWord( V2CProperty ngProperty )
	{
		super( ngProperty );
	}

	V2CKeywordItem createItem( V2CPackedPropValue v )
	{
		return new V2CNGWordItem( this, v );
	}

	String getSaveKeyString()
	{
		return "ThreadList.NGWord:";
	}

	/**
	 * A lookup failure is rethrown as NoClassDefFoundError with the original exception attached as
	 * its cause.
	 */
	static Class loadClass(String className) {
	try {
	return Class.forName(className);
	}
	catch (ClassNotFoundException e) {
	NoClassDefFoundError e1 = new NoClassDefFoundError();
	e1.initCause(e);
	throw e1;
	}
	}
}
