/*
 * Checks the asset inventory against the running test server. At start it adds an asset type and
 * an administrator with both inventory permissions, and reads the account again so it carries
 * them. Tests create assets either through AssetManager within a user scope, or through the
 * inventory web API with a WebClient. They check inherited rooms, archiving, the history, search,
 * the tree, assets linked to tickets, a renamed field label and a type that cannot be removed. One
 * test runs two moves of the same asset at once against the per-asset server lock.
 */
package com.inet.helpdesk.plugins.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView.ValueSource;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A supporter manages the inventory: an asset is created below another one, takes the room of its parent until it
 * gets its own, and leaves the list when it is archived; the same through the inventory's web API, and an asset is
 * put on a ticket from the ticket page; an asset field renamed in the configuration is named by its new label.
 */
public class InventoryTest {

    /**
     * ID of the Workstation type added at start; each asset created here uses it.
     */
    private static int         type;

    private static UserAccount supporter;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        // add returns the new type's id.
        type = AssetTypeManager.getInstance().add( new AssetTypeVO( "Workstation", "computer.gif" ) );
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "product", "inventor", "pw" ) );
        // Grants read-write and all inventory permissions and removes none.
        UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( InventoryServerPlugin.INVENTORY_READ_WRITE, InventoryServerPlugin.INVENTORY_ALL ), Set.of() );
        // Reads the account again after the permission change; the tests use this copy.
        supporter = UserManager.getInstance().getUserAccount( account.getID() );
    }

    /**
     * Name and type are always set, room and parent only when given, so a null room leaves the
     * field unset and open to inheritance.
     */
    private static GUID create( String name, String room, GUID parent ) {
        MutableAssetData data = new MutableAssetData();
        data.put( AssetFields.FIELD_NAME, name );
        data.put( AssetFields.FIELD_TYPE, type );
        if( room != null ) {
            data.put( AssetFields.FIELD_ROOM, room );
        }
        if( parent != null ) {
            data.put( AssetFields.FIELD_PARENT, parent );
        }
        // createAsset answers the stored asset, of which only the id is kept.
        return AssetManager.getInstance().createAsset( data ).getId();
    }

    @Test
    public void anAssetInheritsItsParentsRoomUntilItHasItsOwn() {
        // The asset calls run as the supporter.
        try( UserAccountScope scope = UserAccountScope.create( supporter.getID() ) ) {
            inheritAndArchive();
        }
    }

    private void inheritAndArchive() {
        AssetManager assets = AssetManager.getInstance();
        // The parent has room E.10, and the child under it has none.
        GUID pc = create( "PC 17", "E.10", null );
        GUID screen = create( "Screen 17", null, pc );

        AssetView view = assets.getAsset( screen );
        // getValue gives the parent's room, isInherited names Parent as its source, and
        // getOwnValue stays null while the child has no room of its own.
        assertEquals( "E.10", view.getValue( AssetFields.FIELD_ROOM ) );
        assertEquals( ValueSource.Parent, view.isInherited( AssetFields.FIELD_ROOM ) );
        assertNull( view.getOwnValue( AssetFields.FIELD_ROOM ) );
        assertEquals( List.of( screen ), assets.getAsset( pc ).getChildAssetIDs() );

        MutableAssetData change = new MutableAssetData();
        change.put( AssetFields.FIELD_ROOM, "E.11" );
        // The change map holds only the room, so the other fields stay as they are.
        assets.updateAsset( screen, change );
        view = assets.getAsset( screen );
        assertEquals( "E.11", view.getValue( AssetFields.FIELD_ROOM ) );
        // With a room of its own, the source becomes Asset.
        assertEquals( ValueSource.Asset, view.isInherited( AssetFields.FIELD_ROOM ) );

        assets.archiveAsset( screen );
        // With false, the archived asset is not returned; with true, it comes back marked as
        // archived.
        assertNull( assets.getAsset( screen, false ) );
        assertTrue( assets.getAsset( screen, true ).isArchived() );
    }

    private static void move( GUID asset, GUID parent ) {
        MutableAssetData data = new MutableAssetData();
        data.put( AssetFields.FIELD_PARENT, parent );
        // Moves run in a privileged scope, also on the second thread.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            AssetManager.getInstance().updateAsset( asset, data );
        }
    }

    @Test
    public void anAssetMovedTwiceAtOnceLeavesNoParentWithAStaleChild() throws Exception {
        List<GUID> ids = new ArrayList<>();
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            for( int i = 0; i < 4; i++ ) {
                // Four assets without room or parent.
                ids.add( create( "Shelf " + i, null, null ) );
            }
        }
        // the asset's lock comes first of the four, so the second move waits for it before it locks a parent
        ids.sort( Comparator.comparing( id -> "device" + id ) );
        // After sorting, index 0 is the asset that moves, and 1, 2 and 3 serve as parents.
        GUID asset = ids.get( 0 );
        // First move: ids[1] becomes the parent.
        move( asset, ids.get( 1 ) );
        Thread second = new Thread( () -> move( asset, ids.get( 3 ) ) );
        // The main thread takes the asset's lock, named "device" plus the id as in the sort,
        // before the second thread starts.
        try( ServerLock lock = ThreadUtils.getLock( "device" + asset ) ) {
            second.start();
            // Polls until the second thread shows getMultipleLocks on its stack, so it is waiting
            // for the locks, or until it has ended.
            while( second.isAlive() && !List.of( second.getStackTrace() ).toString().contains( "getMultipleLocks" ) ) {
                Thread.sleep( 10 );
            }
            // Moves the asset to ids[2] while the second move waits; the second one goes on only
            // after this block releases the lock, and moves the asset on to ids[3].
            move( asset, ids.get( 2 ) );
        }
        // Waits for the second move to finish before checking the parents.
        second.join();
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            // ids[2] must not keep the asset as a child after it moved on, and ids[3] must list it
            // as its only child.
            assertEquals( List.of(), AssetManager.getInstance().getAsset( ids.get( 2 ) ).getChildAssetIDs() );
            assertEquals( List.of( asset ), AssetManager.getInstance().getAsset( ids.get( 3 ) ).getChildAssetIDs() );
        }
    }

    /** @return the ID of the asset that the web API answers */
    private static String id( String asset ) {
        // The answer must begin with {"id": and the word characters of the id are taken.
        Matcher id = Pattern.compile( "^\\{\"id\":\"(\\w+)\"" ).matcher( asset );
        assertTrue( id.find(), asset );
        return id.group( 1 );
    }

    @Test
    public void theWebApiKeepsTheAssetsAndTheTicketPageAddsOneToATicket() throws Exception {
        WebClient web = new WebClient( supporter );
        // Creates a tower in room E.10, then a monitor under it without a room.
        String pc = id( web.send( "POST", "/api/inventory/create", "{\"name\":\"Tower Alpha\",\"type\":" + type + ",\"room\":\"E.10\"}" ).body() );
        String screen = id( web.send( "POST", "/api/inventory/create", "{\"name\":\"Monitor Alpha\",\"type\":" + type + ",\"parent\":\"" + pc + "\"}" ).body() );
        // The tower's fields as stored: name and room.
        assertTrue( web.send( "GET", "/api/inventory/" + pc, null ).body().contains( "\"fields\":{\"name\":\"Tower Alpha\",\"room\":\"E.10\"}" ) );
        String changed = web.send( "POST", "/api/inventory/" + pc, "{\"room\":\"E.11\"}" ).body();
        assertTrue( changed.contains( "\"room\":\"E.11\"" ), changed );
        String history = web.send( "GET", "/api/inventory/" + pc + "/history", null ).body();
        // The history records the room change as old -> new, as well as the creation.
        assertTrue( history.contains( "E.10 -> E.11" ) && history.contains( "Asset created" ), history );
        String found = web.send( "POST", "/api/inventory/search", "{\"query\":\"tower\"}" ).body();
        // tower finds only the tower, as the first entry; alpha finds both.
        assertTrue( found.contains( "\"entries\":[{\"id\":\"" + pc + "\"" ) && !found.contains( screen ), found );
        found = web.send( "POST", "/api/inventory/search", "{\"query\":\"alpha\"}" ).body();
        assertTrue( found.contains( pc ) && found.contains( screen ), found );
        String tree = web.send( "POST", "/api/inventory/tree", "{\"depth\":2}" ).body();
        // In the tree of depth 2 the screen must be the first child in the tower's entry; [^\]]*
        // keeps the match from running past a closing bracket.
        assertTrue( Pattern.compile( "\"id\":\"" + pc + "\"[^\\]]*\"children\":\\[\\{\"id\":\"" + screen + "\"" ).matcher( tree ).find(), tree );

        // web.ticket creates a ticket and returns its ID.
        int ticket = web.ticket( "Broken PC", "It does not boot" );
        // Adds the tower to the ticket's affected assets, as the ticket page does.
        web.call( "/api", "inventory.update.affected.assets", "{\"ticketId\":" + ticket + ",\"insertId\":\"" + pc + "\"}" );
        // The row with AktID -39, joined by BunID to the ticket, holds the asset id in brackets as
        // its description.
        assertEquals( List.of( "[" + pc + "]" ), TestServer.list( "SELECT r.Description FROM tblRealisierung r JOIN tblAuftraege a ON a.BunID=r.BunID WHERE r.AktID=-39 AND a.AufID=" + ticket ) );
        String listed = "\"ticketList\":[" + ticket + "]";
        // A ticket search by affectedassets and the tower's id must list the ticket.
        assertTrue( web.search( "affectedassets:" + pc, listed ).contains( listed ) );
    }

    @Test
    public void anAssetFieldRenamedInTheConfigurationIsNamedByItsLabel() throws Exception {
        // the label of custom1, changed in its field settings as the configuration saves them
        AssetFieldSettingsManager fields = AssetFieldSettingsManager.getInstance();
        // Reads custom1's settings as a map, changes only the label entry and saves the whole map.
        Map<String, String> custom1 = fields.getSetting( "custom1" ).toMap( fields );
        custom1.put( "fieldsettingsLabel", "{\"default\":\"Rack Position\"}" );
        fields.updateSetting( "custom1", custom1 );
        WebClient web = new WebClient( supporter );
        // The rack is created with custom1 Row A and then changed to Row B, so the history gets
        // one change of that field.
        String rack = id( web.send( "POST", "/api/inventory/create", "{\"name\":\"Rack 1\",\"type\":" + type + ",\"custom1\":\"Row A\"}" ).body() );
        web.send( "POST", "/api/inventory/" + rack, "{\"custom1\":\"Row B\"}" );
        String list = web.send( "GET", "/api/inventory/fields", null ).body();
        // The fields list shows custom1 with its new label.
        assertTrue( list.contains( "{\"key\":\"custom1\",\"label\":\"Rack Position\"" ), list );
        // The history names the field by its label, not its key: Rack Position: Row A -> Row B.
        assertEquals( List.of( "Rack Position: Row A -> Row B" ), TestServer.list( "SELECT Content FROM tblDeviceHistory WHERE Content LIKE 'Rack%'" ) );
    }

    @Test
    public void aTypeThatIsCopiedAndRemovedIsKeptWhileAssetsUseIt() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( supporter.getID() ) ) {
            // An asset of the Workstation type now exists, so the type is in use.
            create( "PC 18", null, null );
        }
        // the rows of the types page, with the type replaced by its copy, which still carries the type's id
        List<String> rows = new ArrayList<>();
        for( AssetTypeVO t : AssetTypeManager.getInstance().getAll( false ) ) {
            // The Workstation row gets the name Workstation copy and duplicate true, and every
            // other type keeps its display name; the quotes are escaped twice because the rows
            // travel as a string inside the JSON.
            String values = t.getId() == type ? "\\\"name\\\":\\\"Workstation copy\\\",\\\"duplicate\\\":\\\"true\\\"" : "\\\"name\\\":\\\"" + t.getDisplayValue() + "\\\"";
            rows.add( "{\\\"id\\\":\\\"" + t.getId() + "\\\"," + values + "}" );
        }
        // rows goes in through List.toString, so the value reads [row, row, ...] inside the
        // quotes.
        String answer = WebClient.admin( "typist" ).call( "/config", "config.save",
                        "{\"category\":\"category.device.types\",\"values\":{\"DeviceTypes\":\"" + rows + "\"}}" );
        // The save is refused with a message naming the type, since an asset still uses it.
        assertTrue( answer.startsWith( "{\"saved\":false" ) && answer.contains( "The asset type Workstation cannot be removed" ), answer );
        // The type keeps its name after the refused save.
        assertEquals( "Workstation", AssetTypeManager.getInstance().get( type ).getDisplayValue() );
    }
}
