/*
 * Holds a list of form conditions that are meant to be combined with AND. The list is stored as
 * JSON data that cannot change after construction.
 */
package com.inet.helpdesk.plugins.forms.server.api.model.condition;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * A compound AND Block
 */
@JsonData
@Immutable
public class AndBlock {

  private List<FormCondition> conditions;

  private AndBlock() {
    //needed by jsondata parser
  }

  public AndBlock(List<FormCondition> conditions) {
    // Copying the list keeps later changes to the caller's list out of the block. The getter hands
    // out only a read-only view.
    this.conditions = new ArrayList<>(conditions);
  }

  /**
   * @return the conditions
   */
  public List<FormCondition> getConditions() {
    return Collections.unmodifiableList(conditions);
  }
}
