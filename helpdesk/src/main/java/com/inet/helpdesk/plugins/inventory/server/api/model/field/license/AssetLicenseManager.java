/*
 * Provides the single manager that loads and stores AssetLicense records in the table tblLizenzen
 * through GenericFieldsManager. The two overridden hooks handle only the purchase date, converting
 * between an SQL date column and the model's Long milliseconds. They pass every other field on to
 * the generic handling.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field.license;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Manager implementation for {@link AssetLicense}.
 *
 */
public class AssetLicenseManager extends GenericFieldsManager<AssetLicense>
{
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final AssetLicenseManager INSTANCE = new AssetLicenseManager();

    private AssetLicenseManager()
    {
        super( AssetLicense.class, "tblLizenzen" );
    }

    @Override
    public URL getIcon( int id, int size )
    {
        return resolveImageURL( "data/15/" + id, size );
    }

    /**
     * The singleton instance.
     *
     * @return AssetLicenseManager
     */
    public static AssetLicenseManager getInstance()
    {
        return INSTANCE;
    }

    @Override
    protected void updateModelValueFromResultSet( AssetLicense vo, ResultSet rs, int col, Field field ) throws IllegalAccessException, SQLException
    {
        // Matched by the reflected field name, which must stay exactly ErwerbsDatum in
        // AssetLicense.
        if( field.getName().equals( "ErwerbsDatum" ))
        {
            Date date = rs.getDate( col );
            if (date != null)
            {
                // getTime gives epoch milliseconds, the unit the model stores.
                field.set( vo, rs.getDate( col ).getTime() );
            }
            else
            {
                // A NULL column becomes a null date rather than a default value.
                field.set( vo, null);
            }
        }
        else
        {
            super.updateModelValueFromResultSet( vo, rs, col, field );
        }
    }

    @Override
    protected void updateResultSetValueFromModelValue( AssetLicense vo, Field field, ResultSet rs, int col ) throws IllegalAccessException, SQLException
    {
        if( field.getName().equals( "ErwerbsDatum" ) )
        {
            Long date = vo.getErwerbsDatum();
            if (date == null)
            {
                // A missing date is written as SQL NULL.
                rs.updateNull( col );
            }
            else
            {
                // The milliseconds are wrapped in java.sql.Date for the date column.
                rs.updateDate( col, new Date( date ));
            }
        }
        else
        {
            super.updateResultSetValueFromModelValue( vo, field, rs, col );
        }
    }

}
