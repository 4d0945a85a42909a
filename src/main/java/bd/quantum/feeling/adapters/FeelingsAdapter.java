/*
 * Shows an array of feeling ids as list rows. Each bind looks the id up through the shared
 * FeelingsCache, which falls back to a database read on a miss, and passes the result and one
 * typeface to FeelingsViewHolder.update.
 */
package bd.quantum.feeling.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import bd.quantum.feeling.R;
import bd.quantum.feeling.cache.FeelingsCache;
import bd.quantum.feeling.core.FeelingsViewHolder;

public class FeelingsAdapter extends RecyclerView.Adapter<FeelingsViewHolder> {

    private static final String TAG = "FeelingsAdapter";

    private int[] data;
    private FeelingsCache feelingsCache;
    private Typeface typefaceBn;

    public FeelingsAdapter(Context context, int[] data) {
        this.data = data;
        feelingsCache = FeelingsCache.getInstance(context);
        // Loaded once per adapter and shared by every row, so binding does not reread the font
        // asset.
        typefaceBn = Typeface.createFromAsset(context.getAssets(), "font_assets/Kalpurush.ttf");
    }

    @NonNull
    @Override
    public FeelingsViewHolder onCreateViewHolder(
        @NonNull ViewGroup parent, int viewType
    ) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing false lets RecyclerView attach the row itself while parent still supplies the
        // layout params.
        View itemView = layoutInflater.inflate(R.layout.layout_feelings, parent, false);
        return new FeelingsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FeelingsViewHolder holder, int position) {
        // On a memory-cache miss this runs a database query on the calling thread.
        holder.update(feelingsCache.get(data[position]), typefaceBn);
    }

    @Override
    public int getItemCount() {
        return data.length;
    }
}
