/*
 * Base of the static future helpers in this package.
 */
package app.futures;

public abstract class AbstractFutures {
}
