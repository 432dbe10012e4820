package com.inet.helpdesk.core.model;

import javax.swing.table.DefaultTableModel;

/**
 * The customizer modify the workflow table model of the helpdesk.
 * 
 *  
 */
public interface WorkflowTableModelCustomizer {

    /**
     * the customize method
     * @param table the workflow table model
     */
    public void customize( DefaultTableModel table );

}
