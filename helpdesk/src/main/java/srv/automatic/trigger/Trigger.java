package srv.automatic.trigger;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import srv.mail.Mail;

/**
 * Wraps one trigger script. The constructor evaluates the script once, only to decide validity.
 * checkData evaluates it again on every call.
 */
public class Trigger
{

  String scriptContent;

  boolean valid = false;

  Object problem = null;

  Object[] keineDaten = new Object[0];

  /**
   * Create a new Trigger instance.
   * 
   * @param scriptContent the javascript for the trigger
   * @param type the type of the trigger, it is needed for the check
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "input file is user defined")
  public Trigger( String scriptContent, int type )
  {
    Thread.currentThread().setContextClassLoader( Context.class.getClassLoader() );
    Context cx = null;
    try
    {
      this.scriptContent = scriptContent;
      // Context.enter binds a context to this thread and must be paired with exit. cx stays null
      // if enter fails, so finally exits only a context that was actually entered.
      cx = Context.enter();
      Scriptable scope = cx.initStandardObjects();
      cx.evaluateString( scope, scriptContent, "<cmd>", 1, null );
      Object fObj = scope.get( "checkData", scope );
      if( fObj instanceof Function )
      {
        // triggers of type 3 must also implement getStatus
        if( type == 3 )
        {
          fObj = scope.get( "getStatus", scope );
          if( fObj instanceof Function )
          {
            Function f = (Function)fObj;
            Object functionResult = f.call( cx, scope, scope, keineDaten );
            String report = Context.toString( functionResult );
            StatusAndItilChangeTrigger.readStatusWhenStatusTriggerMustRun( report );
            valid = true;
            if( !valid )
            {
              problem = "invalid status value";
            }
          }
          else
          {
            problem = "function getStatus is not implemented!";
            valid = false;
          }
        }
        else
        {
          valid = true;
        }
      }
      else
      {
        problem = "function checkData is not implemented!";
        valid = false;
      }
    }
    catch( Throwable er )
    {
      // Any failure, including a script syntax error, leaves valid false and stores the Throwable
      // itself. getProblem therefore returns either a String or a Throwable.
      problem = er;
      HDLogger.debug( er );
    }
    finally
    {
      if( cx != null )
      {
        Context.exit();
      }
    }
  }

  /**
   * @return true if the trigger is ready to run
   */
  protected boolean isValid()
  {
    return valid;
  }

  /**
   * @return the reason why the trigger could not be started, or {@code null} if it is ready to run
   */
  protected Object getProblem()
  {
    return problem;
  }

  /**
   * @param table containing the params for the trigger script
   * @param checkMail to also check if mails will be send
   * @return any exception that occurred during checking the input data
   */
  public synchronized Exception checkData( Map<String, String> table, boolean checkMail )
  {
    Exception ex = null;
    Context cx = Context.enter();
    try
    {
      Hashtable<String, String> jsTable;
      if( table instanceof Hashtable )
      {
        // A Hashtable is handed to the script as is, so the script's edits land directly in the
        // caller's map.
        jsTable = (Hashtable<String, String>)table;
      }
      else
      {
        // it is not a Hashtable, we have to convert to Hashtable for the javascript engine
        dropAllNullValues( table );
        jsTable = new Hashtable<>( table );
      }
      // A fresh scope per call keeps globals set by an earlier run out of this one.
      Scriptable scope = cx.initStandardObjects();
      // evaluate the script so that the functions are in this scope
      cx.evaluateString( scope, scriptContent, "<cmd>", 1, null );
      // now we are ready to execute the function
      Object fObj = scope.get( "checkData", scope );
      Object[] functionArgs = new Object[2];
      functionArgs[0] = jsTable;
      functionArgs[1] = LogManager.getLogStream();
      // The cast expects the script to define checkData. If it does not, the resulting
      // ClassCastException is caught below and returned.
      Function f = (Function)fObj;
      f.call( cx, scope, scope, functionArgs );
      // Runs after the script, so the mail sees the values the script set, including templatename.
      checkExecutable( jsTable, checkMail );
      if( !( table instanceof Hashtable ) )
      {
        // and update the result to the original map
        table.clear();
        table.putAll( jsTable );
      }
    }
    catch( Exception er )
    {
      ex = er;
      HDLogger.error( er );
    }
    finally
    {
      Context.exit();
    }
    return ex;
  }

  /**
   * Drop all keys from a map that has a null value.
   * 
   * @param table the map to clean up
   */
  private void dropAllNullValues( Map<String, String> table )
  {
    // Keys are collected first and removed afterwards, because removing entries inside forEach can
    // throw ConcurrentModificationException.
    List<String> toDrop = new ArrayList<>();
    table.forEach( ( key, val ) -> {
      if( val == null )
      {
        toDrop.add( key );
      }
    } );
    toDrop.forEach( key -> {
      HDLogger.debug( String.format( "Drop key %s from table for trigger because value is null", key ) );
      table.remove( key );
    } );
  }

  /**
   * Sends a check mail if requested and a template name is set.
   */
  private void checkExecutable( Map<String, String> table, boolean checkMail )
  {
    String templateName = table.get( "templatename" );
    // if no template name, we dont have a mail to send
    if( checkMail && templateName != null && templateName.length() > 0 )
    {
      Mail.send( new Hashtable<String, String>( table ), DefaultMailTemplates.TRIGGER_MAIL, null );
    }
  }

}
