/*
 * Tracks which domain and query-type pairs currently have a lookup in flight, so only one caller
 * at a time proceeds for the same pair. addQuery claims a pair and returns true only to the caller
 * that got it, releaseQuery marks it free again, and clear empties the map; every method locks the
 * shared instance.
 */
package norderia.dispatch;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveQueryDic {
    private static ActiveQueryDic instance = null;
    private Logger logger = null;

    private final int maxSize = 10000;
    private Map<String, Boolean> queries = null;

    private ActiveQueryDic() {
        logger = LoggerFactory.getLogger(this.getClass());
        queries = new HashMap<>();
    }

    public static synchronized ActiveQueryDic getInstance() {
        if (instance == null) instance = new ActiveQueryDic();

        return instance;
    }

    public synchronized void clear() {
        queries.clear();
        logger.info("ActiveQueryDic.clear, Map cleared.");
    }

    public synchronized boolean addQuery(String domain, int qtype) {
        // Released keys stay in the map as false and still count toward maxSize, so after 10000
        // distinct keys every claim is refused, even for released pairs, until clear runs.
        if (queries.size() >= maxSize) {
            logger.info("ActiveQueryDic.add, Maximum map size already reached!");
            return false;
        }

        String key = CacheEntry.makeKey(domain, qtype);

        Boolean yes = queries.get(key);
        // True means another caller holds the pair; false or absent means it is free to claim.
        if (yes != null && yes == true) {
            return false;
        }

        queries.put(key, true);
        logger.debug("ActiveQueryDic.add, domain = {}, type = {}.", domain, qtype);

        return true;
    }

    public synchronized void releaseQuery(String domain, int qtype) {
        queries.put(CacheEntry.makeKey(domain, qtype), false);
    }

}
