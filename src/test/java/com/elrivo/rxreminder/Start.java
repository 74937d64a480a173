/*
 * Reads the manifest's XML to find the launcher activity, builds it through Robolectric in native
 * graphics mode, and lets the main looper run for about a second. The screen is then reported
 * twice: as text on standard output, with a title line and then one line per non-empty text of
 * each shown TextView in depth-first order, and as a 480 by 800 PNG drawn from the decor view.
 */
package com.elrivo.rxreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: runs the app in its host. Builds the LAUNCHER activity that the manifest names, prints
 * the action bar's title and the texts of the visible views, and saves target/start.png. Started by
 * name (mvn -B test -Dtest=Start); it asserts nothing and is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Class<? extends Activity> launcher = launcherActivity(new File("src/main/AndroidManifest.xml"));
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        // Forty rounds of idling, each followed by a 25 ms sleep, give background loaders about a
        // second to deliver. The wait is fixed rather than tied to a condition, so slow data can
        // still be missing from the output.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getName());
        // Prefers the framework action bar's title and falls back to the activity's title when
        // there is no action bar.
        System.out.println("title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
        printTexts(decor);

        // Measuring and laying out at exactly 480 by 800 gives the decor view the same size as the
        // bitmap it draws into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Real pixels come out of this draw only because the class runs in NATIVE graphics mode.
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // PNG is lossless, so the quality of 100 has no effect. The target directory must already
        // exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherActivity(File manifest) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getDocumentElement();
        NodeList activities = root.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    String name = activity.getAttribute("android:name");
                    return (Class<? extends Activity>) Class.forName(name.startsWith(".") ? root.getAttribute("package") + name : name);
                }
            }
        }
        // Reached only when no activity element carries the LAUNCHER category.
        throw new IllegalStateException("no LAUNCHER activity in " + manifest);
    }

    /**
     * isShown is false for a view hidden by itself or by any ancestor, so a hidden subtree prints
     * nothing and is not walked.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
