/*
 * Holds integer identifiers as public static fields that are not final, each named after its own
 * hex value, with every value sharing the high bytes 0x7f07.
 */
package app.res.ids;

/**
 * Used only through its static fields; the abstract modifier blocks direct instantiation.
 */
public abstract class DimenIds {

    /**
     * Since these are not final, each read is a field access rather than an inlined number, so a
     * runtime reassignment changes what later readers see.
     */
    public static int dimen7f070396=0x7f070396 ;
    public static int dimen7f070397=0x7f070397 ;
    public static int dimen7f070394=0x7f070394 ;
    public static int dimen7f070395=0x7f070395 ;
    public static int dimen7f070387=0x7f070387 ;
    public static int dimen7f070388=0x7f070388 ;
    public static int dimen7f070382=0x7f070382 ;
    public static int dimen7f07037f=0x7f07037f ;
    public static int dimen7f070380=0x7f070380 ;
    public static int dimen7f07034f=0x7f07034f ;
    public static int dimen7f070350=0x7f070350 ;
    public static int dimen7f070386=0x7f070386 ;
    public static int dimen7f070349=0x7f070349 ;
    public static int dimen7f07034a=0x7f07034a ;
    public static int dimen7f070347=0x7f070347 ;
    public static int dimen7f070348=0x7f070348 ;
    public static int dimen7f070346=0x7f070346 ;
    public static int dimen7f070409=0x7f070409 ;
    public static int dimen7f07040a=0x7f07040a ;
    public static int dimen7f0703fb=0x7f0703fb ;
    public static int dimen7f0703ee=0x7f0703ee ;
    /**
     * Fields appear out of numeric order (0x7f0703ad follows 0x7f0703ee), so code must not assume
     * the values are sorted.
     */
    public static int dimen7f0703ad=0x7f0703ad;
    public static int dimen7f070398=0x7f070398;
    public static int dimen7f0703cc=0x7f0703cc ;
    public static int dimen7f0703af=0x7f0703af ;
    public static int dimen7f070408=0x7f070408 ;
    public static int dimen7f070091=0x7f070091 ;
    public static int dimen7f0700d6=0x7f0700d6 ;
    public static int dimen7f0700d7=0x7f0700d7 ;
    public static int dimen7f0700da=0x7f0700da ;
    public static int dimen7f07008a=0x7f07008a ;
    public static int dimen7f07008b=0x7f07008b ;
    public static int dimen7f070071=0x7f070071 ;
    public static int dimen7f07007b=0x7f07007b ;
    public static int dimen7f07040b=0x7f07040b ;
    public static int dimen7f0700db=0x7f0700db ;
    public static int dimen7f0700dc=0x7f0700dc ;
    public static int dimen7f070118=0x7f070118 ;
    public static int dimen7f07011a=0x7f07011a ;
    public static int dimen7f07011c=0x7f07011c ;
    public static int dimen7f07011d=0x7f07011d ;
    /**
     * Each value fits in a signed int with room to spare: 0x7f070331 is 2131166001.
     */
    public static int dimen7f070331=0x7f070331 ;
    public static int dimen7f070332=0x7f070332 ;
    public static int dimen7f0702a1=0x7f0702a1 ;
    public static int dimen7f0701eb=0x7f0701eb ;
    public static int dimen7f070341=0x7f070341 ;
    public static int dimen7f070342=0x7f070342 ;
    public static int dimen7f070343=0x7f070343 ;
    public static int dimen7f070344=0x7f070344 ;
    public static int dimen7f070333=0x7f070333 ;
    public static int dimen7f070339=0x7f070339 ;
    public static int dimen7f07033c=0x7f07033c ;
    /**
     * Renaming a field without changing its value, or the reverse, breaks the rule that each name
     * spells its own value in hex.
     */
    public static int dimen7f070345=0x7f070345 ;
}
