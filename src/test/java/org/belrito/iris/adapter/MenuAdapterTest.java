package org.belrito.iris.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.LinkItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The side menu as the home screen builds it from R.array.leftslidemenu: a header row, then each
 * entry's label, dividers between the groups, and the VoIP entry's switch.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    @Test
    public void showsTheMenuEntries() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Resources res = activity.getResources();
        ArrayList<LinkItem> items = new ArrayList<>();
        items.add(new LinkItem(0, 0, 0));
        TypedArray menu = res.obtainTypedArray(R.array.leftslidemenu);
        for (int i = 0; i < menu.length(); i++) {
            TypedArray entry = res.obtainTypedArray(menu.getResourceId(i, 0));
            items.add(new LinkItem(entry.getInt(0, 0), entry.getResourceId(1, 0), entry.getResourceId(2, 0)));
            entry.recycle();
        }
        menu.recycle();
        items.get(items.indexOf(new LinkItem(res.getInteger(R.integer.menu_use_voip), 0, 0))).setHighlighted(true);
        MenuAdapter adapter = new MenuAdapter(activity, items);
        List<Integer> switched = new ArrayList<>();
        adapter.setSwitchListener((button, on) -> switched.add((Integer) button.getTag(R.id.preference_slideswitch)));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);

        assertTrue(adapter.getPresenceHolder() != null);
        List<String> labels = new ArrayList<>();
        int dividers = 0;
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.label);
            if (label == null) {
                dividers++;
            } else {
                labels.add(label.getText().toString());
            }
        }
        assertEquals(3, dividers);
        assertEquals(res.getString(R.string.messages), labels.get(0));
        assertEquals(res.getString(R.string.sign_out), labels.get(labels.size() - 1));
        int voip = adapter.indexOfItemId(res.getInteger(R.integer.menu_use_voip));
        CompoundButton voipSwitch = list.findViewHolderForAdapterPosition(voip).itemView.findViewById(R.id.slideswitch);
        assertTrue(voipSwitch.isChecked());
        voipSwitch.setChecked(false);
        assertEquals(List.of(voip), switched);
    }
}
