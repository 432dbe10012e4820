package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.usersearch.bubbles.UserSearchComponent;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Utility class to search for the 1st parent element of a defined type.
 */
public class FindAncestorUtils {

    /**
     * Searches for the 1st parent of the given type.
     *
     * @param component the child component
     * @return the related SearchPane
     */
    public static SearchPane findSearchPane(Component component) {
        // The component itself counts as a match. Returns null when the hierarchy ends without a
        // SearchPane.
        while (!(component instanceof SearchPane)) {
            Component parent = component.getParent();
            if (parent == null) {
                return null;
            }
            component = parent;
        }

        return (SearchPane)component;
    }

    /**
     *
     * Searches for the 1st parent of the given type.
     *
     * @param component the child component
     * @return the related UserSearchComponent
     */
    public static UserSearchComponent findUserSearchComponent(Component component) {
        // Same walk as findSearchPane: the component itself counts, and null is returned at the
        // top of the hierarchy.
        while (!(component instanceof UserSearchComponent)) {
            Component parent = component.getParent();
            if (parent == null) {
                return null;
            }
            component = parent;
        }
        return (UserSearchComponent)component;
    }

    /**
     * Searches for the 1st parent of the given type.
     *
     * @param comp child component
     * @return the related ListContainer
     */
    public static ListContainer findUserListContainer(Component comp) {
        // Recursive form: the component itself is checked first, then each parent in turn.
        if (!(comp instanceof ListContainer)) {
            return findUserListContainer(comp.getParent());
        } else {
            return (ListContainer)comp;
        }
    }

    /**
     * Searches for the 1st parent of the given type.
     *
     * @param comp child component
     * @return the related JScrollPane
     */
    public static JScrollPane findScrollPane(Component comp) {
        // Same recursive walk as findUserListContainer, for the nearest JScrollPane.
        if (!(comp instanceof JScrollPane)) {
            comp = findScrollPane(comp.getParent());
            return (JScrollPane)comp;
        } else {
            return (JScrollPane)comp;
        }
    }
}
