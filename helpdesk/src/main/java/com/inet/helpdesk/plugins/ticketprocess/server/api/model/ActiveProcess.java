package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.id.GUID;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The data of an active process
 *
 */
@JsonData
public class ActiveProcess
{
  private TicketProcess processDefinition;

  private TicketProcessSettings settings;

  /**
   * Leaves both fields null, which is why hashCode and equals accept null fields.
   */
  private ActiveProcess()
  {

  }

  /**
   * The active Process data containing all the information about a running
   * process
   *
   * @param processDefinition
   *          definition of the process
   * @param settings
   *          the process settings
   */
  public ActiveProcess( TicketProcess processDefinition, TicketProcessSettings settings )
  {
    Objects.requireNonNull( processDefinition );
    Objects.requireNonNull( settings );
    this.processDefinition = processDefinition;
    this.settings = settings;
  }

  /**
   * @return the processDefinition
   */
  public TicketProcess getProcessDefinition()
  {
    return processDefinition;
  }

  /**
   * @param processDefinition
   *          the processDefinition to set
   */
  public void setProcessDefinition( TicketProcess processDefinition )
  {
    this.processDefinition = processDefinition;
  }

  /**
   * @return the settings
   */
  public TicketProcessSettings getSettings()
  {
    return settings;
  }

  /**
   * @param settings
   *          the settings to set
   */
  public void setSettings( TicketProcessSettings settings )
  {
    this.settings = settings;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( processDefinition == null ) ? 0 : processDefinition.hashCode() );
    result = prime * result + ( ( settings == null ) ? 0 : settings.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    ActiveProcess other = (ActiveProcess)obj;
    if( processDefinition == null )
    {
      if( other.processDefinition != null )
      {
        return false;
      }
    }
    else
      if( !processDefinition.equals( other.processDefinition ) )
      {
        return false;
      }
    if( settings == null )
    {
      if( other.settings != null )
      {
        return false;
      }
    }
    else
      if( !settings.equals( other.settings ) )
      {
        return false;
      }
    return true;
  }

  /**
   * Validates the process definition and the additional settings.
   */
  public void validate()
  {
    // Throws a NullPointerException if no definition was set, as after the private constructor or
    // setProcessDefinition(null).
    processDefinition.validate();
    // Passing null skips the latest-start check entirely, so here only the process definition is
    // validated.
    validateAdditionalSettings( null );
  }

  /**
   * Validates additional settings like the latest starts of the parallel tickets.<br>
   * Only the latest start dates of the parallel tickets which do not exist yet are checked.
   *
   * @param tickets
   *          the parallel tickets of the current state
   */
  public void validateAdditionalSettings( @Nullable ProcessTickets tickets )
  {
    // With null tickets there is nothing to compare against, so no latest start is checked.
    if( tickets != null )
    {
      // Values are epoch milliseconds, compared with System.currentTimeMillis().
      for( Map.Entry<GUID, Long> entry : getSettings().getParallelTicketLatestStarts().entrySet() )
      {
        // Parallel tickets that already exist are skipped. A latest start equal to now passes;
        // only a strictly earlier one fails. For example, a start of 1000 with a current time of
        // 1001 throws.
        if( tickets.getSubTickets().get( entry.getKey() ) == null && System.currentTimeMillis() > entry.getValue() )
        {
          throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( "validation.applyProcess.latestDatesMustBeInFuture" ),
                                                getProcessDefinition(), getProcessDefinition().getParallelTicket( entry.getKey() ) );
        }
      }
    }
  }

}
