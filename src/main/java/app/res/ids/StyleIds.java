/*
 * Keeps integer identifiers as public static fields without final, each named by its own hex
 * value, with every value sharing the high bytes 0x7f12.
 */
package app.res.ids;

public abstract class StyleIds {

    public static int style7f120034=0x7f120034 ;
    public static int style7f120111=0x7f120111 ;
    public static int style7f120107=0x7f120107 ;
    public static int style7f120033=0x7f120033 ;
    public static int style7f120031=0x7f120031 ;
    public static int style7f120032=0x7f120032 ;
    public static int style7f1200cc=0x7f1200cc ;
    public static int style7f120081=0x7f120081 ;
    public static int style7f1200ce=0x7f1200ce ;
    public static int style7f1200cd=0x7f1200cd ;
    /**
     * 0x7f120025 is the smallest value here even though it is declared mid-list; it equals
     * 2131886117.
     */
    public static int style7f120025=0x7f120025;
    public static int style7f1200e2=0x7f1200e2 ;
    public static int style7f1200dd=0x7f1200dd ;
    public static int style7f1200dc=0x7f1200dc ;
    public static int style7f1200cf=0x7f1200cf ;
    public static int style7f12004c=0x7f12004c ;
    public static int style7f1200eb=0x7f1200eb ;
    public static int style7f1200e3=0x7f1200e3 ;
    public static int style7f1200f6=0x7f1200f6 ;
    public static int style7f1200f5=0x7f1200f5 ;
    public static int style7f1200f8=0x7f1200f8 ;
    public static int style7f1200f3=0x7f1200f3;
    public static int style7f1200f4=0x7f1200f4 ;
    public static int style7f1200f2=0x7f1200f2 ;
    /**
     * Since the fields are reassignable, a value read here may differ from the literal if other
     * code has written to it.
     */
    public static int style7f1200f7=0x7f1200f7;
}
