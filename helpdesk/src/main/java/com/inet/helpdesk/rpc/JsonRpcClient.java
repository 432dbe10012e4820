package com.inet.helpdesk.rpc;

import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.shared.rpc.Packet;
import com.inet.helpdesk.shared.rpc.PrimitiveWrapper;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonTypeResolver;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.CodeSource;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Remote Procedure Call Client
 *
 */
public class JsonRpcClient {

    /**
     * This delimiter must never occur inside the JSON part or any attachment bytes.
     */
    private static final String BOUNDARY = "------HelpDeskLargeContentBoundary+gc0p4Jq0M2Yt08jU534c0p";

    private static final String CUSTOM_DELAY_KEY = "helpdesk.rpcdelay";

    private static final int REQUEST_DELAY;

    private static final int DEFAULT_ECLIPSE_DELAY = 40;
    static {
        // -1 means no artificial delay. A delay is only used when this class is loaded from a
        // "file:" code source.
        int delay = -1;
        try {
            CodeSource codeSource = JsonRpcClient.class.getProtectionDomain().getCodeSource();
            if( codeSource != null ) {
                URL codeLocation = codeSource.getLocation();
                if( "file".equalsIgnoreCase( codeLocation.getProtocol() ) ) {
                    delay = DEFAULT_ECLIPSE_DELAY;
                    try {
                        // A missing or non-numeric property keeps 40 ms; zero or a negative value
                        // turns the delay off, since only values above 0 are used.
                        delay = Integer.parseInt( System.getProperty( CUSTOM_DELAY_KEY ) );
                    } catch (Exception ex) {
                        // do nothing
                    }
                    System.out.println("RPC delay for developement is set to "+delay+"ms");
                }
            }
        } catch( Exception ex ) {
            // do nothing
        }
        REQUEST_DELAY = delay;
    }

    /**
     * The base {@link URL} of the RPC service.
     */
    private final URL baseUrl;

    /**
     * Full configured json object json class
     */
    private final Json json = new Json();

    private Charset encoding;

    /**
     * Creates a new RPC Client.
     *
     * @param url
     *            the base RPC URL
     */
    public JsonRpcClient( URL url) {
        this.baseUrl = url;
        System.out.println("JSON Base URL: " + url);
        try {
            // Every Java platform must support UTF-8, so this charset is the one used in practice.
            this.encoding = Charset.forName( "UTF-8" );
        } catch (Exception ex) {
            try {
                this.encoding = Charset.forName( "ISO-8859-1" );
            } catch (Exception ex2) {
                this.encoding = Charset.defaultCharset();
            }
        }
    }

