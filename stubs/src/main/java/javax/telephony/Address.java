// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

/** A telephone number of the provider. */
public interface Address {

    /** @return the number */
    String getName();
}
