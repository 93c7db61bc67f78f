package com.ixvenor.EOP.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chongbang.EOP.R;
import com.ixvenor.EOP.base.BaseActivity;

/**
 * Home screen: a list of buttons, one per screen.
 */
public class MainActivity extends BaseActivity {

    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;

        bindEntry(R.id.main_entry_guide, GuideActivity.class);
    }

    private void bindEntry(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
