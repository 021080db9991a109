/*
 * Supplies the int key OrderList sorts by.
 */
package com.daldetec.workflow.ext.util;

public interface OrderListItem {
    int compareValue();
}
