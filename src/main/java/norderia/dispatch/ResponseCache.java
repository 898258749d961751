/*
 * Keeps two in-memory caches of DNS answers keyed by domain and query type: a positive cache of
 * answer sets and a negative cache of failed or empty results with their rcode. addToCache decides
 * which map, if any, a resolved message enters; getCachedResponse checks the negative cache first,
 * then the positive one, and builds a reply from a clone of the request's query. Positive entries
 * age by lowering their stored TTLs on each lookup and are marked expired once one runs out.
 */
package norderia.dispatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import norderia.Account;
import norderia.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class ResponseCache
{
    private static ResponseCache _inst = null;

    private Logger log = null;

    private Account config = null;
    /**
     * Replaced by config.responseCacheSize in the constructor; a negative setting turns positive
     * caching off in addToCache.
     */
    private int maxSize = 20000;
    private Map<String, CacheEntry> responseCache = null; // double key, domain + type

    /**
     * Once reached, new negative entries are refused until clearNegativeCache runs; existing ones
     * stay.
     */
    private final int negativeCacheLimit = 1000;
    private Map<String, CacheEntry> negativeCache = null;

    private ResponseCache() {
	log = LoggerFactory.getLogger(this.getClass());
	config = Account.getInstance();

	this.maxSize = config.responseCacheSize;
	this.responseCache = new ConcurrentHashMap<>();
	this.negativeCache = new ConcurrentHashMap<>();
    }

    /**
     * Lazy creation is synchronized, as the first calls come from several request threads.
     */
    public static synchronized ResponseCache getInstance() {
	if (_inst == null) {
	    _inst = new ResponseCache();
	}
	return _inst;
    }

    public void clearNegativeCache() {
	negativeCache.clear();
	log.info("RespCache.clearNegativeCache, Negative cache cleared.");
    }

    public void addNegativeCache(String key, Message msg) {
	if (negativeCache.size() >= negativeCacheLimit) {
	    log.info("RespCache.addNegativeCache, Maximum negative cache size already reached!");
	    return;
	}

	Record[] answerRecords = msg.getSectionArray(Section.ANSWER);
	Record[] additionalRecords = msg.getSectionArray(Section.ADDITIONAL);
	int type = msg.getQuestion().getType();
	
	CacheEntry cache = new CacheEntry(key, type, answerRecords, additionalRecords);
	cache.rcode = msg.getRcode();

	negativeCache.put(cache.key, cache);
	log.debug("RespCache.addNegativeCache, A negative cache added, {}.", cache.toString());
    }

    public CacheEntry findNegativeCache(String key, int type) {
	CacheEntry cache = negativeCache.get(CacheEntry.makeKey(key, type));
	if (cache != null) {
	    log.debug("RespCache.findNegativeCache, We found a negative cache, {}.", cache.toString());
	}

	return cache;
    }

    private void _add(String domain, int type, Record[] answerRecords, Record[] additionalRecords) {
	CacheEntry cache = new CacheEntry(domain, type, answerRecords, additionalRecords);
	responseCache.put(cache.key, cache);

	log.debug("RespCache._add, Response cache added, {}, cache size = {}",
	    cache.toString(),
	    responseCache.size()
	);
    }

    /**
     * An expired entry under the same key is overwritten without a size check; otherwise a full
     * cache is emptied completely before the new entry goes in.
     */
    private void _addResponse(String domain, int type, Record[] answerRecords, Record[] additionalRecords) {
	CacheEntry cache = responseCache.get(CacheEntry.makeKey(domain, type));
	// We can refresh the response.
	if (cache != null && cache.expired) {
	    log.debug("RespCache.add, Refresh response data - {}", domain);
	    _add(domain, type, answerRecords, additionalRecords);
	    return;
	}

	if (responseCache.size() >= maxSize) {
	    log.info("RespCache.add, Response cache size reached to maximum size. we clear out the cache!");
	    responseCache.clear();
	}

	_add(domain, type, answerRecords, additionalRecords);
    }

    /**
     * Order matters: AAAA with NXDOMAIN or SERVFAIL goes to the negative cache even when positive
     * caching is off, an empty answer section goes there too, and A queries without an A answer or
     * replies carrying authority records are not cached.
     */
    public void addToCache(String domain, Message msg) {
	int rcode = msg.getRcode();
	int type = msg.getQuestion().getType();
	if (type == Type.AAAA && (rcode == Rcode.NXDOMAIN || rcode == Rcode.SERVFAIL)) {
	    addNegativeCache(domain, msg);
	    return;
	}

	if (config.responseCacheSize < 0) {
	    log.debug("RespCache.add, We don't use response cache, cfg.rcSize = {}.",
		config.responseCacheSize
	    );
	    return;
	}

	Record[] answerRecords = msg.getSectionArray(Section.ANSWER);
	Record[] autherRs = msg.getSectionArray(Section.AUTHORITY);
	Record[] addRs = msg.getSectionArray(Section.ADDITIONAL);

	if (answerRecords == null || answerRecords.length == 0) {
	    log.debug("RespCache.add, Negative cache added, {} , no answer record", domain);
	    if (answerRecords != null) {
		addNegativeCache(domain, msg);
	    }
	    return;
	}

	if (type == Type.A && !MessageUtil.hasARecord(msg)) {
	    log.info("RespCache.add, cache not added, {} , It has no ARecord.", domain);
	    return;
	}

	if (autherRs != null && autherRs.length > 0) {
	    log.debug("RespCache.add, We don't add it into cache as we found AUTHORITY section.");
	    return;
	}

	if (addRs != null && addRs.length > 0) {
	    log.debug("RespCache.add, We found ADDITIONAL section.");
	    for (Record record : addRs) {
		log.debug("RespCache.add, {}", record.toString());
	    }
	}

	_addResponse(domain, type, answerRecords, addRs);
    }

    /**
     * Synchronized because each lookup rewrites the shared answer array. Time since the last
     * lookup is subtracted from each stored TTL and touch restarts the clock, so the decrease adds
     * up: TTL 300 looked up after 120 becomes 180, and 60 later becomes 120. If any record would
     * reach 0 or less, the entry is marked expired and null is returned.
     */
    private synchronized CacheEntry findResponse(String domain, int type) {
	String kw = CacheEntry.makeKey(domain, type);
	CacheEntry cache = responseCache.get(kw);
	if (cache != null && !cache.expired) {
	    log.debug("RespCache.find, Found a cached response for {}", cache.domain);
 	} else {
	    return null;
	}

	int elapsedTime = cache.getElapsedTime();
	cache.touch();

	// count down the remaining TTL; an exhausted record expires the whole entry
	for (int i = 0; i < cache.answers.length; i++) {
	    Record record = cache.answers[i];
	    long rttl = record.getTTL() - elapsedTime;
	    if (rttl <= 0) {
		cache.expired = true;
		return null;
	    } else {
		cache.answers[i] = Record.newRecord(record.getName(), record.getType(), record.getDClass(), rttl, record.rdataToWireCanonical());
	    }
	}

	return cache;
    }

    /**
     * Negative entries win over positive ones for the same key. The reply starts as NOERROR and
     * takes the stored rcode when it is above zero, so a negative entry answers with the rcode it
     * was stored with.
     */
    public Message getCachedResponse(Request req) {
	CacheEntry cache = findNegativeCache(req.domain, req.queryType);
	if (cache == null) {
	    cache = findResponse(req.domain, req.queryType);
	    if (cache == null) {
		return null;
	    }
	}

	Message result = req.query.clone();
	try {
	    result.removeAllRecords(Section.ANSWER);

	    // default answer sections
	    for (Record record : cache.answers) {
		result.addRecord(record, Section.ANSWER);
	    }

	    if (cache.additionalRecords != null) {
		for (Record record : cache.additionalRecords) {
		    result.addRecord(record, Section.ADDITIONAL);
		}
	    }
		
	    result.getHeader().setRcode(Rcode.NOERROR);
	    result.getHeader().setFlag(Flags.QR);
	}
	catch (Exception e) {
	    return null;
	}

	if (cache.rcode > 0) {
	    result.getHeader().setRcode(cache.rcode);
	} 
	
	return result;
    }

}
