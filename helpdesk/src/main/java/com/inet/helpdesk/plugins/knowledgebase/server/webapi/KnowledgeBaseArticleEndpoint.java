/*
 * Exposes knowledge base articles through the web API, with static operations for searching,
 * listing search tags, creating and resolving, and instance operations that act on one article. A
 * resolved or created instance holds the article's fields in memory, and each setter records the
 * property's name in changedProperties. commit() reloads the stored article, takes the stored
 * values of any property no setter touched, then validates and normalizes. It then writes only the
 * changed properties through the KnowledgeBaseConnector and marks the instance as stored. Storage
 * failures anywhere become an HTTP 500 ApiException built by storageFailure, while ApiExceptions
 * raised earlier are rethrown unchanged.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.ArticleSearchResult;
import com.inet.helpdesk.plugins.knowledgebase.api.Category;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachment;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseUtils;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.DataHandler;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-side endpoint for listing, resolving and modifying knowledge base articles.
 */
@ApiEndpoint(path = "/knowledgebase/articles")
@InternalApi
public final class KnowledgeBaseArticleEndpoint {

  /**
   * Default and maximum are equal, so normalizeLimit never returns more than 100 and a missing
   * limit also gives 100.
   */
  private static final int DEFAULT_SEARCH_LIMIT = 100;
  private static final int MAX_SEARCH_LIMIT = 100;
  /**
   * Total length of a preview text including its "..." suffix; previewText keeps 197 characters of
   * a longer text and then adds three dots.
   */
  private static final int PREVIEW_MAX_LENGTH = 200;

  /**
   * These names serve two purposes: they are the keys stored in changedProperties, and they are
   * the field names reported in bad-request errors from validateAndNormalize.
   */
  private static final String TITLE_PROPERTY = "title";
  private static final String PROBLEM_PROPERTY = "problem";
  private static final String SOLUTION_PROPERTY = "solution";
  private static final String PUBLISH_STATE_PROPERTY = "publishState";
  private static final String CATEGORY_PROPERTY = "categoryId";
  private static final String LOCATION_PROPERTY = "locationId";
  private static final String LANGUAGE_PROPERTY = "languageId";
  private static final String TICKET_PROPERTY = "refTicketId";
  private static final String PINNED_PROPERTY = "pinned";

  /**
   * Holds -1 until the first successful commit of a new article, which then stores the id that
   * createArticle returns.
   */
  private int articleId;
  @Nullable
  private String title;
  @Nullable
  private String problem;
  @Nullable
  private String solution;
  /**
   * setPublishState can still store null here; commit rejects a null state with a bad request
   * before anything is written.
   */
  @Nonnull
  private PublishState publishState;
  private int categoryId;
  /**
   * -1 means no location. copyFromArticle and rebaseUnchangedProperties map a persisted 0 to -1
   * unless the persisted state is LOCATION.
   */
  private int locationId;
  @Nullable
  private String languageId;
  /**
   * -1 means no reference. Values below -1 fail validateTicketReference, and getRefTicketId may
   * report -1 even when this field holds an id.
   */
  private int refTicketId;
  private boolean pinned;
  private long createdOn;
  private long lastModified;
  private int lastEditorId;

  /**
   * Decides whether commit updates a reloaded article or creates a new one, and whether
   * isValidCategory may accept one of the article's deleted categories.
   */
  private boolean stored;
  /**
   * Filled by the setters and read by commit. Unchanged properties are rebased onto stored values,
   * and only changed ones are applied; the set is cleared only after a successful commit.
   */
  private final Set<String> changedProperties = new HashSet<>();

  /**
   * Used by resolve for an article that is already persisted, so the instance starts out stored
   * with no changed properties.
   */
  private KnowledgeBaseArticleEndpoint( @Nonnull Article article )
  {
    stored = true;
    copyFromArticle( article );
  }

  /**
   * Defaults for an unsaved article. The empty title and solution fail validation, so a client
   * must set both before commit. The language is taken from the client locale of the current
   * thread.
   */
  private KnowledgeBaseArticleEndpoint()
  {
    articleId = -1;
    title = "";
    problem = null;
    solution = "";
    publishState = PublishState.INREVIEW;
    categoryId = 0;
    locationId = -1;
    languageId = currentClientLanguage();
    refTicketId = -1;
    pinned = false;
    createdOn = 0L;
    lastModified = 0L;
    lastEditorId = 0;
    stored = false;
  }

