package com.briroza.platform.framework.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One loading dialog shared by all screens. Every method may be called from any thread; work is
 * done on the main thread (at once when already there, else posted in call order).
 */
public class DialogUtils {

    private static DialogUtils instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Dialog dialog;

    private ProgressBar progressBar;

    public static synchronized DialogUtils getInstants() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    /**
     * A dialog with a spinner and the message.
     */
    public void showLoadingDialog(final Context context, final String msg, final boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                show(context, msg, cancelable, false);
            }
        });
    }

    /**
     * A dialog with the message and a 0-100 progress bar, see setDownLoadProcess.
     */
    public void showDownLoadingDialog(final Context context, final String msg, final boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                show(context, msg, cancelable, true);
            }
        });
    }

    /**
     * The dialog last shown by either show method (null if it was posted and is not built yet).
     */
    public Dialog getLoadingDialog() {
        return dialog;
    }

    public void setDownLoadProcess(final float percent) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress((int) percent);
                }
            }
        });
    }

    public void dismiss() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        });
    }

    private void show(Context screen, String msg, boolean cancelable, boolean withProgress) {
        dismissNow();
        Dialog d = new Dialog(screen);
        // Views built from the dialog's own themed context, so the text colour suits its panel.
        Context context = d.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(withProgress ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        ProgressBar bar;
        if (withProgress) {
            bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(0);
        } else {
            bar = new ProgressBar(context);
        }
        TextView text = new TextView(context);
        text.setText(msg);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        if (withProgress) {
            layout.addView(text);
            layout.addView(bar, new LinearLayout.LayoutParams(
                    (int) (240 * context.getResources().getDisplayMetrics().density),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            layout.addView(bar);
            layout.addView(text);
        }

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(layout);
        d.setCancelable(cancelable);
        d.setCanceledOnTouchOutside(false);
        dialog = d;
        progressBar = withProgress ? bar : null;
        d.show();
    }

    private void dismissNow() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window of the dialog's screen is already gone.
            }
        }
        dialog = null;
        progressBar = null;
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
