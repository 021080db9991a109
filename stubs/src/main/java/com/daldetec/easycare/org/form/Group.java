// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.form;

import java.io.Serializable;

/** A group of people; the directory's data file has none, the tree adapter only tests for the type. */
public class Group implements Serializable {
}
