/*
 * Registers the app's two platform-channel handlers when the screen is created; the executor runs
 * the upgrade file work off the UI thread.
 */
package ltd.ccin.juanwa;

import android.app.Activity;
import android.os.Bundle;

import app.upgrade.UpgradeChannelHandler;

import handler.MethodHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's only screen. The Flutter engine draws it and sends its platform-channel calls to the
 * handlers registered here.
 */
public class MainActivity extends Activity {

    /** Runs the upgrade channel's file work (MD5, APK cleanup) off the UI thread. */
    public final Executor executor = Executors.newCachedThreadPool();

    /** Channel name to the handler that answers its calls. */
    public final Map<String, MethodHandler> channels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both channels use UpgradeChannelHandler and are told apart by the second argument. The
        // tests show each channel answers only its own methods and replies notImplemented to the
        // other's.
        channels.put("ltd.ccin.juanwa/widget", new UpgradeChannelHandler(this, 0));
        channels.put("ltd.ccin.juanwa/upgrade", new UpgradeChannelHandler(this, 1));
    }
}
