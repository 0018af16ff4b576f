package gov.pelraro.topical.fw.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import gov.pelraro.topical.fw.Analytics;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.StartupActivity;
import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.webviews.CDCJavascriptInterface;
import gov.pelraro.utilities.telemetry.TelemetryService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does for the app what Android would and no more: launches StartupActivity, hands each service
 * intent the app starts to the real service, brings up each of the app's own activities that it
 * starts, and keeps the main looper going while services work on their own threads. As a test
 * rule it ends them all after each test.
 */
public class ProgramHost extends ExternalResource {

	/**
	 * Latest start id handed to each service. Static because ShadowStartedService reads it with no
	 * host at hand; weak keys let destroyed services go; synchronized as services may stop from
	 * their own threads.
	 */
	private static final Map<Service, Integer> latestStarts =
			Collections.synchronizedMap(new WeakHashMap<Service, Integer>());

	public Application app;
	/** Intents for activities outside the app (browser, e-mail), in the order they were started. */
	public final List<Intent> outsideIntents = new ArrayList<Intent>();
	/** Every intent handed to a service, in order. */
	public final List<Intent> serviceIntents = new ArrayList<Intent>();

	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> activities =
			new ArrayList<ActivityController<? extends Activity>>();
	private int nextStartId = 1;

	static boolean isLatestStart(Service service, int startId) {
		Integer latest = latestStarts.get(service);
		return latest != null && latest == startId;
	}

	@Override
	protected void before() {
		app = RuntimeEnvironment.getApplication();
	}

	@Override
	protected void after() {
		shutdown();
	}

	/** Launches the program and waits until it shows an activity of the given class. */
	public <T extends Activity> T startAndWaitFor(Class<T> cls) {
		start();
		runUntil(cls.getSimpleName(), 20000, () -> cls.isInstance(current()));
		return cls.cast(current());
	}

	/** The event of each telemetry message the app has handed to TelemetryService so far. */
	public List<String> telemetryEvents() {
		List<String> events = new ArrayList<String>();
		for (Intent intent : serviceIntents) {
			String message = intent.getStringExtra(TelemetryService.EXTRA_MESSAGE);
			if (message != null) {
				// The message is a URL whose query parameter named by telemetry_var_events holds
				// the event; null when it has none.
				events.add(Uri.parse(message).getQueryParameter(app.getString(R.string.telemetry_var_events)));
			}
		}
		return events;
	}

	/** Waits until the content service is idle, its search index built and closed. */
	public void waitForIdleContent() {
		// Idle means ContentService has stopped itself and been destroyed here, and no thread
		// named background-service-content-update is still alive.
		runUntil("idle content", 20000, () -> !services.containsKey(ContentService.class.getName())
				&& Thread.getAllStackTraces().keySet().stream()
						.noneMatch(thread -> thread.getName().startsWith("background-service-content-update")));
	}

	/** The object a page reaches as window.CDC. */
	public static CDCJavascriptInterface cdc(WebView page) {
		return (CDCJavascriptInterface) shadowOf(page).getJavascriptInterface("CDC");
	}

	/** The last URL the web view was asked to load, javascript: URLs included. */
	public static String loaded(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	/** Launches the program from its launcher activity. */
	public StartupActivity start() {
		return launch(StartupActivity.class, new Intent(app, StartupActivity.class));
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// Kept in launch order; current() relies on it to find the newest.
		activities.add(controller);
		return controller.get();
	}

	/** Recreates the activity as a configuration change does, returning the new instance. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T recreate(T activity) {
		for (ActivityController<? extends Activity> controller : activities) {
			if (controller.get() == activity) {
				// The controller now holds the new instance, so current() and shutdown see it.
				return (T) controller.recreate().get();
			}
		}
		throw new AssertionError("Not launched here: " + activity);
	}

	/** The newest activity that is still running. */
	public Activity current() {
		// Null once every launched activity is finishing or destroyed.
		for (int i = activities.size() - 1; 0 <= i; i--) {
			Activity activity = activities.get(i).get();
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				return activity;
			}
		}
		return null;
	}

