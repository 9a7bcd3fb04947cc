/*
 * Checks two session and reader rules on a file module in a temporary folder. The first test
 * chains a delta reader factory and a session factory that share one filter memory, and counts
 * what each new reader returns after outside edits and after writes made through the session. The
 * second wraps sessions in FailAndRetrySessionFactory and checks that a write failing on a missing
 * folder is stored and written again when a later session is created.
 */
package com.branerix.pim.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.branerix.pim.synchronizer.config.ModuleState;
import com.branerix.pim.synchronizer.filestore.FileRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads until null and closes the reader, so each call drains one fresh reader.
	 */
	private static int count(IReader<FileRecord> reader) throws Exception {
		int count = 0;
		while (reader.read() != null) {
			count++;
		}
		reader.close();
		return count;
	}

	@Test
	public void deltaReaderReadsAllFirstThenOnlyChangesThatAreNotOurOwn() throws Exception {
		IModule<FileRecord> module = OneWayRulesTest.module(ModuleState.READ_WRITE, folder.getRoot());
		// The same memory is handed to the reader chain and to the session factory; the assertion
		// after session.create shows the module's own write is then not read back.
		Map<IModule<FileRecord>, IFilterMemory<FileRecord>> filters = Collections.<IModule<FileRecord>, IFilterMemory<FileRecord>>singletonMap(module,
				new SynchronizablesFilterMemory<FileRecord>());
		IReaderFactory<FileRecord> readers = new DeltaReaderFactory<FileRecord>(new FilteredReaderFactory<FileRecord>(new DefaultDeltaReaderFactory<FileRecord>(), filters));
		ISession<FileRecord> session = new FilteredSessionFactory<FileRecord>(new DefaultSessionFactory<FileRecord>(), filters).createSession(module);
		File file = new File(folder.getRoot(), "alice.txt");
		// In these lines the fields are key, time, deleted flag, synchronized flag and name, as
		// the assertions in these tests rely on.
		Files.write(file.toPath(), Arrays.asList("a;1000;false;true;A", "b;1000;false;true;B"));
		assertEquals(2, count(readers.createReader(module)));
		// A second reader on an unchanged file returns nothing: 2 records on the first read, then
		// 0.
		assertEquals(0, count(readers.createReader(module)));
		session.create(FileRecord.parse("c;1000;false;false;C"));
		assertEquals(0, count(readers.createReader(module)));
		session.update(FileRecord.parse("a;2000;false;true;Ours"), null);
		Files.write(file.toPath(), Arrays.asList("a;3000;false;true;Theirs", "b;1000;false;true;B", "c;1000;false;true;C"));
		// Of the three lines only a was changed by someone else after the session's own write of
		// it, so exactly one record is expected; b is as first read and c as the session wrote it.
		assertEquals(1, count(readers.createReader(module)));
	}

	/**
	 * The folder of the module does not exist yet, so the first create fails.
	 */
	@Test
	public void failedWritesAreKeptAndReplayedOnceUntilTheySucceed() throws Exception {
		File missing = new File(folder.getRoot(), "missing");
		File file = new File(missing, "alice.txt");
		IModule<FileRecord> module = OneWayRulesTest.module(ModuleState.READ_WRITE, missing);
		FailAndRetrySessionFactory<FileRecord> factory = new FailAndRetrySessionFactory<FileRecord>(new DefaultSessionFactory<FileRecord>());
		try {
			factory.createSession(module).create(FileRecord.parse("k;1000;false;false;K"));
			fail("the failure must reach the caller");
		} catch (DataIntegritySynchronizationException e) {
			// Creating a session while the folder is still missing must not throw, even though the
			// stored write fails again.
			factory.createSession(module);
		}
		missing.mkdir();
		// The folder now exists, so this session writes the stored record; it lands with its
		// synchronized flag set.
		factory.createSession(module);
		assertEquals(Arrays.asList("k;1000;false;true;K"), Files.readAllLines(file.toPath()));
		file.delete();
		// After the file is removed, one more session must not write the record again: the stored
		// write is replayed only until it succeeds once.
		factory.createSession(module);
		assertFalse(file.exists());
	}
}
