/*
 * Turns the configured domain into an https base URL, built either from the domain and port or
 * from DNS SRV records sorted by priority. All state is static and shared: the records, a
 * per-record flag array, the current index and the base URL. setConfig must run before any
 * resolution. After a failed request, callers mark the record with markRecordVisited and move on
 * with resolveUrl. After a success, callers call resetRecordVisits, and a timer re-resolves the
 * records when the chosen record's TTL runs out.
 */
package org.belrito.iris.http;

import android.text.TextUtils;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.util.Utils;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;
import org.xbill.DNS.SimpleResolver;

/**
 * Resolves the configured domain, through DNS SRV records when configured, into a base URL
 * 
 *
 */
public class DnsResolver {

	private static ConfigDetailsBean config;
	private static SRVRecord[] records;
	// Empty until SRV records are resolved: a plain address has no records to reset.
	private static boolean[] recordVisited = new boolean[0];
	private static int recordIndex;
	private static String baseUrl;
	private static TimerTask refreshTask;
	private static Timer refreshTimer;

	/**
	 * Runs on the Timer's own thread; for SRV it moves back to the highest-priority record.
	 */
	static class TtlRefreshTask extends TimerTask {
		@Override
		public void run() {
			AppLog.logDebug("DNSResolver", "Refreshing DNS Records due to TTL : " + new Date());
			resolveRecords();
		}
	}

	/**
	 * Moves to the record after the one matching the given URL and returns its base URL
	 * @param baseURL URL to match against the records
	 * @return Usable URL
	 */
	public static String resolveUrl(String baseURL) {
		synchronized ("DNSResolver") {
			if (baseUrl == null) {
				resolveRecords();
			}
			recordIndex = findRecordIndex(baseURL);
			if (!((records != null) && (records.length > 0))) {
				return baseUrl;
			}
			// Steps to the record after the matching one and wraps around: with three records and
			// the URL matching index 2, the next index is 0. Each switch restarts the refresh
			// timer with that record's TTL.
			recordIndex++;
			if (recordIndex >= records.length) {
				recordIndex = 0;
			}
			updateBaseUrl(records[recordIndex]);
			scheduleTtlRefresh(records[recordIndex].getTTL());
			return baseUrl;
		}
	}

	private static void updateBaseUrl(SRVRecord record) {
		try {
			String baseURL = records[recordIndex].getTarget().toString();

			baseURL = baseURL.endsWith(".") ? baseURL.substring(0, baseURL.length() - 1) : baseURL;
			baseUrl = "https://" + baseURL + ":" + records[recordIndex].getPort();

		} catch (Exception e) {
			AppLog.logException("DNSResolver", e.getMessage(), e);
		}

	}

	public static void reset() {
		cancelTimers();
		baseUrl = null;
		recordIndex = 0;
		// With config cleared, setConfig must be called again before the next resolution.
		config = null;
		records = null;

	}

	public static String getBaseUrl() {
		if (baseUrl == null) {
			resolveRecords();
		}

		return baseUrl;
	}

