/*
 * Turns a form into a ZIP stream and builds a form back from one, with size and count limits on
 * both directions. On export, the caller's stream is wrapped in a LimitedOutputStream, and the
 * archive gets the PersistedForm JSON as form.json, then the form icon, then each field image.
 * Image names come from FormsPersistence.getImageFileName, so export and import use the same
 * names. On import, readEntries first loads every entry into an in-memory map, checking paths,
 * duplicates and byte counts. readFormEntries then parses form.json and attaches icon and image
 * bytes found by name. A DecodeBudget passed to several reads makes entry and byte totals add up
 * across those archives.
 */
package com.inet.helpdesk.plugins.forms.server.archive;

import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.helpdesk.plugins.forms.server.internal.FormsPersistence;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistedForm;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Codec for a portable form archive (a ZIP file with the form definition stored in a
 * {@link #FORM_JSON_ENTRY} entry plus optional logo/step image entries).
 *
 * <p>This is the single place that knows how a form is written to and read from a ZIP
 * stream.</p>
 */
public final class FormArchiveCodec {

    @Nonnull
    public static final String FORM_JSON_ENTRY = "form.json";

    private FormArchiveCodec() {
    }

    /**
     * Writes the given form as a ZIP archive to the provided stream.
     *
     * @param output the stream to write the ZIP archive to
     * @param form   the form to export
     * @throws IOException if reading the form image data fails
     */
    public static void writeForm( @Nonnull OutputStream output, @Nonnull HDForm form ) throws IOException {
        // Uses the default limits, so the generated archive may grow to 100 MiB before writing
        // fails.
        writeForm(output, form, FormArchiveLimits.defaults());
    }

    /**
     * Every byte the ZIP stream emits goes through a LimitedOutputStream capped at
     * limits.getMaxExportBytes(). Going past the cap throws a FormArchiveLimitException whose
     * isExport() is true, and part of the archive may already have reached output by then.
     */
    public static void writeForm( @Nonnull OutputStream output, @Nonnull HDForm form,
                                  @Nonnull FormArchiveLimits limits ) throws IOException {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(form, "form");
        Objects.requireNonNull(limits, "limits");
        // PersistedForm supplies both the section list and the icon name, so the names written
        // here match what readFormEntries looks up.
        PersistedForm persisted = new PersistedForm(form);
        final ZipOutputStream zip = new ZipOutputStream(new LimitedOutputStream(output, limits.getMaxExportBytes()));
        putJson(zip, FORM_JSON_ENTRY, persisted);
        IconProvider formIcon = form.getIcon();
        if (formIcon != null) {
            // putAsset rejects a null or empty name, so a form that has an icon must also yield a
            // persisted icon name or the export fails.
            putAsset(zip, persisted.getIconName(), formIcon);
        }

        for (FormSection section : persisted.getSections()) {
            for (FormField field : section.getFields()) {
                // A field gets an image entry only when it has both an imageextension value and an
                // image.
                String extension = field.getValues().get("imageextension");
                if (extension != null && field.getImage() != null) {
                    String imageName = FormsPersistence.getImageFileName(form.getId(), field, extension);
                    putAsset( zip, imageName, field.getImage() );
                }
            }
        }
        // finish writes the ZIP central directory without closing the caller's stream.
        zip.finish();
    }

    /**
     * Reads a form from a portable ZIP archive stream.
     *
     * @param input the stream wrapping the ZIP archive
     * @return the imported form
     * @throws IOException if the stream cannot be read, the JSON is malformed, or required entries are missing
     */
    @Nonnull
    public static HDForm readForm( @Nonnull InputStream input ) throws IOException {
        return readForm(input, FormArchiveLimits.defaults());
    }

    @Nonnull
    public static HDForm readForm( @Nonnull InputStream input, @Nonnull FormArchiveLimits limits ) throws IOException {
        // A fresh DecodeBudget makes the entry count and the decompressed total apply to this
        // archive alone.
        return readForm(input, limits, new DecodeBudget(limits));
    }

    /**
     * Sharing one budget across calls makes maxEntries and maxTotalEntryBytes cover all those
     * archives together. maxArchiveBytes and maxEntryBytes still apply to each archive and entry
     * on its own.
     */
    @Nonnull
    public static HDForm readForm( @Nonnull InputStream input, @Nonnull FormArchiveLimits limits,
                                   @Nonnull DecodeBudget budget ) throws IOException {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(limits, "limits");
        Objects.requireNonNull(budget, "budget");
        // All entries are buffered first, so form.json may sit anywhere in the archive.
        Map<String, byte[]> entries = readEntries(input, limits, budget);
        return readFormEntries(entries);
    }

    @Nonnull
    public static HDForm readFormEntries( @Nonnull Map<String, byte[]> entries ) throws IOException {
        Objects.requireNonNull(entries, "entries");
        final byte[] json = entries.get(FORM_JSON_ENTRY);
        if (json == null) {
            // FileNotFoundException is a subclass of IOException, which lets callers tell a
            // missing definition apart from a broken one.
            throw new FileNotFoundException("No " + FORM_JSON_ENTRY + " in form archive");
        }

        final PersistedForm persisted;
        try {
            persisted = new Json().fromJson(new ByteArrayInputStream(json), PersistedForm.class);
        } catch (JsonException ex) {
            // The message stays generic, while the parser error is kept as the cause.
            IOException error = new IOException("Invalid " + FORM_JSON_ENTRY + " in form archive");
            error.initCause(ex);
            throw error;
        }
        // Only these five values are required; title, submit settings and the start page values
        // may be null or default.
        if (persisted == null || persisted.getId() == null || persisted.getName() == null
                || persisted.getParentFolderId() == null || persisted.getSections() == null) {
            throw new IOException(FORM_JSON_ENTRY + " does not contain a complete form");
        }
        // A null icon name, or a name with no matching entry, yields no icon instead of an error.
        IconProvider icon = providerFor(entries, persisted.getIconName());
        HDForm form = new HDForm(persisted.getName(), persisted.getId(), persisted.getParentFolderId(), persisted.getTitle(),
                persisted.getSections(), persisted.isActivated(), icon,
                persisted.getSubmitType(), persisted.isShowOnStartPage(),
                persisted.getStartPageLinkName(), persisted.getStartPageLinkDescription(), persisted.isUseFormLogo(),
                persisted.getSubmitButtonLabel(), persisted.getMaxAttachmentSizeMb(),
                persisted.getLinkPresetFieldKeys());

        for (FormSection section : form.getSections()) {
            for (FormField field : section.getFields()) {
                // Fields without imageextension carry no image. A field whose image entry is
                // absent keeps no image rather than failing the import.
                String extension = field.getValues().get("imageextension");
                if (extension == null) {
                    continue;
                }
                String imageName = FormsPersistence.getImageFileName(form.getId(), field, extension);
                IconProvider image = providerFor(entries, imageName);
                if (image != null) {
                    field.restoreIcon(image);
                }
            }
        }
        return form;
    }

    /**
     * Copies one provider's data into a new entry; the provider stream is closed even when copying
     * fails.
     */
    private static void putAsset( @Nonnull ZipOutputStream zip, @Nullable String name,
                                  @Nonnull IconProvider provider ) throws IOException {
        if (name == null || name.isEmpty()) {
            throw new IOException("Form asset has no archive name");
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream input = provider.openStream()) {
            IOFunctions.copyData(input, zip);
        }
        zip.closeEntry();
    }

    private static void putJson( @Nonnull ZipOutputStream zip, @Nonnull String name, @Nonnull Object value )
            throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        new Json().toJson(value, zip);
        zip.closeEntry();
    }

    /**
     * Reads all entries of an archive into a map of entry name to content.
     *
     * @param input the stream wrapping the ZIP archive
     * @return map of entry name to content bytes
     * @throws IOException if the stream cannot be read or is not a valid ZIP
     */
    @Nonnull
    public static Map<String, byte[]> readEntries( @Nonnull InputStream input ) throws IOException {
        // Uses default limits and a fresh budget.
        return readEntries(input, FormArchiveLimits.defaults());
    }

    @Nonnull
    public static Map<String, byte[]> readEntries( @Nonnull InputStream input,
                                                   @Nonnull FormArchiveLimits limits ) throws IOException {
        return readEntries(input, limits, new DecodeBudget(limits));
    }

    /** Aggregate budget shared by multiple archives decoded within one operation. */
    public static final class DecodeBudget {
        private final FormArchiveLimits limits;
        /**
         * Counts every entry charged so far, directory entries included, across all archives read
         * with this budget.
         */
        private int entries;
        private long decompressedBytes;

        public DecodeBudget(@Nonnull FormArchiveLimits limits) {
            this.limits = Objects.requireNonNull(limits, "limits");
        }

        /**
         * The increment comes first, so with the default cap of 2,000 the 2,001st entry throws.
         */
        void chargeEntry() throws IOException {
            if (++entries > limits.getMaxEntries()) {
                throw new FormArchiveLimitException("Form ZIP contains too many entries");
            }
        }

        void chargeBytes(long bytes) throws IOException {
            // Written as decompressedBytes > max - bytes, so the sum is never formed and cannot
            // overflow. For example, with a max of 100 MiB and 4,096 bytes left, a 4,096-byte read
            // still fits but an 8,192-byte read throws.
            if (bytes < 0 || decompressedBytes > limits.getMaxTotalEntryBytes() - bytes) {
                throw new FormArchiveLimitException("Form ZIP decompressed data exceeds configured limit");
            }
            decompressedBytes += bytes;
        }
    }

    /**
     * Returns file entries in archive order, keyed by normalized name; directory entries are
     * checked and counted but not stored.
     */
    @Nonnull
    public static Map<String, byte[]> readEntries( @Nonnull InputStream input,
                                                   @Nonnull FormArchiveLimits limits,
                                                   @Nonnull DecodeBudget budget ) throws IOException {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(limits, "limits");
        Objects.requireNonNull(budget, "budget");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Names are compared without a trailing slash, so a directory "images/" and a file
        // "images" count as duplicates.
        Set<String> canonicalNames = new HashSet<>();
        // The compressed-byte cap applies to the raw input before ZIP decoding and starts again at
        // zero on each call.
        try (ZipInputStream zip = new ZipInputStream(new LimitedInputStream(input, limits.getMaxArchiveBytes()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                budget.chargeEntry();
                String name = normalizeEntryName(entry.getName());
                String canonicalName = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
                if (!canonicalNames.add(canonicalName)) {
                    throw new IOException("Duplicate form ZIP entry: " + name);
                }
                if (!entry.isDirectory()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Each file entry is bounded both by maxEntryBytes and by the shared budget.
                    copyEntry(zip, bytes, limits.getMaxEntryBytes(), budget);
                    entries.put(name, bytes.toByteArray());
                } else if (name.isEmpty()) {
                    throw new IOException("Form ZIP contains an invalid directory entry");
                }
                zip.closeEntry();
            }
        } catch (ZipException ex) {
            throw new IOException("Invalid form ZIP archive", ex);
        }
        return entries;
    }

    @Nonnull
    static String normalizeEntryName( @Nonnull String path ) throws IOException {
        Objects.requireNonNull(path, "path");
        if (path.isEmpty() || path.startsWith("/") || path.startsWith("\\")) {
            throw new IOException("Form ZIP contains an unsafe entry path");
        }
        String normalized = path.replace('\\', '/');
        String withoutTrailingSlash = normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
        if (withoutTrailingSlash.isEmpty()) {
            throw new IOException("Form ZIP contains an unsafe entry path");
        }
        // The -1 limit keeps trailing empty parts, so "a//" (which becomes "a/" after stripping
        // one slash) and "a//b" both yield an empty part and are rejected.
        for (String component : withoutTrailingSlash.split("/", -1)) {
            if (component.isEmpty() || ".".equals(component) || "..".equals(component)) {
                throw new IOException("Form ZIP contains an unsafe entry path: " + path);
            }
        }
        return normalized;
    }

    /**
     * The per-entry count is checked before the chunk is charged or written. An oversized entry
     * therefore fails without its last chunk reaching the budget or the output.
     */
    private static void copyEntry( @Nonnull InputStream input, @Nonnull OutputStream output, long maxEntryBytes,
                                   @Nonnull DecodeBudget budget )
            throws IOException {
        byte[] buffer = new byte[8192];
        long entryBytes = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            entryBytes += read;
            if (entryBytes > maxEntryBytes) {
                throw new FormArchiveLimitException("Form ZIP decompressed data exceeds configured limit");
            }
            budget.chargeBytes(read);
            output.write(buffer, 0, read);
        }
    }

    /**
     * Counts only the bytes the wrapped stream actually returns; end of stream and zero-length
     * reads add nothing.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private final long maximum;
        private long count;

        LimitedInputStream(InputStream input, long maximum) {
            super(input);
            this.maximum = maximum;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                count++;
                if (count > maximum) {
                    throw new FormArchiveLimitException("Form ZIP compressed data exceeds configured limit");
                }
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0) {
                count += read;
                if (count > maximum) {
                    throw new FormArchiveLimitException("Form ZIP compressed data exceeds configured limit");
                }
            }
            return read;
        }
    }

    /**
     * Throws before any write that would push the total past maximum, so at most maximum bytes
     * reach the wrapped stream.
     */
    public static final class LimitedOutputStream extends FilterOutputStream {
        private final long maximum;
        private long count;

        public LimitedOutputStream(OutputStream output, long maximum) {
            super(output);
            this.maximum = maximum;
        }

        @Override
        public void write(int value) throws IOException {
            check(1);
            super.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            check(length);
            // Calls out directly because FilterOutputStream's bulk write would call write(int) for
            // each byte and charge every byte a second time.
            out.write(buffer, offset, length);
        }

        private void check(int length) throws IOException {
            // With maximum 100 and count 90, a length of 10 passes and a length of 11 throws; the
            // subtraction keeps the comparison free of overflow.
            if (length < 0 || count > maximum - length) {
                throw new FormArchiveLimitException("Generated form ZIP exceeds configured limit", true);
            }
            count += length;
        }

        @Override
        public void close() throws IOException {
            // Only flushes, so the wrapped stream stays open for its owner to close.
            flush();
        }
    }

    @Nullable
    private static IconProvider providerFor( @Nonnull Map<String, byte[]> entries, @Nullable String name ) {
        if (name == null) {
            return null;
        }
        byte[] data = entries.get(name);
        if (data == null) {
            return null;
        }
        String mimeType = MimeTypes.getMimeType(name);
        return new ByteArrayIconProvider(data, mimeType);
    }

    /**
     * A simple, immutable {@link IconProvider} backed by a byte array.
     */
    private static final class ByteArrayIconProvider implements IconProvider {
        private final byte[] data;
        @Nonnull
        private final String mimeType;

        ByteArrayIconProvider( byte[] data, @Nonnull String mimeType ) {
            // The copy keeps the provider independent of the entry map's array. Each openStream
            // call reads the data from the start.
            this.data = Objects.requireNonNull(data, "data").clone();
            this.mimeType = Objects.requireNonNull(mimeType, "mimeType");
        }

        @Override
        @Nonnull
        public String getMimeType() {
            return mimeType;
        }

        @Override
        @Nonnull
        public InputStream openStream() {
            return new ByteArrayInputStream(data);
        }
    }

}
