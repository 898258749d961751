package norderia.dispatch;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class MessageUtilTest {

    @Test
    void readsDohJsonIntoTheMessage() {
        String json = "{\"Status\":0,\"AD\":true,\"CD\":false,"
                + "\"Answer\":[{\"name\":\"www.example\",\"type\":5,\"TTL\":120,\"data\":\"host.example.\"},"
                + "{\"name\":\"host.example.\",\"type\":1,\"TTL\":60,\"data\":\"198.51.100.7\"},"
                + "{\"name\":\"host.example.\",\"type\":16,\"TTL\":60,\"data\":\"v=spf1 -all\"}],"
                + "\"Additional\":[{\"name\":\"\",\"type\":41,\"TTL\":0,\"data\":\"\"}]}";
        // The query supplies the question, and the JSON fills the header and the records.
        Message msg = MessageUtil.jsonToMessage(json, null, MessageUtil.buildQuery("www.example"));
        assertNotNull(msg);
        // QR is set on the result, while AD and CD come from the JSON.
        assertTrue(msg.getHeader().getFlag(Flags.QR));
        assertTrue(msg.getHeader().getFlag(Flags.AD));
        assertFalse(msg.getHeader().getFlag(Flags.CD));
        Record[] answers = msg.getSectionArray(Section.ANSWER);
        assertEquals(3, answers.length);
        assertEquals("www.example.", answers[0].getName().toString());
        assertEquals(Type.CNAME, answers[0].getType());
        assertEquals(120, answers[0].getTTL());
        assertEquals("198.51.100.7", answers[1].rdataToString());
        // TXT data is shown quoted, in presentation form.
        assertEquals("\"v=spf1 -all\"", answers[2].rdataToString());
        // The type-41 (OPT) entry in Additional is dropped, not copied.
        assertEquals(0, msg.getSectionArray(Section.ADDITIONAL).length);
    }

    @Test
    void statusBecomesRcodeAndMissingStatusFails() {
        Message nx = MessageUtil.jsonToMessage("{\"Status\":3,\"AD\":false,\"CD\":false}", null,
                MessageUtil.buildQuery("missing.example"));
        // Status 3 maps to NXDOMAIN. Below, a missing Status or text that is not JSON gives null
        // rather than an exception.
        assertEquals(Rcode.NXDOMAIN, nx.getRcode());
        assertNull(MessageUtil.jsonToMessage("{\"AD\":false,\"CD\":false}", null, MessageUtil.buildQuery("a.example")));
        assertNull(MessageUtil.jsonToMessage("not json", null, MessageUtil.buildQuery("a.example")));
    }
}