	public static void cancelTimers() {
		try {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}

			if (refreshTask != null) {
				refreshTask.cancel();
				refreshTask = null;
			}
		} catch (Exception e) {
			AppLog.logException("DNSResolver", e.getMessage(), e);
		}
	}

	private static int findRecordIndex(String url) {
		// Returns the first record whose target, without its trailing dot, occurs in the URL; if
		// none match it returns the last index, and -1 for an empty array.
		int idx = -1;
		for (SRVRecord record : records) {
			idx++;
			String domain = record.getTarget().toString();
			domain = domain.endsWith(".") ? domain.substring(0, domain.length() - 1) : domain;
			if (url.contains(domain)) {
				break;
			}
		}
		return idx;
	}

	public static void resetRecordVisits() {
		AppLog.logDebug("DNSResolver", "Reset recordVisit to true");
		// A true entry means the record may still be tried; after a success every record becomes
		// available again.
		Arrays.fill(recordVisited, true);
	}

	public static boolean markRecordVisited(String url) {
		synchronized ("DNSResolver") {
			if (records == null || records.length == 0) {
				return false;
			}
			// Clears the flag of the matching record and reports whether the next record, wrapping
			// to 0, may still be tried, so retries stop once the cycle reaches a cleared record.
			int idx = findRecordIndex(url);
			recordVisited[idx] = false;
			idx = (idx + 1) % records.length;
			return recordVisited[idx];
		}
	}

	public static int getRecordCount() {
		return records != null ? records.length : 0;
	}

	private static void scheduleTtlRefresh(long ttl) {
		// TTL is in seconds, so zero falls back to 120 and a refresh every 120000 ms; any earlier
		// timer is cancelled first so only one refresh runs.
		if (ttl == 0) {
			ttl = 120; // default to 2 minutes
		}
		cancelTimers();
		final long interval = ttl * 1000;
		refreshTimer = new Timer();
		AppLog.logDebug("DNSResolver", "Resetting TTL to " + interval);
		refreshTimer.scheduleAtFixedRate(new TtlRefreshTask(), interval, interval);
	}

	public static void setConfig(ConfigDetailsBean config) {
		DnsResolver.config = config;
	}

	public static void resolveRecords() {
		String domainName = config.getDomainName();
		try {
			String method = config.getDomainDNSMethod();
			int domainPort = config.getDomainPort();
			if (!TextUtils.isEmpty(domainName) && method != null && "SRV".equalsIgnoreCase(method)) {
				String serviceType = config.getServiceType();
				if (TextUtils.isEmpty(serviceType)) {
					serviceType = "http-client";
				}

				// With no service type, this queries _http-client._tcp. followed by the domain.
				String dns = "_" + serviceType + "._tcp." + domainName;
				AppLog.logDebug("DNSResolver", "Resolving DNS Using " + dns);
				AndroidResolverConfigProvider.setContext(Utils.getContext());
				Lookup srv = new Lookup(dns, Type.SRV);
				SimpleResolver resolver = new SimpleResolver();
				srv.setResolver(resolver);

				Record[] rawRecords1 = srv.run();
				if (rawRecords1 != null) {
					// Under the lock, every flag is set available and the records are sorted by
					// ascending priority only. The stable object sort keeps DNS order among equal
					// priorities, and the index returns to the first record.
					synchronized ("DNSResolver") {
						records = (SRVRecord[]) new Utils.ArrayConverter<Record>(rawRecords1).toArray(SRVRecord.class);
						recordVisited = new boolean[records.length];
						Arrays.fill(recordVisited, true);
						if (records != null) {
							Arrays.sort(records, new Comparator() {

								@Override
								public int compare(Object o1, Object o2) {
									int priorityCompare = comparePriority((SRVRecord) o1, (SRVRecord) o2);
									if (priorityCompare != 0) {
										return priorityCompare;
									}

									return 0;
								}

								public int comparePriority(SRVRecord o1, SRVRecord o2) {
									if (o1.getPriority() == o2.getPriority()) {
										return 0;
									} else if (o1.getPriority() < o2.getPriority()) {
										return -1;
									} else {
										return 1;
									}
								}

							});
						}
						recordIndex = 0;
						updateBaseUrl(records[recordIndex]);
					}
				} else {
					// A lookup with no answer keeps the previous records and base URL.
					AppLog.logDebug("DNSResolver", "DNS records are null. "
							+ "Domain Name :" + domainName + " " + "Method Name : " + method);
				}
			} else if (!TextUtils.isEmpty(domainName)) {
				StringBuilder sb = new StringBuilder();
				sb.append("https://");
				sb.append(domainName);
				// The port is appended only when it is positive.
				if (domainPort > 0) {
					sb.append(":");
					sb.append(domainPort);
				}

				baseUrl = sb.toString();

			} else {
				baseUrl = null;
			}

		} catch (TextParseException e) {
			AppLog.logException("DNSResolver", e.getMessage(), e);
		} catch (UnknownHostException e) {
			AppLog.logException("DNSResolver", e.getMessage(), e);
		}
	}
}
