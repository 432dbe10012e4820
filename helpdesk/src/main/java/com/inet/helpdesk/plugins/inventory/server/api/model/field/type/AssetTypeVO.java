package com.inet.helpdesk.plugins.inventory.server.api.model.field.type;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * Object to transfer asset types to the client.
 */
@JsonData
public class AssetTypeVO extends FieldVO
{
    private String Bezeichnung;
    private String Symbol;

    /**
     * Not callable from outside; leaves both fields null.
     */
    private AssetTypeVO()
    {
    }

    /**
     * Create a new asset type VO.
     * @param Bezeichnung name of the type
     * @param Symbol name for icon
     */
    public AssetTypeVO( String Bezeichnung, String Symbol )
    {
        // No id is known here, so -1 is passed to FieldVO.
        super( -1 );
        this.Bezeichnung = Bezeichnung;
        this.Symbol = Symbol;
    }

    /**
     * Create a new asset type VO.
     * @param id id of this asset type
     * @param Bezeichnung name of the type
     * @param Symbol name for icon
     */
    public AssetTypeVO( int id, String Bezeichnung, String Symbol )
    {
        super( id );
        this.Bezeichnung = Bezeichnung;
        this.Symbol = Symbol;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue()
    {
        return Bezeichnung;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        if( this == o )
            return true;
        // Null and other classes are rejected before super.equals is consulted.
        if( o == null || getClass() != o.getClass() )
            return false;
        if( !super.equals( o ) )
            return false;
        AssetTypeVO that = (AssetTypeVO)o;
        return Objects.equals( Bezeichnung, that.Bezeichnung ) && Objects.equals( Symbol, that.Symbol );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes the FieldVO part together with both fields, matching what equals compares.
        return Objects.hash( super.hashCode(), Bezeichnung, Symbol );
    }

    /**
     * Icon name
     * @return the icon name
     */
    public String getSymbol()
    {
        return Symbol;
    }
}
