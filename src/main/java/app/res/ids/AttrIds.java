/*
 * Keeps a flat table of integer identifiers as public static fields; each name is a type prefix
 * followed by the lowercase hex digits of its own value.
 */
package app.res.ids;

/**
 * Has only static members, so callers read the fields through the class name; because it is
 * abstract, it cannot be instantiated directly.
 */
public abstract class AttrIds {

    /**
     * These fields are not final, so they are not constant expressions: they cannot be switch case
     * labels, and they are assigned when the class is initialized on first use.
     */
    public static int attr7f04039c=0x7f04039c ;
    public static int attr7f0403a2=0x7f0403a2 ;
    public static int attr7f0403a4=0x7f0403a4 ;
    public static int attr7f0403a1=0x7f0403a1 ;
    public static int attr7f0403c9=0x7f0403c9 ;
    public static int attr7f0403b8=0x7f0403b8 ;
    public static int attr7f040449=0x7f040449 ;
    public static int attr7f04043e=0x7f04043e ;
    public static int attr7f040495=0x7f040495 ;
    public static int attr7f040478=0x7f040478 ;
    public static int attr7f0404fd=0x7f0404fd ;
    public static int attr7f040496=0x7f040496 ;
    public static int attr7f0405a8=0x7f0405a8 ;
    public static int attr7f04051f=0x7f04051f ;
    /**
     * All values here share the high bytes 0x7f04; 0x7f040084 is 2130968708, a positive int since
     * the top byte 0x7f is below 0x80.
     */
    public static int attr7f040084=0x7f040084 ;
    public static int attr7f0400dd=0x7f0400dd ;
    public static int attr7f040086=0x7f040086 ;
    public static int attr7f04012f=0x7f04012f ;
    public static int attr7f04011f=0x7f04011f ;
    public static int attr7f04017b=0x7f04017b ;
    public static int attr7f040136=0x7f040136 ;
    public static int attr7f0401cb=0x7f0401cb ;
    public static int attr7f0401ca=0x7f0401ca ;
    public static int attr7f0401ce=0x7f0401ce ;
    public static int attr7f0401cc=0x7f0401cc ;
    public static int attr7f0402a1=0x7f0402a1 ;
    public static int attr7f0402a0=0x7f0402a0 ;
    public static int attr7f040343=0x7f040343 ;
    public static int attr7f040342=0x7f040342 ;
    public static int attr7f040359=0x7f040359 ;
    public static int attr7f040351=0x7f040351 ;
    public static int attr7f040366=0x7f040366 ;
    public static int attr7f04035c=0x7f04035c ;
    public static int attr7f040384=0x7f040384 ;
    public static int attr7f04036d=0x7f04036d ;
    public static int attr7f040396=0x7f040396 ;
    public static int attr7f040392=0x7f040392 ;
    public static int attr7f04039a=0x7f04039a ;
    public static int attr7f040398=0x7f040398 ;
    public static int attr7f04039b=0x7f04039b ;
}