  /**
   * Searches readable articles for the current user. An empty query returns the front-page articles.
   */
  @Get
  public static @Nonnull SearchResult list( @Nullable String query, @Nullable String searchId,
                                            @Nullable Integer categoryId, @Nullable String language,
                                            @Nullable Integer limit )
  {
    // The query is trimmed and lower-cased. An empty result switches from text search to
    // front-page mode.
    String normalizedQuery = normalizeQuery( query );
    String normalizedSearchId = normalizeOptional( searchId );
    String normalizedLanguage = normalizeOptionalLanguage( language );
    // A missing category filter is passed to the connector as -1.
    int normalizedCategoryId = categoryId == null ? -1 : categoryId.intValue();
    int normalizedLimit = normalizeLimit( limit );
    // Besides choosing the connector call, this flag decides whether previews carry a plain-text
    // excerpt.
    boolean search = !normalizedQuery.isEmpty();

    ArticleSearchResult searchResult;
    try {
      KnowledgeBaseConnector connector = connector();
      // In front-page mode the connector gets min(10, limit) and the full limit as two separate
      // counts; for example, limit 30 passes 10 and 30, and limit 5 passes 5 and 5.
      searchResult = search ? connector.searchArticles( currentUser(), normalizedQuery, normalizedSearchId,
                                                        normalizedCategoryId, normalizedLanguage, normalizedLimit )
                            : connector.getFrontArticles( currentUser(), normalizedCategoryId, normalizedLanguage,
                                                          Math.min( 10, normalizedLimit ), normalizedLimit );
    } catch( ServerDataException | RuntimeException e ) {
      // ApiException is unchecked, so one from connector() lands in this catch; rethrowing it
      // keeps it from being wrapped a second time as a storage error.
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }

    // A null connector result still yields suggestions for the query, with empty article, category
    // and language lists and no further pages.
    if( searchResult == null ) {
      return new SearchResult( List.of(), List.of(), List.of(), suggestions( normalizedQuery ), false );
    }

    UserAccount currentUser = currentUser();
    // Favorites are loaded once for the whole page. With no signed-in user, favoriteArticleIds
    // returns an empty set and every preview is non-favorite.
    Set<Integer> favoriteIds = favoriteArticleIds( currentUser );
    List<ArticlePreview> articles = new ArrayList<>();
    List<Article> sourceArticles = searchResult.getArticles();
    if( sourceArticles != null ) {
      for( Article article : sourceArticles ) {
        // Readability is checked again for each article, and unreadable or null entries are
        // dropped silently. The page can therefore hold fewer previews than the limit, while
        // hasMore still comes from the connector's result.
        if( article != null && isReadable( article ) ) {
          boolean favorite = favoriteIds.contains( Integer.valueOf( article.getArticleId() ) );
          articles.add( preview( article, favorite, search ) );
        }
      }
    }
    return new SearchResult( articles, categoryPreviews( searchResult.getCategories() ),
                             languagePreviews( searchResult.getLanguages() ),
                             suggestions( normalizedQuery ), searchResult.isHasMoreEntries() );
  }

  /**
   * Returns all search tags of the knowledge base search engine, keyed by tag.
   */
  @Action( path = "search-tags", method = ApiHttpMethod.GET )
  public static @Nonnull Map<String, String> searchTags()
  {
    try {
      IndexSearchEngine<Integer> searchEngine = connector().getSearchEngine();
      if( searchEngine == null ) {
        throw storageFailure( new IllegalStateException( "The knowledge base search engine is unavailable." ) );
      }
      // LinkedHashMap keeps the engine's tag order. If two tags share a key, the later display
      // name replaces the earlier one.
      Map<String, String> result = new LinkedHashMap<>();
      for( SearchTag tag : searchEngine.getTags() ) {
        if( tag != null ) {
          result.put( tag.getTag(), tag.getDisplayName() );
        }
      }
      // The caller gets a read-only view, so the response map cannot be changed after it is built.
      return Collections.unmodifiableMap( result );
    } catch( RuntimeException e ) {
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }
  }

  /**
   * Creates a new transient article object for the current user.
   */
  @Create
  public static @Nonnull KnowledgeBaseArticleEndpoint create()
  {
    // Edit permission is checked when the transient object is created and again in commit, so an
    // unprivileged caller cannot get past either step.
    requireEditPermission();
    return new KnowledgeBaseArticleEndpoint();
  }

  /**
   * Resolves an existing readable article by id.
   */
  @Resolve
  public static @Nullable KnowledgeBaseArticleEndpoint resolve( @Nonnull Integer articleId )
  {
    // A missing article and an unreadable one both give null, so the caller sees the same result
    // for either case.
    Article article = loadArticle( articleId.intValue() );
    if( article == null || !isReadable( article ) ) {
      return null;
    }
    return new KnowledgeBaseArticleEndpoint( article );
  }

  /**
   * @return the persistent article id, or -1 for an unsaved transient article
   */
  @Get
  public int getArticleId()
  {
    return articleId;
  }

  /**
   * @return the article title
   */
  @Get
  public @Nullable String getTitle()
  {
    return title;
  }

  /**
   * Sets the article title.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setTitle( @Nullable String title )
  {
    this.title = title;
    // Recording the name makes commit write the title even when it equals the stored value, and
    // keeps rebaseUnchangedProperties from overwriting it.
    changedProperties.add( TITLE_PROPERTY );
  }

  /**
   * @return the article problem as client-compatible HTML
   */
  @Get
  public @Nullable String getProblem()
  {
    // Stored HTML holds server-side attachment paths; they are converted to client paths on every
    // read. normalizedHtml converts them back when commit runs.
    return clientHtml( problem );
  }

  /**
   * Sets the article problem in client-compatible HTML format.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setProblem( @Nullable String problem )
  {
    // Stored as sent; conversion to server paths and compaction happen only in
    // validateAndNormalize.
    this.problem = problem;
    changedProperties.add( PROBLEM_PROPERTY );
  }

  /**
   * @return the article solution as client-compatible HTML
   */
  @Get
  public @Nullable String getSolution()
  {
    return clientHtml( solution );
  }

  /**
   * Sets the article solution in client-compatible HTML format.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setSolution( @Nullable String solution )
  {
    this.solution = solution;
    changedProperties.add( SOLUTION_PROPERTY );
  }

  /**
   * @return the article publication state
   */
  @Get
  public @Nonnull PublishState getPublishState()
  {
    return publishState;
  }

  /**
   * Sets the article publication state.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setPublishState( @Nullable PublishState publishState )
  {
    // Null is accepted here and only rejected in commit.
    this.publishState = publishState;
    changedProperties.add( PUBLISH_STATE_PROPERTY );
  }

  /**
   * @return the category id
   */
  @Get
  public int getCategoryId()
  {
    return categoryId;
  }

  /**
   * Sets the category id. A {@code null} value is stored as {@code -1}.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setCategoryId( @Nullable Integer categoryId )
  {
    // Negative ids, including the -1 for null, fail validation at commit.
    this.categoryId = categoryId == null ? -1 : categoryId.intValue();
    changedProperties.add( CATEGORY_PROPERTY );
  }

  /**
   * @return the location/entry id, or -1 when no location is assigned
   */
  @Get
  public int getLocationId()
  {
    return locationId;
  }

