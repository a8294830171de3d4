/*
 * Sends one usage record per finished task to ApiManager.reportUsage. create decides up front
 * whether a reporter exists at all, using the manager's reporting switch, the global config from
 * h1.p_2 and the per-connection feature found by getMetadata, and it stamps the start time. The
 * callback a re-reads the same settings when the task completes, maps the task outcome to two
 * codes and passes the batching and sampling values along.
 */
package apiclient;

import com.google.android.gms.common.api.Status;

import e1.a_2;

final class ApiUsageReporter implements f2.b_2
{

	private final ApiManager client;

	private final int clientId;

	private final ApiKey key;

	/**
	 * Zero when foreground time is not collected; a treats startTime > 0 as that flag, so with a
	 * zero stamp both timestamps in the record stay 0.
	 */
	private final long startTime;

	private ApiUsageReporter(ApiManager client, int clientId, ApiKey key, long startTime) {
		this.client = client;
		this.clientId = clientId;
		this.key = key;
		this.startTime = startTime;
	}

	static ApiUsageReporter create(ApiManager client, int clientId, ApiKey key) {
		if (!client.isReportingEnabled()) {
			return null;
		}
		boolean collectForegroundTime = true;
		h1.q_2 config = h1.p_2.b().a();
		if (config != null) {
			if (!config.i()) {
				return null;
			}
			collectForegroundTime = config.j();
			ApiManager.ClientConnection info = client.getConnection(key);
			if (info != null && info.getClient().b() && (info.getClient() instanceof h1.c_2)) {
				h1.f_2 configFeature = getMetadata(info, clientId);
				if (configFeature == null) {
					return null;
				}
				// Counts this reporter against the feature's limit, which getMetadata compares
				// with g() on later calls.
				info.incrementReportCount();
				collectForegroundTime = configFeature.j();
			}
		}
		return new ApiUsageReporter(client, clientId, key,
				collectForegroundTime ? java.lang.System.currentTimeMillis() : 0L);
	}

	/**
	 * Returns the feature only when its i() holds, its method list is null or l1.a_2.a accepts
	 * clientId, and the connection's report count is still below g(); with g() of 3, a count of 3
	 * gives null.
	 */
	private static h1.f_2 getMetadata(ApiManager.ClientConnection info, int clientId) {
		h1.c_2 connectionInfo = (h1.c_2) info.getClient();
		h1.f_2 configFeature = connectionInfo.J();
		boolean matchMethod = false;
		if (configFeature != null) {
			if (!configFeature.i()) {
				return null;
			}
			int[] methods = configFeature.h();
			if (methods == null || l1.a_2.a(methods, clientId)) {
				matchMethod = true;
			}
			if (matchMethod && info.getReportCount() < configFeature.g()) {
				return configFeature;
			}
		}
		return null;
	}

	@Override
	public final void a(f2.d_2 task) {
		if (!client.isReportingEnabled()) {
			return;
		}
		int statusCode;
		int connectionResultCodeValue;
		boolean collectForegroundTime = startTime > 0;
		// Defaults used when no global config exists: full sampling, a 5000 ms batch period and a
		// batch size of zero.
		int samplingPercentage = 100;
		int startBatchPeriodMillis = 5000;
		int maxBatchSize = 0;
		h1.q_2 config = h1.p_2.b().a();
		if (config != null) {
			if (!config.i()) {
				return;
			}
			collectForegroundTime = collectForegroundTime & config.j();
			startBatchPeriodMillis = config.g();
			samplingPercentage = config.h();
			maxBatchSize = config.k();
			ApiManager.ClientConnection info = client.getConnection(key);
			if (info != null && info.getClient().b() && (info.getClient() instanceof h1.c_2)) {
				h1.f_2 configFeature = getMetadata(info, clientId);
				if (configFeature == null) {
					return;
				}
				// Replaces, rather than combines with, the value derived from config.j() above.
				collectForegroundTime = configFeature.j() && (startTime > 0L);
				samplingPercentage = configFeature.g();
			}
		}
		ApiManager client = this.client;
		// Outcome mapping: g() gives codes 0 and 0, e() gives 100 and -1, an f1.b_2 failure gives
		// its status code and connection result code (or -1 without one), any other exception
		// gives 101 and -1.
		if (task.g()) {
			statusCode = 0;
			connectionResultCodeValue = 0;
		} else {
			if (task.e()) {
				statusCode = 100;
				connectionResultCodeValue = -1;
			} else {
				Exception taskException = task.c();
				if (taskException instanceof f1.b_2) {
					Status status = ((f1.b_2) taskException).a();
					statusCode = status.h();
					a_2 connectionResult = status.g();
					connectionResultCodeValue = connectionResult == null ? -1 : connectionResult.g();
				} else {
					statusCode = 101;
					connectionResultCodeValue = -1;
				}
			}
		}
		long elapsedRealtimeMs = 0L;
		long backgroundRealtimeMs = 0L;
		if (collectForegroundTime) {
			elapsedRealtimeMs = startTime;
			backgroundRealtimeMs = System.currentTimeMillis();
		}
		client.reportUsage(
				new h1.f0_2(clientId, statusCode, connectionResultCodeValue, elapsedRealtimeMs, backgroundRealtimeMs),
				maxBatchSize, startBatchPeriodMillis, samplingPercentage);
	}

}
