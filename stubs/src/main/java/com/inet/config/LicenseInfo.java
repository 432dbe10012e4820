// Stand-in for the platform's licence information, written from the program's calls; not the maker's code.
package com.inet.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The information about a licence. The licence source of this build holds no licence, so no information
 * is ever valid.
 */
public class LicenseInfo {

    private final Supplier<String>    type;

    private final String              licensee;

    private final Supplier<String>    error;

    private final Map<String, String> attributes;

    /**
     * @param type the display text of the licence type
     * @param licensee the licensee, can be null
     * @param error the error text, can be null
     * @param attributes the attributes of the licence
     */
    public LicenseInfo( Supplier<String> type, String licensee, Supplier<String> error, Map<String, String> attributes ) {
        this.type = type;
        this.licensee = licensee;
        this.error = error;
        this.attributes = attributes == null ? Collections.emptyMap() : new HashMap<>( attributes );
    }

    /**
     * @param type the display text of the licence type
     * @param licensee the licensee, can be null
     * @param error the error text, can be null
     * @param attributes the attributes of the licence
     */
    public LicenseInfo( String type, String licensee, String error, Map<String, String> attributes ) {
        this( () -> type, licensee, () -> error, attributes );
    }

    /** @return false: no licence is held, none is valid */
    public boolean isValid() {
        return false;
    }

    /** @return the licensee, can be null */
    public String getLicensee() {
        return licensee;
    }

    /** @return the display text of the licence type, can be null */
    public String getDisplayName() {
        return type == null ? null : type.get();
    }

    /** @return the error text */
    public String getErrorMessage() {
        String msg = error == null ? null : error.get();
        return msg != null ? msg : "No valid licence key.";
    }

    /** @return the attributes of the licence */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
