package com.inet.helpdesk.dialogs.userselection;

import com.inet.helpdesk.dialogs.orderdata.model.UserModel;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares two user nodes.
 */
public class UserNodeComparator implements Comparator<UserNode> {


    private UserComparator userComparator;

    /**
     * The default constructor for an user node comparator.
     * @param compareType Type of comparison, see {@link UserComparator#UserComparator(int, Collator)}
     * @param collator the collator to use,
     */
    public UserNodeComparator(int compareType, Collator collator) {
        userComparator = new UserComparator(compareType, collator);
    }

    /**
     * Creates an user node comparator that uses the given user comparator.
     * @param userComparator the user comparator to use
     */
    public UserNodeComparator(UserComparator userComparator) {
        this.userComparator = userComparator;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(UserNode o1, UserNode o2) {
        UserModel user1  = o1.getUserObject();
        UserModel user2  = o2.getUserObject();

        return userComparator.compare(user1, user2);
    }


    /**
     * Compares a user node with a string.
     *
     * @param userNode the UserNode to compare.
     * @param toCompare the string to compare the usernode with.
     * @return the result of the comparison.
     */
    public int compare(UserNode userNode, String toCompare) {
        // This compares a node against typed text, which may hold both keys split by a space or
        // comma.
        String value1 = userComparator.getCompareValue(userNode.getUserObject(), false);
        // A node with an empty primary key sorts after any text, even empty text.
        if (value1.length()==0) {
            return 1;
        }
        else if (value1.length()<toCompare.length()
                && ((toCompare.charAt(value1.length())==' ' || toCompare.charAt(value1.length())==','))) {
            // The split applies only when the character right after the primary key's length is a
            // separator. For example, with type 1 and surname "Smith", "Smith John" splits into
            // "Smith" and "John". The second part is then compared in full with the first name,
            // not as a prefix.
            String firstPart = toCompare.substring(0,value1.length());
            int result = userComparator.internalCompare(value1, firstPart);
            if (result==0) {
                // the rest after the separator is compared with the second value
                String secondPart = toCompare.substring(value1.length() + 1).trim();
                if (secondPart.length()==0) {
                    return result;
                } else {
                    return userComparator.internalCompare(userComparator.getCompareValue(userNode.getUserObject(), true), secondPart);
                }
            } else {
                return result;
            }
        }
        // Without a separator at that position, the whole text is compared with the primary key
        // alone.
        return userComparator.internalCompare(value1, toCompare);
    }

}
