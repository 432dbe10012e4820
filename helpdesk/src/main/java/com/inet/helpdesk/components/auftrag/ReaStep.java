package com.inet.helpdesk.components.auftrag;

import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Timestamp;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * Model class for Helpdesk history steps.
 */
public class ReaStep {

	final static public String SAVE_STEP = "ReaStep_save";

	final static public String CHANGE_STEP = "ReaStep_change";

	/**
	 * Editing is started.
	 */
	final static public String START_EDITING = "START_EDITING";

	/**
	 * Editing is stopped.
	 */
	final static public String STOP_EDITING = "STOP_EDITING";

	private HelpDeskClient startClass;

	private HelpDeskDialog hdDlg;

	/**
	 * Reaktion-ID.
	 */
	private int reaId;

	/**
	 * Database reference id.
	 */
	private int dbRefID;

	/**
	 * ID of resource to bill.
	 */
	private int billingResource;

	private boolean isHtml;

	/**
	 * Whether the ReaStep's editor has an additional save button.
	 */
	private boolean isEditableButton;

	private boolean isExpandable;

	private ActionModel aktion;

	private DataObject resource;

	private String description;

	/** History text. */
	private String was;

	private String wer;

	private String absender;

	private String emailAn;

	private String emailCC;

	private String emailBCC;

	private String jjSaveCommand = "Change_ReaText";

	private Timestamp von;

	private Timestamp bis;

	/** {@code null | ArrayList<DisplayableItem>} */
	private ArrayList<DisplayableItem> attachments;

	/** Cached string for {@link #toString()}. */
	private String displayString;

	private Object lumpSum;

	/**
	 * Whether the editor is expanded; {@link #getEditor()} creates it when set.
	 */
	private boolean expand;

	private HistorieEditor editor;

	/**
	 * Containing all ActionListener of the current instance
	 */
	private final EventListenerList listenerList = new EventListenerList();

	private int filterFlag;

	private HistorieTableModel historieTableModel;

	private List<PluginStepEditing> finishedHandler;

	private BaseEditor textEditor;

	public ReaStep (HelpDeskClient startClass, HelpDeskDialog hdDlg, int reaId, String description, String was, boolean isHtml,
			boolean isExpandable, boolean isEditable, ActionModel aktion, DataObject resource, Timestamp von, Timestamp bis, String wer,
			String absender, String emailAn, String emailCC, String emailBCC, int billingResource, Object lumpSum) {
		this.hdDlg = hdDlg;
		this.startClass = startClass;
		// reaId and dbRefID start out equal. setDbReferenz can later move dbRefID away, and
		// setReaID sets both back to the same value.
		this.reaId = dbRefID = reaId;
		this.description = description;
		this.was = was;
		this.isHtml = isHtml;
		this.isExpandable = isExpandable;
		this.isEditableButton = isEditable;
		this.aktion = aktion;
		this.resource = resource;
		// Neither time is null after construction: von defaults to the current time, and bis
		// defaults to von. Only the setters can store null.
		this.von = (von != null) ? von : new Timestamp(System.currentTimeMillis());
		this.bis = (bis != null) ? bis : this.von;
		this.wer = wer;
		this.absender = absender;
		this.emailAn = emailAn;
		this.emailCC = emailCC;
		this.emailBCC = emailBCC;
		this.billingResource = billingResource;
		this.lumpSum = lumpSum;
		filterFlag = 0;
	}

	/**
	 * A step without a lump sum.
	 */
	public ReaStep (HelpDeskClient startClass, HelpDeskDialog hdDlg, int reaId, String description, String was, boolean isHtml,
			boolean isExpandable, boolean isEditable, ActionModel aktion, DataObject resource, Timestamp von, Timestamp bis, String wer,
			String absender, String emailAn, String emailCC, String emailBCC, int billingResource) {
		this(startClass, hdDlg, reaId, description, was, isHtml, isExpandable, isEditable, aktion, resource, von, bis, wer,
				absender, emailAn, emailCC, emailBCC, billingResource, null);
	}

	/**
	 * @return the filterFlag
	 */
	public int getFilterFlag() {
		return filterFlag;
	}

	/**
	 * @param filterFlag
	 *            the filter flag
	 */
	public void setFilterFlag(int filterFlag) {
		this.filterFlag = filterFlag;
	}

	@Override
	public ReaStep clone() {
		// The copy always has isEditableButton false. It gets a new dbRefID equal to reaId, the
		// default save command, no editor, no expand state, no listeners, no finished handlers and
		// no table model.
		ReaStep newStep = new ReaStep(startClass, hdDlg, reaId, description, was, isHtml, isExpandable, false, aktion, resource, von,
				bis, wer, absender, emailAn, emailCC, emailBCC, billingResource, lumpSum);
		newStep.setFilterFlag(filterFlag);

		if (attachments != null) {
			for (int i = 0; i < attachments.size(); i++) {
				// Each attachment is cloned, so the two steps never share a list or its items. The
				// CHANGE_STEP fired by addAttachment reaches nobody, because the new step has no
				// listeners yet.
				newStep.addAttachment((attachments.get(i)).clone());
			}
		}

		return newStep;
	}

