/*
 * Checks the rules for one key across modules: which copy wins a merge, when a missing copy means
 * the object must be deleted everywhere, and which session call SynchronizationTask makes for a
 * pair of objects. RecordingSession records the calls as text so PushRulesTest can use it too.
 */
package com.branerix.pim.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.branerix.pim.synchronizer.filestore.FileRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SynchronizationRulesTest {

	static FileRecord record(String line) throws Exception {
		return FileRecord.parse(line);
	}

	@Test
	public void mergerTakesTheLatestAndTheFirstOnATie() throws Exception {
		FileRecord first = record("k;2000;false;true;First");
		FileRecord tie = record("k;2000;false;true;Tie");
		FileRecord older = record("k;1000;false;true;Older");
		assertSame(first, new LastModifiedMerger<FileRecord>().merge(new FileRecord[] { null, older, first, tie }));
	}

	@Test
	public void onlyARemovedSynchronizedObjectIsDeleted() throws Exception {
		FileRecord synchronizedRecord = record("k;1000;false;true;A");
		FileRecord newRecord = record("k;1000;false;false;A");
		assertTrue(SynchronizedObjectDeletedChecker.shouldDelete(new FileRecord[] { synchronizedRecord, null }));
		assertFalse(SynchronizedObjectDeletedChecker.shouldDelete(new FileRecord[] { newRecord, null }));
		assertFalse(SynchronizedObjectDeletedChecker.shouldDelete(new FileRecord[] { synchronizedRecord, newRecord }));
	}

	@Test
	public void taskWritesOnlyWhatDiffers() throws Exception {
		FileRecord deleted = record("k;2000;true;true;A");
		FileRecord current = record("k;1000;false;true;A");
		FileRecord renamed = record("k;2000;false;true;B");
		RecordingSession session = new RecordingSession(false);
		new SynchronizationTask<FileRecord>(session, deleted, null).call();
		new SynchronizationTask<FileRecord>(session, deleted, deleted).call();
		new SynchronizationTask<FileRecord>(session, current, record("k;3000;false;false;A")).call();
		new SynchronizationTask<FileRecord>(new RecordingSession(true), renamed, current).call();
		new SynchronizationTask<FileRecord>(session, renamed, current).call();
		new SynchronizationTask<FileRecord>(session, deleted, current).call();
		assertEquals("[update B, delete A]", session.calls.toString());
	}

	/**
	 * Session that records the calls it gets
	 */
	static class RecordingSession implements ISession<FileRecord> {

		/**
		 * Compared by its toString, which gives the form "[update B, delete A]".
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * Returned by isReadOnly; PushRulesTest uses a true value for the session of a read-only
		 * module.
		 */
		private final boolean readOnly;

		RecordingSession(boolean readOnly) {
			this.readOnly = readOnly;
		}

		public void create(FileRecord object) {
			calls.add("create " + object.getName());
		}

		public void update(FileRecord object, FileRecord currentObject) {
			calls.add("update " + object.getName());
		}

		public void delete(FileRecord object) {
			calls.add("delete " + object.getName());
		}

		public void updateKey(FileRecord object) {
			calls.add("key " + object.getName());
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public void close() {
		}
	}
}
