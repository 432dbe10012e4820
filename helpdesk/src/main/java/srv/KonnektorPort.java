package srv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The local TCP port of the server's command server (the Konnekter, see {@link com.inet.jj.srv.JJServer}). Clients
 * reach it through the HTTP proxy servlet, so the port is chosen once per run from the free ports of this machine.
 */
public class KonnektorPort {

    private static int port = -1;

    private KonnektorPort() {
    }

    /**
     * @return the port; the same during the whole run
     */
    public static synchronized int get() {
        if( port == -1 ) {
            try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
                port = socket.getLocalPort();
            } catch( IOException e ) {
                port = 9876;
            }
        }
        return port;
    }
}
