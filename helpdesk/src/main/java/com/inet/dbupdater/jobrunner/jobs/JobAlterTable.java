/*
 * Builds the commands that bring one table's diff node into the target database, sorted by
 * execution time into a JobStructure. Each child's state picks the time: 0 adds structure, 1
 * alters, 2 drops. Column children get an alter command from the database's command factory, or
 * join an earlier command of the same time that accepts them. Index children are handled once per
 * case-insensitive name by comparing the index nodes of that name under the diff source and target
 * tables, giving a drop, a create, or a drop followed by a create wrapped in a reference unbind.
 * SQL errors are logged and rethrown unchecked.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.DefaultAlterIndexCommand;
import com.inet.dbupdater.databases.commands.DefaultCommandFactory;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IComposedCommand;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Job to alter a table in a database.
 *
 */
public class JobAlterTable implements IJob {

	@Override
	public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
		// A null model yields null rather than an empty structure.
		if( model == null ) {
			return null;
		}
		if( model.getName() != NodeFactory.TAG.table ) {
			throw new IllegalArgumentException( "The JobCreateTable can be used only for tables!" );
		}

		JobStructure commands = new JobStructure();

		List<String> modifiedIndices = new ArrayList<>();

		try {

			for( Node child : model.getAllChildren() ) {

				IDatabaseCommand.TIME execTime = null;

				// Any other state leaves execTime null.
				if( child.getState() == 0 ) {
					execTime = IDatabaseCommand.TIME.addstructure;
				}
				if( child.getState() == 1 ) {
					execTime = IDatabaseCommand.TIME.alterstructure;
				}
				if( child.getState() == 2 ) {
					execTime = IDatabaseCommand.TIME.dropstructure;
				}

				// reuse an already created command if it accepts this child
				List<IComposedCommand> recentCommands = commands.get( execTime );
				// An earlier command of the same time that accepts the child absorbs it, and any
				// sub-commands it returns are added; no new command is made for that child.
				if( recentCommands != null ) {
					boolean wasUsed = false;
					for( IComposedCommand recent : recentCommands ) {
						if( recent.accepts( child, ICommandFactory.COMMAND_TYPE.alter ) ) {
							commands.addCommands( recent.addDataset( child, ICommandFactory.COMMAND_TYPE.alter ) );
							wasUsed = true;
							break;
						}
					}
					if( wasUsed ) {
						continue;
					}
				}

				String colName = null;
				// Taken from the child's recent value; the branch that handles an index on both
				// sides recomputes it from the target index.
				if( "true".equals( child.getRecentValue( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) ) {
					colName = "PRIMARY";
				}
				if( child.getName() == NodeFactory.TAG.index ) {

					String indexName = child.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
					String indexNameLower = indexName.toLowerCase();

					// Names are compared in lower case, so "IX_A" and "ix_a" are one index,
					// handled in full when its first child appears.
					if( modifiedIndices.contains( indexNameLower ) ) {
						// the old and new Index are both in child nodes. 
						// We have to process them simultaneously, because they refer to the same index
						continue; //We allready edited it
					}

					modifiedIndices.add( indexNameLower );
					// Both diff sides of the parent table are searched for index nodes of this
					// name, ignoring case; a missing side gives an empty list.
					Node targetParent = child.getParent().getDiffTarget();
					List<Node> colsInTarget;
					if( targetParent != null ) {
						colsInTarget = targetParent.getChildren( NodeFactory.TAG.index ).stream()
						                           .filter( c -> indexName.equalsIgnoreCase( c.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() ) ) )
						                           .collect( Collectors.toList() );
					} else {
						colsInTarget = new ArrayList<>();
					}

					Node sourceParent = child.getParent().getDiffSource();
					List<Node> colsInSource;
					if( sourceParent != null ) {
						colsInSource = sourceParent.getChildren( NodeFactory.TAG.index ).stream()
						                           .filter( c -> indexName.equalsIgnoreCase( c.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() ) ) )
						                           .collect( Collectors.toList() );

					} else {
						colsInSource = new ArrayList<>();
					}

					// drop index
					IComposedCommand command = null;
					// Present only in the source: dropped at dropreferences. When addDataset
					// returns sub-commands they replace the command; otherwise the command itself
					// is added.
					if( colsInSource.size() > 0 && colsInTarget.size() == 0 ) {	// => ( == 1 but we don't care )
						command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(), IDatabaseCommand.TIME.dropreferences, model, colName );

						List<IComposedCommand> subCommands = command.addDataset( child, ICommandFactory.COMMAND_TYPE.remove );
						if( subCommands != null ) {
							commands.addCommands( subCommands );
							command = null;
						}
						if( command != null ) {
							commands.add( command );
						}
						continue;
					}

					ICommandFactory.COMMAND_TYPE type = ICommandFactory.COMMAND_TYPE.alter;

					List<IComposedCommand> indexCommands = new ArrayList<>();

					boolean requireWrap = false;

					// add index
					if( colsInSource.size() == 0 && colsInTarget.size() > 0 ) {

						// Present only in the target: created at addreferences, with no drop and
						// no wrap.
						type = ICommandFactory.COMMAND_TYPE.create;

						//addreferences
						command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(), IDatabaseCommand.TIME.addreferences, model, colName );
					} else {//alter (drop & add)


						//at first drop all indices with same name as given one
						command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(), IDatabaseCommand.TIME.dropreferences, model, colName );

