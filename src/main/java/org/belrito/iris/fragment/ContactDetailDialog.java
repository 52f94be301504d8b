/*
 * Shows a contact's details in a frameless dialog with a toolbar whose navigation icon closes it.
 * createContentView inflates the layout and wires the toolbar. onViewCreated then posts the
 * loading of a child fragment and runs four empty hooks that subclasses can fill in. The child is
 * chosen by the nativeContact argument and added under a fixed tag, and onViewCreated checks that
 * tag so a restored dialog does not add a second copy.
 */
package org.belrito.iris.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

public class ContactDetailDialog extends BaseDialogFragment {
    private Toolbar toolbar;
    private RelativeLayout toolbarRoot;
    private View contentView;
    /**
     * Created on the thread that constructs the fragment, so posted work runs on that thread's
     * looper after the current callback returns.
     */
    private Handler handler = new Handler();
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug("ContactDetailDialogFragment", "Launching ContactDetailDialogFragment");
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }
    
    @Override
    public View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        
        toolbarRoot = (RelativeLayout) contentView.findViewById(R.id.tool_bar_root);
        toolbar = (Toolbar) contentView.findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(ColorUtils.getColor(getContext(), R.color.PrimaryBackground));
        
        setToolbar(toolbar);
        toolbar.setNavigationContentDescription(getString(R.string.close));
        // Tapping outside does not close the dialog, so the navigation icon set below is the way
        // out.
        getDialog().setCanceledOnTouchOutside(false);
        
        // Passing a null listener makes setNavigationAction fall back to dismiss().
        setNavigationAction(Utils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground), null);
        
        return contentView;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Posted rather than run inline, so the child fragment is added after onViewCreated and
        // the hooks below have finished. Without arguments nothing is shown. The tag check skips
        // the add when the child fragment manager already holds the fragment, for example after
        // recreation.
        handler.post(new Runnable() {
            public void run() {
                Bundle bundle = getArguments();
                if (bundle != null && getChildFragmentManager().findFragmentByTag("ContactDetailDialogFragment") == null) {
                    showContent(bundle);
                }
            }
        });
        
        // These hooks run in this order each time the view is created, and all of them are empty
        // here.
        setupViews(view);
        adjustWindowSize();
        dismissOrReturnHome();
        canUpdateLandingPage();
    }
    
    /********************* Hooks that subclasses may override **********************/
    
    public void adjustWindowSize() {
    
    }
    
    public void setupViews(View view) {
    
    }
    
    public void dismissOrReturnHome() {
    
    }
    
    public void canUpdateLandingPage() {
    
    }
    
    /************************************ Toolbar Related **************************************/
    
    public Toolbar getToolbar() {
        // Each call hides the toolbar's cancel text, if the layout has one, before handing the
        // toolbar out.
        TextView cancel = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
        if (cancel != null) {
            cancel.setVisibility(View.GONE);
        }
        
        return toolbar;
    }
    
    public void setNavigationAction(Drawable navigationIcon, View.OnClickListener clickListener) {
        View.OnClickListener actualOnClickListener = clickListener;
        
        // A null listener means the icon simply dismisses the dialog.
        if (clickListener == null) {
            actualOnClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        
        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setNavigationOnClickListener(actualOnClickListener);
    }
    
    private void showContent(Bundle args) {
        final Fragment fragment;
        
        // A missing or false nativeContact flag selects ContactProfileFragment.
        if (args.getBoolean("nativeContact", false)) {
            fragment = new NativeContactDetailsFragment();
        } else {
            fragment = new ContactProfileFragment();
        }
        
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // This is the tag that onViewCreated looks up to avoid adding duplicates.
        ft.add(R.id.content_frame, fragment, "ContactDetailDialogFragment");
        
        fragment.setArguments(args);
        
        ft.addToBackStack(null);
        // Allowing state loss lets the commit go through even if state was already saved when the
        // posted runnable runs. executePendingTransactions then applies it at once, so the child
        // is in place when showContent returns.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
}
