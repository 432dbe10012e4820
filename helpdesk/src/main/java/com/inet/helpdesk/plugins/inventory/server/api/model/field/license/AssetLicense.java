/*
 * Holds one license record as a value object: an id handed to FieldVO, several description texts,
 * a purchase date in epoch milliseconds, client and server counts, and a deleted flag. The short
 * description is the display value, and the flag answers isDeleted. equals and hashCode compare
 * the inherited state plus all eight fields, so two records match only when every value agrees.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field.license;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A device license.
 *
 */
@JsonData
public class AssetLicense  extends FieldVO implements Deletable
{
    /**
     * getDisplayValue returns this, so it is the text shown for the license; the constructor does
     * not check it for null.
     */
    private String KurzBezeichnung;
    private String Bezeichnung;

    private String Produkt;

    private String Bemerkung;

    /**
     * Milliseconds since the epoch, or null when no purchase date is known. AssetLicenseManager
     * converts it to and from an SQL date by matching this field's exact name, so renaming it
     * would bypass that conversion.
     */
    private Long ErwerbsDatum;

    /**
     * Null is allowed for both counts and is compared as a value of its own in equals and
     * hashCode.
     */
    private Integer ClientAnzahl;

    private Integer ServerAnzahl;

    /**
     * Primitive, so it stays false, meaning not deleted, until it is set.
     */
    private boolean geloescht;

    private AssetLicense()
    {
        // Deserializer
    }

    /**
     * Create a new device license.
     *
     * @param id the id
     * @param kurzBezeichnung the short description
     * @param bezeichnung the designation
     * @param produkt the product
     * @param bemerkung the comment
     * @param erwerbsDatum the date of purchase
     * @param clientAnzahl the number of clients
     * @param serverAnzahl the number of servers
     * @param geloescht if the licence is deleted
     */
    public AssetLicense( int id, String kurzBezeichnung, String bezeichnung, String produkt, String bemerkung, Long erwerbsDatum,
                         Integer clientAnzahl, Integer serverAnzahl, boolean geloescht )
    {
        // The id is passed to FieldVO, whose state equals and hashCode also include through their
        // super calls.
        super( id );
        KurzBezeichnung = kurzBezeichnung;
        Bezeichnung = bezeichnung;
        Produkt = produkt;
        Bemerkung = bemerkung;
        ErwerbsDatum = erwerbsDatum;
        ClientAnzahl = clientAnzahl;
        ServerAnzahl = serverAnzahl;
        this.geloescht = geloescht;
    }

    @Override
    public String getDisplayValue()
    {
        return KurzBezeichnung;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    /**
     * @return the short description
     */
    public String getKurzBezeichnung()
    {
        return KurzBezeichnung;
    }

    /**
     * @return the designation
     */
    public String getBezeichnung()
    {
        return Bezeichnung;
    }

    /**
     * @return the product
     */
    public String getProdukt()
    {
        return Produkt;
    }

    /**
     * @return the comment
     */
    public String getBemerkung()
    {
        return Bemerkung;
    }

    /**
     * @return the purchase date
     */
    public Long getErwerbsDatum()
    {
        return ErwerbsDatum;
    }

    /**
     * @return the number of registered clients
     */
    public Integer getClientAnzahl()
    {
        return ClientAnzahl;
    }

    /**
     * @return the number of registered servers
     */
    public Integer getServerAnzahl()
    {
        return ServerAnzahl;
    }


    @Override
    public int hashCode()
    {
        // Folds the inherited hash and each field together with multiplier 31, using 0 for null
        // fields. For example, with an inherited hash of 7 and a null Bemerkung, the first step
        // gives 31*7+0 = 217.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ( ( Bemerkung == null ) ? 0 : Bemerkung.hashCode() );
        result = prime * result + ( ( Bezeichnung == null ) ? 0 : Bezeichnung.hashCode() );
        result = prime * result + ( ( ClientAnzahl == null ) ? 0 : ClientAnzahl.hashCode() );
        result = prime * result + ( ( ErwerbsDatum == null ) ? 0 : ErwerbsDatum.hashCode() );
        result = prime * result + ( ( KurzBezeichnung == null ) ? 0 : KurzBezeichnung.hashCode() );
        result = prime * result + ( ( Produkt == null ) ? 0 : Produkt.hashCode() );
        result = prime * result + ( ( ServerAnzahl == null ) ? 0 : ServerAnzahl.hashCode() );
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + ( geloescht ? 1231 : 1237 );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // The inherited state is compared first, and a mismatch there ends the check before any
        // field is read.
        if( !super.equals( obj ) )
        {
            return false;
        }
        // The classes must match exactly, so an instance of a subclass never equals an
        // AssetLicense.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        AssetLicense other = (AssetLicense)obj;
        // Each nullable field counts as equal when both sides are null or both hold equal values.
        if( Bemerkung == null )
        {
            if( other.Bemerkung != null )
            {
                return false;
            }
        }
        else if( !Bemerkung.equals( other.Bemerkung ) )
        {
            return false;
        }
        if( Bezeichnung == null )
        {
            if( other.Bezeichnung != null )
            {
                return false;
            }
        }
        else if( !Bezeichnung.equals( other.Bezeichnung ) )
        {
            return false;
        }
        if( ClientAnzahl == null )
        {
            if( other.ClientAnzahl != null )
            {
                return false;
            }
        }
        else if( !ClientAnzahl.equals( other.ClientAnzahl ) )
        {
            return false;
        }
        if( ErwerbsDatum == null )
        {
            if( other.ErwerbsDatum != null )
            {
                return false;
            }
        }
        else if( !ErwerbsDatum.equals( other.ErwerbsDatum ) )
        {
            return false;
        }
        if( KurzBezeichnung == null )
        {
            if( other.KurzBezeichnung != null )
            {
                return false;
            }
        }
        else if( !KurzBezeichnung.equals( other.KurzBezeichnung ) )
        {
            return false;
        }
        if( Produkt == null )
        {
            if( other.Produkt != null )
            {
                return false;
            }
        }
        else if( !Produkt.equals( other.Produkt ) )
        {
            return false;
        }
        if( ServerAnzahl == null )
        {
            if( other.ServerAnzahl != null )
            {
                return false;
            }
        }
        else if( !ServerAnzahl.equals( other.ServerAnzahl ) )
        {
            return false;
        }
        // Deleted and non-deleted copies of otherwise identical records are treated as different.
        if( geloescht != other.geloescht )
        {
            return false;
        }
        return true;
    }

}
