/*
 * Declares one static method whose body is empty, so calling it does nothing.
 */
package com.ixvevan.app;

public abstract class NoOpHelperB {
    public static void noOp() {}
}
