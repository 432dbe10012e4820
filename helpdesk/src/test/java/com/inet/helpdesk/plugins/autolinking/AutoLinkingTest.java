/*
 * Checks how ticket texts are turned into links when they are shown. With no configured
 * expressions, only ticket numbers in HTML text become links; a configured expression puts the
 * matched id into a replacement URL; the settings provider stores expressions and rejects unfit
 * ones. All tests share the current configuration, so start fixes the server URL the links are
 * built on, and restore puts the old URL back and clears the expressions. Each test first sets the
 * expression setting it needs.
 */
package com.inet.helpdesk.plugins.autolinking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.plugins.autolinking.plugin.AutoLinkingServerPlugin;
import com.inet.helpdesk.plugins.autolinking.server.AutoLinkingStructureProvider;
import com.inet.helpdesk.plugins.ticketlist.api.display.TicketTextRenderExtension;

/**
 * A ticket text shown to a user gets links for the ids that the configured expressions find: the plugin hooks its
 * render extension into the ticket list's text rendering, and the settings page stores and checks the expressions.
 */
public class AutoLinkingTest {

    /**
     * Server URL as found before the tests, put back by restore.
     */
    private static String serverUrl;

    /** The server registers the plugin's render extension and settings page. */
    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        serverUrl = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SERVER_URL );
        // Ticket links below are built from this base followed by ticketlist/ticket/ and the
        // number.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SERVER_URL, "https://hd.example/" );
    }

    @AfterAll
    public static void restore() {
        // Clears the expressions so that later tests on the same server see none left over.
        ConfigurationManager.getInstance().getCurrent().put( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS, null );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SERVER_URL, serverUrl );
    }

    private static String render( String html ) {
        // The flag marks the text as HTML; modifyForViewing returns the text as it would be shown.
        return TicketTextRenderExtension.modifyForViewing( MutableReaStepText.of( html, true ) ).getText();
    }

    @Test
    public void ticketNumbersInAnHtmlTextBecomeLinks() {
        // No configured expressions: only the built-in ticket-number links apply.
        ConfigurationManager.getInstance().getCurrent().put( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS, null );
        // Worked case: #1,234 links to ticket 1234, with the comma dropped from the URL but kept
        // in the link text; &#123; stays a character reference; and #5, already inside an anchor,
        // is not linked again.
        assertEquals( "see <a target=\"_blank\" href=\"https://hd.example/ticketlist/ticket/1234\">#1,234</a> and &#123; and <a href=\"x\">#5</a>",
                      render( "see #1,234 and &#123; and <a href=\"x\">#5</a>" ) );
        // a plain text is left as it is
        assertEquals( "see #7", TicketTextRenderExtension.modifyForViewing( MutableReaStepText.of( "see #7", false ) ).getText() );
    }

    @Test
    public void aLinkWithADollarSignIsWrittenAsItIs() {
        // The replacement contains $format, and regex replacement in java.util.regex reads $ as a
        // group reference; the expected text shows it written out literally, with {id} replaced by
        // 42.
        ConfigurationManager.getInstance().getCurrent().put( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS, "[{\"expression\":\"ORD-([0-9]+)\",\"replacement\":\"https://erp.example/orders({id})?$format=html\"}]" );
        assertEquals( "see <a target=\"_blank\" href=\"https://erp.example/orders(42)?$format=html\">ORD-42</a>", render( "see ORD-42" ) );
    }

    @Test
    public void savedExpressionsAreCheckedAndUsed() {
        AutoLinkingStructureProvider provider = new AutoLinkingStructureProvider();
        // Settings over the current configuration with no changed properties.
        ConfigStructureSettings settings = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), new Properties(), null, false );
        // Expressions are saved as an array of [expression, replacement] pairs.
        provider.save( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS.getKey(), "[[\"DOC-([a-z/]+)\",\"https://docs.example/{id}?q={id}\"]]", settings );
        // Worked case: the group matches a/b; the first {id} is inserted as it is, and the one
        // after q= is URL-encoded to a%2Fb.
        assertEquals( "text <a target=\"_blank\" href=\"https://docs.example/a/b?q=a%2Fb\">DOC-a/b</a>", render( "text DOC-a/b" ) );

        // an expression without a group for the id, one that matches plain small numbers, and one that does not compile
        Properties changed = new Properties();
        changed.setProperty( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS.getKey(), "[[\"BUG-[0-9]+\",\"x{id}\"],[\"([0-9]+)\",\"y{id}\"],[\"(\",\"z\"]]" );
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        // Validation reads the changed properties, not the current configuration, under the
        // category key cat_autolinking.
        provider.validate( "cat_autolinking", messages, new ArrayList<ConfigConditionAction>(), new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), changed, null, false ) );
        // String.valueOf turns each message type into its name for the list comparison.
        List<String> types = messages.stream().map( m -> String.valueOf( m.getType() ) ).collect( Collectors.toList() );
        // One Invalid per entry, so each of the three expressions is rejected; the messages serve
        // as the failure text.
        assertEquals( List.of( "Invalid", "Invalid", "Invalid" ), types, messages.toString() );
    }
}
