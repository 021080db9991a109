// Stand-in for the EasyCare web framework (com.ec) this workflow plugs into; only the members this product calls.
package com.ec.framework.model;

import java.io.Serializable;

/** Base class of the framework's value objects. */
public class BaseVO implements Serializable {
}
