/*
 * Builds a readable label for a keyboard shortcut from the platform's menu shortcut modifier plus
 * any extra modifiers.
 */
package com.inet.helpdesk.util;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

public class I18N {
    public static String getShortcutLabel() {
        return getShortcutLabel(0);
    }

    public static String getShortcutLabel(int modfiers) {
        // OR-ing merges the caller's modifier bits with the platform mask, so 0 yields just the
        // platform key.
        return KeyEvent.getKeyModifiersText(modfiers | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    }
}
