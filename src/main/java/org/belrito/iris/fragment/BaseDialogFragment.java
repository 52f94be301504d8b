/*
 * Hosts a subclass's content inside a shared dialog frame that adds a toolbar with title, action
 * and close controls, a call-in-progress bar and a network error bar. onCreateView inflates that
 * frame, wires its listeners and asks createContentView for the body. onViewCreated then syncs the
 * call bar and status bar color, and onResume and onConfigurationChanged size the window on
 * tablets. On tablets the dialog ignores outside touches and passes the back key through
 * split-view and back-handling subclasses before closing. Dismissal goes through
 * dismissAllowingStateLoss and may refresh the home screen's landing page.
 */
package org.belrito.iris.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

/**
 * Toolbar and call-bar setters work on views captured in onCreateView, so they are meant for use
 * once the view exists. Some check their field for null and do nothing before then; others do not
 * check.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Language code from construction or from the last detected change; onConfigurationChanged
     * compares against it to spot a locale switch.
     */
    private String language;
    private ViewGroup callProgressBar;
    private TextView titleView;
    private TextView actionButton;
    private ImageView closeButton;
    private ViewGroup toolBarRoot;
    private ViewGroup dialogContainer;
    private RelativeLayout networkErrorBar;
    private DialogInterface.OnKeyListener keyListener;

    /**
     * constructor
     */
    public BaseDialogFragment() {
        super();
        language = Locale.getDefault().getLanguage();
    }


    @Override
    public void setStyle(int style, @StyleRes int theme) {
        // On tablets every dialog except a split view is forced to STYLE_NO_TITLE. Its theme
        // becomes STYLE_NORMAL, which is 0 and so selects the default dialog theme, unless the
        // fragment is a NewChatFragment, which keeps the theme it asked for. Phones pass both
        // arguments through unchanged.
        if( getResources().getBoolean( R.bool.isTablet )&& !(this instanceof SplitViewFragment)) {
            int fragmentStyle = STYLE_NORMAL;
            if( this instanceof NewChatFragment) {
                fragmentStyle = theme ;
            }
            super.setStyle(STYLE_NO_TITLE, fragmentStyle);
        } else {
            super.setStyle(style,theme);
        }
    }

    /**
     * creating dialog content view
     * @param savedInstanceState bundle
     * @return view
     */

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Final, so every subclass gets the same frame and supplies only the body through
        // createContentView. Inflating with a null parent leaves the root unattached here; the
        // fragment framework attaches it.
        View root = inflater.inflate(R.layout.fragment_common_dialog, null, false);

        callProgressBar = (ViewGroup)root.findViewById(R.id.call_progress_bar);

        // During an active call, tapping the bar closes the home screen's dialogs and opens the
        // secondary call dialog. The dialogs are closed only when the activity is a HomeScreenActivity.
        callProgressBar.setOnClickListener( closeClickListener );

        toolBarRoot = (ViewGroup)root.findViewById( R.id.tool_bar_root );
        titleView = (TextView)root.findViewById(R.id.toolbar_title);
        actionButton = (TextView)root.findViewById( R.id.toolbar_action_btn );
        closeButton = (ImageView)root.findViewById(R.id.toolbar_close);
        // Tinted here and again in setCloseButtonIcon, so a replaced icon gets the same tint as
        // the default one.
        Utils.tintImage(closeButton,R.color.ContentBackground);

        // Show the network error bar when there is no connectivity
        networkErrorBar = (RelativeLayout)root.findViewById(R.id.network_error_bar);
        // The error bar reflects connectivity only at view creation; nothing in this class updates
        // it afterwards.
        if( NetworkUtils.getInstance().isConnected(getActivity()) )
        {
            networkErrorBar.setVisibility(View.GONE);
        }
        else
        {
            networkErrorBar.setVisibility(View.VISIBLE);
        }

        // The same listener serves the close button and the call bar and switches on view id, so
        // the close button dismisses while the bar opens the call dialog.
        closeButton.setOnClickListener( closeClickListener );

        // Defaults are applied before the body is created, so a subclass's createContentView can
        // override them with its own calls.
        setToolbarTextAppearance(R.style.commonActionStyle);
        setToolbarBackgroundColor(R.color.PrimaryBackground);

        dialogContainer = (ViewGroup)root.findViewById(R.id.dialogContainerId);
        View contentView = createContentView(inflater, container, savedInstanceState);

        // A null body leaves the container empty while the frame still shows.
        if( contentView != null ) {
            dialogContainer.addView(contentView);
        }
        // The overflow restyling is scheduled only when the host is a HomeScreenActivity.
        if(getActivity() instanceof HomeScreenActivity) {
            adjustOverflowMenuIcon();
        }

	    // Tablet-only window setup. The keyListener null check means it runs only the first time
	    // this instance creates its view; later recreations keep the stored listener. Outside
	    // touches no longer cancel the dialog, and the window resizes for the soft keyboard.
	    if ( getResources().getBoolean(R.bool.isTablet) && keyListener == null )
        {
            getDialog().setCanceledOnTouchOutside(false);
            Window current = getDialog().getWindow();
            current.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey( final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    // Acts only on the release of back. Split views handle back themselves; a
                    // BackHandlingFragment that consumes the press stops it here; otherwise
                    // dismissOrReturnHome runs. Each of these paths returns true, so the dialog's
                    // own back handling, which would cancel it, is skipped. Other keys and the
                    // press-down event return false and take the default path.
                    if( keyCode == KeyEvent.KEYCODE_BACK && event != null && event.getAction() == KeyEvent.ACTION_UP ) {
                        if (BaseDialogFragment.this instanceof SplitViewFragment) {
                            SplitViewFragment splitViewFragment = (SplitViewFragment) BaseDialogFragment.this;
                            splitViewFragment.onBackKeyPressed();
                        } else if(BaseDialogFragment.this instanceof BackHandlingFragment && ((BackHandlingFragment)BaseDialogFragment.this).consumeBackPress()) {
                            return true;
                        } else{
                            dismissOrReturnHome();
                        }
                        return true;
                    }
                    return false;
                }
            };
            getDialog().setOnKeyListener(keyListener);
        }
        return root;
    }
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);
        refreshCallProgressBar();
        // Keeps the screen on and ignores cheek presses while the dialog shows.
        // FLAG_SHOW_WHEN_LOCKED is cleared right after being added, so the dialog does not end up
        // shown over the lock screen.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resizing on each resume applies the tablet size once the dialog window exists and again
        // after every return to the foreground.
        adjustWindowSize();
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    public void onFlagChanged(boolean flag) {}

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        // CommonDialogFragment is excluded. On a language change the stored code is updated first,
        // then onViewCreated reruns on the existing view, refreshing the call bar and window
        // flags; the body is not recreated here.
        if (!(this instanceof CommonDialogFragment) && !(Locale.getDefault().getLanguage().equalsIgnoreCase(language)) ) {
            language = Locale.getDefault().getLanguage();
            onViewCreated( this.getView(), null );
        }
        // Runs on every configuration change, such as rotation, so the tablet window follows the
        // new display width and height.
        adjustWindowSize();
    }

    /**
     * Does nothing when detached or given a null task; otherwise the task runs on the UI thread,
     * at once if already on it.
     */
    protected void runOnMainThread( Runnable task ) {
        if ( this.getActivity() != null && task != null ) {
            this.getActivity().runOnUiThread( task );
        }
    }

    protected Context getAppContext() {
        // Returns null when the fragment is not attached.
        return this.getActivity() == null ? null : this.getActivity().getApplicationContext();
    }

    public void applyStatusBarColor(int colorId) {
        // Without a dialog there is no window to change, so the call is skipped.
        if ( getDialog() == null ) {
            return;
        }
        Window window = getDialog().getWindow();
        // Status bar coloring needs API 21. The translucent flag is cleared and system bar
        // background drawing enabled, without which setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorUtils.getColor(getContext(),  colorId ));
        }

        // When the disable_screenshot resource is true, FLAG_SECURE blocks screenshots of this
        // window and keeps it off non-secure displays.
        if( getResources().getBoolean( R.bool.disable_screenshot ))
        {
            window.setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
        }

    }

    /**
     * creating dialog content view
     * @param savedInstanceState bundle
     * @return view
     */
    @Nullable
    public abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * refresh call progress bar
     */
    public void refreshCallProgressBar() {

        // Tablets never show the bar. On phones an active call colors the status bar red and shows
        // the bar; with no call the bar's text is cleared, the status bar returns to
        // PrimaryBackground and the bar hides.
        if(getResources().getBoolean(R.bool.isTablet))
        {
            callProgressBar.setVisibility( View.GONE );
        }
        else
        {
            if( CallingModuleManager.getInstance().isCallActive() && !getResources().getBoolean(R.bool.isTablet) ){
                applyStatusBarColor(R.color.SymbolicRed);
                callProgressBar.setVisibility( View.VISIBLE );
            }
            else {
                applyStatusBarColor(R.color.PrimaryBackground);
                ((TextView)callProgressBar.findViewById( R.id.callProgressText )).setText( "" );
                callProgressBar.setVisibility( View.GONE );
            }
        }


    }

    /** The call ended: the bar hides unless another call is active. */
    public void hideCallBar() {
        refreshCallProgressBar();
    }

    /** A call is in progress: the bar shows with its text. */
    public void showCallBar( final String text ) {
        refreshCallProgressBar();
        // The text is set after the refresh because setCallProgressText writes only to a visible
        // bar; with no active call the text is dropped.
        setCallProgressText( text );
    }

    /**
     * set call progress text
     * @param text progress text
     */
    public void setCallProgressText( final String text ) {
        // Text given while the bar is hidden is dropped, not kept for later.
        if( callProgressBar.getVisibility() == View.VISIBLE ) {
            ((TextView)callProgressBar.findViewById(R.id.callProgressText)).setText(text);
        }
    }

    /**
     * set toolbar title
     * @param resId String Resource Id to set title
     */
    public void setTitleRes( int resId ) {
        if( titleView != null )
        titleView.setText( resId );
    }

    /**
     * set toolbar title
     * @param title title
     */
    public void setTitle( String title ) {
        if( titleView != null )
        titleView.setText( title );
    }

    /**
     * set toolbar action button text
     * @param resId String resource of text.
     */
    public void setActionButtonText( int resId ) {
        if( actionButton != null )
        actionButton.setText( resId );
    }

    /**
     * set toolbar text appearance
     * @param resId style Resource Id.
     */
    public void setToolbarTextAppearance( int resId ) {
        // API 23 added setTextAppearance(int); older versions need the deprecated Context
        // overload. Nothing happens before onCreateView sets actionButton.
        if( actionButton != null )
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            //noinspection deprecation
            actionButton.setTextAppearance( this.getContext(), resId );
        }
        else
        {
            actionButton.setTextAppearance( resId );
        }
    }

    /**
     * set toolbar button click callback
     * @param actionButtonId 2 for the action button, 1 for the close button.
     * @param listener OnClickListener
     */
    public void setButtonClickListener( int actionButtonId, View.OnClickListener listener ) {
        // Ids other than 1 and 2 are ignored. A listener set on the close button replaces the
        // default one, so the button then dismisses only if the new listener does.
        if( actionButtonId == 2){
            if( actionButton != null ) {
                actionButton.setOnClickListener(listener);
            }
        } else if( actionButtonId == 1 ){
            if( closeButton != null ) {
                closeButton.setOnClickListener(listener);
            }
        }
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setActionButtonVisibility( int visixbility ) {
        if( actionButton != null )
        actionButton.setVisibility( visixbility );
    }

    public void setCloseButtonVisibility( int visixbility ) {
        if( closeButton != null )
        closeButton.setVisibility(visixbility);
    }

    public void setCloseButtonIcon( int resId ) {
        // Has no null check, so onCreateView must have run. The tint is reapplied after the image
        // change.
        closeButton.setImageResource( resId );
        Utils.tintImage(closeButton,R.color.ContentBackground);
    }

    public void setToolbar( Toolbar toolbar ) {
        // Any toolbar already in the root is dropped. The given toolbar must have a parent, since
        // it is detached from it before being added here, as a view can have only one parent. The
        // background is then reset to PrimaryBackground.
        toolBarRoot.removeAllViews();
        ViewGroup parent = (ViewGroup)toolbar.getParent();
        parent.removeView(toolbar);
        toolBarRoot.addView( toolbar );
        setToolbarBackgroundColor(R.color.PrimaryBackground);
    }

    public void setToolbarVisibility(int visibility ){
        toolBarRoot.setVisibility(visibility);
    }

    public void setToolbarBackgroundColor( int colorId ) {
        toolBarRoot.setBackgroundColor(ColorUtils.getColor(this.getContext(), colorId ));
    }

    /**
     * Hides the toolbar area and discards its children; a later setToolbar adds a new one but
     * setToolbarVisibility is still needed to show it.
     */
    public void clearToolbar() {
        setToolbarVisibility( View.GONE );
        if( toolBarRoot.getChildCount() > 0 ) {
            toolBarRoot.removeAllViews();
        }
    }

    public void setToolbarMenu( Toolbar toolbar, int menuId, Toolbar.OnMenuItemClickListener itemSelectedListener ) {
        // Clearing first avoids duplicate items when the same toolbar is set up more than once,
        // since inflateMenu adds to the existing menu.
        if( toolbar.getMenu() != null ) {
            toolbar.getMenu().clear();
        }
        toolbar.inflateMenu(menuId);
        toolbar.setOnMenuItemClickListener(itemSelectedListener);
    }

    public void setToolbarNavigationIcon( Toolbar toolbar, int iconId, View.OnClickListener clickListener) {
        // A null listener falls back to navigationClickListener, which asks HomeScreenActivity to
        // navigate back with true.
        toolbar.setNavigationIcon(Utils.getTintedDrawable( iconId, R.color.ContentBackground));
        clickListener = clickListener ==null ?navigationClickListener:clickListener;
        toolbar.setNavigationOnClickListener(clickListener);
    }

    public FragmentBaseActivity getBaseActivity() {
        // Unchecked cast; the host activity must be a FragmentBaseActivity.
        return ( FragmentBaseActivity )getActivity();
    }

    private void adjustWindowSize() {
        // Tablet dialogs other than split views get 70% of the display width and 80% of its
        // height. The division runs first in integer math, so a 1080-pixel width gives 1080/100 =
        // 10, times 70 = 700, and a 1920 height gives 19 × 80 = 1520.
        if( getResources().getBoolean( R.bool.isTablet )&& !(this instanceof SplitViewFragment)) {
            Window window = getDialog().getWindow();
            if( window == null ) {
                return;
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = window.getAttributes();

            params.width = metrics.widthPixels/ 100 * 70;
            params.height = metrics.heightPixels/ 100 * 80;

	        window.setAttributes(params);
        }
    }

    /**
     * OnCancel callback
     */
    @Override
    public void onCancel( DialogInterface dialog ) {
        super.onCancel( dialog );
        // Routing cancellation through dismiss lets the landing page logic there run for a cancel
        // as well.
        dismiss();
    }

    /**
     * dismiss wrapper method
     */
    @Override
    public void dismiss() {
        AppLog.logDebug("BaseDialogFragment", "Dismiss dialog");
        // dismissAllowingStateLoss may run after the activity saved its state, where a plain
        // dismiss would throw. The landing page is refreshed only in HomeScreenActivity and only
        // when canUpdateLandingPage allows it.
        dismissAllowingStateLoss();
        if ( getActivity() != null && (getActivity() instanceof HomeScreenActivity) && canUpdateLandingPage())
        {
            ((HomeScreenActivity)getActivity()).updateLandingPage(true);
        }
    }

    public View reloadContent() {
        // Replaces the body with a fresh createContentView result, built with a null container and
        // state, and returns that view, which may be null.
        if( dialogContainer.getChildCount() > 0 ) {
            dialogContainer.removeAllViews();
        }
        View contentView = createContentView( LayoutInflater.from( getContext() ), null, null );
        if( contentView != null ) {
            dialogContainer.addView(contentView);
        }
        return contentView;
    }
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Bar taps with no active call do nothing.
            switch ( view.getId() ) {
                case R.id.toolbar_close:
                    dismiss();
                    break;
                case R.id.call_progress_bar:
                    if(CallingModuleManager.getInstance().isCallActive()) {
                        if (getActivity() instanceof HomeScreenActivity) {
                            ((HomeScreenActivity) getActivity()).dismissAllDialogs( getActivity().getSupportFragmentManager() );
                        }
                        CallingModuleManager.getInstance().showSecondaryCallDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void adjustOverflowMenuIcon() {

        // getDialog() must be non-null here. The lookup runs on global layout passes of the decor
        // view instead of right away.
        final ViewGroup decorView = (ViewGroup) getDialog().getWindow().getDecorView();

        ViewTreeObserver observer = decorView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                final ArrayList<View> outViews = new ArrayList<View>();
                // Finds views whose content description equals the R.string.more text. With no
                // match the listener returns before removing itself, so it tries again on the next
                // layout pass. Only the first match is restyled, with overflow margin padding and
                // a ContentBackground color filter, in either the image view or image button form;
                // after any match the listener removes itself.
                decorView.findViewsWithText(outViews, getResources().getString(R.string.more),
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                if (outViews.isEmpty())
                {
                    return;
                }
                if (outViews.get(0) instanceof AppCompatImageView) {
                    AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                    overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0,
                            (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                    overflow.setColorFilter(ColorUtils.getColor(getContext(),R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                } else if (outViews.get(0) instanceof AppCompatImageButton) {
                    AppCompatImageButton overflow = (AppCompatImageButton) outViews.get(0);
                    overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0,
                            (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                    overflow.setColorFilter(ColorUtils.getColor(getContext(),R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                }
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Casts the host to HomeScreenActivity without a check; used only when
     * setToolbarNavigationIcon gets a null listener.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((HomeScreenActivity) getActivity()).navigateBack(true);
        }
    };
    @Override
    public void onDestroy(){
        AppLog.logDebug("BaseDialogFragment", "[onDestroy]");
        super.onDestroy();
     }

    private void dismissOrReturnHome(){
        // On the home screen every dialog is dismissed and the landing page updated, not just this
        // dialog; elsewhere only this dialog goes away.
        if(getActivity() != null && getActivity() instanceof HomeScreenActivity){
            AppLog.logDebug("BaseDialogFragment", "Dismiss all base dialog and update landing page");
            ((HomeScreenActivity)getActivity()).updateLandingPage(true);
            ((HomeScreenActivity)getActivity()).dismissAllDialogs(getActivity().getSupportFragmentManager());
        }
        else{
            AppLog.logDebug("BaseDialogFragment", "dismissAllowingStateLoss");
            dismissAllowingStateLoss();
        }
    }

    /**
     * On tablets returns false once two BaseDialogFragments are counted in the activity's fragment
     * list, which includes this one: this dialog alone gives true, this plus another gives false.
     * Phones always get true. getActivity must be non-null, which dismiss checks before calling.
     */
    private boolean canUpdateLandingPage(){
        AppLog.logDebug("BaseDialogFragment", "allLandingPageUpdate");
        boolean allLandingPageUpdate = true;
        if(getActivity().getResources().getBoolean(R.bool.isTablet)){
            List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
            if(fragmentList == null){
                return allLandingPageUpdate;
            }
            int dialogFragmentCount = 0;
            for(Fragment fragment : fragmentList){
                if(fragment != null && fragment instanceof BaseDialogFragment)
                {
                    dialogFragmentCount++;
                    if(dialogFragmentCount == 2){
                        allLandingPageUpdate = false;
                        break;
                    }
                }
            }
        }
        return allLandingPageUpdate;
    }

}
