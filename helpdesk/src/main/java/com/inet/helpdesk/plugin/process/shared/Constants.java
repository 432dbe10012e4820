/*
 * Shared constants for the process plugin modules: custom IDs, column names, action codes,
 * bit-flag values for component types and states, and a list of action IDs that every task allows.
 */
package com.inet.helpdesk.plugin.process.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants which can be used in different plugin modules
 */
public interface Constants {

  String TASK_FIELD_CUSTOM_ID = "process.taskfield";

  String PROCESS_FIELD_CUSTOM_ID = "process.processfield";

  String CORE_RESOURCE = "tblAuftraege.ResID";

  String CORE_ITIL = "tblAuftraege.ItiID";

  String PROCESS_COLUMN_NAME = "proid";

  String PROCESS_TASK_COLUMN_NAME = "task";

  String APPLY_PROCESS_CUSTOM_ID = "process.applyToolbar";

  int TASK_CHANGE_ACTION = -18;

  int PROCESS_CHANGE_ACTION = -19;

  /**
   * Each component type is a distinct single bit, so types can be combined with | and tested with
   * &.
   */
  int COMPONENT_TYPE_TEXTFIELD = 0x01;

  int COMPONENT_TYPE_TEXTAREA = 0x02;

  int COMPONENT_TYPE_TEXTAREA_WITHOUT_LABEL = 0x04;

  int COMPONENT_TYPE_COMBOBOX = 0x08;

  int COMPONENT_TYPE_CHECKBOX = 0x10;

  int COMPONENT_TYPE_TEXT_BUTTON_FIELD = 0x20;

  int COMPONENT_TYPE_DROPDOWN_FIELD = 0x40;

  int COMPONENT_TYPE_CHECKBOX_WITHOUT_TEXT = 0x80;

  int COMPONENT_TYPE_LABEL_BUTTON = 0x100;

  int COMPONENT_TYPE_LABEL_IMAGE = 0x200;

  int COMPONENT_TYPE_RADIO_BUTTON = 0x400;

  /**
   * Zero means no restriction bit is set; the other states are distinct bits that can be combined.
   */
  int COMPONENT_STATE_NO_RESTRICTIONS = 0x0;

  int COMPONENT_STATE_TEMP_DISABLED = 0x1;

  int COMPONENT_STATE_DISABLED = 0x2;

  int COMPONENT_STATE_NOT_EDITABLE = 0x10;

  int COMPONENT_STATE_NOTHING_EDITABLE = 0x20;

  /**
   * Contains list of always allowed actions for any task
   */
  List<Integer> ALWAYS_ALLOWED_ACTIONS = new ArrayList<Integer>() {
    {
      // The list is filled once by the instance initializer of an anonymous ArrayList subclass
      // when the interface is initialized.
      add( -12 );
      add( 7 );
      add( -2 );
      add( -31 );
      add( -10 );
      add( -30 );
      add( -29 );
      add( -28 );
      add( -27 );
      add( -26 );
      // Both change actions are added through their constants, so this list follows any change to
      // those values.
      add( TASK_CHANGE_ACTION );
      add( PROCESS_CHANGE_ACTION );
      add( -21 );
      add( -6 );
      add( -14 );
      add( -5 );
      add( -22 );
      add( -9 );
      add( -23 );
      add( -11 );
      add( 6 );
      add( -16 );
      add( -25 );
      add( -24 );
      add( -13 );
    }
  };
}
