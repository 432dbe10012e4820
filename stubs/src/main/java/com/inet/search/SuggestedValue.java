// Stand-in for the platform's suggested search value, written from the program's calls; not the maker's code.
package com.inet.search;

/**
 * A value proposed to complete what a user typed into a search.
 */
public class SuggestedValue implements Comparable<SuggestedValue> {

    /** The kind of a suggestion. */
    public enum SuggestedValueType {
        /** A value of a tag. */
        VALUE,
        /** A tag name. */
        TAG,
        /** A token matcher. */
        TOKEN
    }

    private final String key;

    private final String displayName;

    private final String tag;

    private final SuggestedValueType type;

    /**
     * Creates a suggestion.
     * @param key the text to put into the search
     * @param displayName the text to show
     * @param tag the tag key, or null
     * @param type the kind
     */
    public SuggestedValue( String key, String displayName, String tag, SuggestedValueType type ) {
        this.key = key;
        this.displayName = displayName;
        this.tag = tag;
        this.type = type;
    }

    /**
     * @return the text to put into the search
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the text to show
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the tag key, or null
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the kind
     */
    public SuggestedValueType getType() {
        return type;
    }

    @Override
    public int compareTo( SuggestedValue o ) {
        return String.CASE_INSENSITIVE_ORDER.compare( String.valueOf( key ), String.valueOf( o.key ) );
    }
}
