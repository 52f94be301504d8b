package org.belrito.iris.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusFormatterTest {
    /** Typed emoticons in a message become emoji; the same marks inside a word or link stay. */
    @Test
    public void turnsEmoticonWordsIntoEmoji() {
        StatusFormatter.initialize();
        assertEquals("ok \uD83D\uDE42 see you \u2764\uFE0F", StatusFormatter.format("ok :-) see you <3"));
        assertEquals("see http://host:Dx", StatusFormatter.format("see http://host:Dx"));
        assertEquals(null, StatusFormatter.format(null));
    }
}
