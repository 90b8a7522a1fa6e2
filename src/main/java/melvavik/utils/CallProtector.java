/*
 * Checks at construction whether any frame on the current stack belongs to the given class; if
 * none does, it only prints to standard error the first frame outside CallProtector, its immediate
 * caller.
 */
package melvavik.utils;

public class CallProtector {
	public CallProtector(Class<?> caller) {
		Throwable t = new Throwable();
		t.fillInStackTrace();
		boolean isCallOk = false;
		for (StackTraceElement e: t.getStackTrace())
			if (e.getClassName().equals(caller.getName())) {
				isCallOk = true;
				break;
			}
		if (!isCallOk) {
			System.err.println("!!ERROR: You can't call this methods instead:");
			for (StackTraceElement e: t.getStackTrace()) {
				if (e.getClassName().equals(CallProtector.class.getName()))
					continue;
				System.err.println("\t" + e.getClassName() + "." + e.getMethodName());
				break;
			}
		}
	}
}
