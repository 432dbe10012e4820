package com.inet.helpdesk.plugins.inventory.server.api.model.tree;

import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Identifies a node of the asset tree. ROOT has neither id nor groupings, a device node has only a
 * GUID, and a grouping node has only a path of key/value groupings. toString and valueOf convert
 * between this and its string form.
 */
@Immutable
public class AssetNodeIdentifier
{
    public static final AssetNodeIdentifier ROOT = new AssetNodeIdentifier();
    @Nullable
    private final GUID assetId;     // null for grouping nodes
    @Nonnull
    private List<Grouping> grouping; // empty for device nodes

    private AssetNodeIdentifier()
    {
        this.assetId = null;
        this.grouping = Collections.emptyList();
    }

    /**
     * Creates an AssetNodeIdentifier for a GUID representing a device;
     *
     * @param AssetId the device identifier
     */
    public AssetNodeIdentifier( GUID AssetId )
    {
        // Rejects null. A device node always has an empty grouping list, so isRoot is false for
        // it.
        Objects.requireNonNull( AssetId );
        this.assetId = AssetId;
        this.grouping = Collections.emptyList();
    }

    /**
     * Creates an AssetNodeIdentifier for a field key and value representing a grouping leaf
     *
     * @param fieldKey field key of the last grouping
     * @param value possible value; can be null or empty
     */
    public AssetNodeIdentifier( String fieldKey, String value )
    {
        this( Collections.singletonList( new Grouping( fieldKey, value ) ) );
    }

    /**
     * Creates an AssetNodeIdentifier for a field key and value that is child of a current grouping representing a grouping
     *
     * @param parent parent AssetNodeIdentifier,non-null
     * @param fieldKey field key of the last grouping
     * @param value possible value; can be null or empty
     */
    public AssetNodeIdentifier( AssetNodeIdentifier parent, String fieldKey, String value )
    {
        super();
        // The parent may be ROOT, which gives a one-level path. A device parent is rejected
        // because it has no grouping path to extend.
        Objects.requireNonNull( fieldKey );
        Objects.requireNonNull( parent );
        if( parent.isDevice() )
            throw new IllegalArgumentException( "Parent must be group!" );

        // Copies the parent's path and then appends to the copy, so the parent's list is left
        // unchanged.
        grouping = new ArrayList<>();
        grouping.addAll( parent.getGrouping() );
        grouping.add( new Grouping( fieldKey, value ) );
        grouping = Collections.unmodifiableList( grouping );

        this.assetId = null;
    }

    /**
     * Creates an AssetNodeIdentifier for variable amount of {@link Grouping Groupings}, starting at root.
     *
     * @param grouping Groupings that lead to the child node
     */
    public AssetNodeIdentifier( Grouping... grouping )
    {
        this( Arrays.asList( grouping ) );
    }

    /**
     * Creates an AssetNodeIdentifier for a list {@link Grouping Groupings}, representing
     * a grouping.
     *
     * @param grouping groupings that lead to a grouping,non-null
     */
    public AssetNodeIdentifier( List<Grouping> grouping )
    {
        super();
        Objects.requireNonNull( grouping );
        // An empty list yields an identifier that equals ROOT and for which isRoot is true.
        this.grouping = Collections.unmodifiableList( grouping );
        this.assetId = null;
    }

    @Override
    public String toString()
    {
        if( isRoot() )
            return "";
        // Root gives "", a device gives its GUID text, and a grouping gives "g." followed by
        // key.value pairs joined by dots, e.g. "g.type.Laptop.room.12" for two groupings.
        return assetId == null ? ("g." + grouping.stream().map( Grouping::toString ).collect( Collectors.joining( "." ) ))
                                : assetId.toString();
    }

    /**
     * Determines whether the Identifier is pointing to the root of the Node tree.
     *
     * @return true if root, false else
     */
    public boolean isRoot()
    {
        return assetId == null && grouping.isEmpty();
    }

    /**
     * Determines whether the Identifier represents an AssetNode
     *
     * @return true if it is an asset, false else
     */
    public boolean isDevice()
    {
        return assetId != null;
    }

    /**
     * Returns the list of groupings. For a device this will be empty.
     *
     * @return a list of groupings
     */
    public List<Grouping> getGrouping()
    {
        return grouping;
    }

    /**
     * Returns the field key of the last grouping
     *
     * @return the last field key
     */
    public String getLastFieldKey()
    {
        // Throws IndexOutOfBoundsException for ROOT and device nodes, because their grouping list
        // is empty.
        return grouping.get( grouping.size() - 1 ).getFieldKey();
    }

