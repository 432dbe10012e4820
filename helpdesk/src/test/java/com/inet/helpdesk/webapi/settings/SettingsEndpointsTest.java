/*
 * Takes each kind of setting under /api/helpdesk through POST, GET of the list, PATCH and GET of
 * the item, and then, for all kinds except actions, through DELETE, using an administrator's
 * WebClient. The id of a new value is read from the start of the POST answer, so each answer must
 * begin with "id" followed by "name". A final database check on priority 95 ties the endpoints to
 * tblPrioritaeten.
 */
package com.inet.helpdesk.webapi.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;

/**
 * The settings of the help desk through the web API (/api/helpdesk/…): each kind of value is created, listed,
 * changed and deleted (deactivated) as an administrator's script does it.
 */
public class SettingsEndpointsTest {

    @Test
    public void eachKindOfSettingIsCreatedListedChangedAndDeleted() throws Exception {
        TestServer.start();
        WebClient web = WebClient.admin( "configurator" );
        // a category that stays visible to end users: the last one visible to them is not deleted
        assertEquals( 201, web.send( "POST", "/api/helpdesk/categories", "{\"name\":\"Software\"}" ).statusCode() );
        // the endpoint, a new value, a change of it; actions are not deleted
        String[][] settings = { { "categories", "{\"name\":\"Hardware\"}", "{\"name\":\"Hardware and devices\"}" },
                        { "classifications", "{\"name\":\"Incident\"}", "{\"info\":\"Something broke\"}" },
                        { "priorities", "{\"id\":95,\"name\":\"Urgent\"}", "{\"escalationHours\":4.0}" },
                        { "locations", "{\"name\":\"Berlin\"}", "{\"comment\":\"Head office\"}" },
                        { "statuses", "{\"id\":155,\"name\":\"Waiting\"}", "{\"name\":\"Waiting for parts\"}" },
                        { "itil-types", "{\"name\":\"Change\"}", "{\"info\":\"Planned work\"}" },
                        { "user-classes", "{\"name\":\"VIP\"}", "{\"defaultPriorityId\":90}" },
                        { "actions", "{\"name\":\"Call back\",\"statusId\":200}", "{\"hiddenToEndUsers\":true}" } };
        // Each row is the path segment, the JSON of a new value and the JSON of a change to it.
        for( String[] setting : settings ) {
            String path = "/api/helpdesk/" + setting[0];
            HttpResponse<String> created = web.send( "POST", path, setting[1] );
            assertEquals( 201, created.statusCode(), setting[0] + ": " + created.body() );
            // For {"id":95,"name":"Urgent",…} the first `",` follows the name, so the substring
            // from index 1 is "id":95,"name":"Urgent", including the closing quote, which is then
            // sought in the list.
            String idAndName = created.body().substring( 1, created.body().indexOf( "\"," ) + 1 );
            assertTrue( web.send( "GET", path, null ).body().contains( idAndName ), setting[0] + ": " + idAndName );
            // The regular expression keeps only the digits of the id, which gives for example
            // /api/helpdesk/priorities/95.
            String item = path + "/" + idAndName.replaceAll( "\"id\":(\\d+),.*", "$1" );
            assertEquals( 200, web.send( "PATCH", item, setting[2] ).statusCode(), setting[0] );
            // Without its braces, the change, for example "escalationHours":4.0, must appear
            // verbatim in the item's answer.
            assertTrue( web.send( "GET", item, null ).body().contains( setting[2].substring( 1, setting[2].length() - 1 ) ), setting[0] );
            if( !setting[0].equals( "actions" ) ) {
                assertEquals( 204, web.send( "DELETE", item, null ).statusCode(), setting[0] );
                // A deleted value is only deactivated: the item can still be read, with
                // "active":false, while the list no longer shows it.
                assertTrue( web.send( "GET", item, null ).body().contains( "\"active\":false" ), setting[0] );
                assertTrue( !web.send( "GET", path, null ).body().contains( idAndName ), setting[0] );
            }
        }
        // "Urgent 4 1": the name is unchanged, the escalation time is the patched 4, and geloescht
        // is set by the DELETE.
        assertEquals( List.of( "Urgent 4 1" ), TestServer.list( "SELECT CONCAT_WS(' ', PriBezeichnung, EskaZeit, geloescht) FROM tblPrioritaeten WHERE PriID=95" ) );
    }
}