  /**
   * Sets the location/entry id. A {@code null} value is stored as {@code -1}.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setLocationId( @Nullable Integer locationId )
  {
    // Unless the publish state is LOCATION, commit accepts only -1 here.
    this.locationId = locationId == null ? -1 : locationId.intValue();
    changedProperties.add( LOCATION_PROPERTY );
  }

  /**
   * @return the language key
   */
  @Get
  public @Nullable String getLanguageId()
  {
    return languageId;
  }

  /**
   * Sets the language key.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setLanguageId( @Nullable String languageId )
  {
    // Trimmed and lower-cased; null becomes an empty string, which commit rejects as a missing
    // language.
    this.languageId = normalizeOptionalLanguage( languageId );
    changedProperties.add( LANGUAGE_PROPERTY );
  }

  /**
   * @return the referenced ticket id, or -1 when no readable reference is set
   */
  @Get
  public int getRefTicketId()
  {
    // Besides the unset case, this returns -1 when the ticketlist plugin is not loaded, the ticket
    // no longer exists or the current user has no access to it; refTicketId itself keeps its
    // value.
    TicketDisplay ticket = safeTicket( refTicketId );
    return ticket == null ? -1 : ticket.id();
  }

  /**
   * Sets a ticket reference. A {@code null} value is stored as {@code -1}.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setRefTicketId( @Nullable Integer refTicketId )
  {
    // Any value is kept here; validateTicketReference checks the range and whether the ticket
    // exists at commit.
    this.refTicketId = refTicketId == null ? -1 : refTicketId.intValue();
    changedProperties.add( TICKET_PROPERTY );
  }

  /**
   * @return whether the article is pinned
   */
  @Get
  public boolean isPinned()
  {
    return pinned;
  }

  /**
   * Sets the pinned state. Editing permission is required immediately.
   */
  @com.inet.plugin.webapi.api.annotation.Set
  public void setPinned( boolean pinned )
  {
    // Unlike the other setters, this one checks edit permission as soon as it is called, so
    // setting the flag fails even before commit.
    requireEditPermission();
    this.pinned = pinned;
    changedProperties.add( PINNED_PROPERTY );
  }

  /**
   * @return creation date in milliseconds
   */
  @Get
  public long getCreatedOn()
  {
    return createdOn;
  }

  /**
   * @return last modification date in milliseconds
   */
  @Get
  public long getLastModified()
  {
    return lastModified;
  }

  /**
   * @return the last editor id, or {@code null} when unavailable
   */
  @Get
  public @Nullable String getLastEditor()
  {
    UserAccount user = HDUsersAndGroups.getUserAccount( lastEditorId );
    // Returns the account's ID as a string, not the numeric editor id stored in lastEditorId.
    return user == null || user.getID() == null ? null : user.getID().toString();
  }

  /**
   * @return whether the article is marked as favorite by the current user
   */
  @Get
  public boolean isFavorite()
  {
    // The connector is asked on each call. Without a signed-in user the set is empty and the
    // result is false.
    return favoriteArticleIds( currentUser() ).contains( Integer.valueOf( articleId ) );
  }

  /**
   * Resolves display values for stored references.
   */
  @Get
  public @Nonnull ResolvedDisplay getResolved()
  {
    // Each reference is resolved live on every read, and any of the four parts can be null when it
    // cannot be resolved or shown.
    return new ResolvedDisplay( resolveCategory( categoryId, articleId ), resolveLocation( locationId ),
                                resolveEditor( lastEditorId ), safeTicket( refTicketId ) );
  }

  /**
   * Returns attachment metadata with client-side attachment URLs.
   */
  @Get
  public @Nonnull List<@Nonnull AttachmentMetadata> getAttachments()
  {
    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
    // Without the attachments plugin, an article has no attachment list rather than an error.
    if( !pluginManager.isPluginLoaded( "attachments" ) ) {
      return List.of();
    }
    try {
      KnowledgeBaseAttachmentConnector attachmentConnector =
              pluginManager.getSingleInstance( KnowledgeBaseAttachmentConnector.class );
      if( attachmentConnector == null ) {
        throw storageFailure( new IllegalStateException( "The knowledge base attachment connector is unavailable." ) );
      }
      List<KnowledgeBaseAttachment> attachments = attachmentConnector.getAttachments( articleId, true );
      if( attachments == null ) {
        return List.of();
      }
      List<AttachmentMetadata> result = new ArrayList<>();
      for( KnowledgeBaseAttachment attachment : attachments ) {
        if( attachment != null ) {
          // Null names and types become empty strings. The server path is rewritten into a client
          // URL by clientAttachmentUrl.
          result.add( new AttachmentMetadata( safeText( attachment.getName() ), safeText( attachment.getType() ),
                                              clientAttachmentUrl( attachment.getServerpath() ),
                                              attachment.getLastModified(), attachment.getSize(), attachment.isEmbedded() ) );
        }
      }
      return List.copyOf( result );
    } catch( ServerDataException | RuntimeException e ) {
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }
  }

