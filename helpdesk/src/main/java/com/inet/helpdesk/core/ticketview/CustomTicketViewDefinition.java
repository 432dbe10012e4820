package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.search.SearchTagBundleSlave;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.core.ticketview.kanban.KanbanTypeProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.utils.Base64;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A custom view definition that consists of a search phrase, grouping field and
 * an id.
 */
@JsonData
public class CustomTicketViewDefinition implements TicketViewDefinition
{

    /**
     * Tickets changed within the last 7 days
     */
    public static final String                 GLOBAL_RECENTLY_CHANGED = "lastchanged:7d";

    /**
     * Tickets with an appointment date
     */
    public static final String                 GLOBAL_TERMIN           = "terminvereinbarungdate:>1d";

    /**
     * Tickets with the reminder status
     */
    public static final String                 GLOBAL_REMINDER         = "statusid:\"150\"";

    /**
     * Open tickets not changed within the last month
     */
    public static final String                 GLOBAL_UNTOUCHED        = "opentickets|lastchanged:<1m";

    /**
     * Open tickets with an inquiry date older than 1 month
     */
    public static final String                 GLOBAL_OLD              =
                                                                                "opentickets|inquirydate:<1m";

    private static final String                GLOBAL_CLOSED_BASE      = "statusid:>=\"300\" closeddate:";

    /**
     * Used to display all closed tickets, which were closed in the last 14 days
     */
    public static final String                 GLOBAL_CLOSED_14        = GLOBAL_CLOSED_BASE + "14d";

    /**
     * Used to display all bundled tickets stored in the system
     */
    public static final String                 GLOBAL_BUNDELD          =
                                                                                "opentickets|tickettags:\"0\"";

    /**
     * Used to display all tickets with deadline
     */
    public static final String                 GLOBAL_DEADLINE         =
                                                                                "opentickets|tickettags:\"2\"";

    /**
     * Used to display all Escalated tickets
     */
    public static final String                 GLOBAL_ESCALATED        =
                                                                                "opentickets|tickettags:\"3\"";

    /**
     * Used to display all tickets with a lot of time spend
     */
    public static final String                 GLOBAL_EXPANSIV         =
                                                                                "opentickets|sumtime:>300";

    /**
     * subtype of ticket views to display the tickets as kanban
     */
    public static final String                 VIEW_SUBTYPE_KANBAN     =
                                                                   "kanban";

    private String                             id;
    private String                             parentId;

    private String                             displayName;
    private String                             description;

    private String                             phrase;
    private String                             subViewGroupingKey;
    private boolean                            tokenizeGroupingValues;
    private boolean                            hideSubnodeTickets;

    /**
     * If this field is not empty, then it is a global view and it will show only for this list of user groups
     */
    private List<String>                       userGroups;

    private byte[]                             icondata;
    /**
     * the custom view was created for this locale and needs to use the locale for a stable result
     */
    private String                             locale;
    private GUID                               originalCreator         =
                                                               null;

    private String                             viewSubtype;

    private Map<String, String>                subtypeProperties;

    /**
     * The ticket view for end users only shows tickets which have minimum this ticket number configured
     * <ul>
     * <li><b>type:</b> Integer</li>
     * </ul>
     * {@link HDConfigKeys#ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER}
     */
    public static final ConfigValue<Integer>   ENDUSDER_FROM_TICKET_NUM = new ConfigValue<>(
                                                                                            HDConfigKeys.ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER);

    /**
     * Used by createGlobalView, which sets fields directly and skips the locale round trip of the
     * public constructors.
     */
    private CustomTicketViewDefinition()
    {
    }

    /**
     * Create a new view definition.
     *
     * @param id                                            of the view
     * @param parentId                                      id of the parent phrase
     * @param phrase                                        search phrase that defines which tickets to load
     * @param subViewGroupingKey                            optional grouping field to group tickets by e.g. CreationDate
     * @param tokenizeGroupingValues                        optional tokenization of grouping values
     * @param hideSubnodeTickets                            optional hide tickets that are shown in subnodes
     * @param userGroups                                    as Strings if the view should be global (not in custom database),
     *                                                      set it to null if not
     * @param originalCreator can be null if not
     */
    public CustomTicketViewDefinition( @Nonnull String id,
                                       @Nullable String parentId,
                                       @Nullable String displayName,
                                       @Nullable String description,
                                       String phrase,
                                       String subViewGroupingKey,
                                       boolean tokenizeGroupingValues,
                                       boolean hideSubnodeTickets,
                                       @Nullable List<String> userGroups,
                                       byte[] icondata,
                                       GUID originalCreator )
    {
        this( id, parentId, displayName, description, phrase, subViewGroupingKey, tokenizeGroupingValues, hideSubnodeTickets,
                userGroups, icondata, originalCreator, null, null );
    }

