/*
 * Renders a j2se resource element that sets the Java version and, optionally, the initial and
 * maximum heap sizes and extra VM arguments. The session string is ignored.
 */
package com.inet.jnlp;

public class J2SEDescription implements JnlpResource {

    private final String version;
    private final String initialHeap;
    private final String maxHeap;
    private final String vmArgs;


    public J2SEDescription( String version, String initialHeap, String maxHeap, String vmArgs ) {
        this.version = version;
        this.initialHeap = initialHeap;
        this.maxHeap = maxHeap;
        this.vmArgs = vmArgs;
    }

    @Override
    public String renderResourceTag( String sessionString ) {
        String content = "<j2se version=\"" + version + "\"";
        // Each optional attribute is written only when its value is non-null, so new
        // J2SEDescription("1.8+", null, "512m", null) yields <j2se version="1.8+"
        // max-heap-size="512m"/>.
        if( initialHeap != null ) {
            content += " initial-heap-size=\"" + initialHeap + "\"";
        }
        if( maxHeap != null ) {
            content += " max-heap-size=\"" + maxHeap + "\"";
        }
        if( vmArgs != null ) {
            content += " java-vm-args=\"" + vmArgs + "\"";
        }
        content += "/>";
        return content;
    }

}
