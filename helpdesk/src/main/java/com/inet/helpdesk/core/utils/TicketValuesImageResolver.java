package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.ImageScaler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This can be used to store and retrieve icons and images. This is implemented
 * as a singleton.
 */
public class TicketValuesImageResolver {

    /**
     * The only instance, since the constructor is private.
     */
    public static final TicketValuesImageResolver INSTANCE = new TicketValuesImageResolver();

    private TicketValuesImageResolver() {}

    public static TicketValuesImageResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the sizes of the icons stored for the given key.
     *
     * @param relativePath the key to resolve a single icon
     * @return A list of available sizes for the given key.
     */
    public List<Integer> getAvailableSizes(String relativePath) {
        // NumberFormatException is an IllegalArgumentException, so a .png whose name is not a
        // number makes the whole result empty.
        try {
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve(relativePath);
            if (!entryFolder.exists()) {
                return Collections.emptyList();
            }
            // Files are named "<size>.png". The last 4 characters (".png") are cut off and the
            // rest is parsed, giving an ascending list.
            return entryFolder.walk("*.png").
                    map((e) -> e.getName().substring(0, e.getName().length() - 4)).
                    map(n -> Integer.valueOf(n)).sorted().
                    collect(Collectors.toList());
        } catch (IllegalArgumentException iae) {
            HDLogger.debug(iae);
            return Collections.emptyList();
        }
    }

    /**
     * Checks if an icon exists for the given key with a preference to find the
     * best suitable icon for the target size. If no icon exists that fits the
     * requested size an icon is scaled the following rules:
     *
     *
     * 1. It tries to find a 2^x multiple in respect to the target size
     *
     * 2. it tries to find any multiple size
     *
     * 3. it tries to find any bigger size
     *
     * 4. it tries to find a smaller icon
     *
     * @param relativePath the key to resolve a single icon
     * @param targetSize the requested size
     * @return The URL containing the image as data URL or null
     */
    public URL resolveDataImage(String relativePath, int targetSize) {
        try {
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve(relativePath);
            if (!entryFolder.exists()) {
                return null;
            }
            // An exact size is returned unscaled and without "#scaled". If reading it fails, the
            // error is logged and the search below still runs.
            PersistenceEntry entry = entryFolder.resolve(targetSize + ".png");
            if (entry.exists()) {
                try (InputStream in = entry.getInputStream()) {
                    return new URL("data:image/png;base64," + Base64.getEncoder().encodeToString(IOFunctions.readBytes(in)));
                } catch (Throwable t) {
                    HDLogger.error(t);
                }
            }

            List<Integer> availableSizes = entryFolder.walk("*.png").
                    map(e -> e.getName().substring(0, e.getName().length() - 4)).
                    map(n -> Integer.valueOf(n)).sorted().
                    collect(Collectors.toList());
            Integer sourceSize = null;
            // Step 1 picks the smallest size that is the target times a power of two. For target
            // 16, sizes 32 and 64 qualify, but 48 is rejected because 48/16 = 3 is not a power of
            // two.
            Optional<Integer> firstMultiple = availableSizes.stream().filter(s -> {
                // With targetSize 0 the double remainder is NaN, so steps 1 and 2 match nothing
                // and step 3 takes the smallest size.
                double modTargetSize = s.doubleValue() % targetSize;
                if (modTargetSize == 0) {
                    double divLogTwo = Math.log(s.doubleValue() / targetSize) / Math.log(2);
                    if (divLogTwo == (int) divLogTwo) {
                        return true;
                    }
                }
                return false;
            }).findFirst();
            if (firstMultiple.isPresent()) {
                sourceSize = firstMultiple.get();
            }
            if (sourceSize == null) {
                // Step 2 takes any integer multiple, for example 48 for target 16.
                firstMultiple = availableSizes.stream().filter(s -> {
                    double modTargetSize = s.doubleValue() % targetSize;
                    if (modTargetSize == 0) {
                        return true;
                    }
                    return false;
                }).findFirst();
                if (firstMultiple.isPresent()) {
                    sourceSize = firstMultiple.get();
                }
            }

            if (sourceSize == null) {
                // Step 3 takes the smallest size at or above the target, because the list is
                // ascending.
                firstMultiple = availableSizes.stream()
                        .filter(s -> s >= targetSize)
                        .findFirst();

                if (firstMultiple.isPresent()) {
                    sourceSize = firstMultiple.get();
                }

            }

            if (sourceSize == null) {
                // Step 4 sorts descending so the largest size below the target is taken.
                firstMultiple = availableSizes.stream()
                        .sorted((a, b) -> b.compareTo(a))
                        .filter(s -> s < targetSize)
                        .findFirst();

                if (firstMultiple.isPresent()) {
                    sourceSize = firstMultiple.get();
                }
            }

            // Reached only when the folder holds no .png at all.
            if (sourceSize == null) {
                return null;
            }

            PersistenceEntry sourceEntry = entryFolder.resolve(sourceSize + ".png");
            try (InputStream inputStream = sourceEntry.getInputStream()) {
                ImageScaler.ImageScalerResult result = ImageScaler.scale(inputStream, targetSize);
                // "#scaled" is appended as a URL fragment when the scaler changed the image, so
                // callers can tell a resized icon from a stored one.
                return new URL("data:image/png;base64," + Base64.getEncoder().encodeToString(result.getImageData()) + (result.isScaled() ? "#scaled" : ""));
            } catch (Throwable t) {
                HDLogger.error(t);
            }

            return null;
        } catch (IllegalArgumentException iae) {
            HDLogger.debug(iae);
            return null;
        }
    }