    /**
     * Create a new view definition.
     *
     * @param id                                            of the view
     * @param parentId                                      id of the parent phrase
     * @param phrase                                        search phrase that defines which tickets to load
     * @param subViewGroupingKey                            optional grouping field to group tickets by e.g. CreationDate
     * @param tokenizeGroupingValues                        optional tokenization of grouping values
     * @param hideSubnodeTickets                            optional hide tickets that are shown in subnodes
     * @param userGroups                                    as Strings if the view should be global (not in custom database),
     *                                                      set it to null if not
     * @param originalCreator                               can be null if not
     * @param viewSubtype view subtype, or null
     * @param subtypeProperties optional properties of subtype, or null
     */
    public CustomTicketViewDefinition( @Nonnull String id,
                                       @Nullable String parentId,
                                       @Nullable String displayName,
                                       @Nullable String description,
                                       String phrase,
                                       String subViewGroupingKey,
                                       boolean tokenizeGroupingValues,
                                       boolean hideSubnodeTickets,
                                       @Nullable List<String> userGroups,
                                       byte[] icondata,
                                       GUID originalCreator,
                                       @Nullable String viewSubtype,
                                       @Nullable Map<String, String> subtypeProperties )
    {
        Objects.requireNonNull( id );
        this.id = id;
        this.parentId = parentId;
        this.displayName = displayName;
        this.description = description;
        this.phrase = phrase;
        this.subViewGroupingKey = subViewGroupingKey;
        this.tokenizeGroupingValues = tokenizeGroupingValues;
        this.hideSubnodeTickets = hideSubnodeTickets;
        this.userGroups = userGroups;
        this.icondata = icondata;
        // The view starts out bound to the caller's thread locale as a string, because the phrase
        // was typed in that locale and may contain locale-dependent words or formats.
        this.locale = ClientLocale.getThreadLocale().toString();
        this.originalCreator = originalCreator;
        // An empty subtype string is stored as null, so isKanbanSubtype and getViewSubtype treat
        // empty and absent alike.
        this.viewSubtype = viewSubtype == null || StringFunctions.isEmpty( viewSubtype ) ? null : viewSubtype;
        this.subtypeProperties = subtypeProperties == null || subtypeProperties.isEmpty() ? null : new HashMap<>( subtypeProperties );
        try
        {
            // Round trip: parse in the thread locale, render a generic phrase, then parse that
            // with the generic locale. The view is stored locale-free only when both parses yield
            // equal expressions.
            IndexSearchEngine<Integer> searchEngine =  TicketManager.getReaderForSystem().getSearchEngine();
            AndSearchExpression originalSearch =
                            new TextSearchCommandBuilder( searchEngine, phrase ).build().getSearchExpression();
            StringBuilder phraseBuilder = new StringBuilder();
            // Only the rendering here passes true; the display and search phrase methods render
            // with false, so the stored phrase and the shown phrase can differ in form.
            originalSearch.toPhrase( phraseBuilder, searchEngine, true);
            String genericPhrase = phraseBuilder.toString();
            AndSearchExpression genericSearch = new TextSearchCommandBuilder( searchEngine, genericPhrase ).buildWithGenericLocale().getSearchExpression();
            if(originalSearch.equals( genericSearch ))
            {
                if( locale != null)
                {
                    // From here on the view parses with the generic locale everywhere (display
                    // name, search phrase and search command), so results no longer depend on who
                    // creates or opens it.
                    this.locale = null;
                }
                // The generic form replaces the phrase as typed, and getSearchPhrase later renders
                // this stored form again.
                this.phrase = genericPhrase;
            }
        }
        catch( Throwable t )
        {
            // If any step throws, the phrase and the thread locale stay as given, and the view
            // keeps parsing in that locale.
            LogManager.getApplicationLogger().debug( t );
        }
    }

