/*
 * Exposes a remote interface over HTTP by reflection: handle takes the method name from the
 * request path, decodes JSON arguments, binds streamed attachments and invokes the method on this
 * instance. The result is written back as JSON. getMap lazily builds one shared name-to-Method
 * cache from the interface's declared methods. Subclasses supply the interface and implement its
 * methods.
 */
package com.inet.helpdesk.core.servlets.rpc;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.shared.rpc.PrimitiveWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * A PacketHandler that calls abstract methods as reflected by getRemoteInterface().
 *
 */
public abstract class ProxyPacketHandler implements PacketHandler {

    /**
     * Name-to-Method cache shared by all handle calls; filled once by getMap.
     */
    private Map<String, Method> map = Collections.synchronizedMap(new HashMap<String, Method>());

    /**
     * Get the interface that lists all methods to be handled in this Handler
     *
     * @return the Class
     */
    public abstract Class<?> getRemoteInterface();

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(HttpServletRequest request, Reader jsonData, Writer output) throws Throwable {
        String restFullCmd = request.getPathInfo();
        if (restFullCmd == null) {
            throw new IOException("No restful method name. You use an old version of the client.");
        }
        // The command is the interface's fully qualified name, so for path "/x/com.a.Api/list" the
        // method name is "list".
        String cmd = '/' + getCommand() + '/';
        int idx = restFullCmd.indexOf(cmd);
        String methodName = restFullCmd.substring(idx + cmd.length());

        // Lookup is by simple name only, so the interface's methods need distinct names.
        Method method = getMap().get(methodName);
        if (method == null) {
            throw new IllegalArgumentException(new NoSuchMethodException(methodName));
        }

        Object[] args;
        Type[] paramTypes = method.getGenericParameterTypes();
        if (paramTypes.length > 0) {
            // Generic types let JSON rebuild typed collections; a no-argument method gets null
            // args, which Method.invoke accepts.
            args = JSON.fromJson(jsonData, paramTypes);
        } else {
            args = null;
        }

        List<LargeContent> attachments = LargeContent.getLargeContent(args);
        if (attachments.size() > 0) {
            for (int i = 0; i < attachments.size(); i++) {
                LargeContent att = attachments.get(i);
                // The i-th LargeContent in the arguments reads from multipart part "attachment"+i,
                // so the client must send parts in that order; the stream opens only when
                // getStream runs.
                String name = "attachment" + i;
                Part part = request.getPart(name);
                att.setStreamProvider(new LargeContent.InputStreamProvider() {

                    @Override
                    public InputStream getStream() {
                        try {
                            return part.getInputStream();
                        } catch (IOException e) {
                            HDLogger.error(e);
                        }
                        return null;
                    }

                    @Override
                    public long getSize() {
                        return part.getSize();
                    }
                });
            }
        }

        try {
            // Invoked on this, so the subclass must implement the interface; the catch below
            // unwraps InvocationTargetException so callers see the method's own exception.
            Object result = method.invoke(this, args);
            result = wrapIfNecessary(result);
            JSON.toJson(result, output);
        } catch (InvocationTargetException ex) {
            HDLogger.error(ex);
            throw ex.getCause();
        } catch (Exception ex) { // NOSONAR
            HDLogger.error(ex);
            throw ex;
        }
    }

    private Object wrapIfNecessary(Object result) {
        if (result == null) {
            return result;
        }
        Class<? extends Object> clazz = result.getClass();
        // A boxed Integer 5 becomes a PrimitiveWrapper; strings and other objects pass through.
        if (Number.class.isAssignableFrom(clazz) || Character.class == clazz) {
            result = new PrimitiveWrapper(result);
        }
        return result;
    }

    @Override
    public boolean encryptionRequired() {
        return true;
    }

    /**
     * @see PacketHandler#getCommand()
     */
    @Override
    public final String getCommand() {
        return getRemoteInterface().getName();
    }

    private Map<String, Method> getMap() {
        // Re-checking under the map's lock stops concurrent first calls from filling it twice.
        if (map.isEmpty()) {
            synchronized (map) {
                if (map.isEmpty()) {
                    for (Method m : getRemoteInterface().getDeclaredMethods()) {
                        map.put(m.getName(), m);
                    }
                }
            }
        }
        return map;
    }
}
