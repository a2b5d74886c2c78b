/*
 * Holds this package's cloud-messaging permission name as a constant.
 */
package ru.mibevia.parom;

public final class Manifest {
  public final static class permission {
    public final static String C2D_MESSAGE = "ru.mibevia.parom.permission.C2D_MESSAGE";
  }
}
