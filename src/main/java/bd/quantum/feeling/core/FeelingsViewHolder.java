/*
 * Binds one Feelings item into a recycled list row. Texts get the given typeface, the image is
 * loaded through ImageCache with a placeholder, and a tap opens the detail screen for that item's
 * row id. Views are looked up again on every bind, and the click listener is replaced each time so
 * it always refers to the item currently shown.
 */
package bd.quantum.feeling.core;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import bd.quantum.feeling.R;
import bd.quantum.feeling.cache.ImageCache;
import bd.quantum.feeling.lib.Common;
import bd.quantum.feeling.ui.ActivityFeelingDetail;

public class FeelingsViewHolder extends RecyclerView.ViewHolder {
    public FeelingsViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Rebinds a recycled row. Name and occupation are left empty when the value is null per
     * Common.isNull.
     */
    public void update(final Feelings feelings, Typeface typeface) {
        TextView title = itemView.findViewById(R.id.layout_feelings_textView_title);
        title.setText(feelings.getTitle());
        title.setTypeface(typeface);

        TextView name = itemView.findViewById(R.id.layout_feelings_textView_name);
        if (!Common.isNull(feelings.getName())) {
            name.setText(feelings.getName());
        } else {
            // Clearing explicitly matters because the row is recycled; without it a previous
            // item's name would stay visible.
            name.setText("");
        }
        name.setTypeface(typeface);

        TextView occupation = itemView.findViewById(R.id.layout_feelings_textView_occupation);
        if (!Common.isNull(feelings.getOccupation())) {
            occupation.setText(feelings.getOccupation());
        } else {
            occupation.setText("");
        }
        occupation.setTypeface(typeface);

        ImageView imageView = itemView.findViewById(R.id.layout_feelings_imageView_main);
        // The placeholder drawable is passed alongside a URL that is null when the image column
        // cannot be parsed.
        ImageCache.getInstance().display(feelings.getImageURL(), imageView, R.drawable.picture_default_2010);

        CardView holder = itemView.findViewById(R.id.layout_feelings_linearLayout_holder);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detailIntent = new Intent(v.getContext(), ActivityFeelingDetail.class);
                detailIntent.putExtra(ActivityFeelingDetail.KEY_FEELING_ID, feelings.getRowID());

                // The check is strictly greater than LOLLIPOP, so API 21 itself takes the plain
                // start below. The transition names the tapped card "cover" plus the node id, and
                // the cast requires the view's context to be an Activity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) v.getContext(),
                            new Pair<View, String>(v, "cover" + feelings.getNodeId()));
                    v.getContext().startActivity(detailIntent, options.toBundle());
                } else {
                    v.getContext().startActivity(detailIntent);
                }
            }
        });
    }
}
