// Stand-in for the outside library's JPA storage service, which shares its table with the JDBC one.
package org.opensaml.storage.impl;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.opensaml.storage.StorageRecord;

/** Keeps records through JPA. It runs no cleanup of its own. */
public class JPAStorageService {

    /** Source of the entity managers, one per call. */
    private final EntityManagerFactory entityManagerFactory;

    /** Interval between purges of expired records. */
    private Duration cleanupInterval = Duration.ZERO;

    /** Constructor. */
    public JPAStorageService(final EntityManagerFactory factory) {
        entityManagerFactory = factory;
    }

    /** The interval between purges of expired records. */
    public Duration getCleanupInterval() {
        return cleanupInterval;
    }

    /** Sets the interval between purges of expired records. */
    public void setCleanupInterval(final Duration interval) {
        // Any interval is kept here, negative or null alike. The library's service rejects a null
        // or negative one, and this stub also schedules no purge from it.
        cleanupInterval = interval;
    }

    /** Stores a new record; false when the context and key already hold one. */
    public boolean create(final String context, final String key, final String value, final Long expiration)
            throws IOException {
        return inTransaction(manager -> {
            final JPAStorageRecord entity = id(context, key);
            if (manager.find(JPAStorageRecord.class, entity) != null) {
                return false;
            }
            entity.value = value;
            entity.expiration = expiration;
            manager.persist(entity);
            return true;
        });
    }

    /** Reads a record, or null when there is none. */
    public StorageRecord<String> read(final String context, final String key) throws IOException {
        return inTransaction(manager -> {
            final JPAStorageRecord entity = manager.find(JPAStorageRecord.class, id(context, key));
            return entity == null ? null : new StorageRecord<>(entity.value, entity.expiration);
        });
    }

    /** Replaces the value and expiration of a record; false when there is none. */
    public boolean update(final String context, final String key, final String value, final Long expiration)
            throws IOException {
        return inTransaction(manager -> {
            final JPAStorageRecord entity = manager.find(JPAStorageRecord.class, id(context, key));
            if (entity != null) {
                entity.value = value;
                entity.expiration = expiration;
            }
            return entity != null;
        });
    }

    /** Deletes a record; false when there was none. */
    public boolean delete(final String context, final String key) throws IOException {
        return inTransaction(manager -> {
            final JPAStorageRecord entity = manager.find(JPAStorageRecord.class, id(context, key));
            if (entity != null) {
                manager.remove(entity);
            }
            return entity != null;
        });
    }

    /** Reads every record. */
    public List<StorageRecord<String>> readAll() throws IOException {
        return readAll(null);
    }

    /** Reads the records of one context, or of all when it is null. */
    public List<StorageRecord<String>> readAll(final String context) throws IOException {
        return inTransaction(manager -> manager
                .createQuery("SELECT r FROM JPAStorageRecord r WHERE :context IS NULL OR r.context = :context",
                        JPAStorageRecord.class)
                .setParameter("context", context).getResultList().stream()
                .map(entity -> new StorageRecord<>(entity.value, entity.expiration)).collect(Collectors.toList()));
    }

    /** Lists the contexts that hold records. */
    public List<String> readContexts() throws IOException {
        return inTransaction(manager -> manager
                .createQuery("SELECT DISTINCT r.context FROM JPAStorageRecord r", String.class).getResultList());
    }

    // A record with only context and key set, which serves as its id.
    private static JPAStorageRecord id(final String context, final String key) {
        final JPAStorageRecord entity = new JPAStorageRecord();
        entity.context = context;
        entity.key = key;
        return entity;
    }

    // Runs the work in one transaction of a new entity manager, wrapping JPA failures in IOException.
    private <T> T inTransaction(final Function<EntityManager, T> work) throws IOException {
        final EntityManager manager = entityManagerFactory.createEntityManager();
        try {
            manager.getTransaction().begin();
            final T result = work.apply(manager);
            manager.getTransaction().commit();
            return result;
        } catch (final PersistenceException e) {
            throw new IOException(e);
        } finally {
            if (manager.getTransaction().isActive()) {
                manager.getTransaction().rollback();
            }
            manager.close();
        }
    }
}
