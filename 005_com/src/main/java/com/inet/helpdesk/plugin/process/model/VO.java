package com.inet.helpdesk.plugin.process.model;

/**
 * Base of the parts of a process of the desktop client (tasks, links, actions, resources): each can make a copy of
 * itself.
 */
public abstract class VO implements Copyable<VO> {
}
