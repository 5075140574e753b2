/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.ixvevan.app;

public abstract class ReservedHolderG {}
