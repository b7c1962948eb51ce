// Stand-in for the platform's android.net.http.AndroidHttpClient, which Android dropped (android-all 15
// lacks it) and whose legacy library no registry serves. It hands the work to Apache HttpClient 4.5's
// DefaultHttpClient, with the given user agent.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient() {
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		return client;
	}

	/** Releases the connections; unlike Closeable's, it throws nothing. */
	@Override
	public void close() {
		getConnectionManager().shutdown();
	}
}
