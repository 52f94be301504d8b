/*
 * Runs one call-related request chosen by an integer action code and reports the outcome to a
 * ResultListener. Each report carries the action, the caller's flag, and a message that is null
 * when nothing went wrong. Actions 10001 and 10002 send asynchronous requests through
 * XsiSessionManager and answer from their callbacks. Action 10002 fetches the current calls and,
 * when there are at least two, chains a consult transfer between them. Every other code starts
 * PersonaSyncTask, which only acts for 10003: it checks the login and the call feature for the
 * stored persona number and writes the result to preferences.
 */
package org.belrito.iris.calls;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.CallFeature;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import org.belrito.iris.listener.ResultListener;
import org.belrito.iris.util.PreferenceUtil;

import java.util.List;
import java.util.Map;

public class CallActionHandler {

	public static final String TAG = "q";

	private Context context;
	/**
	 * Selects the branch in performAction and syncPersona, and is sent back as the first argument
	 * of every listener result.
	 */
	private int action;
	private ResultListener listener;
	/**
	 * Starts at 0 and is only set by the catch blocks in syncPersona. A nonzero value marks a
	 * failed step: either the service result's own code, or -1 for network problems, -2 for
	 * unauthorized or missing credentials, and -3 for any other XSI error.
	 */
	private int errorCode;
	private String errorMessage;
	/**
	 * Never read here; every onResult call passes it back unchanged.
	 */
	private boolean resultFlag;

	public CallActionHandler(Context context, int action, ResultListener listener, boolean resultFlag) {
		this.context = context;
		this.action = action;
		this.listener = listener;
		this.resultFlag = resultFlag;
	}