	/** Runs what is due on the main looper, then delivers every intent the app has started. */
	public void pump() {
		ShadowApplication shadowApp = shadowOf(app);
		idle();
		boolean more = true;
		// Repeats until a whole pass delivers and destroys nothing, since any of these steps can
		// start further services or activities.
		while (more) {
			more = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				deliverToService(intent);
				idle();
				more = true;
			}
			while ((intent = shadowApp.getNextStartedActivity()) != null) {
				deliverToActivity(intent);
				idle();
				more = true;
			}
			// A destruction counts as progress, because onDestroy may start or broadcast more.
			more |= destroyStoppedServices();
			more |= destroyFinishedActivities();
		}
	}

	/** Pumps until the condition holds, failing after timeoutMillis. */
	public void runUntil(String what, long timeoutMillis, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		pump();
		// The deadline is checked only after the condition fails, so a condition true after the
		// first pump passes whatever the timeout.
		while (!condition.getAsBoolean()) {
			if (deadline < System.currentTimeMillis()) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			pump();
		}
	}

	/** Ends every service and activity and drops what the app keeps in static fields. */
	public void shutdown() {
		// Order matters: services end first, then their threads are let finish, then their
		// broadcasts are delivered, then activities end.
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		// Each service thread finishes the message in hand before it quits.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			while (thread.getName().startsWith("background-service-") && thread.isAlive()) {
				// The main looper keeps running while waiting, so a thread waiting on it can
				// finish.
				idle();
				try {
					thread.join(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		// What they broadcast reaches the activities while their receivers are still registered.
		idle();
		for (ActivityController<? extends Activity> controller : activities) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		idle();
		// Clears the static session so the next test starts signed out.
		com.facebook.Session.setActiveSession(null);
		try {
			resetStatic(Analytics.class, "telemetry", null);
			// OrmLite keeps its helper and use count in static fields; closing and resetting them
			// lets the next test open its database anew.
			Field helperField = OpenHelperManager.class.getDeclaredField("helper");
			helperField.setAccessible(true);
			OrmLiteSqliteOpenHelper helper = (OrmLiteSqliteOpenHelper) helperField.get(null);
			if (helper != null) {
				helper.close();
			}
			resetStatic(OpenHelperManager.class, "helper", null);
			resetStatic(OpenHelperManager.class, "instanceCount", 0);
			resetStatic(OpenHelperManager.class, "wasClosed", false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void resetStatic(Class<?> cls, String name, Object value)
			throws ReflectiveOperationException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void deliverToService(Intent intent) {
		String name = intent.getComponent().getClassName();
		// A service that stopped itself is destroyed first, so the intent creates a new instance
		// as Android would.
		destroyStoppedServices();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name, controller);
		}
		serviceIntents.add(intent);
		int startId = nextStartId++;
		// Recorded before onStartCommand, so a stopSelfResult called within it sees this id.
		latestStarts.put(controller.get(), startId);
		controller.withIntent(intent).startCommand(0, startId);
	}

	@SuppressWarnings("unchecked")
	private void deliverToActivity(Intent intent) {
		// Intents with no component, or for another package, are only recorded, never launched.
		if (intent.getComponent() != null
				&& intent.getComponent().getPackageName().equals(app.getPackageName())) {
			try {
				launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		} else {
			outsideIntents.add(intent);
		}
	}

	private boolean destroyFinishedActivities() {
		boolean any = false;
		for (ActivityController<? extends Activity> controller : activities) {
			Activity activity = controller.get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				controller.pause().stop().destroy();
				any = true;
			}
		}
		return any;
	}

	private boolean destroyStoppedServices() {
		boolean any = false;
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
			ServiceController<? extends Service> controller = it.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				it.remove();
				controller.destroy();
				any = true;
			}
		}
		return any;
	}
}
