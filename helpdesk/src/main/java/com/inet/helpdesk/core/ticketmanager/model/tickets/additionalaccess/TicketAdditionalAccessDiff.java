/*
 * Compares two additional access values and sorts the changed users and groups into six sets:
 * newly added read, newly added write, removed read, removed write, read moved to write, and write
 * moved to read. A null value on either side counts as an empty value. A hash that keeps the same
 * kind of access on both sides is left out of every set. The static of factory is the only way to
 * create a diff, and the six sets are read-only afterwards.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess;

import com.inet.usersandgroups.api.Hash;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A diff calculation for {@link TicketAdditionalAccessValue} to find removed and added accesses. 
 */
public final class TicketAdditionalAccessDiff {

    /**
     * Hashes with write access in the new value that had neither read nor write access in the old
     * value.
     */
    private final Set<Hash> writeAdded;
    private final Set<Hash> writeRemoved;
    
    private final Set<Hash> readAdded;
    private final Set<Hash> readRemoved;
    
    /**
     * Hashes that had write access in the old value and have read access in the new value.
     */
    private final Set<Hash> writeToRead;
    private final Set<Hash> readToWrite;

    
    private TicketAdditionalAccessDiff(@Nonnull Set<Hash> readAdded,
                                       @Nonnull Set<Hash> readRemoved, 
                                       @Nonnull Set<Hash> writeAdded, 
                                       @Nonnull Set<Hash> writeRemoved,
                                       @Nonnull Set<Hash> writeToRead,
                                       @Nonnull Set<Hash> readToWrite) {
        // The sets are built locally in of and passed only to this constructor, so wrapping them
        // means the getters give read-only views that cannot change later.
        this.readAdded = Collections.unmodifiableSet(readAdded);
        this.readRemoved = Collections.unmodifiableSet(readRemoved);
        this.writeAdded = Collections.unmodifiableSet(writeAdded);
        this.writeRemoved = Collections.unmodifiableSet(writeRemoved);
        this.writeToRead = Collections.unmodifiableSet(writeToRead);
        this.readToWrite = Collections.unmodifiableSet(readToWrite);
    }

    /**
     * Calculate the diff
     * 
     * @param oldFieldValue old value
     * @param newFieldValue new value
     * @return diff object
     */
    public static @Nonnull TicketAdditionalAccessDiff of(@Nullable TicketAdditionalAccessValue oldFieldValue, 
                                                         @Nullable TicketAdditionalAccessValue newFieldValue) {
        
        Set<Hash> readAdded = new HashSet<>();
        Set<Hash> readRemoved = new HashSet<>();
        Set<Hash> writeAdded = new HashSet<>();
        Set<Hash> writeRemoved = new HashSet<>();
        Set<Hash> writeToRead = new HashSet<>();
        Set<Hash> readToWrite = new HashSet<>();
        
        // Treating null as empty means null to value gives only additions, and value to null gives
        // only removals.
        TicketAdditionalAccessValue oldValue = oldFieldValue == null ? new TicketAdditionalAccessValue() : oldFieldValue;
        TicketAdditionalAccessValue newValue = newFieldValue == null ? new TicketAdditionalAccessValue() : newFieldValue;
                
        // Example: old read {A, B} and new write {A} with new read {} puts A into readToWrite and
        // B into readRemoved.
        for(Hash hash : oldValue.getReadAccess()) {
            if(newValue.getWriteAccess().contains(hash)) {
                // The new write set is checked first, so a hash in both new sets counts as a move
                // and not as unchanged.
                readToWrite.add(hash);
            } else if(!newValue.getReadAccess().contains(hash)) {
                readRemoved.add(hash);
            }
        }
        
        for(Hash hash : oldValue.getWriteAccess()) {
            if(newValue.getReadAccess().contains(hash)) {
                writeToRead.add(hash);
            } else if(!newValue.getWriteAccess().contains(hash)) {
                writeRemoved.add(hash);
            }
        }
        
        // A hash counts as added only if it was in neither old set, so moves found above are not
        // counted again as additions.
        for(Hash hash : newValue.getReadAccess()) {
            if(!oldValue.getReadAccess().contains(hash) && !oldValue.getWriteAccess().contains(hash)) {
                readAdded.add(hash);
            } 
        }
        
        for(Hash hash : newValue.getWriteAccess()) {
            if(!oldValue.getReadAccess().contains(hash) && !oldValue.getWriteAccess().contains(hash)) {
                writeAdded.add(hash);
            } 
        }
        
        return new TicketAdditionalAccessDiff(readAdded, readRemoved, writeAdded, writeRemoved, writeToRead, readToWrite);
        
    }

    /**
     * Each getter returns the unmodifiable set built by of.
     */
    public @Nonnull Set<Hash> getReadAdded() {
        return readAdded;
    }

    public @Nonnull Set<Hash> getReadRemoved() {
        return readRemoved;
    }

    public @Nonnull Set<Hash> getWriteAdded() {
        return writeAdded;
    }

    public @Nonnull Set<Hash> getWriteRemoved() {
        return writeRemoved;
    }

    public @Nonnull Set<Hash> getWriteToRead() {
        return writeToRead;
    }

    public @Nonnull Set<Hash> getReadToWrite() {
        return readToWrite;
    }
    
    
    
    

}
