package com.branerix.pim.synchronizer.config;

/**
 * A user whose objects are synchronized
 */
public class User {

	/**
	 * May stay null; the fixture creates users without a name.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
