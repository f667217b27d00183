package jp.weltedex.f23a266;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;

import java.util.concurrent.Executor;

import jp.app_mart.AppmartPlugin;
import jp.weltedex.f23a266.common.Config;
import jp.weltedex.f23a266.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app under Robolectric, pointed at a new stand-in of its servers; AsyncTasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StubServer server;
	protected Context context;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new StubServer();
		server.pointConfig();
		// Runs each AsyncTask's work on the calling thread, so a test sees its result after
		// idle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
		// Resets the static store and paying flags that tests change, so they do not carry into
		// the next test.
		Config.STORE_ID = 3;
		PurchasingService.setPaying(false);
		AppmartPlugin.setPaying(false);
	}

	protected static void idle() {
		// Drains the main looper so posted callbacks run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
