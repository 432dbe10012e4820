/*
 * Runs the "usersearch" RPC through the JsonRpcClient of an administrator's web session and checks
 * which user names the search returns. A name made unique with System.nanoTime keeps accounts from
 * other tests or runs out of the result.
 */
package com.inet.helpdesk.servlets.rpc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry.UserListEntryType;
import com.inet.helpdesk.shared.search.rpc.UserListRequestData;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The user search of the desktop client and the web pages (RPC "usersearch"), which leaves out temporary accounts.
 */
public class UserSearchRpcTest {

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void theUserSearchFindsTheAccountsButNotTheTemporaryOnes() throws Exception {
        String name = "finder" + System.nanoTime();
        // The temporary account is created with the search prefix, so it would match the search
        // text if temporary accounts were not left out.
        TestServer.account( name + "temp", UserAccountType.Temp );
        JsonRpcClient rpc = WebClient.admin( name ).rpc();
        // WebClient.poll gets the expected start "[" + name and the search as a supplier; the
        // search asks for at most 20 entries.
        String found = WebClient.poll( "[" + name, () -> names( rpc.invoke( "usersearch", new UserListRequestData( name, 20, null, false ), UserSearchResponse.class ) ) );
        // Exactly one name must be listed: the prefix followed by digits only, inside the brackets
        // of List.toString, so the "…temp" account must be absent.
        assertTrue( found.matches( "\\[" + name + "\\d+\\]" ), found );
    }

    /**
     * Keeps only entries of type User and returns their display texts in List.toString form, for
     * example "[a, b]".
     */
    private static String names( UserSearchResponse response ) {
        return response.getResult().stream().filter( e -> e.getEntryType() == UserListEntryType.User ).map( UserListEntry::getUserDisplayText ).collect( Collectors.toList() )
                        .toString();
    }
}
