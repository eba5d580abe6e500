/*
 * Holds one permission name constant for the app package.
 */
package com.zenredex.adventure.junglesuper;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zenredex.adventure.junglesuper.permission.C2D_MESSAGE";
  }
}
