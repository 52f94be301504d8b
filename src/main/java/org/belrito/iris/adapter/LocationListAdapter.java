/*
 * Drives a settings-style list of ListItem entries, where each item's type picks both the row
 * layout and how the row is bound: location rows, header and separator labels, a publish-location
 * switch, a mood text field and a profile photo. onCreateViewHolder and onBindViewHolder switch on
 * the same type values, so a type must be handled in both to be shown. Much of the binding depends
 * on whether PresenceManager is in automatic location mode. That mode dims location rows, disables
 * the add control and swipe, and checks the publish switch. The mood row's holder is kept so
 * getMoodText can read what the user typed.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.List;

import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.ListItem;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

/**
 * Adapter for the location, mood and photo rows of a list.
 */
public class LocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemSelectionCallback {

    /** The context. */
    private final Context context;

    /** The layout inflater. */
    private final LayoutInflater inflater;

    /** The click listener. */
    private final View.OnClickListener clickListener;

    /** The checked listener. */
    private final CompoundButton.OnCheckedChangeListener checkedListener;

    /**
     * Last holder bound for the type 8 mood row; getMoodText reads from it, and it stays null
     * until such a row is bound.
     */
    private MoodViewHolder moodHolder;

    /** The locations. */
    private List<ListItem> locations;
    private AvatarImageLoader avatarLoader;

