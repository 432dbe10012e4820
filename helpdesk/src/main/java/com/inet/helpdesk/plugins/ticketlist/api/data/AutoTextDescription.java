/*
 * Immutable JSON carrier for an auto text entry. It has no getters, so its id, group, label,
 * shortcut and content reach the client only through serialization.
 */
package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

/**
 * Contains data of a autotext command.
 */
@JsonData
public class AutoTextDescription
{

  private int id;

  private String group;

  private String label;

  private String shortcut;

  private String content;

  public AutoTextDescription( int id, String group, String label, String shortcut, String content )
  {
    this.id = id;
    this.group = group;
    this.label = label;
    this.shortcut = shortcut;
    this.content = content;
  }
}
