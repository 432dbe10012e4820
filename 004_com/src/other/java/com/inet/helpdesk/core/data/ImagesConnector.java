package com.inet.helpdesk.core.data;

import java.net.URL;

/**
 * Every lookup here documents a non-null URL, so callers need no null check. A missing file name,
 * mimetype or device type is expected to resolve to some default image.
 */
public interface ImagesConnector
{

    /**
     * get the URL of an image for an attachment with the given name.
     * 
     * @param fileName the fileName, may be null
     * @return the URL of an image for the given mimetype, never null
     */
    public URL getMimetypeImageByFileName( String fileName );

    /**
     * get the URL of an image for an attachment with the given mimetype.
     * 
     * @param mimetype the mimetype, may be null
     * @return the URL of an image for the given mimetype, never null
     */
    public URL getMimetypeImage( String mimetype );

    /**
     * @param dataID
     * @param mimetype
     * @return the URL of an image for the given mimetype, never null
     */
    public URL getDataImage( int dataID, String mimetype );

    /**
     * Get the image URL
     * 
     * @param imageName the image file name
     * @return the URL of an image for the given image name, never null
     */
    public URL resolveImageURL( String imageName );

    /**
     * This method returns an image for the selected device type. If no device type is selected, the default image ist
     * returned.
     * 
     * @param id the Database ID for the selected DeviceType
     * @return a path of an image
     */
    public URL getDeviceTypeImage( int id );
}
