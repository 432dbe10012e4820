/*
 * Resolves image URLs for the helpdesk: file-type icons chosen by file name or MIME type, images
 * for data entries such as resources, user groups, locations and categories, asset-type symbols
 * and field-type icons. Every path except the field-type icons ends in resolveImageURL. That
 * method rejects empty, traversing and absolute paths, then tries the ticket value resolver, then
 * local data directories, then bundled classpath images. For sizes other than 16 it turns file and
 * classpath hits into base64 PNG data URLs. Requested sizes are bucketed into 16, 32, 64 or 128
 * pixel icon names. getDataImage first marks an entry as deleted, readable and writable for the
 * current user, and only then asks the server values connector for its image name.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.resource.ResourceManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.GroupAvatar;
import com.inet.plugin.image.ImageScaler;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Data connector for the image manager
 */
public class ImagesConnectorImpl implements ImagesConnector {

    /**
     * Maps file extensions, given by the constant names, to the MIME types that should show that
     * extension's icon; the constant name is also the icon's base file name under mimetypes/.
     */
    private enum MimeTypeMapper {
        apk(""),
        avi("video/x-msvideo"),
        bmp("image/bmp", "image/x-bmp", "image/x-ms-bmp"),
        cfg(""),
        conf(""),
        css("text/css"),
        csv("text/comma-separated-values"),
        doc("application/msword"),
        docx("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        dot(""),
        eml(""),
        file("application/x-unknown"),
        gif("image/gif"),
        gz("application/gzip"),
        htm("text/html"),
        html(""),
        ini("application/octet-stream"),
        ipa(""),
        iso(""),
        jar("application/java-archive"),
        java("application/x-java-jnlp-file"),
        jnlp(""),
        jpeg(""),
        jpg("image/jpeg"),
        js("application/javascript"),
        json("application/json"),
        less(""),
        log(""),
        md("text/x-markdown", "text/markdown"),
        mim("message/rfc822"),
        mp3("audio/mpeg"),
        mp4("audio/mp4", "video/mp4"),
        mpeg("video/mpeg"),
        msg(""),
        odp("application/vnd.oasis.opendocument.presentation"),
        ods("application/vnd.oasis.opendocument.spreadsheet"),
        ogg("audio/ogg"),
        ogv("video/ogg"),
        pdf("application/pdf"),
        php("application/x-httpd-php"),
        pl(""),
        png("image/png"),
        ppt("application/mspowerpoint"),
        pptx("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
        properties(""),
        ps("application/postscript"),
        rar("application/x-rar-compressed", "application/x-rar", "application/rar"),
        rpt(""),
        rtf("application/rtf"),
        svg("image/svg+xml"),
        sql(""),
        tar("application/x-tar"),
        tex("application/x-latex"),
        tgz(""),
        tif("image/tiff"),
        tiff(""),
        txt("text/plain"),
        vcf("text/x-vcard"),
        wav("audio/wav"),
        weba("audio/webm"),
        webm("video/webm"),
        webp("image/webp"),
        xls("application/vnd.ms-excel"),
        xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        xml("text/xml"),
        zip("application/x-zip-compressed", "application/zip", "multipart/x-zip");

        /**
         * Extension aliases applied before the enum lookup; for example "notes.markdown" becomes
         * "md" and so md_32.png at size 32.
         */
        private static final HashMap<String, String> EXTENSION_MAP = new HashMap<String, String>() {

            private static final long serialVersionUID = 1L;

            {
                put("prop", "properties");
                put("latex", "tex");
                put("markdown", "md");
            }
        };

        /**
         * Filled from the constructor varargs; getImageByMimetype matches the trimmed input
         * against this set by exact, case-sensitive comparison.
         */
        private HashSet<String> mimetypes = new HashSet<>();

        MimeTypeMapper(String... mimetypes) {
            if (mimetypes != null) {
                for (String mimetype : mimetypes) {
                    this.mimetypes.add(mimetype);
                }
            }
        }

        /**
         * Buckets any size into the four icon sizes: 0 or a negative value gives 16, 20 gives 32,
         * 50 gives 64 and 200 gives 128.
         */
        private static String getDefaultFileIcon(int size) {
            if (size <= 16) {
                return "file_16.png";
            } else if (size <= 32) {
                return "file_32.png";
            } else if (size <= 64) {
                return "file_64.png";
            } else {
                return "file_128.png";
            }
        }

        /**
         * Constants are scanned in declaration order and the first whose set contains the trimmed
         * type wins; for example "video/mp4" at size 24 gives "mp4_32.png". A null, blank or
         * unknown type yields the generic file icon.
         */
        private static String getImageByMimetype(String mimetype, int size) {
            if (mimetype == null) {
                return getDefaultFileIcon(size);
            }
            mimetype = mimetype.trim();
            if (mimetype.length() == 0) {
                return getDefaultFileIcon(size);
            }
            for (MimeTypeMapper ext : MimeTypeMapper.values()) {
                if (ext.mimetypes.contains(mimetype)) {
                    if (size <= 16) {
                        return ext.name() + "_16.png";
                    } else if (size <= 32) {
                        return ext.name() + "_32.png";
                    } else if (size <= 64) {
                        return ext.name() + "_64.png";
                    } else {
                        return ext.name() + "_128.png";
                    }
                }
            }
            return getDefaultFileIcon(size);
        }

        /**
         * Lowercases and trims the name, takes the text after the last dot, applies EXTENSION_MAP
         * and looks the result up with valueOf. An unknown extension makes valueOf throw
         * IllegalArgumentException, which is caught to return the generic icon. Example:
         * "Report.PDF" at size 40 gives "pdf_64.png".
         */
        private static String getImageByFilename(String filename, int size) {
            if (filename == null) {
                return getDefaultFileIcon(size);
            }
            filename = filename.toLowerCase().trim();
            if (filename.length() == 0) {
                return getDefaultFileIcon(size);
            }
            try {
                String ext = "file";
                final int index = filename.lastIndexOf('.');
                // A dot at position 0, as in ".bashrc", or at the end, as in "name.", leaves the
                // extension as "file", so the generic file_*.png name comes through the normal
                // valueOf path.
                if (index > 0 && index < filename.length() - 1) {
                    ext = filename.substring(index + 1);
                }
                String mappedExt = EXTENSION_MAP.get(ext);
                if (mappedExt != null) {
                    ext = mappedExt;
                }
                if (size <= 16) {
                    return valueOf(ext).name() + "_16.png";
                } else if (size <= 32) {
                    return valueOf(ext).name() + "_32.png";
                } else if (size <= 64) {
                    return valueOf(ext).name() + "_64.png";
                } else {
                    return valueOf(ext).name() + "_128.png";
                }
            } catch (IllegalArgumentException iae) {
                return getDefaultFileIcon(size);
            }
        }

    }

    @Override
    public URL getMimetypeImageByFileName( String filename, int size )
    {
        // The sized icon name still goes through resolveImageURL, which for any size other than 16
        // reads the icon and rescales it into a data URL.
        return resolveImageURL( "mimetypes/" + MimeTypeMapper.getImageByFilename( filename, size ), size );
    }

    @Override
    public URL getMimetypeImage( String mimetype, int size )
    {
        return resolveImageURL( "mimetypes/" + MimeTypeMapper.getImageByMimetype( mimetype, size ), size );
    }

    /**
     * Builds an Entry for the type and key and fills its id from the key. It checks existence and
     * deletion per type, then returns the URL of the image name the server values connector picks
     * for that entry. The result is null when the entry cannot be found or no image name is given.
     */
    @Override
    public URL getDataImage( int typeID, String key, int size )
    {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ServerValuesConnector interf = serverPluginManager.getSingleInstance( ServerValuesConnector.class );
        // The id starts at -1 and stays there when the key is not a number and, for type 47123,
        // has no numeric part before a slash; later branches treat -1 as not found.
        Entry entry = new Entry( typeID, -1, null );
        entry.setStringKey( key ); // maybe its the guid
        try {
            entry.setId( Integer.parseInt( key ) );
        } catch( NumberFormatException nfe ) {
            // user resource avatar keys have the form "<id>/..."
            if ( typeID == 47123 ) {
                try {
                    // For the key "12/deleted" this parses the prefix to id 12; a key without a
                    // slash or with a non-numeric prefix leaves the id at -1.
                    entry.setId( Integer.parseInt( key.substring( 0, key.indexOf( '/' ) ) ) );
                } catch( NumberFormatException | StringIndexOutOfBoundsException nfe2 ) {
                    //it's not a id
                }
            }
        }

        if ( typeID == 1 || typeID == 47123 ) {
            // The key is tried as a GUID only when no numeric id was found; a key that is not a
            // GUID keeps id -1 for the resource lookup below.
            if ( entry.getId() == -1 && !StringFunctions.isEmpty( entry.getStringKey() ) ) {
                try {
                    entry.setId( HDUsersAndGroups.getResourceId( GUID.valueOf( entry.getStringKey() ) ) );
                } catch( IllegalArgumentException e ) {
                    // the key is not a GUID
                }
            }
            UserGroupInfo resource = HDUsersAndGroups.getResource( entry.getId() );
            if ( resource == null ) {
                return null;
            }
            // An inactive resource, or a key ending in "/deleted" such as "12/deleted", marks the
            // entry deleted before the image name is chosen.
            entry.setDeleted( !resource.isActive() || key.endsWith( "/deleted" ) );
            // Readable defaults to true and is restricted only when a current user exists and the
            // resource manager returns a non-null list for that user.
            boolean readable = true;
            UserAccount account = UserManager.getInstance().getCurrentUserAccount();
            if ( account != null ) {
                int userIdInt = HDUsersAndGroups.getUserID( account );
                entry.setWriteable( interf.isResourceWritable( entry.getId(), userIdInt, 0 ) );
                // Dispatcher permission is passed on as the allResources flag of getResources.
                boolean isDispacher = SystemPermissionChecker.checkAccess( HdPermissions.DISPATCHER );
                int[] memberResources = getResources( userIdInt, isDispacher );
                // A null list leaves the entry readable; otherwise the entry is readable only if
                // its id is in the list. For example, id 12 with [3, 12] is readable, and with [3,
                // 7] it is not.
                if ( memberResources != null ) {
                    readable = false;
                    for( int res : memberResources ) {
                        if ( res == entry.getId() ) {
                            readable = true;
                        }
                    }
                }
            }
            entry.setReadable( readable );
        } else if ( typeID == 6 ) {
            UserClassVO usergroup = UserClassManager.getInstance().get(entry.getId() );
            if ( usergroup == null ) {
                return null;
            }
            if ( usergroup.isDeleted() ) {
                entry.setDeleted( true );
            }
        } else if ( typeID == 5 ) {
            LocationVO location = LocationManager.getInstance().get( entry.getId() );
            if ( location == null ) {
                // A missing location with id -1 is still served as a deleted entry, while any
                // other missing id yields no image.
                if ( entry.getId() != -1 ) {
                    return null;
                }
                // the unspecificated location
                entry.setDeleted( true );
            } else if ( location.isDeleted() ) {
                entry.setDeleted( true );
            }
        } else if ( typeID == 4 ) {
            // Negative category ids yield no image, but a category that is missing or deleted
            // still gets an image, for a deleted entry.
            if ( entry.getId() < 0 ) {
                return null;
            }
            CategoryVO categoryVO = CategoryManager.getInstance().get( entry.getId() );
            if ( categoryVO == null || categoryVO.isDeleted() ) {
                entry.setDeleted( true );
            }
        }
        // The connector chooses the final image name from the prepared entry; a null or empty name
        // means no image.
        final String nodeImageName = interf.getNodeImageName( entry );
        if ( nodeImageName == null || nodeImageName.length() == 0 ) {
            return null;
        }
        return resolveImageURL( nodeImageName, size );
    }

    /**
     * Turns the numeric user id back into an account before asking the resource manager for that
     * user's resource ids.
     */
    private int[] getResources( int usrid, boolean allResources )
    {
        return ResourceManager.getInstance().getResources( HDUsersAndGroups.getUserAccount( usrid ), allResources );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = { "URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN" }, justification = "Images are read from defined local locations. Relative path are defined in code.")
    public URL resolveImageURL( String relativePath, int size )
    {
        // Empty paths and paths flagged by IOFunctions.isPathTraversal are rejected before any
        // lookup, because relativePath is later joined to local directories and a classpath
        // prefix.
        if ( StringFunctions.isEmpty( relativePath ) || IOFunctions.isPathTraversal( relativePath ) ) {
            return null;
        }

        // "groupavatar:" followed by a GUID serves that group's avatar; a malformed GUID, an
        // unknown group or an IO failure gives null.
        if ( relativePath.startsWith( "groupavatar:" ) ) {
            try {
                GUID groupID = GUID.valueOf( relativePath.substring( "groupavatar:".length() ) );
                UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup( groupID );
                return group == null ? null : GroupAvatar.getAvatarURL( group );
            } catch ( IllegalArgumentException | IOException ex ) {
                return null;
            }
        }

        URL urlToServe = null;
        // Anything that parses as an absolute URL with a scheme returns null, so only relative
        // paths are served; the MalformedURLException marks the expected relative case.
        try
        {
            // check if path is absolute or relative to root
            urlToServe = new URL( relativePath );
            // we have an absolute path
            return null;
        }
        catch( MalformedURLException e )
        {
            // we have a relative path
        }

        if ( urlToServe == null )
        {
            // The ticket values resolver gets the first chance, and a URL it returns is passed
            // back unchanged, without the local lookup or the scaling below.
            urlToServe = TicketValuesImageResolver.getInstance().resolveDataImage( relativePath, size );
        }

        if ( urlToServe == null )
        {
            File file;
            try
            {
                // The client image directory has priority over the base location; any exception
                // while building either path leaves file null and falls through to the classpath.
                file = new File( AppDataLocation.getClientImageDirectoryPath().toFile(), relativePath );
                if ( !file.isFile() )
                {
                    file = new File( AppDataLocation.getBaseLocationPath().toFile(), relativePath );
                }
            }
            catch( Exception exc )
            {
                file = null;
            }
            if ( file != null && file.isFile() )
            {
                try
                {
                    urlToServe = file.toURI().toURL();
                }
                catch( MalformedURLException e )
                {
                    return urlToServe;
                }
            }
            else
            {
                // Bundled images come from the classpath under com/inet/helpdesk/images/; a result
                // ending in "/" is a directory, not an image, and is discarded.
                String resPath = "com/inet/helpdesk/images/" + relativePath;
                urlToServe = getClass().getClassLoader().getResource( resPath );
                if ( urlToServe != null && urlToServe.toString().endsWith( "/" ) )
                {
                    urlToServe = null;
                }

                if ( urlToServe == null )
                {
                    LogManager.getApplicationLogger().debug( "Image not found: " + relativePath );
                }
            }

            // File and classpath images are returned unchanged only at size 16. For any other size
            // the bytes are scaled to the requested size and served again as a base64 PNG data
            // URL, with a "#scaled" fragment when the result reports it was scaled. Any failure is
            // logged and the unscaled URL is kept.
            if ( urlToServe != null && size != 16 )
            {
                try (InputStream inputStream = urlToServe.openStream())
                {
                    ImageScaler.ImageScalerResult result = ImageScaler.scale( inputStream, size );
                    if ( result != null && result.getImageData() != null )
                    {
                        urlToServe = new URL(
                                "data:image/png;base64," + Base64.getEncoder().encodeToString( result.getImageData() )
                                        + ( result.isScaled() ? "#scaled" : "" ) );
                    }
                }
                catch( Throwable t )
                {
                    HDLogger.error( t );
                }
            }
        }

        return urlToServe;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getDeviceTypeImage( int deviceID, int size )
    {
        // Serves the asset type's symbol through resolveImageURL; an unknown asset type, or a type
        // without a symbol, gives null.
        AssetTypeVO assetType = AssetTypeManager.getInstance().get( deviceID );
        if ( assetType != null )
        {
            String image = assetType.getSymbol();
            if ( image == null )
            {
                return null;
            }

            return resolveImageURL( image, size );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getFieldTypeImage( String fieldType, int size )
    {
        // Field-type icons are lowercased names with a size suffix; for example "Date" at size 20
        // becomes fieldtypes/date_32.png. They are looked up only on the classpath and are never
        // rescaled.
        if ( fieldType == null )
        {
            return null;
        }
        fieldType = fieldType.toLowerCase().trim();
        if ( fieldType.length() == 0 )
        {
            return null;
        }

        URL urlToServe = null;

        String addSizeToName = addSizeToName( fieldType, size );
        String resPath = "com/inet/helpdesk/images/fieldtypes/" + addSizeToName;
        urlToServe = getClass().getClassLoader().getResource( resPath );

        if ( urlToServe != null && urlToServe.toString().endsWith( "/" ) )
        {
            urlToServe = null;
        }

        if ( urlToServe == null )
        {
            // A missing icon is only logged at debug level, and null is returned.
            LogManager.getApplicationLogger().debug( "Image not found: " + addSizeToName );
        }

        return urlToServe;
    }

    /**
     * Uses the same buckets as the file icons: sizes up to 16, 32 and 64 get those suffixes, and
     * anything larger gets 128.
     */
    private String addSizeToName( String name, int size )
    {
        if ( size <= 16 )
        {
            return name + "_16.png";
        }
        else if ( size <= 32 )
        {
            return name + "_32.png";
        }
        else if ( size <= 64 )
        {
            return name + "_64.png";
        }
        else
        {
            return name + "_128.png";
        }
    }

}
