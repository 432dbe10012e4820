/*
 * Holds immutable, validated count and size caps for reading and writing form archives, plus a
 * factory for the defaults.
 */
package com.inet.helpdesk.plugins.forms.server.archive;

import javax.annotation.Nonnull;

public final class FormArchiveLimits {
    /**
     * Default caps are 32 archives and 2,000 entries. Sizes are 25 MiB per entry, 100 MiB per
     * archive, for all decompressed entries and for an export, and 250 MiB across archives. Here
     * 100L * 1024L * 1024L is 104,857,600 bytes.
     */
    public static final int DEFAULT_MAX_ARCHIVES = 32;
    public static final long DEFAULT_MAX_ARCHIVE_BYTES = 100L * 1024L * 1024L;
    public static final long DEFAULT_MAX_TOTAL_ARCHIVE_BYTES = 250L * 1024L * 1024L;
    public static final int DEFAULT_MAX_ENTRIES = 2_000;
    public static final long DEFAULT_MAX_ENTRY_BYTES = 25L * 1024L * 1024L;
    public static final long DEFAULT_MAX_TOTAL_ENTRY_BYTES = 100L * 1024L * 1024L;
    public static final long DEFAULT_MAX_EXPORT_BYTES = 100L * 1024L * 1024L;

    /**
     * In the codec, maxArchiveBytes caps compressed input and maxEntryBytes caps each decompressed
     * entry. maxEntries and maxTotalEntryBytes act through DecodeBudget, and maxExportBytes caps
     * generated output.
     */
    private final int maxArchives;
    private final long maxArchiveBytes;
    private final long maxTotalArchiveBytes;
    private final int maxEntries;
    private final long maxEntryBytes;
    private final long maxTotalEntryBytes;
    private final long maxExportBytes;

    /**
     * Builds a new instance from the DEFAULT_ constants on every call.
     */
    @Nonnull
    public static FormArchiveLimits defaults() {
        return new FormArchiveLimits(DEFAULT_MAX_ARCHIVES, DEFAULT_MAX_ARCHIVE_BYTES,
                DEFAULT_MAX_TOTAL_ARCHIVE_BYTES, DEFAULT_MAX_ENTRIES, DEFAULT_MAX_ENTRY_BYTES,
                DEFAULT_MAX_TOTAL_ENTRY_BYTES, DEFAULT_MAX_EXPORT_BYTES);
    }

    /**
     * All seven values must be positive, and each total must be at least its per-item cap. For
     * example, maxEntryBytes of 50 MiB with maxTotalEntryBytes of 40 MiB throws
     * IllegalArgumentException, while equal values pass.
     */
    public FormArchiveLimits(int maxArchives, long maxArchiveBytes, long maxTotalArchiveBytes,
                             int maxEntries, long maxEntryBytes, long maxTotalEntryBytes,
                             long maxExportBytes) {
        if (maxArchives <= 0 || maxArchiveBytes <= 0 || maxTotalArchiveBytes <= 0 || maxEntries <= 0
                || maxEntryBytes <= 0 || maxTotalEntryBytes <= 0 || maxExportBytes <= 0
                || maxTotalArchiveBytes < maxArchiveBytes || maxTotalEntryBytes < maxEntryBytes) {
            throw new IllegalArgumentException("Archive limits must be positive and aggregate limits must not be smaller");
        }
        this.maxArchives = maxArchives;
        this.maxArchiveBytes = maxArchiveBytes;
        this.maxTotalArchiveBytes = maxTotalArchiveBytes;
        this.maxEntries = maxEntries;
        this.maxEntryBytes = maxEntryBytes;
        this.maxTotalEntryBytes = maxTotalEntryBytes;
        this.maxExportBytes = maxExportBytes;
    }

    public int getMaxArchives() { return maxArchives; }
    public long getMaxArchiveBytes() { return maxArchiveBytes; }
    public long getMaxTotalArchiveBytes() { return maxTotalArchiveBytes; }
    public int getMaxEntries() { return maxEntries; }
    public long getMaxEntryBytes() { return maxEntryBytes; }
    public long getMaxTotalEntryBytes() { return maxTotalEntryBytes; }
    public long getMaxExportBytes() { return maxExportBytes; }
}
