/*
 * Swing transfer handler for UserSearchComponent that moves mixed content, meaning bubble objects
 * and plain text runs, through drag-and-drop and the clipboard. On export, the selection, or the
 * field's stored transferable range if it has one, is read character by character into a list and
 * wrapped in a single- or multi-selection transferable. exportDone then restores, clears or
 * deletes the source selection according to the action. On import, canImport checks editability,
 * flavors and matching selection modes. importData inserts either plain text or the list,
 * enforcing the field's user limit, grouping the changes into one undo step and notifying an
 * optional listener.
 */
package com.inet.helpdesk.usersearch.bubbles;

import com.inet.helpdesk.usersearch.i18n.LanguageResourceBundleProvider;
import com.inet.shared.search.PositiveIntRange;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.im.InputContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class UserSearchComponentTransferHandler extends TransferHandler
{

    /**
     * If constructing this flavor throws, the field stays null, and the equality checks against it
     * simply never match.
     */
    private static DataFlavor FLAVOR_TEXT_PLAIN_STRING;

    static
    {
        try
        {
            FLAVOR_TEXT_PLAIN_STRING = new DataFlavor("text/plain;class=java.lang.String");
        }
        catch (ClassNotFoundException e)
        {}
    }

    /**
     * This listener is optional: every notify method below does nothing while it is null.
     */
    private NumberOfInsertedUsersListener transferHandlerListener;

    private ResourceBundle bundle = LanguageResourceBundleProvider.getBundle();

    @Override
    public int getSourceActions(JComponent c)
    {
        // Both copy and move are offered. The chosen action decides the cleanup in exportDone.
        return TransferHandler.COPY_OR_MOVE;
    }

    @Override
    public Transferable createTransferable(JComponent c)
    {
        // Returning null for any other component means no transfer is started.
        if (!(c instanceof UserSearchComponent))
            return null;

        UserSearchComponent field = (UserSearchComponent)c;
        // This source flag is set before the selection is read and is reset at the end of
        // exportDone, whatever the action was.
        field.setDoesFieldParticipateInDragAndDropActionAsSource(true);
        int selectionStart = field.getSelectionStart();
        int selectionEnd = field.getSelectionEnd();

        // A stored transferable range takes precedence over the field's current caret selection.
        if (field.containsTransferableSelectionRange())
        {
            PositiveIntRange range = field.getTransferableSelectionRange();
            selectionStart = range.getLeft();
            selectionEnd = range.getRight();
        }

        List<Object> content = getDocumentContent(field.getStyledDocument(), selectionStart, selectionEnd);
        // The transferable's class follows the source field's mode. The import side reads that
        // mode back through its flavor.
        return (field.isSingleSelection()) ? new SingleSelectionFieldTransferable(content)
                                          : new MultiSelectionFieldTransferable(content);
    }

    /**
     * Builds a MOUSE_RELEASED event at (0,0), with no modifiers, click count 1 and no popup
     * trigger, and dispatches it to the field's own listeners. Converting from the field to itself
     * leaves the coordinates unchanged.
     */
    private void dispatchFakeMouseReleaseEventTo(UserSearchComponent field)
    {
        long when = System.currentTimeMillis();
        int modifiers = 0, clickCount = 1;

        Point loc = new Point(0, 0);

        MouseEvent event = new MouseEvent(field, MouseEvent.MOUSE_RELEASED, when, modifiers, loc.x, loc.y, clickCount,
                                          false);

        field.dispatchEvent(SwingUtilities.convertMouseEvent(field, event, field));
    }

    @Override
    public void exportDone(JComponent c, Transferable trans, int action)
    {
        if (!(c instanceof UserSearchComponent))
            return;

        UserSearchComponent field = (UserSearchComponent)c;
        // Clearing the drag flag first means canImport no longer rejects drops into this field as
        // drops within the dragging field.
        field.setDragActive(false);

        // Java matches case labels regardless of their position, so MOVE reaches its own branch
        // even though it is listed after default. COPY first sends the synthetic release and then
        // falls into default. Any other action value also takes default and only clears the range
        // and selection.
        switch (action)
            {
                case TransferHandler.NONE:
                    exportDoneWithNoneAction(field);
                    break;
                case TransferHandler.COPY:
                    dispatchFakeMouseReleaseEventTo(field);
                    // falls through to clear the selection as well
                default:
                    field.clearTransferableSelectionRange();
                    field.clearSelectionAndDeselectAllUsers();
                    break;
                case TransferHandler.MOVE:
                    exportDoneWithMoveAction(field);
                    break;
            }

        field.setDoesFieldParticipateInDragAndDropActionAsSource(false);
    }

    /**
     * Nothing was transferred. If a stored range exists, it is selected again and its bubbles are
     * repainted, so the user keeps the selection that was dragged. The stored range is dropped in
     * either case.
     */
    private void exportDoneWithNoneAction(UserSearchComponent field)
    {
        dispatchFakeMouseReleaseEventTo(field);

        if (field.containsTransferableSelectionRange())
        {
            PositiveIntRange range = field.getTransferableSelectionRange();
            field.setSelectionAndRepaintBubbles(range.getLeft(), range.getRight());
        }

        field.clearTransferableSelectionRange();
    }

    /**
     * Deletes the moved content from the source. The stored range is selected and replaced with an
     * empty string when it exists, otherwise the current selection is replaced with an empty
     * string.
     */
    private void exportDoneWithMoveAction(UserSearchComponent field)
    {
        if (field.containsTransferableSelectionRange())
        {
            PositiveIntRange range = field.getTransferableSelectionRange();

            field.setSelectionStart(range.getLeft());
            field.setSelectionEnd(range.getRight());
            field.replaceSelection("");
            field.clearTransferableSelectionRange();
        }
        else
            field.replaceSelection("");

        field.clearSelectionAndDeselectAllUsers();
    }

    @Override
    public boolean canImport(TransferSupport support)
    {
        Component component = support.getComponent();
        if (!(component instanceof UserSearchComponent))
            return false;

        UserSearchComponent field = (UserSearchComponent)component;

        // All five conditions must hold. Paste is only refused by the editability, flavor and
        // selection-mode checks. A drop is also refused when the target is a single-selection
        // field or is the field currently dragging.
        boolean isFieldEditable = field.isEditable() && field.isEnabled();
        boolean supportsAtLeastOneDataFlavor = getFlavor(support.getDataFlavors()) != null;
        boolean dragAndDropWithinOneField = support.isDrop() && field.isDragActive();
        boolean isDropActionAndFieldIsSingleSelection = support.isDrop() && field.isSingleSelection();
        boolean haveBothComponentsCompatibleTypeOfSelection = haveBothComponentsCompatibleTypeOfSelection(field,
                                                                                                          support.getTransferable());
        return haveBothComponentsCompatibleTypeOfSelection
               && !isDropActionAndFieldIsSingleSelection
               && isFieldEditable
               && supportsAtLeastOneDataFlavor
               && !dragAndDropWithinOneField;
    }

    /**
     * Data without either custom flavor, such as plain text from elsewhere, counts as compatible
     * with any field. Otherwise the flavor must match the target's mode. For example, a
     * multi-selection transferable offered to a single-selection field gives false.
     */
    private boolean haveBothComponentsCompatibleTypeOfSelection(UserSearchComponent targetComponent,
                                                                Transferable transferable)
    {
        boolean isSingleSelectionFieldDataFlavor = transferable.isDataFlavorSupported(SingleSelectionFieldTransferable.DATA_FLAVOR);
        boolean isMultiSelectionFieldDataFlavor = transferable.isDataFlavorSupported(MultiSelectionFieldTransferable.DATA_FLAVOR);

        if (!isSingleSelectionFieldDataFlavor && !isMultiSelectionFieldDataFlavor)
            return true;

        boolean singleSelectionType = isSingleSelectionFieldDataFlavor && targetComponent.isSingleSelection();
        boolean multiSelectionType = isMultiSelectionFieldDataFlavor && !targetComponent.isSingleSelection();

        return singleSelectionType || multiSelectionType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean importData(TransferSupport support)
    {
        // canImport is checked again here, so data that reaches this method without a prior
        // canImport call still meets the same rules.
        if (!canImport(support))
            return false;

        Component component = support.getComponent();
        if (!(component instanceof UserSearchComponent))
            return false;

        UserSearchComponent field = (UserSearchComponent)component;
        Transferable transferable = support.getTransferable();
        // getFlavor prefers a selection-type flavor over a string flavor, so transferred bubbles
        // are imported as objects rather than as their display text.
        DataFlavor flavor = getFlavor(transferable.getTransferDataFlavors());

        if (flavor != null)
        {
            // Any pending input-method composition is committed before the document changes.
            InputContext ic = field.getInputContext();
            if (ic != null)
                ic.endComposition();

            try
            {
                if (flavor.equals(SingleSelectionFieldTransferable.DATA_FLAVOR)
                    || flavor.equals(MultiSelectionFieldTransferable.DATA_FLAVOR))
                {
                    // The cast relies on the selection-type flavors returning the List that
                    // TransferableDocument.getTransferData hands out.
                    List<Object> data = (List<Object>)transferable.getTransferData(flavor);
                    return importDataOfTransferableDocumentFlavor(field, data);
                }
                else if (flavor.equals(DataFlavor.stringFlavor) || flavor.equals(FLAVOR_TEXT_PLAIN_STRING))
                {
                    // Text replaces the current selection, or is inserted at the caret when
                    // nothing is selected.
                    field.replaceSelection(transferable.getTransferData(flavor).toString());
                    return true;
                }
                else
                    return false;
            }
            catch (UnsupportedFlavorException e)
            {
                // Each of these failures is printed, and the method then falls through to return
                // false.
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns false without touching the field for null or empty data and when there are too many
     * users. Otherwise it replaces the selection with the data inside one compound undo edit.
     */
    private boolean importDataOfTransferableDocumentFlavor(UserSearchComponent field, List<Object> data)
    {
        if (field == null || data == null || data.isEmpty())
            return false;

        boolean startedGatheringEditEvents = false;
        Document doc = field.getDocument();

        try
        {
            // Users in the current selection count as free capacity because replaceSelection
            // removes them before insertion. For example, with 1 free slot and 1 selected user,
            // the capacity is 2.
            int numberOfUsersWhichCanBeInserted = field.getNumberOfUsersWhichCanBeInserted()
                                                  + field.getNumberOfInsertedUsersInSelection();

            // Filtering happens before the limit check, so dropped negative-id entries never count
            // against the capacity.
            if (getNumberOfCustomEntriesInTheList(data) > 0 && !field.allowsCustomEntries())
                data = filterOutCustomEntries(data);

            // With a capacity of 2, data holding 3 users is rejected as a whole with an error
            // message, and nothing is inserted.
            if (getNumberOfUsersInTheList(data) > numberOfUsersWhichCanBeInserted)
            {
                sendErrorMessageToListener(bundle.getString("TooManyUserEntriesInClipboardToBeInserted"));
                return false;
            }

            // Text runs are inserted only when the users leave room below the capacity. With a
            // capacity of 2 and data [leaf, " and ", leaf], the users exactly fill it, so " and "
            // is skipped.
            boolean shouldInsertStrings = getNumberOfUsersInTheList(data) < numberOfUsersWhichCanBeInserted;

            // From here on, the selection removal and every insertion are gathered into one
            // compound edit, so a single undo reverts the whole paste. The flag tells the finally
            // block that gathering was started.
            field.getUndoableListener().startGatheringEventsIntoCompoundEdit();
            startedGatheringEditEvents = true;
            // The start offset is captured before the selection is removed. Both the following
            // insertions and the caret position use it.
            int position = field.getSelectionStart();
            field.replaceSelection("");
            boolean hasInsertedUser = false;
            String textToBeInserted = "";
            field.setCaretPosition(position);

            for (Object element : data)
            {
                // Buffered text is flushed before each bubble so text and bubbles keep their
                // original order. The buffer only grows when shouldInsertStrings is true.
                if (element instanceof Bubble)
                {
                    if (!textToBeInserted.isEmpty())
                    {
                        doc.insertString(position, textToBeInserted, new SimpleAttributeSet());
                        position += textToBeInserted.length();
                        textToBeInserted = "";
                    }

                    Bubble bubble = (Bubble)element;
                    // The bubble's state is reset to its default before it is inserted.
                    bubble.resetToDefaultState();
                    field.insertSingleUserOrComposite(bubble);
                    // Each bubble advances the tracked position by one, matching one document
                    // character per bubble, the same unit getDocumentContent reads.
                    position++;
                    hasInsertedUser = true;
                }
                else if (shouldInsertStrings)
                    textToBeInserted += element.toString();
            }

            if (shouldInsertStrings && !textToBeInserted.isEmpty())
            {
                // Trailing text is inserted at the caret position as it is after the bubble
                // insertions, not at the tracked position.
                position = field.getCaretPosition();
                doc.insertString(position, textToBeInserted, new SimpleAttributeSet());
            }

            notifyListenerIfNeeded(field, hasInsertedUser);
            field.getUndoableListener().stopGatheringEventsIntoCompoundEdit();
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Stopping here also covers the early return after the limit error and the
            // BadLocationException path, so gathering never stays open after this method.
            if (startedGatheringEditEvents)
                field.getUndoableListener().stopGatheringEventsIntoCompoundEdit();
        }
        return true;
    }

    /**
     * Two independent notifications. The limit notice is sent whenever no free slots remain. The
     * single-user notice is sent when this import put a user into a single-selection field that
     * now holds exactly one, and it passes that field's first UserIdent.
     */
    private void notifyListenerIfNeeded(UserSearchComponent field, boolean hasInsertedUser)
    {
        if (field.getNumberOfUsersWhichCanBeInserted() == 0)
            notifyListenerLimitOfInsertedUsersIsReached();

        if (hasInsertedUser && field.isSingleSelection() && field.getNumberOfInsertedUsers() == 1)
        {
            UserIdent userIdent = field.getUserIdents().get(0);
            notifyListenerSingleUserIsInserted(userIdent);
        }
    }

    /**
     * Handles clipboard copy and cut. An empty selection leaves the clipboard untouched.
     */
    @Override
    public void exportToClipboard(JComponent comp, Clipboard clipboard, int action) throws IllegalStateException
    {
        if (!(comp instanceof UserSearchComponent))
            return;

        UserSearchComponent userSearchComponent = (UserSearchComponent)comp;
        int selectionStart = userSearchComponent.getSelectionStart();
        int selectionEnd = userSearchComponent.getSelectionEnd();

        if (selectionStart == selectionEnd)
            return;

        try
        {
            StyledDocument doc = userSearchComponent.getStyledDocument();

            // Selection-type data is only used when the selection holds at least one bubble. Pure
            // text goes to the clipboard as a plain StringSelection.
            if (containsUsers(doc, selectionStart, selectionEnd))
            {
                List<Object> list = getDocumentContent(doc, selectionStart, selectionEnd);
                TransferableDocument transferableDocument = userSearchComponent.isSingleSelection()
                                                                                                   ? new SingleSelectionFieldTransferable(list)
                                                                                                   : new MultiSelectionFieldTransferable(list);

                clipboard.setContents(transferableDocument, null);
            }
            else
            {
                String srcData = doc.getText(selectionStart, selectionEnd - selectionStart);
                StringSelection contents = new StringSelection(srcData);

                clipboard.setContents(contents, null);
            }

            // For MOVE, the range is deleted only after the clipboard content has been set. A
            // BadLocationException anywhere in this block is ignored.
            if (action == TransferHandler.MOVE)
                doc.remove(selectionStart, selectionEnd - selectionStart);
        }
        catch (BadLocationException e)
        {}
    }

    /**
     * A selection-type flavor wins over a string flavor regardless of array order. If both custom
     * flavors are offered, the one later in the array wins. Either string flavor maps to
     * DataFlavor.stringFlavor. A null array, or one with no known flavor, gives null.
     */
    private DataFlavor getFlavor(DataFlavor[] flavors)
    {
        boolean hasStringFlavor = false;
        DataFlavor transferableDocumentDataFlavor = null;

        if (flavors != null)
            for (DataFlavor flavor : flavors)
            {
                if (flavor.equals(DataFlavor.stringFlavor) || flavor.equals(FLAVOR_TEXT_PLAIN_STRING))
                    hasStringFlavor = true;
                else if (flavor.equals(SingleSelectionFieldTransferable.DATA_FLAVOR))
                    transferableDocumentDataFlavor = SingleSelectionFieldTransferable.DATA_FLAVOR;
                else if (flavor.equals(MultiSelectionFieldTransferable.DATA_FLAVOR))
                    transferableDocumentDataFlavor = MultiSelectionFieldTransferable.DATA_FLAVOR;
            }

        if (transferableDocumentDataFlavor != null)
            return transferableDocumentDataFlavor;
        else if (hasStringFlavor)
            return DataFlavor.stringFlavor;

        return null;
    }

    public void setTransferHandlerListener(NumberOfInsertedUsersListener listener)
    {
        this.transferHandlerListener = listener;
    }

    private void sendErrorMessageToListener(String message)
    {
        if (transferHandlerListener != null)
            transferHandlerListener.handleErrorMessage(message);
    }

    private void notifyListenerLimitOfInsertedUsersIsReached()
    {
        if (transferHandlerListener != null)
            transferHandlerListener.notifyWhetherLimitOfInsertedUsersIsReachedOrNot(true);
    }

    private void notifyListenerSingleUserIsInserted(UserIdent userIdent)
    {
        if (transferHandlerListener != null)
            transferHandlerListener.notifySingleUserIsInserted(userIdent);
    }

    /**
     * Scans the range one character at a time and stops at the first position whose component
     * attribute is a Bubble.
     */
    private boolean containsUsers(StyledDocument doc, int selectionStart, int selectionEnd)
    {
        for (int index = selectionStart; index < selectionEnd; index++)
        {
            Element element = doc.getCharacterElement(index);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);

            if (att instanceof Bubble)
                return true;
        }
        return false;
    }

    /**
     * Reads the range one character at a time. Consecutive plain characters are joined into one
     * String, and each bubble position adds its Bubble object itself. For example, "ab", a bubble
     * X, then "c" gives ["ab", X, "c"].
     */
    private List<Object> getDocumentContent(StyledDocument doc, int selectionStart, int selectionEnd)
    {

        List<Object> list = new ArrayList<>();
        String text = "";

        for (int index = selectionStart; index < selectionEnd; index++)
        {
            Element element = doc.getCharacterElement(index);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);

            if (att instanceof Bubble)
            {
                if (!text.isEmpty())
                {
                    list.add(text);
                    text = "";
                }

                list.add(att);
            }
            else
                try
                {
                    text += doc.getText(index, 1);
                }
                catch (BadLocationException e)
                {
                    e.printStackTrace();
                }
        }

        if (!text.isEmpty())
            list.add(text);

        return list;
    }


    /**
     * Returns a new list. Leaves with a negative user id are dropped. Composites are rebuilt with
     * only their non-negative users and dropped if none remain. Strings and other objects are kept
     * unchanged, and the original composites are not modified.
     */
    private List<Object> filterOutCustomEntries(List<Object> list)
    {
        List<Object> filteredList = new ArrayList<>();

        for (Object element : list)
            if (element instanceof BubbleLeaf)
            {
                BubbleLeaf bubble = (BubbleLeaf)element;
                if (bubble.getUser().getId() >= 0)
                    filteredList.add(element);
            }
            else if (element instanceof BubbleComposite)
            {
                BubbleComposite filteredComposite = new BubbleComposite();
                BubbleComposite composite = (BubbleComposite)element;
                for (UserIdent user : composite.getElements())
                    if (user.getId() >= 0)
                        filteredComposite.addElement(user);

                if (filteredComposite.getElements().size() > 0)
                    filteredList.add(filteredComposite);
            }
            else
                filteredList.add(element);

        return filteredList;
    }

    /**
     * A leaf counts as 1 user and a composite as its element count. Strings and other objects
     * count as 0.
     */
    private int getNumberOfUsersInTheList(List<Object> list)
    {
        int numberOfUsers = 0;
        for (Object element : list)
            if (element instanceof BubbleLeaf)
                numberOfUsers++;
            else if (element instanceof BubbleComposite)
            {
                BubbleComposite bubble = (BubbleComposite)element;
                int numberOfElements = bubble.getElements().size();
                numberOfUsers += numberOfElements;
            }
        return numberOfUsers;
    }

    /**
     * Counts users with a negative id, both in leaves and inside composites. Strings count as 0.
     */
    private int getNumberOfCustomEntriesInTheList(List<Object> list)
    {
        int numberOfCustomEntries = 0;
        for (Object element : list)
            if (element instanceof BubbleLeaf)
            {
                BubbleLeaf bubble = (BubbleLeaf)element;
                if (bubble.getUser().getId() < 0)
                    numberOfCustomEntries++;
            }
            else if (element instanceof BubbleComposite)
            {
                BubbleComposite bubble = (BubbleComposite)element;
                for (UserIdent user : bubble.getElements())
                    if (user.getId() < 0)
                        numberOfCustomEntries++;
            }
        return numberOfCustomEntries;
    }
}
