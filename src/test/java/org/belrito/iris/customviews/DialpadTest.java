package org.belrito.iris.customviews;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import ca.bell.btcmobile.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-call keypad as its layout holds it: each key reports its row and key number.
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    @Test
    public void keysReportRowAndKey() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View screen = activity.getLayoutInflater().inflate(R.layout.dialpad_incall_screen, null);
        ((DialPadLayout) screen.findViewById(R.id.dialpadLayout)).setDialPadType(2);
        Dialpad dialpad = screen.findViewById(R.id.dialPad);
        List<String> pressed = new ArrayList<>();
        dialpad.setOnDialKeyListener((row, key) -> pressed.add(row + ":" + key));

        for (String label : new String[]{"5", "*", "0", "#"}) {
            press(dialpad, label);
        }

        assertEquals(List.of("1:5", "3:10", "3:0", "3:11"), pressed);
    }

    private static void press(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
                child.performClick();
            } else if (child instanceof ViewGroup) {
                press((ViewGroup) child, label);
            }
        }
    }
}
