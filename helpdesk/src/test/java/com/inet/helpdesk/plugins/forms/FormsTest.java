package com.inet.helpdesk.plugins.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;

/**
 * Forms as an administrator designs them on the forms page (a public folder, a form with a mandatory field, export
 * and import), as a user fills them in (a ticket with the form's values), and through the REST API.
 */
public class FormsTest {

    private static WebClient web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        web = WebClient.admin( "formdesigner" );
    }

    /** @return the first group of the pattern in the text */
    private static String find( String regex, String text ) {
        Matcher matcher = Pattern.compile( regex ).matcher( text );
        assertTrue( matcher.find(), text );
        return matcher.group( 1 );
    }

    /** Saves a form with a subject and a mandatory field "article" into a new public folder; returns the folder and the form. */
    private static String[] design( String name ) throws Exception {
        String folder = find( "\"id\":\"(\\w+)\"", web.call( "/api", "ticketforms.createfolder", "{\"folder\":{\"name\":\"" + name + "s\",\"sharings\":{\"preselection\":\"public\"}}}" ) );
        String field = "{\"key\":\"%s\",\"label\":\"%s\",\"fieldType\":\"%s\",\"fieldDataType\":\"textinput\",\"mandatory\":%s,\"visibility\":\"Normal\",\"labelVisibility\":\"SHOW\","
                        + "\"includeInInquiry\":%<s,\"includeLabelInInquiry\":%<s,\"properties\":{},\"values\":{}}";
        String form = web.call( "/api", "ticketforms.saveform", "{\"folderId\":\"" + folder + "\",\"form\":{\"name\":\"" + name + "\",\"submitType\":1,\"activated\":true,"
                        + "\"sections\":[{\"label\":\"Order\",\"submitAction\":1,\"condition_alwaysVisible\":true,\"conditions\":[],\"fields\":["
                        + String.format( field, "subject", "Subject", "Ticket", false ) + "," + String.format( field, "article", "Article", "Standard", true ) + "]}]}}" );
        return new String[] { folder, find( "\"formId\":\"(\\w+)\"", form ) };
    }

    @Test
    public void aFormIsExportedAndImportedIntoItsFolderAgain() throws Exception {
        String[] designed = design( "Order" );
        byte[] exported = web.download( "/api?method=ticketforms.exportform&formid=" + designed[1] );

        HttpResponse<String> imported = web.upload( "/api?method=ticketforms.importform", "{\"folderId\":\"" + designed[0]
                        + "\",\"attachments\":[{\"name\":\"Order.form\"}],\"forceOverwrite\":false,\"validateFirst\":false}", Map.of( "Order.form", exported ) );
        assertTrue( imported.body().contains( "\"errorMessages\":[]" ) && imported.body().contains( "\"importedCount\":1" ), imported.body() );

        String list = web.call( "/api", "ticketforms.getformslist", "{\"formFolderId\":\"" + designed[0] + "\"}" );
        String copy = find( "\"id\":\"((?!" + designed[1] + ")\\w+)\",\"name\":\"Order", list );
        String details = web.call( "/api", "ticketforms.loadformdetails", "{\"formId\":\"" + copy + "\"}" );
        assertTrue( details.contains( "\"key\":\"article\",\"label\":\"Article\",\"fieldType\":\"Standard\",\"fieldDataType\":\"textinput\"" ), details );
    }

    @Test
    public void aFilledInFormMakesATicketUntilTheRestApiDeactivatesIt() throws Exception {
        String form = design( "Supplies" )[1];
        String ticket = web.call( "/forms", "ticketforms.applyform", "{\"formId\":\"" + form + "\",\"formData\":{\"subject\":\"Toner\",\"article\":\"Toner black\"}}" );
        assertEquals( List.of( "Toner 1" ), TestServer.list( "SELECT CONCAT_WS(' ', DerBetreff, Auftrag LIKE '%Article:%Toner black%') FROM tblAuftraege WHERE AufID=" + ticket ) );
        HttpResponse<String> empty = web.send( "POST", "/forms?method=ticketforms.applyform", "{\"formId\":\"" + form + "\",\"formData\":{\"subject\":\"Ink\",\"article\":\"\"}}" );
        assertEquals( 400, empty.statusCode(), empty.body() );

        String listed = web.send( "GET", "/api/helpdesk/forms?query=supplies", null ).body();
        assertTrue( listed.contains( "\"id\":\"" + form + "\",\"name\":\"Supplies\"" ) && listed.contains( "\"totalCount\":1" ), listed );
        HttpResponse<String> patched = web.send( "PATCH", "/api/helpdesk/forms/" + form, "{\"title\":\"Order supplies\",\"activated\":false}" );
        assertEquals( 200, patched.statusCode(), patched.body() );
        assertTrue( web.send( "GET", "/api/helpdesk/forms/" + form, null ).body().contains( "\"title\":\"Order supplies\"" ) );
        assertEquals( 400, web.send( "POST", "/forms?method=ticketforms.applyform", "{\"formId\":\"" + form + "\",\"formData\":{\"article\":\"Paper\"}}" ).statusCode() );
        assertEquals( List.of( "0" ), TestServer.list( "SELECT COUNT(*) FROM tblAuftraege WHERE DerBetreff='Ink' OR Auftrag LIKE '%Paper%'" ) );
    }
}
