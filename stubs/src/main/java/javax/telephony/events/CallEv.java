// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony.events;

import javax.telephony.Call;

/** An event of a call, delivered to a CallObserver. */
public interface CallEv {

    /** @return the call */
    Call getCall();
}
