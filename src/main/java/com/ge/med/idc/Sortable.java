package com.ge.med.idc;

/**
 * Containers whose images can be shown in another order than they were loaded in.
 */
public interface Sortable {
}
