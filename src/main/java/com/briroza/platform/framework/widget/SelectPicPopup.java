package com.briroza.platform.framework.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.chongbang.EOP.R;

/**
 * Bottom popup offering "take photo" (R.id.btn_take_photo) and "pick from album"
 * (R.id.btn_pick_photo). Those two buttons call the given listener; cancel closes the popup.
 */
public class SelectPicPopup extends PopupWindow {

    public SelectPicPopup(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.framework_select_pic_popup, null);
        view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
        view.findViewById(R.id.framework_select_pic_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // A background lets a touch outside the popup or the back key close it.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }
}
