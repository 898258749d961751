/*
 * Holds one cached DNS answer set for a domain and query type, keyed as domain_type, with the time
 * of its last use. ResponseCache creates entries, counts their TTLs down from getElapsedTime and
 * restarts the clock with touch after each lookup.
 */
package norderia.dispatch;

import com.jahastech.jahaslib.LibDate;

import org.xbill.DNS.Record;

/**
 * One cached answer set. The record arrays are shared with the cache, and lookups put copies with
 * lowered TTLs in their slots.
 */
class CacheEntry {
    public String domain;
    public int type;

    public String key;
    public Record[] answers;
    public Record[] additionalRecords;
    /**
     * Set at construction and reset by touch, so elapsed time runs from the last lookup, not from
     * insertion.
     */
    private int timestamp;
    /**
     * Set by the cache once an answer TTL runs out; an expired entry stays in the map but is no
     * longer served.
     */
    public boolean expired;
    public int rcode;

    public CacheEntry(String domain, int type, Record[] answers, Record[] additionalRecords) {
        this.domain = "";
        this.type = 0;
        this.key = "";

        this.answers = null;
        this.additionalRecords = null;
        this.timestamp = 0;
        this.expired = false;
        this.rcode = 0;

        this.domain = domain;
        this.type = type;
        this.answers = answers;
        this.additionalRecords = additionalRecords;

        this.key = makeKey(this.domain, this.type);
        this.timestamp = LibDate.unixTimestamp();
    }

    /**
     * Positive and negative caches build their keys the same way, so a domain with type 28 maps to
     * "<domain>_28" in either map.
     */
    public static String makeKey(String domain, int type) {
        return domain + "_" + type;
    }

    public int getElapsedTime() {
        return (LibDate.unixTimestamp() - this.timestamp);
    }

    public void touch() {
        this.timestamp = LibDate.unixTimestamp();
    }

    @Override
    public String toString() {
        return String.format(
                "Response : kw = %s, domain = %s, atime = %s, elapsedTime = %s, isExpired = %s",
                this.key, this.domain, this.timestamp, getElapsedTime(), this.expired
        );
    }
}
