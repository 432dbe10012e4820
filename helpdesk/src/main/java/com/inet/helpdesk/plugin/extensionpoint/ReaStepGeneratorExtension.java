package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A generator of the ticket steps that record a change of a plugin field.
 */
public class ReaStepGeneratorExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      generatorClass;

    /**
     * @param extensionID the id of the extension
     * @param generatorClass the name of the class of the generator
     */
    public ReaStepGeneratorExtension( String extensionID, String generatorClass ) {
        super( extensionID );
        this.generatorClass = generatorClass;
    }

    /**
     * @return the name of the class of the generator
     */
    public String getGeneratorClass() {
        return generatorClass;
    }
}
