package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;

import java.util.List;
import java.util.Set;

/**
 * A class to check if a {@link ReaStepField} is included in a {@link ReaStepVO} and extracting the values to this class.
 *
 */
@InternalApi
public abstract class AdditionalReaStepFieldDefinition<T>
{

  /**
   * Protected so subclasses can read values of this field in convertToDescriptions.
   */
  protected ReaStepField<T> field;

  /**
   * Create a new instance of type {@link AdditionalReaStepFieldDefinition}.
   *
   * @param field to be used
   */
  public AdditionalReaStepFieldDefinition( ReaStepField<T> field )
  {
    this.field = field;
  }

  /**
   * If a {@link ReaStepVO} has the field specified in this {@link AdditionalReaStepFieldDefinition}.
   *
   * @param step to be used
   * @return true if the step has the specified field with a value
   */
  public boolean isAvailable( ReaStepVO step )
  {
    if( step == null )
    {
      // A null step is treated as not having the field, not as an error.
      return false;
    }
    if( !step.getIncludedFields().contains( field ) )
    {
      // The field must be among the step's included fields. Even if it is, a null value still
      // counts as unavailable.
      return false;
    }
    else
    {
      return step.getValue( field ) != null;
    }
  }

  /**
   * Should convert the field of the given {@link ReaStepVO} to descriptions of type {@link AdditionalReaStepFieldDescription}.
   *
   * @param step to retrieve type specific data
   * @param existingIds set of ids
   * @return A list of {@link AdditionalReaStepFieldDescription} that represent values from the give {@link ReaStepVO}
   */
  public abstract List<AdditionalReaStepFieldDescription> convertToDescriptions( ReaStepVO step,
                                                                                 Set<Integer> existingIds );


}
