package fr.ixnovan.cykclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTest {

    @Test
    void enableLogsCountsAndDisableSavesProfiles() {
        String out = player("alice", "guerrier");
        assertTrue(out.contains("Tu es désormais Guerrier"), out);
        String stop = server.stop();
        assertTrue(stop.contains("Disabling CykRPG"), stop);
        start(true, true);
        run("join alice");
        assertEquals("guerrier", profile("alice").getClassId());
    }
}
