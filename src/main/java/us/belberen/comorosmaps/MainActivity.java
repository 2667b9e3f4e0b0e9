/*
 * Launcher screen that lists three maps and opens the one tapped. The base onCreate first sets
 * R.layout.main and the toolbar. This onCreate then fills the RecyclerView from two parallel
 * arrays, so row i shows mapTitles[i] and opens mapClasses[i]. A tap goes through openMap, which
 * hands the start of the map to the interstitial helper as a runnable. onPause and onStop pass the
 * lifecycle on to the same helper, so it can run that runnable once an interstitial is done with.
 */
package us.belberen.comorosmaps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Activity 000, the launcher: lists the maps; a tap opens one once the interstitial is done.
 */
public class MainActivity extends AndromoActivity {
    /**
     * ParentActivityHelper has no fields, so one static instance serves every MainActivity.
     */
    private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();

    // The maps, in the order they are listed
    static final Class<?>[] mapClasses = {Map34888.class, Map34889.class, Map34891.class};
    /**
     * Index i here belongs with mapClasses[i]. getItemCount counts mapClasses, so this array needs
     * at least as many entries or binding a row throws ArrayIndexOutOfBoundsException.
     */
    static final int[] mapTitles = {R.string.Map34888_activity_title, R.string.Map34889_activity_title,
            R.string.Map34891_activity_title};

    final InterstitialHelperBase interstitialHelper = new InterstitialHelper();

    @Override
    protected boolean isDetailActivity() {
        // Not a detail screen, so Up starts the first class of activity_000_classes with CLEAR_TOP
        // before finishing.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachable only when a name in activity_000_classes is a declared activity other than
        // MainActivity; the tests expect false for this screen.
        return MainActivity.parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Must come first: the base onCreate calls setContentView(), and before that
        // findViewById(R.id.maps) finds no view.
        super.onCreate(savedInstanceState);
        final RecyclerView maps = findViewById(R.id.maps);
        maps.setLayoutManager(new LinearLayoutManager(this));
        maps.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                // The row is inflated against the parent for its layout params but not attached,
                // since the RecyclerView adds it; ViewHolder is abstract, hence the empty
                // subclass.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(mapTitles[position]);
                // The listener is set on every bind because rows are recycled, and it captures the
                // position of that bind, so a tap on row 1 opens Map34889.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        openMap(mapClasses[position]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mapClasses.length;
            }
        });
    }

    private void openMap(final Class<?> mapClass) {
        // The map opens once the interstitial is done with, at once when none is shown.
        this.interstitialHelper.requestShow(new Runnable() {
            public void run() {
                startActivity(new Intent(MainActivity.this, mapClass));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passed on so the helper can run a pending action; InterstitialHelperBaseTest expects a
        // clicked interstitial's action by the time the screen stops.
        this.interstitialHelper.onActivityPaused();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A closed interstitial's action waits for this call, not for the pause.
        this.interstitialHelper.onActivityStopped();
    }
}
