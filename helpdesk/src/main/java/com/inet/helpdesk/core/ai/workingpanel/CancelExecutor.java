/*
 * Service method that cancels the running executor registered for the client id sent in the
 * request payload; when no executor is found, the call does nothing and returns no result.
 */
package com.inet.helpdesk.core.ai.workingpanel;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ai.CancelableExecutor;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

public class CancelExecutor extends ServiceMethod<CancelExecutor.CancelExecutorRequest, Void> {

    @Override
    public String getMethodName() {
        // Name under which clients call this method.
        return "helpdesk.ai.cancel.executor";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, CancelExecutorRequest payload) throws IOException {
        CancelableExecutor executer = CancelableExecutor.getExecuter(payload.clientId);
        // The lookup returns null when no executor is registered for that client id.
        if(executer != null) {
            executer.cancelExecution();
        }
        return null;
    }

    @JsonData
    public static class CancelExecutorRequest {

        /**
         * Read from the request JSON; selects which executor to cancel.
         */
        private String clientId;
    }
}
