package com.inet.helpdesk.plugins.maintenance.server.dbmigration.runner;

import com.inet.annotations.JsonData;
import com.inet.dbupdater.UpdaterEvent;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.data.MigrateDbSettings;

/**
 * Status object to show the frontend all changes of the DbMigrationRunner.
 */
@JsonData
public class DbMigrationStatus {

   /**
    * Running is true while migrating. Finished is true only after migrateDB succeeds. After a
    * failure both are false and error is set.
    */
   private boolean running;

   private boolean finished;

   private String error;

   /**
    * Null when the status was built from an UpdaterEvent; the two constructors fill either this or
    * the event, never both.
    */
   private String currentJob;

   /**
    * The runner sets this as a percent from 0 to 100, and to 0 once it has finished or failed.
    */
   private int progress;

   private MigrateDbSettings targetDB;

   /**
    * Transient, so the UpdaterEvent is not transferred to the frontend.
    */
   private transient UpdaterEvent updaterEvent;

   /**
    * Empty constructor for Json.
    */
   public DbMigrationStatus() {
   }

   /**
    * Create a DbMigrationStatus with a fixed job message.
    *
    * @param running is still running
    * @param finished finished migration
    * @param error error or null
    * @param currentJob message about current job
    * @param progress progress in percent
    * @param targetDB selected target database
    */
   public DbMigrationStatus( boolean running, boolean finished, String error, String currentJob, int progress,
                             MigrateDbSettings targetDB ) {
      this.running = running;
      this.finished = finished;
      this.error = error;
      this.currentJob = currentJob;
      this.progress = progress;
      this.targetDB = targetDB;
   }

   /**
    * Create a DbMigrationStatus with the DBUpdater API UpdaterEvent, which has an update message.
    *
    * @param running is still running
    * @param finished finished migration
    * @param error error or null
    * @param updaterEvent DBUpdater API class for update messages
    * @param progress progress in percent
    * @param targetDB selected target database
    */
   public DbMigrationStatus( boolean running, boolean finished, String error, UpdaterEvent updaterEvent, int progress,
                             MigrateDbSettings targetDB ) {
      this.running = running;
      this.finished = finished;
      this.error = error;
      // The event is transient, so the frontend gets progress and targetDB but no job text for
      // event-based statuses.
      this.updaterEvent = updaterEvent;
      this.progress = progress;
      this.targetDB = targetDB;
   }

   /**
    * Checks if the migration is still running.
    *
    * @return boolean running
    */
   public boolean isRunning() {
      return running;
   }

   /**
    * Checks if the migration is finished.
    *
    * @return boolean finished
    */
   public boolean isFinished() {
      return finished;
   }

   /**
    * Get the error of the migration.
    *
    * @return error or null
    */
   public String getError() {
      return error;
   }

   /**
    * Get an UpdaterEvent as update information.
    * This function can only be used on serverside.
    *
    * @return UpdaterEvent
    */
   public UpdaterEvent getUpdaterEvent() {
      // Null for statuses built with a fixed message, and after JSON transfer.
      return updaterEvent;
   }

   /**
    * Get a fixed update message
    *
    * @return fixed update message
    */
   public String getCurrentJob() {
      return currentJob;
   }

   /**
    * Get the progress in percent.
    *
    * @return progress in percent
    */
   public int getProgress() {
      return progress;
   }

   /**
    * Get the target db.
    *
    * @return target db
    */
   public MigrateDbSettings getTargetDB() {
      return targetDB;
   }
}
