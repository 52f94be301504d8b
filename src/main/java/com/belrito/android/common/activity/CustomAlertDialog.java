/*
 * Builds and shows a modal alert dialog made of an optional title, message, custom view and a bar
 * of up to three buttons. Callers configure the nested Builder, then call create(), which makes
 * the dialog first and then builds its views, because the button bar registers that dialog as each
 * button's click listener. Each button's view id is replaced by the matching DialogInterface
 * button constant, so the dialog's onClick can route a click to the listener stored for that
 * button. A button with no listener simply dismisses the dialog.
 */
package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.theme.ContactUtils;

import org.belrito.common.ui.R;

/**
 * A custom alert dialog with optional positive, neutral and negative buttons.
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Stays null unless a listener was given; null means a click on this button only dismisses.
	 */
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener neutralListener;
	private DialogInterface.OnClickListener negativeListener;
	
	
	protected CustomAlertDialog(Context context, int theme) {
		
		super(context, theme);
	}
	
	
	public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
		
		this.negativeListener = negativeListener;
	}
	
	
	public void setNeutralListener(DialogInterface.OnClickListener neutralListener) {
		
		this.neutralListener = neutralListener;
	}
	
	
	public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
		
		this.positiveListener = positiveListener;
	}
	
	
	/**
	 * Switches on the view id, which buildButtonBar set to BUTTON_POSITIVE, BUTTON_NEGATIVE or
	 * BUTTON_NEUTRAL. When a listener exists it is called in place of dismiss(), so that listener
	 * must close the dialog itself if it should close.
	 */
	@Override
	public void onClick(View v) {
		
		final int id = v.getId();
		
		switch (id) {
			
			case DialogInterface.BUTTON_POSITIVE:
				
				if (positiveListener != null) {
					
					positiveListener.onClick(this, id);
				}
				else {
					
					dismiss();
				}
				break;
				
			case DialogInterface.BUTTON_NEGATIVE:
				
				if (negativeListener != null) {
					
					negativeListener.onClick(this, id);
				}
				else {
					
					dismiss();
				}
				break;
				
			case DialogInterface.BUTTON_NEUTRAL:
				
				if (neutralListener != null) {
					
					neutralListener.onClick(this, id);
				}
				else {
					
					dismiss();
				}
				break;
				
			// Views whose id is not one of the three button constants are ignored.
			default:
				break;
		}
	}
	
	
	/**
	 * The builder class used to build a custom alert dialog.
	 */
	public static class Builder {
		
		private Context context;
		
		/**
		 * Both cancel flags default to false, so back presses and outside taps leave the dialog
		 * open unless the caller enables them.
		 */
		private boolean cancelable = false;
		
		private boolean canceledOnTouchOutside = false;
		
		private CharSequence title;
		
		private String message;
		
		private OnCancelListener cancelListener;
		
		private View customView;
		
		private boolean multiLineButtons;
		
		private DialogInterface.OnClickListener positiveListener;
		
		private DialogInterface.OnClickListener neutralListener;
		
		private DialogInterface.OnClickListener negativeListener;
		
		// view components
		private TextView messageView;
		
		private LinearLayout titleLayout;
		
		private LinearLayout contentLayout;
		
		private RelativeLayout buttonBar;
		
		/**
		 * Together with inverse, picks the text appearances for the title and message; see
		 * isInverse().
		 */
		private int theme = R.style.Dialog_Alert_Light;
		
		private boolean inverse = false;
		
		/**
		 * -1 means no button text was given; only ids above -1 get a configured, visible button.
		 */
		private int positiveButtonTextId = -1;
		
		private int positiveButtonColorId = -1;
		
		private int neutralButtonTextId = -1;
		
		private int negativeButtonTextId = -1;
		
		
		public Builder(Context context) {
			
			this.context = context;
		}
		
		
		/**
		 * Each call makes a new dialog and rebuilds every view. The dialog is assigned before
		 * buildContentLayout runs, because buildButtonBar passes it to setOnClickListener. Flags
		 * such as multiLineButtons must therefore be set before this call. A custom view is added
		 * to each new layout, so calling create() again with the same custom view would add a view
		 * that already has a parent, which ViewGroup.addView rejects.
		 */
		public CustomAlertDialog create() {
			
			dialog = new CustomAlertDialog(context, theme);
			contentLayout = buildContentLayout();
			dialog.setContentView(contentLayout);
			dialog.setPositiveListener(positiveListener);
			dialog.setNeutralListener(neutralListener);
			dialog.setNegativeListener(negativeListener);
			dialog.setOnCancelListener(cancelListener);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			return dialog;
		}
		
		
		public Builder setCustomView(View customView) {
			
			this.customView = customView;
			return this;
		}
		
		
		/**
		 * Clears inverse, so with this theme isInverse() returns false and the normal text
		 * appearances are used.
		 */
		public Builder useIncomingCallTheme() {
			
			theme = R.style.Dialog_Alert_IncomingCall;
			inverse = false;
			return this;
		}
		
		
		/**
		 * Returns true when inverse is set or the theme is Dialog_Alert. With the default
		 * Dialog_Alert_Light theme and inverse false, it returns false.
		 */
		public boolean isInverse() {
			
			return inverse || theme == R.style.Dialog_Alert;
		}
		
		
		public Builder setTitle(CharSequence title) {
			
			this.title = title;
			return this;
		}
		
		
		public Builder setTitle(int textId) {
			
			title = context.getString(textId);
			return this;
		}
		
		
		public Builder setCancelable(boolean cancelable) {
			
			this.cancelable = cancelable;
			return this;
		}
		
		
		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			
			this.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}
		
		
		public Builder setMessage(String message) {
			
			this.message = message;
			return this;
		}
		
		
		/**
		 * An id of -1 or lower leaves any earlier message unchanged instead of loading a string.
		 */
		public Builder setMessage(int textId) {
			
			if (textId > -1) {
				
				this.message = context.getString(textId);
			}
			return this;
		}
		
		
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			
			this.positiveButtonTextId = textId;
			this.positiveListener = listener;
			return this;
		}
		
		
		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			
			this.neutralButtonTextId = textId;
			this.neutralListener = listener;
			return this;
		}
		
		
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			
			this.negativeButtonTextId = textId;
			this.negativeListener = listener;
			return this;
		}
		
		
		public Builder setOnCancelListener(OnCancelListener cancelListener) {
			
			this.cancelListener = cancelListener;
			return this;
		}
		
		
		/**
		 * Stacks the sections vertically in a fixed order: title, message, custom view, button
		 * bar. A section is left out when its title or message is null or empty, when there is no
		 * custom view, or when there is no button bar.
		 */
		private LinearLayout buildContentLayout() {
			
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			// add title
			if (!TextUtils.isEmpty(title)) {
				
				// add title layout that wraps title view
				titleLayout = new LinearLayout(context);
				titleLayout.setOrientation(LinearLayout.VERTICAL);
				
				// create title view
				TextView titleView = new TextView(context);
				titleView.setText(title);
				
				if (isInverse()) {
					
					titleView.setTextAppearance(context, R.style.TextAppearance_Inverse_DialogTitle);
				}
				else {
					
					titleView.setTextAppearance(context, R.style.TextAppearance_DialogTitle);
				}
				
				int propAlignHorizontalPadding	= ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetXXLarge);
				int propAlignVerticalPadding	= ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetLarge);
				titleView.setPadding(propAlignHorizontalPadding, propAlignVerticalPadding, propAlignHorizontalPadding, propAlignVerticalPadding);
				titleView.setTypeface(null, Typeface.BOLD);
				
				// Width MATCH_PARENT lets the title span the full dialog width.
				titleLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				// add title layout to content layout
				LinearLayout.LayoutParams reusableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.addView(titleLayout, reusableParams);
			}
			
			
			// add message
			if (!TextUtils.isEmpty(message)) {
				
				messageView = new TextView(context);
				messageView.setText(message);
				
				if (isInverse()) {
					
					messageView.setTextAppearance(context, R.style.TextAppearance_Inverse_DialogMessage);
				}
				else {
					
					messageView.setTextAppearance(context, R.style.TextAppearance_DialogMessage);
				}
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// The top margin uses the smaller XLarge offset, while the bottom and side margins
				// share the XXLarge value.
				int alertTopMargin		= ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetXLarge);
				int alertSideMargin		= ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetXXLarge);
				params.topMargin		= alertTopMargin;
				params.bottomMargin		= alertSideMargin;
				params.leftMargin		= alertSideMargin;
				params.rightMargin		= alertSideMargin;
				params.gravity			= Gravity.TOP;
				
				layout.addView(messageView, params);
			}
			
			// add custom view
			if (customView != null) {
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.leftMargin = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetSmall);
				params.rightMargin = ContactUtils.getDimensionPixelOffset(context, R.dimen.viewOffsetSmall);
				// MATCH_PARENT height with weight 1 lets the custom view take the vertical space
				// left over by the title, message and button bar.
				params.weight = 1;
				layout.addView(customView, params);
			}
			
			// add button bar to content layout
			buttonBar = buildButtonBar();
			
			if (buttonBar != null) {
				
				LinearLayout.LayoutParams reusableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				reusableParams.gravity = Gravity.BOTTOM;
				layout.addView(buttonBar, reusableParams);
			}
			
			// set the minimum dialog width
			layout.setMinimumWidth(ContactUtils.getDimensionPixelOffset(context, R.dimen.minDialogWidth));
			return layout;
		}
		
		
		/**
		 * Returns null only when all three buttons have neither a text id nor a listener. A
		 * listener alone still makes the bar, but a button is configured only when its text id is
		 * above -1. The layout is inflated with a null parent, and create() adds it to the content
		 * layout afterwards.
		 */
		private RelativeLayout buildButtonBar() {
			
			if (positiveButtonTextId == -1 && positiveListener == null &&
					neutralButtonTextId == -1 && neutralListener == null &&
					negativeButtonTextId == -1 && negativeListener == null) {
				
				return null;
			}
			
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout buttonBar = (RelativeLayout) inflater.inflate(R.layout.dialog_button_bar, null);
			
			if (positiveButtonTextId > -1) {
				
				Button positiveButton = buttonBar.findViewById(R.id.button_positive);
				// Sets the accent color first; a positiveButtonColorId above -1 replaces it a few
				// lines below.
				positiveButton.setTextColor(CallController.getInstance().getColorProvider().getAccentColor(context));
				// Replacing the layout id with BUTTON_POSITIVE is what lets onClick recognize this
				// button.
				positiveButton.setId(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setText(context.getString(positiveButtonTextId));
				
				if (positiveButtonColorId > -1) {
					
					positiveButton.setTextColor(ContextCompat.getColor(context, positiveButtonColorId));
				}
				
				positiveButton.setVisibility(View.VISIBLE);
				positiveButton.setOnClickListener(dialog);
				
				if (multiLineButtons) {
					
					wrapButtonText(positiveButton);
				}
			}
			
			if (neutralButtonTextId > -1) {
				
				Button neutralButton = buttonBar.findViewById(R.id.button_neutral);
				neutralButton.setTextColor(CallController.getInstance().getColorProvider().getAccentColor(context));
				neutralButton.setId(DialogInterface.BUTTON_NEUTRAL);
				neutralButton.setText(context.getString(neutralButtonTextId));
				neutralButton.setVisibility(View.VISIBLE);
				neutralButton.setOnClickListener(dialog);
				
				if (multiLineButtons) {
					
					wrapButtonText(neutralButton);
				}
			}
			
			if (negativeButtonTextId > -1) {
				
				Button negativeButton = buttonBar.findViewById(R.id.button_negative);
				negativeButton.setTextColor(CallController.getInstance().getColorProvider().getAccentColor(context));
				negativeButton.setId(DialogInterface.BUTTON_NEGATIVE);
				negativeButton.setText(context.getString(negativeButtonTextId));
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setOnClickListener(dialog);
				
				if (multiLineButtons) {
					
					wrapButtonText(negativeButton);
				}
			}
			
			return buttonBar;
		}
		
		/**
		 * Holds the dialog from the latest create() call. buildButtonBar reads it while that call
		 * is still running.
		 */
		CustomAlertDialog dialog = null;
		
		
		/**
		 * Set this to true to set the buttons of the dialog to allow multiple lines to be wrapped.
		 */
		public void setMultiLineButtons(boolean multiLineButtons) {
			
			this.multiLineButtons = multiLineButtons;
		}
		
		
		/**
		 * Two lines is both the fixed height and the maximum, so long button labels wrap onto a
		 * second line instead of staying on one line.
		 */
		private void wrapButtonText(Button button) {
			
			button.setLines(2);
			button.setMaxLines(2);
			button.setSingleLine(false);
		}
	}
}
