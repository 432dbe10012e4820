package com.inet.helpdesk.core.ticketview.kanban;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parsed representation helpers for the "visibleContents" subtype property of
 * kanban ticket view definitions. The property holds a JSON-array of {@link KanbanVisibleContent} objects.
 */
public final class KanbanVisibleContents
{

    /**
     * Upper bound on amount of contents entries per kanban-view.
     */
    public static final int MAX_VISIBLE_CONTENTS = 100;

    /**
     * Parameterized type so the JSON parser builds a list of KanbanVisibleContent elements and not
     * of generic values.
     */
    private static final JsonParameterizedType LIST_TYPE =
        new JsonParameterizedType( ArrayList.class, new Type[]{ KanbanVisibleContent.class } );

    private KanbanVisibleContents()
    {
        // only static helpers
    }

    /**
     * Read and parse the "visibleContents" property from the given definition.
     *
     * @param viewDefinition the view definition
     * @return the parsed contents. Null if the property is absent, blank or unparsable.
     */
    @Nullable
    public static List<KanbanVisibleContent> read( @Nonnull CustomTicketViewDefinition viewDefinition )
    {
        return read( viewDefinition.getSubtypeProperties() );
    }

    /**
     * Read and parse the "visibleContents" property from the given raw subtype properties.
     *
     * @param subtypeProperties the raw subtype properties
     * @return the parsed contents, see {@link #read(CustomTicketViewDefinition)}
     */
    @Nullable
    public static List<KanbanVisibleContent> read( @Nonnull Map<String, String> subtypeProperties )
    {
        String raw = subtypeProperties.get( "visibleContents" );
        // A missing or blank property gives null ("not configured"). This is distinct from an
        // empty list, which parse returns for a stored JSON null.
        if( raw == null || raw.isBlank() )
        {
            return null;
        }
        return parse( raw );
    }

    /**
     * Parse the given JSON-array.
     *
     * @param raw the JSON-array as stored
     * @return the parsed contents; an empty list if the JSON is null, null if the value is malformed
     */
    @Nullable
    public static List<KanbanVisibleContent> parse( @Nonnull String raw )
    {
        try
        {
            List<KanbanVisibleContent> parsed = new Json().fromJson( raw, LIST_TYPE );
            // A JSON literal null parses to null. It is mapped to an empty list so that null from
            // this method only ever means malformed input.
            if( parsed == null )
            {
                return List.of();
            }
            return normalizeEntries( parsed );
        }
        catch( RuntimeException ex )
        {
            // do not break the whole kanban view because of a broken config; treat it as "no config"
            HDLogger.debug( ex );
            // Callers handle null like an absent property, so the view falls back to its
            // unconfigured behaviour.
            return null;
        }
    }

    /**
     * Write the entries as JSON-array for storage in the subtype properties.
     *
     * @param contents the contents entries
     * @return the JSON-array
     */
    @Nonnull
    public static String write( @Nonnull List<KanbanVisibleContent> contents )
    {
        // Entries are written as given. The size limit is only enforced by validateForSave.
        return new Json().toJson( contents );
    }

    /**
     * Store the given entries in the given subtype properties (as JSON-array).
     *
     * @param subtypeProperties the raw subtype properties to modify
     * @param contents the contents entries
     */
    public static void write( @Nonnull Map<String, String> subtypeProperties,
                              @Nonnull List<KanbanVisibleContent> contents )
    {
        subtypeProperties.put( "visibleContents", write( contents ) );
    }

    /**
     * Checks that a kanban-view does not carry too many contents entries.
     *
     * @param viewDefinition the view being written
     * @throws ClientMessageException if a kanban-view carries more than {@link #MAX_VISIBLE_CONTENTS} entries
     */
    public static void validateForSave( @Nonnull CustomTicketViewDefinition viewDefinition )
    {
        // Only kanban views are checked. The property on other subtypes is not limited here.
        if( !viewDefinition.isKanbanSubtype() )
        {
            return;
        }
        List<KanbanVisibleContent> contents = read( viewDefinition );
        // The size is taken after normalizeEntries, so entries with a blank value do not count
        // against MAX_VISIBLE_CONTENTS. A malformed property reads as null and is not counted.
        if( contents != null && contents.size() > MAX_VISIBLE_CONTENTS )
        {
            throw new ClientMessageException( Tickets.MSG.getMsg( "view.error.kanban.tooManyColumns",
                MAX_VISIBLE_CONTENTS, viewDefinition.getDisplayName(), contents.size() ) );
        }
    }

    /**
     * Trims the given color value and keeps it only if it is a valid CSS hex-color.
     *
     * @param rawColor the color as provided
     * @return the normalized color (leading '#' added if missing, lowercased),
     *         null if missing or not a valid hex-color with 6 or 8 digits
     */
    @Nullable
    public static String normalizeColor( @Nullable String rawColor )
    {
        if( rawColor == null )
        {
            return null;
        }
        String color = rawColor.trim();
        if( color.isEmpty() )
        {
            return null;
        }
        // Examples: " FF8800 " becomes "#ff8800", "#AbCdEf12" becomes "#abcdef12", and "#fff"
        // becomes null because 3 digits are not accepted.
        if( !color.startsWith( "#" ) )
        {
            color = "#" + color;
        }
        if( !color.matches( "#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?" ) )
        {
            return null;
        }
        return color.toLowerCase();
    }

    /**
     * Normalize stored entries (value via {@link KanbanService#normalizeColumnIDOrUnassigned}, color via
     * {@link #normalizeColor(String)}) and drop entries without a non-blank value.
     *
     * @param parsed the contents entries as parsed, not null
     * @return a new list of normalized entries, not null
     */
    @Nonnull
    private static List<KanbanVisibleContent> normalizeEntries( @Nonnull List<KanbanVisibleContent> parsed )
    {
        List<KanbanVisibleContent> result = new ArrayList<>( parsed.size() );
        for( KanbanVisibleContent entry : parsed )
        {
            // Entries without a usable value are dropped. The other fields are not checked here.
            if( entry == null || entry.value() == null || entry.value().isBlank() )
            {
                continue;
            }
            // Builds a new entry instead of changing the parsed one. Label, description, icon and
            // group label are copied unchanged.
            result.add( new KanbanVisibleContent( KanbanService.normalizeColumnIDOrUnassigned( entry.value() ),
                                                 entry.label(), entry.description(), entry.iconUrl(), entry.groupLabel(),
                                                 normalizeColor( entry.color() ) ) );
        }
        return result;
    }
}
