package io.rollout.networking;

import io.rollout.client.Environment;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class URLBuilderTest {

    @Test
    public void pairingGoesToTheServerDirectly() {
        URLInfo pairing = new URLBuilder(null, Environment.QA).buildForPairing("abc");
        assertEquals("https://qax.rollout.io", pairing.getUrl().toString());
        assertEquals("/device/abc/pair", pairing.getPath());
        assertFalse(pairing.isFromCache());
    }
}
