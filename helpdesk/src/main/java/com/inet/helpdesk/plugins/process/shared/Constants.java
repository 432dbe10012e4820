package com.inet.helpdesk.plugins.process.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants for the process extension.
 */
public interface Constants {
  
  /**
   * The custom id for the task field.
   */
  public static final String TASK_FIELD_CUSTOM_ID = "process.taskfield";
  /**
   * The custom id for the process field.
   */
  public static final String PROCESS_FIELD_CUSTOM_ID = "process.processfield";
  
  /**
   * The dbcolumn of the resource of the ticket.
   */
  public static final String CORE_RESOURCE = "tblAuftraege.ResID";
  /**
   * The dbcolumn of the itil status of the ticket.
   */
  public static final String CORE_ITIL = "tblAuftraege.ItiID";
  
  /**
   * The db process column name.
   */
  public static final String PROCESS_COLUMN_NAME = "proid";
  
  /**
   * The db task column name.
   */
  public static final String PROCESS_TASK_COLUMN_NAME = "task";
    
  /**
   * The custom id for the apply and update button in the toolbar.
   */
  public static final String APPLY_PROCESS_CUSTOM_ID = "process.applyToolbar";
  
  /**
   * The action id for changes of the task.
   */
  public static final int TASK_CHANGE_ACTION = -18;
  /**
   * The action id for changes of the process.
   */

  public static final int PROCESS_CHANGE_ACTION = -19;

  /**
   * The component is a standard textfield
   */
  public static final int COMPONENT_TYPE_TEXTFIELD = 1;

  /**
   * The component is a standard textarea with a label
   */
  public static final int COMPONENT_TYPE_TEXTAREA = 2;

  /**
   * The component is a standard textarea without a label
   */
  public static final int COMPONENT_TYPE_TEXTAREA_WITHOUT_LABEL = 4;

  /**
   * The component is a standard combobox
   */
  public static final int COMPONENT_TYPE_COMBOBOX = 8;

  /**
   * The component is a standard checkbox with a label
   */
  public static final int COMPONENT_TYPE_CHECKBOX = 16;

  /**
   * The component is a standard text button field
   */
  public static final int COMPONENT_TYPE_TEXT_BUTTON_FIELD = 32;

  /**
   * The component is a standard dropdown field
   */
  public static final int COMPONENT_TYPE_DROPDOWN_FIELD = 64;

  /**
   * The component is a standard checkbox but without a label
   */
  public static final int COMPONENT_TYPE_CHECKBOX_WITHOUT_TEXT = 128;

  /**
   * The component is a standard label button
   */
  public static final int COMPONENT_TYPE_LABEL_BUTTON = 256;

  /**
   * The component is a standard label image
   */
  public static final int COMPONENT_TYPE_LABEL_IMAGE = 512;

  /**
   * The component is a standard radio button
   */
  public static final int COMPONENT_TYPE_RADIO_BUTTON = 1024;

  /**
   * No restrictions
   */
  public static final int COMPONENT_STATE_NO_RESTRICTIONS = 0;

  /**
   * The component is temporarily disabled to prevent further editing until the action has been
   * completed
   */
  public static final int COMPONENT_STATE_TEMP_DISABLED = 1;

  /**
   * The component is disabled
   */
  public static final int COMPONENT_STATE_DISABLED = 2;

  /**
   * The component is not editable but receives focus
   */
  public static final int COMPONENT_STATE_NOT_EDITABLE = 1 << 4;

  /**
   * The component does not receive focus (not editable and not focusable)
   */
  public static final int COMPONENT_STATE_NOTHING_EDITABLE = 1 << 5;

  /**
   * Action ids that are always allowed, independent of the current task.
   */
  public static final List<Integer> ALWAYS_ALLOWED_ACTIONS = new ArrayList<Integer>() {
    {
      // A shared mutable list built in an initializer block. The values are Integer, so an int is
      // autoboxed before a contains check.
      add(-12);
      add(7);
      add(-2);
      add(-31);
      add(-10);
      add(-30);
      add(-29);
      add(-28);
      add(-27);
      add(-26);
      // Same value as TASK_CHANGE_ACTION, so changing the task itself is always allowed.
      add(-18);
      // Same value as PROCESS_CHANGE_ACTION.
      add(-19);
      add(-21);
      add(-6);
      add(-14);
      add(-5);
      add(-22);
      add(-9);
      add(-23);
      add(-11);
      add(6);
      add(-16);
      add(-25);
      add(-24);
      add(-13);
    }
  };

  /**
   * Interface fields are implicitly public, so this is public despite the missing modifier.
   */
  static final int ACTION_NEXT_TASK_MODIFIER = 1000;
  

}
