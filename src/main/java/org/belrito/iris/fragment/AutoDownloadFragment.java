/*
 * Shows the auto-download setting as a single-choice list of three options and saves the choice as
 * an integer preference. After the view exists, onViewCreated sets the title, runs two empty hooks
 * and then builds the list. buildOptions reads the stored index, marks the matching row and keeps
 * it in selectedOption. A tap in onItemClick maps the row's title back to an index, stores it,
 * moves the mark from selectedOption to the tapped row and redraws the list. The host activity is
 * cast to HomeScreenActivity for navigation and for clearing its cache on destroy.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.SettingItem;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.PreferenceUtil;

public class AutoDownloadFragment extends BaseFragment implements View.OnClickListener, ListHelper.OnItemClickListener{

    public static final String TAG = "i";

    private View rootView;
    private RecyclerView recyclerView;
    private PreferencesAdapter adapter;
    private DividerItemDecoration divider;
    /**
     * Row currently marked; buildOptions sets it and onItemClick swaps it, so only one row carries
     * the mark at a time.
     */
    private SettingItem selectedOption;//old selected option

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only on non-tablet layouts, as read from the isTablet
        // boolean resource.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        AnalyticsManager.getInstance().trackScreen("Auto Download");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: setupRecyclerView reads rootView, which onCreateView has already set.
        setupHeader(view);
        onContentLoaded();
        onDataLoaded();
        setupRecyclerView();
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
        baseDialogFragment.setToolbarMenu(toolbar, R.menu.dialpad, listener);
        // Runs the options-menu preparation against the toolbar's own menu, so its items get the
        // same state as a regular options menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }


    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        // Toolbar taps go through the standard options-menu handler.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void configureNavigation(boolean fullscreenMode, int containerId, View.OnClickListener navigationHandler) {
        ((HomeScreenActivity) getActivity()).setNavigationState(fullscreenMode, navigationHandler, R.drawable.action_top_nav_arrow);
    }

    public void setupHeader(View view) {
        // The returned toolbar is not used here; only the title below is set, and the other title
        // slots are left null.
        getToolbar();
        setTitles(getString(R.string.auto_download), null, null, null, null);
    }

    @Override
    public void onClick(View v) {

    }

    public void onContentLoaded() {

    }

    public void onDataLoaded() {

    }

    public void setupRecyclerView() {

        // The divider is created once and reused if the list is rebuilt.
        if (divider == null) {
            divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }

        adapter = new PreferencesAdapter(getActivity(), buildOptions());

        recyclerView = rootView.findViewById(R.id.recycler_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Removing the divider before adding it keeps repeated setupRecyclerView calls from
        // stacking several dividers on the list.
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);

        ListHelper.attach(recyclerView).setOnItemClickListener(this);

    }

    private ArrayList<SettingItem> buildOptions() {
        ArrayList<SettingItem> list = new ArrayList<>();

        // Stored index, defaulting to 0 (never): 0 is never, 1 is Wi-Fi and 2 is Wi-Fi plus
        // cellular; with any other value no row is marked and selectedOption stays null.
        int selectedIndex = PreferenceUtil.getIntPreference("AUTODOWNLOAD_OPTIONS", 0);
        selectedOption = null;

        // A type-128 item with no title sits at position 0, so option rows sit at positions 1 to
        // 3.
        SettingItem block = new SettingItem();
        block.setType(128);
        list.add(0, block);

        block = new SettingItem();
        block.setType(64);
        block.setTitle(getString(R.string.never));
        block.setSelected(selectedIndex == 0);
        selectedOption = block.isSelected() ? block : selectedOption;
        list.add(block);

        block = new SettingItem();
        block.setType(64);
        block.setTitle(getString(R.string.wifi));
        block.setSelected(1 == selectedIndex);
        selectedOption = block.isSelected() ? block : selectedOption;
        list.add(block);

        block = new SettingItem();
        block.setType(64);
        block.setTitle(getString(R.string.wifi_cellular));
        block.setSelected(2 == selectedIndex);
        selectedOption = block.isSelected() ? block : selectedOption;
        list.add(block);

        return list;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        SettingItem item = (SettingItem) adapter.getItem(position);
        String option = item.getTitle();
        if (option == null) {
            return;
        }

        // Any title other than never or Wi-Fi maps to 2. For example, tapping the row at position
        // 3 (Wi-Fi plus cellular) stores 2.
        int tmp = getString(R.string.never).equals(option) ? 0 : getString(R.string.wifi).equals(option) ? 1 : 2;
        PreferenceUtil.setIntPreference("AUTODOWNLOAD_OPTIONS", tmp);

        selectedOption.setSelected(false);
        item.setSelected(true);
        selectedOption = item;

        // Both the old and the new row change their checked state, so the whole list is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).clearCache();
    }
}
