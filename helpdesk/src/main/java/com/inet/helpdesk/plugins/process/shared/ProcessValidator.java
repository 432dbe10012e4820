package com.inet.helpdesk.plugins.process.shared;

import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Validate a client and server side {@link ProcessDataVO}.
 * <br>A process is valid if every task can be reached and ends with an end action
 */
public class ProcessValidator {

  /**
   * Default instance. setInstance replaces it for every static validate call.
   */
  private static ProcessValidator instance = new ProcessValidator();
  
  /**
   * The state of the process. The message id of the state is the key for the server side MessageManager.
   */
  public enum State {
    /**
     * The process is valid and can be used in tickets.
     */
    VALID(null),
    /**
     * There are tasks without link for the tasks or tasks who are not start tasks. Empty task name must be handled on client side.
     */
    NO_REACHABLE("Validator.noReachable"), 
    /**
     * There are no start ressource defined for a task.
     */
    NO_START_RESSOURCE("Validator.noStartRessource"),
    /**
     * There is no end action for tasks (actions that change the status to a closed/resolved status, or not close actions in links.)
     */
    NO_END_ACTION("Validator.noEndAction"),
    /**
     * The process does not contain tasks. This should be never the case on client side but we need to check it.
     */
    NO_TASKS("Validator.noTasks");
    
    private String msgID;
    /**
     * The arguments live on the shared enum constant, and each get() overwrites them, so read them
     * right after validation. VALID and NO_TASKS never set them.
     */
    private Object[] args;
    
    private State(String msgID) {
      this.msgID = msgID;
    }

    State get(Object... args) {
      setArgs(args);
      return this;
    }
    
    void setArgs(Object... args) {
      this.args = args;
    }

    /**
     * Get all arguments for formate, e.g. for the {@link #NO_START_RESSOURCE} the invalid task name.
     * @return the argument or {@code null}.
     */
    public Object[] getArgs() {
      return this.args;
    }
    
    /**
     * Get the msg id for the state.
     * @return the id for the serve side key in the MessageManager.
     */
    public String getMsgId() {
      return msgID;
    }
      
    static String format (String text) {
      // For example "Review" becomes "'Review'"; null becomes "'null'".
      return "'" + text + "'";
    }
    
  }
  
  /**
   * Validate the current tasks and links.
   * @param tasks a list of tasks, not null.
   * @param links a list of links, not null.
   * @return the valid state of the tasks.
   */
  protected State validate (List<TaskVO> tasks, List<LinkVO> links) {
        
    // Checked first, so an empty list never reaches the start-task check.
    if (tasks.isEmpty()) {
      return State.NO_TASKS;
    }
    
    TaskVO start = null;
    // The first start task wins; any later ones are checked like ordinary tasks.
    for (TaskVO t : tasks) {
      if (t.isStart()) {
        start = t;
        break;
      }
    }
    
    if (start == null) {
      // Thrown rather than returned as a state, so callers get an exception.
      throw new IllegalStateException("'Start' Task not found!");
    }

    if (start.getResource() == null) {
      return State.NO_START_RESSOURCE.get(State.format(start.getName()));
    }
    
    // A single task needs no links and skips the reachability check.
    if (tasks.size() > 1) {

      // Check links
      if (links.isEmpty()) {
        // With tasks [A (start), B] and no links this reports B as unreachable from A.
        TaskVO notStart = tasks.get(0).isStart() ? tasks.get(1) : tasks.get(0);
        return State.NO_REACHABLE.get(State.format(notStart.getName()), State.format(start.getName()));
      }

      // Check that all tasks are linked to start
      Set<String> set = new HashSet<>();
      // Duplicate names collapse into one entry.
      for (TaskVO t : tasks) {
        set.add(t.getName());
      }
      LinkedList<TaskLink> eList = new LinkedList<>();
      for (LinkVO link : links) {
        String v1 = link.getFromTask();
        String v2 = link.getToTask();
        // Links to unknown names are dropped. A link from a task to itself reaches nothing new
        // and is skipped.
        if (set.contains(v1) && set.contains(v2) && !v1.equals(v2)) {
          eList.add(new TaskLink(v1, v2));
        }
      }
      String root = start.getName();
      // Breadth-first walk from the start task. Visited names leave the set, and each edge is used
      // once.
      LinkedList<String> list = new LinkedList<>(Arrays.asList(root));
      while (!list.isEmpty()) {
        String v = list.removeFirst();
        set.remove(v);
        // Iterates over a copy because eList is shortened inside the loop.
        TaskLink[] arr = eList.toArray(new TaskLink[0]);
        for (TaskLink e : arr) {
          // if we found an edge for our node
          if (v.equals(e.getV1())) {
            // we remember the node on the other side and activate that node
            String child = e.getV2();
            if (set.contains(child)) {
              list.add(child);
            }
            // remove the edge
            eList.remove(e);
          }
        }
      }
      // all tasks must be removed if they are reachable
      if (!set.isEmpty()) {
        // With several unreachable tasks, the one reported depends on HashSet order.
        return State.NO_REACHABLE.get(State.format((String)set.toArray()[0]), State.format(root));
      }
    }

    // check if end action in link or task
    Set<String> set  = new HashSet<String>();
    // A task with an outgoing link does not need an end action of its own.
    for (LinkVO link : links) {
      set.add(link.getFromTask());
    }

    boolean bExit = false;
    for (TaskVO task : tasks) {
      boolean hasEndAction = task.hasEndAction();
      // Records whether any task at all has an end action.
      bExit |= hasEndAction;
      if (hasEndAction == false && set.contains(task.getName()) == false) {
        return State.NO_END_ACTION.get(State.format(task.getName()));
      }
    }

    if (bExit == false) {
      // Reaching here means no task has an end action, so every task passed only by having an
      // outgoing link. The set is therefore not empty.
      return State.NO_END_ACTION.get(State.format((String) set.toArray()[0]));
    }
    
    return State.VALID;
  }

  private static class TaskLink {
    private String v1;
    private String v2;

    TaskLink(String v1, String v2) {
      if (v1 == null || v2 == null) {
        throw new IllegalArgumentException("null v1 or v2 arguments");
      }
      if (v1.equals(v2)) {
        throw new IllegalArgumentException("The same v1 and v2");
      }
      this.v1 = v1;
      this.v2 = v2;
    }

    String getV1() {
      return v1;
    }

    String getV2() {
      return v2;
    }
    
    @Override
    public String toString() {
      return "(" + v1 + "," + v2 + ")";
    }
    
  }
  
  /**
   * Validate the client side process.
   * 
   * @param vo the process to validate.
   * @return the valid state of the process. If the process is null then the process is valid.
   */
  public static State validate(ProcessDataVO vo) {
    // A null process counts as valid.
    return vo == null ? State.VALID : getInstance().validate(vo.getTasks(), vo.getLinks());
  }

  static ProcessValidator getInstance() {
    return instance;
  }

  /**
   * Replace the current process validator.
   * @param instance the new validator.
   */
  static void setInstance(ProcessValidator instance) {
    ProcessValidator.instance = instance;
  }

}
