// Stand-in for the platform's desktop client table column extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * A column that a plugin adds to a table of the desktop client.
 */
public class TableColumnExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    private final String      headerDisplayString;

    private final String      headerImageName;

    /**
     * @param extensionID the id of the extension
     * @param extensionClass the name of the class of the column
     * @param headerDisplayString the header text
     * @param headerImageName the header image, or null
     */
    public TableColumnExtension( String extensionID, String extensionClass, String headerDisplayString, String headerImageName ) {
        super( extensionID, extensionClass );
        this.headerDisplayString = headerDisplayString;
        this.headerImageName = headerImageName;
    }

    /** @return the name of the class of the column */
    public String getExtensionClass() {
        return getClassToInstanciate();
    }

    /** @return the header text */
    public String getHeaderDisplayString() {
        return headerDisplayString;
    }

    /** @return the header image, or null */
    public String getHeaderImageName() {
        return headerImageName;
    }
}
