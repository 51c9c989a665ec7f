/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package ir.zendatia.papillon.papillonsmsbank;

public final class Manifest {
 public static final class permission {
  public static final String C2D_MESSAGE = "ir.zendatia.papillon.papillonsmsbank.permission.C2D_MESSAGE";
 }
}
