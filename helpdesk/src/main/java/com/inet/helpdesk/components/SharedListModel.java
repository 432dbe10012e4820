package com.inet.helpdesk.components;

import com.inet.helpdesk.components.editablelist.MutableListModel;
import com.inet.helpdesk.core.components.UpdateableListModel;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;

import inet.HelpDeskClient;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.MutableComboBoxModel;

/**
 * <p/>
 * This model is used to display a DataObject in a JList .
 */
public class SharedListModel extends UpdateableListModel implements MutableComboBoxModel, MutableListModel, Serializable {

	private static final long serialVersionUID = 1L;

	public static final int REMOVE = 1;
	public static final int ADD = 2;
	public static final int CHANGE = 3;

	/**
	 * With a DataHandler, change events go through datahand.fireEvents instead of this model's own
	 * interval and contents events.
	 */
	private DataHandler datahand;

	private Vector<Object> delegate;
	private Object selectedObject;
	private Object defaultObj;
	private int selectionPos;
	private boolean editMode = false;
	private boolean aceptAllObjects = false;
	private JList jlist = null;

	/**
	 * Konstruktor
	 * 
	 * @param d der DataHandler
	 */
	public SharedListModel(DataHandler d) {
		super();
		datahand = d;
	}

	/**
	 * Konstruktor mit initialem Daten-Vector
	 * 
	 * @param v Vector mit den Daten
	 */
	public SharedListModel(Vector v) {
		super();
		setData(v);
	}

	/**
	 * Setzt den Vector mit den Daten
	 * 
	 * @param v
	 */
	public void setData(Vector v) {
		// The vector is stored by reference, not copied. An empty vector leaves the previous
		// selection in place.
		delegate = v;
		if (delegate.size() > 0) {
			selectedObject = getElementAt(0);
		}
	}

	/**
	 * @param vec
	 * @param first
	 */
	public void resetData(Vector vec, boolean first) {
		// Overwrites the data in place without firing events. If first is set, index 0 is kept.
		// Example: [X,a,b,c] with [d,e] gives [X,d,e].
		int i;
		int offSet = 0;
		if (first) {
			offSet = 1;
		}

		for (i = delegate.size() - 1; i >= vec.size() + offSet; i--) {
			delegate.removeElementAt(i);
		}
		for (i = 0; i < vec.size(); i++) {
			if (i + offSet < delegate.size()) {
				delegate.setElementAt(vec.elementAt(i), i + offSet);
			}
			else {
				delegate.addElement(vec.elementAt(i));
			}

		}

		// The selection is re-resolved because the old object may no longer be in the list.
		setSelectedObject(selectedObject);
	}

	/**
	 * Setzt das default-objekt
	 * 
	 * @param obj das Objekt
	 */
	public void setDefaultObject(Object obj) {
		defaultObj = obj;
	}

	/**
	 * Setzt die Liste ueber die die Daten angezeigt werden
	 * 
	 * @param list die Liste
	 * @param b editierbar
	 */
	public void setList(JList list, boolean b) {
		jlist = list;
		editMode = b;
	}

	/**
	 * @param b For edit mode: Aceppt all objektcts
	 */
	public void setAceptAllObjects(boolean b) {
		aceptAllObjects = b;
	}

	/**
	 * @see javax.swing.DefaultListModel#size()
	 */
	public int size() {
		return delegate.size();
	}

	/**
	 * @see javax.swing.ListModel#getSize()
	 */
	public int getSize() {
		return delegate.size();
	}

	/**
	 * @see javax.swing.DefaultListModel#elements()
	 */
	public Enumeration elements() {
		return delegate.elements();
	}

	/**
	 * @see javax.swing.DefaultListModel#toString()
	 */
	public String toString() {
		return delegate.toString();
	}

	/**
	 * Selectiert ein DataObjekt ueber den Schluessel
	 * 
	 * @param wert der Schluessel
	 */
	public void selectDataObject(int wert) {
		if (datahand != null) {
			setSelectedItem(datahand.getDao(wert));
		}
		else {
			for (int i = 0; i < delegate.size(); i++) {
				if (delegate.elementAt(i) instanceof DataObject) {
					if (((DataObject)delegate.elementAt(i)).key == wert) {
						setSelectedItem(delegate.elementAt(i));
						return;
					}
				}
			}
			setSelectedObject(defaultObj);
		}
	}

