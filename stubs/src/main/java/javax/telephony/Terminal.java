// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** A telephone of the provider. */
public interface Terminal {

    /** @return the numbers of the telephone */
    Address[] getAddresses();

    void addCallListener( CallListener listener ) throws MethodNotSupportedException, ResourceUnavailableException;

    void removeCallListener( CallListener listener );

    void addCallObserver( CallObserver observer ) throws MethodNotSupportedException, ResourceUnavailableException;

    void removeCallObserver( CallObserver observer );
}
