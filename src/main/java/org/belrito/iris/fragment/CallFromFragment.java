/*
 * Shows three single-choice rows built from two stored preferences, the persona code and the
 * persona number, and redraws them when the server check finishes. onViewCreated draws the stored
 * state at once, shows a progress and starts CallActionHandler action 10003 with this fragment as
 * its ResultListener. onResult dismisses the progress, rebuilds from the preferences and shows any
 * message in an error dialog. The list has no click listener, so the screen only displays the
 * persona.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.SettingItem;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.calls.CallActionHandler;
import org.belrito.iris.listener.ResultListener;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * "Call from" (dual persona): which identity calls go out with, business, personal (this phone's
 * number, when the server associates it with the account) or hidden. Opening the screen checks
 * the persona with the server (CallActionHandler action 10003) and ticks the result.
 */
public class CallFromFragment extends BaseFragment implements ResultListener {

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.call_from), null, null, null, null);
        // Drawn before the request, so the last stored persona shows while the check runs.
        buildList();
        Utils.showProgress(getActivity(), "");
        new CallActionHandler(getActivity(), 10003, this, false).performAction();
    }

    private void buildList() {
        // Codes 1002, 1003 and 1001 tick the business, personal and hidden rows. With -1, the
        // default when nothing is stored, or any other code, no row is ticked.
        int persona = PreferenceUtil.getInt("KEY_PERSONA_INFORMATION", -1);
        String number = PreferenceUtil.getString("KEY_PERSONA_NUMBER", null);
        ArrayList<SettingItem> items = new ArrayList<>();
        items.add(newItem(R.string.persona_business_text, persona == 1002, number));
        items.add(newItem(R.string.persona_personal_text, persona == 1003, number));
        items.add(newItem(R.string.persona_hidden_text, persona == 1001, null));
        recyclerView.setAdapter(new PreferencesAdapter(getActivity(), items));
    }

    private SettingItem newItem(int titleId, boolean checked, String number) {
        SettingItem item = new SettingItem();
        item.setType(64);
        item.setTitle(getString(titleId));
        item.setChecked(checked);
        // Only the ticked row is enabled, and only it shows the number; the hidden row never gets
        // a number. Example: persona 1003 with a stored number enables only the personal row and
        // shows that number on it.
        item.setEnabled(checked);
        item.setName(checked ? number : null);
        return item;
    }

    @Override
    public void onResult(int action, boolean resultFlag, String message) {
        Utils.dismissProgress();
        // The answer can arrive after the fragment has left its activity; the progress is still
        // dismissed, but the list is not rebuilt.
        if (getActivity() == null) {
            return;
        }
        buildList();
        // A non-null message is shown as an error whatever resultFlag says; the list has been
        // rebuilt first in either case.
        if (message != null) {
            getBaseActivity().showOkDialog(getString(R.string.error), message);
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
