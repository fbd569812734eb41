/*
 * Runs a JDBC-backed and a JPA-backed storage service, both built from one Spring configuration,
 * and checks that each sees, changes and removes records written by the other. The setUp method
 * builds the context once, before any test. The cleanup test runs first because every other test
 * depends on it. Records live on between tests, so each later test deletes what it creates, and
 * its whole-store counts assume nothing is left over. tearDown empties every context through the
 * JDBC service and then confirms through the JPA service that no record remains.
 */
package net.shibboleth.plugin.storage.jdbc.impl;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.shibboleth.ext.spring.config.StringToDurationConverter;
import net.shibboleth.ext.spring.util.ApplicationContextBuilder;
import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.opensaml.storage.StorageRecord;
import org.opensaml.storage.impl.JPAStorageService;
import org.springframework.context.support.ConversionServiceFactoryBean;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Test methods never create records only through the service they later read with; every check
 * crosses between the two services.
 */
public class JDCBJPAMixedStorageServiceTest {
    // Spring storage services.
    private JPAStorageService jpaService;

    /**
     * Both services come from the same application context and are shared by every test in the
     * class.
     */
    private JDBCStorageService jdbcService;

    // Random number generator.
    private final SecureRandom random;

    // Contexts.
    private Object[][] contexts;

    /** Constructor. */
    public JDCBJPAMixedStorageServiceTest() {
        // Source of the random context name in the cleanup test, so each run writes into a fresh
        // context.
        random = new SecureRandom();
        final SecureRandom contextRandom = new SecureRandom();
        // Ten rows of one element each; every row holds a context name made from the decimal form
        // of a random long.
        contexts = new Object[10][1];
        for (int i = 0; i < 10; i++) {
            contexts[i] = new Object[] {Long.toString(contextRandom.nextLong())};
        }
    }

    @BeforeClass
    public void setUp() throws ComponentInitializationException {
        // Build up the config
        final Resource resource = new ClassPathResource("/mixed.xml");

        // The converter list lets duration strings in mixed.xml become Duration property values
        // when the beans are built.
        ConversionServiceFactoryBean csFactory = new ConversionServiceFactoryBean();
        csFactory.setConverters(new HashSet<>(Arrays.asList(new StringToDurationConverter())));
        // The factory must be initialised here, or getObject below has no conversion service to
        // hand to the builder.
        csFactory.afterPropertiesSet();

        final GenericApplicationContext context = new ApplicationContextBuilder().setName("StorageServiceTest")
                .setServiceConfiguration(resource).setConversionService(csFactory.getObject()).build();

        // Lookup by type, which throws unless the context defines exactly one matching bean.
        jdbcService = context.getBean(JDBCStorageService.class);

        jpaService = context.getBean(JPAStorageService.class);
    }

