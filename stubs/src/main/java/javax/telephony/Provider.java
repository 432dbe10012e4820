// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** The telephone system that a peer connects to. */
public interface Provider {

    /** The state of a provider that serves. */
    int IN_SERVICE = 0x10;

    /** @return the state, {@link #IN_SERVICE} while the provider serves */
    int getState();

    /** @return the numbers that the provider knows, or null */
    Address[] getAddresses() throws ResourceUnavailableException;

    /** @return the telephones that the provider knows, or null */
    Terminal[] getTerminals() throws ResourceUnavailableException;

    /** @param name a number @return its telephone */
    Terminal getTerminal( String name ) throws InvalidArgumentException;

    /** Ends the connection to the telephone system. */
    void shutdown();
}
