package com.branerix.pim.synchronizer.loader;

import com.branerix.pim.synchronizer.config.Configuration;

import java.beans.XMLDecoder;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

/**
 * Starts the synchronization service on the configuration XML file named by the first argument;
 * the service stops when the process is ended (Ctrl-C).
 */
public class SynchronizerService {

	private static final Logger LOGGER = Logger.getLogger(SynchronizerService.class);

	public static void main(String[] args) throws Exception {
		// With no argument this fails with ArrayIndexOutOfBoundsException.
		XMLDecoder decoder = new XMLDecoder(new FileInputStream(args[0]));
		Configuration configuration;
		try {
			configuration = (Configuration) decoder.readObject();
		} finally {
			decoder.close();
		}
		final ISynchronizationConsole console = new SynchronizationLoader().loadAndStart(configuration);
		// The synchronizations are stopped only here, when the JVM shuts down, for example on
		// Ctrl-C.
		Runtime.getRuntime().addShutdownHook(new Thread("synchronizer-stop") {
			@Override
			public void run() {
				console.stop();
			}
		});
		LOGGER.info("Synchronization service started on " + args[0]);
	}
}
