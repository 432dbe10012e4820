// Stand-in for the platform's default web server resource extractor, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.defaultwebserver.resources;

import com.inet.setupwizard.basicsteps.ResourceExtractor;

/**
 * Copies the web server files that lie beside this class.
 */
public class DefaultResourceExtractor extends ResourceExtractor {
}