    @AfterClass
    protected void tearDown() {
        // The signature declares no checked exceptions, so an IOException from either service is
        // rethrown unchecked.
        try {
            // Remove all contexts.
            final List<String> contexts = jpaService.readContexts();
            for (String context : contexts) {
                // Contexts are listed through JPA but deleted through JDBC, which is one more
                // cross-service check.
                jdbcService.deleteContext(context);
            }
            // Make sure nothing else is left.
            final List<?> recs = jpaService.readAll();
            // A non-zero count means some delete missed records stored by the other service.
            Assert.assertEquals(recs.size(), 0);

        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test public void cleanup() throws ComponentInitializationException, IOException {
        // JDBC has a cleanup task, while the JPA interval of zero gives JPA no periodic cleanup of
        // its own, so expired rows can only be cleared through the JDBC side.
        Assert.assertNotNull(jdbcService.getCleanupTask());
        Assert.assertTrue(jpaService.getCleanupInterval().isZero());
        final String context = Long.toString(random.nextLong());
        for (int i = 1; i <= 100; i++) {
            // JPA writes keys 1 to 100 and JDBC writes keys 111 to 210, so no keys overlap and the
            // context holds 200 distinct records, each expiring 100 ms after it is made.
            jpaService.create(context, Integer.toString(i), Integer.toString(i + 1), System.currentTimeMillis() + 100);
            jdbcService.create(context, Integer.toString(110 + i), Integer.toString(110 + i + 2),
                    System.currentTimeMillis() + 100);
        }

        // Each service counts the records written by both, giving 200 rather than 100.
        Assert.assertEquals(jdbcService.readAll(context).size(), 200);
        Assert.assertEquals(jpaService.readAll(context).size(), 200);
        try {
            // The 7500 ms wait has to cover the 100 ms expiry and at least one run of the cleanup
            // task configured in mixed.xml.
            Thread.sleep(7500);
        } catch (final InterruptedException e) {
            // The method declares only IOException, so an interruption is wrapped in one.
            throw new IOException(e);
        }

        Assert.assertEquals(jdbcService.readAll(context).size(), 0);
        Assert.assertEquals(jpaService.readAll(context).size(), 0);
    }

    @Test(dependsOnMethods = { "cleanup" }) public void keyCollision() throws IOException {
        StorageRecord<?> rec1, rec2;

        // Two different keys in one context, each later read through the service that did not
        // write it.
        jpaService.create("unit_test", "dlo1", "value", null);
        jdbcService.create("unit_test", "dn11", "value", null);

        // Check each instance for proper key access.
        rec1 = jdbcService.read("unit_test", "dlo1");
        rec2 = jpaService.read("unit_test", "dn11");
        Assert.assertNotNull(rec1);
        Assert.assertNotNull(rec2);
        // Records with different keys must not compare equal.
        Assert.assertNotEquals(rec1, rec2);

        jpaService.update("unit_test", "dlo1", "value2", null);
        jdbcService.update("unit_test", "dn11", "value2", null);
        rec1 = jdbcService.read("unit_test", "dlo1");
        rec2 = jpaService.read("unit_test", "dn11");
        Assert.assertNotNull(rec1);
        Assert.assertNotNull(rec2);
        Assert.assertNotEquals(rec1, rec2);

        // readAll access.
        Assert.assertEquals(2, jdbcService.readAll().size());
        // Two is correct only when no earlier test left records behind.
        Assert.assertEquals(2, jdbcService.readAll("unit_test").size());
        Assert.assertEquals(2, jpaService.readAll().size());
        Assert.assertEquals(2, jpaService.readAll("unit_test").size());

        // Test delete.
        jpaService.delete("unit_test", "dlo1");
        // A delete through JPA must be visible to JDBC, and it must leave the other key untouched.
        rec1 = jdbcService.read("unit_test", "dlo1");
        rec2 = jdbcService.read("unit_test", "dn11");
        Assert.assertNull(rec1);
        Assert.assertNotNull(rec2);

        jdbcService.delete("unit_test", "dn11");
        rec1 = jpaService.read("unit_test", "dlo1");
        rec2 = jpaService.read("unit_test", "dn11");
        Assert.assertNull(rec1);
        Assert.assertNull(rec2);
    }

    /**
     * Contexts differing only in letter case must hold separate records.
     */
    @Test(dependsOnMethods = { "cleanup" }) public void caseSensitiveContext() throws IOException {
        StorageRecord<?> rec1, rec2;

        // Create the two records.
        Assert.assertTrue(jpaService.create("foo", "bar", "value", null));
        // True from create means the record was new; a case-folded context would collide with the
        // JPA row here and make create return false.
        Assert.assertTrue(jdbcService.create("FOO", "bar", "value", null));

        // Make sure each instance could access each record.
        rec1 = jdbcService.read("foo", "bar");
        rec2 = jpaService.read("FOO", "bar");
        Assert.assertNotNull(rec1);
        Assert.assertNotNull(rec2);
        Assert.assertNotEquals(rec1, rec2);

        // Now test readAll and context access.
        Assert.assertEquals(2, jpaService.readAll().size());
        Assert.assertEquals(2, jdbcService.readAll().size());

        // Update test.
        jdbcService.update("foo", "bar", "value2", null);
        jpaService.update("FOO", "bar", "value2", null);

        // Updated record checking.
        rec1 = jpaService.read("foo", "bar");
        rec2 = jdbcService.read("FOO", "bar");
        Assert.assertNotNull(rec1);
        Assert.assertNotNull(rec2);
        Assert.assertNotEquals(rec1, rec2);

        // Updated recorded check with new readAll methods.
        Assert.assertEquals(jpaService.readAll().size(), 2);
        // Each context holds exactly one record, so case is kept in context filtering.
        Assert.assertEquals(jpaService.readAll("foo").size(), 1);
        Assert.assertEquals(jpaService.readAll("FOO").size(), 1);
        Assert.assertEquals(jdbcService.readAll().size(), 2);
        Assert.assertEquals(jdbcService.readAll("foo").size(), 1);
        Assert.assertEquals(jdbcService.readAll("FOO").size(), 1);

        // Delete and recheck.
        jpaService.delete("foo", "bar");
        // Deleting the lower-case context removes only its own record.
        rec1 = jdbcService.read("foo", "bar");
        rec2 = jdbcService.read("FOO", "bar");
        Assert.assertNull(rec1);
        Assert.assertNotNull(rec2);

        jdbcService.delete("FOO", "bar");
        rec1 = jpaService.read("foo", "bar");
        rec2 = jpaService.read("FOO", "bar");
        Assert.assertNull(rec1);
        Assert.assertNull(rec2);
    }

    /**
     * The same checks as the context test, but with keys differing only in case inside one
     * context.
     */
    @Test(dependsOnMethods = { "cleanup" }) public void caseSensitiveKey() throws IOException {
        StorageRecord<?> rec1, rec2;

        jdbcService.create("unit_test", "foo", "value", null);
        // JPA must store "FOO" as a second record rather than finding "foo" already there.
        jpaService.create("unit_test", "FOO", "value", null);

        // Check each instance for proper key access.
        rec1 = jpaService.read("unit_test", "foo");
        rec2 = jdbcService.read("unit_test", "FOO");
        Assert.assertNotNull(rec1);
        Assert.assertNotNull(rec2);
        Assert.assertNotEquals(rec1, rec2);

        jpaService.update("unit_test", "foo", "value2", null);
        jdbcService.update("unit_test", "FOO", "value2", null);
        rec1 = jdbcService.read("unit_test", "foo");
        rec2 = jpaService.read("unit_test", "FOO");
        Assert.assertNotNull(rec1);
        Assert.assertNotNull(rec2);
        Assert.assertNotEquals(rec1, rec2);

        // readAll access.
        Assert.assertEquals(2, jpaService.readAll().size());
        Assert.assertEquals(2, jpaService.readAll("unit_test").size());
        Assert.assertEquals(2, jdbcService.readAll().size());
        Assert.assertEquals(2, jdbcService.readAll("unit_test").size());

        // Test delete.
        jdbcService.delete("unit_test", "foo");
        rec1 = jpaService.read("unit_test", "foo");
        rec2 = jpaService.read("unit_test", "FOO");
        Assert.assertNull(rec1);
        Assert.assertNotNull(rec2);

        // After both deletes, neither case form is readable through JDBC.
        jpaService.delete("unit_test", "FOO");
        rec1 = jdbcService.read("unit_test", "foo");
        rec2 = jdbcService.read("unit_test", "FOO");
        Assert.assertNull(rec1);
        Assert.assertNull(rec2);
    }

    /** Creating a taken record fails and keeps its value; updating or deleting a missing one fails. */
    @Test(dependsOnMethods = { "cleanup" }) public void errorPaths() throws IOException {
        // The first create succeeds because cleanup and the other tests leave "taken" absent.
        Assert.assertTrue(jdbcService.create("unit_test", "taken", "value", null));
        // A second create on an existing key returns false instead of overwriting.
        Assert.assertFalse(jdbcService.create("unit_test", "taken", "value2", null));
        // Reading through JPA shows the original value was kept after the failed create.
        Assert.assertEquals(jpaService.read("unit_test", "taken").getValue(), "value");
        Assert.assertTrue(jdbcService.delete("unit_test", "taken"));
        // Once the record is gone, update returns false instead of creating it.
        Assert.assertFalse(jdbcService.update("unit_test", "taken", "value2", null));
        // Deleting an absent record returns false.
        Assert.assertFalse(jdbcService.delete("unit_test", "taken"));
    }
}
