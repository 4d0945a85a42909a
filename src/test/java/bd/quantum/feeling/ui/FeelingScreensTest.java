/*
 * Drives the launcher, the all-feelings grid, the detail screen and the favourites list through
 * real clicks, with AppHost supplying the four stored feelings. Each new screen is built from the
 * intent the previous one started, through AppHost.open or the activity shadow. The grids are
 * measured and laid out by hand so that their cards exist as child views. The checks cover card
 * binding, the click event logged to the UX database, the collapsing toolbar's fade animations,
 * favourite toggling and ordering, and the shared text.
 */
package bd.quantum.feeling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bd.quantum.feeling.AppHost;
import bd.quantum.feeling.R;
import bd.quantum.feeling.adapters.FeelingsAdapter;
import bd.quantum.feeling.app.Analytics;
import bd.quantum.feeling.cache.FavoriteManager;
import bd.quantum.feeling.cache.FeelingsStorageCache;
import bd.quantum.feeling.core.FeelingsViewHolder;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeelingScreensTest {

    private AppHost host;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        launcher = host.start();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Clicks the launcher's all button, builds the started activity, and waits until its grid has
     * an adapter, since the grid is filled only after idling.
     */
    private ActivityAllFeelings openAllFeelings() throws Exception {
        launcher.findViewById(R.id.launcher_button_all).performClick();
        ActivityAllFeelings all = AppHost.open(launcher);
        AppHost.idleUntil(() -> grid(all).getAdapter() != null);
        return all;
    }

    /**
     * Clicks each card whose title matches; titles in this data are unique, so only one detail
     * activity is started and then built from the all-feelings screen.
     */
    private ActivityFeelingDetail openDetail(String title) throws Exception {
        ActivityAllFeelings all = openAllFeelings();
        for (View card : cards(all)) {
            if (text(card, R.id.layout_feelings_textView_title).equals(title)) {
                card.performClick();
            }
        }
        return AppHost.open(all);
    }

    @Test
    public void allFeelingsBindsEveryStoredFeelingInColumnsOf200dp() throws Exception {
        ActivityAllFeelings all = openAllFeelings();
        RecyclerView grid = grid(all);
        assertEquals(4, grid.getAdapter().getItemCount());
        int width = all.getResources().getDisplayMetrics().widthPixels;
        // The expected span count is the screen width divided by a 200 dp column in pixels,
        // rounded down; a 720 px screen at density 2 gives 720 / 400 = 1 column.
        int column = Math.round(200 * all.getResources().getDisplayMetrics().density);
        assertEquals(width / column, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());

        List<String> shown = new ArrayList<>();
        for (View card : cards(all)) {
            shown.add(text(card, R.id.layout_feelings_textView_title) + "|"
                    + text(card, R.id.layout_feelings_textView_name) + "|"
                    + text(card, R.id.layout_feelings_textView_occupation));
        }
        // Sorted because the staggered grid's child order need not follow storage order; "First
        // salary" has an empty name and occupation, hence its two bars with nothing between them.
        shown.sort(null);
        assertEquals(List.of("First salary||", "নদীর ধারে|Karim Sheikh|Farmer",
                "প্রথম বৃষ্টি|রহিম উদ্দিন|শিক্ষক", "মায়ের হাসি|Nusrat Jahan|Doctor"), shown);
    }

    @Test
    public void reboundRowShowsNoNameOrOccupationOfThePreviousFeeling() {
        FeelingsStorageCache storage = FeelingsStorageCache.getInstance();
        // Rows 104 (with a name and occupation) and 103 (with neither) are bound into one holder
        // in turn, so the second bind must clear the fields the first bind set.
        FeelingsAdapter adapter = new FeelingsAdapter(launcher, new int[]{
                Integer.parseInt(storage.getFeelingsByNode("104").getRowID()),
                Integer.parseInt(storage.getFeelingsByNode("103").getRowID())});
        // The launcher's recycler view only serves as the parent for inflating the row;
        // createViewHolder does not attach the row to it.
        FeelingsViewHolder row = adapter.createViewHolder(launcher.findViewById(R.id.launcher_recyclerView_main), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals("", text(row.itemView, R.id.layout_feelings_textView_name));
        assertEquals("", text(row.itemView, R.id.layout_feelings_textView_occupation));
    }

    @Test
    public void tapOpensDetailLogsClickAndCollapsingSwapsHeaderForTitle() throws Exception {
        ActivityFeelingDetail detail = openDetail("মায়ের হাসি");
        assertEquals("মায়ের হাসি", text(detail, R.id.detail_textView_feelingTitleInDetail));
        assertEquals("Nusrat Jahan", text(detail, R.id.detail_textView_feelingTitle));
        assertEquals("Doctor", text(detail, R.id.detail_textView_feelingOccupation));
        assertEquals("মায়ের হাসিতে সব দুঃখ মুছে যায়।", text(detail, R.id.detail_textView_feelingDetail).trim());
        // Opening node 102's detail must have logged exactly one click event, carrying that node
        // id.
        assertEquals(List.of("102"), AppHost.query("UX",
                "SELECT visited_node_id FROM _main_table WHERE user_activity = ?", Analytics.EVENT_CLICK));

        View header = detail.findViewById(R.id.main_linearlayout_title);
        View title = detail.findViewById(R.id.main_textview_title);
        // While the app bar is expanded, the toolbar title's last animation must end fully
        // transparent; finalAlpha also fails if no animation was set.
        assertEquals(0f, finalAlpha(title), 0f);
        AppBarLayout appBar = detail.findViewById(R.id.main_appbar);
        // Collapses without animating, then idles the main looper so the activity can react to the
        // new offset and start the swap animations.
        appBar.setExpanded(false, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0f, finalAlpha(header), 0f);
        assertEquals(1f, finalAlpha(title), 0f);
    }

    @Test
    public void favoriteTogglesStoreAndIconAndFavoritesListNewestFirst() throws Exception {
        ActivityFeelingDetail detail = openDetail("নদীর ধারে");
        Toolbar toolbar = detail.findViewById(R.id.main_toolbar);
        MenuItem favorite = toolbar.getMenu().findItem(R.id.menu_detail_favorite);
        // A second FavoriteManager on the same context sees what the detail screen stored, so
        // favourites are kept outside any one instance.
        FavoriteManager favorites = new FavoriteManager(detail);

        toolbar.getMenu().performIdentifierAction(R.id.menu_detail_favorite, 0);
        assertTrue(favorites.isFavorite("104"));
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(favorite.getIcon()).getCreatedFromResId());
        toolbar.getMenu().performIdentifierAction(R.id.menu_detail_favorite, 0);
        assertFalse(favorites.isFavorite("104"));
        assertEquals(R.drawable.ic_favorite_border_white_24dp, shadowOf(favorite.getIcon()).getCreatedFromResId());

        // Marked in the order 101, then 104, yet 104 must be listed first: favourites are shown
        // newest first.
        favorites.setFavorite("101");
        favorites.setFavorite("104");
        launcher.findViewById(R.id.launcher_button_favorite).performClick();
        // The favourites activity is built from the intent the launcher click recorded, and the
        // controller is kept so the screen can be paused and resumed later.
        ActivityController<ActivityFavorite> controller = Robolectric.buildActivity(
                ActivityFavorite.class, shadowOf(launcher).getNextStartedActivity()).setup();
        AppHost.idleUntil(() -> grid(controller.get()).getAdapter() != null);
        assertEquals(List.of("নদীর ধারে", "প্রথম বৃষ্টি"), titles(controller.get()));

        favorites.setFavorite("102");
        // A pause and resume must reload the list, putting 102, the newest favourite, at the top.
        controller.pause().resume();
        AppHost.idleUntil(() -> grid(controller.get()).getAdapter().getItemCount() == 3);
        assertEquals(List.of("মায়ের হাসি", "নদীর ধারে", "প্রথম বৃষ্টি"), titles(controller.get()));
    }

    @Test
    public void shareSendsPlainTextOfTheFeeling() throws Exception {
        ActivityFeelingDetail detail = openDetail("নদীর ধারে");
        Toolbar toolbar = detail.findViewById(R.id.main_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_detail_share, 0);

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the title, a blank line, the name and the occupation, a blank line,
        // the body, further line breaks, and then the story's web link ending in its node id.
        assertEquals("নদীর ধারে\n\nKarim Sheikh\nFarmer\n\nসন্ধ্যায় নদীর ধারে বসে থাকা।\n\n\n\n"
                        + "https://stories.app-site.example/detail/104",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Runs the view's current animation at a 1×1 size, from time 0 to one millisecond past its
     * duration; the time is clamped to the end, so the alpha returned is the one the animation
     * finishes at.
     */
    private static float finalAlpha(View view) {
        Animation animation = view.getAnimation();
        Transformation transformation = new Transformation();
        animation.initialize(1, 1, 1, 1);
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration() + 1, transformation);
        return transformation.getAlpha();
    }

    /**
     * The all-feelings and favourites screens give their grids different ids, so this tries one id
     * and falls back to the other.
     */
    private static RecyclerView grid(android.app.Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.activity_all_feelings_recyclerView_main);
        return grid != null ? grid : activity.findViewById(R.id.activity_favorite_recyclerView_main);
    }

    private static List<View> cards(android.app.Activity activity) {
        RecyclerView grid = grid(activity);
        // Measures with unspecified size, then lays out 320 px wide and 4000 px tall so every card
        // becomes a child; a shorter box could leave cards without views and drop them from the
        // list.
        grid.measure(0, 0);
        grid.layout(0, 0, 320, 4000);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // From each child row it takes the card holder, the view the tests click and read
            // texts from.
            cards.add(grid.getChildAt(i).findViewById(R.id.layout_feelings_linearLayout_holder));
        }
        return cards;
    }

    private static List<String> titles(android.app.Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(activity)) {
            titles.add(text(card, R.id.layout_feelings_textView_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
