package com.branerix.pim.synchronizer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Retrieves the data for one module and distribute them in a hashmap 
 * containing the objects used for the synchronization
 * 
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class SourceTask<T extends ISynchronizable> implements Callable<List<T>> {

	private static final Logger LOGGER = Logger.getLogger(SourceTask.class);
	
	private final ConcurrentMap<Object, T[]> synchronizationMap;
	private final int index;
	private final int size;
	private final Class<T> synchronizationClass;
	private final IModule<T> module;
	private final IReaderFactory<T> readerFactory;

	/**
	 * Constructor
	 * @param module to retrieve the data from
	 * @param synchronizationMap map which will contain the data
	 * @param index index of the module
	 * @param size number of modules in total
	 * @param synchronizationClass class of the objects of which the synchronization map is generated
	 * @param readerFactory factory which generates a reader
	 */
	public SourceTask(IModule<T> module,
			ConcurrentMap<Object, T[]> synchronizationMap, int index, int size,
			Class<T> synchronizationClass, IReaderFactory<T> readerFactory) {
		this.module = module;
		this.synchronizationMap = synchronizationMap;
		this.index = index;
		this.size = size;
		this.synchronizationClass = synchronizationClass;
		this.readerFactory = readerFactory;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public List<T> call() throws DataIntegritySynchronizationException {
		List<T> newObjects = new ArrayList<T>();
		int nObjects = 0;
		IReader<? extends T> reader = null;
		try {
			reader = readerFactory.createReader(module);
			T object;
			while ((object = reader.read()) != null) {
				Object key = object.getKey();
				// Objects without a key are new: they are collected for creation only if they need
				// synchronization, and are never put into the shared map.
				if (key == null) {
					if (object.requireSynchronization()) {
						newObjects.add(object);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Object key is null, therefore added to newObject list. Object[" + object + "]");
						}
					} 
				} else {
					// Several source tasks fill the map concurrently; putIfAbsent ensures all of
					// them share one array per key, so a losing thread uses the array that won.
					T[] objects = synchronizationMap.get(key);
					if (objects == null) {
						objects = newArray();
						T[] previousObjects = synchronizationMap.putIfAbsent(key, objects);
						if (previousObjects != null) {
							objects = previousObjects;
						}
					}
					// Each task writes only its own index slot, so writes to a shared array do not
					// overlap between modules.
					objects[index] = object;
					nObjects++;
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Object [key=" + object.getKey() + "] added to object list.");
					}
				}
				
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					LOGGER.error("Exception occured attempting to close reader.", ioe);
				}
			}
		}
		// If the reader could not be created, reader is null here, but the exception from
		// createReader has already left the method.
		LOGGER.info(this.toString() + " " + reader.toString() + ": newObjects=" + newObjects.size() + ", objects=" + nObjects);
		return newObjects;
	}

	@SuppressWarnings("unchecked")
	private T[] newArray() {
		// One slot per module, typed with the synchronization class so the array can be handed
		// around as T[].
		return (T[]) Array.newInstance(synchronizationClass, size);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("module", module).toString();
	}
}
