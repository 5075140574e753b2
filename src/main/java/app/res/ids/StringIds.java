/*
 * Holds public static, non-final integer identifiers, each named by its own hex value, all sharing
 * the high bytes 0x7f13.
 */
package app.res.ids;

public abstract class StringIds {

    /**
     * Values stay positive ints: 0x7f1304ee is 2131952878. The list is not sorted, since it starts
     * at 0x7f1304ee yet also holds 0x7f130167.
     */
    public static int string7f1304ee=0x7f1304ee ;
    public static int string7f1304f6=0x7f1304f6 ;
    public static int string7f1304cb=0x7f1304cb ;
    public static int string7f1304a0=0x7f1304a0 ;
    public static int string7f1304aa=0x7f1304aa ;
    public static int string7f1304ab=0x7f1304ab ;
    public static int string7f1304b2=0x7f1304b2 ;
    public static int string7f1304b3=0x7f1304b3 ;
    public static int string7f130492=0x7f130492 ;
    public static int string7f130426=0x7f130426 ;
    public static int string7f13048a=0x7f13048a ;
    public static int string7f13045b=0x7f13045b ;
    public static int string7f130293=0x7f130293 ;
    public static int string7f130167=0x7f130167 ;
    public static int string7f1303b4=0x7f1303b4 ;
    public static int string7f1303b3=0x7f1303b3 ;
    public static int string7f1303ac=0x7f1303ac ;
}
