package com.inet.helpdesk.util;

/**
 * Interface for DbDialog based dialogs which allow checks on some action occurr.
 */
public interface ChangePermission extends DbFieldValueChangeListener
{
	/**
	 * Flag to mark data was loaded.
	 */
	public static final int DATA_LOAD = 0;

	/**
	 * Flag to mark a moving action was started.
	 */
	public static final int MOVE = 1;

	/**
	 * Flag to mark data will be stored.
	 */
	public static final int BEFORE_UPDATE = 2;

	/**
	 * Flag to mark data was stored.
	 */
	public static final int AFTER_UPDATE = 3;

	/**
	 * Flag to mark escape key was pressed.
	 */
	public static final int ESCAPE = 4;

	/**
	 * Flag to mark an error occurs while data update.
	 */
	public static final int UPDATE_ERROR = 5;
	/**
	 * Flag to mark a delete action is about to happen.
	 */
	public static final int ASK_FOR_DELETE = 6;

	/**
	 * Flag to mark a new data dialog was opened.
	 */
	public static final int NEW_RECORD = 7;
	/**
	 * Flag if the selection was renamed
	 */
	public static final int RENAME = 8;

	/**
	 * Flag to mark loading of data failed
	 */
	public static final int LOAD_FAILD = 9;

	/**
	 * Flag if an entry was selected by a click, while changes may be unsaved
	 */
	public static final int CLICK_SELECT = 10;

	/**
	 * Checks permission for created dialog.
	 * @param type The type.
	 * @return Die Erlaubnis als Boolean.
	 */
	public boolean isAllowed(int type);

	/**
	 * Notice for the user about the action.
	 * @param type The type.
	 * @param obj The object.
	 */
	public void notice(int type, Object obj);

}
