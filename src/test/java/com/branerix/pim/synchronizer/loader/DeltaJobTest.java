/*
 * Runs whole synchronizations of one user with two writable file modules, built by Fixture and
 * started by calling each synchronizer directly instead of by schedule. The tests cover both delta
 * modes, a module whose folder is missing for a while, an update checker in full mode, and a start
 * that fails while making the update checker.
 */
package com.branerix.pim.synchronizer.loader;

import static com.branerix.pim.synchronizer.config.ModuleState.READ_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.pim.synchronizer.IUpdateChecker;
import com.branerix.pim.synchronizer.config.SynchronizationMode;
import com.branerix.pim.synchronizer.filestore.NewerUpdateChecker;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * User alice with modules in folders a and b, both read-write.
	 */
	private Fixture fixture(File root, SynchronizationMode mode) throws Exception {
		Fixture fixture = new Fixture(root, mode);
		fixture.user("alice", fixture.module("a", READ_WRITE), fixture.module("b", READ_WRITE));
		return fixture;
	}

	@Test
	public void deltaModesCarryChangesBothWays() throws Exception {
		// A time one minute in the future, so the edited lines are later than anything written
		// with the current time during the runs.
		long later = System.currentTimeMillis() + 60000;
		// Each mode gets a fresh folder, so nothing from the first mode's run is seen by the
		// second.
		for (SynchronizationMode mode : new SynchronizationMode[] { SynchronizationMode.DELTA_NO_FILTER, SynchronizationMode.DELTA_FILTER }) {
			Fixture fixture = fixture(folder.newFolder(), mode);
			// Ann has no key yet and exists only in a; Kim exists in both with the key k.
			fixture.write("a/alice", ";1000;false;false;Ann", "k;1000;false;true;Kim");
			fixture.write("b/alice", "k;1000;false;true;Kim");
			fixture.load();
			fixture.run();
			// Ann's key only exists after the first run has generated it.
			String ann = fixture.key("a/alice", "Ann");
			fixture.set("b/alice", ann, ann + ";" + later + ";false;true;Anna");
			fixture.run();
			fixture.set("a/alice", "k", "k;" + later + ";false;true;Kimberly");
			fixture.run();
			// After edits on both sides, each carried over by one run, the two files hold the same
			// records.
			assertEquals(fixture.records("a/alice"), fixture.records("b/alice"));
			assertEquals("Anna", fixture.records("a/alice").get(ann).getName());
			assertEquals("Kimberly", fixture.records("b/alice").get("k").getName());
		}
	}

	@Test
	public void failedWriteArrivesOnceTheModuleWorksAgain() throws Exception {
		Fixture fixture = fixture(folder.getRoot(), SynchronizationMode.DELTA_NO_FILTER);
		// Fixture created folder b; removing it makes writes to b fail during the first two runs.
		new File(folder.getRoot(), "b").delete();
		fixture.write("a/alice", ";1000;false;false;Ann");
		fixture.load();
		fixture.run();
		fixture.run();
		new File(folder.getRoot(), "b").mkdir();
		fixture.run();
		fixture.run();
		assertEquals(fixture.records("a/alice"), fixture.records("b/alice"));
		// Once b is back, Ann arrives there and a's copy ends with its synchronized flag set.
		assertTrue(fixture.records("a/alice").get(fixture.key("a/alice", "Ann")).isSynchronized());
	}

	/**
	 * In full mode with NewerUpdateChecker, equal times (5000 and 5000) leave b's B in place, and
	 * raising a to 6000 lets A overwrite b.
	 */
	@Test
	public void updateCheckerRefusesTiesAndLetsNewerVersionsThrough() throws Exception {
		Fixture fixture = fixture(folder.getRoot(), SynchronizationMode.FULL);
		fixture.type.setUpdateCheckerClass(NewerUpdateChecker.class);
		fixture.write("a/alice", "k;5000;false;true;A");
		fixture.write("b/alice", "k;5000;false;true;B");
		fixture.load();
		fixture.run();
		assertEquals("B", fixture.records("b/alice").get("k").getName());
		fixture.write("a/alice", "k;6000;false;true;A");
		fixture.run();
		assertEquals("A", fixture.records("b/alice").get("k").getName());
	}

	/**
	 * The update checker class is set to the interface itself, which cannot be instantiated, so
	 * the start is expected to fail with InstantiationException.
	 */
	@Test(expected = InstantiationException.class)
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void startThatCannotMakeTheUpdateCheckerLeavesNoThreadBehind() throws Exception {
		Fixture fixture = fixture(folder.getRoot(), SynchronizationMode.FULL);
		fixture.type.setUpdateCheckerClass((Class) IUpdateChecker.class);
		try {
			new SynchronizationLoader().loadAndStart(fixture.configuration);
		} finally {
			// Whether or not the start fails, any thread named "futures-handler" must end within
			// five seconds.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("futures-handler")) {
					thread.join(5000);
					assertFalse(thread.isAlive());
				}
			}
		}
	}
}
