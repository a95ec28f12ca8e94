/*
 * Holds this package's C2D_MESSAGE permission name as a string constant, read as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.tallerex.CrayonShinchan.global;

  public final class Manifest { 
    public static final class permission { 
      public static final String C2D_MESSAGE="com.tallerex.CrayonShinchan.global.permission.C2D_MESSAGE"; 
    } 
  }
