/*
 * Supplies empty or default bodies for each abstract method of DialogBase, so a subclass overrides
 * only the dialog actions it supports; it stays abstract itself.
 */
package com.inet.helpdesk.core.components;

import javax.swing.Icon;

/**
 * 
 * A default implementation for action usable in dialogues
 * 
 */
public abstract class DialogBaseAdapter extends DialogBase
{

  @Override
  public String getReadableName()
  {
    return null;
  }

  @Override
  public void initDialog()
  {

  }

  @Override
  public void dialogAction( int typ, FinalOperation finalOperation )
  {

  }

  @Override
  public void neu()
  {

  }

  /**
   * Both the save button in buttonAction and saveKeyComboPressed route here, so both do nothing
   * unless a subclass overrides this.
   */
  @Override
  public void save()
  {

  }

  @Override
  public void delete()
  {

  }

  @Override
  public void print()
  {

  }

  @Override
  public void help()
  {

  }

  @Override
  public void rename()
  {

  }

  @Override
  public void expand()
  {

  }

  @Override
  public void collapse()
  {

  }

  @Override
  public void selectValue( Object obj )
  {

  }

  @Override
  public void handleMoveCommands( String actionCommand )
  {

  }

  @Override
  public void handleReConnect()
  {

  }

  /**
   * buttonAction sends every command type it does not match here, so such buttons are silently
   * ignored by default.
   */
  @Override
  public void handleOtherCommand( String actionCommand )
  {

  }

  @Override
  public boolean handleDialogClose( boolean isEinschub,
                                    boolean internAction )
  {
    return false;
  }

  @Override
  public int getDefaultButtons()
  {
    // Zero means no button flag bit is set.
    return 0;
  }

  @Override
  public int getPossibleActions()
  {
    return 0;
  }

  @Override
  public Icon getIcon()
  {
    return null;
  }

  @Override
  public int[] getMoveButtonPositions()
  {
    // Returns null rather than an empty array.
    return null;
  }

}
