package com.inet.helpdesk.dialogs.userselection;

import com.inet.helpdesk.components.table.UsernameCellRenderer;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;

import java.text.Collator;
import java.util.Comparator;

/**
 * This is a user comparator, everything necessary to compare two users is in this class.
 */
public class UserComparator implements Comparator<UserModel> {


    /**
     * Determines by wich value we compare the user.
     */
    private int compareType;
    /**
     * The collator used to compare static strings.
     */
    private Collator collator;

    /**
     * The default constructor for an user comparator.
     * @param compareType Type of comparison: 1 (surname, then first name),<br>
     *          2 (first name, then surname), 3 (e-mail, then user name)
     *          or any other value for the user name only
     * @param collator the collator to use,
     */
    public UserComparator(int compareType, Collator collator) {
        this.compareType  = compareType;
        this.collator = collator;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(UserModel user1, UserModel user2) {
        // The primary key decides first, and the secondary key is read only on a tie. For example,
        // type 1 compares surnames and falls back to first names when both are "Smith".
        String value1 = getCompareValue(user1, false);
        String value2 = getCompareValue(user2, false);

        int result = internalCompare(value1, value2);
        if (result==0) {
            value1  = getCompareValue(user1, true);
            value2  = getCompareValue(user2, true);

            result  = internalCompare(value1, value2);
        }

        return result;
    }

    /**
     * Compares two values with the collator, empty values are sorted last.
     *
     * @param value1
     * @param value2
     * @return the result of the comparison - <b>zero</b> if no
     * inequality can be found.
     */
    protected int internalCompare(String value1, String value2) {

        // Empty sorts after non-empty: ("", "Abe") gives 1 and ("Abe", "") gives -1. Two empty or
        // two non-empty values go to the collator. Neither value may be null.
        return (value1.length()==0 && value2.length()>0) ? 1:((value1.length()>0 && value2.length()==0) ? -1:collator.compare(value1, value2));
    }

    /**
     * @param user
     * @param secondCompare
     * @return the value to compare the users by. This uses {@link #compareType}
     * to determine, which value should be taken for comparison.
     */
    protected String getCompareValue(UserModel user, boolean secondCompare) {
        String value;
        if (compareType==1) {
            value = secondCompare ? user.getFirstname()   :user.getSurname();
        } else if (compareType==2) {
            value = secondCompare ? user.getSurname()   :user.getFirstname();
        } else if (compareType==3) {
            value = secondCompare ? UsernameCellRenderer.getUserNameWithOutDomain(user.getUsername()):user.getEmail();
        } else {
            // Here both passes use the user name, so the tie-break repeats the first comparison.
            value = UsernameCellRenderer.getUserNameWithOutDomain(user.getUsername());
        }

        // Null fields become "" so that internalCompare can call length() and empty fields sort
        // last.
        return value==null ? "":value;
    }

}
