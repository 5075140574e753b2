/*
 * Base of the static range helpers in this package.
 */
package app.ranges;

abstract class RangeUtilBase {
}