	/**
	 * Setzt das Objekt
	 * 
	 * @param anObject das Objekt
	 */
	public void setSelectedObject(Object anObject) {
		// Fallback order: the object itself, then the default object, then the previous position
		// minus one, then 0. Example: selectionPos 3 with neither object present gives 2. An empty
		// list leaves the selection null. No event is fired.
		int pos = indexOf(anObject);

		if (pos == -1) {
			pos = indexOf(defaultObj);
			if (pos == -1) {
				if (size() > 0) {
					pos = selectionPos - 1;
					if (pos > -1 && pos < size()) {
						selectionPos = pos;
					}
					else {
						pos = 0;
					}
				}
			}
		}

		selectionPos = pos;
		selectedObject = getElementAt(selectionPos);
	}

	/**
	 * @see javax.swing.MutableComboBoxModel#setSelectedItem(java.lang.Object)
	 */
	public void setSelectedItem(Object anObject) {
		// contentsChanged(-1,-1) is the combo box signal for a changed selection, and it fires
		// only on a real change. Objects not in the list are accepted, and selectionPos is not
		// updated.
		if ((selectedObject != null && !selectedObject.equals(anObject))
				|| (selectedObject == null && anObject != null)) {
			selectedObject = anObject;
			contentsChanged(-1, -1);
		}
	}

	/**
	 * @see javax.swing.MutableComboBoxModel#getSelectedItem()
	 */
	public Object getSelectedItem() {
		return selectedObject;
	}

	/**
	 * @see javax.swing.DefaultListModel#indexOf(java.lang.Object)
	 */
	public int getSelectedIndex() {
		return indexOf(selectedObject);
	}

	/**
	 * @see javax.swing.DefaultListModel#indexOf(java.lang.Object)
	 */
	public int indexOf(Object elem) {
		// Null is never looked up, even if the list holds null elements.
		if (elem == null) {
			return -1;
		}

		return delegate.indexOf(elem);
	}

	/**
	 * @see com.inet.helpdesk.components.editablelist.MutableListModel#getIndexOf(java.lang.Object)
	 */
	public int getIndexOf(Object anObject) {
		return indexOf(anObject);
	}

	/**
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public Object getElementAt(int index) {
		if (index >= 0 && index < delegate.size()) {
			return delegate.elementAt(index);
		}

		return null;
	}

	/**
	 * @see com.inet.helpdesk.components.editablelist.MutableListModel#get(int)
	 */
	public Object get(int index) {
		return getElementAt(index);
	}

	/**
	 * @see javax.swing.DefaultListModel#elementAt(int)
	 */
	public Object elementAt(int index) {
		return getElementAt(index);
	}

	// TODO some work needed
	/**
	 * Adds the specified component to the end of this list.
	 *
	 * @param anObject		  the component to be added
	 * @see #insertElementAt
	 */
	public void addElement(Object anObject) {
		add(delegate.size(), anObject);
	}

	/**
	 * @see javax.swing.DefaultListModel#addElement(java.lang.Object)
	 */
	public void insertElementAt(Object obj, int index) {
		add(index, obj);
	}

	/**
	 * Inserts the specified object at the specified position in this list.
	 * Throws an {@code ArrayIndexOutOfBoundsException} if the index was invalid
	 * (elementIndex < 0 or elementIndex > getSize()).
	 *
	 * @param index		 position where the specified object is to be inserted
	 * @param element	   the object to be inserted
	 * @see #addElement
	 * @exception ArrayIndexOutOfBoundsException	if the index was invalid
	 */
	public void add(int index, Object element) {
		// The index must lie between 0 and size inclusive, or Vector throws.
		delegate.insertElementAt(element, index);

		if (datahand != null) {
			fire(ADD, index, index);
		}
		else {
			intervalAdded(index, index);
		}
	}

	/**
	 * Removes all of the elements from this list. After clearing the list
	 * selection is set to null. An {@code ListDataEvent} is then sent to each
	 * listener.
	 *
	 * @see #clear
	 */
	public void removeAllElements() {
		int lastIndex = delegate.size() - 1;

		// An empty list fires no event. Otherwise a single interval covers every removed element.
		if (lastIndex == -1) {
			return;
		}

		delegate.removeAllElements();
		selectedObject = null;

		if (datahand != null) {
			fire(REMOVE, 0, lastIndex);
		}
		else {
			intervalRemoved(0, lastIndex);
		}
	}

	/**
	 * Removes all of the elements from this list. After clearing the list
	 * selection is set to null. An {@code ListDataEvent} is then sent to each
	 * listener.
	 */
	public void clear() {
		removeAllElements();
	}

