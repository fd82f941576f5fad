// Stand-in for SkyHanni's CollectionApi: cached collection amounts by internal name; a run fills it.
package at.hannibal2.skyhanni.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CollectionApi {
    public static final CollectionApi INSTANCE = new CollectionApi();

    public final Map<String, Long> collectionValue = new LinkedHashMap<>();

    private CollectionApi() {
    }

    public Map<String, Long> getCollectionValue() {
        return collectionValue;
    }
}
