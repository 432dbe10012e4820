/*
 * Builds comparators that order Auftrag objects by one chosen field and direction for a client
 * language. getComparator packs the stored settings into a SortingComparator. That comparator
 * first puts tickets changed at or after a sync time ahead of older ones, then compares the chosen
 * field's values. Strings are ranked with a collator for the locale, and ties are broken by order
 * id. equals compares language, field and type, but not the sync time.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.model.general.Sorting;

import java.sql.Timestamp;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Classification;
import srv.controller.ticket.attributes.User;

public class AuftragsSorter {

    private Sorting.SortField sortField;

    /**
     * Defaults only matter for the private no-argument constructor; the public constructor
     * overwrites all four fields.
     */
    private Sorting.SortType sortType = Sorting.SortType.ORIGINAL;

    private String clientLanguage = "de";

    /**
     * Compared with Timestamp.getTime(), so it is in epoch milliseconds; zero or below turns the
     * grouping off.
     */
    private long groupByLastSync;

    public AuftragsSorter(Sorting.SortField sortField, Sorting.SortType sortType, String clientLanguage, long groupByLastSync) {
        this.sortField = sortField;
        this.sortType = sortType;
        this.clientLanguage = clientLanguage;
        this.groupByLastSync = groupByLastSync;
    }

    private AuftragsSorter() {
    }

    public Sorting.SortField getSortField() {
        return sortField;
    }

    public Sorting.SortType getSortType() {
        return sortType;
    }

    public String getClientLanguage() {
        return clientLanguage;
    }

    public long getGroupByLastSync() {
        return groupByLastSync;
    }

    @SuppressWarnings("synthetic-access")
    public Comparator<Auftrag> getComparator() {
        // Joins the client language with the JVM default country, so "en" on a machine whose
        // default country is DE gives en_DE.
        return new SortingComparator(sortField, sortType, new Locale(clientLanguage, Locale.getDefault().getCountry()),
                groupByLastSync);
    }

    private static class SortingComparator implements Comparator<Auftrag> {

        private final Sorting.SortField sortField;

        private final Sorting.SortType sortType;

        private final Locale locale;

        private long lastSync;

        public SortingComparator(Sorting.SortField sortField, Sorting.SortType sortType, Locale locale, long lastSync) {
            this.sortField = sortField;
            this.sortType = sortType;
            this.locale = locale;
            this.lastSync = lastSync;
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public int compare(Auftrag o1, Auftrag o2) {
            // A ticket changed at or after lastSync sorts before one changed earlier, whatever the
            // sort type. For example, with lastSync 1000, times 1500 and 900 return -1. If either
            // timestamp is null, grouping is skipped and the field decides.
            if (lastSync > 0) {
                Timestamp d1 = o1.getLastChanged();
                Timestamp d2 = o2.getLastChanged();
                if (d1 != null && d2 != null) {
                    if (d1.getTime() >= lastSync) {
                        if (d2.getTime() < lastSync) {
                            return -1;
                        }
                    } else if (d2.getTime() >= lastSync) {
                        if (d1.getTime() < lastSync) {
                            return 1;
                        }
                    }
                }
            }
            Comparable comp1 = o1 != null ? getComparableField(o1) : null;
            Comparable comp2 = o2 != null ? getComparableField(o2) : null;
            // A null value sorts first only for ASCENDING; for any other type, ORIGINAL included,
            // it sorts last. Two nulls return 0 without the order-id tie-break.
            if (comp1 == null) {
                return comp2 == null ? 0 : (sortType == Sorting.SortType.ASCENDING) ? -1 : 1;
            }
            if (comp2 == null) {
                return (sortType == Sorting.SortType.ASCENDING) ? 1 : -1;
            }
            int compareResult = 0;
            // Only a pair of Strings uses the collator; mixed or other types use their own
            // compareTo. Any type other than ASCENDING reverses the operands.
            if ((comp1 instanceof String) && (comp2 instanceof String)) {
                RuleBasedCollator collator = getRuleBasedCollator();
                compareResult = (sortType == Sorting.SortType.ASCENDING) ? collator.compare((String)comp1, (String)comp2)
                        : collator.compare((String)comp2, (String)comp1);
            } else {
                compareResult = sortType == Sorting.SortType.ASCENDING ? comp1.compareTo(comp2) : comp2.compareTo(comp1);
            }
            // Equal values fall back to order id, higher id first and independent of sort type:
            // ids 12 and 7 give 7 - 12 = -5, so 12 comes first.
            if (compareResult == 0) {
                return o2.getOrderID() - o1.getOrderID();
            }
            return compareResult;
        }

        private Comparable<?> getComparableField(Auftrag auf) {
            if (sortField == Sorting.SortField.TICKETID) {
                return auf.getTicketID();
            }
            if (sortField == Sorting.SortField.STATUSID) {
                return auf.getStatus();
            }
            if (sortField == Sorting.SortField.PRIOID) {
                return auf.getPriority().getKey();
            }
            if (sortField == Sorting.SortField.SUBJECT) {
                return auf.getSubject();
            }
            // The owner is read once here and used by both the TICKETOWNER and the CUSTOMER
            // branches.
            User owner = auf.getUser();
            if (sortField == Sorting.SortField.TICKETOWNER) {
                if (owner == null) {
                    return "";
                }
                // Uses the surname when it is non-empty; otherwise it uses the display name. A
                // missing owner becomes "" and sorts like an empty string, not like null.
                if (owner.getNachname() != null && owner.getNachname().length() > 0) {
                    return owner.getNachname();
                }
                return owner.getDisplayName();
            }
            if (sortField == Sorting.SortField.LASTMODIFIED) {
                return auf.getLastChanged();
            }
            if (sortField == Sorting.SortField.UNREAD) {
                // Yields a Boolean that is true for status 0, 100 or 101, so in ascending order
                // false values come before true ones.
                return auf.getStatus() == 0 || auf.getStatus() == 100 || auf.getStatus() == 101;
            }
            // Returning null makes every pair compare as 0 unless the sync grouping already
            // decided the order.
            if (sortField == Sorting.SortField.CONTACTNAME) {
                return null;
            }
            if (sortField == Sorting.SortField.CATEGORY) {
                return auf.getCategory().getCompareString();
            }
            if (sortField == Sorting.SortField.CUSTOMER) {
                return owner != null ? owner.getGebaeude().getCompareString() : "";
            }
            if (sortField == Sorting.SortField.CLASSIFICATION) {
                final Classification classification = (Classification)auf.getAttribut(Auftrag.Field.KLASSIFIZIERUNG);
                return classification.getCompareString();
            }
            if (sortField == Sorting.SortField.RESOURCE) {
                return (auf.getResource().getCompareString());
            }
            // Any field not handled above also yields null and so leaves the order to the sync
            // grouping alone.
            return null;
        }

        private RuleBasedCollator getRuleBasedCollator() {
            return Sorting.SortingComparator.getRuleBasedCollator(locale);
        }
    }

    /**
     * groupByLastSync is not compared, so sorters that differ only in sync time are equal. Objects
     * of other types fall back to identity equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AuftragsSorter) {
            AuftragsSorter sorting = (AuftragsSorter)obj;
            boolean equals = true;
            equals &= clientLanguage == null ? sorting.clientLanguage == null : clientLanguage.equals(sorting.clientLanguage);
            equals &= sortField == null ? sorting.sortField == null : sortField.equals(sorting.sortField);
            equals &= sortType == null ? sorting.sortType == null : sortType.equals(sorting.sortType);
            return equals;
        }
        return super.equals(obj);
    }

}
