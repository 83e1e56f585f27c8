/*
 * Builds the toolbar and title for every subclass and routes both the system back key and the
 * toolbar's up arrow through close, so each exit runs the same finish and exit animation.
 */
package com.talvetix.android.im.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.talvetix.android.im.R;

/**
 * A screen with a back arrow and a title over its content frame; it closes the way the other
 * screens do.
 */
public abstract class TitledActivity extends BaseActivity {

    protected abstract String getTitleText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look up id_layout_titled_content after super.onCreate returns, so this layout
        // must be set first; getTitleText is also called here, before any subclass setup runs.
        setContentView(R.layout.titled_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.ic_back);
        bar.setTitle(getTitleText());
    }

    protected void close() {
        finish();
        overridePendingTransition(R.anim.activity_anim_empty, R.anim.activity_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both down and up are consumed so the default back handling never runs; closing only
            // on up makes one press close once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                close();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
