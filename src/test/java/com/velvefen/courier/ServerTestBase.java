package com.velvefen.courier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Before
    public void startServer() throws Exception {
        grantLocation();
        String url = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.server_url);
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
    protected static void logIn(String tel, String loginName) {
        com.velvefen.courier.model.LoginBean bean = com.velvefen.courier.network.RetrofitWrap.getInstance().getApi()
                .login(tel, "123456", loginName, "", "", "1").blockingFirst();
        com.velvefen.courier.global.GlobalVariables.INSTANCE.setToken(bean.getToken());
        com.velvefen.courier.global.GlobalVariables.INSTANCE.setUser(bean.getCourier());
        com.velvefen.courier.storage.SharedPreferenceUtil.putString("token", bean.getToken());
        com.velvefen.courier.storage.SharedPreferenceUtil.putString("user", com.alibaba.fastjson.JSON.toJSONString(bean.getCourier()));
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
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
