/*
 * Builds the ticket step record for a change to one of the two process fields, matched
 * case-insensitively. A task field change gives action -18 with old and new display strings; a
 * process field change gives action -19 with names looked up by id and also updates the ticket's
 * process start date on the server. Any other field id gives null.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ReaStepGenerator;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinitionImpl;
import com.inet.helpdesk.util.Logging;

import java.io.IOException;

public class ProcessReaStepGenerator implements ReaStepGenerator
{

    private DBAccessor dbAccessor;

    /**
     * @param dataHandler the plugin data handler for the process plugin
     */
    @Inject
    public ProcessReaStepGenerator(ProcessDataHandler dataHandler) {
        this.dbAccessor = dataHandler;
    }

    @Override
    public ReaStepDefinition reaStepFor(int ticketID, String customId,
            DataObjectDescription oldValue, DataObjectDescription newValue)
    {
    	int actionId = 0;
		if (customId.equalsIgnoreCase("process.taskfield"))
		{
			actionId = -18;
			return new ReaStepDefinitionImpl(actionId, generateChangesString(oldValue, newValue));
		} else if(customId.equalsIgnoreCase("process.processfield")) {
			actionId = -19;

            // A null new value or a key of 0 or less counts as removal, so the start date is
            // cleared to null; otherwise it is set to the current time.
            boolean removedProcess = newValue == null || newValue.getKeyValue() <= 0;
            Long processStartDate = removedProcess?null:System.currentTimeMillis();
            try
            {
                dbAccessor.updateProcessStartDate(ticketID, processStartDate);
            }
            catch (IOException e)
            {
                // A failed date update is only logged; the step record is still returned.
                Logging.getStatic().error(e, "Prozess");
            }

			return new ReaStepDefinitionImpl(actionId, generateChangesStringForProcess(oldValue, newValue));
		}

		return null;
    }

    /**
     * Generates the string for the changes.
     * @param oldValue is the old value.
     * @param newValue is the new value.
     * @return is the String representation of the changes.
     */
	private String generateChangesString(DataObjectDescription oldValue,
			DataObjectDescription newValue) {
		String displayStringOld = oldValue == null ? "" : oldValue.getDisplayString();
		String displayStringNew = newValue == null ? "" : newValue.getDisplayString();
		return displayStringOld + " -> " + displayStringNew;
	}
	
    private String generateChangesStringForProcess( DataObjectDescription oldValue, DataObjectDescription newValue )
    {
		// For example changing from no process to process 3 gives an empty string, " -> ", then
		// the name of process 3.
		return getStringFrom(oldValue) + " -> " + getStringFrom(newValue);
    }

	private String getStringFrom(DataObjectDescription value) {
		String result = "";
		// A null value or a key of 0 or less gives an empty string; a lookup that finds nothing or
		// throws gives "Unknown".
		if (value != null && value.getKeyValue() > 0)
		{
			try 
			{
				 // The lookup goes through ProcessDataHandler's cache, which also holds processes
				 // flagged invalid by delete, so their names still resolve.
				 ProcessDataVO process = dbAccessor.findById(value.getKeyValue());
				 result = process == null ? "Unknown" : process.getName();
			}
			catch (IOException e) 
			{
				result = "Unknown";
	            Logging.getStatic().error(e, "Prozess");
			}
		}
		return result;
	}

}
