/*
 * Posts push notifications to topics through the FCM send endpoint. sendTopicNotification builds
 * one JSON payload, walks the topics collecting them into groups, sets the payload's condition to
 * an OR of "in topics" tests for each group and enqueues one asynchronous POST per group, all
 * sharing a callback that only logs failures and closes response bodies.
 */
package com.velbevik.api;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import com.velbevik.net.HttpFetcher;
import com.velbevik.network.http.HttpRequests;
import com.velbevik.tools.AppUtils;

public final class PushNotifier {

	/**
	 * Sends a notification to the given FCM topics. The topics are grouped into
	 * "in topics" conditions and one message is posted for each group.
	 *
	 * @param title
	 * @param message
	 * @param voyageID
	 * @param topics
	 * @param threadId
	 */
	public static void sendTopicNotification(String title, String message, String voyageID, ArrayList<String> topics, String threadId) {
		try {

			// An empty list sends nothing; a null list throws inside the try and is only logged.
			if (topics.isEmpty()) {
				return;
			}

			JSONObject jRoot = new JSONObject();
			JSONObject jNotification = new JSONObject();
			jNotification.put("body", message);
			jNotification.put("title", title);
			// The ids go into both the notification and the data objects.
			jNotification.put("voyageID", voyageID);
			jNotification.put("threadID", threadId);

			JSONObject jData = new JSONObject();
			jData.put("voyageID", voyageID);
			jData.put("threadID", threadId);

			jRoot.put("notification", jNotification);
			jRoot.put("data", jData);

			Callback callback = new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					AppUtils.logError(e, false);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					ResponseBody body = response.body();

					if (body != null) {
						// Closing the body releases the connection; its contents are never read.
						IOUtils.closeQuietly(body);
					}
				}
			};


			int numberTopics = topics.size();
			ArrayList<String> fourTopics = new ArrayList<>();
			for (int i = 0; i < numberTopics; i++ ) {
				fourTopics.add(topics.get(i));

				// A group is sent at every index divisible by 4 after 0 and at the last index.
				// With ten topics it is sent at i = 4, 8 and 9, giving groups of five, four and
				// one.
				if ((i > 0 && i % 4 == 0) || i == (numberTopics - 1)) {

					StringBuilder sb = new StringBuilder();
					// Topics a and b give " 'a' in topics  || 'b' in topics ".
					sb.append(String.format(" '%s' in topics ", fourTopics.get(0)));

					int length = fourTopics.size();
					for (int j = 1; length > 1 && j < length; j++) {
						sb.append(String.format(" || '%s' in topics ", fourTopics.get(j)));

					}

					// jRoot is reused, so condition is overwritten for each group; toString right
					// after captures this group's value before the next overwrite.
					jRoot.put("condition", sb.toString());

					String postString = jRoot.toString();

					RequestBody body = RequestBody.create(HttpRequests.jsonMediaType, postString);

					String httpServerAuthorization = "YOUR_FCM_SERVER_KEY";
					String url = "https://fcm.googleapis.com/fcm/send";

					Request request = new Request.Builder()
							.url(url)
							.post(body)
							.addHeader("Authorization", "key=" + httpServerAuthorization)
							.build();

					// Asynchronous, so the method returns before any send completes.
					HttpFetcher.getClient()
							.newCall(request)
							.enqueue(callback);

					// cleanup array
					fourTopics.clear();
				}
			}

		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}
}
