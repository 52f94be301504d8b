package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.util.AppLog;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.debug.DebugManager;
import org.belrito.iris.util.Utils;

/**
 * Interceptor that logs responses with sensitive values masked and, when a request fails,
 * retries it against the next resolved DNS record
 */
public class ConnectHttpInterceptor implements Interceptor {


	public enum ContentFormat {
		XML,
		JSON
	}

	private BaseUrlListener listener;
	private String connectDomain;
	private ContentFormat contentFormat;

	public void setListener(BaseUrlListener listener) {
		this.listener = listener;
	}

	public void setConnectDomain(String connectDomain) {
		this.connectDomain = connectDomain;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originalRequest = chain.request();
		Response response;

		// With a connect domain set, failures loop over the resolved records until one succeeds or
		// none is left; without one, errors are logged and rethrown.
		if (!TextUtils.isEmpty(connectDomain)) {
			IOException failure;
			while (true) {
				try {
					response = chain.proceed(originalRequest);
					DebugManager debugManager = DebugManager.getInstance();
					if (debugManager != null && debugManager.isLoggingEnabled()) {
						// Reading the body as a string consumes it, so the returned response gets
						// a new body built from the same text.
						String responseString = response.body().string();
						String url = originalRequest.url().toString().toLowerCase();
						// Set just before masking, because maskSensitive reads this field to pick
						// JSON or XML rules.
						String updatedResposeBody;
						synchronized (this) {
							contentFormat = detectContentFormat(response.body().contentType());
							AppLog.logDebug("ConnectHttpInterceptor", " " + originalRequest.method() + " " + url);
							updatedResposeBody = maskSensitive(url, responseString);
						}
						AppLog.logDebug("ConnectHttpInterceptor", updatedResposeBody);
						MediaType contentType = response.body().contentType();
						ResponseBody responseBody = ResponseBody.create(contentType, responseString);
						// A success makes every record available again, so the next failure starts
						// a fresh pass.
						DnsResolver.resetRecordVisits();
						return response.newBuilder().body(responseBody).build();
					}
					AnalyticsManager.getInstance().getLogger().logUmsRequest(originalRequest.method(), originalRequest.url().toString(), response.code() == 200 ? "OK" : "error", response.code() + "");
					DnsResolver.resetRecordVisits();
					return response;
				} catch (UnknownHostException e) {
					AppLog.logException("ConnectHttpInterceptor", e.getMessage(), e);
					failure = e;
				} catch (IOException e) {
					AppLog.logException("ConnectHttpInterceptor", e.getMessage(), e);
					failure = e;
				} catch (Exception e) {
					AppLog.logException("ConnectHttpInterceptor", e.getMessage(), e);
					// Errors other than I/O end the loop instead of retrying; OkHttp takes no null
					// response, so the caller gets the failure.
					throw new IOException(e);
				}
				// Retry with the next resolved record, if one is left
				String domain = originalRequest.url().host();
				// Retries while the next record is still unvisited, or while the failing host is
				// part of the connect domain and there is more than one record.
				if (DnsResolver.markRecordVisited(domain) || (connectDomain.contains(domain) && DnsResolver.getRecordCount() > 1)) {
					String baseUrl = DnsResolver.resolveUrl(domain);
					String url = originalRequest.url().toString();
					int domainIndex = url.indexOf(domain);
					StringBuilder sb = new StringBuilder();
					sb.append(baseUrl);
					// Everything after the host is kept when the new base URL has no explicit
					// port; otherwise only the original path and query are kept.
					if (new URL(baseUrl).getPort() == -1) {
						sb.append(url.substring(domainIndex + domain.length()));
					} else {
						sb.append(originalRequest.url().encodedPath());
						String query = originalRequest.url().encodedQuery();
						if (query != null) {
							sb.append('?').append(query);
						}
					}
					originalRequest = chain.request().newBuilder().url(sb.toString()).build();
					if (listener != null) {
						// The listener learns the new base URL so later requests can use it.
						listener.onBaseUrlChanged(baseUrl);
					}

				} else {
					// No record left to try, so the request ends with the last failure.
					throw failure;
				}
			}

		} else {
			try {
				response = chain.proceed(originalRequest);
				DebugManager debugManager = DebugManager.getInstance();
				if (debugManager != null && debugManager.isLoggingEnabled()) {
					String responseString = response.body().string();
					String url = originalRequest.url().toString().toLowerCase();
					String updatedResposeBody;
					synchronized (this) {
						contentFormat = detectContentFormat(response.body().contentType());
						updatedResposeBody = maskSensitive(url, responseString);
					}
					AppLog.logDebug("ConnectHttpInterceptor", updatedResposeBody);
					MediaType contentType = response.body().contentType();
					ResponseBody responseBody = ResponseBody.create(contentType, responseString);

					return response.newBuilder().body(responseBody).build();
				}

				return response;
			} catch (UnknownHostException e) {
				AppLog.logException("ConnectHttpInterceptor", e.getMessage(), e);
				throw e;
			} catch (IOException e) {
				AppLog.logException("ConnectHttpInterceptor", e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				AppLog.logException("ConnectHttpInterceptor", e.getMessage(), e);
				throw e;
			}

		}
	}

	/**
	 * Contact, vcard and config bodies are hidden entirely; auth-related bodies have known key
	 * values replaced by "xxx"; the rest pass unchanged. The url arrives lowercased.
	 */
	private String maskSensitive(String url, String body) {
		// Skip contactstorage, vcard or config file details
		if (url.contains("contactstorage") || url.contains("vcard") || url.contains("config")) {
			return "Got Response **** for " + url;
		}

		// Mask sensitive data in these responses
		if (url.contains("myroom/start") || url.contains("bwauthenticate") || url.contains("clientconfig") || url.contains(Utils.getConfigFileName()) || url.contains("changelog")) {
			if (contentFormat == ContentFormat.JSON) {
				StringBuilder jsonElements = new StringBuilder("password|authToken|token|ucaas_auth_token|ucaas_refresh_token|xspLoginToken|hubLoginToken");

				// Token errors also mask the error description text.
				if (body.indexOf("invalid_token") != -1) {
					jsonElements.append("|error_description");
				}

				if (url.indexOf("changelog") != -1) {
					jsonElements.append("|body");
				}

				// Group 4 is the quoted value, e.g. "token" : "abc" becomes "token" : "xxx"; CR/LF
				// pairs are then reduced to LF.
				return replaceGroup(body, "(?i)(\"\\s*(?:" + jsonElements.toString() + ")\\s*\")(\\s*:\\s*)(\\s*\")(.*?)(\")", 4, "xxx").replaceAll("\\r\\s*\\n", "\n");

			} else {
				// Group 2 is the element text, e.g. <token>abc</token> becomes <token>xxx</token>.
				return replaceGroup(body, "(?i)(\\<\\s*(?:password|authToken|token)\\s*>)(.*?)(\\<\\/\\s*(?:password|authToken|token)\\s*>)", 2, "xxx").replaceAll("\\r\\s*\\n", "\n");
			}
		}
		return body;
	}

	/**
	 * The function will replace the value as String(replacement) at the group
	 * number in every match of the regex
	 * 
	 * Example: Pattern = "(Quick) (\w+) (\w+)"; Input =
	 * "Quick Brown Fox jumps over a lazy dog"; ReplacementNumber = 2 (for
	 * "Brown") replacement = "Black"
	 * 
	 * Result: "Quick Black Fox jumps over a lazy dog"
	 *
	 */
	public static String replaceGroup(String source, String regex, int groupToReplace, String replacement) {
		// groupToReplace must take part in every match, or its -1 position makes substring throw;
		// with no match the source comes back unchanged.
		Matcher m = Pattern.compile(regex).matcher(source);
		StringBuffer result = new StringBuffer();
		int lastEnd = 0;
		while (m.find()) {
			result.append(source.substring(lastEnd, m.start(groupToReplace)));
			lastEnd = m.end(groupToReplace);
			result.append(replacement);
		}
		return result.append(source.substring(lastEnd)).toString();
	}

	private ContentFormat detectContentFormat(MediaType contentType) {
		// Any content type containing "json" counts as JSON; a missing or other type is handled as
		// XML.
		if (contentType != null && contentType.toString().toLowerCase().contains("json")) {
			return ContentFormat.JSON;
		} else {
			return ContentFormat.XML;
		}
	}

}
