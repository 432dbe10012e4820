package com.inet.helpdesk.usersearch.bubbles;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

/**
 * The class is responsible for User data copy/paste and drag and drop support when the {@link UserSearchComponent} is
 * in single-selection mode. In a transferable user data (e.g. image, text, etc) from the {@link UserSearchComponent}
 * objects (on the label, dragged, etc.) are cloned, so that later on can be transferred to a new User Search field.
 *
 */
@SuppressWarnings("serial")
class SingleSelectionFieldTransferable extends TransferableDocument {

    private static final long serialVersionUID = -4001298706979035429L;

    /**
     * The flavor is tied to this class, so it never matches the multi-selection flavor.
     */
    static final DataFlavor DATA_FLAVOR = new DataFlavor(SingleSelectionFieldTransferable.class, null);

    /**
     * Initiates a {@code SingleSelectionFieldTransferable}
     *
     * @param data a list of objects (bubbles) from the drag source that will be transferred
     */
    public SingleSelectionFieldTransferable(List<Object> data) {
        // Passes true where the multi-selection variant passes false; apart from the flavor, that
        // is the only difference between the two.
        super(data, true);
    }
}
