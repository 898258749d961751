package norderia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ServerStateTest {

    @Test
    void twelveConnectionErrorsBypassFilteringAndSwitchServer() throws Exception {
        TestHome.useConfig("server=192.0.2.10,192.0.2.11\ntoken=abcd1234\n");
        ServerState state = ServerState.getInstance();
        state.refreshServers();
        // The singleton may carry errors from other tests, so the count starts from zero here.
        state.resetConnErr();
        String first = state.getCurrentServer();
        // A single error already moves to another server.
        state.addConnErr(first);
        assertNotEquals(first, state.getCurrentServer());
        for (int i = 1; i < 11; i++) {
            state.addConnErr(state.getCurrentServer());
        }
        // Eleven errors in all do not bypass filtering; the twelfth does, and resetConnErr clears
        // the bypass.
        assertFalse(state.isFilteringBypassed());
        state.addConnErr(state.getCurrentServer());
        assertTrue(state.isFilteringBypassed());
        state.resetConnErr();
        assertFalse(state.isFilteringBypassed());
    }

    @Test
    void repeatedConnectionErrorsTryEveryServerInTurn() throws Exception {
        TestHome.useConfig("server=192.0.2.10,192.0.2.11,192.0.2.12\ntoken=abcd1234\n");
        ServerState state = ServerState.getInstance();
        state.refreshServers();
        java.util.Set<String> tried = new java.util.HashSet<>();
        // Starting on s0, the errors move to s1, s2, then back to s0, so all three servers are
        // tried and none is skipped.
        for (int i = 0; i < 3; i++) {
            state.addConnErr(state.getCurrentServer());
            tried.add(state.getCurrentServer());
        }
        assertEquals(3, tried.size());
        // Clears the errors on the shared singleton so later tests start clean.
        state.resetConnErr();
    }
}
