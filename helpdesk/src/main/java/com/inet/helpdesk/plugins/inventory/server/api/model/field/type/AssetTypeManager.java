package com.inet.helpdesk.plugins.inventory.server.api.model.field.type;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

import javax.annotation.Nullable;

public class AssetTypeManager extends GenericFieldsManager< AssetTypeVO >
{
    /**
     * Shared instance returned by getInstance; the public constructor still allows separate
     * instances.
     */
    private static AssetTypeManager manager = new AssetTypeManager();

    /**
     * Create a new asset type manager using the table tblGeraeteTypen.
     */
    public AssetTypeManager()
    {
        super( AssetTypeVO.class, "tblGeraeteTypen" );
    }

    /**
     * Get the instance of this manager.
     * @return the instance
     */
    public static AssetTypeManager getInstance()
    {
        return manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon( int id, int width )
    {
        // The icon comes from the stored type's Symbol, not from the id, so the type must be found
        // by get.
        return resolveImageURL(get( id ).getSymbol(), width);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    protected Integer getFieldTypeKeyForIcon()
    {
        // Fixed key; never null, even though the override permits null.
        return 14;
    }
}
