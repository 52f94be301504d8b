/*
 * Shows the system notifications list on its own screen with a toolbar. The base class's
 * initLayoutChecked sets the layout and then calls getUiControls, which places
 * SystemNotificationsFragment into content_frame, followed by setupToolbar, which installs the
 * toolbar as the action bar.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.bell.btcmobile.R;

import org.belrito.iris.fragment.SystemNotificationsFragment;

public class SystemNotificationsActivity extends FragmentBaseActivity {

    public static final String FRAGMENT_TAG = "SystemNotificationsActivity";
    private Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayoutChecked(R.layout.activity_system_notifications, savedInstanceState);
    }

    @Override
    public void getUiControls(View rootView) {
        final FragmentManager manager = getSupportFragmentManager();

        final FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

        final SystemNotificationsFragment fragment = new SystemNotificationsFragment();
        ft.replace(R.id.content_frame, fragment, SystemNotificationsFragment.FRAGMENT_TAG);
        // replace swaps out any fragment already in content_frame, and commitAllowingStateLoss
        // does not throw if state was already saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns this toolbar after setSupportActionBar, so these two
        // lines must stay in order.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onReady() {

    }
}
