// Stand-in for the platform's avatar images of groups, written from the program's calls; not the maker's code.
package com.inet.plugin.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;

/**
 * Avatar images of groups, stored in the binary data of the group.
 */
public class GroupAvatar {

    /** The key of the avatar image in the binary data of a group. */
    public static final BinaryDataKey BINARYKEY_GROUPAVATAR = new BinaryDataKey( "groupavatar" );

    /**
     * @param group a group
     * @return true if the group has an avatar image
     */
    public static boolean hasAvatar( UserGroupInfo group ) {
        if( group == null ) {
            return false;
        }
        try( InputStream in = UserGroupManager.getInstance().getBinaryData( group.getID(), BINARYKEY_GROUPAVATAR ) ) {
            return in != null;
        } catch( IOException e ) {
            return false;
        }
    }

    /**
     * Returns the round avatar of a group as a file of the cache folder.
     * @param group a group
     * @return the URL of the image, or null if the group has none
     * @throws IOException if the image can't be read or written
     */
    @Nullable
    public static URL getAvatarURL( UserGroupInfo group ) throws IOException {
        BufferedImage image;
        try( InputStream in = UserGroupManager.getInstance().getBinaryData( group.getID(), BINARYKEY_GROUPAVATAR ) ) {
            if( in == null ) {
                return null;
            }
            image = ImageIO.read( in );
        }
        if( image == null ) {
            return null;
        }
        File dir = new File( HardDiskExternalDataWriterFactory.getDefaultDir(), "groupavatars" );
        Files.createDirectories( dir.toPath() );
        File file = new File( dir, group.getID() + ".png" );
        Files.write( file.toPath(), UserAvatar.circle( image, 128 ) );
        return file.toURI().toURL();
    }
}
