/*
 * A JUnit 5 test drives the inventory web handlers as one administrator account. start() boots the
 * test server once, gives the account inventory read-write, opens a WebClient for it and, as that
 * user, creates one asset of a newly added type. Every request then goes through call(), which
 * sends a method name and JSON to the "/inventory/" path of the shared client. One test saves a
 * grouping and reads the asset tree by it. The other compares pages of the owner list with and
 * without the empty entry, through users().
 */
package com.inet.helpdesk.plugins.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The inventory's web application browses the assets by a tree grouping that the supporter saved.
 */
public class InventoryTreeTest {

    /**
     * Set in start() before any test runs; call() depends on it.
     */
    private static WebClient web;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        UserAccount account = TestServer.account( "treeuser", UserAccountType.Administrator );
        // The tests rely on this grant: initialdata must answer with canWriteAssets true.
        UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( InventoryServerPlugin.INVENTORY_READ_WRITE ), Set.of() );
        web = new WebClient( account );
        // The asset is created inside a scope of the account, so the creation runs as that user;
        // the scope closes when the try block ends.
        try( UserAccountScope scope = UserAccountScope.create( account.getID() ) ) {
            MutableAssetData data = new MutableAssetData();
            data.put( AssetFields.FIELD_NAME, "Plotter 7" );
            // The new type's name "Plotter" is what the test later finds as the group above the
            // asset.
            data.put( AssetFields.FIELD_TYPE, AssetTypeManager.getInstance().add( new AssetTypeVO( "Plotter", "printer.gif" ) ) );
            AssetManager.getInstance().createAsset( data );
        }
    }

    private static String call( String method, String json ) throws Exception {
        return web.call( "/inventory/", method, json );
    }

    @Test
    public void browsesTheAssetsByASavedGrouping() throws Exception {
        // A fresh GUID makes the grouping key unique, so the assertions can only match this
        // grouping.
        String key = GUID.generateNew().toString();
        call( "inventory.savetreegroupingsettings", "{\"groupingDescription\":[{\"name\":\"By type\",\"key\":\"" + key + "\",\"entries\":[{\"key\":\"type\",\"displayName\":\"Type\"}]}]}" );
        String settings = call( "inventory.loadtreegroupingsettings", "{}" );
        // Both the grouping's own key and its single entry key "type" must come back; on failure
        // the message shows the whole answer.
        assertTrue( settings.contains( "\"key\":\"" + key + "\"" ) && settings.contains( "\"key\":\"type\"" ), settings );
        assertTrue( call( "inventory.initialdata", "{}" ).contains( "\"canWriteAssets\":true" ) );

        String tree = call( "inventory.getassets", "{\"requestNumber\":3,\"searchTerm\":\"\",\"groupingKey\":\"" + key
                        + "\",\"treeVisibility\":\"all\",\"treeFilter\":\"active\",\"chunkSize\":100,\"currentSize\":0}" );
        // The trailing comma matches only the exact name "Plotter", not the asset "Plotter 7",
        // whose quote is followed by " 7".
        int group = tree.indexOf( "\"displayName\":\"Plotter\"," );
        int asset = tree.indexOf( "\"displayName\":\"Plotter 7\"" );
        // The group must come first, its asset after it, and the text between them must hold
        // "level":0, so the type group sits at the top level of the tree.
        assertTrue( group > 0 && asset > group && tree.substring( group, asset ).contains( "\"level\":0" ), tree );
    }

    /** @return the ids of the users that inventory.getusers answers, the empty entry as "" */
    private static List<String> users( String json ) throws Exception {
        List<String> ids = new ArrayList<>();
        // An id is either null or a quoted word; group 1 is null for the null case, and users()
        // stores that as "".
        Matcher m = Pattern.compile( "\"id\":(?:null|\"(\\w+)\")" ).matcher( call( "inventory.getusers", json ) );
        while( m.find() ) {
            ids.add( m.group( 1 ) == null ? "" : m.group( 1 ) );
        }
        return ids;
    }

    @Test
    public void theOwnerListPagesOnAfterTheEmptyEntry() throws Exception {
        // These two accounts, with the test's own account, make sure the list has at least two
        // users, so all.get( 1 ) exists.
        TestServer.account( "ownerone", UserAccountType.Administrator );
        TestServer.account( "ownertwo", UserAccountType.Administrator );
        List<String> all = users( "{\"chunkSize\":2,\"currentSize\":0}" );
        List<String> first = users( "{\"includeEmptyEntry\":true,\"chunkSize\":2,\"currentSize\":0}" );
        // With a chunk size of 2, the empty entry takes one slot, so only the first user of the
        // plain list fits beside it.
        assertEquals( List.of( "", all.get( 0 ) ), first );
        // the client holds the empty entry and the first user: the next chunk starts with the second user
        assertEquals( List.of( all.get( 1 ) ), users( "{\"includeEmptyEntry\":true,\"chunkSize\":1,\"currentSize\":2}" ) );
    }
}
