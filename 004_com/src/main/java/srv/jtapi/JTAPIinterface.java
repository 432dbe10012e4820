package srv.jtapi;

/**
 * The telephony observer as the server asks it about the calls of its users.
 */
public interface JTAPIinterface {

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
