/*
 * Serves the helpdesk client's JSON RPC calls under "/rpc" by sending each request to a
 * PacketHandler chosen by command name. At init every PacketHandler the plugin manager provides is
 * stored in a static command map. Each call then goes through these steps in order: a veto check,
 * stripping of the "/forceDbAuth" and "/windowslogin" path prefixes, a login check, choosing a
 * body reader, and finding the command either in the URL path or inside a wrapping Packet. The
 * handler then writes to an encoded or plain UTF-8 writer. Failures are turned into an "error"
 * Packet by sendError.
 */
package com.inet.helpdesk.servlets.rpc;

import com.inet.authentication.base.LoginManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.error.IllegalStateExceptionWithErrorCode;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.core.servlets.rpc.HandlerResponseAccess;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.shared.rpc.Packet;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoStatus;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

/**
 * Servelet handling requests from the Helpdesk client.
 */
public class JsonRpcServlet extends HttpServlet implements PluginServlet
{
    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Shared by all servlet instances and keyed by each handler's getCommand() value. If two
     * handlers register the same command, the later one replaces the earlier one and the clash is
     * logged.
     */
    private static final Hashtable<String, PacketHandler> HANDLERS = new Hashtable<>();

    /**
     * Command that needs to be caught and handled like the next command. That means:
     * /windowslogin/xyz is handled like /xyz and login is done via windows-login (Negotiate).
     */
    private static final String WINDOWS_LOGIN = "/windowslogin";

    /**
     * May be null, in which case service skips the veto check entirely.
     */
    private final ServerInitializerStatus status;

    /**
     * Used both to parse the old-style wrapping Packet and to write error packets.
     */
    private Json json = new Json();

    /**
     * Create an inctance.
     *
     * @param status containing the veto state.
     */
    public JsonRpcServlet( ServerInitializerStatus status )
    {
        // Only kept here; service reads the current veto on every request, so a veto raised after
        // construction still blocks calls.
        this.status = status;
    }

    /**
     * The path info after "/rpc" carries the command, for example "/rpc/windowslogin/getX".
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/rpc";
    }

    /**
     * Handlers are looked up once here, so a handler must be registered with the plugin manager
     * before this servlet is initialized.
     */
    @Override
    public void init() throws ServletException
    {
        super.init();
        ServerPluginManager pm = ServerPluginManager.getInstance();
        List<PacketHandler> list = pm.get(PacketHandler.class);
        for (PacketHandler des : list)
        {
            PacketHandler old = HANDLERS.put(des.getCommand(), des);
            if (old != null)
            {
                HDLogger.error("Duplicate Json RPC handler for command: " + des.getCommand() + " [" + old + "," + des
                               + "]");
            }
        }
    }

