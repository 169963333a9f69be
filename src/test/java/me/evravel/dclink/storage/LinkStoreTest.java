/*
 * Checks that LinkStore keeps at most one Discord id per player and one player per Discord id, and
 * that a new store over the same folder reads back the same links.
 */
package me.evravel.dclink.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkStoreTest {

    @TempDir
    File folder;

    @Test
    void linksSurviveANewStoreAndStayInStepBothWays() {
        Logger logger = Logger.getLogger("LinkStoreTest");
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        LinkStore store = new LinkStore(folder, logger);
        store.link(alice, "111");
        store.link(bob, "222");
        // Relinking alice to 333 should drop 111; bob then taking 333 should drop his 222 and
        // leave alice unlinked.
        store.link(alice, "333");
        store.link(bob, "333");
        store.close();

        LinkStore reloaded = new LinkStore(folder, logger);
        assertEquals(Map.of(bob, "333"), reloaded.all());
        assertEquals(bob, reloaded.getUuid("333"));
        assertNull(reloaded.getDiscordId(alice));
        assertFalse(reloaded.isLinked("111") || reloaded.isLinked("222"));

        // No close() comes before the next store opens, so unlink is expected to reach the folder
        // by itself.
        reloaded.unlink(bob);
        LinkStore afterUnlink = new LinkStore(folder, logger);
        assertFalse(afterUnlink.isLinked(bob) || afterUnlink.isLinked("333"));
    }
}
