/*
 * Runs as a low-priority background thread that copies ticket text from the helpdesk database into
 * two Lucene indexes on disk: one document per tblBuendel row in the main directory, and one
 * document per tblRealisierung step in its reaindex subdirectory. Each pass of run() uses
 * indexBuendles and indiziereBuendel to find bundles whose Indiziert flag is 0, read their order
 * text, steps, seven bundle fields and attachment names, write the documents and set the flag to
 * 1. Other threads call notifyChanges() to wake the loop and initNewIndex() to request a full
 * rebuild, which resets every flag and recreates both indexes. The loop and those callers share
 * plain fields: fullIndex, needIndexing and lastFlagTime steer the loop, while allBunIDS and
 * bunIdIndexCounter also feed the progress getters. Both writers are opened and closed within a
 * pass.
 */
package com.inet.helpdesk.search;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

import srv.ServerUtilities;
import srv.automatic.AutoProcess;

public class Indexer extends Thread {

    /**
     * Cap in characters on the step text gathered for one bundle; once reached, the remaining step
     * rows of that bundle get neither ticket text nor a step document.
     */
    private static final int MAX_REA_STEP_SIZE = 10000000;

    /**
     * Segment count passed to optimize(); larger indexes are merged down to at most this many
     * segments after a full run.
     */
    private static final int MAX_MERGED_FILES = 10;

    /**
     * Five minutes: if no run has completed for longer than this, run() sets needIndexing itself,
     * so rows flagged without a notifyChanges() call are still picked up.
     */
    private static final int FORCE_INDEX_CHECK_TIME = 5 * 60 * 1000;

    /**
     * Debounce window of three seconds: indexing waits until no change has been reported for this
     * long, and the loop sleeps this long while it is postponing.
     */
    private static final int WAIT_TIME_AFTER_CHANGE = 3 * 1000;

    /**
     * Sleep between passes while clients are connected and nothing is postponed.
     */
    private static final int WAIT_TIME_NO_CHANGES = 30 * 1000;

    /**
     * Longer sleep used when AutoProcess reports no connected clients.
     */
    private static final int WAIT_TIME_NO_CLIENT = 120 * 1000;

    /**
     * Term limit per field applied to the ticket writer only; it overrides the UNLIMITED value
     * passed when that writer is opened.
     */
    private static final int MAX_TERMS_PER_INDEX_FIELD = 50000;

    /**
     * Set by notifyChanges(), initNewIndex() and the five-minute check; cleared only after a run
     * that returns 0 or more.
     */
    private boolean needIndexing;

    /**
     * Starts true, so the first pass resets every bundle flag and builds both indexes from
     * scratch.
     */
    private boolean fullIndex = true;

    /**
     * Directory of the per-bundle index; getIndexedCount() and the progress getters also read it.
     */
    private FSDirectory indexTicketsDirectory;

    /**
     * Directory of the per-step index, a subdirectory of the ticket index location.
     */
    private FSDirectory indexReaDirectory;

    /**
     * Reassigned on every indexing or optimize pass and closed before that pass ends;
     * checkIndexHealth() also closes it.
     */
    private IndexWriter indexTicketWriter = null;

    private IndexWriter indexReaWriter = null;

    /**
     * Time of the last notifyChanges() call, compared with WAIT_TIME_AFTER_CHANGE to postpone
     * indexing while edits keep arriving.
     */
    private long lastFlagTime = 0;

    /**
     * Computed by setSleep() before every wait; it is the maximum time the loop blocks on WAIT.
     */
    private int sleepTime;

    /**
     * Static monitor, so every Indexer instance waits on and is woken through the same object.
     */
    private final static Object WAIT = new Object();

    /**
     * Starts at construction time, so the first forced check comes five minutes after the object
     * is created.
     */
    private long lastIndexTime = System.currentTimeMillis();

    /**
     * Pending bundle IDs of the current run; non-null only between the count query in
     * indexBuendles and the end of that run, which the progress getters use to tell a run from
     * idle.
     */
    private HashSet<Integer> allBunIDS;

    /**
     * True only while indexBuendles runs; isCurrentlyIndexing() also counts pending work.
     */
    private boolean currentlyIndexing;

    /**
     * Position in the sorted ID array; it runs down from length - 1 to 0, so the progress getters
     * can derive how many bundles are done.
     */
    private int bunIdIndexCounter;

    /**
     * Volltext-Indexer
     */
    public Indexer()
    {
        // Failures while setting up are logged and not rethrown, so the thread object is still
        // created; the directory fields then keep whatever init() had assigned before the failure.
        try
        {
            setPriority(MIN_PRIORITY);// lowest thread priority
            setName("Indexer");
            init();
        }
        catch (Exception e)
        {
            ServerUtilities.systemOut("Indexer", e, ServerUtilities.getLangMsg("NotSetPriorityName"));
            HDLogger.error(e);
        }
    }

