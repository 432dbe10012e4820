/*
 * Starts an external program with the command that the inherited bildExecute builds, and passes
 * any failure to fehlerHandling.
 */
package addons;

import java.awt.event.ActionEvent;

/**
 * Ein Addon das beliebige Programme starten kann
 */
public class ProgrammExecute extends Links
{
  
  /**
   * Default Konstruktor
   */
  public ProgrammExecute()
  {
    super();
    firstBreaker=true;
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      String[] execution=bildExecute();
      if(execution!=null)
      {
        // A single string is split on whitespace by Runtime.exec; several entries are passed as
        // the program and its separate arguments.
        if(execution.length==1)
          Runtime.getRuntime().exec(execution[0]);
        else
          Runtime.getRuntime().exec(execution);
      }
    } catch (Exception ex)
    {
      fehlerHandling(ex);
    }
  }
}
