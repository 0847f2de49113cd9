package es.raltavo.bcevents;

/** C2DM permission.
 */
public final class Manifest {
    /**
     * Holds the custom permission name declared for this package.
     */
    public static final class permission {
        /** Permission necessary to receive C2DM messages.
         */
        public static final String C2D_MESSAGE = "es.raltavo.bcevents.permission.C2D_MESSAGE";
    }
}
