package com.branerix.pim.synchronizer;

import java.util.Date;

/**
 * An object that can be synchronized over several modules, identified by its key
 */
public interface ISynchronizable {

	/**
	 * May be null; new objects get one through setKey before it is written back.
	 */
	String getKey();

	void setKey(String key);

	boolean isDeleted();

	/**
	 * @return true when the object already exists in the other modules
	 */
	boolean isSynchronized();

	boolean requireSynchronization();

	Date getLastModified();
}
