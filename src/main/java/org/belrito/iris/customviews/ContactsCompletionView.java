package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.model.ChatContact;

import org.belrito.iris.util.Utils;

/**
 * Recipient field: each chosen contact becomes a chip with its name. Chips past the token limit
 * are drawn in the limit colour, the others in the default colour. With editing off, typed text
 * that matches no suggestion makes no chip; with deletion off, chips can't be deleted by keys.
 */
public class ContactsCompletionView extends TokenCompleteTextView<ChatContact> {

    private int maxTokenLimit = Integer.MAX_VALUE;
    private int defaultTextColor;
    private int limitColor;
    private boolean editingEnabled = true;
    private boolean deletionEnabled = true;

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultTextColor = getCurrentTextColor();
        limitColor = defaultTextColor;
    }

    public void setMaxTokenLimit(int maxTokenLimit) {
        this.maxTokenLimit = maxTokenLimit;
    }

    public void setDefaultTextColor(int color) {
        this.defaultTextColor = color;
    }

    public void setLimitColor(int color) {
        this.limitColor = color;
    }

    public void setEditingEnabled(boolean enabled) {
        this.editingEnabled = enabled;
    }

    public void setDeletionEnabled(boolean enabled) {
        this.deletionEnabled = enabled;
    }

    @Override
    public boolean isTokenRemovable(ChatContact token) {
        return deletionEnabled;
    }

    @Override
    protected View getViewForObject(ChatContact contact) {
        TextView chip = new TextView(getContext());
        String name = Utils.getDisplayName(contact); // the display name, else first and last name
        chip.setText(name == null || name.isEmpty() ? contact.getJid() : name);
        chip.setTextColor(getObjects().size() >= maxTokenLimit ? limitColor : defaultTextColor);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        chip.setBackgroundResource(R.drawable.mood_bg);
        int padding = getResources().getDimensionPixelSize(R.dimen.viewOffsetSmall);
        chip.setPadding(padding, 0, padding, 0);
        return chip;
    }

    @Override
    protected ChatContact defaultObject(String completionText) {
        if (!editingEnabled || completionText.trim().isEmpty()) {
            return null;
        }
        ChatContact contact = new ChatContact();
        contact.setJid(completionText.trim());
        return contact;
    }
}
