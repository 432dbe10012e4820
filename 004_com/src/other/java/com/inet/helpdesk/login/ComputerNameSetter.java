/*
 * Records, at each login, the client's User-Agent header and, unless server option 16384 is set, a
 * computer name for the remote address, and writes both in one user data update. The host name
 * lookup runs only when isSameSubnet places the remote address in a subnet of the server's own
 * network interface, so no reverse lookup is made for outside addresses and those get no stored
 * computer name. The request and the remote address are both read from SessionStore.
 */
package com.inet.helpdesk.login;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * {@link LoginListener} that stores the computer name of the user, found by a DNS lookup of the remote address, and
 * the client details (User-Agent) on login.
 * 
 */
public class ComputerNameSetter implements LoginListener {

    @Override
    public void userLoggedIn(@Nonnull UserAccount user, @Nonnull LoginProcessor loginProcessor) {

        String remoteAddress = SessionStore.getRemoteAddr();

        // Starts as the raw address, so if resolving it throws UnknownHostException the address
        // itself is stored as the computer name.
        String computerName = remoteAddress;
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        // Outside a request, or when the header is absent, the client details are stored as an
        // empty string rather than left out.
        String userAgent = request != null ? request.getHeader("User-Agent") : null;
        if (userAgent == null) {
            userAgent = "";
        }
        MutableUserData mutableUserData = new MutableUserData();
        ServerOptions options = new ServerOptions();
        // The whole computer name step, including the DNS lookup, is skipped when option 16384 is
        // set, while the client details are still written.
        if (!options.isOptionSet(16384)) {
            InetAddress host = null;
            try {
                host = InetAddress.getByName(remoteAddress);
                // Guards the getHostName call below; for an address outside the local subnet the
                // name becomes empty and is then not put into the update.
                boolean isSameSubnet = isSameSubnet(host);
                if (isSameSubnet) {
                    computerName = host.getHostName();
                } else {
                    computerName = "";
                }
            } catch (UnknownHostException e) {
                HDLogger.error(e);
            }

            // Only a non-empty name is stored, so an outside address adds no computer name field
            // to the update.
            if (remoteAddress != null && computerName != null && !computerName.isEmpty()) {
                mutableUserData.put(HDUsersAndGroups.FIELD_COMPUTER_NAME, computerName);
            }
        }

        mutableUserData.put(HDUsersAndGroups.FIELD_CLIENT_DETAILS, userAgent);
        // A single update carries both fields and is keyed by the account's ID.
        UserManager.getInstance().updateUserData(user.getID(), mutableUserData);
    }

    /**
     * Helper method to check if the {@link InetAddress#getHostName()} call will not cause longe execution times
     * because of a missin DNS name in the subnet.
     * 
     * @param remoteInetAddress the address to check for.
     * @return true if the server and the remoteInetAddress is in the same subnet.
     */
    private boolean isSameSubnet(InetAddress remoteInetAddress) {
        // Loopback addresses count as local without looking at any interface.
        if (remoteInetAddress.isLoopbackAddress()) {
            return true;
        }
        boolean isSameSubnetMask = false;
        try {
            byte[] remoteAddressBytes = remoteInetAddress.getAddress();
            // Only the interface bound to the local host address is checked, not every interface
            // of the machine.
            InetAddress localHost = InetAddress.getLocalHost();
            NetworkInterface networkInterface = null;
            try {
                networkInterface = NetworkInterface.getByInetAddress(localHost);
                if (networkInterface == null) {
                    HDLogger.debug("no network interface found");
                    return false;
                }
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                if (interfaceAddresses != null) {
                    for (InterfaceAddress ip : interfaceAddresses) {
                        byte[] networkAddress = ip.getAddress().getAddress();
                        // IPv4 and IPv6 addresses can not be compared
                        if (networkAddress.length != remoteAddressBytes.length) {
                            continue;
                        }
                        // Only whole bytes of the prefix are compared: a /24 IPv4 prefix compares
                        // the first 3 bytes, a /20 compares just 2, and a prefix below 8 compares
                        // none, so any address of the same family matches.
                        int prefix = ip.getNetworkPrefixLength();
                        boolean isSame = true;
                        for (int i = 0; i < prefix / 8; i++) {
                            if (networkAddress[i] != remoteAddressBytes[i]) {
                                isSame = false;
                                break;
                            }
                        }
                        // The first interface address of the same family that matches decides; if
                        // none matches, the result stays false.
                        if (isSame) {
                            isSameSubnetMask = true;
                            break;
                        }
                    }
                } else {
                    HDLogger.debug("no network interface addresses found");
                    return false;
                }
            } catch (SocketException e) {
                // Socket errors from the interface lookup are logged and the method returns false,
                // because no match can have been recorded before them.
                HDLogger.error(e);
            }
        } catch (UnknownHostException e) {
            HDLogger.error(e);
        }
        return isSameSubnetMask;
    }
}
