// Stand-in for Google Play billing's IabResult: the outcome of a billing call (0 is success).
package com.dorronor.hellocrayon.util;

public class IabResult {

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The message is kept as given, whereas the billing sample adds the response's description
		// to it.
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