    /**
     * Create a global view
     *
     * @param generalizePhrase the phrase that explains the view
     * @param group the grouping strategy (optional)
     * @param userGroupIDs the global list of user groups as GUIDs where the view should be shown
     * @return the created view
     */
    public static @Nonnull CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                                        SubViewGroupingDefinition group,
                                                                        @Nonnull List<GUID> userGroupIDs )
    {
        return createGlobalView(generalizePhrase, group, userGroupIDs, null);
    }

    /**
     * Create a global view
     *
     * @param generalizePhrase the phrase that explains the view
     * @param group the grouping strategy (optional)
     * @param userGroupIDs the global list of user groups as GUIDs where the view should be shown
     * @param viewID the id for the view to create
     * @return the created view
     */
    public static @Nonnull CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                                        SubViewGroupingDefinition group,
                                                                        @Nonnull List<GUID> userGroupIDs,
                                                                        String viewID)
    {
        return createGlobalView(generalizePhrase, group, userGroupIDs, viewID, null);
    }

    /**
     * Create a global view
     *
     * @param generalizePhrase the phrase that explains the view
     * @param group the grouping strategy (optional)
     * @param userGroupIDs the global list of user groups as GUIDs where the view should be shown
     * @param viewID the id for the view to create
     * @param name the name of the view (in the default account locale). Get a localized version of the name in the non global tickets view
     * @return the created view
     */
    public static @Nonnull CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                                        SubViewGroupingDefinition group,
                                                                        @Nonnull List<GUID> userGroupIDs,
                                                                        String viewID,
                                                                        String name)
    {
        return createGlobalView(generalizePhrase, group, userGroupIDs, viewID, name, null);
    }

    /**
     * Create a global view
     *
     * @param generalizePhrase the phrase that explains the view
     * @param group the grouping strategy (optional)
     * @param userGroupIDs the global list of user groups as GUIDs where the view should be shown
     * @param viewID the id for the view to create
     * @param name the name of the view (in the default account locale). Get a localized version of the name in the non global tickets view
     * @param description a description in the default locale this view
     * @return the created view
     */
    public static @Nonnull CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                                        SubViewGroupingDefinition group,
                                                                        @Nonnull List<GUID> userGroupIDs,
                                                                        String viewID,
                                                                        String name,
                                                                        String description )
    {
        CustomTicketViewDefinition view = new CustomTicketViewDefinition();
        // Only the first '|' splits the parent from the phrase. A '|' at position 0 is not a
        // separator, so that phrase is kept whole and no parent is set.
        int idx = generalizePhrase.indexOf( (int)'|' );
        if(idx > 0)
        {
            // Example: "opentickets|lastchanged:<1m" gives parent "opentickets" and phrase
            // "lastchanged:<1m", which getGlobalViewDefinition joins back for the GLOBAL_*
            // switches.
            view.parentId = generalizePhrase.substring( 0, idx );
            generalizePhrase = generalizePhrase.substring(idx+1);
        }
        view.phrase = generalizePhrase;
        if(group != null)
        {
            view.subViewGroupingKey = group.getKey();
        }
        // Without a viewID the id comes from the phrase, so two global views with the same parent
        // and phrase get the same id.
        view.id = viewID != null ? viewID : view.createIdFromPhrase();
        // Global views are always locale-free, so they skip the round trip the public constructors
        // run.
        view.locale = null;
        // A non-null list marks the view as global, even when empty, and so puts it in
        // "globalviews". The list is a new unmodifiable list of GUID strings.
        view.userGroups = Collections.unmodifiableList(userGroupIDs.stream().map( GUID::toString).collect( Collectors.toList() ));
        view.displayName = name;
        view.description = description;
        return view;
    }

    private @Nonnull String createIdFromPhrase()
    {
        String id = phrase;
        if(parentId != null)
        {
            id = parentId + "_" +phrase;
        }
        // Example: parent "opentickets" and phrase "lastchanged:<1m" give
        // "opentickets_lastchanged.lt1m". GLOBAL_CLOSED_14 gives "statusid.ge300.closeddate.14d".
        id = id.replace( "'", "" )
                .replace( "\"", "" )
                .replace( " ", "." )
                .replace( ":", "." );

        // "<=" and ">=" must be replaced before "<" and ">". Otherwise "<=" would turn into "lt="
        // instead of "le".
        id = id.replace( "<=", "le" );
        id = id.replace( "<", "lt" );
        id = id.replace( ">=", "ge" );
        id = id.replace( ">", "gt" );

        // With an empty phrase and a grouping key, the id is the grouping key itself and the id
        // built above is discarded.
        if(StringFunctions.isEmpty( phrase ) && subViewGroupingKey != null)
        {
            return subViewGroupingKey;
        }
        return id;

    }

    /**
     * Unique Id of the view.
     *
     * @return id
     */
    @Override
    public @Nonnull String getID()
    {
        return id;
    }

    public @Nullable String getParentID()
    {
        return parentId;
    }

    /**
     * Rebuilds the "parent|phrase" form so views split by createGlobalView match the GLOBAL_*
     * constants again.
     */
    private @Nonnull String getGlobalViewDefinition() {
        return parentId == null ? phrase : parentId + "|" + phrase;
    }

    /**
     * Get the display name of the view.
     *
     * @return name representing view
     */
    @Override
    public @Nonnull String getDisplayName()
    {
        if( StringFunctions.isEmpty( displayName ) )
        {
            if( !StringFunctions.isEmpty( phrase ) )
            {
                String globalViewDefinition = getGlobalViewDefinition();
                switch( globalViewDefinition )
                {
                    case GLOBAL_RECENTLY_CHANGED :
                    case GLOBAL_TERMIN :
                    case GLOBAL_REMINDER :
                    case GLOBAL_UNTOUCHED :
                    case GLOBAL_OLD :
                    case GLOBAL_BUNDELD :
                    case GLOBAL_DEADLINE :
                    case GLOBAL_ESCALATED :
                    case GLOBAL_EXPANSIV :
                        // The message key comes from the phrase, not from id, so a custom viewID
                        // does not change it. Changing the replacements in createIdFromPhrase
                        // changes these keys, for example "view.opentickets_lastchanged.lt1m".
                        return Tickets.MSG.getMsg( "view." + createIdFromPhrase() );
                    default :
                        {
                            // Any closed-since phrase, not only 14 days, gets a localized name.
                            // Example: "statusid:>=\"300\" closeddate:30d" gives 30.
                            if( globalViewDefinition.startsWith( GLOBAL_CLOSED_BASE )
                                && globalViewDefinition.endsWith( "d" ) )
                            {
                                try
                                {
                                    int days =
                                                    Integer.parseInt( globalViewDefinition.substring( GLOBAL_CLOSED_BASE.length(),
                                                                                                             globalViewDefinition.length()
                                                                                                                             - 1 ) );
                                    // A non-numeric day count, as in "closeddate:xd", falls
                                    // through to the generic or raw phrase below.
                                    return Tickets.MSG.getMsg( "view.closedtickets", days );
                                }
                                catch( NumberFormatException e )
                                {
                                    // ignore
                                }
                            }
                            // a phrase stored without locale is shown in the generic form
                            if( locale == null )
                            {
                                try
                                {
                                    IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
                                    AndSearchExpression searchExpression =
                                                    new TextSearchCommandBuilder( searchEngine, phrase ).buildWithGenericLocale().getSearchExpression();
                                    StringBuilder phraseBuilder = new StringBuilder();
                                    searchExpression.toPhrase( phraseBuilder, searchEngine, false );
                                    return phraseBuilder.toString();
                                }
                                catch( Throwable t )
                                {
                                    // If rendering fails, the raw stored phrase is shown.
                                    LogManager.getApplicationLogger().debug( t );
                                }
                            }
                            return phrase;
                        }
                }
            }
            // Reached only when the phrase is empty. Only IllegalStateException from the lookup is
            // caught, and then the id is used as the name.
            if( subViewGroupingKey != null )
            {
                try
                {
                    SubViewGroupingDefinition subViewGrouping = DynamicExtensionManager.getInstance()
                                        .getSingleInstanceByName( SubViewGroupingDefinition.class, subViewGroupingKey,
                                                                  false );
                    return subViewGrouping.getDisplayName();
                }
                catch( IllegalStateException e )
                {
                    // could not find grouping definition
                }
            }
            // The last fallback is the id, so a view with neither name, phrase nor resolvable
            // grouping is shown by its id.
            return id;
        }
        return displayName;
    }

    public @Nullable String getRawDisplayName()
    {
        return displayName;
    }

    /**
     * Get a description text for the view
     * @return the text or null
     */
    @Override
    public @Nullable String getDescription()
    {
        if( StringFunctions.isEmpty( description ) )
        {
            if( !StringFunctions.isEmpty( phrase ) )
            {
                String globalViewDefinition = getGlobalViewDefinition();
                switch( globalViewDefinition )
                {
                    case GLOBAL_RECENTLY_CHANGED :
                    case GLOBAL_TERMIN :
                    case GLOBAL_REMINDER :
                    case GLOBAL_UNTOUCHED :
                    case GLOBAL_OLD :
                    case GLOBAL_BUNDELD :
                    case GLOBAL_DEADLINE :
                    case GLOBAL_ESCALATED :
                    case GLOBAL_EXPANSIV :
                        // Uses the same phrase-derived key scheme as getDisplayName, with the
                        // "view.description." prefix.
                        return Tickets.MSG.getMsg( "view.description." + createIdFromPhrase() );
                    default :
                        {
                            // Unlike getDisplayName, a phrase that matches nothing here falls
                            // through to the grouping lookup below instead of returning.
                            if( globalViewDefinition.startsWith( GLOBAL_CLOSED_BASE )
                                && globalViewDefinition.endsWith( "d" ) )
                            {
                                try
                                {
                                    int days =
                                        Integer.parseInt( globalViewDefinition.substring( GLOBAL_CLOSED_BASE.length(),
                                            globalViewDefinition.length() - 1 ) );
                                    return Tickets.MSG.getMsg( "view.description.closedtickets", days );
                                }
                                catch( NumberFormatException e )
                                {
                                    // ignore
                                }
                            }
                        }
                }
            }
            if( subViewGroupingKey != null )
            {
                try
                {
                    SubViewGroupingDefinition subViewGrouping = DynamicExtensionManager.getInstance()
                            .getSingleInstanceByName( SubViewGroupingDefinition.class, subViewGroupingKey,
                                    false );
                    // An empty grouping description is skipped, and the method falls back to the
                    // field.
                    String subViewDescription = subViewGrouping.getDescription();
                    if (!StringFunctions.isEmpty( subViewDescription ))
                    {
                        return subViewDescription;
                    }
                }
                catch( IllegalStateException e )
                {
                    // could not find grouping definition
                }
            }
            // At this point description is null or empty, so callers can get either of the two.
            return description;
        }
        return description;
    }

    public @Nullable String getRawDescription()
    {
        return description;
    }

    /**
     * Get the optional category name. The category is used to display this view in a folder.
     *
     * @return the category name or null
     */
    @Override
    public String getCategoryKey()
    {
        // A grouping key always wins over userGroups, so a global grouping view is not listed
        // either.
        if( subViewGroupingKey != null )
        {
            // views that are for subgoupings shall not be displayed in the menu
            return null;
        }
        // Custom views must be in "My Views" and public views must always get displayed in a special folder
        return userGroups == null ? "myviews" : "globalviews";
    }

    /**
     * Get the key of the sub view grouping.
     *
     * @return the grouping key or null
     */
    @Override
    public String getSubViewGroupingKey()
    {
        return subViewGroupingKey;
    }

    public boolean isTokenizeGroupingValues()
    {
        return tokenizeGroupingValues;
    }

    public boolean isHideSubnodeTickets()
    {
        return hideSubnodeTickets;
    }
    /**
     * Get the search phrase.
     *
     * @return search phrase
     */
    public String getSearchPhrase() {
        // Same rendering as in getDisplayName: locale-free views return the generic rendering, and
        // on failure the stored phrase.
        if(locale == null)
        {
            try
            {
                IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
                AndSearchExpression searchExpression =
                        new TextSearchCommandBuilder( searchEngine, phrase ).buildWithGenericLocale().getSearchExpression();
                StringBuilder phraseBuilder = new StringBuilder();
                searchExpression.toPhrase( phraseBuilder, searchEngine, false );
                return phraseBuilder.toString();
            }
            catch( Throwable t )
            {
                LogManager.getApplicationLogger().debug( t );
            }
        }
        return phrase;
    }

    /**
     * Get the or create a search command for this view.
     *
     * @return the search command of this view
     */
    public @Nonnull SearchCommand createSearchCommand()
    {
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
        // The engine's tags and matchers are copied before removeIf, so the filtering here does
        // not change the engine's own collections.
        Set<SearchTag> tags = new HashSet<>( searchEngine.getTags() );
        List<TokenMatcher<?>> tokenMatcher = searchEngine.getTokenMatcher();
        //quick search with tokenMatcher is allowed only for supporters (end users cannot distinct, what they want
        if( !HDUsersAndGroups.isSupporter() )
        {
            // Non-supporters build with null matchers, so the removal step below is skipped for
            // them.
            tokenMatcher = null;
        }
        // do not allow invisible search tags with the small search field
        if( tokenMatcher != null )
        {
            tokenMatcher = new ArrayList<>( tokenMatcher );
            tokenMatcher.removeIf( m -> !m.isTextSearchEnabled() );
        }
        // Tags not enabled for text search are removed for every user, supporter or not.
        tags.removeIf( tag -> !tag.isTextSearchEnabled() );
        TextSearchCommandBuilder builder = new TextSearchCommandBuilder( tags, tokenMatcher, phrase );
        // The stored locale is the string form written in the constructor, so it goes back through
        // LocaleUtils.valueOf. A locale-free view always parses generically.
        SearchCommand command = locale == null ? builder.buildWithGenericLocale()
                                               : builder.build( LocaleUtils.valueOf( locale ) );
        // Added after building, so every view, whatever its phrase, only matches tickets whose
        // bundleslave tag equals SearchTagBundleSlave.FALSE.
        command.getSearchExpression().add( new SearchCondition( "bundleslave", SearchCondition.SearchTermOperator.Equals, SearchTagBundleSlave.FALSE ) );
        if( isKanbanSubtype() )
        {
            // The kanban provider receives the command after the bundleslave condition, so it sees
            // the full expression.
            patchSearchCommandOfKanbanView( command );
        }
        return command;
    }

    /**
     * Checks if the assigned command may be slow.
     *
     * @return true, if the command may be slow, false otherwise
     */
    public boolean mayBeSlow()
    {
        try
        {
            // This builds a full search command just to check it. A RuntimeException while
            // building or checking is logged and reported as not slow.
            return SlowTicketSearchDetector.mayBeSlow( createSearchCommand() );
        }
        catch( RuntimeException ex )
        {
            LogManager.getApplicationLogger().debug( ex );
        }
        return false;
    }

    /**
     * Lets the provider of the configured kanban type adjust the search command of this view.
     * Without a configured kanban type the field based type is used.
     *
     * @param command The search command to modify.
     */
    private void patchSearchCommandOfKanbanView( SearchCommand command )
    {
        // getSubtypeProperties never returns null, so a missing or blank "kanbanType" safely
        // defaults to "fieldBased".
        String kanbanType = getSubtypeProperties().get( "kanbanType" );
        if( kanbanType == null || kanbanType.isBlank() )
        {
            kanbanType = "fieldBased";
        }

        KanbanTypeProvider provider = KanbanService.getInstance().getProvider( kanbanType );
        if( provider == null )
        {
            // With no provider for the type, the command is used unpatched and nothing is logged.
            return;
        }
        provider.patchSearchCommandOfKanbanView( this, command );
    }

    /**
     * Get the List of Strings representing the Groups to which users need to belong, to have access to this view. If not
     * set, the current customer is used which is equivalent to adding a new {@link SearchCondition} for the customer Tag
     * with the Status "Equals" to the current customer.
     *
     * @return the List of Strings (GUIDs) representing the access-groups of the view. If null, the current Customer's
     *         search has to be added to this View.
     */
    public List<String> getUserGroups()
    {
        return userGroups;
    }

    /**
     * Get the URL of the icon that should be displayed as icon in the menu.
     *
     * @param iconKey the key of the icon, used if no icon data is set
     * @param size the requested size of the icon
     * @return the URL to the image
     */
    @Override
    public URL getIconURL( String iconKey, int size )
    {
        if(icondata == null) {
            if( !StringFunctions.isEmpty( phrase ) )
            {
                String globalViewDefinition = getGlobalViewDefinition();
                switch( globalViewDefinition )
                {
                    case GLOBAL_REMINDER :
                        // Only the reminder and 14-day closed views have built-in icons. Other
                        // closed-day counts use the default icon.
                        return CustomTicketViewDefinition.class.getResource( "/com/inet/helpdesk/images/ticketview/remindertickets.png" );
                    case GLOBAL_CLOSED_14 :
                        return CustomTicketViewDefinition.class.getResource( "/com/inet/helpdesk/images/Status-erledigt.gif" );
                }
            }
            return TicketViewDefinition.super.getIconURL( iconKey, size );
        }
        // The icon bytes are always labelled as PNG in the data URL, whatever format they hold. If
        // the URL cannot be built, null is returned after logging.
        String url = "data:image/png;base64,"+Base64.encodeBytes( icondata );
        try
        {
            return new URL( url );
        }
        catch( MalformedURLException e )
        {
            HDLogger.error( e );
        }
        return null;
    }

    public void resetViewIcon() {
        icondata = null;
    }

    public byte[] getIconData() {
        return icondata;
    }

    /**
     * Appends the "enduser from ticket number" condition to the specified AND search expression for a non-supporter end-user,
     * based on the configured minimum ticket number.
     *
     * <p>This method adds a condition to the provided {@link AndSearchExpression} so that end-users
     * only see tickets with ticket numbers greater than or equal to the minimum configured value.
     * This condition is only applied if the configured minimum ticket number is greater than 1,
     * and the user is identified by the provided GUID.</p>
     *
     * <p>The configuration value used for this filter is retrieved from {@code ENDUSDER_FROM_TICKET_NUM}.</p>
     *
     * @param userAccountId the GUID of the user account being evaluated; used to check if the user is a supporter
     * @param and the {@link AndSearchExpression} to modify; the ticket number condition may be added to this object
     *
     * @see HDUsersAndGroups#isSupporter(UserAccount)
     * @see SearchCondition
     */
    public static void addCondition_forEndUserFromTicketNumber( @Nonnull GUID userAccountId, @Nonnull AndSearchExpression and )
    {
        Integer minValue = ENDUSDER_FROM_TICKET_NUM.get();
        // A missing value, or one of 1 or less, adds no condition for anyone.
        if( minValue != null && minValue > 1 )
        {
            UserAccount userAccount = UserManager.getInstance().getUserAccount( userAccountId );
            if( !HDUsersAndGroups.isSupporter(userAccount) )
            {
                // Only non-supporters get the lower bound, so supporters keep seeing all ticket
                // numbers.
                and.add( new SearchCondition( "ticketid", SearchCondition.SearchTermOperator.GE, minValue ) );
            }
        }
    }

    /**
     * Get {@link GUID} of the original creator of this view
     *
     * @return the {@link GUID} of the original creator of this view
     */
    public GUID getOriginalCreator()
    {
        return originalCreator;
    }

    /**
     * Gets a small id to indicate a subtype of this view.
     *
     * @return the subtype of this view, or null for non special views
     */
    public @Nullable String getViewSubtype()
    {
        return viewSubtype;
    }

    /**
     * Checks if the subtype of this view is {@link #VIEW_SUBTYPE_KANBAN}.
     *
     * @return true, if the subtype of this view is {@link #VIEW_SUBTYPE_KANBAN}, false otherwise
     */
    public boolean isKanbanSubtype()
    {
        return VIEW_SUBTYPE_KANBAN.equals( viewSubtype );
    }

    /**
     * Get a property for the subtype.
     *
     * @return an unmodifible map of properties, nether null
     */
    public @Nonnull Map<String, String> getSubtypeProperties()
    {
        // An absent map is returned as an empty map, so callers never need a null check.
        if( subtypeProperties == null )
            return Collections.emptyMap();
        return Collections.unmodifiableMap( subtypeProperties );
    }

    /**
     * Set the subtype properties.
     *
     * @param subtypeProperties unmodifible map of values or null
     */
    public void setSubtypeProperties( @Nullable Map<String, String> subtypeProperties )
    {
        // Same rule as the constructor: the map is copied, and an empty map is stored as null, so
        // "no properties" has one state.
        this.subtypeProperties = subtypeProperties == null || subtypeProperties.isEmpty() ? null : new HashMap<>( subtypeProperties );
    }

    /**
     * Set a single subtype property.
     *
     * @param key the key of the property
     * @param value the new property value, or null to remove the key of the property
     */
    public void setSubtypeProperty( @Nonnull String key, @Nullable String value )
    {
        Objects.requireNonNull( key );
        if( value == null )
        {
            if( subtypeProperties != null )
            {
                subtypeProperties.remove( key );
                // Dropping back to null keeps empty and absent the same state, as in
                // setSubtypeProperties.
                if( subtypeProperties.isEmpty() )
                    subtypeProperties = null;
            }
            return;
        }
        // The map is created on the first non-null value. It is the class's own HashMap, so put
        // never hits an unmodifiable map.
        if( subtypeProperties == null )
            subtypeProperties = new HashMap<>();
        subtypeProperties.put( key, value );
    }

}
