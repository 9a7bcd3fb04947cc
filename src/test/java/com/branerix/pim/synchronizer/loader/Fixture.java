/*
 * Builds a Configuration in code for one type of file records, creates its modules with
 * SynchronizationLoader and groups them into synchronizers the way the loader does, without
 * scheduling them. Tests call module(), user() and singleton() first, then load() once, then run()
 * as many times as they need, each run calling every synchronizer on the current thread. The
 * remaining helpers read and write the module files under root, named folder/username.txt.
 */
package com.branerix.pim.synchronizer.loader;

import com.branerix.pim.synchronizer.DataIntegritySynchronizationException;
import com.branerix.pim.synchronizer.IModule;
import com.branerix.pim.synchronizer.ISynchronizable;
import com.branerix.pim.synchronizer.Synchronizer;
import com.branerix.pim.synchronizer.UUIDKeyGenerator;
import com.branerix.pim.synchronizer.config.AbstractSynchronizationModule;
import com.branerix.pim.synchronizer.config.Configuration;
import com.branerix.pim.synchronizer.config.ModuleState;
import com.branerix.pim.synchronizer.config.SingletonSynchronizationModule;
import com.branerix.pim.synchronizer.config.SynchronizationMode;
import com.branerix.pim.synchronizer.config.SynchronizationModule;
import com.branerix.pim.synchronizer.config.SynchronizationType;
import com.branerix.pim.synchronizer.config.SynchronizationUser;
import com.branerix.pim.synchronizer.config.SynchronizationUserModule;
import com.branerix.pim.synchronizer.config.User;
import com.branerix.pim.synchronizer.config.UserDetails;
import com.branerix.pim.synchronizer.filestore.FileModuleFactory;
import com.branerix.pim.synchronizer.filestore.FileRecord;
import com.branerix.pim.synchronizer.loader.SynchronizationLoader.InstancedModule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A configuration over stand-in file modules in a folder, whose synchronizers are joined as
 * SynchronizationLoader joins them. A file is named by folder/username, without ".txt".
 */
class Fixture {

	final File root;
	/**
	 * One type shared by every user and singleton module added here; tests may change it, such as
	 * its update checker class, before load().
	 */
	final SynchronizationType<ISynchronizable> type = new SynchronizationType<ISynchronizable>();
	final Configuration configuration = new Configuration();
	/**
	 * Filled by the loader's module creation and passed on when the synchronizers are made, so
	 * modules and their listener registers stay matched.
	 */
	final Map<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>> registry = new HashMap<IModule<ISynchronizable>, CallbackRegister<ISynchronizable>>();
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Filled by createAndAddSynchronizer during load().
	 */
	final List<IModule<ISynchronizable>> notifyingModules = new ArrayList<IModule<ISynchronizable>>();
	final List<Synchronizer<ISynchronizable>> synchronizers = new ArrayList<Synchronizer<ISynchronizable>>();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	Fixture(File root, SynchronizationMode mode) {
		this.root = root;
		type.setType((Class) FileRecord.class);
		type.setMode(mode);
		configuration.getSynchronizationTypes().add(type);
	}

	/**
	 * The module is not added to the configuration here; it takes part only once user() refers to
	 * it.
	 */
	SynchronizationModule module(String folder, ModuleState state) {
		return configure(new SynchronizationModule(), folder, state);
	}

	/**
	 * The "name" property is set here because singleton modules have no user to take it from.
	 */
	void singleton(String folder, String name) {
		SingletonSynchronizationModule module = configure(new SingletonSynchronizationModule(), folder, ModuleState.READ_WRITE);
		module.getProperties().setProperty("name", name);
		module.setSynchronizationType(type);
		configuration.getSingletonSynchronizationModules().add(module);
	}

	/**
	 * Creates the folder so a module can read and write in it from the start; a test may remove it
	 * afterwards.
	 */
	private <M extends AbstractSynchronizationModule> M configure(M module, String folder, ModuleState state) {
		module.setModuleFactoryClass(FileModuleFactory.class);
		module.setModuleState(state);
		new File(root, folder).mkdirs();
		module.getProperties().setProperty("folder", new File(root, folder).getPath());
		return module;
	}

