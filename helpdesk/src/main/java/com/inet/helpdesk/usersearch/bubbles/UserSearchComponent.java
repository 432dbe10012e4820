/*
 * Runs a text pane as a field that mixes typed query text with embedded bubble components, each
 * bubble standing for one user or a composite group of users and taking exactly one character
 * position in the styled document. Query text is the run of plain characters between bubbles
 * around a given position; it is turned into bubbles by replaceWithUser, by insertUser, or by the
 * email detection methods. Every edit passes the inner document filter, which enforces the
 * character and user limits and makes deletion two-step: an unselected bubble is first selected,
 * then removed. The inner SelectionListener keeps each bubble's highlighted and selected flags in
 * step with mouse hover and the caret range. Multi-step edits are wrapped in start/stop
 * compound-edit pairs on the undoable listener so they undo as one step.
 */
package com.inet.helpdesk.usersearch.bubbles;

import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.EmailAddressSyntaxValidator;
import com.inet.helpdesk.core.components.TextComponentPromptUtils;
import com.inet.helpdesk.usersearch.SearchFieldController;
import com.inet.helpdesk.usersearch.SearchTagApplicator;
import com.inet.helpdesk.usersearch.i18n.LanguageResourceBundleProvider;
import com.inet.shared.search.PositiveIntRange;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Bubble-Component for use in various user selection fields
 */
@SuppressWarnings("serial")
public class UserSearchComponent extends JTextPane {
    
    /**
     * Message of the IllegalArgumentException the constructor throws when either limit is zero or
     * negative.
     */
    private static final String ILLEGAL_CONSTRUCTOR_ARGS_MSG = "Max number of users and min number of users in composite values should be greater than zero.";
    /**
     * Right inset in pixels that the constructor passes to setMargin, keeping that strip of the
     * field free of text and bubbles.
     */
    private static final int RIGHT_MARGIN = 30;
    /**
     * Maximum document length enforced by the filter; each bubble counts as one character because
     * it occupies one position in the document.
     */
    private static final int CHARACTER_LIMIT = 1000;
    /*
     * Both values are positive. A maximum of 1 user makes this component a single selection.
     * @see UserSearchComponent.isSingleSelection()
     */
    private int minNumberOfUsersInComposite;
    /**
     * Upper bound on users, where a composite counts as its number of elements; only the
     * constructor assigns it.
     */
    private int maxNumberOfUsers;
    
    /**
     * Id given to bubbles created from typed email addresses in detectCustomEntriesInCurrentQuery,
     * so they show up in getUserIdents with this id.
     */
    public static final int CUSTOM_EMAIL_USER_ID = -2;
    
    /**
     * Registered by the constructor as caret, mouse and mouse-motion listener; the package methods
     * also use it to map mouse points to document indexes.
     */
    private SelectionListener selectionListener = new SelectionListener();
    private SearchFieldController searchFieldController;
    /**
     * Undo manager and listener are created together in the constructor; the listener is attached
     * to the document, and every startGathering call in this class is paired with a stopGathering
     * call so the edits in between undo as one step.
     */
    private UserSearchComponentUndoManager undo;
	private UserSearchComponentUndoableEditListener undoableListener;
	private boolean allowsCustomEntries;
	private boolean allowsNewEntries;
	private BubbleColorSet bubbleColorSet;
	private String promptText = "";
	/**
	 * Supplies the split regex and the list of splitter characters used when breaking query text
	 * into candidate email addresses.
	 */
	private CustomEntryDetector customEntryDetector = new CustomEntryDetector();
	private boolean cannotContainUsers;
	/**
	 * Created lazily by initMatchCounter on the first call to setMatchCounterValue or
	 * setMatchCounterVisible in a multi-selection field; caretUpdate relocates it only once it is
	 * non-null.
	 */
	private MatchDisplayCountLayerPanel mcd;
    private ResourceBundle bundle;
	/**
	 * Selection range captured at a mouse event that fell inside the current selection; null when
	 * there is none.
	 */
	private PositiveIntRange transferableSelectionRange;
    /**
     * Set to true by mouseDragged and back to false by mouseReleased.
     */
    private boolean isDragActive;

    boolean isDragActive() {
        return isDragActive;
    }
    
    void setDragActive(boolean aFlag) {
        isDragActive = aFlag;
    }
    
    boolean containsTransferableSelectionRange() {
        return transferableSelectionRange != null;
    }
    
    void clearTransferableSelectionRange() {
        transferableSelectionRange = null;
    }
    
    PositiveIntRange getTransferableSelectionRange() {
        return transferableSelectionRange;
    }

    /**
     * Keeps the current selection as the transferable range only when the event's document index
     * lies inside it. Example: selection from 5 back to 2 normalizes to 2..5; index 4 stores the
     * range 2..5, while index 5 clears it because the end is exclusive. An empty selection or a
     * negative index also clears it.
     */
    void setTransferableSelectionRange(MouseEvent event) {
        int index = selectionListener.getDocumentIndexForEvent(event);
        int selectionStart = Math.min(getSelectionStart(), getSelectionEnd());
        int selectionEnd = Math.max(getSelectionStart(), getSelectionEnd());
        boolean areIndexesValid = selectionStart != selectionEnd && selectionStart >= 0 && selectionEnd >= 0 && index >= 0;
        boolean doesSelectionRangeIncludeGivenIndex = index >= selectionStart && index < selectionEnd;
        if (areIndexesValid && doesSelectionRangeIncludeGivenIndex) {
            transferableSelectionRange = new PositiveIntRange(selectionStart, selectionEnd);
        } else {
            clearTransferableSelectionRange();
        }
    }
    
    void setDoesFieldParticipateInDragAndDropActionAsSource(boolean aFlag) {
        // Forwards the flag to the controller only when it differs from the controller's current
        // value.
        if (searchFieldController.doesFieldParticipateInDragAndDropActionAsSource() != aFlag) {
            searchFieldController.setDoesFieldParticipateInDragAndDropActionAsSource(aFlag);
        }
    }
    
    /**
     * Sets the caret selection and then marks every bubble character in the half-open range
     * start..end as selected.
     */
    void setSelectionAndRepaintBubbles(int selectionStart, int selectionEnd) {
        setSelectionStart(selectionStart);
        setSelectionEnd(selectionEnd);
        selectionListener.setSelectedForBubbleElementsInDocument(selectionStart, selectionEnd, true);
    }
    
    void deselectAllBubbles() {
        selectionListener.deselectAllBubbles();
    }

