// Stand-in for the platform's HTML editor configuration, written from the program's calls; not the maker's code.
package com.inet.html;

/**
 * A named set of options of the HTML editor (mail editor, browser view).
 */
public class InetHtmlConfiguration {

    private static final InetHtmlConfiguration MAIL_EDITOR = new InetHtmlConfiguration( "mail" );
    private static final InetHtmlConfiguration BROWSER = new InetHtmlConfiguration( "browser" );

    private final String name;

    private InetHtmlConfiguration( String name ) {
        this.name = name;
    }

    /**
     * @return the configuration for writing mails
     */
    public static InetHtmlConfiguration getMailEditorConfig() {
        return MAIL_EDITOR;
    }

    /**
     * @return the configuration for showing pages
     */
    public static InetHtmlConfiguration getBrowserConfig() {
        return BROWSER;
    }

    @Override
    public String toString() {
        return name;
    }
}
