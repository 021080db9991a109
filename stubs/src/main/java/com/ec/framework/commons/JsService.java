// Stand-in for the EasyCare web framework (com.ec) this workflow plugs into; only the members this product calls.
package com.ec.framework.commons;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers a request with a small HTML page that runs the given script in the browser. */
public class JsService {
	public static void postJavascriptOnHTML(HttpServletRequest request, HttpServletResponse response, String js) {
		try {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print("<html><body><script type=\"text/javascript\">" + js + "</script></body></html>");
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
