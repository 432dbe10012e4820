package com.inet.dbupdater.databases.commands;

/**
 * A command that creates a trigger.
 */
public interface ITriggerCommand extends IComposedCommand {
}
