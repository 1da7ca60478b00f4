package com.jallaren.antivirussc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Shared set-up: each test gets fresh service singletons (Robolectric keeps statics across
 * tests) and, when it asks, the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void resetStatics() throws Exception {
        for (String name : new String[] {"net.avservice.AVService", "net.avservice.BackgroundAVService",
                "net.appupdateservice.AppUpdateService", "net.appupdateservice.BackgroundAppUpdateService",
                "net.accountservice.AccountService", "net.contactservice.ContactService"}) {
            setStatic(Class.forName("com.jallaren.antivirussc." + name), "service", null);
        }
        setStatic(com.jallaren.antivirussc.antivirus.AntiVirusScanDoing.class, "scController", null);
        setStatic(com.jallaren.antivirussc.softupdate.SoftwareUpdate.class, "mActAntiVirusMain", null);
        // Never the fixed hosts of Value: until a test starts the stand-in, nothing listens here.
        Value.AppServerURL = Value.UpdateServerURL = Value.ContactServerURL = Value.UserServerURL = "http://127.0.0.1:1/";
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            StandIn.stop(server);
        }
    }

    protected void startServer() throws Exception {
        server = StandIn.start();
    }

    /** Points the servers at a port where nothing listens. */
    protected void serverDown() throws Exception {
        startServer();
        StandIn.stop(server);
        server = null;
    }

    protected static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Begins behind the activation check, as a user whose activation went through. */
    protected static void activated(String userType) {
        prefs("jallaren").edit().putString("date", "2030-01-01").putString("usertype", userType)
                .putString("isexpired", "N").commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work happens on other threads meanwhile). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Clicks a list row as the user would. */
    protected static void clickRow(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Waits for a start request of the named component (or action), skipping the others. */
    protected static Intent nextStarted(String name, boolean service) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = service ? shadowOf(context()).getNextStartedService()
                    : shadowOf(context()).getNextStartedActivity()) != null) {
                if (name.equals(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Creates the next activity of the type that was asked to start. */
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, nextStarted(type.getName(), false)).setup().get();
    }

    protected static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    protected static String alertMessage() {
        AlertDialog a = latestAlert();
        return a == null ? null : String.valueOf(shadowOf(a).getMessage());
    }

    /** Waits for a showing alert whose message is the given text. */
    protected static AlertDialog waitForAlert(final String message) throws Exception {
        waitFor(() -> message.equals(alertMessage()));
        return latestAlert();
    }

    protected static String str(int id, Object... args) {
        return context().getString(id, args);
    }

    private static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
