package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content and the toolbar (title, Up), and
 * once the screen is created its controls get the toolbar colour through onToolbarSwatchReady.
 * Up goes to the first class that getParentClassNamesArray names, when isParentReachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme is of the given family; only "material" (a theme that sets
     * colorPrimary) is known.
     */
    @Deprecated
    public static class ThemeChecker {

        public boolean check(Context context, String themeName) {
            return "material".equals(themeName)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }

    /**
     * Sets the screen's layout; called by onCreate before the screen's own set-up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache checks (CacheSyncTask, AudioCacheService) read the app's storage through it.
        NetworkUtils.init(this);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens inflate their own menu; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar colour, and -1 for the text colour (the screen then takes it from
     * its toolbar theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called once the screen is shown.
     */
    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
