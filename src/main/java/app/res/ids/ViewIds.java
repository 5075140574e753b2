/*
 * Stores integer identifiers as public static fields that are not final, each named by the prefix
 * view plus the lowercase hex of its value, with every value sharing the high bytes 0x7f0a.
 */
package app.res.ids;

/**
 * Abstract and holding only static state, so it acts as a namespace; the fields are shared by all
 * readers of the loaded class and live as long as the class stays loaded.
 */
public abstract class ViewIds {

    /**
     * Because these are not constant variables, readers cannot use them as switch case labels and
     * must compare with if statements or a map lookup instead.
     */
    public static int view7f0a0081=0x7f0a0081 ;
    public static int view7f0a0076=0x7f0a0076 ;
    public static int view7f0a008b=0x7f0a008b ;
    public static int view7f0a0083=0x7f0a0083 ;
    public static int view7f0a00a3=0x7f0a00a3 ;
    public static int view7f0a0092=0x7f0a0092 ;
    public static int view7f0a00a6=0x7f0a00a6;
    public static int view7f0a00a5=0x7f0a00a5 ;
    public static int view7f0a0117=0x7f0a0117 ;
    public static int view7f0a0150=0x7f0a0150 ;
    public static int view7f0a014f=0x7f0a014f ;
    public static int view7f0a0134=0x7f0a0134 ;
    public static int view7f0a0154=0x7f0a0154 ;
    public static int view7f0a0151=0x7f0a0151 ;
    public static int view7f0a0159=0x7f0a0159 ;
    public static int view7f0a0156=0x7f0a0156 ;
    public static int view7f0a0157=0x7f0a0157 ;
    public static int view7f0a0169=0x7f0a0169 ;
    public static int view7f0a016a=0x7f0a016a ;
    public static int view7f0a0160=0x7f0a0160 ;
    public static int view7f0a0167=0x7f0a0167 ;
    public static int view7f0a0168=0x7f0a0168 ;
    public static int view7f0a0165=0x7f0a0165 ;
    public static int view7f0a016d=0x7f0a016d ;
    public static int view7f0a016c=0x7f0a016c ;
    public static int view7f0a016e=0x7f0a016e ;
    public static int view7f0a0170=0x7f0a0170 ;
    public static int view7f0a016f=0x7f0a016f ;
    public static int view7f0a017a=0x7f0a017a ;
    public static int view7f0a0173=0x7f0a0173 ;
    public static int view7f0a0180=0x7f0a0180 ;
    public static int view7f0a017c=0x7f0a017c ;
    public static int view7f0a01f3=0x7f0a01f3 ;
    public static int view7f0a01f2=0x7f0a01f2 ;
    /**
     * 0x7f0a01e7 minus the shared base 0x7f0a0000 leaves 0x1e7, that is 487.
     */
    public static int view7f0a01e7=0x7f0a01e7;
    public static int view7f0a022b=0x7f0a022b ;
    public static int view7f0a022a=0x7f0a022a ;
    public static int view7f0a022e=0x7f0a022e ;
    public static int view7f0a022d=0x7f0a022d ;
    public static int view7f0a0230=0x7f0a0230 ;
    public static int view7f0a022f=0x7f0a022f ;
    public static int view7f0a0232=0x7f0a0232 ;
    public static int view7f0a0231=0x7f0a0231 ;
    public static int view7f0a0249=0x7f0a0249 ;
    public static int view7f0a023d=0x7f0a023d ;
}
