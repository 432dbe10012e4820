// Stand-in for the platform's AI tool, written from the program's calls; not the maker's code.
package com.inet.plugin.ai.api;

import java.util.List;
import java.util.Map;

/**
 * A function that an AI provider may call while it answers.
 */
public interface AITool {

    /** The key of the parameter that limits the size of the content that a tool gives, a Long. */
    String MAX_CONTENT_SIZE_KEY = "AITool.MAX_CONTENT_SIZE_KEY";

    /** The types of parameters. */
    enum ParameterType {
        string, stringarray, number, integer, bool, object, objectarray
    }

    /**
     * A parameter of a tool.
     */
    class ParameterDescription {

        private final String name;
        private final String description;
        private final ParameterType type;
        private final List<ParameterDescription> requiredProperties;
        private final List<ParameterDescription> optionalProperties;

        /**
         * @param name the name
         * @param description the description for the provider
         * @param type the type
         */
        public ParameterDescription( String name, String description, ParameterType type ) {
            this( name, description, type, List.of(), List.of() );
        }

        /**
         * @param name the name
         * @param description the description for the provider
         * @param type the type, {@link ParameterType#object} or {@link ParameterType#objectarray}
         * @param requiredProperties the properties that each object must have
         * @param optionalProperties the properties that each object may have
         */
        public ParameterDescription( String name, String description, ParameterType type, List<ParameterDescription> requiredProperties,
                                     List<ParameterDescription> optionalProperties ) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.requiredProperties = requiredProperties;
            this.optionalProperties = optionalProperties;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the description
         */
        public String getDescription() {
            return description;
        }

        /**
         * @return the type
         */
        public ParameterType getType() {
            return type;
        }
    }

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the description for the provider
     */
    String getDescription();

    /**
     * @return the parameters that the provider must give
     */
    List<ParameterDescription> getRequiredParameters();

    /**
     * @return the parameters that the provider may give
     */
    List<ParameterDescription> getOptionalParameters();

    /**
     * @param parameters the parameters
     * @return the result for the provider
     * @throws AIToolException if the parameters are wrong
     */
    Object call( Map<String, Object> parameters ) throws AIToolException;

    /**
     * @param text a text
     * @return the estimated count of tokens: a token for about four characters
     */
    static long getEstimatedTokenCount( String text ) {
        return text == null ? 0 : (text.length() + 3) / 4;
    }
}
