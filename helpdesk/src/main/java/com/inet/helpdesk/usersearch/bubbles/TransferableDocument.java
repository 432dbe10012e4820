/*
 * Carries a list of bubbles and text runs through Swing data transfer, offering it in two flavors:
 * the selection-type flavor chosen at construction and plain text. The document flavor hands back
 * the list itself, while the string flavor builds one line of text from the users' display texts
 * and the text runs. The handler uses the selection-type flavor to decide which fields may accept
 * the data.
 */
package com.inet.helpdesk.usersearch.bubbles;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class TransferableDocument implements Transferable, Serializable
{

    private static final long serialVersionUID = 6423096338244731004L;

    private List<Object> data;

    private List<DataFlavor> dataFlavors;

    private DataFlavor transferableDocumentDataFlavor;

    public TransferableDocument(List<Object> data, boolean isSourceSingleSelectionField)
    {
        this.data = data;
        // The flavor records whether the data came from a single-selection or a multi-selection
        // field. Import code matches it against the target field's mode.
        transferableDocumentDataFlavor = isSourceSingleSelectionField
                                                                     ? SingleSelectionFieldTransferable.DATA_FLAVOR
                                                                     : MultiSelectionFieldTransferable.DATA_FLAVOR;
        // The two flavors are kept in this order, document flavor first, so getTransferDataFlavors
        // lists it before the string flavor.
        dataFlavors = new ArrayList<DataFlavor>()
        {
            {
                add(transferableDocumentDataFlavor);
                add(DataFlavor.stringFlavor);
            }
        };
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return dataFlavors.toArray(new DataFlavor[0]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return dataFlavors.contains(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        // The document flavor returns the very list given to the constructor. Any other flavor
        // except the string flavor throws UnsupportedFlavorException.
        if (flavor.equals(transferableDocumentDataFlavor))
            return data;
        else if (flavor.equals(DataFlavor.stringFlavor))
            return convertDataToString();
        else
            throw new UnsupportedFlavorException(flavor);
    }

    /**
     * Each part is trimmed and followed by one space, and the result is trimmed at the end. For
     * example, a text run "  to " followed by a leaf whose display text is "Ann" gives "to Ann ",
     * then "to Ann". Elements of any other type are skipped.
     */
    private Object convertDataToString()
    {
        String dataAsString = "";
        for (Object element : data)
            if (element instanceof BubbleLeaf)
            {
                BubbleLeaf bubble = (BubbleLeaf)element;
                UserIdent userIdent = bubble.getUser();
                dataAsString += trimAndAppendSingleSpace(userIdent.getDisplayText());
            }
            else if (element instanceof BubbleComposite)
            {
                BubbleComposite composite = (BubbleComposite)element;
                // A composite contributes one part per contained user, in iteration order.
                for (UserIdent userIdent : composite.getElements())
                    dataAsString += trimAndAppendSingleSpace(userIdent.getDisplayText());
            }
            else if (element instanceof String)
                dataAsString += trimAndAppendSingleSpace((String)element);

        return dataAsString.trim();
    }

    private String trimAndAppendSingleSpace(String text)
    {
        return text.trim() + " ";
    }
}
