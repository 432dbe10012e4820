/*
 * Serves knowledge base articles stored in SQL tables, keeps a per-article memory cache, and acts
 * as the data source for a full-text search index over those articles. The first veto check starts
 * initialize on a background thread. initialize probes the table, builds the engine and its tags,
 * then hands this object to the engine, which can read article ids through iterator() and article
 * maps through getCacheEntry(). Reads go cache-first through getArticle. Article writes change the
 * rows, drop the cached copy and then notify index listeners with the old article. Searches
 * combine permission, language and category expressions from KnowledgeBaseSearchExpressions, then
 * filter and order the hits against per-category article counts read from the database.
 */
package com.inet.helpdesk.plugins.knowledgebase.server;

import static com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin.LOGGER;
import static com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin.MSG;
import static com.inet.lib.util.StringFunctions.isEmpty;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigValue;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.editor.HtmlConverter;
import com.inet.editor.HtmlConverter.ConvertResult;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.Article.ArticleKeys;
import com.inet.helpdesk.plugins.knowledgebase.api.ArticleSearchResult;
import com.inet.helpdesk.plugins.knowledgebase.api.Category;
import com.inet.helpdesk.plugins.knowledgebase.api.Feedback;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.i18n.DisplayableMapCache;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.FuzzySearch;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.IndexerStatus;
import com.inet.search.tokenizers.HtmlSearchTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Keyed by the integer article id. As AbstractSearchDataCache it supplies ids and entry maps to
 * the index engine; as VetoPower it reports index initialization through kbIndexVeto.
 */
public class KnowledgeBaseConnectorImpl extends AbstractSearchDataCache<Integer> implements KnowledgeBaseConnector, VetoPower {

    /**
     * This value is used as part of the reindex key for the index. To trigger a reindex this value has to be altered
     *
     */
    private static final String KNOWLEDGE_BASE_INDEX_VERSION = "Index:2.3";

    /**
     * Serves two purposes: initialize uses it as a probe that the table can be queried, and
     * iterator() uses the count as the total for index progress reporting.
     */
    private static final String SQL_GET_COUNT_OF_ALL_ARTICLE_IDS = "SELECT COUNT(articleId) FROM tblKnowledgeBase";

    /**
     * SQL to get all article ids
     */
    private static final String SQL_GET_ALL_ARTICLE_IDS = "SELECT articleId FROM tblKnowledgeBase";

    /**
     * SQL to get all categories
     */
    final static String        SQL_GET_ALL_ARTICLE_CATEGORYIDS = "SELECT articleId, categoryId FROM tblKnowledgeBase";

    /**
     * SQL to get all articles and categoryId from categories which are marked as deleted
     * Additional to the case that the category is marked as deleted the category may also be removed from the table.
     */
    final static String        SQL_GET_ALL_ARTICLES_WITH_DELETED_CATEGORIES = "SELECT articleId, categoryId FROM tblKnowledgeBase LEFT OUTER JOIN tblBetreffs ON categoryId = BetID WHERE BetID IS NULL OR geloescht<>0";

    /**
     * SQL to get all defined locations
     */
    private static final String SQL_GET_ALL_LOCATIONS    = "SELECT locationId FROM tblKnowledgeBase GROUP BY locationId";

    /**
     * SQL to get all languages
     */
    final static String        SQL_GET_ALL_ARTICLE_LANGUAGES   = "SELECT articleId, languageId, Sprache FROM tblKnowledgeBase LEFT OUTER JOIN tblSprachen ON tblKnowledgeBase.languageId = tblSprachen.SprID";

    /**
     * SQL to get article
     */
    final static String        SQL_GET_ARTICLE                 = "SELECT * FROM tblKnowledgeBase LEFT OUTER JOIN tblKnowledgeBaseProblem ON tblKnowledgeBase.articleId = tblKnowledgeBaseProblem.articleId WHERE tblKnowledgeBase.articleId=?";

    /**
     * Selects the main table alone so updateOrInsertArticle can open it as an updatable result
     * set. For a new article it runs with id -1, and only its insert row is used.
     */
    final static String        SQL_GET_ARTICLE_FOR_INSERT   = "SELECT * FROM tblKnowledgeBase WHERE articleId=?";
    /**
     * Counterpart for the separate problem table, opened updatable so the problem row can be
     * inserted, updated or deleted in place.
     */
    private final static String SQL_GET_ARTICLEPROBLEM_FOR_INSERT = "SELECT * FROM tblKnowledgeBaseProblem WHERE articleId=?";

    /**
     * Feeds getFavoriteArticleIds, which turns each returned row into one favorite id for the
     * user.
     */
    final static String        SQL_GET_FAVORITE_ARTICLES_FOR_USERID = "SELECT articleId FROM tblKnowledgeBaseFavorites WHERE userId=?";
    /**
     * Opened as an updatable result set in saveFavState, so the favorite row for one user and
     * article can be inserted or deleted through the cursor.
     */
    final static String        SQL_GET_FAVORITE_ARTICLES_FOR_USERID_AND_ARTICLEID = "SELECT * FROM tblKnowledgeBaseFavorites WHERE userId=? AND articleId=?";

    /** used for like/unlike **/
    private final static String SQL_GET_FEEDBACK_FOR_USERID     = "SELECT * FROM tblKnowledgeBaseFeedback WHERE userId=? AND articleId=?";

    /** used for like/unlike **/
    private final static String SQL_GET_FEEDBACK_FOR_ARTICLEID = "SELECT COUNT(userId) AS votes, rating FROM tblKnowledgeBaseFeedback WHERE articleId=? GROUP BY rating";

    /**
     * deleteArticle runs these four statements in one transaction, in reverse order of
     * declaration: feedback, favorites, problem, and finally the main article row.
     */
    final static String        SQL_DELETE_ARTICLE              = "DELETE FROM tblKnowledgeBase WHERE articleId=?";
    final static String        SQL_DELETE_ARTICLEPROBLEM       = "DELETE FROM tblKnowledgeBaseProblem WHERE articleId=?";
    final static String        SQL_DELETE_ARTICLEFAVORITES     = "DELETE FROM tblKnowledgeBaseFavorites WHERE articleId=?";
    final static String        SQL_DELETE_ARTICLEFEEDBACK      = "DELETE FROM tblKnowledgeBaseFeedback WHERE articleId=?";

    /**
     * Read in createSearchEngine to look up the "HDS" database entry whose URL and user form part
     * of the reindex key.
     */
    private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

    /**
     * Holds one unmodifiable map per article id, filled by getArticle and cleared per id by every
     * write path that notifies listeners.
     */
    private final MemoryStoreMap<Integer, Map> knowledgeBaseCache = new MemoryStoreMap<>( 900, true );
    /**
     * Null until initialize passes the table probe, so the indexer methods guard against null
     * before delegating.
     */
    private IndexSearchEngine<Integer> searchEngine;
    /**
     * Inner-class instance that delegates reindexing and status queries to searchEngine.
     */
    private KnowledgeBaseIndexer indexer = new KnowledgeBaseIndexerImpl();
    /**
     * Filled lazily under the object lock in getConnection. deleteArticle passes this field
     * directly; its preceding getArticle call ensures the field is set, because an article can
     * only be cached after a getConnection call.
     */
    private ConnectionFactory connectionFactory;
    /**
     * Tracks the start, progress, completion or failure of index setup, and supplies the semaphore
     * returned by checkForVeto.
     */
    private final SearchIndexVeto kbIndexVeto = new SearchIndexVeto( "Knowledge Base Index" );
    /**
     * Lets only the first checkForVeto call spawn the initializer thread.
     */
    private final AtomicBoolean startedInitialization = new AtomicBoolean( false );
    /**
     * Guarded by synchronized(this) in initialize. It is set only after the table probe succeeds,
     * so a failed probe lets a later initialize call try again.
     */
    private boolean alreadyInitialized;

    /**
     * Chooses which listener callback notifyListeners invokes.
     */
    private static enum NotifyType {
        modified,
        added,
        removed
    };

    /**
     * Creates a search engine that manages a search index on the stored Knowledge Base articles.
     *
     * @return the search engine for the Knowledge Base
     */
    private IndexSearchEngine<Integer> createSearchEngine() {
        // The index is keyed to the connected database: a different URL, user or
        // KNOWLEDGE_BASE_INDEX_VERSION yields a different key. Without an "HDS" entry the key
        // stays null.
        DatabaseConfigInfo hds = DB_LIST.get().get( "HDS" );
        String reindexKey = null;
        if( hds != null ) {
            // Parts are joined with ";" in the order URL, user, version.
            reindexKey = hds.getUrl() + ";" + hds.getUser() + ";" + KNOWLEDGE_BASE_INDEX_VERSION;
        }
        return new IndexSearchEngine<>( "knowledgebase", reindexKey, true, Integer.class );
    }

