/*
 * Declares the app's custom C2D_MESSAGE permission name as a string constant.
 */
package cz.obrirel.lide;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "cz.obrirel.lide.permission.C2D_MESSAGE";
  }
}
