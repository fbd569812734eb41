// Stand-in: the JPA entity of the outside library's JPA storage service, on the table of schema.sql.
package org.opensaml.storage.impl;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** One row of the storage table; a record with only context and key set serves as its own id. */
@Entity
@Table(name = "StorageRecords")
public class JPAStorageRecord implements Serializable {

    /** Context of the record. */
    @Id
    String context;

    /** Key of the record within its context. */
    @Id
    @Column(name = "record_key")
    String key;

    /** Stored value. */
    @Column(name = "record_value")
    String value;

    /** Expiration in milliseconds since the epoch, or null for none. */
    Long expiration;

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object other) {
        return other instanceof JPAStorageRecord && Objects.equals(context, ((JPAStorageRecord) other).context)
                && Objects.equals(key, ((JPAStorageRecord) other).key);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(context, key);
    }
}