  /**
   * Persists changed article properties and the pinned flag.
   */
  @Commit
  public void commit()
  {
    // Permission is checked first, then a signed-in user is required because the last editor id
    // comes from that account.
    requireEditPermission();
    UserAccount currentUser = currentUser();
    if( currentUser == null ) {
      throw ApiException.forbidden( "knowledgebase_user_required", "A signed-in user is required." );
    }

    // A stored article is reloaded, so changes are merged onto the latest persisted state. If it
    // has since disappeared or become unreadable, commit fails with 404.
    Article current = stored ? loadArticle( articleId ) : null;
    if( stored ) {
      if( current == null || !isReadable( current ) ) {
        throw ApiException.notFound( "article_not_found", "The article does not exist or is not readable." );
      }
    }

    if( current != null ) {
      // Untouched fields take the reloaded values so that validation checks the current state. For
      // example, a client that only sets the title is validated against the solution and category
      // stored now, not those from when it resolved the article.
      rebaseUnchangedProperties( current );
    }
    // This runs before any write, so a bad request leaves storage untouched. It also trims and
    // normalizes title, solution, problem and language in place.
    validateAndNormalize();

    // Copying every entry of the loaded article keeps values that this endpoint has no property
    // for; a new article starts from an empty Article.
    Article article = current == null ? new Article() : copyArticle( current );
    // Captured before the changes are applied; it is -1 for a new article, and createArticle
    // supplies the real id below.
    int targetArticleId = articleId;
    // For a new article every property is written, not just the ones recorded by setters.
    applyChangedProperties( article, current == null );
    article.setArticleId( targetArticleId );
    // Editor and modification time are always set on the server side from the signed-in user and
    // the current clock, never from client input.
    article.setLastEditorId( HDUsersAndGroups.getUserID( currentUser ) );
    article.setLastModified( System.currentTimeMillis() );

    try {
      KnowledgeBaseConnector connector = connector();
      if( current == null ) {
        articleId = connector.createArticle( article );
        // The new id is copied into the article so that copyFromArticle below picks it up.
        article.setArticleId( articleId );
      } else {
        connector.updateArticle( article );
      }
      // A new article saves its pin state only when it is pinned. An existing one saves it only
      // when the setter ran and the value differs; for example, stored true and set to true makes
      // no call.
      boolean newPinnedState = current == null ? pinned
                                               : ( changedProperties.contains( PINNED_PROPERTY )
                                                   && current.isPinned() != pinned );
      if( newPinnedState ) {
        connector.savePinState( articleId, pinned );
      }
    } catch( ServerDataException | RuntimeException e ) {
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }

    // After a successful write the instance mirrors the persisted article, and the cleared change
    // set means the next commit writes only properties set after this one.
    stored = true;
    copyFromArticle( article );
    changedProperties.clear();
  }

  /**
   * Deletes the stored article and its assigned attachments.
   */
  @Delete
  public void delete()
  {
    requireEditPermission();
    // The article must exist and be readable to the current user even when that user has edit
    // permission.
    Article current = loadArticle( articleId );
    if( current == null || !isReadable( current ) ) {
      throw ApiException.notFound( "article_not_found", "The article does not exist or is not readable." );
    }
    try {
      ServerPluginManager pluginManager = ServerPluginManager.getInstance();
      KnowledgeBaseAttachmentConnector attachmentConnector = null;
      // The attachment connector is looked up before deleting, so a missing connector fails the
      // request before the article is removed.
      if( pluginManager.isPluginLoaded( "attachments" ) ) {
        attachmentConnector = pluginManager.getSingleInstance( KnowledgeBaseAttachmentConnector.class );
        if( attachmentConnector == null ) {
          throw storageFailure( new IllegalStateException( "The knowledge base attachment connector is unavailable." ) );
        }
      }
      KnowledgeBaseConnector connector = connector();
      // The article is deleted before its attachments; if attachment deletion then fails, the
      // request reports a storage error while the article is already gone.
      connector.deleteArticle( articleId );
      if( attachmentConnector != null ) {
        attachmentConnector.deleteAllAttachments( articleId );
      }
    } catch( ServerDataException | RuntimeException e ) {
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }
  }

  /**
   * Sets or clears the favorite state for the current user.
   */
  @Action( path = "favorite", method = ApiHttpMethod.PUT )
  public void updateFavorite( @Nonnull FavoriteUpdate favoriteUpdate )
  {
    // Only readability is required here, not edit permission, so any reader can mark an article as
    // a favorite.
    Article current = loadArticle( articleId );
    if( current == null || !isReadable( current ) ) {
      throw ApiException.notFound( "article_not_found", "The article does not exist or is not readable." );
    }
    UserAccount currentUser = currentUser();
    if( currentUser == null ) {
      throw ApiException.forbidden( "knowledgebase_user_required", "A signed-in user is required." );
    }
    try {
      KnowledgeBaseConnector connector = connector();
      // The favorite flag is stored per user, keyed by the signed-in user's numeric id.
      connector.saveFavState( articleId, favoriteUpdate.favorite(), HDUsersAndGroups.getUserID( currentUser ) );
    } catch( ServerDataException | RuntimeException e ) {
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }
  }

  /**
   * Overwrites every field with the persisted values, including id and timestamps, but leaves
   * changedProperties and stored to the caller.
   */
  private void copyFromArticle( @Nonnull Article article )
  {
    articleId = article.getArticleId();
    title = article.getTitle();
    problem = article.getProblem();
    solution = article.getSolution();
    publishState = article.getPublishState();
    categoryId = article.getCategoryId();
    int persistedLocationId = article.getLocationId();
    // For example, persisted location 0 with state INREVIEW becomes -1, while 0 with state
    // LOCATION stays 0 and 5 with any state stays 5.
    locationId = publishState == PublishState.LOCATION || persistedLocationId != 0 ? persistedLocationId : -1;
    languageId = article.getLanguageId();
    refTicketId = article.getRefTicketId();
    pinned = article.isPinned();
    createdOn = article.getCreatedOn();
    lastModified = article.getLastModified();
    lastEditorId = article.getLastEditorId();
  }

  private static @Nonnull Article copyArticle( @Nonnull Article article )
  {
    Article copy = new Article();
    // Relies on Article taking all entries of another article through putAll, so the copy carries
    // every stored value.
    copy.putAll( article );
    return copy;
  }