	public ActionModel getAktion() {
		return aktion;
	}

	public void setAktion (ActionModel dao) {
		aktion = dao;
	}

	public DataObject getResource() {
		return resource;
	}

	public Timestamp getBis() {
		return bis;
	}

	public String getEmailAbsender() {
		return absender;
	}

	public void setEmailAbsender (String absender) {
		this.absender = absender;
		changed();
	}

	public String getEmailAn() {
		return emailAn;
	}

	public void setEmailAn (String emailAn) {
		this.emailAn = emailAn;
		changed();
	}

	public String getEmailBCC() {
		return emailBCC;
	}

	public void setEmailBCC (String emailBCC) {
		this.emailBCC = emailBCC;
		changed();
	}

	public String getEmailCC() {
		return emailCC;
	}

	public void setEmailCC (String emailCC) {
		this.emailCC = emailCC;
		changed();
	}

	/**
	 * The list stays null until the first attachment is added or setAttachments is called, so
	 * getAttachments may return null.
	 */
	public void addAttachment (DisplayableItem att) {
		if (attachments == null) {
			attachments = new ArrayList<>();
		}
		attachments.add(att);
		changed();
	}

	public void setAttachments (ArrayList<DisplayableItem> attachments) {
		this.attachments = attachments;
	}

	public ArrayList<DisplayableItem> getAttachments() {
		return attachments;
	}

	/**
	 * Returns the same object as getAktion.
	 */
	public ActionModel getIcon() {
		return aktion;
	}

	public boolean isHtml() {
		return isHtml;
	}

	/**
	 * Unlike the e-mail, was and wer setters, this and the other plain setters fire no
	 * CHANGE_STEP.
	 */
	public void setHtml (boolean isHtml) {
		this.isHtml = isHtml;
	}

	public boolean isExpandable() {
		return isExpandable;
	}

	public void setDbReferenz (int ref) {
		dbRefID = ref;
	}

	public int getDbReferenz() {
		return dbRefID;
	}

	public void setReaID (int reaId) {
		dbRefID = this.reaId = reaId;
		changed();
	}

	public int getReaId() {
		return reaId;
	}

	public void setSaveCommand (String command) {
		jjSaveCommand = command;
		changed();
	}

	/**
	 * Command to save this {@link ReaStep}'s {@link #editor}.
	 */
	public String getSaveCommand() {
		return jjSaveCommand;
	}

	public Timestamp getVon() {
		return von;
	}

	public void setVon (Timestamp von) {
		this.von = von;
	}

	public void setBis (Timestamp bis) {
		this.bis = bis;
	}

