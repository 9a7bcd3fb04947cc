package com.branerix.pim.synchronizer;

import java.util.UUID;

/**
 * Generates random UUIDs as keys
 */
public class UUIDKeyGenerator implements IKeyGenerator {

	/**
	 * Each call returns a new random UUID in its standard string form.
	 */
	public String generate() {
		return UUID.randomUUID().toString();
	}
}
