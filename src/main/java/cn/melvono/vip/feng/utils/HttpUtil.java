/*
 * Builds the wall's request address and fetches it with a plain GET over HttpURLConnection,
 * returning the body as UTF-8 text or null. buildUrl and buildParams each end in "&" so they can
 * be chained. For example, uid "7" gives "?uid=7&os=android&sdkint=" followed by the SDK level and
 * "&".
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Talks to the score wall's server.
 */
public class HttpUtil {
	private static final String WALL_URL = "http://wall.example/scorewall.json";

	/**
	 * The wall's address for a developer id; the SDK's parameters follow it.
	 */
	public String buildUrl(String uid) {
		return WALL_URL + "?uid=" + uid + "&";
	}

	/**
	 * The SDK's query parameters, each ending in "&".
	 */
	public String buildParams() {
		return "os=android&sdkint=" + Build.VERSION.SDK_INT + "&";
	}

	/**
	 * GETs url and returns the body, or null when the request fails. postData and headers are null
	 * in every call.
	 */
	public String request(Context context, String url, String postData, Map headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode sends the request. Any status other than 200 returns null without
			// reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			LogUtil.w("HttpUtil", "request " + url + " > " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
