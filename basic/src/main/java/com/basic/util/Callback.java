package com.basic.util;

/**
 * Untyped result callback: the first argument tells success, the second carries the result (may be null).
 */
public interface Callback {

    /**
     * result is a boxed Boolean, so a null unboxes with an exception.
     */
    void doCallback(Boolean result, Object obj);
}
