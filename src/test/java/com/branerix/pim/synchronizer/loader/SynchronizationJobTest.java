/*
 * Checks a full two-way run between two read-write modules: new records are keyed and copied, then
 * edits, deletions and removed lines spread to the other module. It also checks that a line
 * FileRecord.parse rejects fails the run until the line is mended.
 */
package com.branerix.pim.synchronizer.loader;

import static com.branerix.pim.synchronizer.config.ModuleState.READ_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branerix.pim.synchronizer.TechnicalSynchronizationException;
import com.branerix.pim.synchronizer.config.SynchronizationMode;
import com.branerix.pim.synchronizer.filestore.FileRecord;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SynchronizationJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createsChangesAndDeletesRecordsInBothModules() throws Exception {
		Fixture fixture = new Fixture(folder.getRoot(), SynchronizationMode.FULL);
		fixture.user("alice", fixture.module("a", READ_WRITE), fixture.module("b", READ_WRITE));
		fixture.write("a/alice", ";1000;false;false;Ann", ";1000;false;false;Bob");
		fixture.write("b/alice", ";1000;false;false;Carl");
		fixture.load();
		fixture.run();
		assertEquals(3, fixture.records("a/alice").size());
		assertEquals(fixture.records("a/alice"), fixture.records("b/alice"));
		// No null key remains, so every new record was given a key.
		assertNull(fixture.records("a/alice").get(null));

		fixture.run();
		for (FileRecord record : fixture.records("a/alice").values()) {
			assertTrue("marked synchronized by the creation listener: " + record, record.isSynchronized());
		}

		// NewerUpdateChecker requires an update only for a strictly later lastModified, and
		// writeKey stamps lines with the current time, so these edits are set a minute ahead to
		// win.
		long later = System.currentTimeMillis() + 60000;
		String ann = fixture.key("a/alice", "Ann");
		String bob = fixture.key("a/alice", "Bob");
		// Ann is renamed in b and Bob is flagged deleted in a, then Carl's line is removed from b
		// altogether.
		fixture.set("b/alice", ann, ann + ";" + later + ";false;true;Anna");
		fixture.set("a/alice", bob, bob + ";" + later + ";true;true;Bob");
		fixture.set("b/alice", fixture.key("a/alice", "Carl"), null);
		fixture.run();
		assertEquals("Anna", fixture.records("a/alice").get(ann).getName());
		assertEquals(Collections.singleton(ann), fixture.records("a/alice").keySet());
		assertEquals(Collections.singleton(ann), fixture.records("b/alice").keySet());
	}

	@Test
	public void unreadableLineStopsTheRunUntilMended() throws Exception {
		Fixture fixture = new Fixture(folder.getRoot(), SynchronizationMode.FULL);
		fixture.user("alice", fixture.module("a", READ_WRITE), fixture.module("b", READ_WRITE));
		// The timestamp field "x" makes Long.parseLong throw, and parse turns that into a
		// DataIntegritySynchronizationException.
		fixture.write("a/alice", "k;x;false;false;Ann");
		fixture.write("b/alice", ";1000;false;false;Carl");
		fixture.load();
		try {
			fixture.run();
			fail("the unreadable line must fail the run");
		} catch (TechnicalSynchronizationException e) {
			// Carl still has no key, so the failed run stopped before b's new record was keyed.
			assertTrue(fixture.records("b/alice").containsKey(null));
		}
		// With a valid timestamp the line parses, and the next run completes and leaves both files
		// equal.
		fixture.write("a/alice", "k;1000;false;false;Ann");
		fixture.run();
		assertEquals(fixture.records("a/alice"), fixture.records("b/alice"));
	}
}
