package com.zenrelix.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import localserver.LocalCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The app's start, as Android runs it: the Application from the manifest, the launcher activity
 * with its four permissions granted (answering Dexter's request if it asks) and the local stand-in
 * server running; then a screenshot of the window in target/start.png and the texts on screen on
 * stdout. Run by the README's start command; kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The cloud and remote-settings servers the app reaches: the local stand-in.
        LocalCloudServer server = new LocalCloudServer(Files.createTempDirectory("cloud").toFile());
        server.putStaticFile(LocalCloudServer.SWITCHES_FILE, "{\"uselp\":1,\"usesettings\":1,\"usedetail\":1,"
                + "\"useexit\":1,\"useplayer\":1,\"usebanner\":1,\"uselist\":1}");
        server.pointAppAt(app);
        System.out.println("Local server: " + server.baseUrl());
        shadowOf(app).grantPermissions(MainScreenTest.PERMISSIONS);
        // The device clock shows the wall time, as the app's own timestamps do.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        CallRecorder main = Robolectric.buildActivity(CallRecorder.class).setup().get();

        // Dexter asks through its own activity when a permission is still missing: grant there.
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
            shadowOf(app).getNextStartedActivity();
            DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, next).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
            if (request != null) {
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }

        // The lists load on background tasks: wait until both recording tabs have their adapters.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (main.pagerAdapter != null && loaded(main, 0) && loaded(main, 1)) break;
            Thread.sleep(10);
        }
        // Rows show times relative to the device clock: bring it to the wall time once more.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        for (int i = 0; main.pagerAdapter != null && i < 2; i++) {
            RecListFragment page = main.pagerAdapter.getPageFragment(main.viewPager, i);
            if (page.adapter != null) page.adapter.notifyDataSetChanged();
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        System.out.println("Texts on screen:");
        print(decor);
        server.stop();
    }

    private static boolean loaded(CallRecorder main, int index) {
        RecListFragment page = main.pagerAdapter.getPageFragment(main.viewPager, index);
        return page != null && page.adapter != null && !RecordingState.getFlag(index)
                && page.adapter.getCount() == RecordingState.getRecordings(index).size()
                && (page.adapter.getCount() > 0 || page.getView().findViewById(R.id.no_files).getVisibility() == View.VISIBLE);
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
