/*
 * Builds a launch description for a Java application from a URL, main jar and main class, with VM
 * options, heap sizes and extra resources. The static getStore methods create a fresh store, fill
 * it with one description keyed by that URL, and hand it back; callers then read it through
 * getDescriptor.
 */
package com.inet.jnlp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JnlpStore {
    private Map<String, JnlpDescription> descriptors = new HashMap<String, JnlpDescription>();

    private JnlpStore() {
    }

    public static synchronized JnlpStore getStore( String url, String mainJar, String mainClass ) {
        // These options open or export selected java.base and java.desktop packages to unnamed
        // modules; heap sizes and extra resources are left null.
        String vmParsByJnlp = "--add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.security=ALL-UNNAMED --add-exports=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt.shell=ALL-UNNAMED --add-exports=java.desktop/sun.print=ALL-UNNAMED ";

        return getStore( url, mainJar, mainClass, null, null, vmParsByJnlp, null );
    }

    public static synchronized JnlpStore getStore( String url, String mainJar, String mainClass, String miniHeapMem, String maxHeapMem,
                                                   String vmPars, List<JnlpResource> additionalResources ) {
        // Every call builds a new store, so no descriptor is shared between callers.
        JnlpStore store = new JnlpStore();
        store.initialize( url, mainJar, mainClass, miniHeapMem, maxHeapMem, vmPars, additionalResources );

        return store;
    }

    private void initialize( String url, String mainJar, String mainClass, String miniHeapMem, String maxHeapMem,
                             String vmPars, List<JnlpResource> additionalResources ) {
        JnlpDescription jnlpDescription = new JnlpDescription( url );

        jnlpDescription.addPermission( "<all-permissions/>" );

        // version patterns: any 17.x first, then any 11.x
        jnlpDescription.addResource( new J2SEDescription( "17*", miniHeapMem, maxHeapMem, vmPars ) );
        jnlpDescription.addResource( new J2SEDescription( "11*", miniHeapMem, maxHeapMem, vmPars ) );

        jnlpDescription.addResource( new JarResource( mainJar, true, false ) );

        // A null list is allowed and adds no resources.
        if( additionalResources != null ) {
            for( JnlpResource resource : additionalResources ) {
                jnlpDescription.addResource( resource );
            }
        }

        jnlpDescription.setApplication( new JnlpApplication( mainClass ) );

        descriptors.put( url, jnlpDescription );
    }

    /**
     * Returns null for any URL other than the one passed to getStore.
     */
    public JnlpDescription getDescriptor( String url ) {
        return descriptors.get( url );
    }
}
