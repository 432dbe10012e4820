package com.inet.helpdesk.plugins.setupwizard.steps.webserver.files;

import com.inet.setupwizard.basicsteps.ResourceExtractor;

/**
 * Extracts web server resource files.
 */
public class WebServerFilesExtractor extends ResourceExtractor
{
}
