package com.inet.helpdesk.core.components;

import com.inet.helpdesk.core.control.DialogController;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * The basic Dialog for Admin dialog.
 * 
 */
@SuppressWarnings( "serial" )
public abstract class DialogBase
  extends JPanel
{
  /** Exchange ID for Modul GERAETEBESTAND */
  public static final String GERAETEBESTAND = "209";

  /** Exchange ID for Modul EINGABE_AUTORISIERUNG */
  public static final String EINGABE_AUTORISIERUNG = "100";

  /** Exchange ID for Modul AUFTRAGSBEARBEITUNG */
  public static final String AUFTRAGSBEARBEITUNG = "101";

  /** Exchange ID for Modul BERICHTE */
  public static final String BERICHTE = "105";

  /**
   * The button ids below are single bits from 1 to 64 and are matched one at a time by
   * buttonAction.
   */
  private static final long serialVersionUID = 1L;

  /** Dialog Button for adding a new element. */
  private static final int BUTTON_NEW = 1;
  /** Dialog Button for saving the shown data. */
  private static final int BUTTON_SAVE = 2;
  /** Dialog Button for deleting the current element. */
  private static final int BUTTON_DELETE = 4;
  /** Dialog Button for printing the current data. */
  private static final int BUTTON_PRINT = 8;
  /** Dialog Button for expanding the total tree. */
  private static final int BUTTON_EXPAND = 16;
  /** Dialog Button for collapsing the total tree. */
  private static final int BUTTON_COLLAPSE = 32;
  /** Dialog Button for calling the dialog help. */
  private static final int BUTTON_HELP = 64;

  /**
   * The controller is null until setController is called.
   */
  private DialogController controller;

  /**
   * The main initialization method of the dialog.
   * This method if called when the services are set and the displayables are resolved.
   * This means the builder pattern Set<SET_TYPE>-methods don't get called anymore.
   * 
   */
  public abstract void initDialog();

  /**
   * The base implementation ignores the displayables. Subclasses that show DisplayableItems
   * override this.
   */
  public void setDisplayables( int buttonId, ArrayList<DisplayableItem> displayables )
  {

  }

  /**
   * A initializing hook called after setting services and displayables but before loading dummys etc.
   */
  public void preLoadingOperations()
  {

  }

  /**
   * A initializing hook called fter loading dummys etc. but before the dummys are replaced with real values.
   */
  public void firstVisibleCall()
  {

  }

  /**
   * Get the name of the dialog for identification. Can be used to set the name in menus.
   * 
   * @return the name of the given dialog.
   */
  public abstract String getReadableName();

  /**
   * Activate a dialog from some 3rd party plugin.
   * 
   * @param typ the exchange id of the entry point
   * @param finalOperation an operation to execute when all new data is loaded.
   */
  public abstract void dialogAction( int typ, FinalOperation finalOperation );

  /**
   * Add a new element to the current dialog.
   */
  public abstract void neu();

  /**
   * Save the shown data
   */
  public abstract void save();

  /**
   * Saves the data shown by hitting the over key combination (works on Mac OS instead of the standard key combination
   * handling).
   */
  public void saveKeyComboPressed()
  {
    // Because this delegates to save, overriding save also covers the key combination.
    save();
  }

  /**
   * Delete an element which is currently shown.
   */
  public abstract void delete();

  /**
   * Print the currently shown data.
   */
  public abstract void print();

  /**
   * Call the integrated dialog online help.
   */
  public abstract void help();

  /**
   * Rename the element which is currently shown.
   */
  public abstract void rename();

  /**
   * Expand the complete tree within the dialog. Only for some dialogs available.
   */
  public abstract void expand();

  /**
   * Collapse the complete tree within the dialog. Only for some dialogs available.
   */
  public abstract void collapse();

  public abstract void handleMoveCommands( String actionCommand );

  public abstract void handleReConnect();

  public abstract void handleOtherCommand( String actionCommand );

  /**
   * Method to programatically select a value within the dialog.
   * 
   * @param obj the value
   */
  public abstract void selectValue( Object obj );


  public abstract boolean handleDialogClose( boolean isEinschub,
                                             boolean internAction );

  /**
   * Get the buttons currently available in a dialog.
   * 
   * @return the buttons configuration from the DialogDescription.
   */
  public abstract int getDefaultButtons();

  /**
   * The actions possible due to the currently shown data.
   * 
   * @return the values to set in a DialogDescription for a successful save.
   */
  public abstract int getPossibleActions();

  /**
   * Get the icon of the dialog.
   * 
   * @return the icon
   */
  public abstract Icon getIcon();

  public abstract int[] getMoveButtonPositions();

  /**
   * commandType must be exactly one button id. A combined value such as 3 (NEW|SAVE), or 0,
   * matches no case and goes to handleOtherCommand with actionCommand.
   */
  public void buttonAction( int commandType, String actionCommand, int modifiers )
  {
    switch( commandType )
    {
      case BUTTON_NEW:
        neu();
        break;
      case BUTTON_SAVE:
        save();
        break;
      case BUTTON_DELETE:
        delete();
        break;
      case BUTTON_PRINT:
        print();
        break;
      case BUTTON_EXPAND:
        expand();
        break;
      case BUTTON_COLLAPSE:
        collapse();
        break;
      case BUTTON_HELP:
        help();
        break;
      default:
        // This path is reached by every commandType that is not listed above.
        handleOtherCommand( actionCommand );
        break;
    }
  }

  /**
   * Get the controller of this dialog.
   * 
   * @return the controller
   */
  public DialogController getController()
  {
    return controller;
  }

  /**
   * Set the controller of this dialog.
   * 
   * @param dialogController the controller
   */
  public void setController( DialogController dialogController )
  {
    this.controller = dialogController;
  }
}
