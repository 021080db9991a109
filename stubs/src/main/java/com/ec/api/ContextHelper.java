// Stand-in for the EasyCare web framework (com.ec) this workflow plugs into; only the members this product calls.
package com.ec.api;

/** Holds the Context of the web call the current thread serves. */
public class ContextHelper {
	private static final ThreadLocal CONTEXT = new ThreadLocal();

	public static Context getContext() {
		return (Context) CONTEXT.get();
	}

	public static void setContext(Context context) {
		if (context == null)
			CONTEXT.remove();
		else
			CONTEXT.set(context);
	}
}
