package org.belrito.iris.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ca.bell.btcmobile.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Tablets outside a messaging deployment show the conversations in this dialog: the list on the
 * left (menu_frame, "fragmentId" 2008, with an optional "details" conversation to open) and the
 * open conversation on the right (content_frame, "fragmentId" 2009).
 */
public class SplitViewFragment extends BaseDialogFragment {

    private Toolbar menuToolbar;
    private Toolbar contentToolbar;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split_view, null, false);
        menuToolbar = view.findViewById(R.id.menu_tool_bar);
        contentToolbar = view.findViewById(R.id.content_tool_bar);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clearToolbar();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (getArguments() != null) {
                    updateWithBundle(getArguments());
                }
            }
        });
    }

    /** Shows the list (2008) or a conversation (2009) the bundle asks for. */
    public void updateWithBundle(Bundle bundle) {
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        if (bundle.getInt("fragmentId", -1) == 2009) {
            bundle.putBoolean("split", true);
            activity.showCallHistory(bundle, getChildFragmentManager());
        } else {
            activity.showMessages(bundle, getChildFragmentManager());
        }
    }

    /**
     * True when the pane fragment with this tag is not showing here (not added yet), which is
     * when the activity still has to open it through this dialog.
     */
    public boolean isShowing(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        return fragment == null || !fragment.isAdded();
    }

    public Toolbar getMenuToolbar() {
        return menuToolbar;
    }

    public Toolbar getContentToolbar() {
        return contentToolbar;
    }

    /** Sets the navigation button of the list's toolbar, or of the conversation's; no listener closes. */
    public void setNavigationButton(Drawable icon, View.OnClickListener listener, boolean content) {
        Toolbar toolbar = content ? contentToolbar : menuToolbar;
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(listener != null ? listener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** Closes the open conversation, leaving the list. */
    public void collapseSplitView() {
        getChildFragmentManager().popBackStack(CallHistoryFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Back closes the screen opened last in the dialog, and the dialog with the last one. */
    public void onBackKeyPressed() {
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack();
        } else {
            dismiss();
        }
    }
}
