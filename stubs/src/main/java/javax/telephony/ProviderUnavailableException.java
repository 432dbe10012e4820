// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** A failure of the telephony API. */
public class ProviderUnavailableException extends RuntimeException {

    /** @param message what failed */
    public ProviderUnavailableException( String message ) {
        super( message );
    }
}
