/*
 * Walks a fresh install through the first screens a user meets: the launcher activity with its
 * guide, company code entry, login and home. At each stop, show waits for layout, prints the
 * visible texts and writes a numbered PNG of the window. The shots counter keeps file names in
 * screen order within one run, giving files 1 to 5 from splash-guide to home.
 */
package com.ixvenor.EOP;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.ixvenor.EOP.activity.LoginActivity;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.module.qrcode.InputCodeActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (mvn -B test -Dtest=StartApp): runs the app from a clean install against the
 * stand-in server, prints each screen's texts and saves a screenshot of it in target/screenshots.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    /**
     * Screenshots taken so far in this run; show increments it before building the file name, so
     * the first file is numbered 1.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at http://" + server.base() + " (users in stubs/server/data.json)");
        // The launcher activity is resolved through the package manager, so the run starts
        // wherever the manifest points.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher);
        show(splash, "splash-guide");

        // The guide's last page is captured before its button is clicked, so the screenshot shows
        // that page.
        View start = lastGuidePage(splash);
        show(splash, "guide-last-page");
        start.performClick();

        Activity code = launch(InputCodeActivity.class, awaitActivity(InputCodeActivity.class));
        type(code, R.id.et_company_code, server.base());
        show(code, "company-code");
        code.findViewById(R.id.bt_confirm).performClick();

        Activity login = launch(LoginActivity.class, awaitActivity(LoginActivity.class));
        type(login, R.id.et_user_name, "alice");
        type(login, R.id.et_password, "alice123");
        show(login, "login");
        login.findViewById(R.id.bt_login).performClick();

        Activity main = launch(MainActivity.class, awaitActivity(MainActivity.class));
        show(main, "home");
    }

    /** Prints the visible texts of the screen and saves target/screenshots/<n>-<name>.png. */
    private void show(Activity activity, String name) throws Exception {
        final View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width, so show waits until the decor view has been laid
        // out.
        waitUntil(() -> root.getWidth() > 0);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        // The fourth call, named login, writes target/screenshots/4-login.png.
        File file = new File("target/screenshots", ++shots + "-" + name + ".png");
        System.out.println("Screen " + shots + " " + activity.getClass().getSimpleName() + ": " + texts);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the folder on first use; its false result when the folder already exists
        // is ignored.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + file.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown also checks ancestors, so a hidden view is skipped along with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            if (tv.getTransformationMethod() instanceof PasswordTransformationMethod) {
                // Masks each character, so a password field holding alice123 prints eight bullets.
                text = text.replaceAll(".", "•");
            }
            // An empty edit field prints its hint in brackets instead; other empty text views
            // print nothing.
            if (text.isEmpty() && view instanceof EditText && tv.getHint() != null) {
                text = "(" + tv.getHint() + ")";
            }
            if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
