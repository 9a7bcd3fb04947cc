/*
 * Checks that a module with notifications enabled pushes each change to the user's other module
 * without a scheduled run, and that stopping the console ends this. FileModule watches its file
 * once a second, so the await helper polls the file until the expected count of synchronized
 * records appears.
 */
package com.branerix.pim.synchronizer.loader;

import static com.branerix.pim.synchronizer.config.ModuleState.READ_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.pim.synchronizer.DataIntegritySynchronizationException;
import com.branerix.pim.synchronizer.config.SynchronizationMode;
import com.branerix.pim.synchronizer.config.SynchronizationModule;
import com.branerix.pim.synchronizer.filestore.FileRecord;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PushJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Waits up to ten seconds until the file holds that many synchronized records
	 */
	private static void await(Fixture fixture, String file, int synchronizedRecords) throws Exception {
		// 100 tries of 100 ms make the ten seconds, and on timeout it returns quietly, leaving the
		// asserts that follow to fail.
		for (int i = 0; i < 100; i++) {
			try {
				int count = 0;
				for (FileRecord record : fixture.records(file).values()) {
					// The fourth field counts, and FileModule.store always writes it as true, so a
					// record counts once the service has stored it back.
					count += record.isSynchronized() ? 1 : 0;
				}
				if (count == synchronizedRecords) {
					return;
				}
			} catch (DataIntegritySynchronizationException e) {
				// read while the service was writing the file
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void pushedRecordsReachTheOtherModuleUntilStopped() throws Exception {
		Fixture fixture = new Fixture(folder.getRoot(), SynchronizationMode.FULL);
		SynchronizationModule pushing = fixture.module("a", READ_WRITE);
		pushing.setNotificationsEnabled(true);
		fixture.user("alice", pushing, fixture.module("b", READ_WRITE));
		fixture.load();
		// FileModule.look only records the lines present at its first look, so the record is
		// written after load to count as a change.
		fixture.write("a/alice", ";1000;false;false;Ann");
		await(fixture, "a/alice", 1);
		assertEquals(1, fixture.records("b/alice").size());
		assertEquals(fixture.records("a/alice"), fixture.records("b/alice"));

		String ann = fixture.key("a/alice", "Ann");
		// The record gets the deleted flag and a newer timestamp, so both files are expected to
		// end up empty.
		fixture.set("a/alice", ann, ann + ";2000;true;true;Ann");
		await(fixture, "a/alice", 0);
		assertTrue(fixture.records("a/alice").isEmpty());
		assertTrue(fixture.records("b/alice").isEmpty());

		Scheduler scheduler = new Scheduler();
		scheduler.start();
		new SynchronizationConsole(scheduler, Executors.newSingleThreadExecutor(), new Thread(), fixture.notifyingModules).stop();
		fixture.write("a/alice", ";1000;false;false;Late");
		// 1.5 seconds is longer than the one-second watch interval, so a watcher still running
		// would have handled the late line.
		Thread.sleep(1500);
		// A null key means the late record was never keyed, so nothing handled it after stop.
		assertTrue(fixture.records("a/alice").containsKey(null));
	}
}
