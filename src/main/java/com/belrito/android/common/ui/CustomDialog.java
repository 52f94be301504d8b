/*
 * Builds a dialog whose content is assembled in code. Builder gathers the title, message and
 * button settings, and create() constructs the dialog and then a vertical layout of title,
 * message, optional custom view and button bar. Each configured button's view id is replaced with
 * the matching DialogInterface.BUTTON_ constant, and the dialog itself is its click listener, so
 * onClick can tell the buttons apart by id. A button with a listener hands the click to it; a
 * button without one dismisses the dialog. Builder settings are read only when create() runs.
 */
package com.belrito.android.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.common.library.ui.res.R;

import com.belrito.android.theme.ContactUtils;

public class CustomDialog extends Dialog implements View.OnClickListener {

    /**
     * Null listeners are allowed; onClick then dismisses instead.
     */
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener positiveListener;

    protected CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setNeutralListener(DialogInterface.OnClickListener neutralListener){
        this.neutralListener = neutralListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    /**
     * The id is the one buildButtonBar assigned, so it is one of the three BUTTON_ constants;
     * clicks from any other view fall through and do nothing. When a listener is present, this
     * code leaves the dialog open and the listener decides what happens.
     */
    @Override
    public void onClick(View v) {
        int which = v.getId();
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                if(this.neutralListener != null){
                    this.neutralListener.onClick(this, which);
                }else{
                    dismiss();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (this.negativeListener != null) {
                    this.negativeListener.onClick(this, which);
                } else {
                    dismiss();
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (this.positiveListener != null) {
                    this.positiveListener.onClick(this, which);
                } else {
                    dismiss();
                }
                break;
        }
    }

    public static class Builder {

        private CharSequence title;
        private Context context;
        private String message;
        /**
         * Theme passed to the dialog constructor in create().
         */
        private int theme = R.style.Dialog_Alert;
        private View customView;
        private LinearLayout titleLayout;
        private TextView messageView;
        private LinearLayout contentLayout;
        /**
         * Both default to false, so unless changed, the back key and touches outside the dialog do
         * not close it.
         */
        private boolean cancelable = false;
        private boolean canceledOnTouchOutside = false;

        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;

        /**
         * -1 marks a button with no text. buildButtonBar shows a button only when its text
         * resource is above -1, and positiveColorRes likewise overrides the color only above -1.
         */
        private int positiveTextRes = -1;
        private int positiveColorRes = -1;
        private int neutralTextRes = -1;
        private int negativeTextRes = -1;

        private boolean multiLineButtons;
        /**
         * Must exist before the button bar is built, because each button registers it as its click
         * listener.
         */
        CustomDialog dialog = null;
        private RelativeLayout buttonBar;

        public Builder(Context c) {
            this.context = c;
        }

        /**
         * The dialog is constructed before the content view because buildButtonBar passes the
         * dialog to setOnClickListener; building the content first would register a null or stale
         * listener. Each call builds a new dialog and layout from the current settings.
         */
        public CustomDialog create() {
            dialog = new CustomDialog(context, theme);
            contentLayout = buildContentView();
            dialog.setContentView(contentLayout);
            dialog.setPositiveListener(positiveListener);
            dialog.setNeutralListener(neutralListener);
            dialog.setNegativeListener(negativeListener);
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Unlike setMessage(int), this makes no check on the resource id.
         */
        public Builder setTitle(int titleRes) {
            this.title = context.getString(titleRes);
            return this;
        }

        public Builder setCancelable(boolean cancelable){
            this.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Negative ids are ignored, so setMessage(-1) keeps any message set earlier.
         */
        public Builder setMessage(int messageRes) {
            if (messageRes > -1) {
                this.message = context.getString(messageRes);
            }
            return this;
        }

        /**
         * Passing -1 with a listener still makes buildButtonBar inflate the bar, but this button
         * stays unconfigured.
         */
        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener positiveListener) {
            this.positiveTextRes = textRes;
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * Children are added in a fixed order: title, message, custom view, buttons. An empty
         * title or message adds no view. The custom view gets weight 1, so it takes whatever
         * height the others leave.
         */
        private LinearLayout buildContentView() {
            LinearLayout actualContentLayout = new LinearLayout(context);
            actualContentLayout.setOrientation(LinearLayout.VERTICAL);
            if (!TextUtils.isEmpty(title)) {
                titleLayout = new LinearLayout(context);
                titleLayout.setOrientation(LinearLayout.VERTICAL);
                TextView vTitle = new TextView(context);
                vTitle.setText(title);
                vTitle.setTextAppearance(context, R.style.TextAppearance_DialogTitle);
                int padding = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetXXLarge);
                int paddingV = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetLarge);
                // Horizontal padding uses the XXLarge offset, vertical padding the Large one.
                vTitle.setPadding(padding, paddingV, padding, paddingV);
                vTitle.setTypeface(null, Typeface.BOLD);
                titleLayout.addView(vTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                actualContentLayout.addView(titleLayout, params);
            }

            if (!TextUtils.isEmpty(message)) {
                messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextAppearance(context, R.style.TextAppearance_DialogMessage);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                int topPadding = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetXLarge);
                int horizontalPadding = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetXXLarge);
                params.topMargin = topPadding;
                // Bottom, left and right margins all use the XXLarge offset; only the top uses
                // XLarge.
                params.bottomMargin = horizontalPadding;
                params.leftMargin = horizontalPadding;
                params.rightMargin = horizontalPadding;
                params.gravity = Gravity.TOP;
                actualContentLayout.addView(messageView, params);
            }

            if (customView != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                int leftMargin = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetSmall);
                int rightMargin = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetSmall);
                params.leftMargin = leftMargin;
                params.rightMargin = rightMargin;
                params.weight = 1;
                actualContentLayout.addView(customView, params);
            }

            buttonBar = buildButtonBar();
            if (buttonBar != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                actualContentLayout.addView(buttonBar, params);
            }
            // Keeps the dialog at least minDialogWidth wide even with short content.
            actualContentLayout.setMinimumWidth(ContactUtils.getDimensionPixelOffset(context, R.dimen.minDialogWidth));
            return actualContentLayout;
        }

