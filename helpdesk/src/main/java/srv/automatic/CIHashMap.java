package srv.automatic;

import java.util.TreeMap;

/**
 * A map from names, case-insensitive, to the statistics collected for them.
 */
public class CIHashMap extends TreeMap<String, int[]> {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty map.
     */
    public CIHashMap() {
        super( String.CASE_INSENSITIVE_ORDER );
    }
}
