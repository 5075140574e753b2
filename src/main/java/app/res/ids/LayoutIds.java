/*
 * Holds one non-final identifier, 0x7f0b0039, named by its own hex value.
 */
package app.res.ids;

public abstract class LayoutIds {

    public static int layout7f0b0039=0x7f0b0039 ;
}
