package us.belberen.comorosmaps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

/**
 * Base of every screen: content view, toolbar and Up navigation, the screen view log and the
 * delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor()) {
            getWindow().setBackgroundDrawableResource(R.color.window_background);
        }
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // A runnable posted to the view runs once the first traversal, and so the first layout, is done.
        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // No analytics service here: the screen view is only logged.
        Log.i("AndromoActivity", "Screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity()) {
            final Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /**
     * Called once after the screen's first layout; screens extend it to show their banner.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether Up from a screen leads to one of its parents.
     */
    public static class ParentActivityHelper {

        /**
         * True when a class named in the screen's getParentClassNamesArray is an activity that the
         * app declares and is not the screen itself.
         */
        public boolean isReachable(final AndromoActivity activity, final String style) {
            for (final String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException ex) {
                        // Not declared: look at the next one.
                    }
                }
            }
            return false;
        }
    }
}
