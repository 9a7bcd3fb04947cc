/*
 * Drives NotificationListener for one module that reports three changes, with sessions that record
 * their calls, and checks where each change is written and which listeners of that module are
 * told.
 */
package com.branerix.pim.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.pim.synchronizer.SynchronizationRulesTest.RecordingSession;
import com.branerix.pim.synchronizer.config.ModuleState;
import com.branerix.pim.synchronizer.filestore.FileRecord;
import com.branerix.pim.synchronizer.loader.CallbackRegister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PushRulesTest {

	@Test
	public void ownModuleGetsTheKeyReadOnlyModulesAreSkippedAndItsListenersAreTold() throws Exception {
		final Map<IModule<FileRecord>, RecordingSession> sessions = new HashMap<IModule<FileRecord>, RecordingSession>();
		IModule<FileRecord> readOnly = OneWayRulesTest.module(ModuleState.READ_ONLY, new File("unused"));
		IModule<FileRecord> own = OneWayRulesTest.module(ModuleState.READ_WRITE, new File("unused"));
		IModule<FileRecord> other = OneWayRulesTest.module(ModuleState.READ_WRITE, new File("unused"));
		// Each module gets its own recording session; only the first reports itself read-only.
		sessions.put(readOnly, new RecordingSession(true));
		sessions.put(own, new RecordingSession(false));
		sessions.put(other, new RecordingSession(false));
		final List<String> told = new ArrayList<String>();
		CallbackRegister<FileRecord> register = new CallbackRegister<FileRecord>();
		register.setCreationListener(new ICreationListener<FileRecord>() {
			public void objectCreated(FileRecord object, ISession<FileRecord> session) {
				told.add("created " + object.getName());
			}
		});
		register.setDeletionListener(new IDeletionListener<FileRecord>() {
			public void objectDeleted(FileRecord object, ISession<FileRecord> session) {
				told.add("deleted " + object.getName());
			}
		});
		// The listener is built for own over all three modules; the register is given for own
		// only, so only own's creation and deletion listeners can be told.
		NotificationListener<FileRecord> listener = new NotificationListener<FileRecord>(own, Arrays.asList(readOnly, own, other), new UUIDKeyGenerator(),
				new ISessionFactory<FileRecord>() {
					public ISession<FileRecord> createSession(IModule<FileRecord> module) {
						return sessions.get(module);
					}
				}, Collections.singletonMap(own, register));
		// An empty key marks an object new to the synchronization.
		FileRecord created = FileRecord.parse(";1000;false;false;New");
		listener.objectChanged(created);
		listener.objectChanged(FileRecord.parse("k;1000;true;true;Gone"));
		listener.objectChanged(FileRecord.parse("c;1000;false;true;Changed"));
		assertTrue(created.getKey() != null);
		// The new object got a generated key, which was written back to own only through
		// updateKey, while other got it through create.
		assertEquals("[key New]", sessions.get(own).calls.toString());
		// The deleted object Gone reaches no session, and Changed, which already has a key, is
		// sent to other with create, not update.
		assertEquals("[create New, create Changed]", sessions.get(other).calls.toString());
		// The read-only module receives no write for any of the three changes.
		assertEquals("[]", sessions.get(readOnly).calls.toString());
		// Own's listeners hear of the creation and the deletion but not of the plain change.
		assertEquals("[created New, deleted Gone]", told.toString());
	}
}
