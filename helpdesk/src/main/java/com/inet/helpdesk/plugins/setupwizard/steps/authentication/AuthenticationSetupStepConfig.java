package com.inet.helpdesk.plugins.setupwizard.steps.authentication;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfiguration;

import java.util.Objects;

/**
 * Configuration object for {@link AuthenticationSetupStep}.
 */
@JsonData
public class AuthenticationSetupStepConfig extends StepConfiguration {
    
    
    /**
     * Both flags start false, so a new config fails findProblemsWithConfig until at least one
     * provider is selected.
     */
    private boolean systemProviderSelected = false;
    private boolean productProviderSelected = false;
    
    private String systemProviderDisplayName;
    
    
    /**
     * Leaves the display name null; equals and hashCode accept that because they compare through
     * Objects.
     */
    public AuthenticationSetupStepConfig() {
    }
    
    /**
     * New instance.
     * @param systemProviderDisplayName the display name of the primary system provider
     */
    public AuthenticationSetupStepConfig(String systemProviderDisplayName) {
        this.systemProviderDisplayName = systemProviderDisplayName;
    }
    
    
    /**
     * @return if the product provider is selected in the settings
     */
    public boolean isProductProviderSelected() {
        return productProviderSelected;
    }
    
    /**
     * @return if the primary system provider is selected in the settings
     */
    public boolean isSystemProviderSelected() {
        return systemProviderSelected;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Must cover the same three fields as equals, so equal configs always produce equal
        // hashes.
        return Objects.hash(systemProviderSelected, productProviderSelected, systemProviderDisplayName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AuthenticationSetupStepConfig other = (AuthenticationSetupStepConfig)obj;
        return Objects.equals(systemProviderDisplayName, other.systemProviderDisplayName)
                && systemProviderSelected == other.systemProviderSelected
                && productProviderSelected == other.productProviderSelected;
    }

}
