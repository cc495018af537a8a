package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import java.util.Locale;

/**
 * Base of the audio screens. onCreate sets the layout through the {@link #setContentView()} hook
 * and installs the layout's Toolbar as the action bar, with Up to the parent screen when
 * {@link #isParentReachable()}. Once the subclass has finished onCreate, it reports the toolbar
 * colours to {@link #onToolbarSwatchReady(int, int)} and, when the screen is shown, calls
 * {@link #onDelayedAdLoad()}.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the toolbar lookup, because R.id.toolbar has to be in the
        // inflated layout already.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // If the layout has no R.id.toolbar, the default action bar stays and neither the
            // title nor Up is set here.
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                actionBar.setTitle(getTitle());
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The swatch is reported here and not in onCreate: the subclasses' callbacks look up views
     * (the music controls) that their own onCreate inflates after super.onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // A theme with no toolbar_theme attribute gives -1, the same "no colour" value that the
        // background check below and onToolbarSwatchReady use.
        int textColor = toolbarTheme != 0
                ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        if (getHandleCustomWindowColor() && backgroundColor != -1) {
            getWindow().setStatusBarColor(backgroundColor);
        }
        onToolbarSwatchReady(backgroundColor, textColor);
        // The ad load is posted, so it runs on a later pass of the main thread after onCreate and
        // onPostCreate have returned. A screen that finishes first skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Screen title for analytics (this build sends none). */
    protected abstract String getActivityTitleForAnalytics();

    /** Screen type for analytics (this build sends none). */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the status bar takes the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the parent screens; Up goes to the first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes Up by closing, back to the screen that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the toolbar offers Up. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /** The toolbar's background and text colours; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Runs once the screen is shown: fills the layout's content-ad container. */
    public void onDelayedAdLoad() {
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Finishes the options menu a screen has inflated. No item is common to every screen of this
     * app, so addCommonItems adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home navigates only when Up is offered. Otherwise the platform handles the item.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Starts the parent screen, if it is another screen of this app, and closes this one. */
    private void navigateUp() {
        String[] parents = getParentClassNamesArray();
        // A detail screen, or one with no parents, skips the start and only finishes.
        if (!isDetailActivity() && parents.length > 0) {
            try {
                Class<?> parent = Class.forName(parents[0]);
                // Starting this same class would only reopen the screen that is being closed.
                if (parent != getClass()) {
                    // With CLEAR_TOP, an instance of the parent already in the task is reused and
                    // the screens above it are closed, so no new copy is stacked.
                    startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            } catch (ClassNotFoundException e) {
                // Not a class of this app: Up only closes this screen.
            }
        }
        // This runs in every case, including when the parent class is not found.
        finish();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getActionBar();
        // getActionBar can be null on a theme without an action bar. The window title is set
        // either way.
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Answers which style family the app's theme belongs to. */
    public static class ThemeHelper {

        /**
         * Whether the theme of context (the activity's own theme, else the application's) has a
         * resource name containing styleName, ignoring case: "AppTheme.Material" is "material".
         */
        public boolean isThemeStyle(Context context, String styleName) {
            // The application's theme is the fallback. A value of 0 means no theme is set.
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    // getThemeResource itself returns the application's theme when the activity
                    // declares none.
                    theme = context.getPackageManager()
                            .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in the manifest: the application's theme applies.
                }
            }
            // A theme of 0 has no resource name, so the method answers false without looking one
            // up.
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.ROOT).contains(styleName.toLowerCase(Locale.ROOT));
        }
    }
}
