package com.music.reggada.one;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests: Robolectric records startService without running the service,
 * so this runs each recorded intent in its service (creating it first, destroying it after
 * stopSelf) and idles the main looper so that broadcasts arrive. It records every broadcast of
 * the given actions.
 */
class ServiceHost {

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<String, Integer> lastStartId = new HashMap<>();
	private int startId;

	ServiceHost(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** Starts a service as a client would and returns the instance that runs it, null once stopped. */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) {
		app.startService(intent);
		step();
		ServiceController<? extends Service> controller = running.get(intent.getComponent().getClassName());
		return controller == null ? null : (T) controller.get();
	}

	/** An intent with the action for AudioCacheService. */
	Intent cacheIntent(String action) {
		return new Intent(app, AudioCacheService.class).setAction(action);
	}

	/** Starts AudioCacheService with ACTION_START. */
	AudioCacheService startCache() {
		return start(cacheIntent(AudioCacheService.ACTION_START));
	}

	/** Stops a running service as Android does when it is told to stop. */
	void stop(Class<? extends Service> service) {
		running.remove(service.getName()).destroy();
		step();
	}

	/** Runs started services and idles the main looper until done holds, within ten seconds. */
	void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The recorded broadcasts of one action. */
	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				running.put(name, controller);
			}
			lastStartId.put(name, ++startId);
			controller.withIntent(intent).startCommand(0, startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (String name : new ArrayList<>(running.keySet())) {
			ShadowService shadow = shadowOf(running.get(name).get());
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(name))) {
				running.remove(name).destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
