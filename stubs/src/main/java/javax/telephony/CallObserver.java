// Stand-in for the telephony API (JTAPI), which no registry serves: a device interface, written from the program's calls.
package javax.telephony;

import javax.telephony.events.CallEv;

/** Receives the events of the calls of a terminal, in batches (the older form of CallListener). */
public interface CallObserver {

    void callChangedEvent( CallEv[] eventList );
}
