// Stand-in for the platform's AI request, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * A request to an AI provider: a category, the user prompt, the handler of the response and the tools that the
 * provider may call.
 */
public class AIRequest {

    private final String category;
    private final String prompt;
    private final ResponseHandler handler;
    private final List<String> history;
    private final List<AITool> tools;
    private String systemPrompt;
    private boolean forceTool;
    private boolean limitedToProvidedTools;
    private boolean streaming;
    private Consumer<StreamChunk> streamHandler;
    private Consumer<StreamChunk> toolStreamHandler;

    /**
     * @param category the category, for logs and statistics
     * @param prompt the user prompt
     * @param handler gets the response
     * @param history earlier messages of the conversation, may be null
     * @param tools the tools, may be null
     */
    public AIRequest( String category, String prompt, ResponseHandler handler, @Nullable List<String> history, @Nullable List<AITool> tools ) {
        this.category = category;
        this.prompt = prompt;
        this.handler = handler;
        this.history = history == null ? new ArrayList<>() : history;
        this.tools = tools == null ? new ArrayList<>() : tools;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @return the handler that gets the response
     */
    ResponseHandler getHandler() {
        return handler;
    }

    /**
     * @param systemPrompt the system prompt
     */
    public void setSystemPrompt( String systemPrompt ) {
        this.systemPrompt = systemPrompt;
    }

    /**
     * @param forceTool whether the provider must call a tool
     */
    public void setForceTool( boolean forceTool ) {
        this.forceTool = forceTool;
    }

    /**
     * @param limited whether only the given tools may be called
     */
    public void setLimitedToProvidedTools( boolean limited ) {
        this.limitedToProvidedTools = limited;
    }

    /**
     * @param streaming whether the response is streamed
     */
    public void setStreaming( boolean streaming ) {
        this.streaming = streaming;
    }

    /**
     * @param streamHandler gets the parts of a streamed response
     */
    public void setStreamHandler( Consumer<StreamChunk> streamHandler ) {
        this.streamHandler = streamHandler;
    }

    /**
     * @param toolStreamHandler gets the parts of streamed tool arguments
     */
    public void setToolStreamHandler( Consumer<StreamChunk> toolStreamHandler ) {
        this.toolStreamHandler = toolStreamHandler;
    }
}
