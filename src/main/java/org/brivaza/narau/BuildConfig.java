package org.brivaza.narau;

public final class BuildConfig {
	public final static boolean DEBUG = false; 
}
