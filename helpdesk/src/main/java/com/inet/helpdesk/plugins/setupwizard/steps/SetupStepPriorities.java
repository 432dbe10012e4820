/*
 * Collects the SetupStepPriority constants that setup steps return from getPriority, so their
 * relative order is kept in one place. Every constant except INIT_NEW_INSTALLATION carries its
 * numeric value in its name, for example priority4490 wraps 4490. The values are declared in
 * ascending order apart from one pair, and gaps are left between them, such as 9002, 9006, 9007
 * and 9008.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.setupwizard.api.SetupStepPriority;

/**
 * Holds priorities for various setup steps to ease on the management of the order in which they are run.
 */
public class SetupStepPriorities
{

  /**
   * The smallest value in this class.
   */
  public static final SetupStepPriority priority0 = new SetupStepPriority( 0 );

  public static final SetupStepPriority priority40 = new SetupStepPriority( 40 );

  public static final SetupStepPriority priority41 = new SetupStepPriority( 41 );

  public static final SetupStepPriority priority42 = new SetupStepPriority( 42 );

  public static final SetupStepPriority priority43 = new SetupStepPriority( 43 );

  public static final SetupStepPriority priority44 = new SetupStepPriority( 44 );

  public static final SetupStepPriority priority45 = new SetupStepPriority( 45 );

  public static final SetupStepPriority priority46 = new SetupStepPriority( 46 );

  public static final SetupStepPriority priority59 = new SetupStepPriority( 59 );

  public static final SetupStepPriority priority120 = new SetupStepPriority( 120 );

  public static final SetupStepPriority priority2501 = new SetupStepPriority( 2501 );

  public static final SetupStepPriority priority2595 = new SetupStepPriority( 2595 );

  public static final SetupStepPriority priority2700 = new SetupStepPriority( 2700 );

  public static final SetupStepPriority priority2901 = new SetupStepPriority( 2901 );

  public static final SetupStepPriority priority3501 = new SetupStepPriority( 3501 );

  public static final SetupStepPriority priority3502 = new SetupStepPriority( 3502 );

  public static final SetupStepPriority priority3503 = new SetupStepPriority( 3503 );

  public static final SetupStepPriority priority3504 = new SetupStepPriority( 3504 );

  public static final SetupStepPriority priority4490 = new SetupStepPriority( 4490 );

  public static final SetupStepPriority priority4491 = new SetupStepPriority( 4491 );

  public static final SetupStepPriority priority4496 = new SetupStepPriority( 4496 );

  public static final SetupStepPriority priority4511 = new SetupStepPriority( 4511 );

  public static final SetupStepPriority priority4560 = new SetupStepPriority( 4560 );

  public static final SetupStepPriority priority4565 = new SetupStepPriority( 4565 );

  public static final SetupStepPriority priority4570 = new SetupStepPriority( 4570 );

  public static final SetupStepPriority priority4601 = new SetupStepPriority( 4601 );

  public static final SetupStepPriority priority4603 = new SetupStepPriority( 4603 );

  public static final SetupStepPriority priority4800 = new SetupStepPriority( 4800 );

  public static final SetupStepPriority priority4900 = new SetupStepPriority( 4900 );

  public static final SetupStepPriority priority4902 = new SetupStepPriority( 4902 );

  public static final SetupStepPriority priority4920 = new SetupStepPriority( 4920 );

  public static final SetupStepPriority priority5000 = new SetupStepPriority( 5000 );

  public static final SetupStepPriority priority5571 = new SetupStepPriority( 5571 );

  public static final SetupStepPriority priority5795 = new SetupStepPriority( 5795 );

  public static final SetupStepPriority priority5800 = new SetupStepPriority( 5800 );

  public static final SetupStepPriority priority5820 = new SetupStepPriority( 5820 );

  public static final SetupStepPriority priority5821 = new SetupStepPriority( 5821 );

  public static final SetupStepPriority priority5822 = new SetupStepPriority( 5822 );

  public static final SetupStepPriority priority5840 = new SetupStepPriority( 5840 );

  public static final SetupStepPriority priority5990 = new SetupStepPriority( 5990 );

  /**
   * Declared before priority6002 despite its higher value. Declaration order has no effect on the
   * values, only on how the class reads.
   */
  public static final SetupStepPriority priority6003 = new SetupStepPriority( 6003 );

  public static final SetupStepPriority priority6002 = new SetupStepPriority( 6002 );

  public static final SetupStepPriority priority6004 = new SetupStepPriority( 6004 );

  public static final SetupStepPriority priority8103 = new SetupStepPriority( 8103 );

  /**
   * The initialisation of a new installation; it runs just before the initialisation of an update (9006).
   */
  public static final SetupStepPriority INIT_NEW_INSTALLATION = new SetupStepPriority( 9000 );

  /**
   * Lies between INIT_NEW_INSTALLATION (9000) and priority9006, leaving 9001 and 9003 to 9005
   * unused.
   */
  public static final SetupStepPriority priority9002 = new SetupStepPriority( 9002 );

  public static final SetupStepPriority priority9006 = new SetupStepPriority( 9006 );

  /**
   * Priority for the {@link Update244Step}
   */
  public static final SetupStepPriority priority9007 = new SetupStepPriority( 9007 );

  /**
   * Priority for the {@link AdHocTemplatesMigrationStep}
   */
  public static final SetupStepPriority priority9008 = new SetupStepPriority( 9008 );

  /**
   * The largest value in this class.
   */
  public static final SetupStepPriority priority25000 = new SetupStepPriority( 25000 );
}
