/*
 * Tracks one client user's session in one browser window or tab. It holds the owning account, the
 * client ID, a random session number, a count of open orders and the set of opened ticket ids.
 * Sessions made by create always have a non-null owner and client ID. The protected constructor
 * leaves the client ID null.
 */
package srv.controller;

import com.inet.usersandgroups.api.user.UserAccount;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Concrete session for one client user in one browser window/tab.
 */
public class ClientSession {

    private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

    private final int sessionId;

    private @Nonnull UserAccount owner;

    private @Nullable String clientID;

    private int countOfOpenOrders = 0;

    private Set<Integer> openedTicket = new HashSet<>();

    /**
     * Both arguments are checked before the session number is drawn, so a bad call consumes no
     * random value.
     */
    public static ClientSession create(@Nonnull UserAccount owner, String clientID) {
        if(owner == null) {
            throw new IllegalArgumentException("Owner cannot be null!");
        }
        if(clientID == null) {
            throw new IllegalArgumentException("ClientID cannot be null here!");
        }

        ClientSession clientSession = new ClientSession(owner, generateNewSessionID(owner, clientID));
        clientSession.clientID = clientID;
        return clientSession;
    }

    protected ClientSession(@Nonnull UserAccount owner, int sessionId) {
        if (owner == null) {
            throw new IllegalArgumentException("Owner cannot be null!");
        }
        this.owner = owner;
        this.sessionId = sessionId;
    }

    private static int generateNewSessionID(UserAccount owner, String clientID) {
        // The mask clears the sign bit, so the id lies between 0 and Integer.MAX_VALUE. For
        // example, a draw of -5 becomes 2147483643. The value comes only from the shared
        // SecureRandom, and uniqueness is not checked here.
        return SESSION_ID_RANDOM.nextInt() & Integer.MAX_VALUE;
    }

    public int getCountOfOpenOrders() {
        return countOfOpenOrders;
    }

    protected void setCountOfOpenOrders(int countOfOpenOrders) {
        this.countOfOpenOrders = countOfOpenOrders;
    }

    public int getSessionID(){
        return sessionId;
    }

    public @Nonnull UserAccount getOwner(){
        return owner;
    }

    public String getClientID() {
        return clientID;
    }

    public Set<Integer> getOpenedTicket(){
        // Returns the live set, so callers add and remove ticket ids on it directly.
        return openedTicket;
    }

}
