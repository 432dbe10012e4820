/*
 * Holds shared SetupStepPriority constants, each named after the number it wraps, so setup steps
 * refer to one common set of ordering values rather than creating their own.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.setupwizard.api.SetupStepPriority;

/**
 * Priorities of the setup steps.
 */
public class StepPriorities {

    /**
     * The numbers are sparse, so a new priority can be placed between existing ones without
     * renumbering them, for example any value from 1 to 14 between PRIORITY_0 and PRIORITY_15.
     */
    public static final SetupStepPriority PRIORITY_0 = new SetupStepPriority(0);
    public static final SetupStepPriority PRIORITY_15 = new SetupStepPriority(15);
    public static final SetupStepPriority PRIORITY_40 = new SetupStepPriority(40);
    /**
     * PRIORITY_40 and PRIORITY_41 differ by one, so no other integer priority fits between these
     * two steps.
     */
    public static final SetupStepPriority PRIORITY_41 = new SetupStepPriority(41);
    public static final SetupStepPriority PRIORITY_59 = new SetupStepPriority(59);
    public static final SetupStepPriority PRIORITY_120 = new SetupStepPriority(120);
    public static final SetupStepPriority PRIORITY_126 = new SetupStepPriority(126);
    public static final SetupStepPriority PRIORITY_1111 = new SetupStepPriority(1111);
    public static final SetupStepPriority PRIORITY_2222 = new SetupStepPriority(2222);
    public static final SetupStepPriority PRIORITY_3333 = new SetupStepPriority(3333);
    /**
     * PRIORITY_3333 and PRIORITY_3338 differ by five, leaving only 3334 to 3337 for anything that
     * must sit between them.
     */
    public static final SetupStepPriority PRIORITY_3338 = new SetupStepPriority(3338);
    public static final SetupStepPriority PRIORITY_4444 = new SetupStepPriority(4444);
    public static final SetupStepPriority PRIORITY_4500 = new SetupStepPriority(4500);
    public static final SetupStepPriority PRIORITY_5556 = new SetupStepPriority(5556);
    public static final SetupStepPriority PRIORITY_8103 = new SetupStepPriority(8103);
    public static final SetupStepPriority PRIORITY_9000 = new SetupStepPriority(9000);
    public static final SetupStepPriority PRIORITY_9002 = new SetupStepPriority(9002);
    /**
     * PRIORITY_9000, PRIORITY_9002 and PRIORITY_9006 form a close cluster, so steps using them
     * keep their relative order with little room between.
     */
    public static final SetupStepPriority PRIORITY_9006 = new SetupStepPriority(9006);
    public static final SetupStepPriority PRIORITY_20000 = new SetupStepPriority(20000);
    public static final SetupStepPriority PRIORITY_25000 = new SetupStepPriority(25000);
}
