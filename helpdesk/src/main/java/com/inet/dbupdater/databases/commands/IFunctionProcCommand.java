package com.inet.dbupdater.databases.commands;

/**
 * A command that creates a function or procedure.
 */
public interface IFunctionProcCommand extends IComposedCommand {
}
