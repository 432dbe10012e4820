/*
 * Rewrites a workflow table model in place, replacing the JSON recipient value in column 15 of
 * each row with the joined user names that ModelDisplayer builds. Cells that are not Strings or
 * fail to parse keep their original value.
 */
package com.inet.helpdesk.plugins.addtocc.client;

import com.inet.helpdesk.core.model.WorkflowTableModelCustomizer;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.addtocc.shared.AddRecipientFieldValueModel;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.lib.json.JsonException;

import javax.swing.table.DefaultTableModel;

/**
 * Adapt BunFeld4 - if column is visible, rebuild list of "username;username..."
 */
public class AddToCCWorkflowTableModelCustomizer implements WorkflowTableModelCustomizer
{
    private static final int BUNFELD4_COLUMN = 15;

    private HelpdeskDataProvider provider;

    /**
     * Constructor
     *
     * @param provider
     */
    @Inject
    public AddToCCWorkflowTableModelCustomizer( HelpdeskDataProvider provider )
    {
        this.provider = provider;
    }

    public void customize( DefaultTableModel mod )
    {
        // Column index 15 needs at least 16 columns; a null model or a narrower table is left
        // untouched.
        if( mod == null || mod.getColumnCount() <= BUNFELD4_COLUMN )
            return;

        for( int row = 0; row < mod.getRowCount(); row++ )
        {
            Object val = mod.getValueAt( row, BUNFELD4_COLUMN );
            // Non-String cells, such as null, are skipped.
            if( val instanceof String )
            {
                try
                {
                    final AddRecipientFieldValueModel model;
                    model = RPCUtils.fromJson( (String)val,
                                                                            AddRecipientFieldValueModel.class );
                    if( model != null )
                        mod.setValueAt( ModelDisplayer.getDisplayStringWith( model, provider ), row, BUNFELD4_COLUMN );
                }
                catch( JsonException exc )
                {
                    // ignore it
                }
            }
        }
    }
}
