package com.welrerel.mobileit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: Android starts the app from its launcher activity on a tap of its icon, and here
 * Robolectric is the host. Resolves MAIN/LAUNCHER from the real manifest, creates that activity
 * with the app's own resources, saves its window to target/launcher.png and prints its texts.
 */
public class Launcher
{
    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start
    {
        @Test
        public void start() throws Exception
        {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
            if (found.isEmpty())
            {
                throw new IllegalStateException("the manifest names no launcher activity");
            }
            String name = found.get(0).activityInfo.name;
            Class<? extends Activity> type;
            try
            {
                type = Class.forName(name).asSubclass(Activity.class);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("The launcher activity " + name
                        + " is still left out of the build (see README.md): the app can't start yet.");
            }
            launch.setClassName(RuntimeEnvironment.getApplication(), name);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();

            View root = activity.getWindow().getDecorView().getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launcher.png");
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + name + "; window saved to " + png.getPath());
            printTexts(root);
        }

        private static void printTexts(View view)
        {
            if (view.getVisibility() != View.VISIBLE)
            {
                return;
            }
            if (view instanceof TextView)
            {
                TextView text = (TextView) view;
                if (text.getText().length() > 0)
                {
                    System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                            + (view.isEnabled() ? "" : " (disabled)"));
                }
                else if (text.getHint() != null)
                {
                    System.out.println("  " + view.getClass().getSimpleName() + " (hint): " + text.getHint());
                }
            }
            if (view instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