    /**
     * Sets up the search engine with its tags and fills the index with the stored articles.
     *
     * @throws IOException
     *         if the index cannot be initialized
     */
    public void initialize() throws IOException {
        // Only the check and the flag are under the lock. Engine setup runs outside it, so a
        // second caller returns early once the flag is set, even while the first caller is still
        // building the index.
        synchronized( this ) {
            if( alreadyInitialized ) {
                return;
            }
            boolean tableExists = false;
            // COUNT returns a row whenever the query executes, so tableExists turns true exactly
            // when the query succeeds. An SQLException, such as the one raised for a missing
            // table, is logged and leaves it false.
            try ( Connection con = getConnection(); Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery( SQL_GET_COUNT_OF_ALL_ARTICLE_IDS ) ) {
                if( rs.next() ) {
                    tableExists = true;
                }
            } catch( SQLException sqle ) {
                LOGGER.error( sqle );
            }

            // the tables must exist before cache and index can be set up
            if( !tableExists ) {
                LOGGER.error( "Could not initialize cache and index. Knowledge base tables may be missing." );
                return;
            }
            // Set before the engine is built, so if tag setup or indexing throws below, later
            // initialize calls return at once instead of retrying.
            alreadyInitialized = true;
        }

        searchEngine = createSearchEngine();
        SearchTokenizer textTok = TextSearchTokenizer.DEFAULT;
        SearchTokenizer htmlTok = new HtmlSearchTokenizer();
        try {
            // Tag names are the ArticleKeys names, the same strings the search conditions
            // elsewhere in this class refer to. The article id is both a searchable tag and the
            // engine's primary tag.
            SearchTag artikleId = new SearchTag( ArticleKeys.ARTICLE_ID.name(), textTok, 10 );
            searchEngine.addTag( artikleId );
            searchEngine.setPrimaryTag( artikleId );
            // Problem and solution use the HTML tokenizer; updateOrInsertArticle also treats these
            // two fields as HTML when it derives a title from them.
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_PROBLEM.name(), htmlTok, 50, () -> MSG.getMsg( "Field.ARTICLE_PROBLEM" ) ) );
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_SOLUTION.name(), htmlTok, 50, () -> MSG.getMsg( "Field.ARTICLE_SOLUTION" ) ) );
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_TITLE.name(), textTok, 100, () -> MSG.getMsg( "Field.ARTICLE_TITLE" ) ) );
            // The attachment tag exists only while the "attachments" plugin is loaded, so the set
            // of tags depends on plugin state at initialization time.
            if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) ) {
                searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_ATTACHMENT.name(), textTok, 100, () -> MSG.getMsg( "Field.ARTICLE_ATTACHMENT" ) ) );
            }
            // The tokenizer emits the whole value as one token, or nothing for null. A stored
            // state therefore matches Equals conditions built from PublishState names such as
            // PublishState.ALL.name(). getMapData supplies the display map for the enum values.
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_PUBLISHSTATE.name(), SearchDataType.StringMap, false, new SearchTokenizer() {
                @Override
                public @Nonnull Set<String> tokens( @Nullable Object value, int type ) {
                    if( value == null ) {
                        return Collections.emptySet();
                    }
                    return Collections.singleton( value.toString() );
                }
            }, 10, () -> MSG.getMsg( "Field.ARTICLE_PUBLISHSTATE" ), true ) {
                @Override
                public @Nonnull Map<? extends Comparable<?>, String> getMapData() {
                    return DisplayableMapCache.getMap( PublishState.values(), PublishState.class, 0 );
                }
            } );
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_CATEGORYID.name(), textTok, 20 ) );
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_LOCATIONID.name(), textTok, 10 ) );
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_LANGUAGEID.name(), textTok, 10 ) );
            // Indexes the last editor by user account ID rather than the raw integer. Tokens are
            // produced only when both low bits of type are set: 3 or 7 qualify, while 1 or 2 do
            // not.
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_LASTEDITORID.name(), new SearchTokenizer() {

                @Override
                public @Nonnull Set<String> tokens( @Nullable Object value, int type ) {
                    if( ( type & 3 ) == 3 && value != null ) {
                        // The value is expected to be an Integer. A negative id or an id with no
                        // matching account yields no tokens.
                        int userId = ((Integer)value).intValue();
                        if( userId >= 0 ) {
                            UserAccount user = HDUsersAndGroups.getUserAccount( userId, UserManager.getInstance() );
                            if( user != null ) {
                                return textTok.tokens( user.getID().toString(), type );
                            }
                        }
                    }
                    return Collections.EMPTY_SET;
                }
            }, 20 ) );
            // Search conditions in this class match pinned articles with the value "t".
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_PINNED.name(), textTok, 10 ) );
            // getFrontArticles walks this tag with createIdsIterator to pick the newest articles.
            searchEngine.addTag( new SearchTag( ArticleKeys.ARTICLE_LASTMODIFIED.name(), textTok, 1 ) );

            // The veto is marked as starting before this cache is handed to the engine and as
            // finished after setData returns. Any throwable marks it failed and is rethrown;
            // because the try block can only throw IOException or unchecked types, the rethrow
            // fits the throws clause.
            kbIndexVeto.setStatusToStartingInitOfIndex( searchEngine );
            searchEngine.setData( this );

            kbIndexVeto.setStatusToFinishedInitOfIndex();
        } catch( Throwable ex ) {
            kbIndexVeto.setStatusToFailedInitOfIndex();
            throw ex;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.plugin.veto.Veto#checkForVeto()
     */
    public VetoSemaphore checkForVeto() {
        // getAndSet flips the flag atomically, so concurrent checks start exactly one initializer
        // thread. An IOException is logged on that thread and not retried from here.
        if( !startedInitialization.getAndSet( true ) ) {
            new Thread( () -> {
                try {
                    initialize();
                } catch( IOException ex ) {
                    LOGGER.error( ex );
                }
            }, "Knowledge Base Initializer" ).start();
        }
        // Returned on every call, including the first, while initialization may still be running
        // in the background.
        return kbIndexVeto.getVetoSemaphore();
    }

    /* (non-Javadoc)
     * @see com.inet.search.AbstractSearchDataCache#getCacheEntry(java.lang.Object)
     */
    @Override
    public Map<String, Object> getCacheEntry( @Nonnull Integer cacheId ) {
        // Returns the same copy getArticle gives, or null when the article row is missing or
        // reading fails; the failure is only logged.
        try {
            return getArticle( cacheId.intValue() );
        } catch( ServerDataException e ) {
            LOGGER.error( e );
            return null;
        }
    }

    /**
     * The factory lookup is serialized, but getConnection itself runs outside the lock. Each
     * caller owns the returned connection and must close it.
     */
    private Connection getConnection() throws SQLException {
        synchronized( this ) {
            if( connectionFactory == null ) {
                connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
            }
        }
        return connectionFactory.getConnection();
    }

    /* (non-Javadoc)
     * @see com.inet.search.AbstractSearchDataCache#iterator()
     */
    public Iterator<Integer> iterator() {
        // openCon lets the catch block close the connection if a query fails before the iterator
        // is handed out.
        Connection openCon = null;
        try {
            Connection con = getConnection();
            openCon = con;
            // AtomicInteger serves as an effectively final holder the anonymous iterator can read.
            // It stays -1 if the count query returns no row.
            AtomicInteger totalArticleCount = new AtomicInteger( -1 );
            try ( Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery( SQL_GET_COUNT_OF_ALL_ARTICLE_IDS ) ) {
                if( rs.next() ) {
                    totalArticleCount.set( rs.getInt( 1 ) );
                }
            }
            // Statement and result set are deliberately not in try-with-resources: they must stay
            // open for the iterator's lifetime and are closed by hasNext.
            PreparedStatement pst = con.prepareStatement( SQL_GET_ALL_ARTICLE_IDS );
            ResultSet rs = pst.executeQuery();
            return new Iterator<Integer>() {

                private int processedEntries;

                @Override
                public boolean hasNext() {
                    try {
                        // hasNext advances the cursor itself, so callers must call it exactly once
                        // before each next; a second hasNext without next skips a row.
                        boolean next = rs.next();
                        if( next ) {
                            return next;
                        }
                    } catch( SQLException e ) {
                        LOGGER.error( e );
                    }
                    // Reached at the end of the rows or after a read error. Statement, result set
                    // and connection are released only here, so a consumer that stops early leaves
                    // them open.
                    try {
                        rs.close();
                        pst.close();
                        con.close();
                    } catch( SQLException e ) {
                        LOGGER.error( e );
                    }
                    return false;
                }

                @Override
                public Integer next() {
                    try {
                        Integer value = rs.getInt( 1 );
                        // Reports progress per id handed out; for example, the third row out of a
                        // count of 10 calls setProgress(3, 10).
                        kbIndexVeto.setProgress( ++processedEntries, totalArticleCount.get() );
                        return value;
                    } catch( SQLException e ) {
                        LOGGER.error( e );
                    }
                    // A read error yields null for that position.
                    return null;
                }
            };
        } catch( SQLException e ) {
            LOGGER.error( e );
            if( openCon != null ) {
                try {
                    openCon.close();
                } catch( SQLException ex ) {
                    LOGGER.error( ex );
                }
            }
        }
        // Returned when the connection or either query fails, so the engine then sees no articles.
        return Collections.emptyListIterator();
    }

    /**
     * For modified and added, the new entry is re-read through getCacheEntry, so callers must
     * remove the cache entry first or listeners receive the stale copy. For removed, only the old
     * article is passed.
     */
    private void notifyListeners( NotifyType type, int i, Article oldEntry ) {
        Integer id = Integer.valueOf( i );
        SearchDataCacheChangeListener<Integer>[] listeners = getListeners();
        for( SearchDataCacheChangeListener<Integer> searchDataCacheChangeListener : listeners ) {
            switch( type ) {
                case modified:
                    searchDataCacheChangeListener.entryChanged( id, oldEntry, getCacheEntry( id ) );
                    break;
                case added:
                    searchDataCacheChangeListener.entryAdded( id, getCacheEntry( id ) );
                    break;
                case removed:
                    searchDataCacheChangeListener.entryRemoved( id, oldEntry );
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector#getIndexer()
     */
    @Override
    public KnowledgeBaseIndexer getIndexer() {
        return indexer;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector#getArticle(int)
     */
    @Override
    public Article getArticle( int articleId ) throws ServerDataException {
        // Cache-first: the database is queried only on a miss, and only found rows are cached, so
        // an unknown id queries again on every call.
        Map cachedArticle = knowledgeBaseCache.get( Integer.valueOf( articleId ) );
        if( cachedArticle == null ) {
            // The join brings in the problem text, which lives in its own table; a missing problem
            // row leaves problem null, which becomes "".
            try ( Connection con = getConnection(); PreparedStatement pst = con.prepareStatement( SQL_GET_ARTICLE ) ) {
                pst.setInt( 1, articleId );
                try ( ResultSet rs = pst.executeQuery() ) {
                    if( rs.next() ) {
                        Article article = new Article();
                        article.setArticleId( rs.getInt( "articleId" ) );
                        String problem = rs.getString( "problem" );
                        article.setProblem( problem == null ? "" : problem );
                        String solution = rs.getString( "solution" );
                        article.setSolution( solution == null ? "" : solution );
                        String title = rs.getString( "title" );
                        article.setTitle( title == null ? "" : title );
                        // valueOf fails on a stored value that is not a PublishState name, and on
                        // null.
                        article.setPublishState( PublishState.valueOf( rs.getString( "publishState" ) ) );
                        article.setCategoryId( rs.getInt( "categoryId" ) );
                        article.setLocationId( rs.getInt( "locationId" ) );
                        article.setLanguageId( rs.getString( "languageId" ) );
                        article.setLastEditorId( rs.getInt( "lastEditorId" ) );
                        article.setLastModified( rs.getLong( "lastModified" ) );
                        article.setCreatedOn( rs.getLong( "createdOn" ) );
                        article.setPinned( rs.getInt( "pinned" ) != 0 );
                        article.setRefTicketId( rs.getInt( "refTicketId" ) );
                        KnowledgeBaseUtils.updateAttachmentNames( article );

                        // Stored unmodifiable, and every return below copies it into a fresh
                        // Article, so callers can change what they receive without touching the
                        // cache.
                        cachedArticle = Collections.unmodifiableMap( article );
                        knowledgeBaseCache.put( Integer.valueOf( articleId ), cachedArticle );
                    }
                }
            } catch( SQLException e ) {
                throw new ServerDataException( e );
            }
        }
        if( cachedArticle != null ) {
            // create a copy for every access
            Article value = new Article();
            value.putAll( cachedArticle );
            return value;
        }
        return null;
    }

    /**
     * Runs two extra searches to scope the facets. The first uses an empty query with only
     * permission applied, giving all visible ids for the language list. The second adds the query
     * and language filter but no category filter, giving the ids for the category list and counts.
     */
    private void executePreSearch( KnowledgeBaseSearchExpressions knowledgeBaseSearchExpressions, SearchID searchID, String searchQuery,
                                   HashSet<Integer> allArticleIdsWithoutLanguageFiltering, HashSet<Integer> allArticleIdsWithoutCategoryFiltering ) throws ServerDataException {
        // check all ids with permission restrictions for user for later filtering of languages which are used (without language filtering)
        TextSearchCommandBuilder builder = new TextSearchCommandBuilder( searchEngine, "" );
        // The same searchID is attached to all commands of one request.
        SearchCommand searchCommand = builder.build();
        searchCommand.setID( searchID );
        knowledgeBaseSearchExpressions.addPermissionSearchExpression( searchCommand );
        SearchResult<Integer> searchResult = searchEngine.search( searchCommand );
        List<SearchResultEntry<Integer>> entries = searchResult.getEntries();
        for( SearchResultEntry<Integer> sre : entries ) {
            allArticleIdsWithoutLanguageFiltering.add( sre.getId() );
        }
        // check all ids with permission restrictions and search query for later filtering of categories which are used (without category filtering)
        builder = new TextSearchCommandBuilder( searchEngine, searchQuery );
        searchCommand = builder.build();
        searchCommand.setID( searchID );
        knowledgeBaseSearchExpressions.addPermissionSearchExpression( searchCommand );
        knowledgeBaseSearchExpressions.addLanguageSearchExpression( searchCommand );
        searchResult = searchEngine.search( searchCommand );
        entries = searchResult.getEntries();
        for( SearchResultEntry<Integer> sre : entries ) {
            allArticleIdsWithoutCategoryFiltering.add( sre.getId() );
        }
    }

    @Override
    public List<SuggestedValue> getSuggestedValues( String searchQuery ) {
        // Suggestions are capped at 10 entries; null is passed as the third argument.
        return searchEngine.getSuggestedValues( searchQuery, 10, null );
    }

    @Override
    public ArticleSearchResult searchArticles( UserAccount user, String searchQuery, String searchIDString, int categoryId, String language, int limit )
            throws ServerDataException {
        // Users without any knowledge base permission get an empty result instead of an exception.
        if( !SystemPermissionChecker.hasAnyPermission( user, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) ) {
            return new ArticleSearchResult( new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, false );
        }
        // A null id string leaves the commands without a SearchID.
        SearchID searchID = searchIDString == null ? null : new SearchID( searchIDString );
        ArrayList<Article> articles = new ArrayList<>();
        // Stays 0 here; only getFrontArticles counts drafts.
        int draftCount = 0;
        HashSet<Integer> allArticleIdsWithoutLanguageFiltering = new HashSet<>();
        HashSet<Integer> allArticleIdsWithoutCategoryFiltering = new HashSet<>();

        // setup static search expressions
        KnowledgeBaseSearchExpressions knowledgeBaseSearchExpressions = new KnowledgeBaseSearchExpressions( user, categoryId, language );
        executePreSearch( knowledgeBaseSearchExpressions, searchID, searchQuery, allArticleIdsWithoutLanguageFiltering, allArticleIdsWithoutCategoryFiltering );

        // Search for all terms
        TextSearchCommandBuilder builder = new TextSearchCommandBuilder( searchEngine, searchQuery );
        SearchCommand searchCommand = builder.build();
        searchCommand.setID( searchID );
        knowledgeBaseSearchExpressions.addPermissionSearchExpression( searchCommand );
        knowledgeBaseSearchExpressions.addLanguageSearchExpression( searchCommand );
        knowledgeBaseSearchExpressions.addCategorySearchExpression( searchCommand );

        // boost expression for any pinned or favorites
        OrSearchExpression pinnedOrFavoriteIdsOrExpression = new OrSearchExpression();
        pinnedOrFavoriteIdsOrExpression.add( new SearchCondition( ArticleKeys.ARTICLE_PINNED.name(), SearchTermOperator.Equals, "t" ) );
        Set<Integer> favoriteArticleIds = getFavoriteArticleIds( HDUsersAndGroups.getUserID( user ) );
        if( favoriteArticleIds != null && favoriteArticleIds.size() > 0 ) {
            favoriteArticleIds.forEach(
                                        fa -> pinnedOrFavoriteIdsOrExpression.add( new SearchCondition( ArticleKeys.ARTICLE_ID.name(), SearchTermOperator.Equals, fa.toString() ) ) );
        }
        searchCommand.addBoostingExpression( pinnedOrFavoriteIdsOrExpression );

        SearchResult<Integer> searchResult = searchEngine.search( searchCommand );
        List<SearchResultEntry<Integer>> foundEntries = searchResult.getEntries();

        // Each entry's display name is set to the negated lastModified, or Long.MIN_VALUE when the
        // article is gone, before the entries are sorted by their own ordering. An ascending
        // comparison on the negated values lists newer articles first; for example, 2000 and 1000
        // become -2000 and -1000.
        for( SearchResultEntry<Integer> sre : foundEntries ) {
            Article article = getArticle( sre.getId() );
            Long lastModified = Long.MIN_VALUE;
            if( article != null ) {
                lastModified = -article.getLastModified();
            }
            sre.setDisplayName( lastModified );
        }
        Collections.sort( foundEntries );
        // sort by category/id
        List<com.inet.helpdesk.plugins.knowledgebase.api.Category> articleCategories = getArticleCategories( user, allArticleIdsWithoutCategoryFiltering, categoryId );
        HashSet<Integer> visibleCategoryIds = new HashSet<>();
        articleCategories.forEach( c -> visibleCategoryIds.add( c.getId() ) );
        ArrayList<Integer> categorySorting = new ArrayList<>();
        ArrayList<Integer> idSorting = new ArrayList<>();
        // i counts accepted articles and count walks the sorted hits. Skipped hits do not use up
        // the limit: with limit 5, 20 hits and 3 of them skipped, the loop reads on until 5 are
        // accepted or the hits run out.
        for( int i = 0, count = 0, maxArticles = Math.min( limit, foundEntries.size() ); i < maxArticles && count < foundEntries.size(); count++ ) {
            SearchResultEntry<Integer> sre = foundEntries.get( count );
            Article article = getArticle( sre.getId() );
            if( article == null ) {
                continue;
            }
            Integer catId = article.getCategoryId();
            if( !visibleCategoryIds.contains( catId ) ) {
                continue;
            }
            if( categorySorting.indexOf( catId ) == -1 ) {
                categorySorting.add( catId );
            }
            idSorting.add( Integer.valueOf( article.getArticleId() ) );
            articles.add( article );
            i++;
        }
        // True whenever fewer articles were returned than found, which includes hits skipped for
        // missing articles or hidden categories.
        boolean hasMoreEntries = articles.size() < foundEntries.size();
        // Groups articles by category in the order each category was first seen, keeping the
        // earlier order within a group. For example, hits A (category 7), B (category 3), C
        // (category 7) give the category order [7, 3] and the result A, C, B.
        Collections.sort( articles, new Comparator<Article>() {

            @Override
            public int compare( Article o1, Article o2 ) {
                int c1 = categorySorting.indexOf( Integer.valueOf( o1.getCategoryId() ) );
                int c2 = categorySorting.indexOf( Integer.valueOf( o2.getCategoryId() ) );
                int value = c1 - c2;
                if( value != 0 ) {
                    // sort by category id
                    return value;
                }
                return idSorting.indexOf( Integer.valueOf( o1.getArticleId() ) ) - idSorting.indexOf( Integer.valueOf( o2.getArticleId() ) );
            }
        } );
        // add permitted languages
        return new ArticleSearchResult( articles, articleCategories, getArticleLanguages( allArticleIdsWithoutLanguageFiltering ), draftCount, hasMoreEntries );
    }

    @Override
    public ArticleSearchResult getFrontArticles( UserAccount user, int categoryId, String language, int minLimit, int maxLimit ) throws ServerDataException {
        // Same permission gate as searchArticles.
        if( !SystemPermissionChecker.hasAnyPermission( user, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) ) {
            return new ArticleSearchResult( new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, false );
        }
        ArrayList<Article> articles = new ArrayList<>();
        int draftCount = 0;
        HashSet<Integer> allArticleIdsWithoutLanguageFiltering = new HashSet<>();
        HashSet<Integer> allArticleIdsWithoutCategoryFiltering = new HashSet<>();

        // setup static search expressions
        KnowledgeBaseSearchExpressions knowledgeBaseSearchExpressions = new KnowledgeBaseSearchExpressions( user, categoryId, language );
        // The empty query makes the pre-search ids cover everything visible, before the category
        // filter.
        executePreSearch( knowledgeBaseSearchExpressions, null, "", allArticleIdsWithoutLanguageFiltering, allArticleIdsWithoutCategoryFiltering );

        // search all for drafts
        TextSearchCommandBuilder builder = new TextSearchCommandBuilder( searchEngine, "" );
        SearchCommand searchCommand = builder.build();
        // Drafts are counted only for users with edit and delete rights. The count ignores
        // permission and category expressions but respects the language filter.
        if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) ) {
            // find all draft articles
            searchCommand = builder.build();
            searchCommand.getSearchExpression().add(
                                                     new SearchCondition( ArticleKeys.ARTICLE_PUBLISHSTATE.name(), SearchTermOperator.Equals, PublishState.INREVIEW.name() ) );
            knowledgeBaseSearchExpressions.addLanguageSearchExpression( searchCommand );
            SearchResult<Integer> searchResult = searchEngine.search( searchCommand );
            draftCount = searchResult.getEntries().size();
        }

        // search for pinned
        searchCommand = builder.build();
        searchCommand.getSearchExpression().add( new SearchCondition( ArticleKeys.ARTICLE_PINNED.name(), SearchTermOperator.Equals, "t" ) );
        knowledgeBaseSearchExpressions.addPermissionSearchExpression( searchCommand );
        knowledgeBaseSearchExpressions.addCategorySearchExpression( searchCommand );
        knowledgeBaseSearchExpressions.addLanguageSearchExpression( searchCommand );
        SearchResult<Integer> searchResult = searchEngine.search( searchCommand );
        List<SearchResultEntry<Integer>> pinnedEntries = searchResult.getEntries();

        Set<Integer> favoriteArticleIds = getFavoriteArticleIds( HDUsersAndGroups.getUserID( user ) );
        Set<Integer> selectedCategories = null;
        // Collects the category ids from the category expression, which holds the chosen category
        // and its descendants. These are the only categories whose favorites and newest articles
        // may be shown.
        if( knowledgeBaseSearchExpressions.categorySearchExpression != null ) {
            for( SearchExpression se : knowledgeBaseSearchExpressions.categorySearchExpression ) {
                if( se instanceof SearchCondition ) {
                    SearchCondition sc = (SearchCondition)se;
                    // The right operands were built with String.valueOf from category ids, so
                    // parsing them back yields integers.
                    Integer catId = Integer.valueOf( (String)sc.getRightOperand() );
                    if( catId != null ) {
                        if( selectedCategories == null ) {
                            selectedCategories = new HashSet<>();
                        }
                        selectedCategories.add( catId );
                    }
                }
            }
        }
        // get valid category ids
        List<com.inet.helpdesk.plugins.knowledgebase.api.Category> articleCategories = getArticleCategories( user, allArticleIdsWithoutCategoryFiltering, categoryId );
        HashSet<Integer> categoryIds = new HashSet<>();
        articleCategories.forEach( c -> categoryIds.add( c.getId() ) );
        HashSet<Integer> addedArticleIds = new HashSet<>();
        // Same negated lastModified trick as in searchArticles, so that pinned articles are taken
        // newest first.
        for( SearchResultEntry<Integer> sre : pinnedEntries ) {
            Article article = getArticle( sre.getId() );
            Long lastModified = Long.MIN_VALUE;
            if( article != null ) {
                lastModified = -article.getLastModified();
            }
            sre.setDisplayName( lastModified );
        }
        Collections.sort( pinnedEntries );
        List<Article> pinnedArticles = new ArrayList<>();
        // Each pinned article accepted is recorded in addedArticleIds, so it is not listed again
        // as a favorite or a newest article.
        for( SearchResultEntry<Integer> sre : pinnedEntries ) {
            Article article = getArticle( sre.getId() );
            if( article == null ) {
                continue;
            }
            if( !categoryIds.contains( Integer.valueOf( article.getCategoryId() ) ) ) {
                continue;
            }
            if( selectedCategories != null && !selectedCategories.contains( Integer.valueOf( article.getCategoryId() ) ) ) {
                continue;
            }
            pinnedArticles.add( article );
            addedArticleIds.add( sre.getId() );
            if( pinnedArticles.size() >= maxLimit ) {
                break;
            }
        }

        // Orders favorite ids by lastModified, newest first, breaking ties by id. Unreadable
        // articles go to the end. Example: id 4 (modified 500) and id 9 (modified 800) give 9, 4.
        // The comparator returns 0 only for equal ids, so the TreeSet drops no favorites.
        TreeSet<Integer> sortedFavoriteArticleIds = new TreeSet<>( new Comparator<Integer>() {

            @Override
            public int compare( Integer o1, Integer o2 ) {
                Article a1 = null;
                Article a2 = null;
                try {
                    a1 = getArticle( o1.intValue() );
                } catch( ServerDataException e ) {
                    LOGGER.warn( e );
                }
                try {
                    a2 = getArticle( o2.intValue() );
                } catch( ServerDataException e ) {
                    LOGGER.warn( e );
                }
                if( a1 == null ) {
                    if( a2 == null )
                        return o1.compareTo( o2 );
                    else
                        return 1;
                } else if( a2 == null ) {
                    return -1;
                }
                long l1 = a1.getLastModified();
                long l2 = a2.getLastModified();

                long diff = l2 - l1;
                // The comparison uses the sign of the long difference rather than casting it to
                // int, so large timestamp gaps cannot flip the order.
                return diff == 0 ? o1.compareTo( o2 ) : diff < 0 ? -1 : 1;
            }
        } );
        sortedFavoriteArticleIds.addAll( favoriteArticleIds );
        List<Article> favoriteArticles = new ArrayList<>();
        // A favorite is shown only if not already listed, not pinned, visible after permission and
        // language filtering, and inside the visible and selected categories.
        for( Integer id : sortedFavoriteArticleIds ) {
            if( addedArticleIds.contains( id ) ) {
                continue;
            }
            Article article = getArticle( id.intValue() );
            if( article == null ) {
                continue;
            }
            if( article.isPinned() ) {
                continue;
            }
            if( !allArticleIdsWithoutCategoryFiltering.contains( id ) ) {
                continue;
            }
            if( !categoryIds.contains( Integer.valueOf( article.getCategoryId() ) ) ) {
                continue;
            }
            if( selectedCategories != null && !selectedCategories.contains( Integer.valueOf( article.getCategoryId() ) ) ) {
                continue;
            }
            if( language != null && !language.isEmpty() && !language.equalsIgnoreCase( article.getLanguageId() ) ) {
                continue;
            }
            favoriteArticles.add( article );
            addedArticleIds.add( id );
            if( favoriteArticles.size() >= maxLimit ) {
                break;
            }
        }

        // As many newest articles as the larger of the pinned and favorite lists, at least
        // minLimit and at most maxLimit. Examples: pinned 2, favorites 6, min 5, max 10 give 6; no
        // pinned or favorites with min 5 give 5.
        int newestArticleSize = Math.min( Math.max( Math.max( pinnedArticles.size(), favoriteArticles.size() ), minLimit ), maxLimit );
        List<Article> newestArticles = new ArrayList<>();
        SearchTag searchTag = searchEngine.getTag( ArticleKeys.ARTICLE_LASTMODIFIED.name() );
        // Walks ids through the last-modified tag; the boolean argument is passed as shown.
        Iterator<Integer> idsIterator = searchEngine.createIdsIterator( searchTag, false );
        for( int newArticleAcount = 0; idsIterator.hasNext() && newArticleAcount < newestArticleSize; ) {
            Integer id = idsIterator.next();
            if( id == null ) {
                continue;
            }
            Article article = getArticle( id.intValue() );
            if( article == null ) {
                continue;
            }
            if( !allArticleIdsWithoutCategoryFiltering.contains( id ) ) {
                continue;
            }
            if( !categoryIds.contains( Integer.valueOf( article.getCategoryId() ) ) ) {
                continue;
            }
            if( selectedCategories != null && !selectedCategories.contains( Integer.valueOf( article.getCategoryId() ) ) ) {
                continue;
            }
            if( language != null && !language.isEmpty() && !language.equalsIgnoreCase( article.getLanguageId() ) ) {
                continue;
            }
            // The counter also advances for articles already listed as pinned or favorite, so
            // those use up newest slots without being added twice.
            newArticleAcount++;

            if( !addedArticleIds.contains( id ) ) {
                newestArticles.add( article );
                addedArticleIds.add( id );
            }
        }
        // Final order is newest, then pinned, then favorites.
        articles.addAll( newestArticles );
        articles.addAll( pinnedArticles );
        articles.addAll( favoriteArticles );

        // add permitted languages
        return new ArticleSearchResult( articles, articleCategories, getArticleLanguages( allArticleIdsWithoutLanguageFiltering ), draftCount, idsIterator.hasNext() );
    }

    /**
     * Searches the given list for categoryId. On a match it adds that category and its
     * descendants; otherwise it repeats the search inside each category's children, which are
     * found by parent id.
     */
    private void addCategorySearchCondition( OrSearchExpression orSearchExpression, List<CategoryVO> allCategories, int categoryId ) {
        if( allCategories == null ) {
            return;
        }
        for( CategoryVO category : allCategories ) {
            if( category.getId() == categoryId ) {
                addCategoryChildIds( orSearchExpression, allCategories, category );
                break;
            }
            // check subcategories
            List<CategoryVO> children = allCategories.stream().filter( c -> Integer.valueOf( category.getId() ).equals( c.getParentCategoryID() ) ).collect( Collectors.toList() );
            addCategorySearchCondition( orSearchExpression, children, categoryId );
        }
    }

    /**
     * Adds an Equals condition for this category, then recurses into every category whose parent
     * is it. The parent links must form a tree, since a cycle would recurse without end.
     */
    private void addCategoryChildIds( OrSearchExpression orSearchExpression, List<CategoryVO> allCategories, CategoryVO category ) {
        orSearchExpression.add( new SearchCondition( ArticleKeys.ARTICLE_CATEGORYID.name(), SearchTermOperator.Equals, String.valueOf( category.getId() ) ) );
        List<CategoryVO> children = allCategories.stream().filter( c -> Integer.valueOf( category.getId() ).equals( c.getParentCategoryID() ) ).collect( Collectors.toList() );
        for( CategoryVO vo : children ) {
            addCategoryChildIds( orSearchExpression, allCategories, vo );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector#getFavoriteArticleIds(int)
     */
    @Override
    public Set<Integer> getFavoriteArticleIds( int userId ) throws ServerDataException {
        // Returns a new set, empty when the user has no favorites, and never null.
        Set<Integer> favorites = new HashSet<>();
        try ( Connection con = getConnection(); PreparedStatement pst = con.prepareStatement( SQL_GET_FAVORITE_ARTICLES_FOR_USERID ) ) {
            pst.setInt( 1, userId );
            try ( ResultSet rs = pst.executeQuery() ) {
                while( rs.next() ) {
                    favorites.add( Integer.valueOf( rs.getInt( "articleId" ) ) );
                }
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
        return favorites;
    }

    /**
     * Saves the state if an article is marked as favorite.
     *
     * @param articleId
     *            the id of the article
     * @param isFavorit
     *            true, if the article is a favorite, otherwise false
     * @param userId
     *            the id if the user who marked the article as favorite
     * @throws ServerDataException
     *             thrown when an error occurs during the save process
     */
    @Override
    public void saveFavState( int articleId, boolean isFavorit, int userId ) throws ServerDataException {
        // Inserts a row only when none exists and the article is marked favorite, and deletes it
        // only when one exists and it is unmarked. Other combinations change nothing. Cache and
        // index are not touched.
        try ( Connection con = getConnection(); PreparedStatement pst = con.prepareStatement( SQL_GET_FAVORITE_ARTICLES_FOR_USERID_AND_ARTICLEID, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ) ) {
            pst.setInt( 1, userId );
            pst.setInt( 2, articleId );
            try ( ResultSet rs = pst.executeQuery() ) {
                boolean hasRow = rs.next();
                if( !hasRow && isFavorit ) {
                    rs.moveToInsertRow();
                    rs.updateInt( "articleId", articleId );
                    rs.updateInt( "userId", userId );
                    rs.insertRow();
                } else if( hasRow && !isFavorit ) {
                    rs.deleteRow();
                }
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
    }

    /**
     * Saves the state if an article is marked as pinned. No account rights are checked.
     *
     * @param articleId
     *            the id of the article
     * @param isPinned
     *            true, if the article is pinned, otherwise false
     * @throws ServerDataException
     *             thrown when an error occurs during the save process
     */
    @Override
    public void savePinState( int articleId, boolean isPinned ) throws ServerDataException {
        // Fails with the id wrapped in an IllegalArgumentException when the article does not
        // exist.
        try ( Connection con = getConnection(); PreparedStatement pst = con.prepareStatement( "SELECT * FROM tblKnowledgeBase WHERE articleId=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ) ) {
            pst.setInt( 1, articleId );
            try ( ResultSet rs = pst.executeQuery() ) {
                if( !rs.next() ) {
                    throw new ServerDataException( new IllegalArgumentException( String.valueOf( articleId ) ) );
                }
                rs.updateInt( "pinned", (isPinned ? 1 : 0) );
                rs.updateRow();
                // the table was changed and we have to remove it from the cache and update the index
                Article oldArticle = getArticle( articleId );
                // Removed before notifying, so the modified callback re-reads the updated row.
                knowledgeBaseCache.remove( Integer.valueOf( articleId ) );
                notifyListeners( NotifyType.modified, articleId, oldArticle );
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
    }

    @Override
    public void saveFeedback( int articleId, boolean upVote, int userId ) throws ServerDataException {
        // Keeps one feedback row per user and article: the first vote inserts it and later votes
        // overwrite its rating with 1 or -1.
        try ( Connection con = getConnection();
                PreparedStatement pst = con.prepareStatement( SQL_GET_FEEDBACK_FOR_USERID, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ) ) {
            pst.setInt( 1, userId );
            pst.setInt( 2, articleId );
            try ( ResultSet rs = pst.executeQuery() ) {
                if( !rs.next() ) {
                    rs.moveToInsertRow();
                    rs.updateInt( "rating", upVote ? 1 : -1 );
                    rs.updateInt( "articleId", articleId );
                    rs.updateInt( "userId", userId );

                    rs.insertRow();
                } else {
                    rs.updateInt( "rating", upVote ? 1 : -1 );
                    rs.updateRow();
                }
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
    }

    @Override
    public Feedback getFeedback( int articleId, int userId ) throws ServerDataException {
        // Totals come from per-rating counts: rows (rating 1, votes 4) and (rating -1, votes 2)
        // give 4 up and 2 down. Any rating other than 1 counts as a down vote.
        int upVotes = 0;
        int downVotes = 0;
        boolean hasVotedUp = false;
        boolean hasVotedDown = false;
        try ( Connection con = getConnection() ) {
            try ( PreparedStatement pst = con.prepareStatement( SQL_GET_FEEDBACK_FOR_ARTICLEID ) ) {
                pst.setInt( 1, articleId );
                try ( ResultSet rs = pst.executeQuery() ) {
                    while( rs.next() ) {
                        int rating = rs.getInt( "rating" );
                        int votes = rs.getInt( "votes" );
                        if( rating == 1 ) {
                            upVotes += votes;
                        } else {
                            downVotes += votes;
                        }
                    }
                }
            }
            try ( PreparedStatement pst = con.prepareStatement( SQL_GET_FEEDBACK_FOR_USERID ) ) {
                pst.setInt( 1, userId );
                pst.setInt( 2, articleId );
                try ( ResultSet rs = pst.executeQuery() ) {
                    // The user's own row, if any, sets exactly one of the two flags.
                    if( rs.next() ) {
                        int rating = rs.getInt( "rating" );
                        if( rating == 1 ) {
                            hasVotedUp = true;
                        } else {
                            hasVotedDown = true;
                        }
                    }
                }
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
        return new Feedback( upVotes, downVotes, hasVotedUp, hasVotedDown );
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector#deleteArticle(int)
     */
    @Override
    public void deleteArticle( int articleId ) throws ServerDataException {
        // Read before deletion so the removed callback can receive the article. Cache removal and
        // notification happen only after the transaction succeeds.
        Article oldArticle = getArticle( articleId );
        try {
            // Dependent rows are deleted before the main row, so the article row goes last within
            // the one transaction.
            DatabaseTransactionUtils.executeAsTransaction( connectionFactory, con -> {
                try ( PreparedStatement pst = con.prepareStatement( SQL_DELETE_ARTICLEFEEDBACK ) ) {
                    pst.setInt( 1, articleId );
                    pst.executeUpdate();
                }
                try ( PreparedStatement pst = con.prepareStatement( SQL_DELETE_ARTICLEFAVORITES ) ) {
                    pst.setInt( 1, articleId );
                    pst.executeUpdate();
                }
                try ( PreparedStatement pst = con.prepareStatement( SQL_DELETE_ARTICLEPROBLEM ) ) {
                    pst.setInt( 1, articleId );
                    pst.executeUpdate();
                }
                try ( PreparedStatement pst = con.prepareStatement( SQL_DELETE_ARTICLE ) ) {
                    pst.setInt( 1, articleId );
                    pst.executeUpdate();
                }
                return null;
            }
            );
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
        knowledgeBaseCache.remove( Integer.valueOf( articleId ) );
        notifyListeners( NotifyType.removed, articleId, oldArticle );
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector#createArticle(com.inet.helpdesk.plugins.knowledgebase.api.Article)
     */
    @Override
    public int createArticle( Article article ) throws ServerDataException {
        // -1 selects the insert path; the returned id is the generated one.
        return updateOrInsertArticle( article, -1 );
    }

    @Override
    public void updateArticle( Article article ) throws ServerDataException {
        // The article's own id selects the row to update; a negative id would take the insert path
        // instead.
        updateOrInsertArticle( article, article.getArticleId() );
    }

    @Override
    public ArrayList<Integer> getArticleLocations() throws ServerDataException {
        ArrayList<Integer> locationIds = new ArrayList<>();
        try ( Connection con = getConnection() ) {
            try ( PreparedStatement pst = con.prepareStatement( SQL_GET_ALL_LOCATIONS ) ) {
                try ( ResultSet rs = pst.executeQuery() ) {
                    while( rs.next() ) {
                        locationIds.add( Integer.valueOf( rs.getInt( "locationId" ) ) );
                    }
                }
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
        return locationIds;
    }

    /**
     * Runs in one transaction: it writes the main row, then inserts, updates or removes the
     * separate problem row. Afterwards it drops the cache entry and notifies listeners. A
     * non-negative id must name an existing row; otherwise an SQLException is thrown and surfaces
     * as ServerDataException.
     */
    private int updateOrInsertArticle( Article article, int articleId ) throws ServerDataException {
        Article oldArticle;
        if( articleId >= 0 ) {
            oldArticle = getArticle( articleId );
        } else {
            oldArticle = null;
        }
        // Atomic holders let the transaction lambda both read the id and report the generated one
        // back.
        AtomicInteger currentArticleId = new AtomicInteger( articleId );
        AtomicBoolean existingArticle = new AtomicBoolean( false );
        try {
            DatabaseTransactionUtils.executeAsTransaction( ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ), con -> {
                try ( PreparedStatement pst = con.prepareStatement( SQL_GET_ARTICLE_FOR_INSERT, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ) ) {
                    pst.setInt( 1, currentArticleId.get() );
                    try ( ResultSet rs = pst.executeQuery() ) {
                        if( currentArticleId.get() >= 0 ) {
                            if( !rs.next() ) {
                                throw new SQLException(
                                                        new IllegalArgumentException( "Article with ID " + currentArticleId.get() + " does not exist anymore." ) );
                            }
                            existingArticle.set( true );
                        } else {
                            rs.moveToInsertRow();
                        }
                        // An empty title is derived from the problem text, then the solution text,
                        // and finally set to "[No Title]". When the conversion reports itself
                        // incomplete, the title is the first 47 characters plus "...", 50
                        // characters in all.
                        String title = article.getTitle() == null ? "" : article.getTitle();
                        if( isEmpty( title ) ) {
                            String problem = article.getProblem();
                            if( problem != null ) {
                                ConvertResult html2text = HtmlConverter.html2text( problem, 50 );
                                title = html2text.getContent();
                                if( !html2text.isComplete() ) {
                                    title = title.substring( 0, 47 ) + "...";
                                }
                            }
                            if( isEmpty( title ) ) {
                                String solution = article.getSolution();
                                if( solution != null ) {
                                    ConvertResult html2text = HtmlConverter.html2text( solution, 50 );
                                    title = html2text.getContent();
                                    if( !html2text.isComplete() ) {
                                        title = title.substring( 0, 47 ) + "...";
                                    }
                                }
                            }
                            if( isEmpty( title ) ) {
                                title = "[No Title]";
                            }
                        }
                        rs.updateString( "solution", article.getSolution() == null ? "" : article.getSolution() );
                        rs.updateString( "title", title );
                        rs.updateString( "publishState", article.getPublishState().name() );
                        rs.updateString( "languageId", article.getLanguageId() );
                        rs.updateInt( "categoryId", article.getCategoryId() );
                        // Only articles published by location keep a location, and -1 is stored as
                        // 0 for them. Example: LOCATION with -1 stores 0; any other state stores
                        // -1 whatever the article holds.
                        int targetLocationId;
                        if( article.getPublishState() == PublishState.LOCATION ) {
                            targetLocationId = article.getLocationId() == -1 ? 0 : article.getLocationId();
                        } else {
                            targetLocationId = -1;
                        }
                        rs.updateInt( "locationId", targetLocationId );
                        rs.updateInt( "lastEditorId", article.getLastEditorId() );
                        rs.updateInt( "categoryId", article.getCategoryId() );
                        rs.updateInt( "refTicketId", article.getRefTicketId() );
                        rs.updateLong( "lastModified", article.getLastModified() );
                        // The creation time already stored in the row wins on update; new rows
                        // take it from resolveCreatedOn.
                        long createdOn = resolveCreatedOn( article,
                                                           existingArticle.get() ? Long.valueOf( rs.getLong( "createdOn" ) ) : null,
                                                           System.currentTimeMillis() );
                        // The caller's article object is updated in place with the resolved
                        // creation time.
                        article.setCreatedOn( createdOn );
                        rs.updateLong( "createdOn", createdOn );

                        if( currentArticleId.get() >= 0 ) {
                            rs.updateRow();
                        } else {
                            rs.insertRow();
                            // After insertRow the generated id is read from the last row, which
                            // relies on the driver exposing the inserted row there.
                            rs.last();
                            currentArticleId.set( rs.getInt( "articleId" ) );
                        }
                    }
                }
                // The problem row exists only for a non-empty problem. An emptied problem deletes
                // the row, and a new problem inserts one.
                boolean hasProblem = article.getProblem() != null && !article.getProblem().isEmpty();
                try ( PreparedStatement pst = con.prepareStatement( SQL_GET_ARTICLEPROBLEM_FOR_INSERT, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ) ) {
                    pst.setInt( 1, currentArticleId.get() );
                    boolean existingRow = false;
                    try ( ResultSet rs = pst.executeQuery() ) {
                        if( rs.next() ) {
                            if( !hasProblem ) {
                                rs.deleteRow();
                            } else {
                                existingRow = true;
                            }
                        } else if( hasProblem ) {
                            rs.moveToInsertRow();
                        }
                        if( existingRow || hasProblem ) {
                            rs.updateInt( "articleId", currentArticleId.get() );
                            rs.updateString( "problem", article.getProblem() == null ? "" : article.getProblem() );
                        }
                        if( existingRow ) {
                            rs.updateRow();
                        } else if( hasProblem ) {
                            rs.insertRow();
                        }
                    }
                }
                return null;
            }
            );
            // An existing article drops its cached copy and sends modified with the pre-update
            // article; a new one sends added with no old entry.
            if( existingArticle.get() ) {
                knowledgeBaseCache.remove( Integer.valueOf( currentArticleId.get() ) );
                notifyListeners( NotifyType.modified, currentArticleId.get(), oldArticle );
            } else {
                notifyListeners( NotifyType.added, currentArticleId.get(), null );
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }

        return currentArticleId.get();
    }

    /**
     * Resolves the creation timestamp for an article.
     *
     * @param article the article being created or updated
     * @param storedCreatedOn the creation timestamp already stored in the database, {@code null} if this is a new entry
     * @param currentTime the current time
     * @return the creation timestamp
     */
    static long resolveCreatedOn( @Nonnull Article article, @Nullable Long storedCreatedOn, long currentTime ) {
        // Priority: stored value, then the article's positive createdOn, then its positive
        // lastModified, then currentTime. Example: no stored value, createdOn 0 and lastModified
        // 500 give 500; all of these empty or 0 give currentTime.
        if( storedCreatedOn != null ) {
            return storedCreatedOn.longValue();
        }
        if( article.getCreatedOn() > 0 ) {
            return article.getCreatedOn();
        }
        if( article.getLastModified() > 0 ) {
            return article.getLastModified();
        }
        return currentTime;
    }

    /**
     * Gets all categories that are used by articles but are marked as deleted.
     *
     * @param user
     *            the used to check permissions
     * @param articleIDs
     *            all ids that the given user is allowed to view or null if all must be included
     * @return a list of categories. The list is empty, if there are no deleted categories
     * @throws ServerDataException
     *             thrown when an error occurs during the creation process
     */
    @Override
    public ArrayList<Category> getAllDeletedCategories( UserAccount user, Set<Integer> articleIDs ) throws ServerDataException {
        // Only editors see deleted categories. The query finds articles whose category row is
        // missing or flagged via geloescht, and counts them per category, limited to articleIDs
        // when given.
        ArrayList<Category> deletedCategories = new ArrayList<>();
        if( !SystemPermissionChecker.hasAnyPermission( user, KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) ) {
            return deletedCategories;
        }
        HashMap<Integer, Integer> categoryArticleCount = new HashMap<>();
        try ( Connection con = getConnection();
                PreparedStatement pst = con.prepareStatement( SQL_GET_ALL_ARTICLES_WITH_DELETED_CATEGORIES );
                ResultSet rs = pst.executeQuery(); ) {
            while( rs.next() ) {
                int articleId = rs.getInt( "articleId" );
                if( articleIDs == null || articleIDs.contains( Integer.valueOf( articleId ) ) ) {
                    int categoryId = rs.getInt( "categoryId" );
                    Integer count = categoryArticleCount.get( Integer.valueOf( categoryId ) );
                    if( count == null ) {
                        count = Integer.valueOf( 1 );
                    } else {
                        count = Integer.valueOf( count.intValue() + 1 );
                    }
                    categoryArticleCount.put( Integer.valueOf( categoryId ), count );
                }
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
        // A category still known to CategoryManager keeps its path and level with a "deleted"
        // label; an unknown one uses its id in the message as both path and name, at level 0.
        for( Entry<Integer, Integer> e : categoryArticleCount.entrySet() ) {
            CategoryVO cat = CategoryManager.getInstance().get( e.getKey().intValue() );
            if( cat != null ) {
                String displayName = MSG.getMsg( "knowledgebase.category.deleted", cat.getDisplayValue() );
                deletedCategories.add( new Category( e.getKey().intValue(), cat.getPath(), getLevel( 0, cat ), displayName, e.getValue().intValue() ) );
            } else {
                String displayName = MSG.getMsg( "knowledgebase.category.deleted.missing", e.getKey().toString() );
                deletedCategories.add( new Category( e.getKey().intValue(), displayName, 0, displayName, e.getValue().intValue() ) );
            }
        }
        return deletedCategories;
    }

    @Override
    public List<com.inet.helpdesk.plugins.knowledgebase.api.Category> getArticleCategories( UserAccount user, Set<Integer> articleIDs, int selectedCategoryId )
            throws ServerDataException {
        List<CategoryVO> allCategories = CategoryManager.getInstance().getAll( true );
        Map<Integer, Integer> usedCategoryIds = new HashMap<>();
        // The selected category is seeded with count 0, so it stays listed even when none of the
        // given articles use it.
        if( selectedCategoryId >= 0 ) {
            usedCategoryIds.put( Integer.valueOf( selectedCategoryId ), Integer.valueOf( 0 ) );
        }
        try ( Connection con = getConnection();
                PreparedStatement pst = con.prepareStatement( SQL_GET_ALL_ARTICLE_CATEGORYIDS );
                ResultSet rs = pst.executeQuery(); ) {
            // Counts articles per category id, skipping ids outside articleIDs when a set is
            // given; null counts every article.
            while( rs.next() ) {
                if( articleIDs != null ) {
                    int articleId = rs.getInt( "articleId" );
                    if( !articleIDs.contains( Integer.valueOf( articleId ) ) ) {
                        continue;
                    }
                }
                Integer catKey = Integer.valueOf( rs.getInt( "categoryId" ) );
                Integer catArticleCount = usedCategoryIds.get( catKey );
                if( catArticleCount == null ) {
                    usedCategoryIds.put( catKey, Integer.valueOf( 1 ) );
                } else {
                    usedCategoryIds.put( catKey, Integer.valueOf( catArticleCount.intValue() + 1 ) );
                }
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
        List<com.inet.helpdesk.plugins.knowledgebase.api.Category> categories = new ArrayList<>();
        // A category is listed when it or any descendant has articles, sorted by path ignoring
        // case.
        List<CategoryVO> allUsedCategories = allCategories.stream().filter( c -> isCategoryUsed( c, allCategories, usedCategoryIds ) )
            .sorted( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getPath(), b.getPath() ) ).collect( Collectors.toList() );
        for( CategoryVO categoryVO : allUsedCategories ) {
            // Category id 0 is never listed as a facet.
            if( categoryVO.getId() == 0 ) {
                continue;
            }
            // Counts include all descendants; see getNumberOfArticles.
            int articleCount = getNumberOfArticles( categoryVO, allCategories, usedCategoryIds );
            String displayName = categoryVO.getDisplayValue();
            if( displayName == null || displayName.isEmpty() ) {
                displayName = MSG.getMsg( "knowledgebase.category.none" );
            }
            categories.add( new Category( categoryVO.getId(), categoryVO.getPath(), getLevel( 0, categoryVO ), displayName, articleCount ) );
        }
        // Deleted categories are appended after the sorted live ones, and only for users with edit
        // and delete rights.
        categories.addAll( getAllDeletedCategories( user, articleIDs ) );
        return categories;
    }

    /**
     * Gets the nesting level of a category by following its parents up to the root.
     *
     * @param level
     *            the level counted so far
     * @param categoryVO
     *            the category
     * @return the nesting level of the category
     */
    private int getLevel( int level, CategoryVO categoryVO ) {
        // A category without a parent, or whose parent is missing or has id 0, is at the level
        // counted so far. Example: C under B under top-level A gives level 2 for C.
        if( categoryVO.getParentCategoryID() == null ) {
            return level;
        }
        CategoryVO parent = CategoryManager.getInstance().get( categoryVO.getParentCategoryID() );
        if( parent == null || parent.getId() == 0 ) {
            return level;
        }
        return getLevel( level + 1, parent );
    }

    /**
     * True if the category or any descendant has an entry in usedCategoryIds. Each call rescans
     * the full list to find children.
     */
    private boolean isCategoryUsed( CategoryVO category, List<CategoryVO> allCategories, Map<Integer, Integer> usedCategoryIds ) {
        if( usedCategoryIds.containsKey( Integer.valueOf( category.getId() ) ) ) {
            return true;
        }
        List<CategoryVO> children = allCategories.stream().filter( c -> Integer.valueOf( category.getId() ).equals( c.getParentCategoryID() ) ).collect( Collectors.toList() );
        for( CategoryVO child : children ) {
            if( isCategoryUsed( child, allCategories, usedCategoryIds ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the number of articles for a category and all of its children.
     *
     * @param category
     *            the category
     * @param allCategories
     *            all categories
     * @param usedCategoryIds
     *            all used category ids and article count map
     * @return the number of articles
     */
    private int getNumberOfArticles( CategoryVO category, List<CategoryVO> allCategories, Map<Integer, Integer> usedCategoryIds ) {
        // used only for displaying articles count, not for search
        int count = 0;
        // Example: a parent with 2 direct articles and one child with 3 gives 5.
        Integer usedCategoryEntry = usedCategoryIds.get( Integer.valueOf( category.getId() ) );
        if( usedCategoryEntry != null ) {
            count += usedCategoryEntry.intValue();
        }
        List<CategoryVO> children = allCategories.stream().filter( c -> Integer.valueOf( category.getId() ).equals( c.getParentCategoryID() ) ).collect( Collectors.toList() );
        for( CategoryVO c : children ) {
            count += getNumberOfArticles( c, allCategories, usedCategoryIds );
        }
        return count;
    }

    private List<LocalizedKey> getArticleLanguages( Set<Integer> articleIDs ) throws ServerDataException {
        List<LocalizedKey> usedLanguages = new ArrayList<>();
        try ( Connection con = getConnection();
                PreparedStatement pst = con.prepareStatement( SQL_GET_ALL_ARTICLE_LANGUAGES );
                ResultSet rs = pst.executeQuery(); ) {
            // Each language appears once even when several articles use it. The display name from
            // the joined language table falls back to the language id when no matching row exists.
            while( rs.next() ) {
                if( articleIDs != null ) {
                    int articleId = rs.getInt( "articleId" );
                    if( !articleIDs.contains( Integer.valueOf( articleId ) ) ) {
                        continue;
                    }
                }
                String language = rs.getString( "languageId" );
                String languageDisplayName = rs.getString( "Sprache" );
                LocalizedKey lang = new LocalizedKey( language, languageDisplayName == null ? language : languageDisplayName );
                if( !usedLanguages.contains( lang ) ) {
                    usedLanguages.add( lang );
                }
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
        // Sorted by language key ignoring case, not by display name.
        Collections.sort( usedLanguages, new Comparator<LocalizedKey>() {

            @Override
            public int compare( LocalizedKey o1, LocalizedKey o2 ) {
                return o1.getKey().compareToIgnoreCase( o2.getKey() );
            }
        } );
        return usedLanguages;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector#updateArticleCacheAndIndex(int)
     */
    @Override
    public void updateArticleCacheAndIndex( int articleId ) throws ServerDataException {
        // the table was changed and we have to remove it from the cache and update the index
        Article oldArticle = getArticle( articleId );
        knowledgeBaseCache.remove( Integer.valueOf( articleId ) );
        notifyListeners( NotifyType.modified, articleId, oldArticle );
    }

    /* (non-Javadoc)
     * @see com.inet.plugin.veto.VetoPower#getType()
     */
    public @Nonnull VetoType getType() {
        return KnowledgeBaseServerPlugin.VETO_TYPE;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector#createFuzzySearch(com.inet.helpdesk.plugins.knowledgebase.api.Article.ArticleKeys[])
     */
    @Override
    public @Nonnull FuzzySearch<Integer> createFuzzySearch( ArticleKeys... keys ) {
        // The fuzzy search is scoped only by the current user's permission expression; -1 and ""
        // disable the category and language filters.
        List<String> names = Arrays.asList( keys ).stream().map( Enum::name ).collect( Collectors.toList() );
        KnowledgeBaseSearchExpressions knowledgeBaseSearchExpressions = new KnowledgeBaseSearchExpressions( UserManager.getInstance().getCurrentUserAccount(), -1, "" );
        SearchCommand searchCommand = new SearchCommand( new SearchExpression[0] );
        knowledgeBaseSearchExpressions.addPermissionSearchExpression( searchCommand );
        return new FuzzySearch<>( searchEngine, searchCommand, names.toArray( new String[names.size()] ) );
    }

    /**
     * This is a internal class to handle the different calls to the indexer of the engine
     *
     */
    @InternalApi
    public final class KnowledgeBaseIndexerImpl implements KnowledgeBaseIndexer {

        /**
         * Performs a full reindex on the index of the Knowledge Base
         */
        @Override
        public synchronized void reIndex() {
            // Synchronized on the indexer object, so concurrent callers start reindexing one at a
            // time.
            searchEngine.reIndexAsync();
        }

        /*
         * (non-Javadoc)
         * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector.KnowledgeBaseIndexer#getIndexCount()
         */
        @Override
        public int getIndexCount() {
            // 0 until initialize has created the engine.
            if( searchEngine == null ) {
                return 0;
            }
            return searchEngine.getIndexCountOfIDs();
        }

        /* (non-Javadoc)
         * @see com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector.KnowledgeBaseIndexer#isRunning()
         */
        @Override
        public boolean isRunning() {
            // False before initialization.
            return searchEngine != null && searchEngine.isReindexRunning();
        }

        @Override
        public IndexerStatus getIndexerStatus() {
            if( searchEngine == null ) {
                // Neutral status before the engine exists.
                return new IndexerStatus( false, 0, 0, 0 );
            }
            return searchEngine.getIndexerStatus( getIndexCount() );
        }
    }

    /**
     * This class is responsible for holding all search expressions
     */
    public final class KnowledgeBaseSearchExpressions {

        /**
         * Each expression is null when it does not apply, and the matching add method then adds
         * nothing to the command.
         */
        private OrSearchExpression permissionSearchExpression;
        private AndSearchExpression languageSearchExpression;
        private OrSearchExpression categorySearchExpression;

        /**
         * Use this method to prepare all search expressions in this class
         *
         * @param user
         * @param categoryId
         * @param language
         */
        public KnowledgeBaseSearchExpressions( UserAccount user, int categoryId, String language ) {
            // Built once per request and reused for every command that request runs.
            this.permissionSearchExpression = preparePermissionSearchExpression( user );
            this.languageSearchExpression = prepareLanguageSearchExpression( language );
            this.categorySearchExpression = prepareCategorySearchExpression( user, categoryId );
        }

        private void addCategorySearchExpression( SearchCommand searchCommand ) {
            if( categorySearchExpression != null ) {
                searchCommand.getSearchExpression().add( categorySearchExpression );
            }
        }

        private void addLanguageSearchExpression( SearchCommand searchCommand ) {
            if( languageSearchExpression != null ) {
                searchCommand.getSearchExpression().add( languageSearchExpression );
            }
        }

        private void addPermissionSearchExpression( SearchCommand searchCommand ) {
            if( permissionSearchExpression != null ) {
                searchCommand.getSearchExpression().add( permissionSearchExpression );
            }
        }

        /**
         * A negative categoryId means no category filter. Otherwise the result matches the
         * category and all its descendants.
         */
        private OrSearchExpression prepareCategorySearchExpression( UserAccount user, int categoryId ) {
            OrSearchExpression categorySearchExpression = null;
            if( categoryId >= 0 ) {
                categorySearchExpression = new OrSearchExpression();
                categorySearchExpression.add( new SearchCondition( ArticleKeys.ARTICLE_CATEGORYID.name(), SearchTermOperator.Equals, String.valueOf( categoryId ) ) );
                List<CategoryVO> allCategories = CategoryManager.getInstance().getAll( false );
                addCategorySearchCondition( categorySearchExpression, allCategories, categoryId );
            }
            return categorySearchExpression;
        }

        private AndSearchExpression prepareLanguageSearchExpression( String language ) {
            AndSearchExpression languageSearchExpression = null;
            // Null or empty disables the filter; otherwise the language id must equal the given
            // value.
            if( language != null && !language.isEmpty() ) {
                languageSearchExpression = new AndSearchExpression();
                languageSearchExpression.add( new SearchCondition( ArticleKeys.ARTICLE_LANGUAGEID.name(), SearchTermOperator.Equals, language ) );
            }
            return languageSearchExpression;
        }

        /**
         * Without KNOWLEDGE_BASE access this returns null and no permission condition is added.
         * With it, the result ORs published articles, location articles for the user's location,
         * and, depending on further permissions, all location articles, supporter articles and
         * articles in review. checkAccess takes no user argument; the location value comes from
         * the passed user.
         */
        private OrSearchExpression preparePermissionSearchExpression( UserAccount user ) {
            OrSearchExpression permissionSearchExpression = null;
            if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE ) ) {
                // all articles (not drafts) or own location
                permissionSearchExpression = new OrSearchExpression();
                permissionSearchExpression.add(
                                                new SearchCondition( ArticleKeys.ARTICLE_PUBLISHSTATE.name(), SearchTermOperator.Equals, PublishState.ALL.name() ) );
                AndSearchExpression myLocationSearchExpression = new AndSearchExpression();
                myLocationSearchExpression.add( new SearchCondition( ArticleKeys.ARTICLE_PUBLISHSTATE.name(), SearchTermOperator.Equals, PublishState.LOCATION.name() ) );
                Integer userLocation = user.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
                if( userLocation != null ) {
                    myLocationSearchExpression.add(
                                                    new SearchCondition( ArticleKeys.ARTICLE_LOCATIONID.name(), SearchTermOperator.Equals, userLocation.toString() ) );
                }
                permissionSearchExpression.add( myLocationSearchExpression );
            }
            if( permissionSearchExpression != null && SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_ALL_LOCATIONS ) ) {
                // all locations
                permissionSearchExpression.add( new SearchCondition( ArticleKeys.ARTICLE_PUBLISHSTATE.name(), SearchTermOperator.Equals, PublishState.LOCATION.name() ) );
            }
            if( permissionSearchExpression != null && SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_SUPPORTER ) ) {
                permissionSearchExpression.add(
                                                new SearchCondition( ArticleKeys.ARTICLE_PUBLISHSTATE.name(), SearchTermOperator.Equals, PublishState.SUPPORTER.name() ) );
            }
            if( permissionSearchExpression != null && SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) ) {
                permissionSearchExpression.add(
                                                new SearchCondition( ArticleKeys.ARTICLE_PUBLISHSTATE.name(), SearchTermOperator.Equals, PublishState.INREVIEW.name() ) );
            }
            return permissionSearchExpression;
        }
    }

    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "No String can be injected in sql" )
    public List<Integer> getArticlesUsingLocation( List<LocationVO> locations ) throws ServerDataException {
        // An empty list returns at once, since it would produce an empty IN list. Ids are joined
        // as numbers, so locations 3 and 5 give "IN (3,5)".
        ArrayList<Integer> articleIds = new ArrayList<>();
        if( locations.isEmpty() ) {
            return articleIds;
        }

        String sql = "SELECT articleId FROM tblKnowledgeBase WHERE locationId IN ("
                + locations.stream().map( l -> String.valueOf( l.getId() ) ).collect( Collectors.joining( "," ) ) + ")";

        try ( Connection con = getConnection();
                PreparedStatement pst = con.prepareStatement( sql );
                ResultSet rs = pst.executeQuery(); ) {
            while( rs.next() ) {
                articleIds.add( Integer.valueOf( rs.getInt( "articleId" ) ) );
            }
        } catch( SQLException e ) {
            throw new ServerDataException( e );
        }
        return articleIds;
    }

    @Override
    public @Nonnull IndexSearchEngine<Integer> getSearchEngine() {
        // Null until initialize has created the engine.
        return searchEngine;
    }
}
