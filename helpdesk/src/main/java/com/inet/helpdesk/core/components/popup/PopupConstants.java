/*
 * Shared property names fired on a popup invoker, action codes for mouse and key triggers, and the
 * separator character that path-style tree filters split on.
 */
package com.inet.helpdesk.core.components.popup;

public interface PopupConstants {

  final static String PROPERTY_TEXT_CHANGED = "PROPERTY_TEXT_CHANGED";
  final static String PROPERTY_POPUP_CLOSED = "PROPERTY_POPUP_CLOSED";
  final static String PROPERTY_POPUP_OPENED = "PROPERTY_POPUP_OPENED";

  final static int ACTION_MOUSE_PRESS = 0;
  final static int ACTION_MOUSE_DOUBLE_CLICK = 1;
  final static int ACTION_KEY_ENTER = 2;
  final static int ACTION_KEY_UP = 3;
  final static int ACTION_KEY_DOWN = 4;

  final static char SEP = '\\';

}
