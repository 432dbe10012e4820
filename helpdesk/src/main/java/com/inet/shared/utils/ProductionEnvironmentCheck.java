package com.inet.shared.utils;

import java.io.File;

/**
 * Tells whether the server runs as an installed product or inside a development workspace, where the resources
 * of the installation lie beside the working directory in <code>../HelpDeskResources/resources</code>.
 */
public class ProductionEnvironmentCheck {

    private static Boolean inProduction;

    private ProductionEnvironmentCheck() {
    }

    /**
     * @return true for an installed product, false inside a development workspace
     */
    public static synchronized boolean inProduction() {
        if( inProduction == null ) {
            inProduction = Boolean.valueOf( !new File( "../HelpDeskResources/resources" ).isDirectory() );
        }
        return inProduction.booleanValue();
    }
}
