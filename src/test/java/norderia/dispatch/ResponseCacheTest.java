package norderia.dispatch;

import static org.junit.jupiter.api.Assertions.*;

import norderia.Request;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class ResponseCacheTest {

    private static Request request(String domain, int type) throws Exception {
        Request req = new Request();
        req.domain = domain;
        req.queryType = type;
        req.query = Message.newQuery(Record.newRecord(Name.fromString(domain + "."), type, DClass.IN));
        return req;
    }

    private static Message reply(Request req, long ttl, int rcode) throws Exception {
        Message msg = req.query.clone();
        msg.getHeader().setRcode(rcode);
        // A TTL of 0 adds no record, as in a negative reply.
        if (ttl > 0) {
            msg.addRecord(Record.fromString(Name.fromString(req.domain + "."), Type.A, DClass.IN, ttl,
                    "198.51.100.7", Name.root), Section.ANSWER);
        }
        return msg;
    }

    @Test
    void ttlCountsDownThenTheEntryExpires() throws Exception {
        // The cache is a shared singleton, so each test uses its own domains.
        ResponseCache cache = ResponseCache.getInstance();
        Request longer = request("countdown.example", Type.A);
        Request shorter = request("expiry.example", Type.A);
        cache.addToCache(longer.domain, reply(longer, 3, Rcode.NOERROR));
        cache.addToCache(shorter.domain, reply(shorter, 1, Rcode.NOERROR));
        // Right after adding, the TTL is the full 3.
        assertEquals(3, cache.getCachedResponse(longer).getSectionArray(Section.ANSWER)[0].getTTL());

        Thread.sleep(1100);
        Message hit = cache.getCachedResponse(longer);
        long ttl = hit.getSectionArray(Section.ANSWER)[0].getTTL();
        // After 1.1 s the 3-second record reads 1 or 2 depending on rounding, and its data is
        // unchanged.
        assertTrue(ttl >= 1 && ttl <= 2, "ttl " + ttl);
        assertEquals("198.51.100.7", hit.getSectionArray(Section.ANSWER)[0].rdataToString());
        // The 1-second record has expired; a second lookup must still give null.
        assertNull(cache.getCachedResponse(shorter));
        assertNull(cache.getCachedResponse(shorter));
    }

    @Test
    void failedAaaaAnswersComeFromTheNegativeCache() throws Exception {
        ResponseCache cache = ResponseCache.getInstance();
        Request aaaa = request("gone.example", Type.AAAA);
        // An NXDOMAIN AAAA reply with no records is cached. An A query for the same name is a
        // separate entry and misses.
        cache.addToCache(aaaa.domain, reply(aaaa, 0, Rcode.NXDOMAIN));
        assertEquals(Rcode.NXDOMAIN, cache.getCachedResponse(aaaa).getRcode());
        assertNull(cache.getCachedResponse(request("gone.example", Type.A)));
    }
}