						// Binds the child to the first source and the first target index of this
						// name for the removal. The drop's sub-commands, if any, stand in for it;
						// a null result means the drop command itself must run.
						child.setDiffReferences( colsInSource.get( 0 ), colsInTarget.get( 0 ) );
						List<IComposedCommand> subCommands = command.addDataset( child, ICommandFactory.COMMAND_TYPE.remove );
						if( subCommands != null ) {
							indexCommands.addAll( subCommands );
						} else {//sub command is null if the command was not applicable, but the command need to be executed
							indexCommands.add( command );
						}

						type = ICommandFactory.COMMAND_TYPE.create;
						colName = null;
						// On this path the add side takes PRIMARY only from the first target
						// index, not from the child.
						if( colsInTarget.size() > 0 && "true".equals( colsInTarget.get( 0 ).getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) ) {
							colName = "PRIMARY";
						}

						command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(), IDatabaseCommand.TIME.addreferences, model, colName );
						requireWrap = true;
					}

					IComposedCommand secondary = null;

					// Every target node is added to the one add command; only the first non-empty
					// result supplies a secondary command, and the results of later nodes are not
					// kept.
					for( Node iChild : colsInTarget ) {
						if( secondary != null ) {
							command.addDataset( iChild, type );
							continue;
						}
						List<IComposedCommand> com1 = command.addDataset( iChild, type );
						if( com1 != null && com1.size() > 0 ) {
							secondary = com1.get( 0 );
						}
					}
					// The list keeps the drop (when present) first, then the add command, then the
					// secondary.
					if( command != null ) {
						indexCommands.add( command );
					}
					if( secondary != null ) {
						indexCommands.add( secondary );
					}

					if( requireWrap ) {
						// The drop and re-add are wrapped by reference unbinding built on the
						// source table; this cast requires the factory to be a
						// DefaultCommandFactory.
						DefaultAlterIndexCommand unbindCommand = new DefaultAlterIndexCommand( targetCon, ((DefaultCommandFactory) targetCon.getCommandFactory()).getSyntax(), sourceParent );
						commands.addCommands( unbindCommand.wrapInReferenceUnbind( child, indexCommands ) );
					} else {
						commands.addCommands( indexCommands );
					}
					continue;
				}

				// Add and alter column 
				IComposedCommand command = targetCon.getCommandFactory().getCommand( ICommandFactory.COMMAND_TYPE.alter, child.getName(), execTime, model, colName );
				// A column the factory has no command for is skipped. The command is stored before
				// its sub-commands.
				if( command != null ) {
					//Column is needed to execute some additional operations
					List<IComposedCommand> com1 = command.addDataset( child, ICommandFactory.COMMAND_TYPE.alter );

					commands.add( command );
					if( com1 != null ) {
						commands.addCommands( com1 );
					}
				}
			}
		} catch( SQLException e ) {
			Logger logger = LogManager.getLogger( "DB Updater" );
			logger.error( "Job alter table failed" );
			logger.error( e );
			// Rethrown unchecked, so the caller gets no partial structure.
			throw new IllegalStateException( e );
		}

		return commands;
	}

}