	/**
	 * Sets the ability of this search field to receive user entries.
	 * 
	 * If set to true, every new user entry will be rejected.
	 * If set to false, new user entries will be permitted (other conditions may block the possibility of new entries).
	 * 
	 * @param cannotContainUsers - if true, new user entries should be blocked
	 * @see UserSearchComponent.allowsNewEntries()
	 */
	public void setCannotContainUsers(boolean cannotContainUsers) {
		// When true, setText and insertSingleUserOrComposite return without changing the document.
		this.cannotContainUsers = cannotContainUsers;
	}
	/**
	 * Shows if new users can be inserted into this component or not;
	 * @return - true if new user could NOT be inserted
	 * @see UserSearchComponent.allowsNewEntries()
	 */
	public boolean cannotContainUsers() {
		return cannotContainUsers;
	}

    /**
     * Creates UserSearchComponent object. It is bubble component for use in various user selection fields.
     * 
     * @param searchFieldController - is 'logical' part of bubble component
     * @param maxNumberOfUsers - max number of users allowed for insert into single component. Must be greater than zero.
     * @param minNumberOfUsersInComposite - min number of inserted users for grouping them into one composite bubble. Must be greater than zero.
     * @param allowsCustomEntries - if false - elements in bubble component correspond exactly user list (filtered in accordance with searchText) 
     * @throws IllegalArgumentException if maxNumberOfUsers or minNumberOfUsersInComposite is not greater than zero
     */
    public UserSearchComponent(SearchFieldController searchFieldController, int maxNumberOfUsers, int minNumberOfUsersInComposite, boolean allowsCustomEntries, boolean allowsNewEntries) 
    		throws IllegalArgumentException {
        
        // Zero or negative limits are rejected before any field is set.
        if (maxNumberOfUsers <= 0 || minNumberOfUsersInComposite <= 0) {
            throw new IllegalArgumentException(ILLEGAL_CONSTRUCTOR_ARGS_MSG);
        }
        // A limit of one makes this a single-selection field. The composite threshold is forced to
        // 2, above the single allowed user, and custom email entries are disabled whatever the
        // arguments say.
        if (maxNumberOfUsers == 1) {
            this.maxNumberOfUsers = 1;
            this.minNumberOfUsersInComposite = 2;
            this.allowsCustomEntries = false;
        }
        else if (maxNumberOfUsers > 1) {
	        this.maxNumberOfUsers = maxNumberOfUsers;
	        this.minNumberOfUsersInComposite = minNumberOfUsersInComposite;
	        this.allowsCustomEntries = allowsCustomEntries;
        }
        this.allowsNewEntries = allowsNewEntries;
        
        // The color set is chosen once here; isSingleSelection depends only on maxNumberOfUsers,
        // which nothing after construction changes.
        bubbleColorSet = isSingleSelection() ? new SingleSelectionBubbleColorSet() : new BubbleColorSet(); 
        
        undo = new UserSearchComponentUndoManager(this);
        undoableListener = new UserSearchComponentUndoableEditListener(undo);
        
        setTransferHandler(new UserSearchComponentTransferHandler());
        // Dragging selected content out is enabled only for multi-selection fields.
        setDragEnabled(!isSingleSelection());
        getCaret().setBlinkRate(500);
        this.searchFieldController = searchFieldController;
        addCaretListener(selectionListener);
		addMouseMotionListener(selectionListener);
        addMouseListener(selectionListener);

		// Installing the filter routes every insert, replace and remove through
		// UserSearchComponentDocumentFilter. The undoable listener then feeds each resulting edit
		// to the undo manager.
		AbstractDocument document = (AbstractDocument) getStyledDocument();
        document.setDocumentFilter(new UserSearchComponentDocumentFilter());
        document.addUndoableEditListener(undoableListener);
        
        // Binds Ctrl+Z and Ctrl+Y to the undo manager's actions; on macOS, Cmd+Z and Cmd+Shift+Z
        // are added to the same action names below.
        getActionMap().put("Undo", undo.getUndoAction());
        getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
        getActionMap().put("Redo", undo.getRedoAction());
        getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
        
        // Mac uses different modifiers for Undo/Redo
        if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
	        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK), "Undo");
	        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK|InputEvent.SHIFT_DOWN_MASK), "Redo");
        }
        
        // Only Tab and Shift+Tab move focus, so a Tab keystroke never reaches the document; the
        // filter also turns any tab characters into spaces.
        Set<KeyStroke> strokes = new HashSet<KeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("pressed TAB")));
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, strokes);
        
        strokes = new HashSet<KeyStroke>(Arrays.asList(KeyStroke.getKeyStroke("shift pressed TAB")));
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, strokes);
        
        // A top inset of 2 pixels is also the threshold below which isMousePositionTooHigh ignores
        // mouse events.
        setMargin(new Insets(2, 2, 0, RIGHT_MARGIN));
		
		// Bundle for the error messages and tooltips looked up by key in this class.
		bundle = LanguageResourceBundleProvider.getBundle();
    }
    
    /**
     * Sets text which will be shown while the component is empty, enabled and editable.
     * If null is passed in parameter, empty string will be set (hint will be removed).
     * 
     * @param promptText - text to show, null or empty string means nothing to show
     */
    public void setPromptText(String promptText) {
		// A null value is stored as an empty string, so paintComponent never receives null.
		this.promptText = promptText == null ? "" : promptText;
	}
    
    /**
     * Returns min number of user bubbles needed to be located in this component for grouping them into composite.
     * @return - min number of users
     */
    public int getMinNumberOfUsersInComposite() {
        return minNumberOfUsersInComposite;
    }
    
    /**
     * Returns max number of user bubbles which can be inserted into this component.
     * @return - max number of users
     */
    public int getMaxNumberOfUsers() {
        return maxNumberOfUsers;
    }
    
    /**
     * Whether or not this component represents a 'single' selection, meaning a selection which can contain
     * only one user. In this case, query text is replaced by inserted user automatically.
     * @return - true if this component act as a 'single selection', false otherwise
     */
    public boolean isSingleSelection() {
        // True exactly when the constructor received a maximum of 1.
        return maxNumberOfUsers == 1;
    }
    
    public UserSearchComponentUndoableEditListener getUndoableListener() {
		return undoableListener;
	}

    /**
     * Sets NumberOfInsertedUsersListener to UserSearchComponentTransferHandler attached to this component.
     * 
     * @param listener NumberOfInsertedUsersListener object to set
     */
    public void setTransferHandlerListener(NumberOfInsertedUsersListener listener) {
    	// Does nothing when the installed transfer handler is not a
    	// UserSearchComponentTransferHandler.
    	if (this.getTransferHandler() instanceof UserSearchComponentTransferHandler) {
    		UserSearchComponentTransferHandler transferHandler = (UserSearchComponentTransferHandler) this.getTransferHandler();
    		transferHandler.setTransferHandlerListener(listener);
    	}
    }

    /**
     * Sets the NumberOfInsertedUsersListener of the undo manager.
     * 
     * @param listener NumberOfInsertedUsersListener object to set.
     */
    public void setUndoManagerListener(NumberOfInsertedUsersListener listener) {
    	undo.setUndoManagerListener(listener);
    }

	/**
	 * Replaces the whole document with the given text as one undoable step. It returns without
	 * change when cannotContainUsers is set.
	 */
	@SuppressWarnings("deprecation")
    @Override
    public void setText(String text) {
        if (cannotContainUsers) {
            return;
        }
        undoableListener.startGatheringEventsIntoCompoundEdit();
        // The enabled and editable states are forced on so replaceSelection can modify a disabled
        // or read-only field, and are restored afterwards.
        boolean wasEnabled = isEnabled();
        boolean wasEditable = isEditable();
        setEnabled(true);
        setEditable(true);
        // Selecting 0..length lets replaceSelection replace everything. The filter sees offset 0
        // with full length as a whole-content replace and skips its user-limit check.
        getCaret().setDot(0);
        setSelectionStart(0);
        setSelectionEnd(getStyledDocument().getLength());
        replaceSelection(text);
        // With custom entries allowed, email addresses in the new text become bubbles. The tooltip
        // is the "UserInvolvedInTicket" text when a controller is present and the default
        // custom-email tooltip otherwise.
        if (allowsCustomEntries()) {
	        if (searchFieldController != null) {
				detectCustomEntriesInCurrentQuery(bundle.getString("UserInvolvedInTicket"));
	        } else {
	        	detectCustomEntriesInCurrentQuery();
	        }
        }
        setEditable(wasEditable);
        setEnabled(wasEnabled);
        undoableListener.stopGatheringEventsIntoCompoundEdit();
    }

    /**
     * Inserts a search tag name into the document as one undoable step.
     */
    public void joinTag(String tagName) {
    	undoableListener.startGatheringEventsIntoCompoundEdit();
        try {
            SearchQuery query = getQuery();
            int beginIndexOfQuery = query.getBeginIndexInDocument();
            int endIndexOfQuery = beginIndexOfQuery + query.getQueryValue().length();
            int selectionLength = getSelectionEnd() - getSelectionStart();
            // When a selection overlaps the query at the caret (touching counts: query 3..8 and
            // selection 8..10 qualify because 8 >= 8), the selected text is replaced by the tag
            // name verbatim.
            if (selectionLength > 0 && endIndexOfQuery >= getSelectionStart() && beginIndexOfQuery < getSelectionEnd()) {
                getStyledDocument().remove(getSelectionStart(), selectionLength);
                getStyledDocument().insertString(getSelectionStart(), tagName, new SimpleAttributeSet());
    		} else {
                // Otherwise the selection (possibly empty) and the whole query are removed, and
                // SearchTagApplicator combines the old query with the tag; the trimmed result is
                // inserted at the selection start.
                getStyledDocument().remove(getSelectionStart(), selectionLength);
                removeQuery();
                // A trailing colon is stripped before applying, so "name:" is passed as "name".
                if (tagName.endsWith(":")) {
                	tagName = tagName.substring(0, tagName.length() - 1);
                }
                String newQuery = SearchTagApplicator.applySearchTag(query.getQueryValue(), tagName);
                getStyledDocument().insertString(getSelectionStart(), newQuery.trim(), new SimpleAttributeSet());
    		}
        } catch (BadLocationException e) {
            e.printStackTrace();
        } finally {
        	undoableListener.stopGatheringEventsIntoCompoundEdit();
        }
    }
    
    @Override
    public void removeNotify() {
        super.removeNotify();
        // The controller is added as key and focus listener in addNotify and removed here, so the
        // pairs balance across repeated add/remove cycles and it only receives events while the
        // component is displayable.
        removeKeyListener(searchFieldController);
        removeFocusListener(searchFieldController);
    }
    
    @Override
    public void addNotify() {
        super.addNotify();
        addKeyListener(searchFieldController);
        addFocusListener(searchFieldController);
    }
    
    /**
     * Replaces the query at the caret, together with any selection, by a new user bubble, as one
     * undoable step.
     */
    public void replaceWithUser(int userID, String userDisplayText, String toolTipText) {
        undoableListener.startGatheringEventsIntoCompoundEdit();
        int selectionLength = getSelectionEnd() - getSelectionStart();
        try {
        	SearchQuery searchQuery = getQuery();
        	String query = searchQuery.getQueryValue();
        	int indexOfQuery = searchQuery.getBeginIndexInDocument();
        	// With a selection, the removed span runs from the smaller of selection start and
        	// query start to the larger of selection end and query end. Example: query at 4 with
        	// length 5 (4..9) and selection 6..12 remove 4..12, eight characters. An empty query
        	// starts the span at the selection start.
        	if (selectionLength > 0) {
        		int beginIndex;
        		if (query.isEmpty()) {
        			beginIndex = getSelectionStart();
        		}
        		else {
        			if (getSelectionStart() > indexOfQuery) {
        				beginIndex = indexOfQuery;
        			}
        			else {
        				beginIndex = getSelectionStart();
        			}
        		}
        		int endIndex;
        		if (getSelectionEnd() > indexOfQuery + query.length()) {
        			endIndex = getSelectionEnd();
        		}
        		else {
        			endIndex = indexOfQuery + query.length(); 
        		}
				getStyledDocument().remove(beginIndex, endIndex - beginIndex);
        	}
        	else {
                // Without a selection, only the query text is removed.
                getStyledDocument().remove(indexOfQuery, query.length());
        	}
            insertUser(userID, userDisplayText, toolTipText);
        } catch (BadLocationException e) {
            e.printStackTrace();
        } finally {
        	undoableListener.stopGatheringEventsIntoCompoundEdit();
        }
    }
    
    /**
     * Wraps the id and texts in a UserIdent and a single leaf bubble; placement and limits are
     * handled by insertSingleUserOrComposite.
     */
    public void insertUser(int userID, String userDisplayText, String toolTipText) {
        UserIdent user = new UserIdent(userID, userDisplayText, toolTipText);
        insertSingleUserOrComposite(new BubbleLeaf(user));
    }
    
    /**
     * Returns number of remaining user entries till reaching the maximum allowed.
     * 
     * @return number of user entries which can be inserted
     */
    public int getNumberOfUsersWhichCanBeInserted() {
    	// Clamped at zero, so a field holding more users than its maximum reports 0 rather than a
    	// negative count.
    	int numberOfUsersWhichCanBeInserted = maxNumberOfUsers - getNumberOfInsertedUsers();
    	return numberOfUsersWhichCanBeInserted > 0 ? numberOfUsersWhichCanBeInserted : 0;
    }
    
    /**
     * Returns number of inserted user entries.
     * 
     * @return number of inserted user entries
     */
    public int getNumberOfInsertedUsers() {
    	return getNumberOfInsertedUsers(0, getStyledDocument().getLength());
    }
    
    /**
     * Returns number of inserted user entries within selection.
     * 
     * @return number of user entries within selection.
     */
    public int getNumberOfInsertedUsersInSelection() {
    	return getNumberOfInsertedUsers(getSelectionStart(), getSelectionEnd());
    }
    
    /**
     * Whether or not this component represents a 'single' selection and there already inserted an user,
     * meaning a selection which can contain only one user.
     * 
     * @return true if this component act as a single selection with an inserted user, false otherwise
     */
    public boolean isSingleSelectionWithInsertedUser() {
		return isSingleSelection() && getNumberOfInsertedUsers() == 1;
    }
    
    /**
     * Whether or not this component represents a 'single' selection and there already inserted an user which is selected,
     * meaning a selection which can contain only one user.
     * 
     * @return true if this component act as a single selection with an inserted user which is selected, false otherwise
     */
    public boolean isSingleSelectionWithInsertedUserWhichIsSelected() {
    	return isSingleSelection() && getNumberOfInsertedUsersInSelection() == 1;
    }
    
    /**
     * Counts users on the character positions in the half-open range, swapping reversed bounds
     * first. A leaf adds 1, a composite adds its element count and text adds nothing; for example,
     * leaf, "ab" and a composite of 3 give 4.
     */
    private int getNumberOfInsertedUsers(int beginIndex, int endIndex) {
        if (beginIndex > endIndex) {
            int tmp = endIndex;
            endIndex = beginIndex;
            beginIndex = tmp;
        }
        int numberOfUsers = 0;
        for (int index = beginIndex; index < endIndex; index++) {
            Element element = getStyledDocument().getCharacterElement(index);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            if (att instanceof BubbleLeaf) {
                numberOfUsers++;
            } else if (att instanceof BubbleComposite) {
                BubbleComposite bubble = (BubbleComposite) att;
                int numberOfElements = bubble.getElements().size();
                numberOfUsers += numberOfElements;
            }
        }
        return numberOfUsers;
    }
    
    /**
     * Merges every user in the document into one composite once the user count reaches
     * minNumberOfUsersInComposite, keeping document order.
     */
    public void groupUsersIntoCompositeIfNeeded() {
        if (getNumberOfInsertedUsers() < minNumberOfUsersInComposite) {
            return;
        }
        BubbleComposite composite = new BubbleComposite();
        boolean hasNoLeafs = true;
        int numberOfComposites = 0;
        for (int index = 0; index < getStyledDocument().getLength(); index++) {
            Element element = getStyledDocument().getCharacterElement(index);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            if (att instanceof BubbleLeaf) {
                BubbleLeaf bubble = (BubbleLeaf) att;
                composite.addElement(bubble.getUser());
                hasNoLeafs = false;
            } else if (att instanceof BubbleComposite) {
                BubbleComposite bubble = (BubbleComposite) att;
                for (UserIdent user : bubble.getElements()) {
                    composite.addElement(user);
                }
                numberOfComposites++;
            }
        }
        // Nothing changes when the document already holds exactly one composite and no leaves.
        if (hasNoLeafs && numberOfComposites == 1) {
            return;
        }
        // Pulling the last undoable edit into the compound makes the edit that triggered grouping
        // and the regrouping undo together. setText("") clears the whole document, query text
        // included, before the composite is inserted.
        undoableListener.startGatheringEventsIntoCompoundEdit(undo.pullLastUndoableEdit());
        setText("");
        insertSingleUserOrComposite(composite);
        undoableListener.stopGatheringEventsIntoCompoundEdit();
    }
    
    /**
     * Replaces the composite at the given position by one leaf bubble per user in the composite's
     * order, merged with the previous edit into one undo step. It does nothing if that position is
     * not a composite.
     */
    public void expandUserComposite(int position) {
        Element element = getStyledDocument().getCharacterElement(position);
        Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
        if (!(att instanceof BubbleComposite)) {
            return;
        }
        undoableListener.startGatheringEventsIntoCompoundEdit(undo.pullLastUndoableEdit());
        BubbleComposite composite = (BubbleComposite) att;
        List<UserIdent> users = composite.getElements();
        // Selecting exactly the composite's single character and calling replaceSelection("") goes
        // through the filter's replace rather than its remove. The composite therefore goes
        // without first needing to be selected.
        setSelectionStart(position);
        setSelectionEnd(position + 1);
        replaceSelection("");
        for (UserIdent user : users) {
            insertSingleUserOrComposite(new BubbleLeaf(user));
        }
        scrollTextToEnsureThatCaretIsVisible();
        undoableListener.stopGatheringEventsIntoCompoundEdit();
    }
    
    /**
     * Sizes, colors and inserts a bubble at the caret. Composites count as their element count
     * against the user limit.
     */
    public void insertSingleUserOrComposite(Bubble bubble) {
        if (cannotContainUsers) {
            return;
        }
        int numberOfUsersToBeInserted = 1;
        if (bubble instanceof BubbleComposite) {
            BubbleComposite composite = (BubbleComposite) bubble;
            numberOfUsersToBeInserted = composite.getElements().size();
        }
		
		// vertical insets derived from the font height, clamped to 1..4 pixels
		FontMetrics metrics = getFontMetrics(getFont());
		int fontHeight = metrics.getHeight();
		int bordersAndSpaces = 6;
		// Example: a fixed height of 30 and a font height of 16 give (30 - 16 - 6) / 2 = 4; larger
		// results are cut to 4 and results below 1 (for tall fonts) raised to 1.
		int topAndBottomInsets = (Bubble.BUBBLE_FIXED_HEIGHT - fontHeight - bordersAndSpaces) / 2;
		if (topAndBottomInsets > 4) {
			topAndBottomInsets = 4;
		} else if (topAndBottomInsets < 1){
			topAndBottomInsets = 1;
		}
		
		bubble.setBorderInsets(new Insets(topAndBottomInsets, 8, topAndBottomInsets, 8));
        
        FontMetrics fm = bubble.getFontMetrics(bubble.getFont());
        int topBorder = bubble.getBorder().getBorderInsets(bubble).top;
        int totalheight = fm.getHeight() + topBorder + bubble.getBorder().getBorderInsets(bubble).bottom;
        // aligns the bubble text with the baseline of the surrounding text
        float MAGIC_NUMBER = 1f;
        // Example: top border 4, line height 16, bottom border 4 and ascent 12 give (4 + 1 + 12) /
        // 24, about 0.71, as the vertical alignment fraction.
        float ascend = topBorder + MAGIC_NUMBER + fm.getLineMetrics(" ", null).getAscent();
        bubble.setAlignmentY(ascend / totalheight);
        
        // When this bubble fills exactly the remaining capacity, every non-bubble character is
        // removed first so the full field holds bubbles only. Example: maximum 5 with 3 users
        // inserted and a composite of 2 triggers the removal.
        if (numberOfUsersToBeInserted == getNumberOfUsersWhichCanBeInserted()) {
            removeNonUserElements();
        }
        // Height is pinned to Bubble.BUBBLE_FIXED_HEIGHT while keeping the current widths.
        bubble.setSize(bubble.getSize().width, Bubble.BUBBLE_FIXED_HEIGHT);
        bubble.setPreferredSize(new Dimension(bubble.getPreferredSize().width, Bubble.BUBBLE_FIXED_HEIGHT));
        
        bubble.setColors(bubbleColorSet);
        
        // insertComponent replaces the current selection with one character carrying the bubble
        // through replaceSelection. That runs the filter's replace, which rejects it when the user
        // count outside the selection already equals maxNumberOfUsers.
        insertComponent(bubble);
        bubble.updateBorder();
        
        SimpleAttributeSet aSet = new SimpleAttributeSet();
        // The line spacing is reapplied to all paragraphs after every insertion, covering the new
        // bubble's paragraph.
        StyleConstants.setLineSpacing(aSet, 0.1f);
        getStyledDocument().setParagraphAttributes(0, getStyledDocument().getLength(), aSet, false);
        
        scrollTextToEnsureThatCaretIsVisible();
    }
    
    /**
     * Walks from the end toward index 0 so each single-character removal leaves the indexes still
     * to be visited unchanged. Non-bubble characters pass the filter's remove directly.
     */
    private void removeNonUserElements() {
        int indexOfLastElement = getStyledDocument().getLength() - 1;
        for (int index = indexOfLastElement; index >= 0; index--) {
            Element element = getStyledDocument().getCharacterElement(index);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            try {
                if (!(att instanceof Bubble)) {
                    getStyledDocument().remove(index, 1);
                }
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }
    }
    
	/**
	 * Returns users in document order, with composites expanded in their own element order; custom
	 * email bubbles appear with CUSTOM_EMAIL_USER_ID.
	 */
	public List<UserIdent> getUserIdents() {
        List<Integer> ids = new ArrayList<Integer>();
        List<UserIdent> users = new ArrayList<UserIdent>();
        for (int index = 0; index < getStyledDocument().getLength(); index++) {
            Element element = getStyledDocument().getCharacterElement(index);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            if (att instanceof BubbleLeaf) {
                BubbleLeaf bubble = (BubbleLeaf) att;
                UserIdent user = bubble.getUser();
                ids.add(user.getId());
				users.add(user);
            } else if (att instanceof BubbleComposite) {
                BubbleComposite bubble = (BubbleComposite) att;
                for (UserIdent user : bubble.getElements()) {
                    ids.add(user.getId());
					users.add(user);
                }
            }
        }
        return users;
    }
    
    // Removes query at caret position
    private void removeQuery() {
        try {
            SearchQuery query = getQuery();
            // The query's start and length are taken before removal, so exactly that run of text
            // is deleted.
            getStyledDocument().remove(query.getBeginIndexInDocument(), query.getQueryValue().length());
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns only the query text around the caret, not the whole document, with runs of spaces
     * collapsed and both ends trimmed. Repeating the replace handles odd runs: "a     b  " becomes
     * "a b".
     */
    @Override
    public String getText() {
        String query = getQuery().getQueryValue();
        String twoSpaces = "  ";
        String singleSpace = " ";
        while (query.indexOf(twoSpaces) >= 0) {
            query = query.replace(twoSpaces, singleSpace);
        }
        return query.trim();
    }
    
    private SearchQuery getQuery() {
        return getQuery(getCaretPosition());
    }
    
    /**
     * Finds the run of non-bubble characters containing the position by scanning left until a
     * bubble and right until a bubble. Example: bubble, "a", "b", "c", bubble with position 3
     * yields "abc" starting at 1; a position right after a bubble with a bubble next yields an
     * empty query there.
     */
    private SearchQuery getQuery(int position) {
        int beginPosition = position;
        for (int index = position; index > 0; index--) {
            Element element = getStyledDocument().getCharacterElement(index - 1);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            if (att instanceof Bubble) {
                beginPosition = index;
                break;
            } else {
                beginPosition = index - 1;
            }
        }
        int endPosition = position;
        for (int index = position; index < getStyledDocument().getLength(); index++) {
            Element element = getStyledDocument().getCharacterElement(index);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            if (att instanceof Bubble) {
                break;
            } else {
                endPosition = index + 1;
            }
        }
        try {
            String query = getStyledDocument().getText(beginPosition, endPosition - beginPosition);
            return new SearchQuery(query, beginPosition);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        // Reached only when reading the text throws BadLocationException.
        return null;
    }
    
	/**
	 * Removes the bubble under the given point. It clears its highlight and marks it selected
	 * first, because the filter's remove only deletes selected bubbles.
	 */
	public void removeUserFor(JTextComponent component, Point point) {
		int position = selectionListener.getDocumentIndexFor(component, point);
		selectionListener.setHighlightedForGivenBubbleElement(getStyledDocument().getCharacterElement(position), false);
		selectionListener.setSelectedForGivenBubbleElement(getStyledDocument().getCharacterElement(position), true);
		try {
            getStyledDocument().remove(position, 1);
            // A single-selection field that lost its user gets focus back and asks the controller
            // for search results.
            if (isSingleSelection()) {
            	searchFieldController.requestFocusAndSearchResults();    			
        	}
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
		// The caret is collapsed at the removed position and the text cursor restored, since the
		// pointer no longer rests on a bubble.
		setCursor(new Cursor(Cursor.TEXT_CURSOR));
        setSelectionStart(position);
        setSelectionEnd(position);
	}
	
	public boolean allowsCustomEntries() {
		return allowsCustomEntries;
	}
	
    /**
     * Uses the bundle's "CustomEmailToolTip" text as the tooltip for created bubbles.
     */
    public boolean detectCustomEntriesInCurrentQuery() {
    	return detectCustomEntriesInCurrentQuery(bundle.getString("CustomEmailToolTip"));
    }
    
	/**
	 * Turns every valid email address in the query at the caret into a bubble with
	 * CUSTOM_EMAIL_USER_ID and returns whether any address was found.
	 */
	public boolean detectCustomEntriesInCurrentQuery(String customEntryToolTipText) {
        boolean containsCustomEmails = false;
        try {
            SearchQuery query = getQuery();
            int queryBeginIndex = query.getBeginIndexInDocument();
            String text = query.getQueryValue();
            String[] parts = text.split(customEntryDetector.getSplitRegex());
            List<String> suggestedCustomEntries = getSuggestedCustomEntriesFromCurrentQuery();
            containsCustomEmails = !suggestedCustomEntries.isEmpty();
            if (!containsCustomEmails) {
            	return containsCustomEmails;
            }
            // When the addresses outnumber the remaining capacity, only an error message is shown
            // and true is returned with the document untouched.
            if (suggestedCustomEntries.size() > getNumberOfUsersWhichCanBeInserted()) {
        		searchFieldController.handleErrorMessage(bundle.getString("LimitOfEmailElementsCanNotBeExceed"));
        		return true;
            }
        	undoableListener.startGatheringEventsIntoCompoundEdit();
            List<String> splitters = customEntryDetector.getSplitters();
            boolean isFirstValidAddressFromTheRight = true;
            // Addresses are handled right to left. Each insertion splits the query, so the query
            // is re-read on every pass.
            for (int i = parts.length - 1; i >= 0; i --) {
                query = getQuery();
                queryBeginIndex = query.getBeginIndexInDocument();
                text = query.getQueryValue();
                String part = parts[i];
                if (EmailAddressSyntaxValidator.testEmailAddressString(part)) {
                    // The caret is placed at the address start so the bubble inserted after
                    // removal takes its place; lastIndexOf matches the rightmost occurrence, in
                    // line with right-to-left processing.
                    setCaretPosition(text.lastIndexOf(part) + queryBeginIndex);
                    int endIndex = text.lastIndexOf(part) + queryBeginIndex + part.length();
                    // For every address except the rightmost, the splitter characters between it
                    // and the bubble just created for the address to its right are removed.
                    // Separators after the last address stay.
                    if (!isFirstValidAddressFromTheRight) {
                        // Remove splitter characters following the address, stopping at a bubble
                        while (true) {
                            Element element = getStyledDocument().getCharacterElement(endIndex);
                            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
                            String character = getStyledDocument().getText(endIndex, 1);
                            if (att instanceof Bubble || !splitters.contains(character)) {
                                break;
                            }
                            getStyledDocument().remove(endIndex, 1);
                        }                        
                    } else {
                        isFirstValidAddressFromTheRight = false;
                    }
                    // We detected a custom entry, lets first remove it
                    getStyledDocument().remove(text.lastIndexOf(part) + queryBeginIndex, part.length());
                    insertUser(CUSTOM_EMAIL_USER_ID, part, customEntryToolTipText);
                    int newCaretPosition = getCaretPosition()> 0 ? getCaretPosition() - 1 : getCaretPosition();
                    setCaretPosition(newCaretPosition);
                }
            }
            // After all addresses are handled the caret goes to the document end.
            setCaretPosition(getStyledDocument().getLength());
        } catch (BadLocationException e) {
            e.printStackTrace();
        } finally {
        	undoableListener.stopGatheringEventsIntoCompoundEdit();
        }
        return containsCustomEmails;
    }

	/**
	 * Candidates come from the normalized text of getText and are returned right to left.
	 */
	public List<String> getSuggestedCustomEntriesFromCurrentQuery() {
		List<String> suggestedCustomEmails = new ArrayList<String>();
		String[] parts = getText().split(customEntryDetector.getSplitRegex());
		for (int i = parts.length - 1; i >= 0; i --) {
			String part = parts[i];
		    if (EmailAddressSyntaxValidator.testEmailAddressString(part)) {
		        suggestedCustomEmails.add(part);
		    }
		}
		return suggestedCustomEmails;
	}

	/**
	 * Walks the document from its end toward index 0, converting addresses in every query it
	 * meets. Each step moves back by the query's length, or by 1 over a bubble or empty query.
	 * Edits happen at or right of the query just read, so positions still to the left stay valid.
	 */
	public void detectCustomEntriesInTheDocument() {
        int docLength = getStyledDocument().getLength();
        int currentPosition = docLength - 1;
        while (currentPosition >= 0) {
        	setCaretPosition(currentPosition);
        	String query = getQuery(currentPosition).getQueryValue();
        	// Example: bubble followed by "abc" (length 4) reads "abc" at 3 and moves to 0; the
        	// bubble there gives an empty query, a step of 1, and the loop ends at -1.
        	int posShift = query.length() > 0 ? query.length() : 1;
        	currentPosition -= posShift;
        	detectCustomEntriesInCurrentQuery();
        }
	}
	
	/**
	 * Collects distinct, non-blank queries from right to left with the same walk as
	 * detectCustomEntriesInTheDocument. The caret is left at the last position visited.
	 */
	public List<String> getAllQueries() {
		List<String> queries = new ArrayList<String>();
        int docLength = getStyledDocument().getLength();
        int posShift;
        int currentPosition = docLength - 1;
        while (currentPosition >= 0) {
            setCaretPosition(currentPosition);
            String query = getQuery(currentPosition).getQueryValue();
            if (!query.trim().isEmpty()) {
            	if (!queries.contains(query)) {
            		queries.add(query);
            	}
            }
        	posShift = query.length() > 0 ? query.length() : 1;
        	currentPosition -= posShift;
        }
        return queries;
	}

	public void setAllowsNewEntries(boolean allowsNewEntries) {
		this.allowsNewEntries = allowsNewEntries;
	}

	public boolean allowsNewEntries() {
		return allowsNewEntries;
	}
	
    /**
     * Updates bubble flags from caret and mouse events: hover sets the highlighted flag, and the
     * caret range or a left click sets the selected flag.
     */
    class SelectionListener implements CaretListener, MouseListener, MouseMotionListener {
        
		/**
		 * Mirrors the current caret selection, normalized to start before end, onto the bubbles'
		 * selected flags during a drag.
		 */
		@Override
        public void mouseDragged(MouseEvent event) {
            mouseMoved(event); // updates highlighting and cursor
            setDragActive(true);
            deselectAllBubbles();
            int beginIndexOfSelection = getSelectionStart();
            int endIndexOfSelection = getSelectionEnd();
            if (beginIndexOfSelection > endIndexOfSelection) {
                int tmp = endIndexOfSelection;
                endIndexOfSelection = beginIndexOfSelection;
                beginIndexOfSelection = tmp;
            }
            setSelectedForBubbleElementsInDocument(beginIndexOfSelection, endIndexOfSelection, true);
        }
        
        @Override
        public void mouseMoved(MouseEvent event) {
        	// Events above the top margin are ignored, leaving highlights and cursor as they were.
        	if (isMousePositionTooHigh(event)) {
        		return;
        	}
            // All highlights are cleared first, so at most the bubble under the pointer ends up
            // highlighted; the pointer cursor is the default arrow over a bubble and the text
            // cursor elsewhere.
            setHighlightedForBubbleElementsInDocument(0, getStyledDocument().getLength(), false);
            int position = getDocumentIndexForEvent(event);
            Element element = getStyledDocument().getCharacterElement(position);
            boolean success =  setHighlightedForGivenBubbleElement(element, true);
            int cursorType = success ? Cursor.DEFAULT_CURSOR : Cursor.TEXT_CURSOR;
            setCursor(new Cursor(cursorType));
        }

		private boolean isMousePositionTooHigh(MouseEvent event) {
			if (event.getY() < getMargin().top) {
				return true;
			}
			return false;
		}
        
        private int getDocumentIndexForEvent(MouseEvent event) {
            Point point = event.getPoint().getLocation();
            JTextComponent component = (JTextComponent) event.getComponent();
            return getDocumentIndexFor(component, point);
        }
        
        /**
         * A point over the right half of the character at index 4 can come back as 5 with Backward
         * bias; the decrement yields 4, the character actually under the point.
         */
        private int getDocumentIndexFor(JTextComponent component, Point point) {
            Position.Bias[] bias = new Position.Bias[1];
            int position = getUI().viewToModel(component, point, bias);
            if (bias[0] == Position.Bias.Backward) {
                position--;
            }
            return position;
        }
        
        private void setHighlightedForBubbleElementsInDocument(int beginPosition, int endPosition, boolean isHighlighted) {
            for (int index = beginPosition; index < endPosition; index++) {
                Element element = getStyledDocument().getCharacterElement(index);
                setHighlightedForGivenBubbleElement(element, isHighlighted);
            }
        }

        /**
         * Returns true only when the element carries a bubble; mouseMoved uses this to pick the
         * cursor.
         */
        private boolean setHighlightedForGivenBubbleElement(Element element, boolean isHighlighted) {
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            if (att instanceof Bubble) {
                Bubble bubble = (Bubble) att;
                bubble.setHighlighted(isHighlighted);
                return true;
            }
            return false;
        }
        
        /**
         * Every caret change scrolls the caret into view, repositions the match counter if it
         * exists, and rebuilds the selected flags. All bubbles are deselected, and those in
         * min(dot, mark)..max(dot, mark) are selected again.
         */
        @Override
        public void caretUpdate(CaretEvent event) {
            scrollTextToEnsureThatCaretIsVisible();
            if (mcd != null) {
            	mcd.relocateMatchCounter(UserSearchComponent.this);
            }
            int dot = event.getDot();
            int mark = event.getMark();
            deselectAllBubbles();
            if (dot == mark) {
                return;
            }
            int beginPosition;
            int endPosition;
            if (dot > mark) {
                beginPosition = mark;
                endPosition = dot;
            } else {
                beginPosition = dot;
                endPosition = mark;
            }
            setSelectedForBubbleElementsInDocument(beginPosition, endPosition, true);
        }
        
        private void setSelectedForGivenBubbleElement(Element element, boolean isSelected) {
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            if (att instanceof Bubble) {
                Bubble bubble = (Bubble) att;
                setSelectedForBubble(bubble, isSelected);
            }
        }
        
        private void setSelectedForBubbleElementsInDocument(int beginPosition, int endPosition, boolean isSelected) {
            for (int index = beginPosition; index < endPosition; index++) {
                Element element = getStyledDocument().getCharacterElement(index);
                setSelectedForGivenBubbleElement(element, isSelected);
            }
        }
        
        private void deselectAllBubbles() {
            setSelectedForBubbleElementsInDocument(0, getStyledDocument().getLength(), false);
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            // nothing to do
        }

        /**
         * Leaving the component clears every highlight so none stays lit.
         */
        @Override
        public void mouseExited(MouseEvent event) {
            setHighlightedForBubbleElementsInDocument(0, getStyledDocument().getLength(), false);
        }
        
        /**
         * Toggles selection of a bubble hit by a left click in a multi-selection field. A selected
         * bubble collapses the caret before it; an unselected one gets a selection spanning its
         * single character.
         */
        @Override
        public void mousePressed(MouseEvent event) {
            if (isSingleSelection() || isMousePositionTooHigh(event) || event.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            int position = getDocumentIndexForEvent(event);
            Element element = getStyledDocument().getCharacterElement(position);
            Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
            if (att instanceof Bubble) {
                Bubble bubble = (Bubble) att;
                if (bubble.isSelected()) {
                    setSelectionStart(position);
                    setSelectionEnd(position);
                    setSelectedForBubble(bubble, false);
                } else {
					setSelectionStart(position);
					setSelectionEnd(position + 1);
					setSelectedForBubble(bubble, true);
				}
            }
        }
        
        @Override
        public void mouseReleased(MouseEvent event) {
            setDragActive(false);
        }

		@Override
		public void mouseEntered(MouseEvent e) {
			this.mouseMoved(e);
		}
        
    }

	private void setSelectedForBubble(Bubble bubble, boolean isSelected) {
		bubble.setSelected(isSelected);
	}
    
    /**
     * Filters every edit of this component's document. It enforces CHARACTER_LIMIT, the user limit
     * and the two-step deletion of bubbles, and keeps line breaks out.
     */
    class UserSearchComponentDocumentFilter extends DocumentFilter {
        
        /**
         * Example: length 995, inserting 10 and removing 3 gives 1002, which exceeds 1000; a
         * result of exactly 1000 is allowed.
         */
        private boolean isGoingToExceedCharacterLimit(int charsToInsert, int charsToRemove) {
        	int actualCount = getStyledDocument().getLength();
        	int editedCount = actualCount + charsToInsert - charsToRemove;
			if (editedCount > CHARACTER_LIMIT) {
				return true;
			}
			return false;
        }
        
        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException {
			// Any direct insert is refused once the user capacity is used up, whatever the text.
			if (getNumberOfUsersWhichCanBeInserted() == 0) {
				searchFieldController.handleErrorMessage(bundle.getString("LimitOfUserEntriesIsReached"));
				return;
			}
			if (isGoingToExceedCharacterLimit(text.length(), 0)) {
				searchFieldController.handleErrorMessage(bundle.getString("LimitOfDocumentCharactersCanNotBeExceed"));
                return;
			}
            // Newlines and carriage returns are dropped and tabs become spaces, so the text stays
            // on a single line.
            text = text.replace("\n", "").replace("\r", "").replace("\t", " ");
            fb.insertString(offset, text, attrs);
        }
        
        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            // A lone newline, as produced by the Enter key, is ignored silently.
            if (text.equals("\n")) {
                return;
            }
			if (isGoingToExceedCharacterLimit(text.length(), length)) {
				searchFieldController.handleErrorMessage(bundle.getString("LimitOfDocumentCharactersCanNotBeExceed"));
                return;
			}
            text = text.replace("\n", "").replace("\r", "").replace("\t", " ");
            // A replace of the whole content skips the user check, which lets setText and
            // groupUsersIntoCompositeIfNeeded clear a full field.
            boolean isReplacingWholeContent = (offset == 0 && length == getStyledDocument().getLength());
			if (!isReplacingWholeContent) {
	            // Example: maximum 3 with 3 users, replacing a span without bubbles leaves 3, so
	            // non-empty text is refused; replacing a span containing one bubble leaves 2 and
	            // passes. Empty text always passes.
	            int numberOfUsersAfterRemoval = getNumberOfInsertedUsers()
	                    - getNumberOfInsertedUsers(offset, offset + length);
	            if (numberOfUsersAfterRemoval == maxNumberOfUsers && !text.isEmpty()) {
	                return;
	            }
			}
			
			// The removal and insertion halves of the replace are gathered into one undoable step.
			undoableListener.startGatheringEventsIntoCompoundEdit();
			super.replace(fb, offset, length, text, attrs);
			undoableListener.stopGatheringEventsIntoCompoundEdit();
        }
        
        /**
         * Removes the span only if every bubble in it is already selected. Each unselected bubble
         * is selected instead, so the first Backspace or Delete selects and the second removes.
         */
        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            List<Element> elements = new ArrayList<Element>();
            for (int index = offset; index < (offset + length); index++) {
                elements.add(getStyledDocument().getCharacterElement(index));
            }
            boolean shouldRemoveElements = true;
            for (Element element : elements) {
                Object att = element.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
                if (att instanceof Bubble) {
                    Bubble bubble = (Bubble) att;
                    if (!bubble.isSelected()) {
                        shouldRemoveElements = false;
                        // A lone unselected composite is expanded into leaves instead. Coming from
                        // the right (Backspace), the last leaf ends up selected; otherwise dot and
                        // mark select the first leaf.
                        if (bubble instanceof BubbleComposite && elements.size() == 1) {
                            int startOffset = element.getStartOffset();
                            boolean wasBackspace = getCaretPosition() > startOffset;
                            expandUserComposite(startOffset);
                            if (wasBackspace) {
                                setSelectionStart(getCaretPosition() - 1);
                                setSelectionEnd(getCaretPosition());
                            } else {
                                getCaret().setDot(startOffset + 1);
                                getCaret().moveDot(startOffset);
                            }
                            break;
                        } else {
                        	setSelectedForBubble(bubble, true);
                            // Either branch selects the whole span; the caret ends at the side it
                            // came from, at the end after Backspace and at the start otherwise.
                            if (getCaretPosition() > offset) {
                                setSelectionStart(offset);
                                setSelectionEnd(offset + length);
                            } else {
                                getCaret().setDot(offset + length);
                                getCaret().moveDot(offset);
                            }
                        }
                    }
                }
            }
            if (shouldRemoveElements) {
            	fb.remove(offset, length);
            }
        }
        
    }
    
	/**
	 * Deferred with invokeLater so the view reflects the new caret position. modelToView can
	 * return null before layout, and the extra 2 pixels keep a caret at the right edge visible.
	 */
	public void scrollTextToEnsureThatCaretIsVisible() {
		int additionalPixels = 2;
		SwingUtilities.invokeLater(new Runnable() {    
			@Override
			public void run() {
				try {
					int caretPosition = getCaretPosition();
					Rectangle rectangle = modelToView(caretPosition);
					if (rectangle == null) {
						return;
					}
					rectangle.x += additionalPixels;
					scrollRectToVisible(rectangle);
				} catch (BadLocationException e) { }
			}
		});
	}

	public void clearSelectionAndDeselectAllUsers() {
		int caretPosition = getCaretPosition();
		setSelectionStart(caretPosition);
		setSelectionEnd(caretPosition);
		selectionListener.deselectAllBubbles();
	}

	/**
	 * Compares the caret rectangle's y with that of the document end and returns false if a
	 * location cannot be mapped.
	 */
	public boolean isCaretLocatedInLastLine() {
		int caretPosition = getCaretPosition();
		int docLength = getStyledDocument().getLength();
		try {
			int caretPositionY = modelToView(caretPosition).y;
			int endPositionY = modelToView(docLength).y;
			return endPositionY == caretPositionY;
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Compares the caret's y with that of position 0; if a location cannot be mapped it returns
	 * true.
	 */
	public boolean isCaretLocatedInFirstLine() {
		int caretPosition = getCaretPosition();
		try {
			int caretPositionY = modelToView(caretPosition).y;
			int beginPositionY = modelToView(0).y;
			return beginPositionY == caretPositionY;
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * True when position 0 and the document end map to different y values, meaning bubbles and
	 * text wrap onto a second line.
	 */
	public boolean hasMoreThanOneLine() {
		int docLength = getStyledDocument().getLength();
		int beginPositionY;
		try {
			beginPositionY = modelToView(0).y;
			int endPositionY = modelToView(docLength).y;
			return beginPositionY != endPositionY;
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The prompt is drawn only over an empty field that is both enabled and editable.
		if (isEnabled() && isEditable() && getStyledDocument().getLength() == 0) {
			TextComponentPromptUtils.drawPromptText(g, promptText, getSize());
		}
	}
	
	/**
	 * Creates the match counter once and places it on the root pane's layered pane at layer 10, so
	 * it floats above the field. It is hidden at first and listens to this component's resize and
	 * move events.
	 */
	private void initMatchCounter() {
		if (mcd == null) {
			JRootPane rootPane = LockPane.getRootPane(this);
			JLayeredPane lp = rootPane.getLayeredPane();
			mcd = new MatchDisplayCountLayerPanel();
			mcd.setVisible(false);
			lp.add(mcd, new Integer(10));
			this.addComponentListener(mcd);
		}
	}
	
	/**
	 * Single-selection fields never show a match counter; otherwise the counter is created if
	 * needed, moved next to this field and updated.
	 */
	public void setMatchCounterValue(int matchCounterValue) {
		if (isSingleSelection()) {
			return;
		}
		initMatchCounter();
		mcd.relocateMatchCounter(this);
		mcd.setMatchCount(matchCounterValue);
	}

	/**
	 * Same guard as setMatchCounterValue: nothing happens in single-selection fields, otherwise
	 * the counter is created, repositioned and shown or hidden.
	 */
	public void setMatchCounterVisible(boolean aFlag) {
		if (isSingleSelection()) {
			return;
		}
		initMatchCounter();
		mcd.relocateMatchCounter(this);
		mcd.setVisible(aFlag);
	}

}
