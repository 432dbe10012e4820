// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/**
 * Finds the implementation of the telephony API. No implementation (a telephone system's driver) is
 * installed here, so every peer is unavailable.
 */
public class JtapiPeerFactory {

    private JtapiPeerFactory() {
    }

    /**
     * @param peerName the class name of the implementation
     * @return the peer
     * @throws JtapiPeerUnavailableException always: no telephone system is connected
     */
    public static JtapiPeer getJtapiPeer( String peerName ) throws JtapiPeerUnavailableException {
        throw new JtapiPeerUnavailableException( "No telephony peer is installed: " + peerName );
    }
}
