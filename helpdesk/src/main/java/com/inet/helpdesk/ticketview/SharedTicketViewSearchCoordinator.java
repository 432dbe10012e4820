/*
 * Lets ticket-view searches that have the same engine, locale, result limit and search expression
 * share one SharedEntry, which runs a single search for all of its registrations. register clones
 * the caller's commands, finds or creates an entry, attaches a Registration and, if the entry
 * already holds a result, hands it to the new subscriber on the common pool. Each entry listens to
 * the index through a detection command built from the merged detection expressions. A possible
 * change or a Registration refresh bumps the entry's generation, drops its cached result and
 * starts a refresh loop if none is running. The loop searches, publishes the result with its
 * generation, notifies subscribers and pauses after slow rounds; one lock object guards all of
 * this mutable state.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultListener;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Coordinates identical ticket-view searches per ticket index.
 */
final class SharedTicketViewSearchCoordinator {
    /**
     * Receives an unmodifiable result set, one evaluation context per notification round and the
     * generation the result was computed for; it is called on common-pool threads outside the
     * lock, and RuntimeExceptions it throws are logged rather than passed on.
     */
    @FunctionalInterface
    interface Subscriber {
        void searchResultChanged( @Nonnull Set<Integer> resultSnapshot,
                                  @Nonnull TicketViewSearchEvaluationContext searchContext,
                                  long resultGeneration );
    }

    /**
     * Handle for one subscriber on one entry; entry becomes null on close under the lock, after
     * which refresh and close do nothing.
     */
    final class Registration implements AutoCloseable {
        private SharedEntry entry;
        private final Subscriber subscriber;
        @Nullable
        private final GUID accountID;
        @Nullable
        private final String viewName;

        private Registration( SharedEntry entry, Subscriber subscriber, @Nullable GUID accountID, @Nullable String viewName ) {
            this.entry = entry;
            this.subscriber = subscriber;
            this.accountID = accountID;
            this.viewName = viewName;
        }

        /**
         * Forces a new search for every subscriber of the shared entry, not just this one, by
         * invalidating the entry.
         */
        void refresh() {
            SharedEntry currentEntry;
            synchronized( lock ) {
                currentEntry = entry;
            }
            if( currentEntry != null ) {
                currentEntry.invalidate();
            }
        }

        @Override
        public void close() {
            // Detaching happens under the lock; when this was the entry's last registration,
            // remove disposes the entry.
            synchronized( lock ) {
                SharedEntry currentEntry = entry;
                if( currentEntry == null ) {
                    return;
                }
                entry = null;
                currentEntry.remove( this );
            }
        }
    }

    /**
     * Read once per coordinator and defaulting to true; Boolean.parseBoolean yields true only for
     * "true" in any case, so any other value turns sharing off.
     */
    static final String SHARING_ENABLED_PROPERTY = "inet.helpdesk.ticketview.shareSearches";
    /**
     * A search lasting at least this long is published even if outdated, and a round at least this
     * long delays the next refresh.
     */
    static final long SLOW_SEARCH_MILLIS = 1000L;
    static final long WARN_SEARCH_MILLIS = 5000L;
    /**
     * Caps the pause after a slow round: a 45000 ms round pauses 30000 ms, a 2500 ms round pauses
     * 2500 ms.
     */
    static final long MAX_REFRESH_PAUSE_MILLIS = 30000L;
    static final int MAX_LOGGED_NAMES = 10;

    /**
     * Guards entries plus every mutable field of SharedEntry and Registration.entry.
     */
    private final Object lock = new Object();
    private final List<SharedEntry> entries = new ArrayList<>();
    private final boolean sharingEnabled = Boolean.parseBoolean( System.getProperty( SHARING_ENABLED_PROPERTY, Boolean.TRUE.toString() ) );

