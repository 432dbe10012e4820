/*
 * Runs the command array returned by bildExecute as an external process. A one-element array uses
 * the single-string form of exec, a longer array the array form, and a null result runs nothing.
 * Any exception is passed to fehlerHandling.
 */
package addons;

import java.awt.event.ActionEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ProgrammExecute extends Links {

    public ProgrammExecute() {

        firstBreaker = true;
    }

    @SuppressFBWarnings(value = "COMMAND_INJECTION",
                        justification = "the entire raison d´être of this add-on is to run external programs.")
    public void actionPerformed(ActionEvent event) {

        try {

            String[] execution = bildExecute();

            if (execution != null){
                // With the single-string form, exec splits the string into tokens at whitespace.
                if (execution.length == 1) {
                    Runtime.getRuntime().exec(execution[0]);
                } else {
                    Runtime.getRuntime().exec(execution);
                }
            }
        }
        catch (Exception e) {
            fehlerHandling(e);
        }
    }

}
