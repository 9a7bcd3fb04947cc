/*
 * Checks the rules of one-way synchronization on file modules that differ only in state. The first
 * test traces ModuleUtils over lists of read-only, writable and write-only modules; the second
 * checks that OneWayMerger takes its copy by module position rather than by time.
 */
package com.branerix.pim.synchronizer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.branerix.pim.synchronizer.config.ModuleState;
import com.branerix.pim.synchronizer.filestore.FileModuleFactory;
import com.branerix.pim.synchronizer.filestore.FileRecord;
import com.branerix.pim.synchronizer.loader.CallbackRegister;
import com.branerix.pim.synchronizer.utils.ModuleUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class OneWayRulesTest {

	/**
	 * Builds a file module through FileModuleFactory with a folder and the user name "alice"; the
	 * raw cast turns the factory's module of ISynchronizable into one of FileRecord.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static IModule<FileRecord> module(ModuleState state, File folder) {
		Properties properties = new Properties();
		properties.setProperty("folder", folder.getPath());
		properties.setProperty("name", "alice");
		return (IModule) new FileModuleFactory().createModule(properties, null, state, null, new CallbackRegister<ISynchronizable>());
	}

	/**
	 * For tests that only look at the module's state.
	 */
	private static IModule<FileRecord> module(ModuleState state) {
		return module(state, new File("unused"));
	}

	/**
	 * Counting modules that are not read-only: [RO, RW, RO] gives 1, so true; [RO, RW, WO] gives
	 * 2, since WRITE_ONLY is not read-only, so false; [RO, RO] gives 0, so false. For
	 * modIsOnlyNotReadOnly a read-only module is refused at once, and a writable one fails when
	 * any other module is writable or write-only.
	 */
	@Test
	public void oneWayNeedsExactlyOneModuleThatIsNotReadOnly() {
		IModule<FileRecord> readOnly = module(ModuleState.READ_ONLY);
		IModule<FileRecord> writable = module(ModuleState.READ_WRITE);
		IModule<FileRecord> writeOnly = module(ModuleState.WRITE_ONLY);
		assertTrue(ModuleUtils.isOneWaySynchronization(Arrays.asList(readOnly, writable, readOnly)));
		assertFalse(ModuleUtils.isOneWaySynchronization(Arrays.asList(readOnly, writable, writeOnly)));
		assertFalse(ModuleUtils.isOneWaySynchronization(Arrays.asList(readOnly, readOnly)));
		assertTrue(ModuleUtils.modIsOnlyNotReadOnly(writable, new IModule[] { readOnly, writable }));
		assertFalse(ModuleUtils.modIsOnlyNotReadOnly(readOnly, new IModule[] { readOnly, writable }));
		assertFalse(ModuleUtils.modIsOnlyNotReadOnly(writable, new IModule[] { writeOnly, writable }));
	}

	/**
	 * With modules [RW, RO, RO] the merger returns the copy of the second read-only module,
	 * skipping the null of the first one, even though the writable module's copy is newer (9000
	 * against 1000).
	 */
	@Test
	public void oneWayMergerTakesTheFirstReadOnlyCopy() throws Exception {
		List<IModule<FileRecord>> modules = Arrays.asList(module(ModuleState.READ_WRITE), module(ModuleState.READ_ONLY), module(ModuleState.READ_ONLY));
		FileRecord newer = FileRecord.parse("k;9000;false;true;Newer");
		FileRecord second = FileRecord.parse("k;1000;false;true;Second");
		OneWayMerger<FileRecord> merger = new OneWayMerger<FileRecord>(modules);
		assertSame(second, merger.merge(new FileRecord[] { newer, null, second }));
		// With no read-only copy the result is null; the writable module's copy is never taken.
		assertNull(merger.merge(new FileRecord[] { newer, null, null }));
	}
}
