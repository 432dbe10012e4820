// Stand-in for the platform's avatar images of users, written from the program's calls; not the maker's code.
package com.inet.plugin.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Round avatar images of users, as PNG: the stored image of the account, or one made from initials.
 */
public class UserAvatar {

    /** The key of the avatar image in the binary data of an account. */
    public static final BinaryDataKey BINARYKEY_USERAVATAR = new BinaryDataKey( "useravatar" );

    private static final int          DEFAULT_SIZE         = 64;

    /**
     * @param accountID the account, or null
     * @return the avatar in the default size
     */
    @Nullable
    public static byte[] getCircleAvatar( @Nullable GUID accountID ) {
        return getCircleAvatar( accountID, DEFAULT_SIZE );
    }

    /**
     * @param accountID the account, or null for the image of an unknown user
     * @param size the width and height
     * @return the round avatar as PNG, or null if it can't be made
     */
    @Nullable
    public static byte[] getCircleAvatar( @Nullable GUID accountID, int size ) {
        try {
            BufferedImage stored = null;
            if( accountID != null ) {
                try( InputStream in = UserManager.getInstance().getBinaryData( accountID, BINARYKEY_USERAVATAR ) ) {
                    if( in != null ) {
                        stored = ImageIO.read( in );
                    }
                }
            }
            return stored != null ? circle( stored, size ) : getGeneratedCircleAvatar( null, size );
        } catch( IOException | RuntimeException e ) {
            LogManager.getApplicationLogger().debug( e );
            return null;
        }
    }

    /**
     * Makes a round image with the initials of a name.
     * @param name the name, or null for an unknown user
     * @param size the width and height
     * @return the image as PNG
     */
    public static byte[] getGeneratedCircleAvatar( @Nullable String name, int size ) {
        String initials = initials( name );
        BufferedImage image = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        float hue = name == null ? 0.6f : ( name.hashCode() & 0xff ) / 255f;
        g.setColor( Color.getHSBColor( hue, 0.45f, 0.75f ) );
        g.fill( new Ellipse2D.Double( 0, 0, size, size ) );
        g.setColor( Color.WHITE );
        g.setFont( new Font( Font.SANS_SERIF, Font.BOLD, Math.max( 1, size * 2 / 5 ) ) );
        FontMetrics metrics = g.getFontMetrics();
        g.drawString( initials, ( size - metrics.stringWidth( initials ) ) / 2, ( size - metrics.getHeight() ) / 2 + metrics.getAscent() );
        g.dispose();
        try {
            return ImageScaler.toPng( image );
        } catch( IOException e ) {
            throw new IllegalStateException( e );
        }
    }

    private static String initials( @Nullable String name ) {
        if( name == null || name.isBlank() ) {
            return "?";
        }
        StringBuilder builder = new StringBuilder();
        for( String part : name.trim().split( "[\\s,]+" ) ) {
            if( !part.isEmpty() && builder.length() < 2 ) {
                builder.appendCodePoint( Character.toUpperCase( part.codePointAt( 0 ) ) );
            }
        }
        return builder.toString();
    }

    static byte[] circle( BufferedImage source, int size ) throws IOException {
        BufferedImage image = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
        g.setClip( new Ellipse2D.Double( 0, 0, size, size ) );
        int side = Math.min( source.getWidth(), source.getHeight() );
        int x = ( source.getWidth() - side ) / 2;
        int y = ( source.getHeight() - side ) / 2;
        g.drawImage( source, 0, 0, size, size, x, y, x + side, y + side, null );
        g.dispose();
        return ImageScaler.toPng( image );
    }
}
