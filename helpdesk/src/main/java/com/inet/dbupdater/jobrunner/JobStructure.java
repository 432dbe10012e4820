package com.inet.dbupdater.jobrunner;

import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.logging.LogManager;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * a Structure for Jobs. It is a map from time execution time to a list of jobs to execute at this time point.
 */
public class JobStructure extends HashMap<IDatabaseCommand.TIME, List<IComposedCommand>> {

    /**
     * generated serial version UID
     */
    private static final long serialVersionUID = 1817010171183625816L;

    /**
     * adds all commands to this joblist. the commands can run in different execution times
     *
     * @param moreCommands the commands to add
     */
    public void addAll( JobStructure moreCommands ) {
        if( moreCommands == null ) {
            return;
        }

        for( Map.Entry<IDatabaseCommand.TIME, List<IComposedCommand>> set : moreCommands.entrySet() ) {
            // Keys are copied as given, not recomputed from the commands.
            addCommands( set.getKey(), set.getValue() );
        }
    }

    /**
     * adds all commands with same execution time to the joblist
     *
     * @param evalTime the execution time
     * @param commands the commands to add
     */
    private void addCommands( IDatabaseCommand.TIME evalTime, List<IComposedCommand> commands ) {
        if( commands == null ) {
            return;
        }
        for( IComposedCommand command : commands ) {
            put( evalTime, command );
        }
    }

    /**
     * adds all commands to the joblist
     *
     * @param commands the commands to add
     */
    public void addCommands( List<IComposedCommand> commands ) {
        if( commands == null ) {
            return;
        }
        for( IComposedCommand command : commands ) {
            add( command );
        }
    }

    /**
     * adds a commands to the joblist
     *
     * @param command the command to add
     */
    public void add( IComposedCommand command ) {
        if( command == null ) {
            return;
        }
        put( command.getEvaluationTime(), command );
    }

    /**
     * Adds the command to the group of the time. A command with the same key as one in the group replaces it at the
     * position of the first, so a statement runs only once.
     */
    private void put( IDatabaseCommand.TIME evalTime, IComposedCommand command ) {
        List<IComposedCommand> localCommands = get( evalTime );
        if( localCommands == null ) {
            localCommands = new ArrayList<>();
            put( evalTime, localCommands );
        }
        String key = getCommandKey( command );
        for( int i = 0; i < localCommands.size(); i++ ) {
            if( key.equals( getCommandKey( localCommands.get( i ) ) ) ) {
                localCommands.set( i, command );
                return;
            }
        }
        localCommands.add( command );
    }

    /**
     * generates a hash key for command. the sql itself is a good key for compare a command, so we will use it if its possible. if we can't get the sql,
     * we use the identityHashCode of command
     *
     * @param command the command
     * @return the hash
     */
    private String getCommandKey( IComposedCommand command ) {
        String sql = null;
        try {
            // A failing getSqlStatement is logged and falls back to the identity key.
            sql = command.getSqlStatement();
        } catch( Exception e ) {
            LogManager.getLogger( "DB Updater" ).warn( e );
        }

        // The SQL is lowercased, so "DROP TABLE A" and "drop table a" collapse to one command.
        // Without SQL the key is the class name plus the identity hash, so such commands are
        // normally kept apart.
        return sql == null || sql.isEmpty() ? command.getClass().getName() + System.identityHashCode( command ) : sql.toLowerCase();
    }

    /**
     * gets the total number of all jobs in the joblist before given execution time
     *
     * @param stopAt the execution time
     * @return the counted jobs
     */
    public int totalSize( IDatabaseCommand.TIME stopAt ) {
        // Jobs at stopAt and later are excluded; a null stopAt counts all times.
        int size = 0;
        //all execution times enum times
        for( IDatabaseCommand.TIME currentTime : IDatabaseCommand.TIME.values() ) {
            //if we have reached the stop till of time, we are done
            if( currentTime == stopAt ) {
                break;
            }
            //count all jobs for this current time and lower
            List<IComposedCommand> list = get( currentTime );
            if( list != null ) {
                size += list.size();
            }
        }

        return size;
    }
}
