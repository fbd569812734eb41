// Stand-in for the storage record class of the outside library that the tests name.
package org.opensaml.storage;

/** A stored value and its expiration. @param <Type> type of the value */
public class StorageRecord<Type> {

    /** The stored value. */
    private final Type value;

    /** Expiration in milliseconds since the epoch, or null for none. */
    private final Long expiration;

    /** Constructor. */
    public StorageRecord(final Type val, final Long exp) {
        value = val;
        expiration = exp;
    }

    /** The stored value. */
    public Type getValue() {
        return value;
    }
}
