// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** A telephone call. */
public interface Call {

    /** The call is in progress. */
    int ACTIVE = 33;

    /** The call has ended. */
    int INVALID = 34;

    /** @return ACTIVE, INVALID or another state */
    int getState();

    /** @return the ends of the call */
    Connection[] getConnections();
}
