/*
 * Checks push handling from the start of the game to the engine. The game asks the push service to
 * register, and a registration broadcast stores the token and reports it to the engine. The token
 * can be posted to a server, and a message is shown as a notification, then handed to the engine.
 * Without the push service package, the game refuses to start.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.test.standin.Device;
import com.valvirio.million_tw.GCMController;
import com.valvirio.million_tw.GCMIntentService;
import com.valvirio.million_tw.R;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** sends the push service's broadcast to the app, then runs the services that it starts */
	private static void push(String action, String key, String value) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// The intent carries the app's package and category, so the app's own receiver takes it.
		context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).addCategory(context.getPackageName())
				.putExtra(key, value));
		// The 10 ms run lets the receiver handle the broadcast before the services it started are
		// run.
		Engine.run(10);
		Device.runStartedServices();
	}

	/** waits for the service's own thread, the main looper left as it is */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Checks at most 500 times, 10 ms apart, so about 5 seconds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void registrationReachesTheEngineAndTheServer() throws Exception {
		Engine.startGame();
		Intent register;
		// Starting the game can start other services first, so those are skipped until the
		// REGISTER one.
		do {
			register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!"com.google.android.c2dm.intent.REGISTER".equals(register.getAction()));
		assertEquals(Device.PUSH_SERVICE_PACKAGE, register.getPackage());
		assertEquals(GCMIntentService.SENDER_ID, register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));

		push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "token-1");
		await(() -> "token-1".equals(GCMController.getDeviceToken()));
		// A second registration reports the stored token to the engine again.
		GCMController.registerForGCM();
		assertEquals(Arrays.asList("nativeDidRegisterForRemoteNotificationsWithDeviceToken token-1",
				"nativeDidRegisterForRemoteNotificationsWithDeviceToken token-1"),
				Engine.calls("nativeDidRegisterForRemoteNotificationsWithDeviceToken"));

		try (Server server = new Server()) {
			GCMController.postDeviceTokenAsync(server.url("/token"), "device_token=", "token-1");
			Server.until(() -> server.requests.size() == 1 && AsyncTaskRunner.getDoneConnectTaskList().isEmpty());
			// The token is sent encoded after the given prefix, the body ends with a newline, and
			// no task result is handed to the engine.
			assertEquals("/token device_token=dG9rZW4tMQ==\n", server.requests.get(0));
			assertEquals(0, Engine.calls("nativeSendTaskData").size());
		}
	}

	@Test
	public void messageIsNotifiedThenHandedToTheEngine() throws Exception {
		Engine.startGame();
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		push("com.google.android.c2dm.intent.RECEIVE", "message", "event starts");
		await(() -> shadowOf(notifications).getNotification(R.string.app_name) != null);
		assertEquals("event starts", shadowOf(notifications).getNotification(R.string.app_name).tickerText);

		// The notification stays until the engine is handed the message; then it is cancelled and
		// a vibration is running.
		Server.until(() -> !Engine.calls("nativeDidReceiveRemoteNotification").isEmpty());
		assertNull(shadowOf(notifications).getNotification(R.string.app_name));
		assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(Arrays.asList("nativeDidReceiveRemoteNotification event starts"),
				Engine.calls("nativeDidReceiveRemoteNotification"));
	}

	@Test
	public void gameDoesNotStartWithoutThePushService() {
		Device.ready();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(Device.PUSH_SERVICE_PACKAGE);
		try {
			// Without the push service package, setup throws IllegalStateException naming that
			// package; a normal start fails the test.
			Robolectric.buildActivity(RooneyJActivity.class).setup();
		} catch (IllegalStateException e) {
			assertEquals("Device does not have package com.google.android.gsf", e.getMessage());
			return;
		}
		throw new AssertionError("the game started");
	}
}
