package us.belberen.comorosmaps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A subclass of RecyclerView that ensures that the adapter is detached when the RecyclerView is removed from its window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Detach the adapter and clear up the child views.
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views; the view is left with no
        // adapter, so one must be set again if it is reattached.
        swapAdapter(null, true);
    }
}
