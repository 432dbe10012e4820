/*
 * Puts data on an AWT clipboard and reads text back from the system clipboard. An instance holds
 * either an object array, offered under the flavors given to it (by default only
 * DATAOBJECT_FLAVOR), or a string, offered under three text flavors. getTransferData hands out
 * whichever payload is set, for any supported flavor. setClipBoardText wraps text in such an
 * instance and registers it as both contents and owner. getClipBoardText tries the string flavors
 * in turn and falls back to reading a plain-text stream.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.db.DataObject;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

public class DataObjectSelection implements Transferable, ClipboardOwner
{
    /**
     * Serialized-object flavor for DataObject, and the only flavor the array-only constructor
     * offers.
     */
    static public final DataFlavor DATAOBJECT_FLAVOR = new DataFlavor(DataObject.class, "DataObject");
    /**
     * Plain text whose representation class is String, accepted as a second string flavor next to
     * DataFlavor.stringFlavor.
     */
    static public final DataFlavor OTHER_STRING_FLAVOR = new DataFlavor("text/plain; class=java.lang.String", "text/plain");
    
    private DataFlavor[] flavors;
    private DataObject data;
    private Object[] multiData;
    private String str;
    
    public DataObjectSelection( Object[] data, DataFlavor[] flavors )
    {
        multiData = data;
        this.flavors = flavors;
    }
    
    public DataObjectSelection( Object[] data )
    {
        this( data, new DataFlavor[] { DATAOBJECT_FLAVOR } );
    }
    
    /**
     * Offers the string as the standard string flavor, OTHER_STRING_FLAVOR and the plain-text
     * stream flavor, in that order.
     */
    public DataObjectSelection( String str )
    {
        this.str = str;
        flavors = new DataFlavor[3];
        flavors[0] = DataFlavor.stringFlavor;
        flavors[1] = OTHER_STRING_FLAVOR;
        flavors[2] = DataFlavor.plainTextFlavor;
    }
    
    public DataFlavor[] getTransferDataFlavors()
    {
        // Returns a copy, so a caller that changes the returned array cannot change what this
        // selection supports.
        DataFlavor[] newFlavours = new DataFlavor[flavors.length];

        for (int i=0;i<flavors.length;i++)
        {
            newFlavours[i] = flavors[i];
        }
        return newFlavours;
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        // Linear search by DataFlavor.equals; a null flavor throws NullPointerException at the
        // equals call.
        for (int i=0;i<flavors.length;i++)
        {
            if ( flavor.equals( flavors[i] ) )
            {
                return true;
            }
        }
        return false;
    }
    
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        // Every supported flavor gets the same payload: the array if one was set, otherwise the
        // string. Only the plain-text flavor turns the string into a byte stream.
        if ( isDataFlavorSupported( flavor ) )
        {
            if ( data != null )
            {
                return data;
            }
            if ( multiData != null )
            {
                return multiData;
            }
            if ( flavor.equals( DataFlavor.plainTextFlavor ) )
            {
                return new StringBufferInputStream( str );
            }
            return str;
        }
        throw new UnsupportedFlavorException( flavor );
    }
    
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }
    
    public static void setClipBoardText( String text, Component compo )
    {
        Clipboard cb = compo.getToolkit().getSystemClipboard();
        DataObjectSelection strDao = new DataObjectSelection( text );
        // The selection is its own owner, and lostOwnership is empty, so losing the clipboard
        // needs no cleanup.
        cb.setContents( strDao, strDao );
    }

    public static String getClipBoardText(Component compo)
    {
        try
        {
            Clipboard cb = compo.getToolkit().getSystemClipboard();
            Transferable trans = cb.getContents( compo );
            if ( trans != null )
            {
                // get the content

                Object obj = null;
                try
                {
                // An unsupported string flavor is swallowed here so that the next flavor can be
                // tried.
                obj = trans.getTransferData( java.awt.datatransfer.DataFlavor.stringFlavor );
                }
                catch (UnsupportedFlavorException ufex )
                {

                }
                if (obj == null)
                {
                    // A missing plain-text flavor reaches the outer catch. There it is dropped
                    // silently and "" is returned.
                    try
                    {
                    obj = trans.getTransferData( OTHER_STRING_FLAVOR );
                    }
                    catch (UnsupportedFlavorException ufex )
                    {

                    }
                    if ( obj != null )
                    {
                        return obj.toString();
                    }
                    obj = trans.getTransferData( DataFlavor.plainTextFlavor );
                    if ( obj instanceof InputStream )
                    {
                        InputStream is = (InputStream)obj;
                        // Reads the stream to its end. The bytes are decoded with the charset
                        // of the plain-text flavor.
                        obj = new String( is.readAllBytes(), DataFlavor.plainTextFlavor.getParameter( "charset" ) );
                    }
                }
                if ( obj == null )
                {
                    return "";
                }
                return obj.toString();

            }
        }
        catch (Exception ex)
        {
            // Unsupported flavors are expected and stay quiet. Other failures, such as I/O errors
            // while reading the stream, are printed, and the method still returns an empty string.
            if (! (ex instanceof UnsupportedFlavorException) )
            {
                ex.printStackTrace();
            }
        }
        return "";
    }
}
