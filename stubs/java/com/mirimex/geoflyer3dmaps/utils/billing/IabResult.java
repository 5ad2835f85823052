// Stand-in for the app's Play Store billing helper (package utils.billing): the store service
// cannot be reached here. See IabHelper for what the stand-in answers.
package com.mirimex.geoflyer3dmaps.utils.billing;

/**
 * Outcome of a billing operation: a response code and its text. 0 is success; codes from 1 to 8
 * are the store's own answers, negative codes (from -1001) are the helper's own errors.
 */
public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response)
	{
		mResponse = response;
		mMessage = describe(response) + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}

	private static String describe(int response)
	{
		switch (response)
		{
			case 0:		return "OK";
			case 1:		return "User cancelled";
			case 2:		return "Network unavailable";
			case 3:		return "Billing unavailable";
			case 4:		return "Item unavailable";
			case 5:		return "Developer error";
			case 6:		return "Error";
			case 7:		return "Item already owned";
			case 8:		return "Item not owned";
			case -1002:	return "Bad response received";
			case -1003:	return "Purchase signature verification failed";
			case -1005:	return "User cancelled";
			case -1008:	return "Unknown error";
			case -1012:	return "Another operation is in progress";
			case -1013:	return "Invalid purchase";
			default:	return "Unknown response";
		}
	}
}
