/*
 * Holds identifiers whose field names end in the hex of their values, all sharing the high bytes
 * 0x7f06.
 */
package app.res.ids;

public abstract class ColorIds {

    public static int color7f0603af=0x7f0603af ;
    public static int color7f0603b0=0x7f0603b0 ;
    public static int color7f06037b=0x7f06037b ;
    public static int color7f060394=0x7f060394 ;
    public static int color7f0603b3=0x7f0603b3 ;
    public static int color7f06005f=0x7f06005f ;
}
