/*
 * Holds public static, non-final integer identifiers, each named by its own hex value, all within
 * 0x7f08.
 */
package app.res.ids;

public abstract class DrawableIds {

    public static int drawable7f08011d=0x7f08011d ;
    public static int drawable7f08011b=0x7f08011b ;
    public static int drawable7f080126=0x7f080126;
    public static int drawable7f080125=0x7f080125 ;
    public static int drawable7f080130=0x7f080130 ;
    public static int drawable7f080127=0x7f080127;
    public static int drawable7f080149=0x7f080149 ;
    public static int drawable7f080133=0x7f080133 ;
    /**
     * 0x7f08009a, the lowest value, is declared last, so the fields are not sorted.
     */
    public static int drawable7f08009a=0x7f08009a;
}
