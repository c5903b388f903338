/*
 * A holder of one constant that other code reads statically; the private constructor keeps the
 * class from being instantiated.
 */
package com.velbevik.config;

import com.amazonaws.regions.Regions;

/**
 * Settings of the app's S3 storage (tools/S3Uploader). The first commit does not name the bucket
 * region; S3's default region is used.
 */
public final class AwsConfig {

	/** Region of the S3 client's bucket; Cognito credentials come from US_EAST_1 regardless. */
	public static final Regions region = Regions.US_EAST_1;

	private AwsConfig() {
	}
}
