package com.inet.helpdesk.plugins.process.server.manager;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.server.model.ProcessVO;
import com.inet.helpdesk.plugins.process.shared.ProcessValidator;
import com.inet.helpdesk.shared.model.Status;
import com.inet.lib.json.Json;

import java.net.URL;
import java.util.List;

/**
 * Manager for the {@link ProcessVO} class. Contain the processes for tickets. 
 */
@InternalApi
public class ProcessManager extends GenericFieldsManager<ProcessVO> {

  /**
   * Created eagerly; the private constructor keeps this the only instance.
   */
  private static ProcessManager manager = new ProcessManager();

  private ProcessManager() {
    super(ProcessVO.class, "tblProzesse");
  }

  /**
   * Get the current registered process manager instance.
   * @return the manager instance.
   */
  public static ProcessManager getInstance () {
    return manager;
  }
  
  @Override
  public URL getIcon (int imagekey, int size) {
    return null;
  }
  
  @Override
  public List<ProcessVO> getAll(boolean onlyNotdeletedValues) {
    List<ProcessVO> result = super.getAll(onlyNotdeletedValues);
    if (onlyNotdeletedValues) {
      // Filtering happens only for non-deleted lookups, and removeIf needs the list from
      // super.getAll to be modifiable.
      result.removeIf(process -> {
        // The data is parsed anew for each process, so the end-action flags set below stay on this
        // local copy and are never written back.
        ProcessDataVO data = new Json().fromJson(process.getData(), ProcessDataVO.class);
        // Find all closed actions and set them as end actions
        List<TaskVO> list = data.getTasks();
        for (TaskVO t : list) {
          for (ActionVO action : t.getActions()) {
            com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO actionVO =
                ActionManager.getInstance().get(action.getId());
            // Unknown action ids give null and are skipped.
            if (actionVO != null && Status.isClosedOrDeletedStatus(actionVO.getStatusID())) {
              action.setEndAction(true);
            }
          }
        }
        // Processes that fail validation are hidden. A process without a start task makes validate
        // throw, and that aborts the whole call.
        ProcessValidator.State state = ProcessValidator.validate(data);
        // If the process state is invalid we remove it from the visible values.
        return state != ProcessValidator.State.VALID;
      });
    }
    return result;
  }
}
