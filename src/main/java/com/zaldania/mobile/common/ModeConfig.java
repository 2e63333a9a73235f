/*
 * Build-mode switches as boxed Booleans, which Constants unboxes into its own boolean fields.
 */
package com.zaldania.mobile.common;

public class ModeConfig {
	// product modeConfig
	public static final Boolean DEBUG = false;
	public static final Boolean CRASH_ANALYSIS = true;
	public static final Boolean CLOUD_FRONT = true;
	public static final Boolean FLURRY = false;
}