    /**
     * Invoke a RPC function.
     *
     * @param cmd
     *            RPC function like "Test/add"
     * @param data
     *            the data to send
     * @param outputType
     *            the expected result type
     * @return the responded message
     * @throws IOException
     *             if any io error occurred while RPC call
     */
    public <T> T invoke( String cmd, Object data, Type outputType) throws IOException {
        try {
            // RPC calls are refused on the event dispatch thread unless the system property
            // DoesNotThrowException is true; the stack trace is printed either way.
            if (EventQueue.isDispatchThread()) {
                IOException ioEx = new IOException("Json access in Event Queue!");
                ioEx.printStackTrace();
                if (!Boolean.getBoolean("DoesNotThrowException")) {
                    throw ioEx;
                }
            }
            if (REQUEST_DELAY>0) {
                try {
                    Thread.sleep(REQUEST_DELAY);
                } catch (InterruptedException ex) {
                    IOException ioEx = new IOException(ex.toString());
                    ioEx.initCause(ex);
                    throw ioEx;
                }
            }
            HttpURLConnection conn = connectWithCommand(cmd);
            // Default timeout
            conn.setConnectTimeout( 20000 );
            conn.setRequestProperty( "Accept-Language", Locale.getDefault().toLanguageTag() );
            conn.setRequestProperty("Accept", "application/helpdesk-json");
            conn.setRequestProperty("User-Agent", "i-net HelpDesk (" + System.getProperty("os.name") + ")");
            List<LargeContent> multiParts = LargeContent.getLargeContent(data);
            if (multiParts.size() > 0) {
                long contentsize = 0;
                for (LargeContent lc : multiParts) {
                    contentsize += lc.getSize();
                }
                // Allows about 16 KiB per second plus 30 s, e.g. 10 MiB: 10485760 / 16384 = 640, +
                // 30 = 670 s, capped at 1800 s.
                int timeout = (int) (contentsize / (16 * 1024)) + 30;
                // maximum timeout is 30 minutes
                timeout = Math.min(timeout, 1800);
                conn.setReadTimeout(timeout * 1000);
            } else {
                // Default timeout
                conn.setReadTimeout( 30000 );
            }
            // Must be set before the request body is written through getOutputStream().
            conn.setDoOutput(true);
            if (multiParts.size() > 0) {
                writeMultiPartData(data, multiParts, conn);
            } else {
                writeSinglePartData(data, conn);
            }
            InputStream input;
            try {
                // HttpURLConnection throws here for HTTP error statuses; the error body is still
                // read to build a meaningful exception.
                input = conn.getInputStream();
            } catch (IOException ex) {
                input = conn.getErrorStream();
                if (input != null) {
                    try {
                    // The content type is compared exactly, so a value with an added parameter
                    // such as a charset falls through to the plain-text exception.
                    if ("application/helpdesk-error-json".equals(conn.getContentType())) {
                        Packet answer = json.fromJson(new EncodedReader(input), Packet.class);
                        if (answer == null) {
                            throw new IOException("Not a valid JSON answer");
                        }
                        throw new ServerMessageException(answer.getData(String.class), conn.getResponseCode());
                    } else {
                        throw (IOException)createException(input, conn.getContentType()).initCause(ex);
                    }
                    } finally {
                        try {
                            input.close();
                        } catch (IOException closeEx) {
                            // do nothing
                        }
                    }
                }
                throw ex;
            }
            String contentType = conn.getContentType();
            Reader reader = new EncodedReader(input);
            try {
                if ("application/helpdesk-json".equals(contentType)) {
                    // check for primitive types
                    if (outputType instanceof Class) {
                        Class c = (Class)outputType;
                        // Of the primitive classes only long matches here; other primitive return
                        // types use the plain fromJson call below. Matching types come wrapped in
                        // PrimitiveWrapper, whose field type the resolver reports as c.
                        if (Number.class.isAssignableFrom(c) || long.class.isAssignableFrom( c ) || Character.class == c) {
                            outputType = PrimitiveWrapper.class;
                            PrimitiveWrapper wrapper = (PrimitiveWrapper)json.fromJson(reader, outputType, new JsonTypeResolver(){
                                @Override
                                protected Type getGenericType(Object obj, Field field) {
                                    return c;
                                }
                            });
                            return (T)wrapper.getWrappedPrimitive();
                        }

                    }
                    return json.fromJson(reader, outputType);
                } else if ("application/helpdesk-error-json".equals(contentType)) {
                    Packet answer = json.fromJson(reader, Packet.class);
                    if (answer == null) {
                        throw new IOException("Not a valid JSON answer");
                    }
                    throw new ServerMessageException(answer.getData(String.class), conn.getResponseCode());
                } else {
                    throw createException(input, contentType);
                }
            } finally {
                try {
                    // Closing the reader also closes the connection's input stream.
                    reader.close();
                } catch (IOException ex) {
                    // do nothing
                }
            }
        } catch (RuntimeException ex) {
            // Callers only ever see IOException, which every proxied method has to declare.
            IOException ioEx = new IOException(ex.toString());
            ioEx.initCause(ex);
            throw ioEx;
        }
    }

    /**
     * Create exception that contains the input as default message
     *
     * @param input the input
     * @param contentType the contentType
     * @return the created exception that has to throw.
     * @throws IOException might throw in reading the input
     */
    @Nonnull
    private IOException createException( @Nonnull InputStream input, @Nullable String contentType ) throws IOException
    {
        String codePage;
        if (contentType != null) {
            int idx = contentType.indexOf("charset=");
            // Strips matching quotes, e.g. charset="ISO-8859-1" gives ISO-8859-1. A value of two
            // characters or fewer is kept as is.
            if (idx > 0) {
                codePage = contentType.substring(idx + "charset=".length());
                int length = codePage.length();
                // remove quotations on the charset
                if (length > 2) {
                    int ch0 = codePage.charAt( 0 );
                    int ch2 = codePage.charAt( length - 1 );
                    if(ch0 == ch2 && (ch0 == '\'' || ch0 == '"')){
                        codePage = codePage.substring( 1, length - 1 );
                    }
                }
            } else {
                codePage = "utf8";
            }
        } else {
            codePage = "utf8";
        }
        byte[] requestData = readBytes(input);
        String content;
        try {
            content = new String(requestData, codePage);
        } catch (Exception ex) {
            // An unknown charset name falls back to the platform default encoding.
            content = new String(requestData);
        }
        return new IOException(content);
    }

    /**
     * Write multipart/mime data.
     *
     * @param data
     *            the JSON data
     * @param multiParts
     *            contains data that should included as binary part
     * @param conn
     *            the url connection
     * @throws IOException
     */
    private void writeMultiPartData(Object data, List<LargeContent> multiParts, HttpURLConnection conn) throws IOException {
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // Chunk length 0 selects the default chunk size, so the body is streamed without first
        // computing a Content-Length.
        conn.setChunkedStreamingMode(0);
        OutputStream output = conn.getOutputStream();
        try {
            // start of first part
            write(output, "--");
            write(output, BOUNDARY);
            write(output, "\r\n");
            write(output, "Content-Disposition: form-data; name=\"json\"; filename=\"json\"\r\n");
            write(output, "Content-Type: application/helpdesk-json\r\n\r\n");
            Writer writer = new EncodedWriter(output);
            json.toJson(data, writer);
            writer.flush();
            // Parts are named attachment0, attachment1, … in the order getLargeContent returned
            // them.
            int index = 0;
            for (LargeContent part : multiParts) {
                // write start boundary of next part
                output.flush();
                writePart(output, part, false, index++);
            }
        } finally {
            try {
                // The closing delimiter is written even when writing a part failed, before the
                // stream is closed.
                writePart(output, null, true, -1);
            } finally {
                output.close();
            }
        }

    }

