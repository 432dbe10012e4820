// Stand-in for the platform's drive permission, written from the program's calls; not the maker's code.
package com.inet.drive.api.feature;

import java.io.Serializable;
import java.util.Objects;

/**
 * A permission on a drive entry: its name and whether it is given or taken.
 */
public class Permission implements Serializable {

    private final String name;
    private final boolean granted;

    /**
     * @param name the name, such as "VIEWER", "EDITOR" or "execute"
     * @param granted true to give it, false to take it
     */
    public Permission( String name, boolean granted ) {
        this.name = name;
        this.granted = granted;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if it is given
     */
    public boolean isGranted() {
        return granted;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Permission && ((Permission)obj).name.equals( name ) && ((Permission)obj).granted == granted;
    }

    @Override
    public int hashCode() {
        return Objects.hash( name, granted );
    }
}
