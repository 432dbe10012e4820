/*
 * On each login, stores the client's host name and browser User-Agent in the user's fields. The
 * request values are read on the login call, and the rest runs as a task in the common
 * ForkJoinPool, so the reverse DNS lookup and the network interface scan do not hold up the login.
 * The host name is stored only when isSameSubnet finds the client's address on a subnet of one of
 * this server's active interfaces, or when it is a loopback address.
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

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * If a user log in, the Computer Name and the client details will be saved in User Fields.
 */
public class ComputerNameSetter implements LoginListener {

    /**
     * @see com.inet.authentication.LoginListener#userLoggedIn(UserAccount,
     *      com.inet.authentication.LoginProcessor)
     */
    @Override
    public void userLoggedIn(@Nonnull UserAccount userAccount, @Nonnull LoginProcessor loginProcessor) {
        // Both request values are taken here, before the task starts, because the task runs later
        // on a pool thread.
        final String remoteAddress = SessionStore.getRemoteAddr();
        // try to fetch the client details from the user agent:
        HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
        String clientDetails = httpServletRequest != null ? httpServletRequest.getHeader("User-Agent") : null;
        // The task ends in a single updateUserData call: the client details field is written on
        // every run, and the computer name only when a usable one was found.
        ForkJoinPool.commonPool().execute(() -> {
            MutableUserData userData = new MutableUserData();
            // the computer name is only determined if server option 16384 is not set
            if (!new ServerOptions().isOptionSet(16384)) {
                // Starts as the raw address, so if the lookup throws UnknownHostException, the
                // address string itself is what gets stored.
                String computerName = remoteAddress;
                // try to fetch the computer name from the remote address:
                InetAddress remoteInetAddress = null;
                try {
                    // With a null remoteAddress, getByName returns a loopback address, which
                    // isSameSubnet accepts; the remoteAddress null check below still keeps that
                    // host name from being stored.
                    remoteInetAddress = InetAddress.getByName(remoteAddress);
                    boolean isSameSubnetMask = isSameSubnet(remoteInetAddress);
                    if (isSameSubnetMask) {
                        computerName = remoteInetAddress.getHostName();
                    } else {
                        // An empty name marks a client outside the local subnets, and the check
                        // below then skips storing it.
                        computerName = "";
                    }
                } catch (UnknownHostException e) {
                    HDLogger.error(e);
                }
                // if the computer name has no usable value, don't store it!
                if (remoteAddress != null && computerName != null && !computerName.isEmpty()) {
                    userData.put(HDUsersAndGroups.FIELD_COMPUTER_NAME, computerName);
                }
            }
            // A missing request or User-Agent header is stored as an empty string.
            userData.put(HDUsersAndGroups.FIELD_CLIENT_DETAILS, clientDetails == null ? "" : clientDetails);
            UserManager.getInstance().updateUserData(userAccount.getID(), userData);
        });
    }

    /**
     * Returns true for a loopback address, or when the address shares the network prefix of any
     * address of the same IP family on an up, non-loopback interface; otherwise it returns false,
     * including when the interfaces cannot be listed.
     */
    private boolean isSameSubnet(@Nonnull InetAddress remoteInetAddress) {
        if (remoteInetAddress.isLoopbackAddress()) {
            return true;
        }
        byte[] remoteAddressBytes = remoteInetAddress.getAddress();

        try {
            List<NetworkInterface> interfaces = NetworkInterface.networkInterfaces().toList();
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }

                for (InterfaceAddress ip : networkInterface.getInterfaceAddresses()) {
                    InetAddress localAddr = ip.getAddress();
                    // can only be same of IPv4 or IPv6
                    if (remoteInetAddress.getClass() != localAddr.getClass()) {
                        continue;
                    }

                    int prefixLength = ip.getNetworkPrefixLength();
                    if (prefixLength < 0) continue;

                    byte[] localAddressBytes = localAddr.getAddress();

                    // compare full bytes:
                    int prefixFullBytes = prefixLength / 8;
                    boolean sameFullBytes = true;
                    // The first prefixLength / 8 bytes must match exactly; for example, a /20
                    // prefix compares 2 full bytes and leaves 4 bits for the partial check.
                    for (int i = 0; i < prefixFullBytes; i++) {
                        if (localAddressBytes[i] != remoteAddressBytes[i]) {
                            sameFullBytes = false;
                            break;
                        }
                    }
                    if (!sameFullBytes) {
                        continue;
                    }

                    // compare partial byte
                    int remainingBits = prefixLength % 8;
                    // The index check keeps prefixFullBytes inside the array; when there are no
                    // leftover bits, the full-byte match alone decides.
                    if (remainingBits != 0 && prefixFullBytes < remoteAddressBytes.length) {
                        int mask = (0xFF << (8 - remainingBits)) & 0xFF;
                        if ((localAddressBytes[prefixFullBytes] & mask) != (remoteAddressBytes[prefixFullBytes] & mask)) {
                            continue;
                        }
                    }

                    // The first matching interface address ends the search.
                    return true;
                }
            }
        } catch (SocketException e) {
            HDLogger.error(e);
        }
        // Reached when no interface address matched or when the interface list could not be read.
        return false;
    }

}