	public void setDescription (String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Sets the was-string and fires {@link #CHANGE_STEP}.
	 */
	public void setWas (String was) {
		this.was = was;
		changed();
	}

	public String getWas() {
		return was;
	}

	public String getWer() {
		return wer;
	}

	/**
	 * @return the client of the step
	 */
	public HelpDeskClient getStartClass() {
		return startClass;
	}

	public void setWer (String wer) {
		this.wer = wer;
		changed();
	}

	public Object getLumpSum() {
		return lumpSum;
	}

	public void setLumpSum (Object lumpSum) {
		this.lumpSum = lumpSum;
	}

	public int getBillingResource() {
		return billingResource;
	}

	public void setBillingResource (int benutzerId) {
		this.billingResource = benutzerId;
	}

	/**
	 * Returns the list of edit handlers.
	 */
	public List<PluginStepEditing> getFinishedHandler() {
		return finishedHandler;
	}

	/**
	 * Returns the text editor set together with the finished handlers.
	 */
	public BaseEditor getTextEditor() {
		return textEditor;
	}

	public void setFinishedHandler (List<PluginStepEditing> finishedHandler, BaseEditor textEditor) {
		this.finishedHandler = finishedHandler;
		this.textEditor = textEditor;
	}

	/**
	 * Whether the editor of this step is expanded.
	 *
	 * @return Boolean
	 */
	public boolean isExpand() {
		return expand;
	}

	public void setExpand (boolean expand) {
		this.expand = expand;
		changed();
	}

	/**
	 * Sets whether the ReaStep's editor has an additional save button.
	 *
	 * @param isEditable
	 */
	public void setEditableButton (boolean isEditable) {
		isEditableButton = isEditable;
		changed();
	}

	/**
	 * Whether the ReaStep's editor has an additional save button.
	 *
	 * @return Boolean
	 */
	public boolean isEditableButton() {
		return isEditableButton;
	}

	/**
	 * Returns the height for the editor.
	 */
	public int getEditorHeight() {
		// Asking for the height of an expanded step creates its editor as a side effect. A
		// collapsed step reports 0.
		if (expand) {
			return getEditor().getPreferredSize().height;
		}

		return 0;
	}

	@Override
	public String toString() {
		// The text is built once and cached. Later changes to aktion or von do not show until a
		// new step is created.
		if (displayString == null) {
			Format dateFormatter = HelpDeskClient.getFormatInstance(10);
			// If von is null, the parentheses hold a single blank.
			displayString = getAktion() + " (" + ((getVon() != null) ? dateFormatter.format(getVon()) : " ") + ")";
		}
		return displayString;
	}

	/**
	 * Returns the actual {@link HistorieEditor}. Creates it if expanded.
	 *
	 * @return the editor
	 */
	public HistorieEditor getEditor() {
		// When not expanded this returns the existing editor, which is null if it was never
		// created.
		if (expand) {
			return createEditor();
		}

		return editor;
	}

	/**
	 * Creates the {@link HistorieEditor} once and registers the listeners on it.
	 */
	public HistorieEditor createEditor() {
		// Listeners are registered only when the editor is first created, so repeated calls never
		// add duplicate Actions.
		if (editor == null) {
			editor = new HistorieEditor(this.startClass, hdDlg, this);

			editor.setText(was, isHtml);
			editor.setEditableButton(isEditableButton);

			Actions actions = new Actions();
			editor.addActionListener(actions);
			editor.addPropertyChangeListener(actions);
		}

		return editor;
	}

	private void changed() {
		fireActionEvent(ReaStep.CHANGE_STEP);
	}

	public void save() {
		// Text is taken over only from an existing, editable and changed editor. Otherwise nothing
		// is stored and no event fires.
		if (editor != null && editor.isEditable() && editor.isChanged()) {
			this.was = editor.getText();
			this.isHtml = editor.isHtml();

			// This fires SAVE_STEP, not CHANGE_STEP.
			fireActionEvent(ReaStep.SAVE_STEP);
		}
	}

	/**
	 * Sets the editor's text from the stored history text and fires
	 * {@link #CHANGE_STEP}.
	 */
	public void setText() {
		// Requires an editor created earlier. It fails with a NullPointerException if getEditor or
		// createEditor has never built one.
		editor.setText(was, isHtml);

		changed();
	}

	public void editModeChanged (boolean edit) {
		String command = edit ? ReaStep.START_EDITING : ReaStep.STOP_EDITING;
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// The array holds pairs of listener type and listener, so the loop starts at the last
			// pair and steps by two.
			if (listeners[i] == ActionListener.class) {
				ActionListener acl = (ActionListener)listeners[i + 1];

				// only Auftragsbearbeitung listeners are notified
				if ( acl instanceof Auftragsbearbeitung ) {
					acl.actionPerformed(e);
				}
			}
		}
	}

	/**
	 * Adds an ActionListener to this step.
	 *
	 * @param listener
	 *            the ActionListener to add
	 */
	public void addActionListener (ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	/**
	 * Notifies all ActionListeners that have registered interest for
	 * ActionEvent.
	 * <p>
	 * The listener list is processed in last to first order.
	 *
	 * @param command
	 *            String describing the event
	 * @see EventListenerList
	 * @see #addActionListener(ActionListener)
	 */
	private void fireActionEvent (String command) {
		ActionEvent e = null;
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				if (e == null) {
					// The event is created lazily, so it is only built when at least one
					// ActionListener exists. All listeners then receive the same instance.
					e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
				}
				((ActionListener)listeners[i + 1]).actionPerformed(e);
			}
		}
	}

	/**
	 * Listens to {@link HistorieEditor} for:
	 * <ul>
	 * <li>"save" - Save text only.</li>
	 * <li>"editable" - Resets the editor text when editing ends.</li>
	 * </ul>
	 */
	private class Actions implements ActionListener, PropertyChangeListener {

		@Override
		public void actionPerformed (ActionEvent ev) {
			String command = ev.getActionCommand();

			if ("save".equals(command)) {
				save();
			}
		}

		@Override
		public void propertyChange (PropertyChangeEvent evt) {
			String property = evt.getPropertyName();

			// When editing is switched off, unsaved editor text is discarded and replaced by the
			// stored history text.
			if ("editable".equals(property) && editor != null && !editor.isEditable()) {
				editor.setText(was, isHtml);
			}
		}
	}

	/**
	 * Sets the table model.
	 */
	void setModel(HistorieTableModel historieTableModel) {
		this.historieTableModel = historieTableModel;
	}

	/**
	 * The table model.
	 */
	public HistorieTableModel getModel() {
		return this.historieTableModel;
	}
}