  /**
   * Only properties without a setter call are refreshed; changed ones keep the client's values so
   * that commit can validate the merged result.
   */
  private void rebaseUnchangedProperties( @Nonnull Article current )
  {
    if( !changedProperties.contains( TITLE_PROPERTY ) ) {
      title = current.getTitle();
    }
    if( !changedProperties.contains( PROBLEM_PROPERTY ) ) {
      problem = current.getProblem();
    }
    if( !changedProperties.contains( SOLUTION_PROPERTY ) ) {
      solution = current.getSolution();
    }
    if( !changedProperties.contains( PUBLISH_STATE_PROPERTY ) ) {
      publishState = current.getPublishState();
    }
    if( !changedProperties.contains( CATEGORY_PROPERTY ) ) {
      categoryId = current.getCategoryId();
    }
    if( !changedProperties.contains( LOCATION_PROPERTY ) ) {
      int persistedLocationId = current.getLocationId();
      // The mapping uses the persisted publish state, not a state the client may have changed. For
      // example, a stored LOCATION article at location 7 whose state is changed without clearing
      // the location keeps 7 and then fails as "location not allowed".
      locationId = current.getPublishState() == PublishState.LOCATION || persistedLocationId != 0 ? persistedLocationId : -1;
    }
    if( !changedProperties.contains( LANGUAGE_PROPERTY ) ) {
      languageId = current.getLanguageId();
    }
    if( !changedProperties.contains( TICKET_PROPERTY ) ) {
      refTicketId = current.getRefTicketId();
    }
    if( !changedProperties.contains( PINNED_PROPERTY ) ) {
      pinned = current.isPinned();
    }
  }

  /**
   * Returns whatever the connector gives for the id; lookup failures become a 500 error instead of
   * null.
   */
  private static @Nullable Article loadArticle( int articleId )
  {
    try {
      return connector().getArticle( articleId );
    } catch( ServerDataException | RuntimeException e ) {
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }
  }

  /**
   * Writes a property into the article only for a new article or when a setter recorded it, so
   * stored values of untouched properties survive in the copy.
   */
  private void applyChangedProperties( @Nonnull Article article, boolean createNew )
  {
    if( createNew || changedProperties.contains( TITLE_PROPERTY ) ) {
      article.setTitle( title );
    }
    if( createNew || changedProperties.contains( PROBLEM_PROPERTY ) ) {
      article.setProblem( problem );
    }
    if( createNew || changedProperties.contains( SOLUTION_PROPERTY ) ) {
      article.setSolution( solution );
    }
    if( createNew || changedProperties.contains( PUBLISH_STATE_PROPERTY ) ) {
      article.setPublishState( publishState );
    }
    if( createNew || changedProperties.contains( CATEGORY_PROPERTY ) ) {
      article.setCategoryId( categoryId );
    }
    if( createNew || changedProperties.contains( LOCATION_PROPERTY ) ) {
      article.setLocationId( locationId );
    }
    if( createNew || changedProperties.contains( LANGUAGE_PROPERTY ) ) {
      article.setLanguageId( languageId );
    }
    if( createNew || changedProperties.contains( TICKET_PROPERTY ) ) {
      article.setRefTicketId( refTicketId );
    }
    // Pinned is always written into the article; whether the connector's separate pin-state call
    // is made is decided in commit.
    article.setPinned( pinned );
  }

  /**
   * Checks run in a fixed order and the first failure is the error reported: title, solution,
   * language, publish state, category, location, then ticket.
   */
  private void validateAndNormalize()
  {
    title = title == null ? null : title.trim();
    if( title == null || title.isEmpty() ) {
      throw ApiException.badRequest( "article_title_required", "An article title is required.", "body", TITLE_PROPERTY );
    }
    // The solution is converted to server attachment paths and compacted before the blank check;
    // markup that yields no text is rejected like a missing solution.
    solution = normalizedHtml( solution );
    if( isBlankHtml( solution ) ) {
      throw ApiException.badRequest( "article_solution_required", "An article solution is required.", "body", SOLUTION_PROPERTY );
    }
    // Unlike the solution, the problem may stay null or blank.
    problem = normalizedHtml( problem );
    languageId = normalizeOptionalLanguage( languageId );
    if( languageId.isEmpty() ) {
      throw ApiException.badRequest( "article_language_required", "An article language is required.", "body", LANGUAGE_PROPERTY );
    }
    if( publishState == null ) {
      throw ApiException.badRequest( "article_publish_state_required", "An article publish state is required.", "body", PUBLISH_STATE_PROPERTY );
    }
    // A category must exist and not be deleted, unless the article is stored and the connector
    // lists that deleted category for it.
    if( categoryId < 0 || !isValidCategory( categoryId ) ) {
      throw ApiException.badRequest( "article_category_invalid", "The article category is invalid.", "body", CATEGORY_PROPERTY );
    }
    // LOCATION needs a non-negative id found among the location entries; any other state needs
    // exactly -1, so a leftover location id is rejected instead of being dropped silently.
    if( publishState == PublishState.LOCATION ) {
      if( locationId < 0 || resolveLocation( locationId ) == null ) {
        throw ApiException.badRequest( "article_location_required", "A valid location is required for a location article.", "body", LOCATION_PROPERTY );
      }
    } else if( locationId != -1 ) {
      throw ApiException.badRequest( "article_location_not_allowed", "A location is only valid for location articles.", "body", LOCATION_PROPERTY );
    }
    validateTicketReference();
  }

