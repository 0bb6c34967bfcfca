package com.callerel.android.css;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The app's HTTP client. Every request is a POST of a URL-encoded form over HttpURLConnection
 * (http and https URLs alike), sending the cookies of one store that every screen shares and
 * keeping every cookie that an answer sets.
 */
public class https {

	/** The cookie store, name to value; the request thread reads it while screens load it. */
	public static Map<String, String> cookies = new ConcurrentHashMap<String, String>();
	/**
	 * The thread that requests run on, as the platform allows no network call on the main thread.
	 * It takes them one at a time, in the order they are made.
	 */
	static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

	/** What the main thread does with a request's outcome. */
	public interface Answer {
		/** answer.get() returns what the request gave, or throws, wrapped, what it threw. */
		void on(Future<String> answer);
	}
	/** The domain the stored cookies were loaded for by initCookie; null sends them to any host. */
	private static String cookieDomain;

	public https() {
	}

	public static void clearCookie() {
		cookies.clear();
		cookieDomain = null;
	}

	/** Posts the form and returns the answer's body. */
	public static String postForm(String url, Map<String, String> headers, Map<String, String> form) throws IOException {
		HttpURLConnection conn = new https().getConnection(url, headers, form, null);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Posts the form on the request thread and hands the answer's body to then on the main thread. */
	public static void postForm(final String url, final Map<String, String> headers, final Map<String, String> form, Answer then) {
		inBackground(new Callable<String>() {
			@Override
			public String call() throws IOException {
				return postForm(url, headers, form);
			}
		}, then);
	}

	/** Runs work on the request thread and hands its outcome to then on the main thread. */
	public static void inBackground(Callable<String> work, final Answer then) {
		final Handler main = new Handler(Looper.getMainLooper());
		REQUESTS.execute(new FutureTask<String>(work) {
			@Override
			protected void done() {
				final Future<String> answer = this;
				main.post(new Runnable() {
					@Override
					public void run() {
						then.on(answer);
					}
				});
			}
		});
	}

	/**
	 * Posts the form with the headers and the stored cookies, plus the cookies of moreCookies when
	 * it is not null, keeps the cookies that the answer sets, and hands the connection back open
	 * for its body to be read.
	 */
	public HttpURLConnection getConnection(String url, Map<String, String> headers, Map<String, String> form, Map<String, String> moreCookies) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		Map<String, String> sent = new HashMap<String, String>();
		if (cookieDomain == null || cookieDomain.equalsIgnoreCase(u.getHost())) {
			sent.putAll(cookies);
		}
		if (moreCookies != null) {
			sent.putAll(moreCookies);
		}
		if (!sent.isEmpty()) {
			conn.setRequestProperty("Cookie", String.join("; ", putExtra(sent)));
		}

		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();

		// Header names are compared ignoring case, as servers write Set-Cookie in either case.
		for (int i = 0; conn.getHeaderField(i) != null; i++) {
			if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
				putCookie(conn.getHeaderField(i).split(";")[0]);
			}
		}
		return conn;
	}

	/** The cookies as "name=value" strings, for an Intent extra. */
	public static ArrayList<String> putExtra(Map<String, String> cookies) {
		ArrayList<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			list.add(cookie.getKey() + "=" + cookie.getValue());
		}
		return list;
	}

	/** Loads a list made by putExtra back into the store, for the domain; null leaves the store as it is. */
	public static void initCookie(ArrayList<String> COOKIES, String domain) {
		if (COOKIES == null) {
			return;
		}
		cookies.clear();
		cookieDomain = domain;
		for (String cookie : COOKIES) {
			putCookie(cookie);
		}
	}

	private static void putCookie(String pair) {
		int eq = pair.indexOf('=');
		if (eq > 0) {
			cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}
}