    /**
     * Write the string content.
     *
     * @param out
     *            the output
     * @param content
     *            the content of the string
     * @throws IOException
     */
    private void write(OutputStream out, String content) throws IOException {
        out.write(content.getBytes(encoding));
    }

    /**
     * Write data of parts. If the part is the last boundary there are no data.
     *
     * @param output
     *            the output
     * @param data
     *            the part data
     * @param closingBoundary
     *            true if the last part should created.
     * @param index
     *            the part index
     * @throws IOException
     */
    private void writePart(OutputStream output, LargeContent data, boolean closingBoundary, int index) throws IOException {
        // write start boundary
        write(output, "\r\n--");
        write(output, BOUNDARY);
        if (closingBoundary) {
            write(output, "--\r\n");
            return;
        }
        write(output, "\r\n");

        String name = "attachment" + index;
        write(output, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "\"\r\n");
        write(output, "Content-Type: application/helpdesk-attachment\r\n");
        write(output, "Content-Transfer-Encoding: binary\r\n\r\n");
        // write data into the output stream
        byte[] buffer = new byte[0x10000];
        // read data
        InputStream input = data.getContent();
        try {
            int len;
            while( (len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
                output.flush();
            }
        } finally {
            input.close();
        }
    }

    /**
     * Write only a JSON object.
     *
     * @param data
     *            the data that should send to the server
     * @param conn
     *            the url connection
     * @throws IOException
     */
    private void writeSinglePartData(Object data, HttpURLConnection conn) throws IOException {
        conn.setRequestProperty("Content-Type", "application/helpdesk-json");
        OutputStream output = conn.getOutputStream();
        Writer writer = new EncodedWriter(output);
        json.toJson(data, writer);
        // Closing the writer also closes the output stream, which ends the request body.
        writer.close();
    }

    /**
     * Create base url with the command.
     *
     * @param cmd
     *            the command that should execute
     * @return the url
     * @throws MalformedURLException
     *             the url is malformed
     * @throws IOException
     *             if any io error occurred
     */
    private HttpURLConnection connectWithCommand(String cmd) throws MalformedURLException, IOException {
        // add query and reference
        String ref = baseUrl.getRef();
        String params = baseUrl.getQuery();
        URL url = new URL(baseUrl, cmd + (params != null ? ("?" + params) : "") + (ref != null ? ("#" + ref) : ""));
        return (HttpURLConnection)url.openConnection();
    }

    /**
     * Invoke a RPC function.
     *
     * @param proxyClassName
     *            the RPC proxy name
     * @param methodName
     *            the RPC method name
     * @param param
     *            the method parameters
     * @param outputType
     *            the expected result type
     * @return RPC return value
     * @throws IOException
     *             if any io error occurred while RPC call
     */
    public Object invoke( String proxyClassName, String methodName, Object[] param, Type outputType) throws IOException {
        // The command is "<fully qualified interface name>/<method name>".
        String cmd = proxyClassName + '/' + methodName;
        return invoke(cmd, param, outputType);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        // available() is only an initial capacity hint; copyData reads until end of stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(in.available());
        copyData(in, bos);
        return bos.toByteArray();
    }

    private static void copyData(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[0x1000];
        int len;
        while( (len = input.read(buf)) > 0) {
            output.write(buf, 0, len);
        }
    }

    /**
     * Create a client interface for the remote interface. Every method of the
     * remote interface has to declare {@link IOException}.
     *
     * @param remoteInterface
     *            the remote interface
     * @return the client interface implementation
     */
    public <T> T createRPCProxy( final Class<T> remoteInterface) {
        for (Method m : remoteInterface.getMethods()) {
            Class<?>[] classes = m.getExceptionTypes();
            boolean found = false;
            for (Class<?> clazz : classes) {
                // Only IOException itself counts; declaring a superclass such as Exception, or
                // only a subclass, is rejected.
                if (clazz == IOException.class) {
                    found = true;
                }
            }
            if (!found) {
                throw new IllegalArgumentException( m + " does not throws IOException" );
            }
        }
        InvocationHandler handler = new InvocationHandler() {

            @Override
            public Object invoke( Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default: // toString, the only other method of Object that a proxy hands on
                            return remoteInterface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                    }
                }
                // The generic return type is passed so that results like List<Foo> are
                // deserialized with their element type.
                return JsonRpcClient.this.invoke(remoteInterface.getName(), method.getName(), args, method.getGenericReturnType());
            }
        };
        return (T)Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class[]{remoteInterface}, handler);
    }

}
