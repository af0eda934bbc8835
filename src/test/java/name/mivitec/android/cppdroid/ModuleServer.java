package name.mivitec.android.cppdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import name.mivitec.android.helper.FileHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test rule: serves target/module-server (made by stubs/build/modules.sh) with Python's
 * http.server on a free local port, points SdkDownloadUrls at it, and empties the app's data
 * folder before and after the test. The device has 4 GiB free everywhere.
 */
public class ModuleServer extends ExternalResource {
    private Process process;

    @Override
    protected void before() throws Throwable {
        clearData();
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        SdkDownloadUrls.downloadUrls = new String[][]{{url, url}};
        process = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
                "--directory", new File("target/module-server").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * Takes the server down: nothing listens on its port any more.
     */
    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    @Override
    protected void after() {
        process.destroy();
        // Services left on the static buses would also answer the next test's requests.
        services.values().forEach(ServiceController::destroy);
        clearData();
    }

    /** Empties the data folder, keeping the folders the app made at its start. */
    private static void clearData() {
        File[] children = App.getInstance().getDataDir().listFiles();
        for (File child : children == null ? new File[0] : children) {
            new FileHelper().clearDirectory(child, !child.isDirectory());
        }
    }

    /**
     * Runs the main looper, as the host does, until done holds (60 s at most).
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Robolectric runs no service by itself: each one the app starts is created here once, and
     * later starts reach the same instance.
     */
    @SuppressWarnings("unchecked")
    public void startServices() {
        Intent intent;
        while ((intent = shadowOf(App.getInstance()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.startCommand(0, services.size());
        }
    }
}
