// Stand-in for the platform's maintenance application servlet, written from the program's calls; not the maker's code.
package com.inet.maintenance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.shared.utils.Version;

/**
 * The maintenance application at "/maintenance": the page lists the registered maintenance pages; "?method=" calls
 * the registered {@link MaintenanceHandler}s by name, and these methods: "maintenance.caches" (the caches with their
 * state), "maintenance.cacheaction" (input: the action key; rebuilds that cache), "maintenance.backuptasks" (the
 * backup tasks), "maintenance.backup" (makes a backup into the folder "backups" of the data folder and returns its
 * file name) and "maintenance.restore" (input: that file name). Only administrators may call them.
 */
public class MaintenanceServlet extends AngularApplicationServlet {

    private final ServerPluginManager spm;

    /**
     * @param spm the plugin manager that holds the registered maintenance parts
     */
    @SuppressWarnings( "rawtypes" )
    public MaintenanceServlet( ServerPluginManager spm ) {
        super( "/maintenance" );
        this.spm = spm;
        for( MaintenanceHandler handler : spm.get( MaintenanceHandler.class ) ) {
            addServiceMethod( handler );
        }
        addServiceMethod( new PlainServiceMethod<Void, List<Map<String, Object>>>( "maintenance.caches", Void.class, Permission.CONFIGURATION, input -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for( MaintenanceCacheExtension cache : spm.get( MaintenanceCacheExtension.class ) ) {
                MaintenanceCacheAction action = cache.getCacheAction();
                action.updateAction();
                Map<String, Object> map = new LinkedHashMap<>();
                map.put( "key", action.getKey() );
                map.put( "title", cache.getTitle() );
                map.put( "description", cache.getDescription() );
                map.put( "details", cache.getDetailsMessage() );
                map.put( "progress", cache.getProgress() );
                map.put( "actionTitle", action.getTitle() );
                map.put( "enabled", action.isEnabled() );
                list.add( map );
            }
            return list;
        } ) );
        addServiceMethod( new PlainServiceMethod<String, String>( "maintenance.cacheaction", String.class, Permission.CONFIGURATION, key -> {
            for( MaintenanceCacheExtension cache : spm.get( MaintenanceCacheExtension.class ) ) {
                MaintenanceCacheAction action = cache.getCacheAction();
                if( action.getKey().equals( key ) ) {
                    action.updateAction();
                    if( !action.isEnabled() ) {
                        throw new ClientMessageException( action.getTitle() );
                    }
                    return action.executeAction();
                }
            }
            throw new ClientMessageException( "Unknown cache action: " + key );
        } ) );
        addServiceMethod( new PlainServiceMethod<Void, List<Map<String, Object>>>( "maintenance.backuptasks", Void.class, Permission.CONFIGURATION, input -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for( BackupTask task : spm.get( BackupTask.class ) ) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put( "key", task.getKey() );
                map.put( "title", task.getTitle() );
                map.put( "description", task.getDescription() );
                map.put( "supported", task.isSupported() );
                map.put( "warning", task.getWarningMessage() );
                list.add( map );
            }
            return list;
        } ) );
        addServiceMethod( new PlainServiceMethod<Void, String>( "maintenance.backup", Void.class, Permission.CONFIGURATION, input -> {
            String name = "backup_" + new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() ) + ".zip";
            new BackupHelper().createBackup( backupFolder().resolve( name ), version(), new BackupRunningStatus() );
            return name;
        } ) );
        addServiceMethod( new PlainServiceMethod<String, String>( "maintenance.restore", String.class, Permission.CONFIGURATION, name -> {
            Path file = backupFolder().resolve( name ).normalize();
            if( !file.startsWith( backupFolder() ) || !Files.isRegularFile( file ) ) {
                throw new ClientMessageException( "Unknown backup: " + name );
            }
            new BackupHelper().restoreBackup( file, new BackupRunningStatus() );
            return name;
        } ) );
    }

    private static Path backupFolder() throws IOException {
        return Files.createDirectories( Persistence.getDataFolder().resolve( "backups" ).toAbsolutePath().normalize() );
    }

    private Version version() {
        com.inet.plugin.ApplicationDescription app = spm.getOptionalInstance( com.inet.plugin.ApplicationDescription.class );
        Object version = app == null ? null : app.getVersion();
        return version instanceof Version ? (Version)version : new Version( version == null ? "0" : version.toString() );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements ) throws IOException {
        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) ) {
            response.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }
        String id = subPath == null ? "" : subPath.replaceAll( "^/+|/+$", "" );
        StringBuilder html = new StringBuilder();
        for( MaintenanceExtension ext : spm.get( MaintenanceExtension.class ) ) {
            if( ext.getId().equals( id ) ) {
                html.append( ext.getHtmlPage() );
                break;
            }
        }
        if( html.length() == 0 ) {
            html.append( "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Maintenance</title></head><body><h1>Maintenance</h1><ul>" );
            for( MaintenanceExtension ext : spm.get( MaintenanceExtension.class ) ) {
                html.append( "<li><a href=\"maintenance/" ).append( ext.getId() ).append( "\">" ).append( escape( ext.getName() ) ).append( "</a></li>" );
            }
            html.append( "</ul></body></html>" );
        }
        byte[] data = html.toString().getBytes( StandardCharsets.UTF_8 );
        response.setContentType( "text/html;charset=UTF-8" );
        response.setContentLength( data.length );
        response.getOutputStream().write( data );
    }

    private static String escape( String text ) {
        return text == null ? "" : text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }
}
