/*
 * Sets up the image loader and image helper when the process starts, and keeps one static list of
 * activities in the order callers add them through addActivity and remove them through
 * popActivity. Every pop method trims that list from its end through finishAbove, finishing each
 * activity it removes. restartApp empties the list and then opens the splash screen in a fresh
 * task. The list is only as complete as callers keep it.
 */
package com.ixvenor.EOP.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.application.IUIController;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.ixvenor.EOP.activity.SplashActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: image loader set-up and the stack of open activities (oldest first).
 */
public class EOPApplication extends BaseApplication {

    private static final String TAG = "EOPApplication";

    /**
     * Static, so every caller shares it; the end of the list is treated as the newest activity.
     */
    private static List<Activity> activityStack = new ArrayList<>();

    private UIController uiController = new UIController();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any screen asks the loader for an image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        MFImageHelper.initialize(this);
    }

    @Override
    public IUIController getUIController() {
        return uiController;
    }

    /**
     * Closes every open activity and starts the splash in a new task.
     */
    public static void restartApp(Context context) {
        // Finishes every tracked activity first; CLEAR_TASK then clears whatever else is in the
        // task, and NEW_TASK lets a non-activity context start the splash.
        exit();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public static void popActivity(Activity activity) {
        // Removal goes by equals; an activity that was never added is still finished.
        activityStack.remove(activity);
        activity.finish();
    }

    /**
     * Finishes every activity opened after keep.
     */
    public static void popActivityToOne(Activity keep) {
        // lastIndexOf picks the newest entry if the same activity was added twice; if it is not
        // found, nothing is finished.
        int index = activityStack.lastIndexOf(keep);
        if (index < 0) {
            return;
        }
        finishAbove(index);
    }

    /**
     * Finishes every activity opened after the last open instance of cls.
     */
    public static void popOneActivity(Context context, Class<?> cls) {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            // Needs an exact class match, so a subclass of cls does not count.
            if (activityStack.get(i).getClass() == cls) {
                finishAbove(i);
                return;
            }
        }
    }

    public static void exit() {
        // An index of -1 keeps no entries: the loop runs until the list is empty.
        finishAbove(-1);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void getPhoneInfo() {
        Log.i(TAG, "model: " + Build.MODEL + ", android: " + Build.VERSION.RELEASE
                + " (sdk " + Build.VERSION.SDK_INT + ")");
    }

    private static void finishAbove(int index) {
        // Example: with a size of 5 and an index of 1, it removes entries 4, 3 and 2 in that
        // order, newest first, leaving entries 0 and 1.
        while (activityStack.size() > index + 1) {
            activityStack.remove(activityStack.size() - 1).finish();
        }
    }
}
