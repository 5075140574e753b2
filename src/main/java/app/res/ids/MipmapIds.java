/*
 * Holds public static, non-final integer identifiers, each named by its own hex value, all sharing
 * the high bytes 0x7f0d.
 */
package app.res.ids;

public abstract class MipmapIds {

    public static int mipmap7f0d0064=0x7f0d0064 ;
    public static int mipmap7f0d0061=0x7f0d0061 ;
    public static int mipmap7f0d006a=0x7f0d006a ;
    public static int mipmap7f0d0065=0x7f0d0065 ;
    public static int mipmap7f0d0030=0x7f0d0030 ;
    /**
     * Two fields share this one declaration; each gets its own initializer, so 0x7f0d002f and
     * 0x7f0d006b stay separate values.
     */
    public static int mipmap7f0d002f=0x7f0d002f, mipmap7f0d006b=0x7f0d006b ;
    public static int mipmap7f0d004c=0x7f0d004c ;
    public static int mipmap7f0d0031=0x7f0d0031 ;
    public static int mipmap7f0d004e=0x7f0d004e ;
    public static int mipmap7f0d004d=0x7f0d004d ;
    public static int mipmap7f0d0051=0x7f0d0051 ;
    public static int mipmap7f0d0050=0x7f0d0050 ;
    public static int mipmap7f0d005b=0x7f0d005b ;
    public static int mipmap7f0d0052=0x7f0d0052 ;
    public static int mipmap7f0d005d=0x7f0d005d ;
    public static int mipmap7f0d005f=0x7f0d005f ;
    public static int mipmap7f0d0024=0x7f0d0024 ;
    /**
     * 0x7f0d005c is 2131558492, positive since 0x7f is below 0x80.
     */
    public static int mipmap7f0d005c=0x7f0d005c ;
}