	// TODO Arbeit noetig hier
	/**
	 * Removes an element of this list. If the removed element was selected,
	 * the selection moves to a neighbouring element.
	 *
	 * @param anObject		  the component to be removed
	 * @see #removeElementAt
	 * @see #setSelectedItem
	 */
	public void removeElement(Object anObject) {
		removeIntern(delegate.indexOf(anObject));
	}

	/**
	 * Reference to the comletely vector of data
	 * 
	 * @return the data
	 */
	public Vector getDataVector() {
		return delegate;
	}

	/**
	 * Resets the vector of data<br>
	 * 
	 * @param sort sort the vector by display name
	 * @param added nodes are added
	 * @param positions positions in the list
	 */
	public void resetData(boolean sort, boolean added, int[] positions) {
		// Sorting assumes every element is a DataObject. positions must be given when added is
		// false, and holds the first and last index of the change.
		if (sort) {
			Collections.sort(delegate, DISPLAY_NAME_COMPARATOR);
		}

		if (added) {
			if (positions == null) {
				intervalAdded(0, delegate.size() - 1);
			}
			else {
				intervalAdded(positions[0], positions[1]);
			}
		}
		else {
			intervalRemoved(positions[0], positions[1]);
		}

		contentsChanged(0, delegate.size() - 1);
	}

	public void removeElementAt(int index) {
		removeIntern(index);
	}

	public Object remove(int index) {
		return removeIntern(index);
	}

	private Object removeIntern(int index) {
		Object rv = getElementAt(index);

		if (rv != null) {
			// The selection moves before removal, compared by identity. The first element passes
			// it to the next one, any other element to the previous one, and a sole element clears
			// it. An absent object gives index -1 and nothing happens.
			if (rv == selectedObject) {
				if (index == 0) {
					setSelectedItem(getSize() == 1 ? null : getElementAt(1));
				}
				else {
					setSelectedItem(getElementAt(index - 1));
				}
			}

			delegate.removeElementAt(index);

			if (datahand != null) {
				fire(REMOVE, index, index);
			}
			else {
				intervalRemoved(index, index);
			}
		}

		return rv;
	}

	/**
	 * @param typ
	 * @param startIndex
	 * @param endIndex
	 */
	private void fire(int typ, int startIndex, int endIndex) {
		datahand.fireEvents(typ, startIndex, endIndex);
	}

	public void instanceClose() {
		if (datahand != null) {
			datahand.removeModel(this);
		}
	}

	/**
	 * Sortiert die Liste mit einem Vergleicher.
	 * Die Selektion der Liste bleibt erhalten.
	 *  
	 * @param comper
	 */
	public void sort(Comparator<Object> comper) {

		if ( delegate.size() < 2 ) {
			return;
		}

		// setList must have been called, since the current JList selection is saved so it can be
		// restored after sorting.
		Object[] objs = jlist.getSelectedValues();
		Collections.sort(delegate, comper);
		contentsChanged(0, delegate.size() - 1);

		if (objs.length > 0) {
			int[] newWSelection = new int[objs.length];
			int min = delegate.size();

			for (int i = 0; i < objs.length; i++) {
				// equals decides the match, so duplicate elements map to their first index.
				newWSelection[i] = delegate.indexOf(objs[i]);

				if (newWSelection[i] < min) {
					min = newWSelection[i];
				}
			}

			jlist.setSelectedIndices(newWSelection);

			// The view scrolls only when the topmost selected element lies outside the visible
			// rows.
			if (min < jlist.getFirstVisibleIndex() || min > jlist.getLastVisibleIndex()) {
				jlist.ensureIndexIsVisible(min);
			}
		}
	}

	public boolean isCellEditable(int index) {
		return editMode;
	}

	/**
	 * Always returns true. With a DataHandler the value is not stored here. Without
	 * aceptAllObjects it is dropped and only the event fires.
	 */
	public boolean setValueAt(Object value, int index) {
		if (datahand != null) {
			fire(CHANGE, 0, index);
		}
		else {
			if (aceptAllObjects) {
				delegate.setElementAt(value, index);
			}
			contentsChanged(0, index);
		}

		return true;
	}

	/**
	 * Compares two DataObjects.
	 */
	public static final Comparator<Object> DISPLAY_NAME_COMPARATOR = new Comparator<Object>() {

		public int compare(Object o1, Object o2) {
			// Uses the client's Collator for locale-aware ordering. Elements that are not
			// DataObjects throw ClassCastException.
			return HelpDeskClient.getCollator().compare(((DataObject)o1).getDisplayString(), ((DataObject)o2).getDisplayString());
		}
	};
}