    Registration register( @Nonnull IndexSearchEngine<Integer> engine, @Nonnull SearchCommand command,
                           @Nonnull SearchCommand detectionCommand, @Nullable GUID accountID, @Nullable String viewName,
                           @Nonnull Subscriber subscriber ) {
        Objects.requireNonNull( engine );
        Objects.requireNonNull( command );
        Objects.requireNonNull( detectionCommand );
        Objects.requireNonNull( subscriber );
        // Matching and the stored search work on clones rather than on the caller's command
        // objects.
        SearchCommand snapshotCommand = command.clone();
        SearchCommand snapshotDetectionCommand = detectionCommand.clone();
        // Commands with an ID, tags, token matcher or non-empty filters, or detection commands
        // with tags or a token matcher, get a private entry; with the property off, every
        // registration does.
        boolean shareable = sharingEnabled && isShareable( snapshotCommand ) && isShareableDetectionCommand( snapshotDetectionCommand );
        Registration registration;
        Set<Integer> pendingResult;
        long pendingResultGeneration;
        synchronized( lock ) {
            SharedEntry sharedEntry = null;
            if( shareable ) {
                // Linear scan; the first matching entry is reused.
                for( SharedEntry candidate : entries ) {
                    if( candidate.matches( engine, snapshotCommand ) ) {
                        sharedEntry = candidate;
                        break;
                    }
                }
            }
            if( sharedEntry == null ) {
                // The listener is attached as soon as the entry exists, so index changes reach it
                // from the start.
                sharedEntry = new SharedEntry( engine, snapshotCommand, snapshotDetectionCommand, shareable );
                entries.add( sharedEntry );
                sharedEntry.registerListener();
            } else {
                // Reusing an entry can widen its detection set, which replaces its listener if any
                // expression is new.
                sharedEntry.addDetectionExpressions( snapshotDetectionCommand );
            }
            registration = new Registration( sharedEntry, subscriber, accountID, viewName );
            sharedEntry.registrations.add( registration );
            // Captured under the lock; null means no search has finished since the last
            // invalidation.
            pendingResult = sharedEntry.result;
            pendingResultGeneration = sharedEntry.resultGeneration;
        }
        // Delivery happens on the common pool, so register returns before the subscriber is
        // called; notifySubscriber drops it if the registration is closed or the generation has
        // moved on by then.
        if( pendingResult != null ) {
            Set<Integer> resultSnapshot = pendingResult;
            ForkJoinPool.commonPool().execute( () -> notifySubscriber( registration, resultSnapshot,
                    new TicketViewSearchEvaluationContext(), pendingResultGeneration ) );
        }
        return registration;
    }

    static boolean isShareable( @Nonnull SearchCommand command ) {
        return command.getID() == null && command.getTags() == null && command.getTokenMatcher() == null &&
                (command.getFilters() == null || command.getFilters().isEmpty());
    }

    /**
     * Stricter than SharedEntry.matches: also compares ID, tags, token matcher and filters; calls
     * equals on the left side's locale and search expression, so those must not be null there.
     */
    static boolean hasSameExecutionProfile( @Nonnull SearchCommand left, @Nonnull SearchCommand right ) {
        return left.getResultLimit() == right.getResultLimit() && left.getLocale().equals( right.getLocale() ) &&
                Objects.equals( left.getID(), right.getID() ) && Objects.equals( left.getTags(), right.getTags() ) &&
                Objects.equals( left.getTokenMatcher(), right.getTokenMatcher() ) &&
                Objects.equals( left.getFilters(), right.getFilters() ) &&
                left.getSearchExpression().equals( right.getSearchExpression() );
    }

    /**
     * Detection commands may still carry an ID or filters and share, since only their search and
     * boosting expressions are merged into the entry.
     */
    private static boolean isShareableDetectionCommand( SearchCommand command ) {
        return command.getTags() == null && command.getTokenMatcher() == null;
    }

