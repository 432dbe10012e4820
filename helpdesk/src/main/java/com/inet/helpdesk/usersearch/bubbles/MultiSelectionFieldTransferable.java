package com.inet.helpdesk.usersearch.bubbles;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

/**
 * The class is responsible for User data copy/paste and drag and drop support when the {@link UserSearchComponent} is
 * in multi-selection mode. In a transferable user data (e.g. image, text, etc) from the {@link UserSearchComponent}
 * objects (on the label, dragged, etc.) are cloned, so that later on can be transferred to a new User Search field.
 *
 */
@SuppressWarnings("serial")
class MultiSelectionFieldTransferable extends TransferableDocument {

    private static final long serialVersionUID = -6039148457826100139L;

    /**
     * The flavor is tied to this class, so multi-selection and single-selection data carry
     * distinct flavors.
     */
    static final DataFlavor DATA_FLAVOR = new DataFlavor(MultiSelectionFieldTransferable.class, null);

    /**
     * Initiates a {@code MultiSelectionFieldTransferable}
     *
     * @param data a list of objects (bubbles) from the drag source that will be transferred
     */
    public MultiSelectionFieldTransferable(List<Object> data) {
        // Passes false where the single-selection variant passes true; apart from the flavor, that
        // is the only difference between the two.
        super(data, false);
    }
}
