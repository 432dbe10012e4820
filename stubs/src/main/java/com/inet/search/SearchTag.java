// Stand-in for the platform's search tag, written from the program's calls; not the maker's code.
package com.inet.search;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * A searchable field of an index: its key (the key of the value in the indexed data), the kind of its values,
 * the tokenizer and the priority with which hits in it count.
 */
public class SearchTag {

    private final String tag;

    private final SearchDataType dataType;

    private final boolean exact;

    private final SearchTokenizer tokenizer;

    private final int priority;

    private final Supplier<String> displayName;

    private final boolean suggested;

    /**
     * Creates a tag.
     * @param tag the key
     * @param dataType the kind of values
     * @param exact true if a value is matched as a whole
     * @param tokenizer the tokenizer, or null for the one that fits the kind
     * @param priority the weight of hits
     * @param displayName the name to show, or null
     * @param suggested true if values of the tag are proposed while typing
     */
    public SearchTag( @Nonnull String tag, @Nullable SearchDataType dataType, boolean exact, @Nullable SearchTokenizer tokenizer, int priority,
                      @Nullable Supplier<String> displayName, boolean suggested ) {
        this.tag = tag;
        this.dataType = dataType == null ? SearchDataType.String : dataType;
        this.exact = exact;
        this.tokenizer = tokenizer != null ? tokenizer : defaultTokenizer( this.dataType );
        this.priority = priority;
        this.displayName = displayName;
        this.suggested = suggested;
    }

    /**
     * Creates a text tag.
     * @param tag the key
     * @param priority the weight of hits
     */
    public SearchTag( String tag, int priority ) {
        this( tag, SearchDataType.String, false, null, priority, null, false );
    }

    /**
     * Creates a text tag.
     * @param tag the key
     * @param tokenizer the tokenizer
     * @param priority the weight of hits
     */
    public SearchTag( String tag, SearchTokenizer tokenizer, int priority ) {
        this( tag, SearchDataType.String, false, tokenizer, priority, null, false );
    }

    /**
     * Creates a text tag.
     * @param tag the key
     * @param tokenizer the tokenizer
     * @param priority the weight of hits
     * @param displayName the name to show
     */
    public SearchTag( String tag, SearchTokenizer tokenizer, int priority, Supplier<String> displayName ) {
        this( tag, SearchDataType.String, false, tokenizer, priority, displayName, false );
    }

    /**
     * Creates a text tag.
     * @param tag the key
     * @param tokenizer the tokenizer
     * @param priority the weight of hits
     * @param displayName the name to show
     * @param suggested true if values are proposed while typing
     */
    public SearchTag( String tag, SearchTokenizer tokenizer, int priority, String displayName, boolean suggested ) {
        this( tag, SearchDataType.String, false, tokenizer, priority, () -> displayName, suggested );
    }

    /**
     * Creates a tag.
     * @param tag the key
     * @param dataType the kind of values
     * @param exact true if a value is matched as a whole
     * @param priority the weight of hits
     */
    public SearchTag( String tag, SearchDataType dataType, boolean exact, int priority ) {
        this( tag, dataType, exact, null, priority, null, false );
    }

    /**
     * Creates a tag.
     * @param tag the key
     * @param dataType the kind of values
     * @param priority the weight of hits
     * @param displayName the name to show
     * @param suggested true if values are proposed while typing
     */
    public SearchTag( String tag, SearchDataType dataType, int priority, String displayName, boolean suggested ) {
        this( tag, dataType, false, null, priority, () -> displayName, suggested );
    }

    /**
     * Creates a tag.
     * @param tag the key
     * @param dataType the kind of values
     * @param exact true if a value is matched as a whole
     * @param priority the weight of hits
     * @param displayName the name to show
     */
    public SearchTag( String tag, SearchDataType dataType, boolean exact, int priority, Supplier<String> displayName ) {
        this( tag, dataType, exact, null, priority, displayName, false );
    }

    /**
     * Creates a tag.
     * @param tag the key
     * @param dataType the kind of values
     * @param exact true if a value is matched as a whole
     * @param tokenizer the tokenizer
     * @param priority the weight of hits
     */
    public SearchTag( String tag, SearchDataType dataType, boolean exact, SearchTokenizer tokenizer, int priority ) {
        this( tag, dataType, exact, tokenizer, priority, null, false );
    }

    /**
     * Creates a tag.
     * @param tag the key
     * @param dataType the kind of values
     * @param tokenizer the tokenizer
     * @param priority the weight of hits
     * @param displayName the name to show
     * @param suggested true if values are proposed while typing
     */
    public SearchTag( String tag, SearchDataType dataType, SearchTokenizer tokenizer, int priority, String displayName, boolean suggested ) {
        this( tag, dataType, false, tokenizer, priority, () -> displayName, suggested );
    }

    /**
     * Creates a tag.
     * @param tag the key
     * @param dataType the kind of values
     * @param exact true if a value is matched as a whole
     * @param priority the weight of hits
     * @param displayName the name to show
     * @param suggested true if values are proposed while typing
     */
    public SearchTag( String tag, SearchDataType dataType, boolean exact, int priority, String displayName, boolean suggested ) {
        this( tag, dataType, exact, null, priority, () -> displayName, suggested );
    }

    private static SearchTokenizer defaultTokenizer( SearchDataType type ) {
        switch( type ) {
            case ID:
                return GuidTokenizer.INSTANCE;
            case String:
                return TextSearchTokenizer.DEFAULT;
            default:
                return new NoTokenTokenizer();
        }
    }

    /**
     * @return the key of the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the kind of values
     */
    public SearchDataType getDataType() {
        return dataType;
    }

    /**
     * @return true if a value is matched as a whole
     */
    public boolean isExact() {
        return exact;
    }

    /**
     * @return the tokenizer
     */
    public SearchTokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * @return the weight of hits
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        String name = displayName == null ? null : displayName.get();
        return name == null ? tag : name;
    }

    /**
     * @return true if values of the tag are proposed while typing
     */
    public boolean isSuggestedTag() {
        return suggested;
    }

    /**
     * @return true if a search without a tag name looks into this tag too: a tag with a priority, also a negative one
     *         (such as the asset fields'); a tag of priority 0 is only searched by its name
     */
    public boolean isTextSearchEnabled() {
        return priority != 0;
    }

    /**
     * @param normalizePhrase the phrase in lower case
     * @param value a stored value of the tag
     * @return true if the text of the value holds the phrase
     */
    public boolean isPhraseContainsIn( String normalizePhrase, Object value ) {
        return value != null && normalizePhrase != null && String.valueOf( value ).toLowerCase().contains( normalizePhrase );
    }

    /**
     * @return true if this tag, joined into another engine, matches every entry there when the typed value is empty
     */
    public boolean isEmptyJoinValueMatchingAll() {
        return false;
    }

    /**
     * @return for map kinds: the display names by key; else empty
     */
    @Nonnull
    public <K extends Comparable<?>> Map<K, String> getMapData() {
        return Collections.emptyMap();
    }

    /**
     * @return true if values that are not keys of {@link #getMapData()} are shown too
     */
    public boolean showAlsoNonMapValues() {
        return false;
    }

    /**
     * @param value a stored value of the tag
     * @return the value as it is shown: its display name of {@link #getMapData()}, else its text
     */
    @Nonnull
    public String getDisplayValue( Object value ) {
        String name = value == null ? null : getMapData().get( value );
        return name != null ? name : String.valueOf( value );
    }

    @Override
    public String toString() {
        return tag;
    }
}
