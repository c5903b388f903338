/*
 * Provides one shared S3 client per process, plus a TransferUtility built on it and a Cognito
 * credentials provider, all created lazily on first use. On that first call
 * BackendRedirect.serverAddress() decides the target: when it is non-null the client points at
 * that server with path-style addressing and fixed basic credentials; otherwise it uses Cognito
 * credentials and AwsConfig.region. The choice is cached, so a later change in the server address
 * has no effect until the process restarts. uploadFile sends a single put request through this
 * client.
 */
package com.velbevik.tools;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.velbevik.config.AwsConfig;
import com.velbevik.net.BackendRedirect;

import java.io.File;

public final class S3Uploader {

	private static CognitoCachingCredentialsProvider credentialsProvider;
	private static TransferUtility transferUtility;
	private static AmazonS3Client s3Client;

	public static TransferUtility getTransferUtility(Context context) {
		if (transferUtility == null) {
			// The S3 client gets the application context, so the cached utility does not hold on
			// to the first caller's activity through it.
			transferUtility = TransferUtility.builder().s3Client(getS3Client(context.getApplicationContext())).context(context).build();
		}
		return transferUtility;
	}

	public static AmazonS3Client getS3Client(Context context) {
		if (s3Client == null) {
			context = context.getApplicationContext();
			String server = BackendRedirect.serverAddress();
			if (server != null) {
				// The replacement server stands in for S3 (path-style /<bucket>/<key>); no Cognito call.
				s3Client = new AmazonS3Client(new BasicAWSCredentials("replacement", "server"));
				s3Client.setEndpoint(server);
				s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
				return s3Client;
			}
			// Only reached when no redirect server is configured; the Cognito provider is created
			// here on first use.
			s3Client = new AmazonS3Client(getCredentialsProvider(context));
			s3Client.setRegion(Region.getRegion(AwsConfig.region));
		}
		return s3Client;
	}

	private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
		if (credentialsProvider == null) {
			// The provider's region is fixed here and does not follow AwsConfig.region, which only
			// sets the client's S3 region.
			credentialsProvider = new CognitoCachingCredentialsProvider(context, "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.US_EAST_1); 
		}
		return credentialsProvider;
	}

	public static PutObjectResult uploadFile(Context context,
											 String bucketName, String path, File fileToUpload, CannedAccessControlList cannedAcl) {
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, path, fileToUpload);
		// A null ACL leaves the request without a canned ACL rather than failing.
		if (cannedAcl != null) {
			putObjectRequest.setCannedAcl(cannedAcl);
		}
		// putObject is the SDK's blocking call, so this must not run on the main thread.
		return getS3Client(context).putObject(putObjectRequest);
	}

}