    /**
     * Store a new image data for the given key and a size
     * (W x H)
     *
     * @param relativePath the key
     * @param base64ImageData the new image data
     * @param size it is asumed that the width and height is equal
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
            justification = "Valid image data will be stored in a defined local folder. The relative path is provided by code. No user input available here.")
    public void storeIcon(String relativePath, String base64ImageData, int size) {
        try {
            // Only data URLs are accepted. Any other input, and any later failure, is logged and
            // swallowed, so the caller gets no error and nothing is written.
            URL iconUrl = new URL(base64ImageData);
            if (!"data".equalsIgnoreCase(iconUrl.getProtocol())) {
                throw new IllegalArgumentException("Image data must be provided as data URL.");
            }
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve(relativePath);
            // The "<size>.png" name is what getAvailableSizes and resolveDataImage parse back.
            PersistenceEntry imageFile = entryFolder.resolve(size + ".png");

            try (InputStream in = iconUrl.openStream();
                    OutputStream out = imageFile.getOutputStream()) {
                IOFunctions.copyData(in, out);
            }
        } catch (Throwable t) {
            HDLogger.error(t);
        }
    }

    /**
     * Remove an icon if it exists.
     *
     * @param relativePath the key
     * @param size the size of the requested icon to remove
     */
    public void removeIcon(String relativePath, int size) {
        PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve(relativePath);
        PersistenceEntry imageFile = entryFolder.resolve(size + ".png");
        // No exception handling here, unlike storeIcon.
        imageFile.deleteValue();
    }

    /**
     * Remove all stored icons for the given key
     *
     * @param relativePath the key
     */
    public void removeAllIcons(String relativePath) {
        List<Integer> sizes = getAvailableSizes(relativePath);
        // Only files whose names parse as sizes are deleted. The folder itself is left in place.
        for (int size : new ArrayList<>(sizes)) {
            removeIcon(relativePath, size);
        }
    }

    /**
     * Copy all icons for the given old relativePath to the new relative path.
     * This will overwrite existing data but will not remove files that may
     * exist in the new but not the old path.
     *
     * @param oldRelativePath the old key
     * @param relativePath the new key
     */
    public void copyIcons(String oldRelativePath, String relativePath) {
        PersistenceEntry oldFolder = AppDataLocation.getImageDirectory().resolve(oldRelativePath);
        PersistenceEntry newFolder = AppDataLocation.getImageDirectory().resolve(relativePath);

        // Every child is copied whatever its name. A failing file is logged and the rest are still
        // copied.
        List<PersistenceEntry> children = oldFolder.getChildren();
        for (PersistenceEntry child : children) {
            PersistenceEntry targetChild = newFolder.resolve(child.getName());
            try (InputStream in = child.getInputStream();
                    OutputStream out = targetChild.getOutputStream()) {
                IOFunctions.copyData(in, out);
            } catch (Throwable t) {
                HDLogger.error(t);
            }
        }
    }
}
