package com.callerel.android.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.widget.EditText;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CssServer;

/** Runs the app against the stand-in server of stubs/, started at app_url for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final String TIMEOUT = "The connection is timeout...\nForce Logout...";

	CssServer server;

	/** As on the platform, a connection made on the main thread throws. */
	@Before
	public void barNetworkOnMainThread() {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					throw new NetworkOnMainThreadException();
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Before
	public void startServer() throws IOException {
		new https().clearCookie();
		URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.app_url));
		server = CssServer.start(url.getPort(), Paths.get("stubs/members.csv"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the requests made and what the main looper holds, until neither has more. */
	static void idle() {
		while (true) {
			try {
				https.REQUESTS.submit(() -> {}).get();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Types the pair into the login screen and presses btn_login. */
	static login logIn(String member, String password) {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		((EditText) screen.findViewById(R.id.edit_username)).setText(member);
		((EditText) screen.findViewById(R.id.edit_password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
		idle();
		return screen;
	}

	/** Opens the screen that the activity started last, with the intent it was started with. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T next = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return next;
	}

	/** Posts the form to the server's script with the cookie store and returns the answer. */
	static String post(String script, String name, String value) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put(name, value);
		String url = RuntimeEnvironment.getApplication().getString(R.string.app_url) + "/" + script;
		return https.REQUESTS.submit(() -> https.postForm(url, new HashMap<String, String>(), form)).get();
	}

	/** Has the server end the session of the cookie store, as a logout elsewhere does. */
	static void endSession() throws Exception {
		post("login_120907.php", "LOGOUT", "true");
	}

	/**
	 * Presses the menu's button for a list screen and opens it; once the screen has closed, hands
	 * its result back to the menu as Android does and opens the login that the menu starts.
	 */
	static login forcedOutOfList(main_menu menu, int button, Class<? extends Activity> screen) {
		menu.findViewById(button).performClick();
		idle();
		Intent started = shadowOf(menu).peekNextStartedActivityForResult().intent;
		Activity list = follow(menu, screen);
		assertTrue(list.isFinishing());
		shadowOf(menu).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return follow(menu, login.class);
	}

	static main_menu openMenu(String member, String password) {
		return follow(logIn(member, password), main_menu.class);
	}
}
