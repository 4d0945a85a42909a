/*
 * Wraps one row of feeling data, held as a column-name-to-value map, and exposes its fields
 * through getters keyed by the COL_ constants. The image and online links are built by putting
 * fixed base strings in front of values from the map. The storage cache passed in is kept, but
 * only its COL_ID constant is read.
 */
package bd.quantum.feeling.core;

import bd.quantum.feeling.cache.FeelingsStorageCache;

import java.util.HashMap;

import org.json.JSONArray;

public class Feelings {
    private HashMap<String, String> stringHashMap;
    private FeelingsStorageCache feelingsStorageCache;

    public static final String COL_TITLE = "nod_title";
    public static final String COL_DETAIL = "nod_description";
    public static final String COL_NAME = "nod_name";
    public static final String COL_OCCUPATION = "nod_occupation";
    public static final String COL_IMAGES = "nod_image";
    public static final String COL_DATE = "nod_published_date";
    public static final String COL_NOD_NODE_ID = "nod_node_id";

    public static String IMAGE_BASE_URL = "https://files.media-host.example/crop/300/300/media/image/feelings/";
    private static final String ONLINE_BASE_URL = "https://stories.app-site.example/detail/";

    public Feelings(FeelingsStorageCache feelingsStorageCache, HashMap<String, String> stringHashMap) {
        this.stringHashMap = stringHashMap;
        this.feelingsStorageCache = feelingsStorageCache;
    }

    public String getTitle() {
        return stringHashMap.get(COL_TITLE);
    }

    public String getDetail() {
        return stringHashMap.get(COL_DETAIL);
    }

    public String getName() {
        return stringHashMap.get(COL_NAME);
    }

    public String getOccupation() {
        return stringHashMap.get(COL_OCCUPATION);
    }

    /**
     * Reads the image column as a JSON array and uses only its first entry, so '["a.jpg","b.jpg"]'
     * gives IMAGE_BASE_URL + "a.jpg". An empty array or a value that fails to parse is caught and
     * gives null.
     */
    public String getImageURL() {
        String imageJson = stringHashMap.get(COL_IMAGES);

        try {
            JSONArray jsonArray = new JSONArray(imageJson);
            return IMAGE_BASE_URL + jsonArray.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getRowID() {
        return stringHashMap.get(FeelingsStorageCache.COL_ID);
    }

    public String getNodeId() {
        return stringHashMap.get(COL_NOD_NODE_ID);
    }

    /**
     * String concatenation turns a missing node id into the text "null" at the end of the link.
     */
    public String getOnlineURL() {
        return ONLINE_BASE_URL + getNodeId();
    }
}
