/*
 * Binds a list of SettingItem objects to a RecyclerView of preference rows. Each item's type
 * number picks the row layout and ViewHolder class in onCreateViewHolder and the binding branch in
 * onBindViewHolder. Rows include labels, status values, switches, check marks, buttons, subtitles,
 * swipe-to-delete entries, a linked disclaimer and editable text fields. Text edits flow back into
 * the items through per-position EditTextWatcher objects. Switch and delete-button listeners come
 * from the caller and are read at bind time, so set them before the list binds. Adapter fields
 * keep state shared by all rows: which text field had focus, its selection, and which swipe row is
 * open.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.SettingItem;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class PreferencesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Backing list, replaced by setItems or setItemsQuietly. Positions index straight into it, and
     * the position-based text watchers look their item up in it at edit time.
     */
    private ArrayList<SettingItem> items;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private int itemCount;
    private View.OnClickListener clickListener;
    private final Context context;
    /**
     * The swipe row that most recently started opening. It is shared across holders so that
     * opening one row can close the previous one.
     */
    private SwipeLayout openSwipeLayout;
    /**
     * Text watchers keyed by a string built from the edit-text id resource and the row position.
     * The map is created on the first edit-text bind and keeps one watcher per position across
     * view recycling.
     */
    private Hashtable<String, EditTextWatcher> watchersByTag;
    /**
     * Tag of the text field that last gained focus, or null once it lost focus. Each rebound edit
     * field compares its own tag against it to decide whether to restore focus or hide the
     * keyboard.
     */
    private String focusedTag;
    /**
     * Selection range captured when a text field gained focus, reapplied when that field's row is
     * rebound.
     */
    private int selectionStart, selectionEnd;

    public PreferencesAdapter(Context context, ArrayList<SettingItem> items) {
        this.context = context;
        this.items = items;
        this.itemCount = items.size();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Used only as the click listener of swipe-row delete buttons, read each time such a row is
     * bound.
     */
    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Lets the caller set or clear the remembered focused field. The value must be a key built in
     * onBindViewHolder to match a field; null makes the next edit-text bind hide the keyboard.
     */
    public void setFocusedTag(String tag){
        this.focusedTag = tag;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type number is the view type, so it must be one of the values
        // onCreateViewHolder handles.
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        View view;

        // Some types share a holder class but use different layouts: 2 and 1792 use
        // StatusViewHolder, 1, 1280 and 2304 use LabelViewHolder, and 256 and 1024 use
        // SubtitleViewHolder. Binding tells them apart by type, not by class.
        switch (viewType) {
            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_switch, parent, false);
                holder = new SwitchViewHolder(view);
                break;
            case 64:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_checked, parent, false);
                holder = new CheckedViewHolder(view);
                break;
            case 1792:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_status_ellipsize, parent, false);
                holder = new StatusViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_status, parent, false);
                holder = new StatusViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_label, parent, false);
                holder = new LabelViewHolder(view);
                break;
            case 16:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_positivebtn, parent, false);
                holder = new PositiveButtonViewHolder(view);
                break;
            case 32:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_negativebtn, parent, false);
                holder = new NegativeButtonViewHolder(view);
                break;
            case 128:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_separator, parent, false);
                // Separator rows carry no content, so accessibility services skip them.
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                holder = new SeparatorViewHolder(view);
                break;
            case 256:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_subtitle, parent, false);
                holder = new SubtitleViewHolder(view);
                break;
            case 1024:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_label_multiline, parent, false);
                holder = new SubtitleViewHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_edittext, parent, false);
                holder = new EditTextViewHolder(view);
                break;
            case 1280:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_label, parent, false);
                holder = new LabelViewHolder(view);
                break;
            case 1536:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_checked_and_scroll, parent, false);
                holder = new SwipeViewHolder(view);
                break;
            case 2304:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_dummy, parent, false);
                holder = new LabelViewHolder(view);
                break;

            case 2048:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_spannable_text, parent, false);
                holder = new SpannableViewHolder(view);
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SettingItem item = (SettingItem) getItem(position);
        final int type = getItemViewType(position);
        // Every row view carries its type as a tag and takes the item's enabled state before the
        // type-specific branch runs. Each branch checks the holder class before casting.
        holder.itemView.setTag(type);
        holder.itemView.setEnabled(item.isEnabled());

        if (type == 1) {
            if (holder instanceof LabelViewHolder) {
                LabelViewHolder labelHolder = (LabelViewHolder) holder;
                labelHolder.label.setText(item.getTitle());
            }
        }else if(type == 2304){
            // On tablets in landscape the spacer row takes 30% of the screen height
            if(org.belrito.iris.util.Utils.isTabletLandscape()) {
                // The cast truncates, so a 1201-pixel-high screen gives 360.3 and a 360-pixel
                // label height. Outside tablet landscape the label's layout params are left as
                // they are.
                DisplayMetrics displaymetrics = org.belrito.iris.util.Utils.getContext().getResources().getDisplayMetrics();
                RelativeLayout.LayoutParams mResizedLayout = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, (int) (displaymetrics.heightPixels * 0.30));

                if (holder instanceof LabelViewHolder) {

                    ((LabelViewHolder) holder).label.setLayoutParams(mResizedLayout);
                }
            }
        }else if ((type == 2) || (type==1792)) {
            if (holder instanceof StatusViewHolder) {
                StatusViewHolder statusHolder = (StatusViewHolder) holder;
                statusHolder.label.setText(item.getTitle());
                // An empty or null subtitle hides the sub-label, so a recycled row never shows the
                // previous item's subtitle.
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    statusHolder.subLabel.setText(item.getSubtitle());
                    statusHolder.subLabel.setVisibility(View.VISIBLE);
                } else {
                    statusHolder.subLabel.setVisibility(View.GONE);
                }
                statusHolder.statusLabel.setText(item.getValue());

                // The enabled state is copied onto all three texts so the whole row follows the
                // item, not just the row view.
                statusHolder.label.setEnabled(item.isEnabled());
                statusHolder.subLabel.setEnabled(item.isEnabled());
                statusHolder.statusLabel.setEnabled(item.isEnabled());
            }
        } else if (type == 4) {
            if (holder instanceof EditTextViewHolder) {
                EditTextViewHolder editTextHolder = (EditTextViewHolder) holder;
                editTextHolder.label.setText(item.getTitle());

                if(watchersByTag == null)
                    watchersByTag = new Hashtable<>();

                // A recycled holder may still carry a hint, gravity, enabled state, alpha or
                // length filter set by the special-title branches below. Each bind therefore first
                // restores the values captured when the holder was created.
                editTextHolder.editText.setInputType(item.getInputType());
                editTextHolder.label.setVisibility(View.VISIBLE);
                editTextHolder.editText.setHint(editTextHolder.defaultHint);
                editTextHolder.editText.setGravity(editTextHolder.defaultGravity);
                editTextHolder.editText.setEnabled(editTextHolder.defaultEnabled);
                editTextHolder.editText.setAlpha(1.0f);
                editTextHolder.editText.setFilters(editTextHolder.defaultFilters);

                // The field may still carry the watcher of the position it was last bound to.
                // Removing it stops edits here from writing into that older item.
                Object previousKey = editTextHolder.editText.getTag();
                EditTextWatcher previousWatcher = previousKey == null ? null : watchersByTag.get(previousKey);
                if (previousWatcher != null)
                    editTextHolder.editText.removeTextChangedListener(previousWatcher);
                // For an id resource value N and position 3 the key is "N_3". The same key tags
                // the field and the item and indexes the watcher map.
                final String key  = R.id.preference_edittext+"_"+position;
                EditTextWatcher watcher = watchersByTag.get(key);
                if (watcher == null) {
                    watcher = new EditTextWatcher(editTextHolder.editText, position);
                    watchersByTag.put(key, watcher);
                } else {
                    // An existing watcher is removed from this field first, so the add below never
                    // registers it twice.
                    editTextHolder.editText.removeTextChangedListener(watcher);
                }
                editTextHolder.editText.addTextChangedListener(watcher);
                // This tag is what the focus listener stores in focusedTag and what later binds
                // compare against.
                editTextHolder.editText.setTag(key);
                item.setTag(key);

                final String tag = (String) editTextHolder.editText.getTag();
                final View.OnFocusChangeListener focusListener = item.getOnFocusChangeListener();
                // Replaces any listener left by an earlier bind. On gaining focus it records the
                // field's tag and current selection; on losing focus it clears focusedTag. In both
                // cases it then forwards to the item's own listener, if there is one.
                editTextHolder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            String fTag = (String) v.getTag();

                            EditText editText = (EditText) v;
                            selectionStart = editText.getSelectionStart();
                            selectionEnd = editText.getSelectionEnd();
                            focusedTag = fTag;
                        } else {
                            focusedTag = null;
                        }

                        if (focusListener != null) focusListener.onFocusChange(v, hasFocus);
                    }
                });

                // The watcher is already attached, so setting the text fires afterTextChanged and
                // writes the same value back into the item.
                editTextHolder.editText.setText(item.getValue());
                // If this field is the remembered one and is not currently focused, a posted
                // runnable restores its selection, focus and soft keyboard. If no field is
                // remembered, a posted call hides the keyboard instead. Both run later on the
                // view's message queue.
                if (focusedTag != null) {
                    if (!editTextHolder.editText.isFocused() && focusedTag.equalsIgnoreCase(tag)) {
                        final EditText editText = editTextHolder.editText;
                        editTextHolder.editText.post(new Runnable() {
                            @Override
                            public void run() {
                                // Both ends must lie within the new text. With a saved range of
                                // 2..5 and a 4-character value, no selection is applied.
                                if(selectionStart<=editTextHolder.editText.length() &&
                                        selectionEnd<= editTextHolder.editText.length()) {
                                    editTextHolder.editText.setSelection(selectionStart,selectionEnd);
                                }
                                editTextHolder.editText.requestFocus();
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                } else
                {
                    final EditText hidingEditText = editTextHolder.editText;
                    editTextHolder.editText.post(() -> hideKeyboard(hidingEditText));
                }
                // The telephone title re-sets the text in formatted form. Because the watcher is
                // attached, the formatted text also becomes the item's value.
                if (item.getTitle().equals(context.getString(R.string.telephone_no))) {
                    editTextHolder.editText.setText(Utils.formatPhoneNumber(item.getValue()));
                }
                else if (context.getString(R.string.webex_url_pre_text).equalsIgnoreCase
                        (item.getTitle())){
                    // This title's row drops the label and shows the title as the hint. The field
                    // takes the item's enabled state and is dimmed to half alpha when disabled.
                    editTextHolder.label.setVisibility(View.GONE);
                    editTextHolder.editText.setHint(item.getTitle());
                    editTextHolder.editText.setGravity(Gravity.LEFT);
                    editTextHolder.editText.setEnabled(item.isEnabled());
                    editTextHolder.editText.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
                }
                else if(item.getTitle().equals(context.getString(R.string.this_phone_number))){
                    // A single LengthFilter replaces the default filters, so input stops at the
                    // length given by the integer resource.
                    final int THIS_PHONE_NUMBER_MAX_LENGTH = context.getResources()
                            .getInteger(R.integer.this_phone_number_max_length);
                    final InputFilter filter[] = new InputFilter[1];
                    filter[0] = new InputFilter.LengthFilter(THIS_PHONE_NUMBER_MAX_LENGTH);
                    editTextHolder.editText.setFilters(filter);
                }

                // Cleared explicitly when the item has no listener, so a recycled field does not
                // keep the previous item's action handler.
                if (item.getOnEditorActionListener() != null)
                    editTextHolder.editText.setOnEditorActionListener(item.getOnEditorActionListener());
                else
                    editTextHolder.editText.setOnEditorActionListener(null);
            }
        } else if (type == 16) {

            if (holder instanceof PositiveButtonViewHolder) {
                PositiveButtonViewHolder buttonHolder = (PositiveButtonViewHolder) holder;
                buttonHolder.label.setText(item.getTitle());

                // A non-zero layout rule repositions the button label inside a RelativeLayout
                // parent, using new params with match-parent width and wrap-content height.
                if (item.getLayoutRule() != 0 && buttonHolder.label.getParent() instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(item.getLayoutRule());
                    buttonHolder.label.setLayoutParams(params);
                }
            }
        } else if (type == 32) {
            if (holder instanceof NegativeButtonViewHolder) {
                NegativeButtonViewHolder buttonHolder = (NegativeButtonViewHolder) holder;
                buttonHolder.label.setText(item.getTitle());
            }
        } else if (type == 8) {
            if (holder instanceof SwitchViewHolder) {
                SwitchViewHolder switchHolder = (SwitchViewHolder) holder;
                switchHolder.label.setText(item.getTitle());
                // The position is stored under its own tag key, so the shared checked-change
                // listener can read which row's switch changed.
                switchHolder.slideSwitch.setTag(R.id.preference_slideswitch, position);


                // The listener is detached before setChecked so that restoring the item's state
                // during binding reports no change; it is reattached at the end.
                switchHolder.slideSwitch.setOnCheckedChangeListener(null);
                switchHolder.slideSwitch.setChecked(item.isChecked());

                if (item.isEnabled()) {
                    switchHolder.slideSwitch.setEnabled(true);
                } else {
                    switchHolder.slideSwitch.setEnabled(false);
                }
                switchHolder.slideSwitch.setOnCheckedChangeListener(checkedChangeListener);
            }
        } else if ((type == 64)) {
            if (holder instanceof CheckedViewHolder) {
                CheckedViewHolder checkedHolder = (CheckedViewHolder) holder;
                checkedHolder.label.setText(item.getTitle());
                if (item.isEnabled()) {
                    // Enabled items use the primary text colour and disabled ones the secondary
                    // colour.
                    checkedHolder.label.setTextColor(ColorUtils.getColor(checkedHolder.label.getContext(), R.color.PrimaryContentText));
                } else
                    checkedHolder.label.setTextColor(ColorUtils.getColor(checkedHolder.label.getContext(), R.color.SecondaryContentText));

                // The constructor made the check visible, so each bind sets its visibility from
                // the item's checked state.
                if (!item.isChecked()) {
                    checkedHolder.check.setVisibility(View.GONE);
                } else {
                    checkedHolder.check.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    checkedHolder.subLabel.setText(item.getSubtitle());
                    checkedHolder.subLabel.setVisibility(View.VISIBLE);
                } else {
                    checkedHolder.subLabel.setVisibility(View.GONE);
                }
            }

        } else if (type == 128) {
            if (holder instanceof SeparatorViewHolder) {

            }
        } else if (type == 1280) {
            if (holder instanceof LabelViewHolder) {
                LabelViewHolder labelHolder = (LabelViewHolder) holder;
                labelHolder.label.setText(item.getTitle());
                // API 16 and later use setBackground; older versions use setBackgroundDrawable
                // with the same drawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    holder.itemView.setBackground(item.getBackground());
                } else
                    holder.itemView.setBackgroundDrawable(item.getBackground());
            }
        } else if ((type == 1536)) {
            if (holder instanceof SwipeViewHolder) {
                SwipeViewHolder swipeHolder = (SwipeViewHolder) holder;
                swipeHolder.label.setText(item.getTitle());
                if (item.isEnabled()) {
                    // Here disabled items fall back to the tertiary text colour, unlike the
                    // checked rows, which use the secondary colour.
                    swipeHolder.label.setTextColor(ColorUtils.getColor(swipeHolder.label.getContext(), R.color.PrimaryContentText));
                } else
                    swipeHolder.label.setTextColor(ColorUtils.getColor(swipeHolder.label.getContext(), R.color.TertiaryContentText));
                if (!item.isChecked()) {
                    swipeHolder.check.setVisibility(View.GONE);
                } else {
                    swipeHolder.check.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    swipeHolder.subLabel.setText(item.getSubtitle());
                    swipeHolder.subLabel.setVisibility(View.VISIBLE);
                } else {
                    swipeHolder.subLabel.setVisibility(View.GONE);
                }


                // A holder is rebound many times but its SwipeLayout needs only one listener, so a
                // flag on the holder guards the registration.
                if (!swipeHolder.swipeListenerAdded) {
                    swipeHolder.swipeListenerAdded = true;
                    swipeHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onHandRelease(SwipeLayout swipeLayout, float leftOffset, float topOffset) {

                        }

                        // Only one row may stay swiped open: close the previous one
                        @Override
                        public void onStartOpen(SwipeLayout swipeLayout) {
                            if (openSwipeLayout != null && openSwipeLayout != swipeLayout)
                                openSwipeLayout.close(true);
                            openSwipeLayout = swipeLayout;
                        }

                        @Override
                        public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

                        }

                        @Override
                        public void onOpen(SwipeLayout swipeLayout) {

                        }

                        @Override
                        public void onStartClose(SwipeLayout swipeLayout) {

                        }

                        @Override
                        public void onClose(SwipeLayout swipeLayout) {

                        }
                    });
                }

                // The delete button carries the item as its tag, so the shared click listener can
                // read which entry was chosen.
                swipeHolder.deleteButton.setTag(item);
                swipeHolder.deleteButton.setOnClickListener(clickListener);
            }

        }
        // Types 256 and 1024 bind only the title. Because && binds tighter than ||, each type is
        // paired with its own holder check.
        if (type == 256 && (holder instanceof SubtitleViewHolder) ||
                type == 1024 && (holder instanceof SubtitleViewHolder))
        {
            SubtitleViewHolder subtitleViewHolder = (SubtitleViewHolder) holder;
            subtitleViewHolder.label.setText(item.getTitle());
        }

        if (type == 2048 && (holder instanceof SpannableViewHolder) ){

            SpannableViewHolder spannableViewHolder = (SpannableViewHolder) holder;

                // The disclaimer is a format string filled with the privacy-policy text. The URL
                // resource has its language placeholder replaced by the language-code resource.
                String text = String.format(context.getString(R.string.email_logs_disclaimer_message), context.getString(R.string.privacy_policy));
                SpannableString spannableString = new SpannableString(text);
                final String url = context.getString(R.string.privacy_policy_url).replace("%(Language)",
                        context.getString(R.string.language_code));

                // Without a URL the text is shown plain, with no link.
                if (TextUtils.isEmpty(url)) {
                    spannableViewHolder.label.setText(spannableString);
                } else {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // The link is drawn without an underline and keeps the link colour set
                            // below.
                            ds.setUnderlineText(false);
                        }
                    };
                    // The link covers the first occurrence of the policy text in the formatted
                    // message, so the message must contain it. If the message were "Read our
                    // Privacy Policy." the span would run from 9 to 9 + 14 = 23.
                    int startingIndex = spannableString.toString().indexOf(context.getString(R.string.privacy_policy));
                    int endingIndex = startingIndex + context.getString(R.string.privacy_policy).length();
                    spannableString.setSpan(clickableSpan, startingIndex, endingIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannableViewHolder.label.setText(spannableString);
                    // LinkMovementMethod routes taps on the span to its onClick, which opens the
                    // URL with ACTION_VIEW.
                    spannableViewHolder.label.setMovementMethod(LinkMovementMethod.getInstance());
                    spannableViewHolder.label.setLinkTextColor(ColorUtils.getColor(Utils.getContext(), R.color.PrimaryBackground));
                }
        }

    }

    /**
     * Hides the soft keyboard for the window the field is attached to. It is posted from
     * onBindViewHolder when no field is remembered as focused.
     */
    private void hideKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
    }

    @Override
    public int getItemCount() {
        // Counts the current list, so the count follows setItems and setItemsQuietly at once.
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /**
     * Case-insensitive search that returns the first match. Items with a null title are skipped; a
     * null list or no match returns null.
     */
    public SettingItem findItemByTitle(String title) {
        SettingItem item = null;
        if (items != null) {

            for (SettingItem settingItem : items) {
                String itemTitle = settingItem.getTitle();
                if (itemTitle != null && itemTitle.equalsIgnoreCase(title)) {
                    item = settingItem;
                    break;
                }
            }

        }
        return item;
    }

    public void setItems(ArrayList<SettingItem> items) {
        this.items = items;
        // Full refresh. It rebinds every edit field, which reruns the focus restore or keyboard
        // hiding.
        notifyDataSetChanged();
    }

    /**
     * Swaps the list without notifying, so the caller must notify the adapter before the
     * RecyclerView shows the new items. The text watchers write into the new list from the next
     * edit on.
     */
    public void setItemsQuietly(ArrayList<SettingItem> items)
    {
        this.items = items;
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        public LabelViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.label);
        }
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private TextView subLabel;
        private TextView statusLabel;

        public StatusViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.label);
            subLabel = (TextView) view.findViewById(R.id.subLabel);
            statusLabel = (TextView) view.findViewById(R.id.status);

            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            // The trailing arrow is tinted once, when the holder is created.
            Utils.tintImage(arrow, R.color.TertiaryContentText);
        }

    }

    /**
     * Captures the inflated field's gravity, hint, filters and enabled state once, so each bind
     * can undo changes made for a previous item.
     */
    public class EditTextViewHolder extends RecyclerView.ViewHolder {
        private EditText editText;
        private int defaultGravity;
        private CharSequence defaultHint;
        private InputFilter[] defaultFilters;
        private boolean defaultEnabled;
        private TextView label;

        public EditTextViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.label);
            editText = (EditText) view.findViewById(R.id.editText);
            defaultGravity = editText.getGravity();
            defaultHint = editText.getHint();
            defaultFilters = editText.getFilters();
            defaultEnabled = editText.isEnabled();
        }

    }

    public class PositiveButtonViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        public PositiveButtonViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.label);
            // The button colour is applied once per holder, not on each bind.
            label.setTextColor(ColorUtils.getColor(context, R.color.PrimaryButton));
        }
    }

    public class NegativeButtonViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        public NegativeButtonViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.label);
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        SwitchCompat slideSwitch;

        public SwitchViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.label);
            slideSwitch = (SwitchCompat) view.findViewById(R.id.slideswitch);

            // The switch is tinted once per holder with the primary button colour.
            ColorUtils.tintSwitch(slideSwitch, ColorUtils.getColor(view.getContext(), R.color.PrimaryButton));
        }

    }

    public class CheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView check;
        private TextView subLabel;

        public CheckedViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.label);
            subLabel = (TextView) view.findViewById(R.id.subLabel);
            check = (ImageView) view.findViewById(R.id.check);
            Utils.tintImage(check, R.color.PrimaryBackground);
            // The check starts visible; every bind then sets its visibility from the item's
            // checked state.
            check.setVisibility(View.VISIBLE);
        }
    }

    public class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public SeparatorViewHolder(View view) {
            super(view);
        }

    }

    public class SubtitleViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public SubtitleViewHolder(View view) {
            super(view);

            label = (TextView) view.findViewById(R.id.label);
        }

    }

    public class SwipeViewHolder extends RecyclerView.ViewHolder {

        private SwipeLayout swipeLayout;
        /**
         * Set once the swipe listener is registered, so later binds of this holder skip
         * registration.
         */
        private boolean swipeListenerAdded;
        private TextView label;
        private TextView subLabel;
        private ImageView check;
        private Button deleteButton;

        public SwipeViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.label);
            subLabel = (TextView) view.findViewById(R.id.subLabel);
            check = (ImageView) view.findViewById(R.id.check);
            deleteButton = (Button) view.findViewById(R.id.swipeDelete);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
            Utils.tintImage(check, R.color.PrimaryBackground);
            check.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes each edit into the item at a fixed position. The item is looked up through getItem
     * when the change happens, not held, so after a list swap the watcher updates the new list's
     * item at that position.
     */
    class EditTextWatcher implements TextWatcher {

        private int position;
        private final EditText editText;

        public EditTextWatcher(EditText editText, int position) {
            this.editText = editText;
            this.position = position;
        }


        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Edits that arrive after the list shrank below this position are ignored rather than
            // failing on a missing index.
            if (position >= getItemCount()) return;
            SettingItem item = (SettingItem) getItem(position);
            String value = editable.toString();
              item.setValue(value);


        }
    }

    public class SpannableViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        public SpannableViewHolder(View view) {
            super(view);
            this.label = (TextView) view.findViewById(R.id.label);
        }
    }
}
