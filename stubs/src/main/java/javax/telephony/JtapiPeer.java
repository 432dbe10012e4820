// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** The implementation of the telephony API that connects to a telephone system. */
public interface JtapiPeer {

    /** @param providerString which telephone system, and how to reach it @return the provider */
    Provider getProvider( String providerString ) throws ProviderUnavailableException;
}
