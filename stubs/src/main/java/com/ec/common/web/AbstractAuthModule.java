// Stand-in for the EasyCare web framework (com.ec) this workflow plugs into; only the members this product calls.
package com.ec.common.web;

import com.ec.api.Context;
import com.ec.api.ContextHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class of the web modules (backing beans): the framework hands each one the servlet request and
 * response it serves; the module reads request parameters and the session (current user) from them.
 */
public abstract class AbstractAuthModule {
	private transient Context context;

	/** Called by the web host with the request being served; also binds the context to the thread. */
	public void setRequest(HttpServletRequest request, HttpServletResponse response) {
		this.context = new Context(request, response);
		ContextHelper.setContext(context);
	}

	public Context getContext() {
		return context != null ? context : ContextHelper.getContext();
	}

	public String getParameter(String name) {
		Context ctx = getContext();
		return ctx == null ? null : ctx.getRequest().getParameter(name);
	}
}
