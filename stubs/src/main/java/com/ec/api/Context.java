// Stand-in for the EasyCare web framework (com.ec) this workflow plugs into; only the members this product calls.
package com.ec.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** The web call being served: request, response and the session attributes (the current user is "EC_CURRUSER"). */
public class Context {
	private HttpServletRequest request;
	private HttpServletResponse response;

	public Context(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public Object getSessionAttibute(String name) {
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getAttribute(name);
	}
}
