package org.belrito.iris.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.model.ChatContact;
import com.tokenautocomplete.ViewSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The new-chat screen's views as its layout holds them: recipients become chips, and the message
 * type picker slides in and out.
 */
@RunWith(RobolectricTestRunner.class)
public class NewChatViewsTest {

    private View screen;

    @Before
    public void inflate() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        screen = activity.getLayoutInflater().inflate(R.layout.fragment_new_chat, null);
        activity.setContentView(screen);
    }

    @Test
    public void recipientsBecomeChipsAndTypedTextDoesNot() {
        ContactsCompletionView to = screen.findViewById(R.id.to);
        to.setEditingEnabled(false);
        ChatContact ann = new ChatContact();
        ann.setJid("ann@example.com");
        ann.setDisplayName("Ann Lee");
        to.addObject(ann);
        to.append("zz");
        to.performCompletion();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(ann), to.getObjects());
        assertEquals(1, to.getText().getSpans(0, to.getText().length(), ViewSpan.class).length);
    }

    @Test
    public void typePickerSlidesInAndOut() {
        SlidingLayer layer = screen.findViewById(R.id.slidingLayer);
        final List<String> calls = new ArrayList<>();
        layer.setStickTo(-4);
        layer.setSlidingLayerListener(new SlidingLayer.SlidingLayerListener() {
            public void adjustWindowSize() { calls.add("opening"); }
            public void dismissOrReturnHome() { calls.add("closing"); }
            public void canUpdateLandingPage() { calls.add("opened"); }
            public void onLayerClosed() { calls.add("closed"); }
        });
        assertFalse(layer.isOpened());
        assertEquals(View.INVISIBLE, layer.getVisibility());

        layer.openLayer(false);
        assertTrue(layer.isOpened());
        assertEquals(View.VISIBLE, layer.getVisibility());
        layer.closeLayer(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertFalse(layer.isOpened());
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertEquals(List.of("opening", "opened", "closing", "closed"), calls);
    }
}