        /**
         * Returns null, and so no button bar, only when none of the three buttons has a text
         * resource or a listener. Otherwise the bar is inflated, and each button whose text
         * resource is above -1 gets the accent text color, its BUTTON_ id, its text, visibility
         * and the dialog as click listener.
         */
        private RelativeLayout buildButtonBar() {
            if (positiveTextRes == -1 && positiveListener == null &&
                    neutralTextRes == -1 && neutralListener == null &&
                    negativeTextRes == -1 && negativeListener == null) {
                return null;
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_button_bar, null);
            Button btnPositive;
            Button btnNeutral;
            Button btnNegative;

            if (positiveTextRes > -1) {
                btnPositive = (Button) layout.findViewById(R.id.button_positive);
                btnPositive.setTextColor(com.belrito.android.common.calls.controller.CallController.getInstance().getColorProvider().getAccentColor(context));
                // Changing the id is what lets CustomDialog.onClick switch on v.getId(); the
                // findViewById lookup must happen before this line.
                btnPositive.setId(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setText(context.getString(positiveTextRes));
                // The explicit color, when set, overrides the accent color applied above.
                if(positiveColorRes > -1){
                	btnPositive.setTextColor(ContextCompat.getColor(context, positiveColorRes));
                }
                btnPositive.setVisibility(View.VISIBLE);
                btnPositive.setOnClickListener(dialog);
                if (multiLineButtons) {
                    setTwoLineButton(btnPositive);
                }
            }
            if(neutralTextRes > -1){
                btnNeutral = (Button) layout.findViewById(R.id.button_neutral);
                btnNeutral.setTextColor(com.belrito.android.common.calls.controller.CallController.getInstance().getColorProvider().getAccentColor(context));
                btnNeutral.setId(DialogInterface.BUTTON_NEUTRAL);
                btnNeutral.setText(context.getString(neutralTextRes));
                btnNeutral.setVisibility(View.VISIBLE);
                btnNeutral.setOnClickListener(dialog);
                if(multiLineButtons){
                    setTwoLineButton(btnNeutral);
                }
            }
            if (negativeTextRes > -1) {
                btnNegative = (Button) layout.findViewById(R.id.button_negative);
                btnNegative.setTextColor(com.belrito.android.common.calls.controller.CallController.getInstance().getColorProvider().getAccentColor(context));
                btnNegative.setId(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setText(context.getString(negativeTextRes));
                btnNegative.setVisibility(View.VISIBLE);
                btnNegative.setOnClickListener(dialog);
                if (multiLineButtons) {
                    setTwoLineButton(btnNegative);
                }
            }
            return layout;
        }

        /**
         * Fixes the button at exactly two lines and allows its text to wrap.
         */
        private void setTwoLineButton(Button btn) {
            btn.setLines(2);
            btn.setMaxLines(2);
            btn.setSingleLine(false);
        }

    }

}
