package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The list of placeholders for a context.
 */
@JsonData
public class AutoTextPlaceholder {

    private String value;

    /**
     * A JSON payload with an explicit null can replace this list, which is why every method checks
     * it for null.
     */
    private ArrayList<AutoTextPlaceholderEntry> entries = new ArrayList<>();

    private AutoTextPlaceholder() {
        // for GSON
    }

    /**
     * Creates a list of placeholders providing the context.
     * @param value The context.
     */
    public AutoTextPlaceholder( String value ) {
        this.value = value;
    }

    /**
     * Add a placeholder.
     * @param key The placeholder value as in use in the autotext.
     * @param displayName the localized label.
     */
    public void addEntry( String key, String displayName ) {
        // entries may be null
        if( entries == null ) {
            entries = new ArrayList<>();
        }
        entries.add( new AutoTextPlaceholderEntry( key, displayName ) );
    }

    /**
     * Sort placeholders for the client-side usage.
     */
    public void sort() {
        // entries may be null
        if( entries == null ) {
            entries = new ArrayList<>();
        }
        // Sorts in place by value, ignoring case. For example "b", "A", "a" becomes "A", "a", "b".
        // List.sort is stable, so values equal ignoring case keep their insertion order.
        entries.sort( new Comparator<AutoTextPlaceholderEntry>() {

            @Override
            public int compare( AutoTextPlaceholderEntry o1, AutoTextPlaceholderEntry o2 ) {
                // use ignore case to get real alphabetical order during client-side sorting
                return o1.getValue().compareToIgnoreCase( o2.getValue() );
            }
        } );
    }

    /**
     * Gets the context/value the placeholders are provided for.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Get list of entries.
     *
     * @return the entries
     */
    public @Nonnull List<AutoTextPlaceholderEntry> getEntries() {
        // entries may be null
        return entries == null ? new ArrayList<>() : entries;
    }
}
