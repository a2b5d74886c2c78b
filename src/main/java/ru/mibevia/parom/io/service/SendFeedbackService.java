/*
 * Sends a feedback message to the server on a SafeRequestService worker. start() packs the email,
 * description and tag into a ServiceRequest. handleSafe reads them back, calls SendFeedbackMethod,
 * and parses the response body with Gson into FeedbackResponse. A true success flag calls
 * success(). Otherwise handleSafe throws DromException carrying the server's code and message.
 */
package ru.mibevia.parom.io.service;

import android.os.Bundle;

import com.norlavia.android.commons.loader.ServiceRequest;
import com.norlavia.android.commons.loader.SafeRequestService;
import com.google.gson.Gson;

import ru.mibevia.parom.exception.DromException;
import ru.mibevia.parom.io.api.method.SendFeedbackMethod;
import ru.mibevia.parom.model.DromResponse;

public class SendFeedbackService extends SafeRequestService {

	/**
	 * This is both the worker name passed to the superclass and a public key for this service.
	 */
	public static final String KEY = SendFeedbackService.class.getSimpleName();

	private static final String EXTRA_EMAIL = "extra_email";
	private static final String EXTRA_DESC = "extra_desc";
	private static final String EXTRA_TAG = "extra_tag";

	public static void start(String email, String description, String tag) {
		new ServiceRequest.Builder()
				.setServiceClass(SendFeedbackService.class)
				.putParam(EXTRA_EMAIL, email)
				.putParam(EXTRA_DESC, description)
				.putParam(EXTRA_TAG, tag)
				.build()
				.start();
	}

	public SendFeedbackService() {
		super(KEY);
	}

	@Override protected void handleSafe(Bundle extras) throws Exception {
		loading();

		String email = extras.getString(EXTRA_EMAIL);
		String description = extras.getString(EXTRA_DESC);
		String tag = extras.getString(EXTRA_TAG);

		String body = new SendFeedbackMethod(this)
				.email(email)
				.message(description)
				.tag(tag)
				.execute()
				.body;
		// Only success, code and message, which come from DromResponse, are read. The Void type
		// argument means no payload is expected.
		FeedbackResponse feedbackResponse = new Gson().fromJson(body, FeedbackResponse.class);
		if (feedbackResponse.success) {
			success();
		} else {
			// A server-reported failure leaves handleSafe as an exception, so success() is not
			// called for it.
			throw new DromException(feedbackResponse.code, feedbackResponse.message);
		}
	}

	private static class FeedbackResponse extends DromResponse<Void> {
	}
}
