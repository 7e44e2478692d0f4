package com.garvevik.wenkor;

/**
 * Server addresses, read from system properties so every run can point the app at its own backend.
 */
public class Config {

	public static String getServer() {
		return System.getProperty("wenkor.server", "http://localhost:8080");
	}

	public static String getCms() {
		return System.getProperty("wenkor.cms", getServer());
	}
}
