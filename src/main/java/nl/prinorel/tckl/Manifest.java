/*
 * Exposes one permission name as a constant in a nested class.
 */
package nl.prinorel.tckl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "nl.prinorel.tckl.permission.C2D_MESSAGE";
    }
}