	/**
	 * Returns at once; each branch reports later through the listener, from a request callback or
	 * from the task's onPostExecute.
	 */
	public void performAction() {
		switch (action) {
		case 10001:
			try {
				XsiSessionManager.getInstance().retrieveAllCalls(new IResultCallback() {
					@Override
					public void onRequestFinished(int i, Variant variant, int i1, Map<String, String> map) {
						// Without a listener the request still runs, but its answer is dropped.
						if (listener != null) {
							// getErrorCode gives 0 when the response has no ErrorInfo or it cannot
							// be read, so only an explicit nonzero code produces a message.
							long code = getErrorCode(variant);
							String errorMessage = null;
							// Code 111011 gets its own message, any other nonzero code gets the
							// generic API error, and 0 leaves the message null.
							if (code == 111011) {
								errorMessage = context.getString(R.string.widget_call_move_error);
							} else if (code != 0) {
								errorMessage = context.getString(R.string.widget_call_api_error);
							}
							listener.onResult(action, resultFlag, errorMessage);
						}

					}
				});

			} catch (Exception e) {
				// A request that throws before it is sent reports the generic API error at once,
				// from this thread.
				showError(e);
			}
			break;
		case 10002:
			try {
				XsiSessionManager.getInstance().fetchCalls(new IResultCallback() {
					@Override
					public void onRequestFinished(int i, Variant var, int i1, Map<String, String> map) {
						if (listener != null) {
							String errorMessage = null;
							try {
								// Any missing element throws, and the catch below turns that into
								// the transfer error.
								List<Variant> calls = var.getSubValue("Calls").getSubValue("call*/", 4).getList();
								// Zero calls and exactly one call both report the transfer error,
								// because a consult transfer needs two call ids.
								if (calls == null || calls.size() == 0) {
									errorMessage = context.getString(R.string.widget_call_transfer_error);
								} else if (calls.size() > 0 && calls.size() < 2) {
									errorMessage = context.getString(R.string.widget_call_transfer_error);
								} else {
									// Only the first two calls are used; for calls [A, B, C] the
									// transfer joins A and B, and C is ignored.
									String callId1 = calls.get(0).getSubValue("callId", 2).getString();
									String callId2 = calls.get(1).getSubValue("callId", 2).getString();
									XsiSessionManager.getInstance().consultTransfer(callId1, callId2, new IResultCallback() {
										@Override
										public void onRequestFinished(int requestId, Variant responseBody, int resultCode, Map<String, String> headers) {
											// Only result code 200 counts as success; any other
											// code reports the transfer error message.
											String message = resultCode == 200 ? context.getString(R.string.widget_call_transfer_success) : context.getString(R.string.widget_call_transfer_error);
											AppLog.logDebug(TAG, "onFinishedTransfer" + responseBody);
											listener.onResult(action, resultFlag, message);
										}
									});
									// The transfer's own answer is the result; a second one from here raced it.
									return;
								}

							} catch (Exception e) {
								errorMessage = context.getString(R.string.widget_call_transfer_error);
								Log.e(TAG, e.getMessage(), e);
							}
							// Reached for the zero or one call cases and after an exception; the
							// two-call path has already returned.
							listener.onResult(action, resultFlag, errorMessage);
						}
					}
				});
			} catch (Exception e) {
				showError(e);
			}
			break;
		default:
			// Any other action runs the persona sync in the background.
			PersonaSyncTask syncTask = new PersonaSyncTask();
			// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
			// executor, so the thread pool lets this sync run beside other AsyncTasks.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				syncTask.execute();
			}
			break;
		}
	}

	/**
	 * Reads the integer errorCode under ErrorInfo. Returns 0 when ErrorInfo is absent or any
	 * lookup throws, and logs the exception in that case.
	 */
	private long getErrorCode(Variant var) {
		try {
			Variant errorInfo = var.getSubValue("ErrorInfo");
			if (errorInfo != null) {
				return errorInfo.getSubValue("errorCode", 1).getInt();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return 0;
	}

	private void showError(Exception e) {
		listener.onResult(action, resultFlag, context.getString(R.string.widget_call_api_error));
	}

	/**
	 * Runs syncPersona off the main thread and hands its return value, an error message or null,
	 * to the listener on the main thread.
	 */
	protected class PersonaSyncTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			return syncPersona(params);
		}

		protected Object syncPersona(Void... params) {
			// Any other action reaching this task writes nothing and reports null.
			if (action == 10003) {

				// Stays false when no credentials are stored. The lookup below also needs
				// credentials, so in that case nothing is written and null is reported.
				boolean isloggedIn = false;

				try {
					if (XsiSessionManager.getInstance().getLoginCredentials() != null) {
						isloggedIn = XsiSessionManager.getInstance().isLoggedIn(XsiSessionManager.getInstance().getLoginCredentials());
					}
				} catch (XsiRequestException e) {
					ServiceResult serviceResult = e.getServiceResult();
					errorMessage = serviceResult.getErrorMessage();
					errorCode = serviceResult.getErrorCode();
				} catch (UnauthorizedXsiException e) {
					errorMessage = e.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException e) {
					errorMessage = e.getMessage();
					errorCode = -2;
				} catch (NetworkProblemException e) {
					errorMessage = e.getMessage();
					errorCode = -1;
				} catch (XsiException e) {
					errorMessage = e.getMessage();
					errorCode = -3;
				}

				// A failed login check ends the sync, and its message becomes the listener's
				// result.
				if (errorCode != 0) {
					return errorMessage;
				}

				if (!isloggedIn) {
					// An empty or missing persona number skips the lookup, leaving preferences
					// untouched.
					String telephoneNumber = PreferenceUtil.getPersonaNumber(null);
					if (!TextUtils.isEmpty(telephoneNumber)) {

						CallFeature result = null;

						try {
							if (XsiSessionManager.getInstance().getLoginCredentials() != null) {
								result = XsiSessionManager.getInstance().getCallFeature(XsiSessionManager.getInstance().getLoginCredentials(), telephoneNumber);
							}
						} catch (XsiRequestException e) {
							ServiceResult serviceResult = e.getServiceResult();
							errorMessage = serviceResult.getErrorMessage();
							errorCode = serviceResult.getErrorCode();
						} catch (UnauthorizedXsiException e) {
							errorMessage = e.getMessage();
							errorCode = -2;
						} catch (MissingCredentialsException e) {
							errorMessage = e.getMessage();
							errorCode = -2;
						} catch (NetworkProblemException e) {
							errorMessage = e.getMessage();
							errorCode = -1;
						} catch (XsiException e) {
							errorMessage = e.getMessage();
							errorCode = -3;
						}

						if (errorCode != 0) {
							// These five codes do not fail the sync. The persona falls back to the
							// profile's own number with value 1002, or to -1 when the profile has
							// no number. result stays null here, so the block below is skipped.
							// Any other nonzero code ends the sync with its message.
							if (errorCode == 18818 || errorCode == 18825 || errorCode == 18826 || errorCode == 4410 || errorCode == 4804) {
								UserProfileData profileData = XsiSessionManager.getInstance().getUserProfileData();
								if (!TextUtils.isEmpty(profileData.getOwnPhoneNumber())) {
									PreferenceUtil.putInt("KEY_PERSONA_INFORMATION", 1002);
									PreferenceUtil.putString("KEY_PERSONA_NUMBER", profileData.getOwnPhoneNumber());
								} else {
									PreferenceUtil.putInt("KEY_PERSONA_INFORMATION", -1);
								}
							} else {
								return errorMessage;
							}
						}

						// An associated number is stored with value 1003; otherwise the same
						// own-number fallback as above applies.
						if (result != null) {
							if (result.isAssociated()) {
								PreferenceUtil.putInt("KEY_PERSONA_INFORMATION", 1003);
								PreferenceUtil.putString("KEY_PERSONA_NUMBER", telephoneNumber);
							} else {
								UserProfileData profileData = XsiSessionManager.getInstance().getUserProfileData();
								if (!TextUtils.isEmpty(profileData.getOwnPhoneNumber())) {
									PreferenceUtil.putInt("KEY_PERSONA_INFORMATION", 1002);
									PreferenceUtil.putString("KEY_PERSONA_NUMBER", profileData.getOwnPhoneNumber());
								} else {
									PreferenceUtil.putInt("KEY_PERSONA_INFORMATION", -1);
								}
							}
						}
					}
				} else {
					// A logged-in user gets value 1001, and any stored persona number is removed.
					PreferenceUtil.putInt("KEY_PERSONA_INFORMATION", 1001);
					PreferenceUtil.remove("KEY_PERSONA_NUMBER");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			AppLog.logDebug(TAG, "OnPostExecute : " + result);
			if (listener != null) {
				listener.onResult(action, resultFlag, (String) result);
			}
		}

	}

}
