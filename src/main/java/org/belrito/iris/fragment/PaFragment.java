/*
 * Shows a screen titled with the PA string and ties it into the home activity's toolbar and
 * navigation. onViewCreated calls initViews first, which sets up the toolbar and title, then
 * setupData, setupAdapter and setupListeners in that order; those three have empty bodies.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import ca.bell.btcmobile.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Fragment for the PA screen.
 */
public class PaFragment extends BaseFragment {

    public static final String TAG = PaFragment.class.getSimpleName();

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets no options menu is requested; configureToolbar puts the main menu on a
        // toolbar instead.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout parameters are applied.
        rootView = inflater.inflate(R.layout.fragment_pa, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupData();
        setupAdapter();
        setupListeners();
    }

    public void initViews(View rootView) {
        getToolbar();
        setTitles(getString(R.string.pa), null, null, null, null);
    }

    public void setupData() {
    }

    public void setupAdapter() {
    }

    public void setupListeners() {
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent,
            Toolbar.OnMenuItemClickListener itemListener) {
        parent.setToolbarMenu(toolbar, R.menu.main_menu, itemListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * The listener passed in is handed to the activity unchanged, together with the visibility and
     * icon.
     */
    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener navigationClickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, navigationClickListener, iconId);
    }

    @Override
    public void onDestroy() {
        // After the base teardown, navigation is hidden with no listener and icon -1; the host
        // must still be a HomeScreenActivity here for the cast to succeed.
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).setNavigationState(false, null, -1);
    }
}
