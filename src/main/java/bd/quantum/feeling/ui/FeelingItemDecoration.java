/*
 * Gives each RecyclerView item equal padding on all four sides, so neighbouring cards end up twice
 * the given space apart.
 */
package bd.quantum.feeling.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same space, in pixels, on every side of each card.
 */
public class FeelingItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public FeelingItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // With space 0, as LauncherActivity passes, the cards sit flush against each other.
        outRect.set(space, space, space, space);
    }
}
