/*
 * Gets the connector dump extension from the plugin manager and has it write into a response built
 * as a dynamic proxy. The proxy's output stream collects the bytes in memory, and its other calls
 * record their arguments into a header map. The single test then checks the content type header
 * and the dump's opening and closing text. It also checks that the dump holds either the query
 * statistics table or the message for no statistics. The server has to run first, because the
 * extension is looked up among its registered plugins.
 */
package com.inet.helpdesk.plugins.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;

/**
 * The connector dump of the diagnostics as an administrator downloads it: a text file with the start of the connector
 * and its query statistics.
 */
public class ConnectorDumpTest {

    @BeforeAll
    public static void start() throws Exception {
        // Starts the shared test server once for the whole class, so the plugin manager has the
        // dump extensions registered before any test looks one up.
        TestServer.start();
    }

    /** @return the dump that the extension writes into a response, with the response's headers */
    private static String dump( Map<String, Object> headers ) throws Exception {
        // Takes the first registered dump extension whose key is connectordump; get() throws
        // NoSuchElementException when none matches, which fails the test.
        DumpWidgetExtension extension = ServerPluginManager.getInstance().get( DumpWidgetExtension.class ).stream()
                        .filter( e -> "connectordump".equals( e.getKey() ) ).findFirst().get();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write( int b ) {
                bytes.write( b );
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener( WriteListener listener ) {
            }
        };
        // The proxy answers for the whole response interface: getOutputStream returns the
        // collecting stream, every other call with arguments is recorded, and each call returns
        // false for a boolean result and null otherwise.
        HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance( ConnectorDumpTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                                                                                    ( proxy, method, args ) -> {
                                                                                        if( method.getName().equals( "getOutputStream" ) ) {
                                                                                            return out;
                                                                                        }
                                                                                        if( args != null && args.length > 0 ) {
                                                                                            // The key is the method name, plus the first
                                                                                            // argument when there are two or more, and the value
                                                                                            // is the last argument; e.g. setHeader("X", "y") is
                                                                                            // stored as "setHeader X" -> "y", and
                                                                                            // setContentType("text/plain") as "setContentType"
                                                                                            // -> "text/plain".
                                                                                            headers.put( method.getName() + (args.length > 1 ? " " + args[0] : ""), args[args.length - 1] );
                                                                                        }
                                                                                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                                                                                    } );
        extension.includeDump( response );
        // The collected bytes are decoded as UTF-8 only after includeDump has returned.
        return bytes.toString( "UTF-8" );
    }

    @Test
    public void writesTheQueriesOfTheConnectorAsText() throws Exception {
        Map<String, Object> headers = new HashMap<>();
        String dump = dump( headers );

        assertEquals( "text/plain; filename=\"connectordump.txt\"", headers.get( "setContentType" ) );
        assertTrue( dump.startsWith( "Connector dump: " ) && dump.endsWith( "End of Connector dump" ), dump );
        // Both outcomes pass: the header line of the statistics table, or the constant message the
        // extension writes when it has no statistics.
        assertTrue( dump.contains( "Invocations Time(total)  Time(max) Command" ) || dump.contains( ConnectorDumpExtension.NO_QUERY_STATISTICS_MSG ), dump );
    }
}
