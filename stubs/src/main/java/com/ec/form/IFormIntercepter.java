// Stand-in for the EasyCare web framework (com.ec) this workflow plugs into; only the members this product calls.
package com.ec.form;

import java.util.List;

/** Asked by the form framework for the roles the current user has on a form's data (they drive field control). */
public interface IFormIntercepter {
	List calcRoles(String formName, Object data);
}