    /**
     * Discards stale deliveries: the registration was closed or removed, or a newer generation now
     * belongs to the entry; the callback then runs outside the lock so slow subscribers do not
     * hold it.
     */
    private void notifySubscriber( Registration registration, Set<Integer> resultSnapshot, TicketViewSearchEvaluationContext searchContext, long resultGeneration ) {
        Subscriber subscriber;
        synchronized( lock ) {
            SharedEntry sharedEntry = registration.entry;
            if( sharedEntry == null || !sharedEntry.registrations.contains( registration ) || sharedEntry.resultGeneration != resultGeneration ) {
                return;
            }
            subscriber = registration.subscriber;
        }
        try {
            subscriber.searchResultChanged( resultSnapshot, searchContext, resultGeneration );
        } catch( RuntimeException e ) {
            HDLogger.error( "Updating a shared ticket view failed", e );
        }
    }

    /**
     * generation counts invalidations, resultGeneration is the generation of the cached result,
     * running marks a scheduled or active refresh loop, nextRefreshTime is the earliest start
     * after a slow round, and disposed is set once the last registration leaves.
     */
    private final class SharedEntry {
        private final IndexSearchEngine<Integer> engine;
        private final SearchCommand command;
        private final boolean shareable;
        private final List<Registration> registrations = new ArrayList<>();
        private final List<SearchExpression> detectionExpressions = new ArrayList<>();
        private SearchResultListener<Integer> listener;
        private Set<Integer> result;
        private long resultGeneration;
        private long generation;
        private long nextRefreshTime;
        private boolean running;
        private boolean disposed;

        private SharedEntry( IndexSearchEngine<Integer> engine, SearchCommand command, SearchCommand detectionCommand, boolean shareable ) {
            this.engine = engine;
            this.command = command;
            this.shareable = shareable;
            mergeDetectionExpressions( detectionCommand );
            listener = createListener();
        }

        /**
         * Only shareable entries match, and both sides are then shareable, so their ID, tags,
         * token matcher and filters are already empty and need no comparison; the engine is
         * compared by identity.
         */
        private boolean matches( IndexSearchEngine<Integer> engine, SearchCommand command ) {
            return shareable && this.engine == engine && this.command.getResultLimit() == command.getResultLimit() &&
                    this.command.getLocale().equals( command.getLocale() ) &&
                    this.command.getSearchExpression().equals( command.getSearchExpression() );
        }

        private void registerListener() {
            engine.addSearchResultListener( listener );
        }

        /**
         * The new listener is added before the old one is removed, so the entry is never without a
         * listener on the engine.
         */
        private void addDetectionExpressions( SearchCommand detectionCommand ) {
            if( !mergeDetectionExpressions( detectionCommand ) ) {
                return;
            }
            SearchResultListener<Integer> oldListener = listener;
            listener = createListener();
            engine.addSearchResultListener( listener );
            engine.removeSearchResultListener( oldListener );
        }

        /**
         * Merges the main expressions and any boosting expressions; returns true when at least one
         * was new.
         */
        private boolean mergeDetectionExpressions( SearchCommand detectionCommand ) {
            boolean changed = addDetectionExpressions( detectionCommand.getSearchExpression() );
            List<SearchExpression> boostingExpressions = detectionCommand.getBoostingExpressions();
            if( boostingExpressions != null ) {
                changed |= addDetectionExpressions( boostingExpressions );
            }
            return changed;
        }