    /**
     * Every failure, including a missing command, ends in sendError. Only the veto case sets an
     * HTTP status, which is 503.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse resp)
            throws ServletException, IOException
    {
        try
        {
            // check for veto
            if (status != null)
            {
                VetoStatus currentVeto = status.getCurrentVeto();
                if (currentVeto != null)
                {
                    final String msg = currentVeto.getMessage();
                    resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    sendError(resp, msg);
                    return;
                }
            }

            // remove command type from path if available
            String cmd = request.getPathInfo();

            // Example: "/forceDbAuth/windowslogin/getX" becomes "/windowslogin/getX", and the
            // windows-login check below then cuts it to "/getX".
            if (cmd != null && cmd.startsWith("/forceDbAuth"))
            {
                cmd = cmd.substring("/forceDbAuth".length());
            }

            // Only the exact path "/mobile_gethelpdesktitle" skips the login check. An exact
            // "/windowslogin" leaves an empty command, so the command is then read from the body
            // Packet.
            boolean needLogin = true;
            // check for windows-login
            if (cmd != null && ("/windowslogin".equals(cmd) || cmd.startsWith(WINDOWS_LOGIN + "/")))
            {
                // cut windows-login
                cmd = cmd.substring(WINDOWS_LOGIN.length());
            }
            else if ("/mobile_gethelpdesktitle".equals(cmd))
            {
                // do not check for login
                // this command is used by apps before any login / credentials are available
                needLogin = false;
            }

            // check login
            if (needLogin && !LoginManager.forceLogin(request, resp))
            {
                // User not logged in and redirected to login-Screen
                return;
            }

            // Gzip is unwrapped only when the Content-Encoding header says gzip, ignoring case.
            // For multipart requests the reader uses the "json" part instead, so this stream is
            // not read.
            InputStream inputStream = request.getInputStream();
            String contentEncoding = request.getHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
            {
                inputStream = new GZIPInputStream(inputStream);
            }

            String contentType = request.getHeader("Content-Type");
            Reader reader;
            if (contentType != null && contentType.startsWith("multipart"))
            {
                Part part = request.getPart("json");
                reader = new EncodedReader(part.getInputStream());
            }
            else
            {
                reader = new EncodedReader(inputStream);
            }

            boolean oldPackageStructureUsed = false;
            Packet paket = null;
            // Example: "/getTicket/123" gives idx 10 and command "getTicket", and "/x" gives idx
            // -1, so the command is "x". A null, empty or "/" path falls back to reading a Packet
            // from the body.
            if (cmd != null && cmd.length() > 1)
            {
                // command is in URL, so only the JSON of the individual request is sent
                int idx = cmd.indexOf('/', 1);    // when cmd is path, then right-cut path
                if (idx < 0)
                {
                    idx = cmd.length();
                }
                cmd = cmd.substring(1, idx);
            }
            else
            {
                // In the old structure the body is a Packet. Its cmd picks the handler, and its
                // inner JSON string is re-read as the request data.
                paket = json.fromJson(reader, Packet.class);
                String packetJson = paket.getJson();
                reader = new StringReader(packetJson);
                cmd = paket.getCmd();
                oldPackageStructureUsed = true;
            }

            PacketHandler handler = HANDLERS.get(cmd);
            if (handler != null)
            {
                resp.setContentType("application/helpdesk-json");
                OutputStream out = resp.getOutputStream();
                // The handler is dispatched one of three ways: handlers that take the response
                // object directly, old-style Packet requests, and plain stream handlers.
                if (handler instanceof HandlerResponseAccess)
                {
                    // RPC handler gets access to the response
                    Writer responseWriter =
                            handler.encryptionRequired() ? new EncodedWriter(out) : new UTF8StreamWriter(out);
                    ((HandlerResponseAccess) handler).handle(request, resp, reader, responseWriter);
                    // Closing the Writer also flushes it, which pushes the buffered or encoded
                    // output to the client.
                    responseWriter.close();
                }
                else if (oldPackageStructureUsed)
                {
                    Writer responseWriter =
                            handler.encryptionRequired() ? new EncodedWriter(out) : new UTF8StreamWriter(out);
                    try
                    {
                        // Reflection looks for a public handle(HttpServletRequest, Packet) method
                        // on the handler's class. If it exists, its returned Packet is written
                        // out. If it does not, NoSuchMethodException switches to the stream path
                        // below.
                        Method method =
                                handler.getClass().getMethod("handle", HttpServletRequest.class, Packet.class);
                        Object result = method.invoke(handler, request, paket);
                        Packet resultPacket = (Packet)result;
                        AbstractPacketHandler.JSON.toJson(resultPacket, responseWriter);
                    }
                    catch (NoSuchMethodException nope)
                    {
                        // The stream handler's output is captured as a string and wrapped in a
                        // Packet under the same command, so old-style clients always get a Packet
                        // envelope back.
                        StringWriter stringWriter = new StringWriter();
                        handler.handle(request, reader, stringWriter);
                        stringWriter.close();
                        Packet resultPacket = new Packet(cmd, "");
                        resultPacket.setJson(stringWriter.toString());
                        AbstractPacketHandler.JSON.toJson(resultPacket, responseWriter);
                    }
                    responseWriter.close();
                }
                else
                {
                    Writer responseWriter =
                            handler.encryptionRequired() ? new EncodedWriter(out) : new UTF8StreamWriter(out);
                    handler.handle(request, reader, responseWriter);
                    responseWriter.close();
                }
            }
            else
            {
                sendError(resp, "The command cannot be found: " + cmd);
            }
        }
        catch (ClientMessageException cme)
        {
            // The message is written to the log and also sent to the client.
            HDLogger.error(cme.getMessage());
            sendError(resp, cme.getMessage());
        }
        catch (Throwable t)
        {
            // Error code 7101 gets a localized "ActionNotAllowedInCurrentState" message and is not
            // logged.
            if (t instanceof IllegalStateExceptionWithErrorCode && ((IllegalStateExceptionWithErrorCode)t).getErrorCode() == 7101)
            {
                sendError(resp, HelpdeskServerPlugin.MSG_SERVER.getMsg("ActionNotAllowedInCurrentState"));
                return;
            }
            // Any other Throwable is logged in full, and its toString() text is sent back to the
            // client.
            HDLogger.error(t);
            sendError(resp, "Exception occurred during handling the request on the server: " + t.toString());
        }
    }

    /**
     * Wraps the message in a Packet with command "error" and the content type
     * "application/helpdesk-error-json". It always writes plain UTF-8, even when the handler would
     * have used encryption. It does not set the HTTP status.
     */
    private void sendError(HttpServletResponse resp, String msg) throws IOException
    {
        resp.setContentType("application/helpdesk-error-json");
        OutputStream out = resp.getOutputStream();
        Writer writer = new UTF8StreamWriter(out);
        Packet paket = new Packet("error", msg);
        json.toJson(paket, writer);
        writer.close();
    }

}
