package com.talvetix.android.im;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.util.DownloadManager;
import com.talvetix.android.im.util.LayoutHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import io.socket.client.Socket;
import stubserver.GameServer;

/**
 * Runs the app against the stand-in game server on this machine, which the manifest's GAME_SERVER
 * setting points at. The app's singletons outlive a Robolectric test, so each test starts them
 * anew, as a fresh process would.
 */
public abstract class AppTestSupport {
    protected static GameServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            server = new GameServer(new File("stubs/server/data.json"));
            server.start();
        }
        Socket socket = (Socket) setStatic(SocketClient.class, "socket", null);
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
        setStatic(SocketClient.class, "INSTANCE", null);
        setStatic(UserSessionManager.class, "instance", null);
        setStatic(DownloadManager.class, "instance", null);
        UserSessionManager.shareUrl = UserSessionManager.shareTitle = UserSessionManager.shareDesc = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android starts the download library's provider with the app; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(OkDownloadProvider.class, app.getPackageName() + ".com.liulishuo.okdownload");
        ImageLoader.getInstance().destroy();
        LayoutHelper.initImageLoader(app);
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
