/*
 * Defines who authored a conversation step: the end user, a human supporter or the AI agent.
 */
package com.inet.helpdesk.plugins.livesupport.server.webapi;

public enum ConversationRole
{
  USER, SUPPORTER, AGENT;
}