	/**
	 * The same username is used in every module of this user.
	 */
	void user(String username, SynchronizationModule... modules) {
		SynchronizationUser user = new SynchronizationUser();
		user.setSynchronizationType(type);
		user.setUser(new User());
		for (SynchronizationModule module : modules) {
			SynchronizationUserModule userModule = new SynchronizationUserModule();
			userModule.setSynchronizationModule(module);
			userModule.setUserDetails(new UserDetails());
			userModule.getUserDetails().setUsername(username);
			user.getSynchronizationUserModules().add(userModule);
		}
		configuration.getSynchronizationUsers().add(user);
	}

	/**
	 * Creates the modules and synchronizers as SynchronizationLoader.createSynchronizers does
	 */
	void load() throws Exception {
		SynchronizationLoader loader = new SynchronizationLoader();
		// One collection of modules per user of the type.
		Collection<Collection<InstancedModule>> userModules = loader.createModules(configuration, registry).get(type).values();
		Collection<InstancedModule> singletons = loader.createSingletonModules(configuration, registry).get(type);
		// Without singletons each user gets a synchronizer over that user's modules; with
		// singletons every user's modules are added to the singleton collection and a single
		// synchronizer joins them all. For alice with a and b and no singleton this gives one
		// synchronizer over two modules.
		if (singletons.isEmpty()) {
			for (Collection<InstancedModule> modules : userModules) {
				add(loader, modules);
			}
		} else {
			for (Collection<InstancedModule> modules : userModules) {
				singletons.addAll(modules);
			}
			add(loader, singletons);
		}
	}

	private void add(SynchronizationLoader loader, Collection<InstancedModule> modules) throws Exception {
		// Each group gets its own Synchronizer for the type's class and its own key generator.
		loader.createAndAddSynchronizer(new UUIDKeyGenerator(), synchronizers, modules, new Synchronizer<ISynchronizable>(type.getType()),
				executor, notifyingModules, type, registry);
	}

	/**
	 * Synchronizers run one after another in the order they were added, so a test can rely on
	 * every run having finished before it reads the files.
	 */
	void run() throws Exception {
		for (Synchronizer<ISynchronizable> synchronizer : synchronizers) {
			synchronizer.call();
		}
	}

	/**
	 * Replaces the whole file, creating it when missing.
	 */
	void write(String file, String... lines) throws Exception {
		Files.write(new File(root, file + ".txt").toPath(), Arrays.asList(lines));
	}

	/**
	 * Replaces the line of the key, or removes it when line is null
	 */
	void set(String file, String key, String line) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String current : Files.readAllLines(new File(root, file + ".txt").toPath())) {
			// The ";" after the key keeps key "k" from matching a line such as "kim;...".
			lines.add(current.startsWith(key + ";") ? line : current);
		}
		// With a null line the key's line became null, and remove(null) drops that first null
		// entry.
		lines.remove(null);
		write(file, lines.toArray(new String[lines.size()]));
	}

	/**
	 * @return the records of the file by key
	 */
	Map<String, FileRecord> records(String file) throws Exception {
		// A missing file gives an empty map; with two lines of the same key the later one is kept.
		Map<String, FileRecord> records = new HashMap<String, FileRecord>();
		File path = new File(root, file + ".txt");
		for (String line : path.exists() ? Files.readAllLines(path.toPath()) : new ArrayList<String>()) {
			FileRecord record = FileRecord.parse(line);
			records.put(record.getKey(), record);
		}
		return records;
	}

	/**
	 * Returns the key of the first record with that name in the map's iteration order, and throws
	 * when none has it.
	 */
	String key(String file, String name) throws Exception {
		for (FileRecord record : records(file).values()) {
			if (record.getName().equals(name)) {
				return record.getKey();
			}
		}
		throw new DataIntegritySynchronizationException("No " + name + " in " + file);
	}
}
