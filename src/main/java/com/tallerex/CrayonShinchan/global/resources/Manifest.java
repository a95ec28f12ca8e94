/*
 * Holds the same C2D_MESSAGE permission string as the global package's Manifest, read from the
 * resources package.
 */
package com.tallerex.CrayonShinchan.global.resources;

  public final class Manifest { 
    public static final class permission { 
      public static final String C2D_MESSAGE="com.tallerex.CrayonShinchan.global.permission.C2D_MESSAGE"; 
    } 
  }
