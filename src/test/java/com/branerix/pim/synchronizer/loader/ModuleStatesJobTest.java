/*
 * Checks how a synchronization run treats each module by its state (read-only, read-write,
 * write-only, disabled) and how a singleton module links users. Each module is a text file with
 * one record per line, in the form key;lastModified;deleted;synchronized;name. Each test builds a
 * fixture in a temporary folder and registers users with their modules. It writes the files,
 * loads, runs and then compares the records each file holds.
 */
package com.branerix.pim.synchronizer.loader;

import static com.branerix.pim.synchronizer.config.ModuleState.DISABLED;
import static com.branerix.pim.synchronizer.config.ModuleState.READ_ONLY;
import static com.branerix.pim.synchronizer.config.ModuleState.READ_WRITE;
import static com.branerix.pim.synchronizer.config.ModuleState.WRITE_ONLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.pim.synchronizer.config.SynchronizationMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleStatesJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void oneWaySynchronizationPutsTheReadOnlyVersionIntoTheWritableModule() throws Exception {
		Fixture fixture = new Fixture(folder.getRoot(), SynchronizationMode.FULL);
		// The source module is READ_ONLY, and FileModule.write returns without writing for a
		// read-only module, so only target can change.
		fixture.user("alice", fixture.module("source", READ_ONLY), fixture.module("target", READ_WRITE));
		// An empty first field makes FileRecord.parse give a null key, which marks both lines as
		// new records.
		fixture.write("source/alice", ";1000;false;false;One", ";1000;false;false;Two");
		fixture.load();
		fixture.run();
		assertEquals(fixture.records("source/alice"), fixture.records("target/alice"));
		String one = fixture.key("source/alice", "One");
		String two = fixture.key("source/alice", "Two");
		// The raw lines of the source file are kept here to prove that the later runs leave that
		// file untouched.
		List<String> source = Files.readAllLines(new File(folder.getRoot(), "source/alice.txt").toPath());

		// Target drops One and gives Two a newer timestamp, yet the asserts below expect target to
		// match the read-only source again.
		fixture.set("target/alice", one, null);
		fixture.set("target/alice", two, two + ";9000;false;false;Edited");
		fixture.run();
		assertEquals(fixture.records("source/alice"), fixture.records("target/alice"));
		assertEquals(source, Files.readAllLines(new File(folder.getRoot(), "source/alice.txt").toPath()));

		// One is now flagged deleted and Two is renamed, so after the run target keeps only Two,
		// named Zwei.
		fixture.set("source/alice", one, one + ";2000;true;false;One");
		fixture.set("source/alice", two, two + ";2000;false;false;Zwei");
		fixture.run();
		assertEquals(Collections.singleton(two), fixture.records("target/alice").keySet());
		assertEquals("Zwei", fixture.records("target/alice").get(two).getName());
	}

	@Test
	public void writeOnlyModuleIsWrittenNotReadAndDisabledModuleIsLeftAlone() throws Exception {
		Fixture fixture = new Fixture(folder.getRoot(), SynchronizationMode.FULL);
		fixture.user("bob", fixture.module("a", READ_WRITE), fixture.module("w", WRITE_ONLY), fixture.module("off", DISABLED));
		fixture.write("a/bob", ";1000;false;false;Ann");
		// This line has an empty key in a WRITE_ONLY module and is expected to stay unread and
		// unkeyed.
		fixture.write("w/bob", ";1000;false;false;Unread");
		fixture.load();
		fixture.run();
		// Only Ann is in a, so the line in w was never carried over.
		assertEquals(1, fixture.records("a/bob").size());
		assertTrue(fixture.records("w/bob").containsKey(fixture.key("a/bob", "Ann")));
		assertTrue(fixture.records("w/bob").containsKey(null));
		// A missing file is an empty store to FileModule, and only a write creates it, so nothing
		// was written for the disabled module.
		assertFalse(new File(folder.getRoot(), "off/bob.txt").exists());
	}

	@Test
	public void usersStayApartUnlessASingletonJoinsThem() throws Exception {
		// The same setup runs twice, once without and once with the singleton, and newFolder keeps
		// the files of the two passes apart.
		for (boolean joined : new boolean[] { false, true }) {
			Fixture fixture = new Fixture(folder.newFolder(), SynchronizationMode.FULL);
			fixture.user("carol", fixture.module("a", READ_WRITE), fixture.module("b", READ_WRITE));
			fixture.user("dave", fixture.module("a", READ_WRITE), fixture.module("b", READ_WRITE));
			if (joined) {
				fixture.singleton("crm", "shared");
			}
			fixture.write("a/carol", ";1000;false;false;Carol");
			fixture.write("a/dave", ";1000;false;false;Dave");
			fixture.load();
			fixture.run();
			assertEquals(fixture.records("a/carol"), fixture.records("b/carol"));
			// Joined, b/dave holds Dave and Carol, 2 records; apart it holds only Dave.
			assertEquals(joined ? 2 : 1, fixture.records("b/dave").size());
			assertEquals(joined ? 2 : 0, fixture.records("crm/shared").size());
		}
	}
}
