// Stand-in for the platform's wait for the user manager, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps;

import com.inet.plugin.veto.VetoManager;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionProgressListener;

/**
 * Lets a setup step wait until the users can be searched, that is until the start of the server passed the
 * user search index.
 */
public class UserManagerWait {

    /** How long to wait for the start of the server to begin. */
    private static final long START_TIMEOUT = 30_000;

    /**
     * Waits until the user search index is filled, or the start of the server ended without it.
     * @param listener receives a message while waiting
     * @param step the waiting step
     */
    public static void waitForUserManagerVeto( StepExecutionProgressListener listener, SetupStep<?> step ) {
        VetoManager vetoes = VetoManager.getInstance();
        long start = System.currentTimeMillis();
        boolean told = false;
        while( !vetoes.isAlreadyProcessed( UserSearchIndexVetoPower.TYPE ) ) {
            if( !vetoes.isCurrentlyVetoed() && System.currentTimeMillis() - start > START_TIMEOUT ) {
                return;
            }
            if( !told && listener != null ) {
                listener.progressInfoUpdated( new StepExecutionProgressInfo( 0, () -> "Waiting for the user manager" ) );
                told = true;
            }
            try {
                Thread.sleep( 200 );
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
