package com.branerix.pim.synchronizer.config;

/**
 * A user's account in a module
 */
public class UserDetails {

	/**
	 * In the file modules of the tests, the user's file is named after this username.
	 */
	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
