package com.inet.helpdesk.servlets.konnekterproxy;

import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.http.PluginServlet;
import com.inet.plugin.veto.VetoStatus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import srv.KonnektorPort;

/**
 * Brigde servlet from the Webclient to the local running konnekter.
 *
 */
public class KonnekterProxy extends HttpServlet implements PluginServlet
{

    /**
     * Null is allowed; without a status no veto is ever checked and every request is forwarded.
     */
    private final ServerInitializerStatus status;

    /**
     * Stays -1 until the first request that has no veto; the port is then read once from
     * KonnektorPort and kept.
     */
    private int port = -1;

    /**
     * Pool of idle connections to the local konnekter. Every access is synchronized on this list.
     * A socket is out of the list while a request uses it and goes back only after a successful
     * exchange.
     */
    private ArrayList<Socket> sockets = new ArrayList<Socket>();

    /**
     * @param status which interacts with the veto status
     */
    public KonnekterProxy( ServerInitializerStatus status )
    {
        super();
        this.status = status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/konnekter";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // check whether the server initialization has a veto
        String initMsg = null;
        if( status != null )
        {
            VetoStatus currentVeto = status.getCurrentVeto();
            if( currentVeto != null )
            {
                initMsg = currentVeto.getMessage();
            }
        }
        // Any non-null veto message, even an empty one, ends the request with nothing written and
        // empties the pool.
        if( initMsg != null )
        {
            // close alls sockets if veto still exists
            synchronized( sockets )
            {
                Iterator<Socket> iterator = sockets.iterator();
                while( iterator.hasNext() )
                {
                    Socket s = iterator.next();
                    try
                    { // even if the close fails, the socket will not be used again because we remove it from the list
                        s.close();
                    }
                    catch( Throwable e )
                    {
                    }
                    iterator.remove();
                }
            }
            return;
        }

        if( port == -1 )
            port = KonnektorPort.get();

        Socket socket = null;
        synchronized( sockets )
        {
            // Reuse the oldest idle connection; open a new one only when the pool is empty.
            if( sockets.size() > 0 )
                socket = sockets.remove( 0 );
        }
        if( socket == null )
            socket = new Socket( "localhost", port ); //$NON-NLS-1$
        InputStream in = req.getInputStream();
        BufferedInputStream bufIn = new BufferedInputStream( in, 4096 );
        // The mark limit equals the buffer size. If the first transfer fails before more than 4096
        // request bytes were read, reset replays the request on a new socket. This matters because
        // a pooled socket may have been closed by the konnekter.
        bufIn.mark( 4096 );
        try
        {
            transferData( req, resp, socket, bufIn );
        }
        catch( IOException ioEx )
        {
            socket.close();
            try
            { // reset will fail if the mark is invalid
                bufIn.reset();
            }
            catch( IOException innerIOE )
            {
                // but that way we do not loose the original exception
                throw ioEx;
            }
            // Only one retry; a second IOException propagates and this socket is not pooled.
            socket = new Socket( "localhost", port ); //$NON-NLS-1$
            try
            {
                transferData( req, resp, socket, bufIn );
            }
            catch( IOException retryEx )
            {
                socket.close();
                throw retryEx;
            }
        }
        synchronized( sockets )
        {
            sockets.add( socket );
        }
    }

    /**
     * Sends the whole request to the konnekter, then copies its reply into the response. Each
     * direction stops after the packet flagged as last.
     */
    private void transferData( HttpServletRequest req, HttpServletResponse resp, Socket socket, InputStream in )
            throws IOException
    {
        OutputStream out = socket.getOutputStream();
        transferData( in, out, req );
        out = resp.getOutputStream();
        in = socket.getInputStream();
        transferData( in, out, req );
    }

    /**
     *
     * @param in the request stream.
     * @param out the response stream.
     * @param req the request.
     * @throws IOException unexpected
     */
    private void transferData( InputStream in, OutputStream out, HttpServletRequest req ) throws IOException
    {
        byte[] puffer = new byte[4096];
        boolean lastPacket = false;
        boolean isPacketStart = true;
        boolean lowByteRead = false;
        boolean isLogin = false;
        byte lo = 0;
        byte hi = 0;
        int packetSize = 0;
        int sizeRead = 0;
        do
        {
            // Each chunk is forwarded before it is parsed, so the header scan only decides when to
            // stop reading.
            int count = in.read( puffer );
            if( count <= 0 )
                break;
            out.write( puffer, 0, count );
            sizeRead += count;

            // get the header info to the next packet size
            int nextPacketIdx = 0;
            // Walks every packet header that lies inside this chunk. A chunk can end in the middle
            // of a packet or hold several packets.
            while( isPacketStart || sizeRead > packetSize )
            {
                if( isPacketStart )
                {
                    /*
                     * get the packet size. The packet is in little endian. <br>
                     * Bit 0-13 is the size. With bit 14 wan login to server has started. Bit 15 is set if more data blocks follow
                     */
                    if( lowByteRead || sizeRead != 1 )
                    {
                        if( lowByteRead )
                        {
                            hi = puffer[nextPacketIdx]; // if the low byte is split over two blocks, we only use the
                                                        // high byte
                            lowByteRead = false;
                        }
                        else
                        {
                            lo = puffer[nextPacketIdx];
                            hi = puffer[nextPacketIdx + 1];
                        }
                        // Example: lo 0x10, hi 0xC0. Sign extension of hi only touches bits above
                        // 15, which the masks drop. Bit 15 is set, so more packets follow; bit 14
                        // is set, so this is a login; the size is 0x10 = 16.
                        packetSize = (lo & 0xff) + (hi << 8);
                        lastPacket = (packetSize & 0x8000) == 0;
                        isLogin = (packetSize & 0x4000) != 0;
                        packetSize &= 0x3FFF;
                        isPacketStart = false;
                    }
                    else
                    {
                        // only the low byte was transmitted
                        lo = puffer[nextPacketIdx];
                        lowByteRead = true;
                        break;
                    }
                }
                else
                {
                    // go to the end of the current block
                    nextPacketIdx = packetSize - (sizeRead - count);
                    sizeRead -= packetSize;
                    isPacketStart = true;
                    if( sizeRead == 0 )
                    {
                        packetSize = 0;
                        break;
                    }
                }
            }
            // The chunk ended exactly on a packet boundary, so the next chunk starts with a
            // header.
            if( sizeRead == packetSize )
            { // reset
                sizeRead = 0;
                packetSize = 0;
                isPacketStart = true;
            }
        }
        while( !lastPacket || sizeRead != packetSize );
        out.flush();
        // isLogin comes from the last header parsed. The appended block is a 2-byte total length,
        // then a 4-byte character count, then UTF-16LE characters. Example: "host" gives 2 + 4 + 8
        // = 14 bytes.
        if( isLogin )
        {
            String remoteHost = req.getRemoteHost();
            if( remoteHost == null )
                remoteHost = "unknown host"; //$NON-NLS-1$
            // write the remote host to the end of the request
            int length = remoteHost.length();
            int idx = 2;
            puffer[idx++] = (byte)length;
            puffer[idx++] = (byte)(length >> 8);
            puffer[idx++] = (byte)(length >> 16);
            puffer[idx++] = (byte)(length >> 24);

            for( int i = 0; i < length; i++ )
            {
                int c = remoteHost.charAt( i );
                puffer[idx++] = (byte)c;
                puffer[idx++] = (byte)(c >> 8);
            }

            length = idx;
            idx = 0;
            puffer[idx++] = (byte)length;
            puffer[idx++] = (byte)(length >> 8);

            out.write( puffer, 0, length );
            out.flush();
        }
    }

}
