package com.inet.jnlp;

public class JarResource implements JnlpResource {

    private final String href;
    private final boolean isMain;
    private final boolean lazyDownload;

    /**
     * Creates a new JAR resource that is not a main jar resource and is
     * lazy-loaded.
     * 
     * @param href The file name for the JAR file.
     */
    public JarResource( String href ) {
        this( href, false, true );
    }

    /**
     * Creates a fully specified JAR resource.
     * 
     * @param href The file name for the JAR file.
     * @param isMain is this a main jar resource.
     * @param lazyDownload should loading be delayed?
     */
    public JarResource( String href, boolean isMain, boolean lazyDownload ) {
        this.href = href;
        this.isMain = isMain;
        this.lazyDownload = lazyDownload;
    }

    @Override
    public String renderResourceTag( String sessionString ) {
        return "<jar href=\"" + href + "\" main=\"" + String.valueOf( isMain ) + "\" download=\"" + ( lazyDownload ? "lazy" : "eager" ) + "\"/>";
    }

}