  private boolean isValidCategory( int categoryId )
  {
    CategoryVO category = CategoryManager.getInstance().get( categoryId );
    if( category != null && !category.isDeleted() ) {
      return true;
    }
    // New articles cannot be given a deleted category.
    if( !stored ) {
      return false;
    }
    try {
      // Asks for the deleted categories of this article only, and accepts the id when one of them
      // matches.
      List<Category> deletedCategories = connector().getAllDeletedCategories( currentUser(), Set.of( Integer.valueOf( articleId ) ) );
      return deletedCategories != null && deletedCategories.stream()
                                                           .anyMatch( deleted -> deleted != null && deleted.getId() == categoryId );
    } catch( ServerDataException | RuntimeException e ) {
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }
  }

  private void validateTicketReference()
  {
    // -1 means no reference and skips the lookup; any other negative value is rejected.
    if( refTicketId < -1 ) {
      throw ApiException.badRequest( "article_ticket_reference_invalid", "The ticket reference is invalid.", "body", TICKET_PROPERTY );
    }
    if( refTicketId == -1 ) {
      return;
    }
    try {
      TicketDataConnector ticketDataConnector = ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );
      if( ticketDataConnector == null ) {
        throw storageFailure( new IllegalStateException( "The ticket connector is unavailable." ) );
      }
      // Only existence is checked, in the supporter context; unlike safeTicket, the current user's
      // access to the ticket is not checked here.
      Ticket ticket = ticketDataConnector.getTicket( ContextType.supporter, refTicketId, TicketDataConnector.TicketText.NONE );
      if( ticket == null ) {
        throw ApiException.badRequest( "article_ticket_reference_invalid", "The referenced ticket does not exist.", "body", TICKET_PROPERTY );
      }
    } catch( ApiException e ) {
      throw e;
    } catch( ServerDataException | RuntimeException e ) {
      throw storageFailure( e );
    }
  }

  private static boolean isReadable( @Nonnull Article article )
  {
    try {
      // A denied read throws ClientMessageException, which means false. Any other runtime failure
      // is logged at debug level and also counts as unreadable.
      KnowledgeBaseUtils.checkPermissionToReadArticle( currentUser(), article );
      return true;
    } catch( ClientMessageException ignore ) {
      return false;
    } catch( RuntimeException e ) {
      KnowledgeBaseServerPlugin.LOGGER.debug( e );
      return false;
    }
  }

  private static void requireEditPermission()
  {
    // This is a system-wide permission, not a check on any single article.
    if( !SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) ) {
      throw ApiException.forbidden( "knowledgebase_edit_required", "Knowledge Base edit permission is required." );
    }
  }

  private static @Nonnull KnowledgeBaseConnector connector()
  {
    try {
      KnowledgeBaseConnector connector = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
      // A missing connector is turned into an IllegalStateException so that the catch below wraps
      // it into the same 500 error as other failures.
      if( connector == null ) {
        throw new IllegalStateException( "The knowledge base connector is unavailable." );
      }
      return connector;
    } catch( RuntimeException e ) {
      if( e instanceof ApiException ) {
        throw (ApiException)e;
      }
      throw storageFailure( e );
    }
  }

  private static @Nullable UserAccount currentUser()
  {
    // May return null when no user is signed in; callers either check for null or pass it on to
    // methods that take it as nullable.
    return UserManager.getInstance().getCurrentUserAccount();
  }

  /**
   * ServerDataException is logged and yields an empty set, while runtime failures such as an
   * unavailable connector still propagate as errors.
   */
  private static @Nonnull Set<Integer> favoriteArticleIds( @Nullable UserAccount user )
  {
    if( user == null ) {
      return Set.of();
    }
    try {
      Set<Integer> result = connector().getFavoriteArticleIds( HDUsersAndGroups.getUserID( user ) );
      // A null result becomes an empty set; otherwise an immutable copy is returned.
      return result == null ? Set.of() : Set.copyOf( result );
    } catch( ServerDataException e ) {
      KnowledgeBaseServerPlugin.LOGGER.debug( e );
      return Set.of();
    }
  }

  private static @Nonnull ArticlePreview preview( @Nonnull Article article, boolean favorite, boolean includePreviewText )
  {
    // The location id is taken as persisted, without the 0 to -1 mapping that copyFromArticle
    // applies.
    return new ArticlePreview( article.getArticleId(), article.getTitle(),
                               includePreviewText ? previewText( article ) : null, article.getPublishState(),
                               article.getCategoryId(), article.getLocationId(), article.getLanguageId(),
                               article.getCreatedOn(), article.getLastModified(), article.isPinned(), favorite );
  }

  private static @Nonnull String previewText( @Nonnull Article article )
  {
    // The problem text is preferred; the solution is used only when the problem is null or blank,
    // and an article with neither gives an empty preview.
    String source = article.getProblem();
    if( source == null || source.isBlank() ) {
      source = article.getSolution();
    }
    if( source == null || source.isBlank() ) {
      return "";
    }
    // Converts client-path HTML to plain text, with 400 passed as a length argument. Line breaks
    // are then flattened: carriage returns are dropped and newlines become spaces.
    String result = HtmlConverter.html2text( clientHtml( source ), 400 ).getContent();
    result = result.replace( "\r", "" ).replace( "\n", " " );
    // One replace pass is not enough: three spaces become two, and four become two, so the loop
    // runs until a single space remains.
    while( result.contains( "  " ) ) {
      result = result.replace( "  ", " " );
    }
    // For example, a 250-character text becomes its first 197 characters plus "...", exactly 200
    // characters long.
    if( result.length() > PREVIEW_MAX_LENGTH ) {
      return result.substring( 0, PREVIEW_MAX_LENGTH - 3 ) + "...";
    }
    return result;
  }

  private static @Nonnull List<CategoryPreview> categoryPreviews( @Nullable List<Category> categories )
  {
    if( categories == null ) {
      return List.of();
    }
    List<CategoryPreview> result = new ArrayList<>();
    // Null categories are skipped; null keys and names become empty strings so that every entry
    // has non-null text.
    for( Category category : categories ) {
      if( category != null ) {
        result.add( new CategoryPreview( category.getId(), safeText( category.getKey() ), safeText( category.getDisplayName() ) ) );
      }
    }
    return List.copyOf( result );
  }

  private static @Nonnull List<LanguagePreview> languagePreviews( @Nullable List<LocalizedKey> languages )
  {
    if( languages == null ) {
      return List.of();
    }
    List<LanguagePreview> result = new ArrayList<>();
    for( LocalizedKey language : languages ) {
      if( language != null ) {
        result.add( new LanguagePreview( safeText( language.getKey() ), safeText( language.getDisplayName() ) ) );
      }
    }
    return List.copyOf( result );
  }

  private static @Nonnull List<SearchSuggestion> suggestions( @Nonnull String query )
  {
    try {
      // Suggestions are also requested for an empty query, so front-page mode still gets them.
      List<SuggestedValue> values = connector().getSuggestedValues( query );
      if( values == null ) {
        return List.of();
      }
      List<SearchSuggestion> result = new ArrayList<>();
      for( SuggestedValue value : values ) {
        if( value != null ) {
          result.add( new SearchSuggestion( value.getKey(), value.getDisplayName(), value.getType().name(), value.getTag() ) );
        }
      }
      return List.copyOf( result );
    } catch( RuntimeException e ) {
      KnowledgeBaseServerPlugin.LOGGER.debug( e );
      return List.of();
    }
  }

  /**
   * Tries three sources in order: the category manager, the deleted categories the connector lists
   * for this article, and finally a placeholder carrying the id.
   */
  private static @Nullable CategoryDisplay resolveCategory( int categoryId, int articleId )
  {
    CategoryVO category = CategoryManager.getInstance().get( categoryId );
    if( category != null ) {
      String displayValue = category.getDisplayValue();
      if( category.isDeleted() ) {
        // A category that still exists but is marked deleted keeps its name, wrapped in the
        // "deleted" message.
        displayValue = KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.category.deleted", displayValue );
      }
      return new CategoryDisplay( category.getId(), safeText( category.getPath() ), safeText( displayValue ) );
    }
    try {
      List<Category> deletedCategories = connector().getAllDeletedCategories( currentUser(), Set.of( Integer.valueOf( articleId ) ) );
      if( deletedCategories != null ) {
        for( Category deleted : deletedCategories ) {
          if( deleted != null && deleted.getId() == categoryId ) {
            return new CategoryDisplay( deleted.getId(), safeText( deleted.getKey() ), safeText( deleted.getDisplayName() ) );
          }
        }
      }
    } catch( ServerDataException e ) {
      KnowledgeBaseServerPlugin.LOGGER.debug( e );
    } catch( RuntimeException e ) {
      KnowledgeBaseServerPlugin.LOGGER.debug( e );
    }
    // Negative ids have no placeholder. For example, category 12 that neither source knows becomes
    // key "12" with the "missing" message, while -1 becomes null.
    if( categoryId < 0 ) {
      return null;
    }
    return new CategoryDisplay( categoryId, String.valueOf( categoryId ),
                                KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.category.deleted.missing",
                                                                      String.valueOf( categoryId ) ) );
  }

  private static @Nullable LocationDisplay resolveLocation( int locationId )
  {
    // Negative ids, including -1 for no location, are never looked up.
    if( locationId < 0 ) {
      return null;
    }
    // The location entries are scanned linearly and the first entry with the id wins; no match
    // gives null, which validation treats as an invalid location.
    ArrayList<Entry> locations = DataHandler.getLocationEntries();
    if( locations != null ) {
      for( Entry location : locations ) {
        if( location != null && location.getId() == locationId ) {
          return new LocationDisplay( location.getId(), safeText( location.getDisplayName() ) );
        }
      }
    }
    return null;
  }

  private static @Nullable EditorDisplay resolveEditor( int editorId )
  {
    // Null when no account is found for the id or the account has no ID.
    UserAccount user = HDUsersAndGroups.getUserAccount( editorId );
    if( user == null || user.getID() == null ) {
      return null;
    }
    return new EditorDisplay( user.getID().toString(), safeText( user.getDisplayName() ) );
  }

  private static @Nullable TicketDisplay safeTicket( int ticketId )
  {
    // Nothing is shown without the ticketlist plugin or for a negative id.
    if( ticketId < 0 || !ServerPluginManager.getInstance().isPluginLoaded( "ticketlist" ) ) {
      return null;
    }
    try {
      TicketDataConnector ticketDataConnector = ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );
      Ticket ticket = ticketDataConnector == null ? null
                                                 : ticketDataConnector.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.NONE );
      if( ticket == null ) {
        return null;
      }
      // The ticket is shown only if the current user has some access to it; any exception along
      // the way is logged at debug level and also hides it.
      TicketPermissionContext context = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket.getId() );
      if( context == null || !context.hasAnyAccessToTicket() ) {
        return null;
      }
      return new TicketDisplay( ticketId, ticket.getValue( Field.TICKETDATA_SUBJECT, String.class ) );
    } catch( Exception e ) {
      KnowledgeBaseServerPlugin.LOGGER.debug( e );
      return null;
    }
  }

  private static @Nullable String normalizedHtml( @Nullable String html )
  {
    if( html == null ) {
      return null;
    }
    // Client attachment paths are rewritten to server paths before the HTML is compacted, which is
    // the reverse of clientHtml.
    return HtmlConverter.getCompactHtmlText( KnowledgeBaseUtils.convertAttachmentPathsToServer( html ), null );
  }

  private static @Nullable String clientHtml( @Nullable String html )
  {
    return html == null ? null : KnowledgeBaseUtils.convertAttachmentPathsToClient( html );
  }

  private static @Nullable String clientAttachmentUrl( @Nullable String serverUrl )
  {
    if( serverUrl == null ) {
      return null;
    }
    // a leading quote lets the path conversion recognize the bare path as an attribute value
    String result = KnowledgeBaseUtils.convertAttachmentPathsToClient( "\"" + serverUrl );
    // Strips the quote added above if it is still in front; a result that no longer starts with a
    // quote is returned as it is.
    return result.length() > 0 && result.charAt( 0 ) == '"' ? result.substring( 1 ) : result;
  }

  private static boolean isBlankHtml( @Nullable String html )
  {
    // Null or HTML whose text, after trimming, is empty counts as blank.
    return html == null || HtmlConverter.html2text( html ).trim().isEmpty();
  }

  private static @Nonnull String safeText( @Nullable String value )
  {
    return value == null ? "" : value;
  }

  private static @Nonnull String normalizeQuery( @Nullable String value )
  {
    // Lower-casing with Locale.ROOT keeps the query the same whatever the server's default locale
    // is.
    return value == null ? "" : value.trim().toLowerCase( Locale.ROOT );
  }

  private static @Nullable String normalizeOptional( @Nullable String value )
  {
    if( value == null ) {
      return null;
    }
    String result = value.trim();
    // Blank values become null, so a search id consisting only of spaces counts as absent.
    return result.isEmpty() ? null : result;
  }

  private static @Nonnull String normalizeOptionalLanguage( @Nullable String value )
  {
    // Null becomes an empty string, which commit treats as a missing language.
    return value == null ? "" : value.trim().toLowerCase( Locale.ROOT );
  }

  private static int normalizeLimit( @Nullable Integer value )
  {
    // Null, zero and negative limits give the default. Larger values are capped, so 30 stays 30
    // and 250 becomes 100.
    if( value == null || value.intValue() <= 0 ) {
      return DEFAULT_SEARCH_LIMIT;
    }
    return Math.min( value.intValue(), MAX_SEARCH_LIMIT );
  }

  private static @Nonnull String currentClientLanguage()
  {
    // Uses the locale bound to the current request thread, so a new article's language follows the
    // client.
    String language = ClientLocale.getThreadLocale().getLanguage();
    return language == null ? "" : language.toLowerCase( Locale.ROOT );
  }

  private static @Nonnull ApiException storageFailure( @Nonnull Throwable throwable )
  {
    // The failure is logged at error level and the exception is returned, not thrown, so callers
    // write "throw storageFailure(e)". The client always sees the same 500 message while the cause
    // stays attached.
    KnowledgeBaseServerPlugin.LOGGER.error( throwable );
    return new ApiException( 500, "knowledgebase_storage_error", "The knowledge base request could not be completed.",
                             List.of(), throwable );
  }

  /**
   * Search response for the knowledge base UI.
   */
  @JsonData
  public record SearchResult( @Nonnull List<@Nonnull ArticlePreview> previews,
                              @Nonnull List<@Nonnull CategoryPreview> categories,
                              @Nonnull List<@Nonnull LanguagePreview> languages,
                              @Nonnull List<@Nonnull SearchSuggestion> suggestions,
                              boolean hasMore )
  {

    public SearchResult
    {
      // Null lists become empty and the others are copied into immutable lists. List.copyOf
      // rejects null elements, which is why the builders above skip null entries.
      previews = previews == null ? List.of() : List.copyOf( previews );
      categories = categories == null ? List.of() : List.copyOf( categories );
      languages = languages == null ? List.of() : List.copyOf( languages );
      suggestions = suggestions == null ? List.of() : List.copyOf( suggestions );
    }
  }

  /**
   * An article preview. {@code problem} holds a plain text preview for text searches and is {@code null} in
   * front-page mode.
   */
  @JsonData
  public record ArticlePreview( int articleId, @Nullable String title, @Nullable String problem,
                                @Nonnull PublishState publishState, int categoryId, int locationId,
                                @Nullable String languageId, long createdOn, long lastModified,
                                boolean pinned, boolean favorite )
  {
  }

  /**
   * A category facet entry.
   */
  @JsonData
  public record CategoryPreview( int id, @Nonnull String key, @Nonnull String displayName )
  {
  }

  /**
   * A language facet entry.
   */
  @JsonData
  public record LanguagePreview( @Nonnull String key, @Nonnull String displayName )
  {
  }

  /**
   * A search suggestion.
   */
  @JsonData
  public record SearchSuggestion( @Nonnull String key, @Nonnull String displayName,
                                  @Nonnull String type, @Nullable String tag )
  {
  }

  /**
   * Display-only resolved references of an article.
   */
  @JsonData
  public record ResolvedDisplay( @Nullable CategoryDisplay category, @Nullable LocationDisplay location,
                                 @Nullable EditorDisplay editor, @Nullable TicketDisplay referenceTicket )
  {
  }

  /**
   * Category details for the detail view.
   */
  @JsonData
  public record CategoryDisplay( int id, @Nonnull String key, @Nonnull String displayName )
  {
  }

  /**
   * Location details for the detail view.
   */
  @JsonData
  public record LocationDisplay( int id, @Nonnull String displayName )
  {
  }

  /**
   * Last editor details for the detail view.
   */
  @JsonData
  public record EditorDisplay( @Nonnull String id, @Nonnull String displayName )
  {
  }

  /**
   * Referenced ticket details for users who may access the ticket.
   */
  @JsonData
  public record TicketDisplay( int id, @Nullable String subject )
  {
  }

  /**
   * Attachment metadata with a client-side URL.
   */
  @JsonData
  public record AttachmentMetadata( @Nonnull String name, @Nonnull String type, @Nullable String url,
                                    long lastModified, long size, boolean embedded )
  {
  }

  /**
   * Command object for the favorite action.
   */
  @JsonData
  public record FavoriteUpdate( boolean favorite )
  {
  }
}
