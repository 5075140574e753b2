/*
 * Declares one static method whose body is empty, so calling it does nothing.
 */
package com.ixvevan.app;

public abstract class NoOpHelperA {
    public static void noOp() {}
}