    public LocationListAdapter(Context context, List<ListItem> locations,
            View.OnClickListener clickListener, CompoundButton.OnCheckedChangeListener checkedListener) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        this.checkedListener = checkedListener;
        this.locations = locations;
        avatarLoader = new AvatarImageLoader(context);
    }

    @Override
    public boolean canSwipe(View view, int position) {
        ListItem item = locations.get(position);

        if (item.getType() == 2
                || item.getType() == -1
                || item.getType() == 1
                || item.getType() == 6
                || item.getType() == 4) {
            return true;
        }

        return false;
    }

    /**
     * The Class LocationViewHolder.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {

        /** The title view. */
        private TextView titleView;

        /** The sub title view. */
        private TextView subtitleView;

        /** The status view. */
        private TextView statusView;

        /** The check box. */
        private CheckBox checkBox;

        /** The SwipeLayout */
        private SwipeLayout swipeLayout;

        /** The delete button */
        private Button deleteButton;

        /**
         * Instantiates a new location view holder.
         *
         * @param view
         *            the view
         */
        public LocationViewHolder(View view) {

            super(view);

            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(R.id.subTitle);
            statusView = (TextView) view.findViewById(R.id.status);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.recyclerview_swipe);
            deleteButton = (Button) view.findViewById(R.id.swipeDelete);
            // The checkbox drawable is tinted once here; the add-label row replaces it in
            // onBindViewHolder.
            checkBox.setButtonDrawable(
                    Utils.getWrappedTintedDrawable(R.drawable.checkbox_selector,
                            R.color.PrimaryBackground));
        }
    }

    /**
     * Publish LocationView holder.
     */
    public class PublishLocationViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView timestampView;
        private SwitchCompat publishSwitch;

        public PublishLocationViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subTitle);
            timestampView = (TextView) itemView.findViewById(R.id.timestamp);
            timestampView.setVisibility(View.GONE);

            publishSwitch = (SwitchCompat) itemView.findViewById(R.id.publishLocationSwitch);
            // The listener is attached once at creation, so a setChecked call made while binding
            // also reaches checkedListener whenever it changes the switch state.
            publishSwitch.setOnCheckedChangeListener(checkedListener);

            // Apply color to toggle switch.
            ColorUtils.applySwitchColor(publishSwitch,
                    ColorUtils.getColor(itemView.getContext(), R.color.PrimaryButton));
        }
    }

    /**
     * The Class LabelViewHolder.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {

        /** The label view. */
        private TextView labelView;

        /**
         * Instantiates a new label view holder.
         *
         * @param view
         *            the view
         */
        public LabelViewHolder(View view) {

            super(view);

            labelView = (TextView) view.findViewById(R.id.label);
        }
    }

    public class MoodViewHolder extends RecyclerView.ViewHolder {

        /** The title view. */
        private TextView titleView;

        private EditText moodEdit;

        /**
         * Instantiates a new mood view holder.
         *
         * @param view
         *            the view
         */
        public MoodViewHolder(View view) {

            super(view);

            titleView = (TextView) view.findViewById(R.id.title);
            moodEdit = (EditText) view.findViewById(R.id.edittext_id);
        }

        public EditText getMoodEdit() {
            return moodEdit;
        }

    }

    /**
     * The Class PhotoViewHolder.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        /** The edit photo label. */
        private TextView editPhotoLabel;
        private ImageView photoView;

        /**
         * Instantiates a new photo view holder.
         *
         * @param view
         *            the view
         */
        public PhotoViewHolder(View view) {

            super(view);

            photoView = (ImageView) view.findViewById(R.id.photoId);

            editPhotoLabel = (TextView) view.findViewById(R.id.editPhotoField);
            // The edit label shows the lowercase form of the shared edit string.
            editPhotoLabel.setText(editPhotoLabel.getResources().getString(R.string.edit).toLowerCase());
        }

        public ImageView getPhotoView() {
            return photoView;
        }
    }

    @Override
    public int getItemViewType(int position) {

        ListItem item = locations.get(position);

        // The ListItem type doubles as the view type, which is why onCreateViewHolder switches on
        // the same values.
        return item.getType();
    }

    @Override
    public int getItemCount() {

        return locations.size();
    }

    @Override
    public long getItemId(int position) {

        // Ids equal positions; nothing here keeps them stable when the list changes.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        switch (type) {
            // Location rows
            case -1:
            case 1:
            case 2:
            case 3:
            case 6: {

                // All location types share one layout, and the whole row reports clicks to
                // clickListener.
                View view = inflater.inflate(R.layout.location_with_label, parent, false);
                view.setOnClickListener(clickListener);

                return new LocationViewHolder(view);
            }

            case 0: {

                // Type 0 is a section header; types 7 and 5 reuse LabelViewHolder with their own
                // layouts, and type 5 has no binding case, so it shows its layout as inflated.
                View view = inflater.inflate(R.layout.location_header, parent, false);

                return new LabelViewHolder(view);
            }

            case 7: {

                View view = inflater.inflate(R.layout.location_service_header, parent, false);

                return new LabelViewHolder(view);
            }

            case 5: {

                View view = inflater.inflate(R.layout.location_separator, parent, false);

                return new LabelViewHolder(view);
            }
            case 4: {

                View view = inflater.inflate(R.layout.publish_location, parent, false);

                return new PublishLocationViewHolder(view);
            }

            case 8: {

                View view = inflater.inflate(R.layout.label_with_edittext, parent, false);


                return new MoodViewHolder(view);
            }

            case 9: {
                View view = inflater.inflate(R.layout.label_with_imageview, parent, false);
                return new PhotoViewHolder(view);
            }
        }

        // Any type not listed above yields no holder.
        return null;
    }

    /**
     * It applies the text color for location items in dynamic tab.
     *
     * @param view        TextView
     * @param item        List Item
     * @param itemEnabled Boolean
     */
    private void applyTextColor(View view, ListItem item, boolean itemEnabled, int color) {

        // The view is cast to TextView, which the SwitchCompat passed for publish rows also is.
        if (itemEnabled) {
            // A color of -1 maps to PrimaryContentText and any other value is used as a color
            // resource id; disabled views always get DimmedText instead.
            int colorId = (color == -1) ? R.color.PrimaryContentText : color;
            ((TextView) view).setTextColor(ColorUtils.getColor(context, colorId));
        } else {
            ((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.DimmedText));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder item, int position) {

        ListItem listItem = locations.get(position);

        int type = listItem.getType();

        switch (type) {
            case -1:
            case 1:
            case 2:
            case 3:
            case 6: {

                LocationViewHolder locationHolder = (LocationViewHolder) item;

                // The subtitle is always hidden for location rows; the status line appears only
                // when the item has a tag.
                locationHolder.subtitleView.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(listItem.getTag())) {

                    locationHolder.statusView.setVisibility(View.VISIBLE);
                    locationHolder.statusView.setText(listItem.getTag());
                    // Context.getColor exists only from API 23, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        locationHolder.statusView.setTextColor(context.getColor(R.color.TertiaryContentText));
                    }
                } else {

                    locationHolder.statusView.setVisibility(View.GONE);
                }

                String locAddress;
                if (!TextUtils.isEmpty(listItem.getDisplayText())) {
                    locAddress=listItem.getDisplayText();
                } else {
                    locAddress="";
                }
                // Text and display text are joined by a space, so an item with text Home and no
                // display text shows "Home " with a trailing space.
                locationHolder.titleView.setText(listItem.getText() + " " + locAddress);

                // Dim the list items while the automatic location mode is on
                boolean dynamic;
                if (PresenceManager.getInstance().getLocationMode() != PresenceManager.LocationMode.AUTOMATIC_LOCATION) {
                    dynamic = true;
                } else {
                    dynamic = false;
                }
                // The title color comes from the item itself while subtitle and status use
                // TertiaryContentText; all three turn DimmedText in automatic mode.
                applyTextColor(locationHolder.titleView, listItem, dynamic, listItem.getColor());
                applyTextColor(locationHolder.subtitleView, listItem, dynamic,
                        R.color.TertiaryContentText);
                applyTextColor(locationHolder.statusView, listItem, dynamic,
                        R.color.TertiaryContentText);

                locationHolder.checkBox.setVisibility(View.GONE);
                // && binds tighter than ||, so types 6 and 3 always show the checkbox, while type
                // -1 shows it only when the item is selected.
                if (type == 6 || type == 3 || type == -1 && listItem.isSelected()) {

                    locationHolder.checkBox.setChecked(listItem.isSelected());
                    locationHolder.checkBox.setVisibility(View.VISIBLE);
                }

                // The item is stored as a tag on the checkbox's root view so click handling can
                // recover the bound ListItem from the view.
                locationHolder.checkBox.getRootView().setTag(listItem);

                // A type 2 row whose text equals the add_label string becomes an add control with
                // an add icon; in automatic mode that control is disabled and drawn at 30%
                // opacity.
                if (type == 2
                        && context.getString(R.string.add_label)
                        .equals(listItem.getText())) {
                    locationHolder.checkBox.setButtonDrawable(
                            Utils.getWrappedTintedDrawable(R.drawable.action_add,
                                    R.color.PrimaryBackground));
                    locationHolder.checkBox.setVisibility(View.VISIBLE);
                    if (PresenceManager.getInstance()
                            .isLocationMode(PresenceManager.LocationMode.AUTOMATIC_LOCATION)) {
                        locationHolder.checkBox.setEnabled(false);
                        locationHolder.checkBox.setAlpha(0.3f);
                    } else {
                        locationHolder.checkBox.setEnabled(true);
                        locationHolder.checkBox.setAlpha(1.0f);
                    }
                }

                // Only type 6 rows can be swiped to delete; the automatic-mode check below runs
                // after this and turns swipe off again, so it must stay after this block.
                if (type == 6) {
                    locationHolder.swipeLayout.setSwipeEnabled(true);
                } else {
                    locationHolder.swipeLayout.setSwipeEnabled(false);
                }
                // The delete button carries the item and shares clickListener with the row, so the
                // listener tells them apart by the clicked view.
                locationHolder.deleteButton.setTag(listItem);
                locationHolder.deleteButton.setOnClickListener(clickListener);

                if (PresenceManager.getInstance()
                        .isLocationMode(PresenceManager.LocationMode.AUTOMATIC_LOCATION)) {
                    locationHolder.swipeLayout.setSwipeEnabled(false);
                }

                break;
            }

            case 0: {
                LabelViewHolder labelHolder = (LabelViewHolder) item;
                // Header text may be a SpannableString; only then is a link movement method set,
                // so spans holding links respond to taps.
                CharSequence stringBuilder = listItem.getText();

                labelHolder.labelView.setText(stringBuilder);
                labelHolder.labelView
                        .setTextColor(ColorUtils.getColor(context, R.color.AccentText));

                if (stringBuilder instanceof SpannableString) {
                    labelHolder.labelView.setMovementMethod(LinkMovementMethod.getInstance());
                }

                break;
            }

            case 7: {
                LabelViewHolder labelHolder = (LabelViewHolder) item;
                CharSequence stringBuilder = listItem.getText();

                labelHolder.labelView.setText(stringBuilder);
                labelHolder.labelView
                        .setTextColor(ColorUtils.getColor(context, R.color.TertiaryContentText));

                break;
            }

            case 4: {
                // The switch is checked exactly when automatic mode is on, and its texts dim when
                // it is off, the reverse of the location rows.
                boolean enabled =
                        PresenceManager.getInstance().getLocationMode() == PresenceManager.LocationMode.AUTOMATIC_LOCATION;
                PublishLocationViewHolder publishHolder = (PublishLocationViewHolder) item;
                publishHolder.titleView.setText(listItem.getText() + " " + listItem.getContactName());
                publishHolder.subtitleView.setVisibility(View.GONE);
                publishHolder.timestampView.setVisibility(View.GONE);

                publishHolder.publishSwitch.setChecked(enabled);
                // Whether the user can toggle the switch is decided by the item, separately from
                // its checked state.
                publishHolder.publishSwitch.setEnabled(listItem.isEnabled());
                applyTextColor(publishHolder.titleView, listItem, enabled,
                        R.color.PrimaryContentText);
                applyTextColor(publishHolder.subtitleView, listItem, enabled,
                        R.color.TertiaryContentText);
                applyTextColor(publishHolder.timestampView, listItem, enabled,
                        R.color.TertiaryContentText);
                applyTextColor(publishHolder.publishSwitch, listItem, enabled,
                        R.color.TertiaryContentText);

                break;
            }

            case 8: {
                // The holder is remembered so getMoodText can read the current text later.
                moodHolder = (MoodViewHolder) item;

                moodHolder.titleView.setText(context.getString(R.string.mood_hint));

                moodHolder.titleView.setTextColor(ColorUtils.getColor(context, R.color.accent_dimmed_color));

                moodHolder.moodEdit.setText(listItem.getText());
                moodHolder.moodEdit.requestFocusFromTouch();


                // The cursor goes to the end of the text but never past mood_max_length: a text
                // longer than that limit puts the cursor at the limit.
                if (listItem != null && !TextUtils.isEmpty(listItem.getText())) {
                    if (listItem.getText().length() > context.getResources().getInteger(R.integer.mood_max_length)) {
                        moodHolder.moodEdit.setSelection(context.getResources().getInteger(R.integer.mood_max_length));
                    } else {
                        moodHolder.moodEdit.setSelection(listItem.getText().length());
                    }
                }

                break;
            }

            case 9: {
                PhotoViewHolder photoHolder = (PhotoViewHolder) item;

                photoHolder.getPhotoView().setContentDescription(context.getString(R.string.ctd_userPhoto));

                UserProfileData user = XsiSessionManager.getInstance().getUserProfileData();
                // The avatar is loaded only when a profile exists; otherwise the view keeps its
                // previous image.
                if (user != null) {
                    avatarLoader.loadForNames(user.getImpId(), photoHolder.getPhotoView(),
                            user.getFirstName(), user.getLastName(), 5);
                }

                // In limited mode the photo gets no click listener, so tapping it does nothing.
                photoHolder.getPhotoView().setOnClickListener(Utils.isLimitedMode() ? null : clickListener);

                break;
            }
        }
    }

    public String getMoodText() {
        // The text is read live from the EditText, not from the stored ListItem; the method
        // returns null until a mood row has been bound.
        if (null != moodHolder) {
            return moodHolder.getMoodEdit().getText().toString();
        }

        return null;
    }
}
