package com.inet.dbupdater.databases.commands;

/**
 * A command that changes a table.
 */
public interface ITableCommand extends IComposedCommand {
}
