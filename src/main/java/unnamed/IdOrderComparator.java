package unnamed;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** Orders documents by the position of their "id" in the given id list. */
public final class IdOrderComparator implements Comparator<Object> {
    public final List ids;

    public IdOrderComparator(List ids) {
        this.ids = ids;
    }

    @Override
    public int compare(Object first, Object second) {
        return Integer.compare(this.ids.indexOf(((JSONObject) first).optString("id")), this.ids.indexOf(((JSONObject) second).optString("id")));
    }
}
