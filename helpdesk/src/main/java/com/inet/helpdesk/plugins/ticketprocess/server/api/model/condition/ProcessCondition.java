/*
 * Stores one condition as its type identifier plus its value serialized to JSON, the two fields
 * that survive serialization, and rebuilds the transient type object and typed value from them
 * when needed. After deserialization, restoreTransientRef finds the ConditionType with the
 * matching identifier among those registered with the plugin manager and decodes conditionData
 * with it. resolve, getDisplayString and getValue run it first. Equality and hash codes use only
 * the two stored strings.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.plugin.ServerPluginManager;

import java.util.Optional;

import javax.annotation.concurrent.Immutable;

/**
 * Condition to allow branching.
 */
@JsonData
@Immutable
public class ProcessCondition<T>
{

  /** Serialized instance specific data, not just {@link #type}. */
  private String conditionData;

  /** ID of {@link #typeVar} */
  private String type;

  /**
   * This can be null after serialization.
   * If you use this, please always use {@link #restoreTransientRef()} before !!!
   */
  private transient ConditionType<T> typeVar;

  /** 
   * This can be null after serialization.
   * If you use this, please always use {@link #restoreTransientRef()} before !!!
   */
  private transient T value;

  /**
   * Used when the object is rebuilt from JSON; the transient fields are then null.
   */
  private ProcessCondition()
  {
  }

  /**
   * Fills both the stored and the transient fields, so an instance built here needs no lookup.
   */
  public ProcessCondition(T conditionValue, ConditionType<T> type)
  {
    this.conditionData = type.convert(conditionValue);
    this.value = conditionValue;
    this.type = type.getTypeIdentifier();
    this.typeVar = type;

  }

  public boolean resolve(ProcessTickets tickets)
  {
    restoreTransientRef();
    return this.typeVar.resolve(value, tickets);
  }

  private void restoreTransientRef()
  {
    if (typeVar == null)
    {
      // Picks the first registered type whose identifier equals the stored one. The Optional is
      // raw because the class lookup is untyped.
      Optional<ConditionType> match = ServerPluginManager.getInstance()
                                                         .get(ConditionType.class)
                                                         .stream()
                                                         .filter(ct -> ct.getTypeIdentifier().equals(type))
                                                         .findFirst();
      if (match.isEmpty())
      {
        // A stored identifier with no registered type cannot be evaluated, so this fails instead
        // of returning a result.
        throw new IllegalStateException("Condition type not found: " + type);
      }
      ConditionType<T> conditionType = match.get();
      // The value is decoded before typeVar is set, because a non-null typeVar is what marks the
      // restore as done.
      value = conditionType.convert(conditionData);
      typeVar = conditionType;
    }
  }

  public String getConditionData()
  {
    return conditionData;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Does not restore first, so on a deserialized instance this returns null until another method
   * has triggered the restore.
   */
  public ConditionType<T> getTypeVar()
  {
    return typeVar;
  }

  public String getDisplayString(TicketProcess process)
  {
    restoreTransientRef();
    return this.typeVar.getDisplayString(value, process);
  }

  public String getDisplayString(TicketProcess process, ProcessTickets currentState)
  {
    restoreTransientRef();
    return this.typeVar.getDisplayString(value, process, currentState);
  }

  public T getValue()
  {
    restoreTransientRef();
    return value;
  }

  /**
   * Uses the same two fields as equals, so conditions with equal type and data hash equally
   * whatever their transient state.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((conditionData == null) ? 0 : conditionData.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    ProcessCondition other = (ProcessCondition)obj;
    if (conditionData == null)
    {
      if (other.conditionData != null)
      {
        return false;
      }
    }
    else if (!conditionData.equals(other.conditionData))
    {
      return false;
    }
    if (type == null)
    {
      if (other.type != null)
      {
        return false;
      }
    }
    else if (!type.equals(other.type))
    {
      return false;
    }
    return true;
  }

}
