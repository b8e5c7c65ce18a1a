package cr.ole.appxi;

/**
 * Wrapper for the permissions used by Google clients
 */
public final class Manifest {

    /**
     * Wrapper for the permissions used by Google Cloud Messaging and Google Maps
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "cr.ole.appxi.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "cr.ole.appxi.permission.MAPS_RECEIVE";
    }
}
