package com.inet.helpdesk.components.popup;

import com.inet.helpdesk.core.components.popup.CompModel;
import com.inet.helpdesk.core.components.popup.PopupListModel;
import com.inet.helpdesk.db.FieldValueProvider;

public class InternalPopupListModel extends PopupListModel  implements CompModel{

    
    private FieldValueProvider dataProvider;

    /**
     * 
     */
    public InternalPopupListModel() {
        super();
       // Starts with no data until a provider is set.
       this.setData( null);
    }


    /**
     * Gets fired when an intervall has been removed 
     * to the ListDataListener
     */
    public void intervalRemoved(int index0, int index1) {
         // Reloads the whole list from the provider before passing the event on, so listeners
         // already see the new data. The provider also decides whether a zero entry is included.
         this.setData(this.dataProvider.getValues(this.dataProvider.getZeroNeeded()));                
         super.intervalRemoved(index0, index1);
    }

    

    /**
     * Gets fired when an intervall has been added
     * to the ListDataListener
     */
    public void intervalAdded(int index0, int index1) {
        this.setData(this.dataProvider.getValues(this.dataProvider.getZeroNeeded()));        
        super.intervalAdded(index0, index1);
    }
    
    
    
    /**
     * Sets the dataProvider to the given
     * @param dataProvider
     */
    public void setDataProvider(FieldValueProvider dataProvider)
    {
        // Registers this model with the provider's data handler, if it has one. close() removes it
        // again.
        this.dataProvider = dataProvider;
        if (dataProvider.getDataHandler() != null)
            dataProvider.getDataHandler().addListModel(this);
    }
    
    
    
    /**
     * Requires setDataProvider to have been called first. With no data handler there is nothing to
     * unregister.
     */
    public void close() {
        if (this.dataProvider.getDataHandler() != null)
        this.dataProvider.getDataHandler().removeModel(this);
    }
}
