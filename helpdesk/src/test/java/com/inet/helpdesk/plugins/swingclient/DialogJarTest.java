package com.inet.helpdesk.plugins.swingclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;

/**
 * The desktop launcher's start of the client: the JNLP descriptor names the main jar, which the server answers at its code
 * base (the plugin's Dialog.jar) with the client and, through the jar's class path, the libraries that the client needs.
 */
public class DialogJarTest {

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void theJarOfTheJnlpDescriptorHoldsTheClient() throws Exception {
        String jnlp = WebClient.admin( "launcher" ).send( "GET", "/jnlp/helpdesk?download=true", null ).body();
        Matcher codebase = Pattern.compile( "<jnlp codebase=\"([^\"]+)\"" ).matcher( jnlp );
        Matcher jar = Pattern.compile( "<jar href=\"([^\"]+)\"" ).matcher( jnlp );
        assertTrue( codebase.find() && jar.find(), jnlp );
        // as the launcher loads it, but without the test's class path behind it
        try( URLClassLoader loader = new URLClassLoader( new URL[] { new URL( new URL( codebase.group( 1 ) ), jar.group( 1 ) ) },
                                                         ClassLoader.getPlatformClassLoader() ) ) {
            assertSame( loader, Class.forName( "inet.HelpDeskAlone", false, loader ).getClassLoader() );
            assertSame( loader, Class.forName( "com.inet.jj.cli.JJDriver", false, loader ).getClassLoader() );
        }
    }

    @Test
    public void aJnlpPropertyOfTheRequestKeepsItsValue() throws Exception {
        // a jnlp.* parameter of the launcher's request becomes a property of the descriptor, decoded once
        String jnlp = WebClient.admin( "launcher" ).send( "GET", "/jnlp/helpdesk?download=true&jnlp.hds.note=100%25+sure", null ).body();
        assertTrue( jnlp.contains( "<property name=\"jnlp.hds.note\" value=\"100% sure\"/>" ), jnlp );
    }

    @Test
    public void aDictionaryThatIsNotThereIsNotFound() throws Exception {
        // the client's spell checker asks for the list of its dictionaries; the server has none
        assertEquals( 404, WebClient.admin( "speller" ).send( "GET", "/dictionaries/dictionaries.cnf", null ).statusCode() );
    }
}
