package com.velvefen.courier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.LoginBean;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.storage.SharedPreferenceUtil;
import com.velvefen.courier.ui.main.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the stand-in server (stubs/server) fresh for each test on the port of the server_url
 * setting, and keeps what it prints on its console (picture and SMS codes).
 */
public abstract class ServerTestBase {

    private Process server;
    private final List<String> console = new CopyOnWriteArrayList<>();

    /** The device lets the app locate it (AndPermission's request can't run in Robolectric). */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Before
    public void startServer() throws Exception {
        grantLocation();
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        String port = url.replaceAll(".*:(\\d+)/?$", "$1");
        // Another run's server may still hold the port: wait for it to be free.
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(500)) {
            console.clear();
            server = new ProcessBuilder("python3", System.getProperty("courier.server", "stubs/server/server.py"), "--port", port)
                    .redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        console.add(line);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            while (server.isAlive() && !console.contains("READY " + port)) {
                Thread.sleep(20);
            }
            if (console.contains("READY " + port) || System.currentTimeMillis() > end) {
                return;
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Logs in through the server as LoginActivity does, storing the login in memory and preferences. */
    public static void logIn(String tel, String loginName) {
        LoginBean bean = RetrofitWrap.getInstance().getApi()
                .login(tel, "123456", loginName, "", "", "1").blockingFirst();
        GlobalVariables.INSTANCE.setToken(bean.getToken());
        GlobalVariables.INSTANCE.setUser(bean.getCourier());
        SharedPreferenceUtil.putString("token", bean.getToken());
        SharedPreferenceUtil.putString("user", JSON.toJSONString(bean.getCourier()));
    }

    /** Logs in, opens the main screen and taps its entry: the screen that the entry opens. */
    public static <T extends Activity> T openFromMain(String tel, String loginName, int entry, Class<T> screen) {
        logIn(tel, loginName);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The user scrolls the list down to its end (from a little above it). */
    public static void scrollDown(RecyclerView list) {
        list.scrollBy(0, -200);
        list.scrollBy(0, 100000);
    }

    /** The footer row's text (the load state), brought into view without a user's scroll. */
    public static String footer(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        await(() -> list.findViewHolderForAdapterPosition(last) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(last).itemView).getText().toString();
    }

    /** The first group of the newest console line that matches, waiting for one to come. */
    protected String consoleLine(String regex) {
        Pattern pattern = Pattern.compile(regex);
        String[] found = new String[1];
        await(() -> {
            for (int i = console.size() - 1; i >= 0; i--) {
                Matcher m = pattern.matcher(console.get(i));
                if (m.matches()) {
                    found[0] = m.group(1);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The device reports this position, as its GPS would. */
    public static void simulateLocation(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
    }

    /** The dialog of that class that the fragment manager shows, or null. */
    public static androidx.fragment.app.DialogFragment dialog(androidx.fragment.app.FragmentManager manager, Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (androidx.fragment.app.Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return (androidx.fragment.app.DialogFragment) f;
            }
        }
        return null;
    }

    public static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    /** The next activity that this one starts, waiting for it. */
    public static Intent awaitStarted(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** How many console lines match. */
    protected int countLines(String regex) {
        int n = 0;
        for (String line : console) {
            n += line.matches(regex) ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper until the condition holds, as replies come back from the server. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() >= end) {
                // The latest toast tells most often why an answer didn't come.
                fail("timed out waiting; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
