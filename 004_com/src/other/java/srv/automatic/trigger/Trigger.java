package srv.automatic.trigger;

import com.inet.helpdesk.core.HDLogger;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import srv.controller.ticket.Auftrag;
import srv.mail.Mail;

/**
* This class represents a active Trigger which is executed at some defined points in the workflow
*/
@SuppressWarnings("deprecation")
public class Trigger {
    /**
     * Holds the whole script text. checkData evaluates it again on every call, so the file is read
     * only once.
     */
    String scriptContent;
    /** Flag which marks this object as valid trigger or invalid file. */
    boolean valid = false;
    /** If an error occurred during check it is stored into this vairable. */
    Object problem = null;
    /** the content of this array is ignored and only stands in the method call */
    Object[] keineDaten = new Object[0];

    /**
    * This contructor opens the given scriptfile and instance a object. The method
    * does not checks the content of the file. This must be done be calling the method
    * <code>checkData</code>.
    *
    * @param javaScriptFilename the path of the java script
    * @param type the type of the trigger
    */
    @SuppressWarnings("resource")
    public Trigger(String javaScriptFilename, int type) {
        // Stays null until Context.enter has run. The finally block then calls Context.exit only
        // when a context was entered.
        Context cx = null;
        try {
            File file = new File(javaScriptFilename);
            if (file.exists()) {
                // The reader has no charset, so the file is decoded with the platform default
                // charset, one char at a time.
                FileInputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is);
                StringBuffer strBuf = new StringBuffer();
                int ch;
                while ((ch = isr.read()) != -1) {
                    strBuf.append((char) ch);
                }
                // close the reader, doesn't matter is not throw an error
                try {isr.close();} catch (Throwable e) {}
                // close the file stream, doesn't matter is not throw an error
                try {is.close();} catch (Throwable e) {}


                // read the file content into the script text
                scriptContent = strBuf.toString();

                // initialize the engine and perform the content of the file. After perform
                // the script function will be available
                cx = Context.enter();
                // A fresh standard scope is created, so the script's top-level code runs here
                // once, at construction.
                Scriptable     scope = cx.initStandardObjects();
                cx.evaluateString(scope, scriptContent, "<cmd>", 1, null);

                // get the reference to the implemented checkData() function
                Object fObj = scope.get("checkData", scope);
                // Every trigger type needs a checkData function. A missing one, or a non-function
                // value, leaves valid false.
                if (fObj instanceof Function) {

                    // if the trigger type is status change this function must be available
                    if (type == TriggerHandler.STATUS_CHANGE_TRIGGER) {
                        // get the reference to the implemented getStaus() function
                        fObj = scope.get("getStatus", scope);
                        if (fObj instanceof Function) {
                            // call the function and analyze the result value
                            Function f = (Function)fObj;
                            // getStatus is called with an empty argument array, so it gets no
                            // parameters.
                            Object result = f.call(cx, scope, scope, keineDaten);
                            // convert the read value into a String
                            String report = Context.toString(result);
                            // The trigger is valid only if Auftrag.readStatus accepts the string
                            // form of the value getStatus returned.
                            valid = Auftrag.readStatus(report);
                            if (!valid)
                                problem = "invalid status value";
                        } else {
                            // if the method is not implemented this script it is invalid
                            problem = "function getStatus is not implemented!";
                            valid = false;
                        }
                    } else {
                        // the script should be correct.
                        valid = true;
                    }
                } else {
                    // if the method is not implemented this script it is invalid
                    problem = "function checkData is not implemented!";
                    valid = false;
                }
            } else {
                // valid stays false here, so the trigger is rejected without an exception.
                problem = "file not found!";
            }
        } catch (Throwable er) {
            // Any Throwable lands here, including script syntax errors. It becomes the problem and
            // valid stays false, because no step before the throw set it.
            problem = er;
            HDLogger.error(er);
        } finally {
            if (cx != null)
                Context.exit();
        }
    }

    /**
     * Checks if this trigger is a valid
     *
     * @return true, if this trigger is valid.
     */
    protected boolean isValid() {
        return valid;
    }

    /**
     * Returns the problem which was occurred during the initialize.
     *
     * @return the problem object or null if no problem was occurred.
     */
    protected Object getProblem() {
        return problem;
    }

    /**
    * This method calls the checkData() function of the script with the data in the hashTable.
    *
    * @param table contains the data for the trigger
    * @param executeSubTrigger flag whether a mail is sent if the table contains a mail template entry
    * @return an Exception containing the message why this trigger fails, null if there is no error
    */
    public synchronized Exception checkData(Hashtable<String, String> table, boolean executeSubTrigger) {
        Exception ex = null;

        // The method is synchronized and each call builds a new scope and evaluates the script
        // again. Script globals therefore never carry over between calls.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, scriptContent, "<cmd>", 1, null);

            Object fObj = scope.get("checkData", scope);
            // The script gets the same Hashtable, not a copy. Entries it puts or changes are what
            // checkExecutable sees afterwards.
            Object[] functionArgs = {table, LogManager.getLogStream()};
            // If the script has no checkData function, the cast or the call throws. That exception
            // is returned, not thrown.
            Function f = (Function)fObj;
            f.call(cx, scope, scope, functionArgs);

            // check if a mail template entry exist and so a mail must be created
            checkExecutable(table, executeSubTrigger);
        } catch (Exception er) {
            // Only Exceptions are caught and returned. Errors still propagate after Context.exit.
            ex = er;
            HDLogger.error(er);
        } finally {
            Context.exit();
        }
        return ex;
    }

    /**
    * This method checks the hashtable for an mail entry. If it exist
    * a mail will be send.
    *
    * @param table the hashtable with all values for the action
    * @param executeSubTrigger flag whether the mail may be sent
    */
    private void checkExecutable(Hashtable<String, String> table, boolean executeSubTrigger) {
        // The script may have set this entry, since this runs after checkData.
        String templateName = table.get("templatename");
        // check if a mail template entry exist and so a mail must be created
        if (executeSubTrigger && templateName != null && templateName.length() > 0) {
            // A clone is passed, so later changes to the caller's table do not reach the mail. It
            // is sent only when the flag is set and the template name is non-empty.
            Mail.send((Hashtable<String, String>) table.clone(), 666, null);
        }
    }

}
