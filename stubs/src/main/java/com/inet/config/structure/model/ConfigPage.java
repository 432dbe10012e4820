// Stand-in for the platform's configuration page, written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.config.structure.ConfigStructure;

/**
 * A page of the configuration web interface, registered by the plugins.
 */
public interface ConfigPage {

    /** @return the key of the page */
    String getPageKey();

    /** @return the key of the parent page, null for a top level page */
    String getParentKey();

    /** @return the full name */
    String getFullDisplayName();

    /** @return the short name */
    String getShortDisplayName();

    /** @return the description */
    String getDescription();

    /** @return the icon */
    URL getIconURL();

    /** @return whether the current user may open the page */
    boolean isAccessAllowed();

    /** @return the key of the help page, null if none */
    default String getHelpKey() {
        return null;
    }

    /** @return the URL of the page's template relative to the plugin, null for the property groups of the structure */
    default String getRelativeTemplateUrl() {
        return null;
    }

    /** @return the priority among the pages, null for the default order */
    default Integer getOptionalPriority() {
        return null;
    }

    /** @return whether the page shows a header */
    default boolean displaysHeader() {
        return true;
    }

    /**
     * @param configStructure the structure
     * @return the keys of the configuration groups shown on the page
     */
    default Set<String> getIncludedConfigGroups( ConfigStructure configStructure ) {
        return Collections.emptySet();
    }

    /**
     * @param configStructure the structure
     * @return the child pages
     */
    default List<ConfigPage> getChildren( ConfigStructure configStructure ) {
        return Collections.emptyList();
    }

    /**
     * @param searchTerm the search term
     * @param properties the arguments of the search
     * @return the hits on this page
     */
    default List<ConfigSearchSuggestion> getSearchSuggestions( String searchTerm, Map<String, String> properties ) {
        return Collections.emptyList();
    }
}
