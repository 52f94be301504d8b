/*
 * Shows the phone numbers of one address-book contact passed as a ChatContact in the arguments. It
 * picks the contact's id (getId, else getContactId) and queries the platform's phone table for
 * that id, turning each number into a type-2 SettingItem, then adds one type-1 row. Only when no
 * usable id exists does the contact's own number become the single row. Taps reach onItemClick
 * through ListHelper: type 2 places a call, any other type opens the contact in the address book.
 */
package org.belrito.iris.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.SettingItem;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.util.ListHelper;

/**
 * A contact of the device's address book (argument "contactInfo"): its phone numbers, each
 * called on a tap, and a row that opens the contact in the address book app.
 */
public class NativeContactDetailsFragment extends BaseFragment implements ListHelper.OnItemClickListener {

    public static final String TAG = "NativeContactDetailsFragment";

    private ChatContact contact;
    private String contactId;
    private PreferencesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the arguments and the "contactInfo" entry exist; the cast and the calls below
        // fail otherwise.
        contact = (ChatContact) getArguments().getSerializable("contactInfo");
        contactId = !TextUtils.isEmpty(contact.getId()) ? contact.getId() : contact.getContactId();
        ArrayList<SettingItem> items = new ArrayList<>();
        // The literal text "null" is treated like a missing id.
        if (!TextUtils.isEmpty(contactId) && !"null".equals(contactId)) {
            // The projection order fixes the column indexes read below: 0 number, 1 type, 2 label.
            Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // getTypeLabel turns the type code into a localized label, using the stored
                    // LABEL text for a custom type.
                    items.add(newItem(2, ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                            cursor.getInt(1), cursor.getString(2)).toString(), cursor.getString(0)));
                }
                cursor.close();
            }
            // Added whenever the id is usable, even if no numbers came back, so the fallback below
            // never applies in that case.
            items.add(newItem(1, getString(R.string.view_in_android_contacts), null));
        }
        // With no usable id and no number either, the list stays empty.
        if (items.isEmpty() && !TextUtils.isEmpty(contact.getNumber())) {
            items.add(newItem(2, getString(R.string.phonenumber), contact.getNumber()));
        }
        adapter = new PreferencesAdapter(getActivity(), items);
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return rootView;
    }

    /**
     * The open-contact row has a null value because it carries no number.
     */
    private SettingItem newItem(int type, String title, String number) {
        SettingItem item = new SettingItem();
        item.setType(type);
        item.setTitle(title);
        item.setValue(number);
        return item;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        // The display name stands in when the name is empty.
        setTitles(TextUtils.isEmpty(contact.getName()) ? contact.getDisplayName() : contact.getName(), null, null, null, null);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        SettingItem item = (SettingItem) adapter.getItem(position);
        if (item.getType() == 2) {
            CallLauncher.getInstance().callNumber(getActivity(), item.getValue(), 1);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, iconId);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