        /**
         * Duplicates are skipped via equals, keeping the order of first appearance.
         */
        private boolean addDetectionExpressions( List<SearchExpression> expressions ) {
            boolean changed = false;
            for( SearchExpression expression : expressions ) {
                if( !detectionExpressions.contains( expression ) ) {
                    detectionExpressions.add( expression );
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Builds the detection command from the entry's locale and all collected expressions; a
         * possible change in the index invalidates the entry.
         */
        private SearchResultListener<Integer> createListener() {
            SearchCommand detectionCommand = new SearchCommand( command.getLocale(),
                    detectionExpressions.toArray( new SearchExpression[detectionExpressions.size()] ) );
            return new SearchResultListener<Integer>( detectionCommand ) {
                protected void onPossibleChange() {
                    SharedEntry.this.invalidate();
                }
            };
        }

        /**
         * Each call bumps the generation and drops the cached result even while a loop runs, so
         * that loop notices the newer generation and repeats; only the call that flips running
         * from false to true schedules a loop.
         */
        private void invalidate() {
            synchronized( lock ) {
                if( disposed ) {
                    return;
                }
                generation++;
                result = null;
                if( running ) {
                    return;
                }
                running = true;
            }
            ForkJoinPool.commonPool().execute( this::refresh );
        }

        /**
         * Runs until the generation it searched is still current at the end of a round, or the
         * entry is disposed; running stays true throughout and is cleared only on exit.
         */
        private void refresh() {
            while( true ) {
                long pause;
                long currentGeneration;
                synchronized( lock ) {
                    if( disposed ) {
                        running = false;
                        return;
                    }
                    // nextRefreshTime starts at zero, so the pause is negative until a slow round
                    // sets it.
                    pause = nextRefreshTime - System.currentTimeMillis();
                    currentGeneration = generation;
                }
                if( pause > 0 ) {
                    // Instead of sleeping, the loop reschedules itself after the pause;
                    // invalidations arriving meanwhile only bump the generation.
                    CompletableFuture.delayedExecutor( pause, TimeUnit.MILLISECONDS, ForkJoinPool.commonPool() ).execute( this::refresh );
                    return;
                }

                long started = System.currentTimeMillis();
                Set<Integer> searchResult;
                try {
                    // Copied into an unmodifiable set because the same instance goes to every
                    // subscriber and is kept as the cached result.
                    searchResult = Collections.unmodifiableSet( new HashSet<>( engine.simpleSearch( command ) ) );
                } catch( RuntimeException e ) {
                    HDLogger.error( "Shared ticket view search failed", e );
                    synchronized( lock ) {
                        // On failure the loop stops unless an invalidation arrived during the
                        // search: captured generation 5, generation now 6, so it retries.
                        if( currentGeneration == generation || disposed ) {
                            running = false;
                            return;
                        }
                        continue;
                    }
                }
                long duration = System.currentTimeMillis() - started;
                boolean slow = duration >= SLOW_SEARCH_MILLIS;
                long finishedGeneration;
                List<Registration> notifiedRegistrations;
                boolean outdated;
                synchronized( lock ) {
                    if( disposed ) {
                        running = false;
                        return;
                    }
                    finishedGeneration = generation;
                    notifiedRegistrations = new ArrayList<>( registrations );
                    outdated = currentGeneration != finishedGeneration;
                    // An outdated result is still published when the search was slow; if
                    // generation moved from 3 to 4 during a 1200 ms search, subscribers get the
                    // generation-3 result and the loop then reruns for 4. A fast outdated result
                    // is discarded and rerun immediately.
                    if( !outdated || slow ) {
                        result = searchResult;
                        resultGeneration = currentGeneration;
                    }
                }
                // Logging covers both published and discarded results.
                logSlowSearch( duration, searchResult.size(), notifiedRegistrations, currentGeneration, finishedGeneration );
                if( outdated && !slow ) {
                    continue;
                }

                // One context is shared by all subscribers of this round.
                TicketViewSearchEvaluationContext searchContext = new TicketViewSearchEvaluationContext();
                for( Registration registration : notifiedRegistrations ) {
                    notifySubscriber( registration, searchResult, searchContext, currentGeneration );
                }
                // Includes subscriber callbacks, so slow subscribers also lengthen the pause: an
                // 1800 ms round delays the next one by 1800 ms.
                long totalDuration = System.currentTimeMillis() - started;
                synchronized( lock ) {
                    if( disposed ) {
                        running = false;
                        return;
                    }
                    if( totalDuration >= SLOW_SEARCH_MILLIS ) {
                        nextRefreshTime = System.currentTimeMillis() + Math.min( totalDuration, MAX_REFRESH_PAUSE_MILLIS );
                    }
                    // The loop ends only if nothing invalidated the entry during this round.
                    if( currentGeneration == generation ) {
                        running = false;
                        return;
                    }
                }
            }
        }

        /**
         * Called under the lock from close. Removing the last registration disposes the entry: the
         * generation bump makes pending notifications fail their check, removal from entries
         * prevents new matches, and a running loop stops at its next check.
         */
        private void remove( Registration registration ) {
            registrations.remove( registration );
            if( !registrations.isEmpty() ) {
                return;
            }
            disposed = true;
            generation++;
            result = null;
            SharedTicketViewSearchCoordinator.this.entries.remove( this );
            engine.removeSearchResultListener( listener );
        }

        /**
         * Logs at warn level when over 5000 ms with warnings enabled, or over 1000 ms with debug
         * enabled; a 3000 ms search is logged only with debug on.
         */
        private void logSlowSearch( long duration, int resultSize, @Nonnull List<Registration> registrations,
                                    long searchGeneration, long currentGeneration ) {
            if( (duration > WARN_SEARCH_MILLIS && IndexSearchEngine.LOGGER.isWarning()) ||
                    (duration > SLOW_SEARCH_MILLIS && IndexSearchEngine.LOGGER.isDebug()) ) {
                IndexSearchEngine.LOGGER.warn( "Slow ticket-view search: durationMs=" + duration +
                        ", resultSize=" + resultSize +
                        ", subscribers=" + registrations.size() +
                        ", users=" + describeUsers( registrations ) +
                        ", views=" + describeViews( registrations ) +
                        ", locale=" + command.getLocale().toLanguageTag() +
                        ", resultLimit=" + command.getResultLimit() +
                        ", generation=" + searchGeneration + ", outdated=" + (searchGeneration != currentGeneration) +
                        " command=" + String.valueOf( command.getSearchExpression() ) );
            }
        }

        /**
         * Account IDs are deduplicated in registration order and at most ten are looked up; an
         * unknown account or a failing lookup shows just the ID.
         */
        private @Nonnull String describeUsers( @Nonnull List<Registration> registrations ) {
            Set<GUID> accountIDs = new LinkedHashSet<>();
            for( Registration registration : registrations ) {
                if( registration.accountID != null ) {
                    accountIDs.add( registration.accountID );
                }
            }
            List<String> names = new ArrayList<>();
            for( GUID accountID : accountIDs ) {
                if( names.size() == MAX_LOGGED_NAMES ) {
                    break;
                }
                String name;
                try {
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( accountID );
                    name = userAccount != null ? "'" + userAccount.getDisplayName() + "' (" + accountID + ")" : accountID.toString();
                } catch( RuntimeException e ) {
                    name = accountID.toString();
                }
                names.add( name );
            }
            return limitedList( names, accountIDs.size() );
        }

        /**
         * View names are deduplicated in registration order and at most ten are quoted.
         */
        private @Nonnull String describeViews( @Nonnull List<Registration> registrations ) {
            Set<String> viewNames = new LinkedHashSet<>();
            for( Registration registration : registrations ) {
                if( registration.viewName != null ) {
                    viewNames.add( registration.viewName );
                }
            }
            List<String> names = new ArrayList<>();
            for( String viewName : viewNames ) {
                if( names.size() == MAX_LOGGED_NAMES ) {
                    break;
                }
                names.add( "'" + viewName + "'" );
            }
            return limitedList( names, viewNames.size() );
        }

        /**
         * With 13 entries and 10 names the result is "[n1, ..., n10, ... 3 more]"; without
         * overflow only the bracketed names appear.
         */
        private @Nonnull String limitedList( @Nonnull List<String> names, int totalSize ) {
            String list = "[" + String.join( ", ", names );
            if( totalSize > names.size() ) {
                list += ", ... " + (totalSize - names.size()) + " more";
            }
            return list + "]";
        }
    }
}
