/*
 * Stand-in: a module over a text file, standing in for the mail, calendar and CRM servers that real
 * modules connect to. It holds the module's reader, delta reader, getter, session and push watcher.
 */
package com.branerix.pim.synchronizer.filestore;

import com.branerix.pim.synchronizer.DataIntegritySynchronizationException;
import com.branerix.pim.synchronizer.IGetter;
import com.branerix.pim.synchronizer.IModule;
import com.branerix.pim.synchronizer.INotificationListener;
import com.branerix.pim.synchronizer.IReader;
import com.branerix.pim.synchronizer.ISession;
import com.branerix.pim.synchronizer.ISource;
import com.branerix.pim.synchronizer.ISynchronizable;
import com.branerix.pim.synchronizer.config.ModuleState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Module whose store is a text file of records, one a line; a missing file is an empty store
 */
public class FileModule implements IModule<ISynchronizable>, ISource<ISynchronizable> {

	private static final Logger LOGGER = Logger.getLogger(FileModule.class);

	private final File file;
	private final ModuleState moduleState;
	private Set<String> lastReadLines = new HashSet<String>();
	private Set<String> watchedLines;
	private Timer timer;

	FileModule(File file, ModuleState moduleState) {
		this.file = file;
		this.moduleState = moduleState;
	}

	public ISource<ISynchronizable> getSource() {
		return this;
	}

	public ISession<ISynchronizable> createSession() {
		return new Session();
	}

	public boolean isReadOnly() {
		return moduleState == ModuleState.READ_ONLY;
	}

	public ModuleState getModuleState() {
		return moduleState;
	}

	public synchronized IReader<ISynchronizable> getReader() throws DataIntegritySynchronizationException {
		List<String> lines = readLines();
		Records records = new Records(lines);
		lastReadLines = new HashSet<String>(lines);
		return records;
	}

	/**
	 * Reads the records whose lines differ from the last read
	 */
	public synchronized IReader<ISynchronizable> getDeltaReader() throws DataIntegritySynchronizationException {
		List<String> lines = readLines();
		List<String> changed = new ArrayList<String>(lines);
		changed.removeAll(lastReadLines);
		Records records = new Records(changed);
		lastReadLines = new HashSet<String>(lines);
		return records;
	}

	public synchronized IGetter<ISynchronizable> getGetter() throws DataIntegritySynchronizationException {
		return new Records(readLines());
	}

	/**
	 * While registered, the file is looked at about once a second and each record that someone
	 * else changed is handed to the listener
	 */
	public synchronized void registerPushNotifications(final INotificationListener<ISynchronizable> listener) {
		look(listener);
		timer = new Timer("watcher of " + file, true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				look(listener);
			}
		}, 1000, 1000);
	}

	public synchronized void unregisterPushNotification() {
		timer.cancel();
		watchedLines = null;
	}

	private synchronized void look(INotificationListener<ISynchronizable> listener) {
		try {
			List<String> lines = readLines();
			for (String line : lines) {
				if (watchedLines != null && !watchedLines.contains(line)) {
					try {
						listener.objectChanged(FileRecord.parse(line));
					} catch (Exception e) {
						LOGGER.error("Change in " + file + " not handed on: " + line, e);
					}
				}
			}
			watchedLines = new HashSet<String>(lines);
		} catch (DataIntegritySynchronizationException e) {
			LOGGER.error("Cannot watch " + file, e);
		}
	}

	/**
	 * Stores the record as given, marked synchronized
	 */
	synchronized void store(ISynchronizable object) throws DataIntegritySynchronizationException {
		write(object.getKey(), ((FileRecord) object).toLine(true, object.getLastModified()));
	}

	synchronized void remove(String key) throws DataIntegritySynchronizationException {
		write(key, null);
	}

	private void write(String key, String newLine) throws DataIntegritySynchronizationException {
		if (isReadOnly()) {
			LOGGER.debug("Read-only, not written: " + key + " in " + file);
			return;
		}
		List<String> lines = readLines();
		List<String> written = new ArrayList<String>();
		boolean found = false;
		for (String line : lines) {
			if (key.equals(FileRecord.keyOf(line))) {
				if (!found && newLine != null) {
					written.add(newLine);
				}
				found = true;
			} else {
				written.add(line);
			}
		}
		if (!found && newLine != null) {
			written.add(newLine);
		}
		writeLines(lines, written);
		LOGGER.info((newLine == null ? "Removed " : "Wrote ") + key + " in " + file);
	}

	/**
	 * Writes the record's new key into the line it was read from and stamps the line with the
	 * current time, so that this copy wins the next merge and the module hears of the creation
	 */
	synchronized void writeKey(FileRecord record) throws DataIntegritySynchronizationException {
		List<String> lines = readLines();
		int index = lines.indexOf(record.getLine());
		if (index < 0) {
			throw new DataIntegritySynchronizationException("The line is no longer in " + file + ": " + record.getLine());
		}
		List<String> written = new ArrayList<String>(lines);
		written.set(index, record.toLine(record.isSynchronized(), new Date()));
		writeLines(lines, written);
		LOGGER.info("Wrote the new key " + record.getKey() + " in " + file);
	}

	private List<String> readLines() throws DataIntegritySynchronizationException {
		if (!file.exists()) {
			return new ArrayList<String>();
		}
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			lines.removeAll(Collections.singleton(""));
			return lines;
		} catch (IOException e) {
			throw new DataIntegritySynchronizationException("Cannot read " + file, e);
		}
	}

	private void writeLines(List<String> lines, List<String> written) throws DataIntegritySynchronizationException {
		try {
			Files.write(file.toPath(), written, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new DataIntegritySynchronizationException("Cannot write " + file, e);
		}
		if (watchedLines != null) {
			// our own writes are not handed on to the push listener
			for (String line : written) {
				if (!lines.contains(line)) {
					watchedLines.add(line);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "FileModule[" + file + ", " + moduleState + "]";
	}

	/**
	 * Reader and getter over the records of some lines
	 */
	private class Records implements IReader<ISynchronizable>, IGetter<ISynchronizable> {

		private final List<FileRecord> records = new ArrayList<FileRecord>();
		private int next;

		Records(List<String> lines) throws DataIntegritySynchronizationException {
			for (String line : lines) {
				records.add(FileRecord.parse(line));
			}
		}

		public ISynchronizable read() {
			return next < records.size() ? records.get(next++) : null;
		}

		public ISynchronizable get(String key) {
			for (FileRecord record : records) {
				if (key.equals(record.getKey())) {
					return record;
				}
			}
			return null;
		}

		public void close() {
			records.clear();
		}

		@Override
		public String toString() {
			return "records of " + file;
		}
	}

	/**
	 * Session that writes the file at each call
	 */
	private class Session implements ISession<ISynchronizable> {

		public void create(ISynchronizable object) throws DataIntegritySynchronizationException {
			store(object);
		}

		public void update(ISynchronizable object, ISynchronizable currentObject) throws DataIntegritySynchronizationException {
			store(object);
		}

		public void delete(ISynchronizable object) throws DataIntegritySynchronizationException {
			remove(object.getKey());
		}

		public void updateKey(ISynchronizable object) throws DataIntegritySynchronizationException {
			writeKey((FileRecord) object);
		}

		public boolean isReadOnly() {
			return FileModule.this.isReadOnly();
		}

		public void close() {
			LOGGER.debug("Session of " + file + " closed");
		}

		@Override
		public String toString() {
			return "session of " + file;
		}
	}
}