    /**
     * Resolves both index directories from the configured search path and deletes a leftover
     * write.lock in each, so a lock from a crashed process cannot block the new writers;
     * checkIndexHealth() calls this again before a rebuild.
     */
    private void init() throws IOException
    {
        //detect FSDirectory to use
        String indexLocation = SearchIndexDirectoryManager.searchIndexDirectoryAbsolutePath();

        indexTicketsDirectory = FSDirectory.getDirectory(indexLocation);
        indexTicketsDirectory.clearLock("write.lock");
        // Step documents live in the reaindex subfolder of the ticket index, so both are removed
        // or moved together.
        indexReaDirectory = FSDirectory.getDirectory(indexLocation + File.separatorChar + "reaindex");
        //ensure that lock is removed after crash or similar
        indexReaDirectory.clearLock("write.lock");
    }

    /**
     * Endless loop: each pass handles a pending full rebuild, decides whether to index now or
     * postpone, optimizes after a completed full run, then sleeps on WAIT until the computed time
     * passes or notifyChanges() wakes it.
     */
    @Override
    public void run()
    {
        HDLogger.debug("Connection is " + (ServerUtilities.isDatabaseConnectionValid() ? "valid" : "invalid!"));
        // Counts consecutive passes postponed by a recent change; once it exceeds 10, indexing
        // runs even while changes keep coming. Example: a notify every second wakes the loop each
        // time, delayed climbs 1, 2, ... 11, and the eleventh postponed pass forces a run.
        int delayed = 0;
        while (true)
        {
            // A fresh database connection per pass, closed by try-with-resources even when a pass
            // fails.
            try (Connection con = ServerUtilities.getJJServer().getConnection("HDS"))
            {
                // Captured before fullIndex is cleared, so indexBuendles still creates fresh
                // indexes and the optimize block below knows this pass was a full run.
                boolean wasWholeIndexing = fullIndex;
                if (fullIndex)
                {
                    // Cleared before indexing starts, so a call to initNewIndex() during this run
                    // sets it again and stops the run early.
                    fullIndex = false;
                    HDLogger.info(ServerUtilities.getLangMsg("FullIndexStart"));
                    resetAllBundleFlags(con);
                    needIndexing = true;
                }
                // Forces a pass when the last completed run is older than five minutes, even if no
                // change was reported.
                long lastRun = System.currentTimeMillis() - lastIndexTime;
                if (lastRun > FORCE_INDEX_CHECK_TIME)
                {
                    needIndexing = true;
                }
                if (needIndexing)
                {
                    long sinceLastFlag = System.currentTimeMillis() - lastFlagTime;
                    // Example: a change reported 1 s ago gives sinceLastFlag 1000 < 3000, so
                    // delayed is raised and the loop sleeps 3 s; the next pass sees about 4000 and
                    // indexes. A value of exactly 3000 takes neither branch.
                    if (sinceLastFlag > WAIT_TIME_AFTER_CHANGE || delayed > 10)
                    {
                        currentlyIndexing = true;
                        // Returns the number of bundles counted as pending, 0 if none or on error,
                        // and -1 when a new full index was requested during the run.
                        int i = indexBuendles(con, wasWholeIndexing);
                        if (i > 0)
                        {
                            HDLogger.info((i + " Tickets indiziert"));
                            if (wasWholeIndexing)
                            {
                                HDLogger.info(ServerUtilities.getLangMsg("FullIndexEnd"));
                            }
                        }
                        // With -1, needIndexing stays set and lastIndexTime is kept, so the next
                        // pass starts the requested full rebuild at once.
                        if (i > -1)
                        {
                            delayed = 0;
                            needIndexing = false;
                            lastIndexTime = System.currentTimeMillis();
                        }
                        currentlyIndexing = false;
                    }
                    else if (sinceLastFlag < WAIT_TIME_AFTER_CHANGE)
                    {
                        delayed++;
                    }
                }
                //optimize after a whole index run unless a new full index is pending
                if (wasWholeIndexing && !fullIndex)
                {
                    // Both optimize blocks open the existing index (create = false) only if one
                    // exists, merge it down to MAX_MERGED_FILES segments and close it; any failure
                    // just leaves the index unmerged.
                    try
                    {
                        //optimize will make search faster but needs some time, so only do it after a whole index run
                        if (IndexReader.indexExists(indexTicketsDirectory))
                        {
                            HelpDeskAnalyser analyser = new HelpDeskAnalyser();
                            analyser.setIsSearch(false);
                            indexTicketWriter = new IndexWriter(indexTicketsDirectory, analyser, false, IndexWriter.MaxFieldLength.UNLIMITED);
                            // sync() waits for background merges started by optimize before the
                            // writer is closed; the cast relies on the writer using a
                            // ConcurrentMergeScheduler.
                            indexTicketWriter.optimize(MAX_MERGED_FILES);
                            //wait for running merges before closing
                            ((ConcurrentMergeScheduler) indexTicketWriter.getMergeScheduler()).sync();
                            indexTicketWriter.close(true); //must be closed to release the lock
                        }
                    }
                    catch (Exception ex)
                    {
                        //errors while optimizing the index are ignored
                    }
                    try
                    {
                        if (IndexReader.indexExists(indexReaDirectory))
                        {
                            HelpDeskAnalyser analyser = new HelpDeskAnalyser();
                            analyser.setIsSearch(false);
                            indexReaWriter = new IndexWriter(indexReaDirectory, analyser, false, IndexWriter.MaxFieldLength.UNLIMITED);
                            indexReaWriter.optimize(MAX_MERGED_FILES);
                            ((ConcurrentMergeScheduler) indexReaWriter.getMergeScheduler()).sync();
                            indexReaWriter.close(true); //must be closed to release the lock
                        }
                    }
                    catch (Exception ex)
                    {
                        //errors while optimizing the index are ignored
                    }
                }
            }
            catch (Throwable ex)
            {
                // Throwable is caught so that no failure, including errors from the connection
                // itself, ends the thread; the loop goes on to its sleep.
                ServerUtilities.systemOut("Indexer", ex, ServerUtilities.getLangMsg("ErrDuringIndexing"));
                HDLogger.error(ex);
            }

            // Called after every pass, failed or not, so the next wait always uses a time matching
            // the current state.
            setSleep(delayed);

            //wait until the sleep time elapsed or notifyChanges() is called
            try
            {
                // notifyChanges() calls notify() on the same monitor, which ends this wait early;
                // an interrupt is swallowed and the loop just continues.
                synchronized (WAIT)
                {
                    WAIT.wait(sleepTime);
                }
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }

    /**
     * Shows if the indexing thread is currently doing something  
     * @return <code>true</code> if the indexing thread is doing something, otherwise <code>false</code>
     */
    public boolean isCurrentlyIndexing()
    {
        // Also true while work is only pending (a reported change or a requested rebuild), not
        // just while documents are being written.
        return currentlyIndexing || needIndexing || fullIndex;
    }

    /**
     * Method returns the number of entries that should be indexed by the indexer thread. 
     * @return the number of entries that should be indexed
     */
    public int getNumberOfToBeIndexedEntries()
    {
        // During a run this is the size of the pending ID set; otherwise it falls back to the
        // number of live documents in the ticket index.
        return (allBunIDS == null ? getIndexedCount() : allBunIDS.size());
    }

    /**
     * Number of entries that are already indexed by now
     * @return the number of entries that are already indexed
     */
    public int getNumberOfIndexedEntries()
    {
        // Example: 100 pending IDs and bunIdIndexCounter at 59 means positions 99 down to 60 are
        // done, giving 100 - 60 = 40. A counter of 0 reports 0, which also covers the time before
        // the loop starts.
        if (isCurrentlyIndexing())
        {
            //while indexing the counter runs down from the last id
            return (bunIdIndexCounter == 0 ? 0 : getNumberOfToBeIndexedEntries() - (bunIdIndexCounter + 1));
        }
        return getIndexedCount();
    }

    /**
     * Opens a read-only reader just to read numDocs(), which leaves out deleted documents, and
     * closes it; a missing index or an I/O error yields 0.
     */
    private int getIndexedCount()
    {
        try
        {
            if (!IndexReader.indexExists(indexTicketsDirectory))
            {
                return 0;
            }
            IndexReader reader = IndexReader.open(indexTicketsDirectory, true);
            int numDocs = reader.numDocs();
            reader.close();
            return numDocs;
        }
        catch (IOException e)
        {
            HDLogger.error(e);
            return 0;
        }
    }

    /**
     * Counts pending bundles, loads their IDs into allBunIDS, indexes them and then clears
     * allBunIDS and the counter; the returned count comes from the count query, not from how many
     * documents were actually written.
     */
    private int indexBuendles(Connection con, boolean newIndex)
    {
        long zeit = System.currentTimeMillis();
        int buendelCount = 0;
        HashSet<Integer> indexedBunIDs = null;

        // The count query and getUnindexedBunIDs must use the same WHERE clause, or the logged
        // count and the progress figures drift apart from the IDs processed.
        try (Statement statement = con.createStatement();
                ResultSet resultset = statement.executeQuery("SELECT count(*) FROM tblBuendel Where (Status >= 0 OR Status = -200) AND Indiziert = 0");)
        {
            // A count(*) query always returns exactly one row, so next() is not checked.
            resultset.next();
            buendelCount = resultset.getInt(1);
            try
            {
                // Closed early so the statement can run the ID query; try-with-resources closes
                // both again at the end.
                resultset.close();
            }
            catch (Throwable ignore)
            {
            }

            if (buendelCount != 0)
            {
                // The set is presized from the count; getUnindexedBunIDs adds into this field and
                // returns the same set.
                allBunIDS = new HashSet<>(buendelCount);
                HDLogger.info("Anzahl zu indizieren " + buendelCount);
                allBunIDS = getUnindexedBunIDs(statement);
                try
                {
                    statement.close();
                }
                catch (Throwable ignore)
                {
                }
                indiziereBuendel(con, allBunIDS, newIndex);
                // initNewIndex() may have set fullIndex during the run; -1 tells run() the run did
                // not finish.
                if (fullIndex)
                {
                    //a new full index was requested, report this run as not finished
                    buendelCount = -1;
                }
                // The set is kept only for the debug log below; clearing the field switches the
                // progress getters back to the index document count.
                indexedBunIDs = allBunIDS;
                allBunIDS = null;
                bunIdIndexCounter = 0;
            }
        }
        catch (Throwable e)
        {
            HDLogger.error(e);
        }

        // Only successful runs with work are logged; with one or two bundles the exact IDs are
        // written at debug level.
        if (buendelCount > 0)
        {
            if (buendelCount <= 2)
            {
                HDLogger.debug(indexedBunIDs);
            }
            HDLogger.info(new Date() + " #" + buendelCount + ": Buendel indiziert in " + (System.currentTimeMillis() - zeit));
        }
        return buendelCount;
    }

    /**
     * Adds every matching BunID into the allBunIDS field and returns that same set, so allBunIDS
     * must be non-null before the call. Errors are logged and whatever was read so far is
     * returned.
     */
    private HashSet<Integer> getUnindexedBunIDs(Statement statement)
    {
        ResultSet indexingBunID = null;
        try
        {
            indexingBunID = statement.executeQuery("SELECT BunID FROM tblBuendel Where (Status >= 0 OR Status = -200) AND Indiziert = 0");
            while (indexingBunID.next() != false)
            {
                allBunIDS.add(indexingBunID.getInt(1));
            }
        }
        catch (Throwable er)
        {
            HDLogger.error(er);
        }
        finally
        {
            if (indexingBunID != null)
            {
                try
                {
                    indexingBunID.close();
                }
                catch (Throwable ignore)
                {
                    // ignore
                }
            }
        }
        return allBunIDS;
    }

    /**
     * @param newIndex true, if a new index should be created
     */
    private void indiziereBuendel(Connection con, HashSet<Integer> bundelIDs, boolean newIndex)
    {
        // Opens the five statements and both writers, then for each pending bundle from the
        // highest BunID down gathers its order text, steps, bundle fields and attachment names,
        // replaces its documents, sets its flag and pauses; the writers are closed and any
        // leftover locks removed at the end.
        final String DBCOM_AUFTRAGE = "SELECT Auftrag, DerBetreff, ishtml, spezFeld FROM tblAuftraege WHERE BunID =?";
        final String DBCOM_REALISIERUNG = "SELECT was, ishtml, AktID, ReaID, Description FROM tblRealisierung WHERE BunID =?";
        final String DBCOM_FLAGSETZTEN = "Update tblBuendel Set Indiziert = 1 WHERE BunID = ?";
        final String DBCOM_BUNFELDER = "SELECT BunFeld1, BunFeld2, BunFeld3, BunFeld4, BunFeld5, BunFeld6, BunFeld7 FROM tblBuendel WHERE BunID =?";
        final String DBCOM_ATTACHMENTS = "SELECT fileName FROM tblAttachments INNER JOIN tblAuftraege ON tblAttachments.ownerId = tblAuftraege.AufID WHERE BunID =?";
        PreparedStatement pstAuftrag = null;
        PreparedStatement pstRealisierung = null;
        PreparedStatement pstBunFlag = null;
        PreparedStatement pstBunFeld = null;
        PreparedStatement pstAttachments = null;
        ResultSet auftragset;
        ResultSet realisierungset;
        ResultSet bunfelder;
        ResultSet attachmentResult;
        long time;
        try
        {
            pstAuftrag = con.prepareStatement(DBCOM_AUFTRAGE);
            pstRealisierung = con.prepareStatement(DBCOM_REALISIERUNG);
            pstBunFlag = con.prepareStatement(DBCOM_FLAGSETZTEN);
            pstBunFeld = con.prepareStatement(DBCOM_BUNFELDER);
            pstAttachments = con.prepareStatement(DBCOM_ATTACHMENTS);

            HelpDeskAnalyser analyser = new HelpDeskAnalyser();
            analyser.setIsSearch(false);

            // Only incremental runs check index health; it returns true only when a damaged index
            // was reset, and the ID set is then reloaded. A reset also calls initNewIndex(), which
            // sets fullIndex, so the loop below ends at once and the next pass rebuilds
            // everything.
            if (!newIndex && checkIndexHealth() && ServerUtilities.isDatabaseConnectionValid())
            {
                //reload the ids after the index was checked
                Statement statement = con.createStatement();
                // The reload adds into the same set object held by allBunIDS, so IDs already
                // loaded stay in it.
                bundelIDs = getUnindexedBunIDs(statement);
                try
                {
                    statement.close();
                }
                catch (Throwable ignore)
                {
                }
            }

            // Existing files are reused only if both indexes exist; if either is missing both are
            // created empty, keeping the two indexes in step.
            if (!newIndex && IndexReader.indexExists(indexTicketsDirectory) && IndexReader.indexExists(indexReaDirectory))
            {
                //dont create new files if they already exist
                indexTicketWriter = new IndexWriter(indexTicketsDirectory, analyser, false, IndexWriter.MaxFieldLength.UNLIMITED);
                indexReaWriter = new IndexWriter(indexReaDirectory, analyser, false, IndexWriter.MaxFieldLength.UNLIMITED);
            }
            else
            {
                HDLogger.debug("Create new Index");
                indexTicketWriter = new IndexWriter(indexTicketsDirectory, analyser, true, IndexWriter.MaxFieldLength.UNLIMITED);
                indexReaWriter = new IndexWriter(indexReaDirectory, analyser, true, IndexWriter.MaxFieldLength.UNLIMITED);
            }

            //use a higher terms number instead of the standard lucene 10000 to index bigger tickets
            indexTicketWriter.setMaxFieldLength(MAX_TERMS_PER_INDEX_FIELD);

            Integer[] theIDs = bundelIDs.toArray(new Integer[bundelIDs.size()]);
            // Sorted ascending and walked from the last element, so the highest BunID is indexed
            // first.
            Arrays.sort(theIDs);

            String spezFeld = null;

            time = System.currentTimeMillis();
            // The counter starts at the top; a concurrent initNewIndex() makes the loop stop
            // before the next bundle.
            bunIdIndexCounter = theIDs.length - 1;
            while (bunIdIndexCounter >= 0 && !fullIndex)
            {
                //BunID holen
                String bunID = theIDs[bunIdIndexCounter].toString();

                //Auftragstext holen
                StringBuilder betreff = new StringBuilder(30);
                // All order rows of a bundle are joined with newlines; HTML rows are converted to
                // plain text, and a failed conversion adds only the newline for that row.
                StringBuilder auftrag = new StringBuilder(200);
                auftragset = null;
                spezFeld = null;
                try
                {
                    pstAuftrag.setInt(1, theIDs[bunIdIndexCounter]);
                    auftragset = pstAuftrag.executeQuery();
                    while (auftragset.next())
                    {
                        boolean ishtml = auftragset.getBoolean("ishtml");
                        if (ishtml)
                        {
                            try
                            {
                                auftrag.append(HtmlConverter.html2text(auftragset.getString("Auftrag")));
                            }
                            catch (Exception e)
                            {
                                HDLogger.error(e);
                            }
                        }
                        else
                        {
                            auftrag.append(auftragset.getString("Auftrag"));
                        }
                        auftrag.append("\n");

                        betreff.append(auftragset.getString("DerBetreff"));
                        betreff.append("\n");
                        // With several order rows, the spezFeld of the last row read is the one
                        // indexed.
                        spezFeld = auftragset.getString("spezFeld");
                    }
                }
                catch (Exception e)
                {
                    HDLogger.error(e);
                }
                finally
                {
                    if (auftragset != null)
                        try
                        {
                            auftragset.close();
                        }
                        catch (SQLException ignore)
                        {
                        }
                }

                //Realisierungen holen
                StringBuilder realisierungen = new StringBuilder(1000);
                // Holds the joined text of all steps for the ticket document, while the map below
                // keeps each step separately for the step index.
                realisierungset = null;

                // HashMap which contains the realisierungsnaschritte
                HashMap<String, String[]> realisierungenMap = new HashMap<>();

                try
                {
                    pstRealisierung.setInt(1, theIDs[bunIdIndexCounter]);
                    realisierungset = pstRealisierung.executeQuery();
                    while (realisierungset.next())
                    {
                        // The cap is tested before appending, so the total can pass it by one
                        // step. Example: at 9,999,990 characters a 100-character step is still
                        // added (10,000,090), and the next row stops the loop.
                        if (realisierungen.length() >= MAX_REA_STEP_SIZE)
                        {
                            break;
                        }
                        String realisierung = realisierungset.getString("was");
                        String aktID = realisierungset.getString("AktID");
                        String reaID = realisierungset.getString("ReaID");
                        if (realisierung != null)
                        {
                            if (realisierungset.getBoolean("ishtml"))
                            {
                                try
                                {
                                    realisierung = HtmlConverter.html2text(realisierung);
                                }
                                catch (Exception e)
                                {
                                    HDLogger.error(e);
                                }
                            }
                            realisierungen.append(realisierung);

                            // A missing or non-numeric AktID throws here; the outer catch logs it
                            // and skips the remaining steps of this bundle.
                            int aktid = Integer.parseInt(aktID);
                            // The Description text is added only to the joined ticket text for
                            // these two activity types; the step document below keeps the step
                            // text alone.
                            if (-9 == aktid || -7 == aktid)
                            { // Antrag oder Systemantrag
                                String description = realisierungset.getString("Description");
                                if (description != null)
                                    realisierungen.append(" " + description);
                            }
                            realisierungen.append("\n");

                            // Keyed by ReaID, so each step yields one step document holding its
                            // AktID and plain text.
                            String[] aktMap = { aktID, realisierung };
                            realisierungenMap.put(reaID, aktMap);
                        }
                    }
                }
                catch (Exception e)
                {
                    HDLogger.error(e);
                }
                finally
                {
                    if (realisierungset != null)
                        try
                        {
                            realisierungset.close();
                        }
                        catch (SQLException ignore)
                        {
                        }
                }

                //Bunfelder einlesen
                bunfelder = null;
                // Stays all null when the bundle row is missing; createTicketIndexDocument turns
                // nulls into empty strings.
                String[] bunfeld = new String[7];
                try
                {
                    pstBunFeld.setInt(1, theIDs[bunIdIndexCounter]);
                    bunfelder = pstBunFeld.executeQuery();
                    while (bunfelder.next())
                    {
                        bunfeld[0] = bunfelder.getString("BunFeld1");
                        bunfeld[1] = bunfelder.getString("BunFeld2");
                        bunfeld[2] = bunfelder.getString("BunFeld3");
                        bunfeld[3] = bunfelder.getString("BunFeld4");
                        bunfeld[4] = bunfelder.getString("BunFeld5");
                        bunfeld[5] = bunfelder.getString("BunFeld6");
                        bunfeld[6] = bunfelder.getString("BunFeld7");
                    }
                }
                catch (Exception e)
                {
                    HDLogger.error(e);
                }
                finally
                {
                    if (bunfelder != null)
                        try
                        {
                            bunfelder.close();
                        }
                        catch (SQLException ignore)
                        {
                        }
                }

                //Anhaenge einlesen
                StringBuilder attachments = new StringBuilder(200);
                attachmentResult = null;
                try
                {
                    pstAttachments.setInt(1, theIDs[bunIdIndexCounter]);
                    attachmentResult = pstAttachments.executeQuery();
                    while (attachmentResult.next())
                    {
                        // File names are read as raw bytes and decoded as UTF-8; a null value
                        // throws, is logged, and the names read so far are kept.
                        String fileName = new String(attachmentResult.getBytes("fileName"), "UTF-8");
                        attachments.append(fileName).append(' ');
                    }
                }
                catch (Exception e)
                {
                    HDLogger.error(e);
                }
                finally
                {
                    if (attachmentResult != null)
                        try
                        {
                            attachmentResult.close();
                        }
                        catch (SQLException ignore)
                        {
                        }
                }
                // bunID comes from Integer.toString and is therefore never empty here.
                if (bunID != null && bunID.length() > 0)
                {
                    // updateDocument deletes any document whose bunid term matches and adds the
                    // new one, so reindexing a bundle replaces its entry instead of duplicating
                    // it.
                    indexTicketWriter.updateDocument(new Term("bunid", bunID),
                            createTicketIndexDocument(bunID, auftrag.toString(), betreff.toString(), realisierungen.toString(), attachments.toString(),
                                    bunfeld, spezFeld));
                    if (realisierungenMap.size() > 0)
                    {
                        Set<String> keys = realisierungenMap.keySet();
                        for (String key : keys)
                        {
                            String[] reasteps = (realisierungenMap.get(key));
                            // Step documents are replaced the same way, matched on their reaid
                            // term.
                            indexReaWriter.updateDocument(new Term("reaid", key), createReaIndexDocument(bunID, key, reasteps[0], reasteps[1]));
                        }
                    }
                }
                // jetzt wird das Bündel als indiziert markiert.
                pstBunFlag.setInt(1, theIDs[bunIdIndexCounter]);
                // The flag is set even when some of the reads above failed and were only logged,
                // so such a bundle is not retried until its flag is reset.
                pstBunFlag.execute();

                // Commits every twentieth position, including position 0, which is the last
                // bundle. Example: 45 IDs give commits at counter values 40, 20 and 0.
                if (bunIdIndexCounter % 20 == 0)
                {
                    //ensure changes are applied during the index process
                    indexTicketWriter.commit();
                    indexReaWriter.commit();
                }

                //pause as long as the last ticket took to index
                long wait = System.currentTimeMillis() - time;
                // The pause equals the time this bundle took (time is reset after every pause), so
                // indexing uses about half the wall time; e.g. a bundle taking 120 ms is followed
                // by a 120 ms sleep.
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                }
                time = System.currentTimeMillis();

                // Decremented after the pause so getNumberOfIndexedEntries() still reports this
                // bundle as in progress while sleeping.
                bunIdIndexCounter--;
            }
            // The counter is still 0 or more only when the loop left early because fullIndex was
            // set.
            if (bunIdIndexCounter >= 0)
            {
                // current run aborted because a new full index was requested
                HDLogger.info("New full index pending. Stopping current run...");
            }
            // Background merges are awaited before each close, then any write.lock still present
            // (for instance after a failed close) is removed so the next pass can open a writer.
            try
            {
                ((ConcurrentMergeScheduler) indexTicketWriter.getMergeScheduler()).sync();
                indexTicketWriter.close(true); //close and wait for merges
                ((ConcurrentMergeScheduler) indexReaWriter.getMergeScheduler()).sync();
                indexReaWriter.close(true); //close and wait for merges
            }
            finally
            {
                //ensure that lock is removed after crash-like close
                if (IndexWriter.isLocked(indexTicketsDirectory))
                {
                    IndexWriter.unlock(indexTicketsDirectory);
                }
                if (IndexWriter.isLocked(indexReaDirectory))
                {
                    IndexWriter.unlock(indexReaDirectory);
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure ends this run after logging; bundles processed so far keep their flag,
            // the rest stay pending for the next pass.
            HDLogger.error(e);
        }
        finally
        {
            // Each statement is closed on its own so one failing close does not keep the others
            // open.
            if (pstBunFlag != null)
            {
                try
                {
                    pstBunFlag.close();
                }
                catch (Throwable ignore)
                {
                    // ignore
                }
            }
            if (pstAuftrag != null)
            {
                try
                {
                    pstAuftrag.close();
                }
                catch (Throwable ignore)
                {
                    // ignore
                }
            }
            if (pstRealisierung != null)
            {
                try
                {
                    pstRealisierung.close();
                }
                catch (Throwable ignore)
                {
                    // ignore
                }
            }
            if (pstBunFeld != null)
            {
                try
                {
                    pstBunFeld.close();
                }
                catch (Throwable ignore)
                {
                    // ignore
                }
            }
            if (pstAttachments != null)
            {
                try
                {
                    pstAttachments.close();
                }
                catch (Throwable ignore)
                {
                    // ignore
                }
            }
            // Closes the writers again, which covers the path where an exception skipped the close
            // above; errors are logged.
            try
            {
                if (indexTicketWriter != null)
                {
                    indexTicketWriter.close();
                }
            }
            catch (CorruptIndexException e)
            {
                HDLogger.error(e);
            }
            catch (IOException e)
            {
                HDLogger.error(e);
            }

            try
            {
                if (indexReaWriter != null)
                {
                    indexReaWriter.close();
                }
            }
            catch (CorruptIndexException e)
            {
                HDLogger.error(e);
            }
            catch (IOException e)
            {
                HDLogger.error(e);
            }
        }
    }

    /**
     * Only bunid is stored and left unanalyzed, so it can be matched exactly by updateDocument and
     * read back from hits; all text fields are analyzed but not stored.
     */
    private static Document createTicketIndexDocument(String bunid, String auftrag, String betreff, String was, String attachments, String[] bunfelder,
            String spezFeld)
    {
        Document doc = new Document();

        doc.add(new Field("bunid", bunid, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("auftrag", auftrag, Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("betreff", betreff, Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("was", was, Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("attachment", attachments, Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        // Lucene rejects null field values, so missing bundle fields and spezFeld are indexed as
        // empty strings.
        doc.add(new Field("bunfeld1", bunfelder[0] != null ? bunfelder[0] : "", Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("bunfeld2", bunfelder[1] != null ? bunfelder[1] : "", Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("bunfeld3", bunfelder[2] != null ? bunfelder[2] : "", Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("bunfeld4", bunfelder[3] != null ? bunfelder[3] : "", Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("bunfeld5", bunfelder[4] != null ? bunfelder[4] : "", Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("bunfeld6", bunfelder[5] != null ? bunfelder[5] : "", Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("bunfeld7", bunfelder[6] != null ? bunfelder[6] : "", Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));
        doc.add(new Field("spezfeld", (spezFeld != null) ? spezFeld : "", Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));

        return doc;
    }

    /**
     * One document per step: the three IDs are stored as exact terms so a hit can be traced back
     * to its bundle, step and activity type, while the step text is only searchable.
     */
    private static Document createReaIndexDocument(String bunid, String reaid, String aktid, String reastep)
    {
        Document doc = new Document();

        doc.add(new Field("bunid", bunid, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("reaid", reaid, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("aktid", aktid, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("was", reastep, Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.NO));

        return doc;
    }

    /**
     * Runs Lucene's CheckIndex on the ticket index, then on the step index; only unreadable or
     * missing segments count as broken. The first broken index makes it close that writer, clear
     * the locks, request a rebuild and return true without checking the second one. An I/O error
     * during a check is logged and the index is treated as healthy.
     */
    private boolean checkIndexHealth()
    {
        CheckIndex check = new CheckIndex(indexTicketsDirectory);

        try
        {
            CheckIndex.Status status = check.checkIndex();
            if (status.cantOpenSegments || status.missingSegments)
            {
                if (indexTicketWriter != null)
                {
                    indexTicketWriter.close();
                }

                HDLogger.warn("Index invalid :" + status.numBadSegments + ":" + status.numSegments + ":" + status.cantOpenSegments + ":"
                        + status.missingSegments + ":" + status.missingSegmentVersion);
                // init() clears both write locks again before initNewIndex() schedules the full
                // rebuild.
                init();
                initNewIndex();
                return true;
            }
        }
        catch (IOException e)
        {
            HDLogger.error(e);
        }

        check = new CheckIndex(indexReaDirectory);
        try
        {
            CheckIndex.Status status = check.checkIndex();
            if (status.cantOpenSegments || status.missingSegments)
            {
                if (indexReaWriter != null)
                {
                    indexReaWriter.close();
                }

                HDLogger.warn("Index invalid :" + status.numBadSegments + ":" + status.numSegments + ":" + status.cantOpenSegments + ":"
                        + status.missingSegments + ":" + status.missingSegmentVersion);
                init();
                initNewIndex();
                return true;
            }
        }
        catch (IOException e)
        {
            HDLogger.error(e);
        }

        // Both checks passed or could not run.
        return false;
    }

    /**
     * Informiere den Indexer darueber, das sich eine neues Ticket ergeben hat oder ein vorhandenes geaendert wurde
     */
    public void notifyChanges()
    {
        // Records the time of the change for the debounce in run() and marks work as pending; it
        // may be called from any thread.
        needIndexing = true;
        lastFlagTime = System.currentTimeMillis();

        //wake up the thread
        synchronized (WAIT)
        {
            // Wakes the loop if it is waiting on WAIT; if it is busy, the flag set above is picked
            // up on the next pass.
            WAIT.notify();
        }
    }

    /**
     * Chooses the next wait: 3 s after a postponed pass so the debounce is rechecked soon, 120 s
     * when no client is connected, otherwise 30 s.
     */
    private void setSleep(int delayed)
    {
        if (delayed > 0)// indexing was delayed because of recent changes
        {
            sleepTime = WAIT_TIME_AFTER_CHANGE;
        }
        else if (AutoProcess.getClientCount() == 0)
        {
            // if no client is running check the index less frequent 
            sleepTime = WAIT_TIME_NO_CLIENT;
        }
        else
        {
            sleepTime = WAIT_TIME_NO_CHANGES;
        }
    }

    /**
     * Sets Indiziert = 0 on every row, including rows the selection queries skip, so the next run
     * picks up every bundle those queries match; a failure is only logged.
     */
    private void resetAllBundleFlags(Connection con)
    {
        // mark all tickets as not indexed so that they are indexed again
        try (Statement st = con.createStatement())
        {
            st.execute("Update tblBuendel Set Indiziert = 0");
            HDLogger.info("Neuen Index erstellen");
        }
        catch (Throwable e)
        {
            HDLogger.error(e);
        }
    }

    /**
     * Init a new index.
     * 
     */
    public void initNewIndex()
    {
        //in order to reinit the index process, set counter to the max entries of the index
        bunIdIndexCounter = allBunIDS == null ? 0 : allBunIDS.size() - 1;
        // Setting the counter to size - 1 makes getNumberOfIndexedEntries() report 0 while an
        // aborted run winds down; e.g. 100 pending IDs give 99 and 100 - 100 = 0. fullIndex stops
        // the current loop, and notifyChanges() wakes the thread to start the rebuild.
        fullIndex = true;
        notifyChanges();
    }

}
