// Appended to a thread-list command's script by V2CScriptUtil.getThreadsForTLBS. The program calls
// _v2c_getThreads(context); the command's getThreads(context) returns its threads as a script array,
// a Java array or a java.util.List, and they are handed back as a java.util.List.
function _v2c_getThreads(context) {
	var threads = getThreads(context);
	if (threads == null) return null;
	if (threads instanceof java.util.List) return threads;
	var list = new java.util.ArrayList();
	for (var i = 0; i < threads.length; i++) list.add(threads[i]);
	return list;
}