    /**
     * Returns the field value of the last grouping
     *
     * @return the last field value
     */
    public String getLastFieldValue()
    {
        // Same precondition as getLastFieldKey: the grouping list must not be empty.
        return grouping.get( grouping.size() - 1 ).getFieldValue();
    }

    /**
     * Creates an AssetNodeIdentifier based on a String where different possibilities are decoded.
     *
     * @param identifier String to be decoded
     * @return a AssetNodeIdentifier
     */
    public static AssetNodeIdentifier valueOf( String identifier )
    {
        // Empty text maps to ROOT, mirroring toString.
        if( StringFunctions.isEmpty( identifier ) )
            return ROOT;

        if( identifier.startsWith( "g." ) )
        {
            String groupingStr = identifier.substring( "g.".length() );
            String key = null;
            String value = null;
            List<Grouping> groupings = new ArrayList<Grouping>();
            int next, currentIndex = -1;
            // Each pass reads one key up to the next dot, then one value up to the following dot
            // or the end. For example, "g.type.Laptop" gives key "type" and value "Laptop". A key
            // without a following dot, including a bare "g.", throws IllegalArgumentException.
            // "g.type." yields an empty value, which Grouping stores as null.
            while( currentIndex < groupingStr.length() )
            {
                next = groupingStr.indexOf( ".", currentIndex + 1 );
                if( next == -1 )
                    throw new IllegalArgumentException( identifier );
                key = groupingStr.substring( currentIndex + 1, next );
                currentIndex = next;

                next = groupingStr.indexOf( ".", currentIndex + 1 );
                if( next == -1 )
                {
                    next = groupingStr.length();
                }
                value = groupingStr.substring( currentIndex + 1, next );
                currentIndex = next;

                // Decoding happens only after splitting, so dots escaped by Grouping.toString do
                // not act as separators.
                key = EncodingFunctions.decodeUrlParameter( key );
                value = EncodingFunctions.decodeUrlParameter( value );
                groupings.add( new Grouping( key, value ) );
            }

            return new AssetNodeIdentifier( groupings );
        }
        else
            return new AssetNodeIdentifier( GUID.valueOf( identifier ) );
    }

    /**
     * Returns the device id if this is an asset node, null otherwise
     * @return the assetId of the device node or null if this is a grouping node
     */
    @Nullable
    public GUID getDeviceId()
    {
        return assetId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // hashCode and equals use only assetId and grouping, so identifiers with the same path are
        // equal however they were built.
        result = prime * result + ((assetId == null) ? 0 : assetId.hashCode());
        result = prime * result + ((grouping == null) ? 0 : grouping.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        AssetNodeIdentifier other = (AssetNodeIdentifier)obj;
        if( assetId == null )
        {
            if( other.assetId != null )
                return false;
        }
        else if( !assetId.equals( other.assetId ) )
            return false;
        if( grouping == null )
        {
            if( other.grouping != null )
                return false;
        }
        else if( !grouping.equals( other.grouping ) )
            return false;
        return true;
    }

    /**
     * One step of a grouping path. The key is required, and an empty value is stored as null, so
     * "" and null compare equal and both print as an empty value.
     */
    @Immutable
    public static class Grouping
    {
        private final String fieldKey;
        private final String fieldValue;

        /**
         * Creates a Grouping path represented by the key and the value, empty values are stored as null.
         *
         * @param fieldKey the key
         * @param fieldValue the value
         */
        public Grouping( String fieldKey, String fieldValue )
        {
            Objects.requireNonNull( fieldKey );
            if( fieldValue != null && fieldValue.isEmpty() )
                fieldValue = null;
            this.fieldKey = fieldKey;
            this.fieldValue = fieldValue;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((fieldKey == null) ? 0 : fieldKey.hashCode());
            result = prime * result + ((fieldValue == null) ? 0 : fieldValue.hashCode());
            return result;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            Grouping other = (Grouping)obj;
            if( fieldKey == null )
            {
                if( other.fieldKey != null )
                    return false;
            }
            else if( !fieldKey.equals( other.fieldKey ) )
                return false;
            if( fieldValue == null )
            {
                if( other.fieldValue != null )
                    return false;
            }
            else if( !fieldValue.equals( other.fieldValue ) )
                return false;
            return true;
        }

        /**
         * Encodes key and value; dots are escaped so they are not taken as separators when the identifier is parsed.
         */
        @Override
        public String toString()
        {
            return EncodingFunctions.encodeUrlParameter( fieldKey ).replace( ".", "%2e" )
                       + "." + EncodingFunctions.encodeUrlParameter( fieldValue == null ? "" : fieldValue ).replace( ".", "%2e" );
        }

        public String getFieldKey()
        {
            return fieldKey;
        }

        public String getFieldValue()
        {
            return fieldValue;
        }
    }
}
