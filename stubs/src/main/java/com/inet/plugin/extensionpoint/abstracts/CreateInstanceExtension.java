// Stand-in for the platform's desktop client extension that creates an instance, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * An extension whose class the desktop client creates.
 */
public class CreateInstanceExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      classToInstanciate;

    /**
     * @param extensionID the id of the extension
     * @param classToInstanciate the name of the class to create
     */
    public CreateInstanceExtension( String extensionID, String classToInstanciate ) {
        super( extensionID );
        this.classToInstanciate = classToInstanciate;
    }

    /**
     * @return the name of the class to create
     */
    public String getClassToInstanciate() {
        return classToInstanciate;
    }
}
