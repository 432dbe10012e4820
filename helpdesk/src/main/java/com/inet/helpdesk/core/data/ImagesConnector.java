package com.inet.helpdesk.core.data;

import java.net.URL;

/**
 * Dieses Interface definiert alle Methoden, welche die Abfrage aller Bilder ermöglichen
 *
 */
public interface ImagesConnector
{

    /**
     * Erzeugt eine URL auf das Bild, welches zum angegebenen MediaType gehört in der gewünschten Size zurück.
     * Stellt kein Bild zur Verfügung, wird das default-Bild zurückgegeben.
     *
     * @param mimetype
     *            Name des gewünschten MediaType.
     * @param size
     *            Gewünschte Größe in der Bild-URL.
     * @return URL.
     */
    URL getMimetypeImageByFileName( String mimetype, int size );

    /**
     * Erzeugt eine URL auf das Bild, welches zum angegebenen Mimetype gehört in der gewünschten Size zurück.
     * Stellt kein Bild zur Verfügung, wird das default-Bild zurückgegeben.
     *
     * @param mimeTypeId
     *            ID des gewünschten Mimetypes.
     * @param size
     *            Gewünschte Größe in der Bild-URL.
     * @return URL.
     */
    URL getMimetypeImage( String mimeTypeId, int size );

    /**
     * Erzeugt eine URL auf das Rubrikbild des gewünschten Felds der angegebenen Id in der gewünschten Size zurück.
     *
     * @param resourceId
     *            Id der Ressource.
     * @param name
     *            Type der Rubrik.
     * @param size
     *            Gewünschte Größe in der Bild-URL.
     * @return URL.
     */
    URL getDataImage( int resourceId, String name, int size );

    /**
     * Liefert eine URL auf die Datei zurück, welche durch den Filenamen beschrieben wird.
     *
     * @param filename
     *            Zu suchender Dateiname.
     * @param size
     *            Gewünschte Größe in der Bild-URL.
     * @return URL.
     */
    URL resolveImageURL( String filename, int size );

    /**
     * Liefert eine URL auf das ankommende Geräteimage, welches durch die Id beschrieben wird.
     *
     * @param deviceId
     *            ID des gewünschten Geräts.
     * @param size
     *            Gewünschte Größe in der Bild-URL.
     * @return URL.
     */
    URL getDeviceTypeImage( int deviceId, int size );

    /**
     * Liefert eine URL auf das ankommende Feldtypimage, welches durch den Typen beschrieben wird.
     *
     * @param name
     *            Name des gewünschten Feldtyps.
     * @param size
     *            Gewünschte Größe in der Bild-URL.
     * @return URL.
     */
    URL getFieldTypeImage( String name, int size );
}
