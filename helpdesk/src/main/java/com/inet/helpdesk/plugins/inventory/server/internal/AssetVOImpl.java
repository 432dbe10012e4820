package com.inet.helpdesk.plugins.inventory.server.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.id.GUID;

/**
 * An asset as read from the database: its id, a copy of its field values, whether it is archived and the ids of its
 * child assets. It does not change after it was created.
 */
public class AssetVOImpl implements AssetVO {

    private final GUID             id;

    private final MutableAssetData data;

    private final boolean          archived;

    private final List<GUID>       childIds;

    /**
     * Creates the asset.
     * @param id the id of the asset
     * @param data the field values; a copy is kept
     * @param archived whether the asset is archived
     * @param childIds the ids of the child assets
     */
    public AssetVOImpl( @Nonnull GUID id, @Nonnull MutableAssetData data, boolean archived, @Nonnull List<? extends GUID> childIds ) {
        this.id = id;
        this.data = data.copy();
        this.archived = archived;
        this.childIds = Collections.unmodifiableList( new ArrayList<>( childIds ) );
    }

    @Override
    public <VALUE> VALUE getValue( AssetField<VALUE> field ) {
        return data.get( field );
    }

    @Override
    public GUID getId() {
        return id;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    @Override
    public List<GUID> getChildAssetIDs() {
        return childIds;
    }

    /**
     * @return a changeable copy of the field values
     */
    public MutableAssetData asAssetDataRepresentation() {
        return data.copy();
    }

    @Override
    public int hashCode() {
        return Objects.hash( id, data, Boolean.valueOf( archived ), childIds );
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !(obj instanceof AssetVOImpl) ) {
            return false;
        }
        AssetVOImpl other = (AssetVOImpl)obj;
        return archived == other.archived && id.equals( other.id ) && data.equals( other.data ) && childIds.equals( other.childIds );
    }
}
