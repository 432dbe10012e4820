package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is an immutable class that represents a category of different ticket views.
 * The category can be referenced by its key and has a translatable name and an optional description.
 *
 */
@InternalApi
public class TicketViewCategory {

    /**
     * Category keys that TicketViewFactory.getCategoryKey returns. The global search view uses
     * KEY_GLOBAL_SEARCH.
     */
    public static final String KEY_GLOBAL_SEARCH = "globalsearch";
    public static final String KEY_GLOBAL_VIEWS = "globalviews";
    public static final String KEY_MY_VIEWS = "myviews";
    public static final String KEY_SUPERVISOR = "supervisor";
    public static final String KEY_ITIL = "itil";
    public static final String KEY_PRIORITY = "priority";

    private String key;
    private Supplier<String> displayName;
    private Supplier<String> description;

    /**
     * Creates a new category
     *
     * @param key The immutable key of the category
     */
    public TicketViewCategory( @Nonnull String key ) {
        // The message key is built from the category key. For example, "itil" looks up
        // "viewgroup.itil" when the name is requested, not when the category is created.
        this( key, () -> Tickets.MSG.getMsg( "viewgroup."+key ) );
    }

    /**
     * Creates a new category
     *
     * @param key The immutable key of the category
     * @param displayName A translatable name of the category
     */
    public TicketViewCategory( @Nonnull String key, @Nonnull Supplier<String> displayName ) {
        this(key, displayName, null);
    }

    /**
     * Creates a new category
     *
     * @param key The immutable key of the category
     * @param displayName A translatable name of the category
     * @param description A translatable description of the category
     */
    public TicketViewCategory( @Nonnull String key, @Nonnull Supplier<String> displayName, @Nullable Supplier<String> description ) {
        this.key = key;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * @return The key of the category
     */
    public @Nonnull String getKey() {
        return key;
    }

    /**
     * @return The display name of the category
     */
    public String getDisplayName() {
        // The supplier runs on every call; the result is not cached.
        return displayName.get();
    }

    /**
     * @return The description of the category
     */
    public String getDescription() {
        // Null when the category was created without a description supplier.
        return description != null ? description.get() : null;
    }
}
