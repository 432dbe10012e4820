/*
 * Orders attachments by file name, ignoring letter case; for equal names, the most recently
 * modified comes first. getInstance hands out one shared instance.
 */
package com.inet.helpdesk.plugins.attachments.client.gui.model;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.util.Comparator;

public class AttachmentSorter implements Comparator<AttachmentDescription> {

    private static AttachmentSorter sorter = new AttachmentSorter();

    public static AttachmentSorter getInstance() {
        return sorter;
    }

    @Override
    public int compare(AttachmentDescription o1, AttachmentDescription o2) {
        int compareResult = 0;

        compareResult = compareName(o1, o2);

        if (compareResult == 0) {
            compareResult = compareDate(o1, o2);
        }

        return compareResult;
    }

    private int compareDate(AttachmentDescription o1, AttachmentDescription o2) {
        // The arguments are swapped so that larger timestamps sort first: an attachment modified
        // at 2000 comes before one modified at 1000.
        return Long.compare(o2.getLastModified(), o1.getLastModified());
    }

    private int compareName(AttachmentDescription o1, AttachmentDescription o2) {
        // Uppercasing makes "a.txt" and "A.TXT" compare equal, so the date then decides.
        // toUpperCase uses the default locale.
        String name1 = o1.getFileName().toUpperCase();
        String name2 = o2.getFileName().toUpperCase();
        return name1.compareTo(name2);
    }
}
