package org.belrito.iris.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ca.bell.btcmobile.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.datamodel.db.ContactRecord;

/**
 * On tablets the screens of the menu and a few others open in this dialog. Argument "fragmentId"
 * says which: a menu id (1005 favourites ... 1034 call settings), or 2001 conversation members,
 * 2002 dial pad, 2003 new call, 2004 call history, 2005 Anywhere, 2006 settings, 2007 directory
 * search, 2010 contact profile, 2011 device contact. The screen goes into the dialog's
 * content_frame and borrows the dialog's toolbar.
 */
public class CommonDialogFragment extends BaseDialogFragment {

    private Toolbar toolbar;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        toolbar = view.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getArguments() != null && isAdded()) {
                    updateArguments(getArguments());
                }
            }
        });
    }

    public Toolbar getDialogToolbar() {
        return toolbar;
    }

    /** A screen with its own toolbar puts it in place of the dialog's. */
    public void setChildToolbar(Toolbar childToolbar) {
        if (childToolbar != toolbar) {
            setToolbar(childToolbar);
            toolbar = childToolbar;
        }
    }

    /** Shows the screen the bundle's "fragmentId" names. */
    public void updateArguments(Bundle args) {
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = null;
        switch (args.getInt("fragmentId", -1)) {
            case 1005: fragment = new FavoritesFragment(); break;
            case 1006: fragment = new GroupsFragment(); break;
            case 1007:
            case 2007: fragment = new DirectoryFragment(); break;
            case 1009:
            case 2002: fragment = new DialpadFragment(); break;
            case 1013: activity.launchCallForwardSettingsScreen(CallSettingsManager.CFA, fm); break;
            case 1014: fragment = new PaFragment(); break;
            case 1015:
            case 2006: fragment = new DetailFragment(); break;
            case 1018: fragment = new SupportLinksFragment(); break;
            case 1025: fragment = new VoicemailFragment(); break;
            case 1034: fragment = new WebCallSettingsFragment(); break;
            case 2001:
                GroupMemberFragment members = new GroupMemberFragment();
                members.setMembers((ArrayList<ContactRecord>) args.getSerializable("participantList"));
                fragment = members;
                break;
            case 2003: activity.launchNewCallFragment(args, fm); break;
            case 2004: activity.showCalls(args, fm); break;
            case 2005: activity.launchAnyWhereFragment(args, fm); break;
            case 2010: activity.showContactScreen(args, fm); break;
            case 2011: activity.showNativeContactScreen(args, fm); break;
            default: break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            fm.beginTransaction().replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        }
    }
}
