/*
 * Groups small byte codes into tag, kind, op and mode sets, and defines Token, which bundles one
 * type byte, a 16-bit flags value and an int value for code in com.zaldatix to read directly.
 */
package com.zaldatix;

/**
 * Plain holder for a type byte, a 16-bit flags value and an int value. The fields are
 * package-private, so code in com.zaldatix reads them directly.
 */
public class Token {

   /**
    * Codes in different groups reuse the same numbers, starting at 0, so a byte alone does not say
    * which group it came from.
    */
   public static final byte TAG_F      =  0;
   public static final byte TAG_T      =  1;
   public static final byte TAG_A      =  2;
   public static final byte TAG_L      =  3;
   public static final byte TAG_N      =  4;
   public static final byte TAG_ELSE   =  5;
   public static final byte TAG_DO     =  6;
   public static final byte TAG_H      =  7;
   public static final byte TAG_E      =  8;


   public static final int  SIZE_INT    =  3;

   public static final byte KIND_NEW    =  0;
   public static final byte KIND_S      =  1;
   public static final byte KIND_FOR    =  2;
   public static final byte KIND_P      =  3;
   public static final byte KIND_LONG   =  4; 
   public static final byte KIND_D     =  5;

   /**
    * Kind codes jump from 5 to 8, leaving 6 and 7 without a name here.
    */
   public static final byte KIND_CASE    =  8; 

   public static final byte OP_NULL     =  0;
   public static final byte OP_B        =  1;
   public static final byte OP_J        =  2;
   public static final byte OP_BYTE     =  3;
   public static final byte OP_G      =  4;
   public static final byte OP_O      =  5;
   public static final byte OP_GOTO          =  6;
   public static final byte OP_M    =  7;
   public static final byte OP_CHAR = 8;
   public static final byte OP_Q =  9;
   public static final byte OP_R =  10;
   public static final byte OP_I =  11;
   public static final byte OP_TRY =  12;
   public static final byte OP_VOID =  13;

   public static final byte MODE_C      =  0;
   public static final byte MODE_K      =  1;

   byte  type;
   short flags;
   int   value;

   /**
    * Arguments are stored as given with no range check; flags is a short, so a caller casting
    * 0x8000 stores -32768.
    */
   public Token(byte t, short m, int v) {
      type=t; flags =m; value=v;
   }
}
