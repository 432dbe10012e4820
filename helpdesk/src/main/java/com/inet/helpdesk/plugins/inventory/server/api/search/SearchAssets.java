/*
 * Builds search-box suggestions for assets, limited by the caller's permissions and the chosen
 * archive filter. loadSuggestions reads the current user and whether they hold the all-inventory
 * permission, then passes a filter to the asset search engine's suggestion lookup. That filter's
 * predicate decides which asset ids may appear. When no restriction applies, the superclass
 * condition is returned unchanged. Otherwise one search for the allowed ids runs on the first
 * test, and each later candidate is checked against that result.
 */
package com.inet.helpdesk.plugins.inventory.server.api.search;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.ClientTreeSettings.TreeFilter;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * This class makes the search engine accessible for searching assets
 * 
 */
public class SearchAssets
{

    /**
     * Load suggestions for searching assets
     * 
     * @param term the search term
     * @param treeFilter if only active or archived or all assets should be found
     * @return A list of {@link SuggestedValue}
     */
    public static List<SuggestedValue> loadSuggestions( String term, final TreeFilter treeFilter )
    {

        // Both values are read once here and captured by the anonymous classes below, so every
        // test in this call uses the same user and permission.
        GUID userAccountId = UserManager.getInstance().getCurrentUserAccountID();
        boolean canAccessAll = SystemPermissionChecker.checkAccess( InventoryServerPlugin.INVENTORY_ALL );

        IndexSearchEngine<GUID> searchEngine = AssetManager.getInstance().getSearchEngine();

        SuggestedValuesFilter<GUID> filter = new SuggestedValuesFilter<>()
        {
            @Override
            public @Nonnull Predicate<GUID> getCondition()
            {
                // Only full access combined with the all filter skips the restriction; a user with
                // full access and the active filter still gets the archived condition.
                if( canAccessAll && treeFilter == TreeFilter.all )
                {
                    return super.getCondition();
                }
                else
                {
                    return new Predicate<>()
                    {
                        // lazily computed on the first test
                        private Set<GUID> allowedAssets;

                        @Override
                        public boolean test( GUID t )
                        {
                            // The allowed set is searched for once per predicate, so every test
                            // after the first is just a set lookup.
                            if( allowedAssets == null )
                            {
                                // The command starts with no expressions and gains one condition
                                // for each restriction that applies.
                                SearchCommand command = new SearchCommand( new SearchExpression[0] );
                                if( !canAccessAll )
                                {
                                    // Without the all-inventory permission, only assets whose
                                    // owner field equals the current user's account id are
                                    // allowed.
                                    command.getSearchExpression()
                                           .add( new SearchCondition( AssetFields.FIELD_OWNER.getKey(),
                                                                      SearchTermOperator.Equals,
                                                                      userAccountId ) );
                                }

                                // active requires the archived tag to equal FALSE (0) and archived
                                // requires TRUE (1); all adds nothing, so a user without full
                                // access who picks all is limited by owner alone.
                                switch( treeFilter )
                                {
                                    case active:
                                        command.getSearchExpression()
                                               .add( new SearchCondition( SearchTagArchived.KEY,
                                                                          SearchTermOperator.Equals,
                                                                          SearchTagArchived.FALSE ) );
                                        break;
                                    case archived:
                                        command.getSearchExpression()
                                               .add( new SearchCondition( SearchTagArchived.KEY,
                                                                          SearchTermOperator.Equals,
                                                                          SearchTagArchived.TRUE ) );
                                        break;
                                    default:
                                        break;
                                }
                                allowedAssets = searchEngine.simpleSearch( command );
                            }
                            // Any id missing from the search result is left out of the
                            // suggestions.
                            return allowedAssets.contains( t );
                        }
                    };

                }
            }

            @Override
            public Collection<SearchTag> getSearchTags()
            {
                // Delegates unchanged to the superclass.
                return super.getSearchTags();
            }
        };

        // The engine applies the filter's condition to the suggestions it finds for the term.
        return searchEngine.getSuggestedValues( term, filter );
    }
}
