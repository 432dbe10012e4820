package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;

/**
 * A report that the migration reads and patches: a file of an older installation or an entry of the drive.
 */
public abstract class ReportSource {

    /**
     * @return the name of the report
     */
    public abstract String getName();

    /**
     * @return the path of the report, for the log
     */
    public abstract String getPath();

    /**
     * @return a stream of the content; the caller closes it
     * @throws IOException if the report can not be read
     */
    public abstract InputStream openInputStream() throws IOException;

    /**
     * @return a stream that replaces the content when it is closed; the caller closes it
     * @throws IOException if the report can not be written
     */
    public abstract OutputStream openOutputStream() throws IOException;

    /**
     * Returns the source of a report file.
     * @param file the file
     * @return the source
     */
    public static ReportSource fromFile( @Nonnull File file ) {
        return new ReportSource() {
            @Override
            public String getName() {
                return file.getName();
            }

            @Override
            public String getPath() {
                return file.getAbsolutePath();
            }

            @Override
            public InputStream openInputStream() throws IOException {
                return new FileInputStream( file );
            }

            @Override
            public OutputStream openOutputStream() throws IOException {
                return new FileOutputStream( file );
            }
        };
    }

    /**
     * Returns the source of a report in the drive.
     * @param entry the entry of the drive, with content
     * @return the source
     */
    public static ReportSource fromDriveEntry( @Nonnull DriveEntry entry ) {
        return new ReportSource() {
            @Override
            public String getName() {
                return entry.getName();
            }

            @Override
            public String getPath() {
                return entry.getPath();
            }

            @Override
            public InputStream openInputStream() throws IOException {
                return entry.getFeature( Content.class ).getInputStream();
            }

            @Override
            public OutputStream openOutputStream() {
                // the drive takes the new content as a whole, so it is collected until the stream is closed
                return new ByteArrayOutputStream() {
                    @Override
                    public void close() throws IOException {
                        entry.getFeature( Content.class ).setInputStream( new ByteArrayInputStream( toByteArray() ), null );
                    }
                };
            }
        };
    }
}
