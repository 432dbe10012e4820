package srv.jtapi;

/**
 * The telephony observer as the server asks it about the calls of its users.
 */
public interface JTAPIinterface {

    /**
     * Connects to the telephone system and starts observing the terminals of the users.
     * @param peerName the class name of the telephony peer
     * @param providerString the provider of the peer
     * @throws Exception if the peer or its provider is not available
     */
    void init( String peerName, String providerString ) throws Exception;

    /**
     * Stops observing the terminals.
     */
    void closeObservation();

    /**
     * @param someUsrID the id of a user
     * @return the information about the user's current call, or null if there is none
     */
    String getCallInformation( int someUsrID );

    /**
     * @param someUsrID the id of a user
     * @return the count of the user's terminals
     */
    int getTerminalCount( int someUsrID );
}
