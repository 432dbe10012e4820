// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.page;

/**
 * The pages of the ad hoc wizard, and the pseudo page Next.
 */
public enum PageType {
    /** choosing the data */
    Datasource,
    /** choosing the report layout */
    Report,
    /** the page after the current one */
    Next;

    /**
     * @return the key of the page's title
     */
    public String getI18nKey() {
        return "page." + name() + ".title";
    }

    /**
     * @return the key of the page's description
     */
    public String getDescriptionKey() {
        return "page." + name() + ".description";
    }
}
