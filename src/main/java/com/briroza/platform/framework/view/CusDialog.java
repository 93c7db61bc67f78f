package com.briroza.platform.framework.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chongbang.EOP.R;

/**
 * Message dialog. showCustomDialog() shows it at once; the setters then change the shown views.
 * The button listeners do not dismiss the dialog; callers call dismiss().
 */
public class CusDialog {

    private Context context;
    private Dialog dialog;
    private TextView tvMessage;
    private EditText etReason;
    private Button btnConfirm;
    private Button btnCancel;
    private ActivityCancelListener activityCancelListener;

    public CusDialog(Context context) {
        this.context = context;
    }

    private void createDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.framework_cus_dialog, null);
        tvMessage = (TextView) view.findViewById(R.id.framework_cus_dialog_message);
        etReason = (EditText) view.findViewById(R.id.framework_cus_dialog_reason);
        btnConfirm = (Button) view.findViewById(R.id.framework_cus_dialog_confirm);
        btnCancel = (Button) view.findViewById(R.id.framework_cus_dialog_cancel);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void showCustomDialog() {
        createDialog();
        dialog.show();
    }

    /**
     * Message with a confirm and a cancel button.
     */
    public void setWebDialog(String msg) {
        tvMessage.setText(msg);
        btnCancel.setVisibility(View.VISIBLE);
    }

    /**
     * Message with only the confirm button.
     */
    public void setSimpleDialog(String msg) {
        tvMessage.setText(msg);
        btnCancel.setVisibility(View.GONE);
    }

    public void setConfirmClickListener(View.OnClickListener listener) {
        btnConfirm.setOnClickListener(listener);
    }

    public void setCancleClickListener(View.OnClickListener listener) {
        btnCancel.setOnClickListener(listener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Shows a dialog asking for a reason. Confirm closes it and hands the typed reason to the
     * listener set at that time; cancel only closes it.
     */
    public void initActivityCancelDialog() {
        createDialog();
        tvMessage.setText(R.string.framework_cus_dialog_reason_title);
        etReason.setVisibility(View.VISIBLE);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (activityCancelListener != null) {
                    activityCancelListener.onReason(etReason.getText().toString());
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.show();
    }

    public void setActivityCancelListener(ActivityCancelListener listener) {
        this.activityCancelListener = listener;
    }

    public interface ActivityCancelListener {
        void onReason(String reason);
    }
}
