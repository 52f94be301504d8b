/*
 * Base for fragments that borrow a toolbar from their host rather than owning one. setupToolbar
 * picks that toolbar from arguments (split view, profile dialog, landing target) or a default,
 * lets the subclass configure it through configureToolbar or configureNavigation, and caches its
 * title, subtitle, unread count and cancel views for setTitles. Menu item clicks go to
 * onToolbarItemSelected, and onPrepareOptionsMenu tints icons, styles the search view and shows
 * only the ids from getMenuItemIds. A locale change reruns onViewCreated, and
 * keyboardLayoutListener reports the soft keyboard showing or hiding once registered on a view
 * tree.
 */
package org.belrito.iris.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.DeploymentModel;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

public abstract class BaseFragment extends Fragment {

    private Toolbar currentToolbar;
    private TextView titleView;
    private TextView subtitleView;
    private TextView unreadCountView;
    private TextView cancelView;
    /**
     * Optional toolbar a subclass supplies through setFragmentToolbar; on tablets
     * getDefaultToolbar hands it to the parent dialog.
     */
    public Toolbar fragmentToolbar;
    /**
     * Language code from construction or the last detected change, compared in
     * onConfigurationChanged.
     */
    private String language;

    public BaseFragment() {
         language = Locale.getDefault().getLanguage();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container ,savedInstanceState);
    }

    @Override
    public void onViewCreated( final View view, @Nullable final Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        // Looks up the activity's main toolbar so its unread badge can be hidden while this
        // fragment is shown.
        Toolbar mainToolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
        /* Hide the unread count badge on the main toolbar */
        View unreadCountView=mainToolbar.findViewById(R.id.unreadcount);
        if(unreadCountView != null)
        {
            unreadCountView.setVisibility(View.GONE);
        }
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).setOverflowButtonColor();
        }
        if(!getResources().getBoolean(R.bool.isTablet))
        {
            // Compared by simple class name, so only a class named DialpadFragment matches. In
            // phone landscape the main toolbar is hidden and the method returns early, skipping
            // the window flag change below.
            if(getClass().getSimpleName().equalsIgnoreCase(DialpadFragment.class.getSimpleName()))
            {
                Configuration configuration = getResources().getConfiguration();
                /*
                 * displaying landing page with no tool bar in dialpad landscape view
                 */
                if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {
                    if (mainToolbar != null) {
                        mainToolbar.setVisibility(View.GONE);
                    }
                    return;
                }
            }
        }

        // Clears FLAG_SHOW_WHEN_LOCKED on the activity window so this screen does not show over
        // the lock screen.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    protected Context getAppContext() {
        return this.getActivity() == null ? null : this.getActivity().getApplicationContext();
    }

    protected void runOnMainThread( Runnable task ) {
        // Posts through FragmentBaseActivity.postTask, so the host must be that type; a detached
        // fragment drops the task.
        if( this.getActivity() != null ) {
            ((FragmentBaseActivity)this.getActivity()).postTask(task);
        }
    }

    protected FragmentBaseActivity getBaseActivity() {
        return ( FragmentBaseActivity )getActivity();
    }

    protected abstract void configureToolbar( Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener );
    protected abstract void configureNavigation( boolean navigationIcon, int resourceId, View.OnClickListener clickListener );

    protected abstract boolean onToolbarItemSelected( MenuItem item );

    /**
     * The default empty array makes onPrepareOptionsMenu hide every item; subclasses return the
     * ids they want shown.
     */
    public int[] getMenuItemIds() {
        return new int[ 0 ];
    }

    @Override
    public void onPrepareOptionsMenu( final Menu menu ) {

        if ( menu != null )
        {
            final int menuItemsCount = menu.size();
            final int[] menuItems = this.getMenuItemIds();
            // binarySearch needs sorted input, so the array from getMenuItemIds is reordered in
            // place.
            Arrays.sort(menuItems);

            for( int i = 0; i < menuItemsCount; i++ )
            {
                MenuItem menuItem = menu.getItem( i );

                 // The text field is found by resource name in the app's package, while
                 // styleSearchView uses R.id.search_src_text; the hint is DimmedText.
                 if( menuItem .getItemId() == R.id.action_search )
                {
                    SearchView searchView = (SearchView)menuItem.getActionView();
                    if( searchView != null ) {
                        ImageView searchImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
                        searchImage.setImageDrawable(Utils.getTintedDrawable(R.drawable.action_search, R.color.ContentBackground));
                        ImageView clearImage = (ImageView) searchView.findViewById(R.id.search_close_btn);
                        clearImage.setImageDrawable(Utils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground));
                        int searchSrcText = searchView.getContext().getResources().getIdentifier("search_src_text", "id", getContext().getPackageName());
                        TextView searchText = (TextView)searchView.findViewById(searchSrcText);
                        if(searchText!=null)
                        {
                        searchText.setHintTextColor(ColorUtils.getColor(searchView.getContext(), R.color.DimmedText));
                        // the typed text is white on the blue toolbar, as its other items
                        searchText.setTextColor(ColorUtils.getColor(searchView.getContext(), R.color.PrimaryText));
                        }

                            styleSearchView(searchView);
                        }
                }

                // Each icon gets a ContentBackground color filter and is mutated before being set
                // back; the item's icon is then tinted again through Utils.tintDrawable.
                Drawable icon = menuItem.getIcon();
                if (icon != null) {
                    icon.setColorFilter(ColorUtils.getColor(getContext(),R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                    menuItem.setIcon(icon.mutate());
                }
                Drawable overflowIcon = menuItem.getIcon();
                Utils.tintDrawable(overflowIcon, R.color.ContentBackground);

                // Example: ids {30, 10} sort to {10, 30}, so items 10 and 30 are shown and item 20
                // is hidden. An empty list hides every item.
                if ( menuItems != null && menuItems.length > 0 ) {
                    if( Arrays.binarySearch(menuItems, menuItem.getItemId() ) >= 0 ) {
                        menuItem.setVisible( true );
                    } else {
                        menuItem.setVisible( false );
                    }
                } else {
                    menuItem.setVisible( false );
                }
            }
        }
    }

    public Toolbar getToolbar() {
        // Without arguments this always takes the default toolbar path.
        return setupToolbar( null );
    }

    public Toolbar setupToolbar( Bundle arguments ) {

        // Order matters: split view wins, then profile dialog, then the landing-target cases, then
        // the default. "target" marks the landing fragment when it equals the HomeScreenActivity's
        // landing target, and a true "leftMenu" selects the menu toolbars.
        if( arguments != null ) {
            boolean isCenter = false;
            if( arguments.containsKey("target") ) {
                DeploymentModel.TargetType targetType =( DeploymentModel.TargetType)arguments.getSerializable("target");
                isCenter = ((HomeScreenActivity)getActivity()).getLandingTarget() == targetType;
            }

            boolean isContent = arguments.getBoolean("leftMenu",false);
            boolean isSplit = arguments.getBoolean("split",false);
            boolean isProfileDialog = arguments.getBoolean("profileDialog",false);

            if( isSplit ) {
                // getParentFragment must be a SplitViewFragment here and a ContactDetailDialog in
                // the next branch; both casts are unchecked.
                SplitViewFragment splitViewFragment = (SplitViewFragment)getParentFragment();
                currentToolbar = isContent ? splitViewFragment.getMenuToolbar() : splitViewFragment.getContentToolbar();

               configureToolbar(currentToolbar, splitViewFragment, menuItemClickListener);
            }
             else if( isProfileDialog ) {
                ContactDetailDialog contactDetailDialog = (ContactDetailDialog) getParentFragment();
                currentToolbar = contactDetailDialog.getToolbar();
                configureToolbar(currentToolbar, contactDetailDialog, menuItemClickListener);
            } else if( isCenter && isContent ) {
                currentToolbar = (Toolbar) getActivity().findViewById(R.id.menu_tool_bar);
                configureToolbar(currentToolbar, null, menuItemClickListener);
            } else if( isCenter && !isContent ) {
                currentToolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
                // Only the navigation of the activity's content toolbar is configured here, with a
                // close icon that navigates back.
                configureNavigation(true, R.drawable.action_top_nav_close_icon, closeClickListener);
            } else {
                currentToolbar = getDefaultToolbar();
            }

        } else {
            currentToolbar = getDefaultToolbar();
        }
        // Cached on each call, so they refer to the toolbar chosen last; any of them is null when
        // that toolbar lacks the id, and setTextOrHide then skips it.
        titleView = (TextView)currentToolbar.findViewById(R.id.toolbar_title);
        subtitleView = (TextView)currentToolbar.findViewById(R.id.toolbar_subtitle);
        unreadCountView = (TextView)currentToolbar.findViewById(R.id.unreadcount);
        cancelView = (TextView)currentToolbar.findViewById(R.id.toolbar_cancel);
        return currentToolbar;
    }

    public Toolbar getDefaultToolbar() {
        // On tablets the parent must be a CommonDialogFragment. A subclass toolbar is handed to it
        // before the dialog toolbar is fetched and configured; with no parent currentToolbar keeps
        // its previous value.
        if( getResources().getBoolean(R.bool.isTablet)) {
            CommonDialogFragment parent = (CommonDialogFragment)getParentFragment();
            if( parent != null ) {
                if( this.fragmentToolbar != null ) {
                    parent.setChildToolbar(fragmentToolbar);
                }
                currentToolbar = parent.getDialogToolbar();
                configureToolbar(currentToolbar, parent, menuItemClickListener);
            }
        } else {
            // Phones use the activity's content toolbar with a close icon and a spoken "close"
            // label.
            currentToolbar = (Toolbar) getActivity().findViewById(R.id.content_tool_bar);
            configureNavigation(true, R.drawable.action_top_nav_close_icon, closeClickListener);
            currentToolbar.setNavigationContentDescription(getString(R.string.close));
        }
        return currentToolbar;
    }


    public void setTitles( String title, String subtitle, String unreadCount, String typing, String cancel ) {
        // Each text shows its view when non-empty and hides it when null or empty.
        setTextOrHide( titleView, title );
        setTextOrHide( subtitleView, subtitle );
        setTextOrHide( unreadCountView, unreadCount );
        setTextOrHide( cancelView, cancel );
    }

    public void setTextOrHide( TextView textView, String text ) {
        if( textView != null ) {
            if ( !TextUtils.isEmpty( text )) {
                textView.setText( text );
                textView.setVisibility( View.VISIBLE );
            } else {
                textView.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Forwards toolbar menu clicks to the subclass; its result tells the toolbar whether the click
     * was handled.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem ) {
            return onToolbarItemSelected( menuItem );
        }
    };

    /**
     * Passes false to navigateBack, while BaseDialogFragment's navigation listener passes true.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((HomeScreenActivity) getActivity()).navigateBack(false);
        }
    };

    public void setFragmentToolbar(final Toolbar toolbar) {
        this.fragmentToolbar = toolbar;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public TextView getUnreadCountView() {
        return unreadCountView;
    }

    public TextView getCancelView() {
        return cancelView;
    }


    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        // On a language change onViewCreated reruns on the current view, reapplying the badge and
        // window changes; the view itself is not rebuilt.
        if (!(Locale.getDefault().getLanguage().equalsIgnoreCase(language))) {
            language = Locale.getDefault().getLanguage();
            onViewCreated(this.getView(), null);
        }
    }

    // Apply the custom search cursor drawable through reflection
    private void styleSearchView(final SearchView searchView) {
        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        Field mCursorDrawableRes = null;
        try {
            // Sets the private TextView field mCursorDrawableRes; if the field is missing or
            // inaccessible the exception is logged and the default cursor stays.
            mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchText, R.drawable.cursor_searchdrawable);
        } catch (Exception e) {
            AppLog.logDebug("BaseFragment", "SearchView TextCursor Drawable Exception");
        }
    }

    public void onFlagChanged(boolean flag) {
    }
    /**
     * Called by keyboardLayoutListener; empty by default.
     */
    protected void onKeyboardShown() {
    }
    protected void onKeyboardHidden() {
    }
    /**
     * Reacts only once added to a ViewTreeObserver. Each layout pass calls one of the two hooks,
     * so they can fire repeatedly for the same keyboard state.
     */
    public ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            View view = BaseFragment.this.getView();
            if(view == null) {
                return;
            }
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            int screenHeight = view.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - (r.bottom - r.top);

            if (keypadHeight > screenHeight * 0.15) {
                // keyboard is opened
                onKeyboardShown();
            }
            else {
                // keyboard is closed
                onKeyboardHidden();
            }
        }
    };


}
