/*
 * Shows one feeling in full under a collapsing app bar, with favorite and share actions. The
 * caller passes the row id as a string extra; onCreate parses it, fetches the Feelings from
 * FeelingsCache, fills the views and reads the favorite state by node id. onOffsetChanged turns
 * the app bar's scroll offset into a fraction. At 30% it fades the title container out, and at 90%
 * it fades the toolbar title in. Two flags track what is shown, so each fade starts once per
 * crossing. Both menu paths toggle favorites through toggleFavorite and then updateFavoriteMenu.
 */
package bd.quantum.feeling.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import bd.quantum.feeling.R;
import bd.quantum.feeling.app.Analytics;
import bd.quantum.feeling.cache.FavoriteManager;
import bd.quantum.feeling.cache.FeelingsCache;
import bd.quantum.feeling.cache.FeelingsStorageCache;
import bd.quantum.feeling.cache.ImageCache;
import bd.quantum.feeling.core.Feelings;
import bd.quantum.feeling.lib.Common;

import com.google.android.material.appbar.AppBarLayout;

import de.hdodenhof.circleimageview.CircleImageView;

public class ActivityFeelingDetail extends AppCompatActivity implements
        AppBarLayout.OnOffsetChangedListener {

    /**
     * The extra must hold a String of an int row id, because onCreate reads it with getString and
     * then Integer.parseInt.
     */
    public static final String KEY_FEELING_ID = "_key_feeling_id";
    /**
     * The title container hides once the collapse fraction reaches this value and shows again
     * below it.
     */
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;

    /**
     * Starts false to match onCreate, which hides mTitle at once. mIsTheTitleContainerVisible
     * starts true because the container is shown at first.
     */
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;

    private Toolbar mToolbar;
    private TextView mTitle;
    private LinearLayout mTitleContainer;
    private AppBarLayout mAppBarLayout;
    private Feelings feelings;
    private String rowId;
    private FavoriteManager favoriteManager;
    private boolean isFavorite = false;

    // the scroll percentage of the toolbar at which the title is shown.
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeling_detail);
        bindActivity();
        mAppBarLayout.addOnOffsetChangedListener(this);
        mToolbar.inflateMenu(R.menu.menu_feelings_detail);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The favorite is toggled first, so the icon update reads the new state.
                if (item.getItemId()== R.id.menu_detail_favorite){
                    toggleFavorite();
                    ActivityFeelingDetail.this.updateFavoriteMenu(item);
                }else if(item.getItemId()== R.id.menu_detail_share){
                    shareFeeling();
                }

                return false;
            }
        });

        // With a zero duration and fill-after, the toolbar title is hidden before the first
        // scroll, which keeps it in step with mIsTheTitleVisible.
        startAlphaAnimation(mTitle, 0, View.INVISIBLE);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The row id arrives as a String; it is kept in rowId and parsed only for the cache lookup
        // below.
        rowId = getIntent().getExtras().getString(KEY_FEELING_ID);
        new FeelingsStorageCache(ActivityFeelingDetail.this);
        favoriteManager = new FavoriteManager(ActivityFeelingDetail.this);
        feelings = FeelingsCache.getInstance(ActivityFeelingDetail.this).get(Integer.parseInt(rowId));

        updateFeeling();
        // Favorite status is keyed by node id, the same key toggleFavorite writes, not by the row
        // id used for the lookup.
        if(favoriteManager.isFavorite(feelings.getNodeId()))
            isFavorite = true;
        // The toolbar's inflated menu gets its icon only after isFavorite is known.
        updateFavoriteMenu(mToolbar.getMenu().findItem(R.id.menu_detail_favorite));

        Analytics.logEvent(Analytics.EVENT_CLICK, feelings.getNodeId());
    }

    private void shareFeeling(){

        // The text is laid out as: title, blank line, name, newline, occupation, blank line,
        // detail, blank line, URL. Name and occupation are left out whenever Common.isNull is true
        // for them.
        String shareBody = feelings.getTitle();
        if(!Common.isNull(feelings.getName())){
            shareBody +=  "\n\n" + feelings.getName();
        }
        if(!Common.isNull(feelings.getOccupation())){
            shareBody +=  "\n" + feelings.getOccupation();
        }
        // Html.fromHtml turns the stored markup into styled text, and toString keeps only the
        // plain characters for sharing.
        shareBody += "\n\n" + Html.fromHtml(feelings.getDetail()).toString();

        shareBody += "\n\n"+ feelings.getOnlineURL();

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareSub = "Quantum Feeling";
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    private void updateFeeling(){
        // One typeface is loaded from assets and applied to each text view below.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"font_assets/Kalpurush.ttf");

        TextView textViewDetail;
        TextView textViewTitle;
        TextView textViewName;
        TextView textViewOccupation;
        TextView textViewTitleInDetail;
        CircleImageView circleImageView;

        textViewDetail = findViewById(R.id.detail_textView_feelingDetail);
        textViewDetail.setText(Html.fromHtml(feelings.getDetail()));
        textViewDetail.setTypeface(typeface);

        textViewTitle = findViewById(R.id.main_textview_title);
        textViewTitle.setText(feelings.getTitle());
        textViewTitle.setTypeface(typeface);

        textViewName = findViewById(R.id.detail_textView_feelingTitle);
        // The empty-string branch makes sure no text from the layout stays when the feeling has no
        // name; occupation is handled the same way.
        if(!Common.isNull(feelings.getName())) textViewName.setText(feelings.getName());
        else  textViewName.setText("");
        textViewName.setTypeface(typeface);

        textViewOccupation = findViewById(R.id.detail_textView_feelingOccupation);
        if(!Common.isNull(feelings.getOccupation())) textViewOccupation.setText(feelings.getOccupation());
        else textViewOccupation.setText("");
        textViewOccupation.setTypeface(typeface);

        textViewTitleInDetail = findViewById(R.id.detail_textView_feelingTitleInDetail);
        textViewTitleInDetail.setText(feelings.getTitle());
        textViewTitleInDetail.setTypeface(typeface);

        circleImageView = findViewById(R.id.detail_circleImageView_main);
        // Transition names exist only from Lollipop onward; this check sets one only on versions
        // above it, using "cover" plus the node id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            circleImageView.setTransitionName("cover" + feelings.getNodeId());
        }
        ImageCache.getInstance().display(feelings.getImageURL(), circleImageView, R.drawable.picture_default_2010);

    }

    private void updateFavoriteMenu(MenuItem item){
        if(isFavorite)
            item.setIcon(R.drawable.ic_favorite_white_24dp);
        else item.setIcon(R.drawable.ic_favorite_border_white_24dp);
        Log.d("Detail","FavMenu");
    }

    private void toggleFavorite(){
        // The flag is flipped first, so the branch stores the new state: true writes the favorite,
        // false removes it.
        isFavorite = !isFavorite;
        if(isFavorite)
            favoriteManager.setFavorite(feelings.getNodeId());
        else favoriteManager.removeFavorite(feelings.getNodeId());

    }

    //Initialize views
    private void bindActivity() {
        mToolbar =         findViewById(R.id.main_toolbar);
        mTitle =           findViewById(R.id.main_textview_title);
        mTitleContainer =  findViewById(R.id.main_linearlayout_title);
        mAppBarLayout =    findViewById(R.id.main_appbar);
    }

    //Menu Bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feelings_detail, menu);
        // The options-menu icon follows isFavorite, the same way the toolbar menu icon does in
        // onCreate.
        updateFavoriteMenu(menu.findItem(R.id.menu_detail_favorite));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_detail_favorite){
            toggleFavorite();
            updateFavoriteMenu(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset is 0 when the bar is fully expanded and grows more negative as it collapses.
        // For example, with a range of 400, an offset of -120 gives 0.3, which hides the
        // container, and -360 gives 0.9, which shows the toolbar title.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;
        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
    }

    private void handleToolbarTitleVisibility(float percentage) {
        // The flag check means the fade starts only when the fraction crosses 0.9, not on every
        // offset callback.
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {
            if(!mIsTheTitleVisible) {
                startAlphaAnimation(mTitle, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = true;
            }
        } else {
            if (mIsTheTitleVisible) {
                startAlphaAnimation(mTitle, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    private void handleAlphaOnTitle(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            // Same pattern at the 0.3 threshold: the container fades only when its flag disagrees
            // with the side of the threshold the fraction is on.
            if(mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }
        } else {
            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }

    public static void startAlphaAnimation (View v, long duration, int visibility) {
        // Fades from 0 to 1 for VISIBLE and from 1 to 0 for anything else. setFillAfter keeps the
        // final alpha, because the view's own visibility is never changed here.
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

}
