/*
 * Lets the user search a directory, pick a contact and then one of its numbers, and hands that
 * number to the call controller as a new voice or video call, a transfer, or a conference
 * participant. onViewCreated reads the call type. initViews then wires the search box so each text
 * change runs filterDirectory against the DirectorySearchController. Tapping a result in
 * onItemClick copies the contact's numbers into fields and opens a context menu on the root view.
 * onMenuItemClick routes the chosen number through addParticipant and startCallToNumber. The
 * fragment listens for call events from onCreate until onDestroy, and onCallEnded closes it.
 */
package org.belrito.iris.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.Objects;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.ContactCache;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listener.ContactListener;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * Fragment for adding a new call, transfer call or conference participants.
 */
public class NewCallFragment extends BaseFragment implements TextWatcher, MenuItem.OnMenuItemClickListener,
        View.OnClickListener, CommunicationEventsListener, HttpResponseListener, ContactListener,
        ListHelper.OnItemClickListener {

    public static final String TAG = NewCallFragment.class.getSimpleName();
    // Type NEW_CALL = 1, TRANSFER = 2, CONFERENCE = 3
    private int callType;
    private EditText searchBox;
    private ImageView clearImage;
    private RecyclerView directoryList;
    private DirectorySearchController directoryAdapter;
    /**
     * workPhone, extension, personalPhone, mobileNumber and pagerNumber hold the numbers of the
     * contact last tapped in onItemClick; they build the context menu and supply the number for
     * each menu item.
     */
    private String workPhone;
    private String displayName;
    private View rootView;
    private String extension;
    private String personalPhone;
    private String mobileNumber;
    private String pagerNumber;
    /**
     * The number last chosen; startCallToNumber keeps the previous value when given null, and the
     * voice and video menu items reuse it as is.
     */
    private String selectedNumber;
    /**
     * Last query sent to the directory search, used only in the log line when a tapped contact has
     * no usable number.
     */
    private String searchText;
    /**
     * Result tapped last; startCallToNumber uses its formatted name as the display name, or the
     * bare number while this is null.
     */
    private ChatContact selectedContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets no options menu is requested; configureToolbar puts the same dialpad menu on
        // a toolbar instead.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
        // Paired with the removal in onDestroy, so call events reach onCallEnded for the whole
        // fragment lifetime.
        CallingModuleManager.getInstance().addCommunicationEventsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout parameters are applied; kept in
        // rootView because onItemClick opens the context menu on it.
        rootView = inflater.inflate(R.layout.fragment_new_call, null, false);
        return rootView;
    }

    @Override
    public int[] getMenuItemIds() {
        return new int[] { R.id.new_call_dialpad };
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent,
            Toolbar.OnMenuItemClickListener itemListener) {
        parent.setToolbarMenu(toolbar, R.menu.new_call_dialpad_menu, itemListener);
        // Runs the prepare hook on the toolbar's menu so it gets the same preparation as an
        // options menu would.
        onPrepareOptionsMenu(toolbar.getMenu());
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * The listener passed in is ignored: the navigation click always runs cancelNewCall.
     */
    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener navigationClickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible,
        new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelNewCall();
            }
        }, iconId);
    }

    public void onDataLoaded() {
    }

    public void onViewsReady() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_call_dialpad_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the dialpad with the current callType, so a transfer or conference stays one
            // when the number is typed; the second argument is passed as 1.
            case R.id.new_call_dialpad:
                ((HomeScreenActivity) getActivity()).launchDialpadFragment(callType, 1,
                                                                           getFragmentManager());
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initViews(View rootView) {

        clearImage = (ImageView) rootView.findViewById(R.id.search_clear_img);
        Utils.tintImage(clearImage, R.color.SymbolicGray);
        clearImage.setOnClickListener(this);

        searchBox = (EditText) rootView.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);

        directoryList = (RecyclerView) rootView.findViewById(R.id.directory_list);
        // The controller runs the searches and fills directoryList; results are reported back to
        // this fragment through setResultsListener.
        directoryAdapter = new DirectorySearchController(getAppContext(), directoryList, 5);

        // Row taps reach onItemClick through ListHelper; the controller's own click listener is
        // set to null, leaving ListHelper as the only tap route.
        ListHelper.attachTo(directoryList).setOnItemClickListener(this);
        directoryAdapter.setClickListener(null);
        directoryAdapter.setResultsListener(this);
        directoryAdapter.attach(this, rootView);

        getToolbar();

        // set title text
        String title = null;
        // Title follows callType: 1 new call, 2 transfer, 3 conference; any other value, such as 0
        // when no arguments were given, leaves it null.
        if (callType == 1) {
            title = getString(R.string.new_call);
        } else if (callType == 2) {
            title = getString(R.string.transfer);
        } else if (callType == 3) {
            title = getString(R.string.conference);
        }

        // Posted to the search box's queue, so the keyboard request runs after the current setup
        // work rather than during it.
        searchBox.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(searchBox, 0);
            }
        });

        setTitles(title, null, null, null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when initViews never ran; otherwise the search controller is released together with
        // the view.
        if (directoryAdapter != null) {
            directoryAdapter.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read the call type from the arguments
        Bundle arguments = getArguments();
        // A missing "type" key gives 1 (new call); with no arguments at all callType keeps its
        // default 0. This must come before initViews, which picks the title from it.
        if (arguments != null) {
            callType = arguments.getInt("type", 1);
        }

        initViews(view);
        // Runs the search once with an empty query before any typing.
        clearSearch();
        onDataLoaded();
        onViewsReady();
    }

    public void clearSearch() {
        filterDirectory("");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        // The clear icon gets the dialing-service menu for new calls, or the transfer menu titled
        // with displayName for transfers; for other call types nothing is added.
        if (v == clearImage) {
            if (callType == 1) {
                menu.setHeaderTitle(getString(R.string.callsettings_broadworks_dialing_service_title));
                inflater.inflate(R.menu.dialing_service_menu, menu);
            } else if (callType == 2) {
                menu.setHeaderTitle(getString(R.string.transfer_call));
                inflater.inflate(R.menu.call_transfer_menu, menu);
                menu.findItem(R.id.transfer_user).setTitle(getString(R.string.transfer_to_user, displayName));
            }
        } else {

            // Any other view, here the root view opened from onItemClick, gets one item per
            // number. Each item is shown only when its field is non-empty, titled "label (number)"
            // and centered by an AlignmentSpan over the whole text.
            inflater.inflate(R.menu.new_call_menu, menu);

            if (!TextUtils.isEmpty(workPhone)) {
                MenuItem menuItem = menu.findItem(R.id.work_phone);
                String workPhoneString = getString(R.string.profile_work_phone) + " (" + workPhone + ")";
                SpannableString title = new SpannableString(workPhoneString);
                title.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length(), 0);
                menuItem.setTitle(title);
                menuItem.setVisible(true);
            } else {
                menu.findItem(R.id.work_phone).setVisible(false);
            }

            if (!TextUtils.isEmpty(extension)) {
                MenuItem menuItem = menu.findItem(R.id.extension);
                String extensionString = getString(R.string.profile_extension) + " (" + extension + ")";
                SpannableString title = new SpannableString(extensionString);
                title.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length(), 0);
                menuItem.setTitle(title);
                menuItem.setVisible(true);

            } else {
                menu.findItem(R.id.extension).setVisible(false);
            }

            if (!TextUtils.isEmpty(personalPhone)) {
                MenuItem menuItem = menu.findItem(R.id.personal_phone);
                String personalPhoneString = getString(R.string.profile_personal_phone) + " ("
                        + personalPhone + ")";
                SpannableString title = new SpannableString(personalPhoneString);
                title.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length(), 0);
                menuItem.setTitle(title);
                menuItem.setVisible(true);
            } else {
                menu.findItem(R.id.personal_phone).setVisible(false);
            }

            if (!TextUtils.isEmpty(pagerNumber)) {
                MenuItem menuItem = menu.findItem(R.id.pager_number);
                String pager = getString(R.string.pager_number) + " ("
                        + pagerNumber + ")";
                SpannableString title = new SpannableString(pager);
                title.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length(), 0);
                menuItem.setTitle(title);
                menuItem.setVisible(true);
            } else {
                menu.findItem(R.id.pager_number).setVisible(false);
            }

            if (!TextUtils.isEmpty(mobileNumber)) {
                MenuItem menuItem = menu.findItem(R.id.mobile_number);
                String mobileString = getString(R.string.profile_mobile) + " ("
                        + mobileNumber + ")";
                SpannableString title = new SpannableString(mobileString);
                title.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length(), 0);
                menuItem.setTitle(title);
                menuItem.setVisible(true);
            } else {
                menu.findItem(R.id.mobile_number).setVisible(false);
            }
        }
        // Every item, including those for the clear icon, reports to onMenuItemClick rather than
        // to the activity's context-menu callback.
        for (int i = 0, n = menu.size(); i < n; i++)
            menu.getItem(i).setOnMenuItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_clear_img:
                // Clearing the text fires onTextChanged, which reruns the search with an empty
                // query.
                searchBox.setText("");
                break;

            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Searches on every change; the before and after hooks below are left empty.
        filterDirectory(s.toString());
    }

    public void filterDirectory(String inputString) {
        // Stored first so the log in onItemClick can show the query; the 7 is passed through
        // unchanged.
        searchText = inputString;
        directoryAdapter.search(searchText, 7);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        CallHelper helper = new CallHelper(getActivity());
        // Voice and video items call the controller directly with selectedNumber from an earlier
        // choice; number items go through addParticipant.
        ICallController callController = CallingModuleManager.getInstance().getCallController();

        switch (item.getItemId()) {
            case R.id.voice_call:
                AppLog.logDebug(TAG, "make voice call");
                callController.onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
                returnToCallFragment();
                break;
            case R.id.video_call:
                AppLog.logDebug(TAG, "make video call");
                callController.onNumberChosenNewVideoCall(getActivity(), selectedNumber);
                returnToCallFragment();
                break;
            case R.id.personal_phone:
                // Number items return true here; voice and video items fall through to the options
                // handler after acting.
                addParticipant(personalPhone);
                return true;
            case R.id.work_phone:
                addParticipant(workPhone);
                return true;
            case R.id.pager_number:
                addParticipant(pagerNumber);
                return true;
            case R.id.mobile_number:
                addParticipant(mobileNumber);
                return true;
            case R.id.extension:
                addParticipant(extension);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void addParticipant(String number) {
        // newCallType 3 forces the transfer/conference branch in startCallToNumber whatever
        // callType is. So with callType 1, a number picked from the menu goes to onNumberChosen
        // rather than starting a voice call.
        startCallToNumber(number, 3);
    }

    public void startCallToNumber(String number, int newCallType) {
        AppLog.logDebug(TAG, "selected number " + number + " callType : " + newCallType);
        boolean isDefaultActionSet = false;
        // A null number leaves the earlier selectedNumber in place.
        if (number != null) {
            selectedNumber = number;
        }

        ICallController callController = CallingModuleManager.getInstance()
                .getCallController();
        if (callController != null) {
            // Chooser mode is handled only when no call is active; a true result marks a default
            // action, which later forces returnToCallFragment.
            if (!CallingModuleManager.getInstance().isCallActive()) {
                isDefaultActionSet = CallingModuleManager.getInstance().handleChooserMode();
            }
            // Example: with callType 1, newCallType 2 places a video call and 1 a voice call. With
            // callType 2 or 3, or with newCallType 3, the number and a display name go to
            // onNumberChosen.
            if (callType == 1 && newCallType != 3) { //New Call
                if (newCallType == 2) { //video call
                    callController.onNumberChosenNewVideoCall(getActivity(), selectedNumber);
                } else {
                    callController.onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
                }
            } else { //transfer or conference case
                AppLog.logDebug(TAG, "add participant on background");
                // Falls back to the number itself when no directory result was tapped.
                String displayNameForNumber = selectedContact == null ? selectedNumber : Utils.getFormattedContactName(selectedContact);
                callController.onNumberChosen(getActivity(), selectedNumber, displayNameForNumber);
            }
        }
        // Closes the screen after a conference add, when a default action was set, or on any
        // tablet; otherwise it stays open. This check runs even when there is no call controller.
        if (callType == 3 || isDefaultActionSet
                || getResources().getBoolean(R.bool.isTablet)) {
            returnToCallFragment();
        }
    }

    private void returnToCallFragment() {
        AppLog.logDebug(TAG, "Return back to call fragment");
        // Removed first; then, if a call is still active, the secondary call dialog is shown in
        // its place.
        removeFragment();
        if (CallingModuleManager.getInstance().isCallActive()) {
            // open secondaryCallDialog
            CallingModuleManager.getInstance().showSecondaryCallDialog();
        }
    }

    @Override
    public void onCallsUpdated() {
        AppLog.logDebug(TAG, "onCallsUpdated");
    }

    @Override
    public void onCallEnded() {
        AppLog.logDebug(TAG, "onCallEnded");

        // Events that arrive while detached, or while hosted by another activity type, are
        // ignored.
        if (getActivity() == null || !(getActivity() instanceof HomeScreenActivity)) {
            return;
        }

        // Work is posted to the UI thread, and the activity is checked again inside because it can
        // detach before the Runnable runs.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppLog.logDebug(TAG, "on call ended remove new call fragment");
                if (getActivity() != null) {
                    // While the activity's menu is open the fragment is left in place; otherwise
                    // any context menu is closed before removal.
                    if (!((HomeScreenActivity) getActivity()).isMenuOpen()) {
                        getActivity().closeContextMenu();
                        removeFragment();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(TAG, "Remove communication event listener");
        // Undoes the registration made in onCreate.
        CallingModuleManager.getInstance().removeCommunicationEventsListener(this);
        // Closing the context menu and hiding the keyboard are skipped when the activity is
        // finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().closeContextMenu();
            ((HomeScreenActivity) getActivity()).hideKeyboard();
        }
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onError() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onStatusChanged(int count) {
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        AppLog.logDebug(TAG, "onItemClick called");

        // A null item means the tap does nothing.
        selectedContact = directoryAdapter.getItem(position);

        if (selectedContact != null) {
            if (selectedContact instanceof Contact) {
                // A local Contact has its numbers loaded from ContactCache before the check; the
                // setters copy the Contact's own first and last names onto the ChatContact fields.
                ContactCache.getInstance().loadPhoneNumbers((Contact) selectedContact);
                selectedContact.setFirstName(((Contact)selectedContact).getFirstName());
                selectedContact.setLastName(((Contact)selectedContact).getLastName());
            }

            // Only work phone, extension and mobile are tested, so a contact with just a personal
            // or pager number gets the toast and no menu.
            if (TextUtils.isEmpty(selectedContact.getWorkPhone())
                    && TextUtils.isEmpty(selectedContact.getExtension())
                    && TextUtils.isEmpty(selectedContact.getMobileNumber())) {
                AppLog.logDebug(TAG, "Contactinfo is null or number not available, Search string "
                        + searchText);
                Toast.makeText(getActivity(),
                        getString(R.string.number_not_available),
                        Toast.LENGTH_LONG).show();
            } else {
                // All five fields are overwritten, empty ones included, so numbers from a
                // previously tapped contact do not linger in the menu.
                workPhone = selectedContact.getWorkPhone();
                extension = selectedContact.getExtension();
                personalPhone = selectedContact.getPersonalPhone();
                mobileNumber = selectedContact.getMobileNumber();
                pagerNumber = selectedContact.getPagerNumber();
                displayName = Utils.getFormattedContactName(selectedContact);

                // The root view is registered only around openContextMenu, so onCreateContextMenu
                // handles it as the number-menu case and it is not left registered afterwards.
                registerForContextMenu(rootView);
                getActivity().openContextMenu(rootView);
                unregisterForContextMenu(rootView);
            }
        }
    }

    @Override
    public void contactsLoaded(ArrayList<ChatContact> contacts) {
    }

    @Override
    public void contactChanged(ChatContact contact) {
    }

    public void cancelNewCall() {
        // With a call active the secondary call dialog is shown; otherwise chooser mode is
        // handled. Either way, the back stack is then popped up to and including the entry named
        // TAG.
        if (CallingModuleManager.getInstance().isCallActive()) {
            // open secondaryCallDialog
            CallingModuleManager.getInstance().showSecondaryCallDialog();
        } else {
            CallingModuleManager.getInstance().handleChooserMode();
        }
        Objects.requireNonNull(getFragmentManager()).popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void removeFragment() {
        // If a fragment tagged TAG is found, it is popped or dismissed; otherwise the activity
        // navigates back and is told whether this is a tablet.
        if (hasFragmentWithTag(TAG)) {
            popFragment(TAG);
        } else {
            ((HomeScreenActivity) getActivity()).navigateBack(getResources().getBoolean(R.bool.isTablet));
        }
    }

    private void popFragment(String backStackName) {
        // Phones pop synchronously, including the named entry; tablets dismiss the activity's
        // common dialog instead.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            Objects.requireNonNull(getFragmentManager()).popBackStackImmediate(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            ((HomeScreenActivity) Objects.requireNonNull(getActivity())).dismissCommonDialog();
        }
    }

    // method to test if a fragment exists in the fragment manager
    private boolean hasFragmentWithTag(String tag) {
        // requireNonNull throws NullPointerException when the fragment has no FragmentManager.
        return Objects.requireNonNull(getFragmentManager()).findFragmentByTag(tag) != null;
    }
}
