package com.branerix.pim.synchronizer;

/**
 * Generates the keys of new objects
 */
public interface IKeyGenerator {

	/**
	 * Called once per new object; the key is then written back to its module.
	 */
	String generate();
}
