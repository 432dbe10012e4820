// Stand-in for the platform's module order of the web interface, written from the program's calls; not the maker's code.
package com.inet.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of the modules in the web interface: the priority modules first, the others after.
 */
public class ModulePriority {

    private List<String> priorityModules = new ArrayList<>();

    private List<String> otherModules    = new ArrayList<>();

    /** @param modules the paths of the modules shown first */
    public void setPriorityModules( ArrayList<String> modules ) {
        priorityModules = modules;
    }

    /** @param modules the paths of the modules shown after */
    public void setOtherModules( ArrayList<String> modules ) {
        otherModules = modules;
    }
}
