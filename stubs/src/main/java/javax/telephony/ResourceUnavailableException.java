// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** A failure of the telephony API. */
public class ResourceUnavailableException extends Exception {

    /** @param message what failed */
    public ResourceUnavailableException( String message ) {
        super( message );
    }
}
