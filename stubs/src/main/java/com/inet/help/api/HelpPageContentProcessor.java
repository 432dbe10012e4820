// Stand-in for the platform's processor of help pages, written from the program's calls; not the maker's code.
package com.inet.help.api;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsoup.nodes.Document;

import com.inet.plugin.help.HelpPage;

/**
 * Changes the content of a help page before it is shown, e.g. removes parts that the user may not see.
 */
public interface HelpPageContentProcessor {

    /** The registered processors. */
    List<HelpPageContentProcessor> PROCESSORS = new CopyOnWriteArrayList<>();

    /**
     * @param helpKey the key of the page
     * @param helpPage the content of the page, to change
     * @param pages all help pages
     * @param locale the language of the page
     */
    void process( String helpKey, Document helpPage, List<HelpPage> pages, Locale locale );

    /**
     * Registers a processor.
     * @param processor the processor
     */
    static void register( HelpPageContentProcessor processor ) {
        PROCESSORS.add( processor );
    }
}
