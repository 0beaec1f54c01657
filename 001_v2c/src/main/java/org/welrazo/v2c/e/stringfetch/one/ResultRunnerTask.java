package org.welrazo.v2c.e.stringfetch.one;

import java.lang.reflect.Method;

class ResultRunnerTask implements Runnable
{
	final ResultRunner owner;
	private final String className;
	private final String methodName;
	
	ResultRunnerTask(ResultRunner _owner, String _className, String _methodName)
	{
		owner = _owner;
		className = _className;
		methodName = _methodName;
	}
	
	@Override
	public void run()
	{
		try{
			Class clazz=Class.forName(className);
			Method method=clazz.getMethod(methodName);
			// Target must be a public static no-argument method; a non-String return fails the
			// cast and is only logged.
			owner.result=(String)method.invoke(null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
