/*
 * Shows a full-screen popup dial pad over an anchor view, reports each pressed key to a
 * DigitListener and echoes it into a digits text field. setupViews inflates the layout, wires the
 * twelve keys for both click and hardware-key input, and sizes the dialer with margins that depend
 * on orientation. Clicks are routed by view type in onClick, and key presses go through onKey,
 * which accepts only the digits, star and pound. dismiss clears the echoed digits, so each show
 * starts from the digits passed in or from an empty field.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.theme.ContactUtils;
import com.belrito.android.theme.StateDrawables;

import org.belrito.common.ui.R;

public class DialpadPopup extends PopupWindow implements View.OnClickListener,
        View.OnKeyListener {

    /**
     * Receives one character per key press: a digit, '*' or '#'.
     */
    public interface DigitListener {

        void onDigit(char digit);

    }

    private Context context;
    private View contentView;
    private LinearLayout dialerLayout;
    private View anchorView;
    private TextView digitsText;
    private DigitListener listener;

    public DialpadPopup(Context context, View anchorView,
                        DigitListener listener) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        setupViews();
        this.listener = listener;
    }

    private void setupViews() {

        contentView = View.inflate(context, R.layout.call_popup, null);
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(contentView);

        RelativeLayout relativeLayout = (RelativeLayout) contentView.findViewById(R.id.dialpad_container);
        // The container and the dialer both listen for clicks so onClick can tell a tap on the
        // backdrop from a tap inside the pad.
        relativeLayout.setOnClickListener(this);

        dialerLayout = (LinearLayout) contentView.findViewById(R.id.dialpad_dialer);
        dialerLayout.setOnClickListener(this);

        LinearLayout actionsLayout = (LinearLayout) contentView.findViewById(R.id.call_popup_dial_actions);
        actionsLayout.setBackground(StateDrawables.insetLayerDrawable(context));

        setupButton(R.id.button1);
        setupButton(R.id.button2);
        setupButton(R.id.button3);
        setupButton(R.id.button4);
        setupButton(R.id.button5);
        setupButton(R.id.button6);
        setupButton(R.id.button7);
        setupButton(R.id.button8);
        setupButton(R.id.button9);
        setupButton(R.id.buttonstar);
        setupButton(R.id.button0);
        setupButton(R.id.buttonpound);

        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
        setTouchable(true);
        setFocusable(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int marginSize;
        // Portrait uses 80dp above and below and the large view offset at the sides; landscape
        // swaps them, with the large offset above and below and 160dp at the sides, which keeps
        // the pad narrower on a wide screen.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            marginSize = 80;
            params.bottomMargin = ContactUtils.dpToPx(context, marginSize);
            params.topMargin = ContactUtils.dpToPx(context, marginSize);
            marginSize = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetLarge);
            params.leftMargin = marginSize;
            params.rightMargin = marginSize;
        } else {
            marginSize = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetLarge);
            params.bottomMargin = marginSize;
            params.topMargin = marginSize;
            marginSize = 160;
            params.leftMargin = ContactUtils.dpToPx(context, marginSize);
            params.rightMargin = ContactUtils.dpToPx(context, marginSize);
        }
        dialerLayout.setLayoutParams(params);

        digitsText = (TextView) contentView.findViewById(R.id.call_popup_digitsText);
    }

    private void setupButton(int buttonId) {
        // Each key view must exist in the layout; the first character of its tag is the digit that
        // onClick sends.
        View button = contentView.findViewById(buttonId);
        button.setBackground(StateDrawables.buttonDrawable(context));
        button.setOnClickListener(this);
        button.setOnKeyListener(this);
    }

    @Override
    public void dismiss() {
        // Clearing here means a later show without digits opens with an empty field.
        digitsText.setText("");
        digitsText.setCursorVisible(false);
        super.dismiss();
    }

    public void show(String digits) {
        // Placed at the top centre and shifted down by the anchor's top edge within its parent.
        super.showAtLocation(anchorView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                anchorView.getTop());
        // Null or empty digits leave the field as it is.
        if (!TextUtils.isEmpty(digits)) {
            digitsText.setText(digits);
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks on the dialer's own LinearLayout are ignored, so taps between keys do not close
        // the pad.
        if (v instanceof LinearLayout) {
            return;
        }

        // A click on the background container outside the dialer closes the popup
        if (v instanceof RelativeLayout && !(v instanceof ButtonLabelLayout)) {
            dismiss();
        }

        // Untagged views stop here; a tagged view sends the first character of its tag.
        String tag = (String) v.getTag();
        if (tag == null)
            return;

        // With no listener the digit is neither sent nor echoed.
        if (listener != null) {
            listener.onDigit(tag.charAt(0));
            digitsText.setText(TextUtils.concat(digitsText.getText()
                    + String.valueOf(tag.charAt(0))));
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // getUnicodeChar gives 0 for keys with no character, which fails the check below.
            char c = (char) event.getUnicodeChar();
            if (c == '0' || c == '1' || c == '2' || c == '3' || c == '4'
                    || c == '5' || c == '6' || c == '7' || c == '8' || c == '9'
                    || c == '*' || c == '#') {
                if (listener != null) {
                    listener.onDigit(c);
                    digitsText
                            .setText(TextUtils.concat(digitsText.getText() + String.valueOf(c)));
                }
            }
        }
        // Returning false leaves the key event unconsumed, so default handling still runs.
        return false;
    }

    public String getDigits() {
        // Returns the echoed digits, or null when no digits view was found.
        return digitsText != null ? digitsText.getText().toString() : null;
    }

}
