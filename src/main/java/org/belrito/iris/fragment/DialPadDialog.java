/*
 * Shows an in-call dial pad as a dialog in which each key appends to a read-only digits field,
 * sends a DTMF character through CallingModuleManager and plays a local tone. onCreateView
 * switches the activity's soft input mode to adjust-nothing, and onDestroy switches it back to
 * adjust-resize. resizeDialog runs on resume and on every configuration change to shrink the
 * window on small screens. The tone generator is created in onViewCreated and released in
 * onDestroyView.
 */
package org.belrito.iris.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ca.bell.btcmobile.R;

import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.DialPadLayout;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import com.belrito.android.util.AppLog;

public class DialPadDialog extends DialogFragment implements Dialpad.DialKeyListener {
    private DialPadLayout dialPadLayout;
    private EditText digitsField;
    private Dialpad dialpad;
    private ToneGenerator toneGenerator;
    private ImageButton deleteButton;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug("DialPadDialogFragment", "Launching DialPadDialogFragment");
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must reach the window before content is set, which is why it is called
        // here when the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        resizeDialog();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeDialog();
    }
    
    /**
     * Starts from the dimension resources and clamps them to the display. Example: with width 300
     * px, margin 16 px and a screen 320 px wide, 320 is at most 332, so width becomes 304. Height
     * is cut to the screen height when the screen is no taller than the dialog.
     */
    private void resizeDialog() {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        
        // Fit the dialog to the screen when the screen is smaller than the default size
        int width = (int) getResources().getDimension(R.dimen.dialpad_incall_width) ;
        int height = (int) getResources().getDimension(R.dimen.dialpad_incall_height);
        int margin = (int) getResources().getDimension(R.dimen.dialpad_incall_margin_side);
        
        if (displaymetrics.widthPixels <= (width + margin * 2)){
            width = displaymetrics.widthPixels - margin;
        }
   
        if (displaymetrics.heightPixels <= height){
            height = displaymetrics.heightPixels;
        }
        
        // Both background and size are applied again on every resize, in pixels, matching what
        // getDimension returned.
        getDialog().getWindow().
                setBackgroundDrawable(new ColorDrawable(ColorUtils.getColor(getContext(),
                        R.color.ContentBackground)));
        getDialog().getWindow().setLayout(width, height);
    }
    
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_incall_screen, null);
        // Keeps the keyboard from resizing the activity behind the dialog until onDestroy restores
        // the resize mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        Utils.setupDialPadTextSizes(getActivity(), view);
        
        dialPadLayout = (DialPadLayout) view.findViewById(R.id.dialpadLayout);
        dialpad = (Dialpad) view.findViewById(R.id.dialPad);
        
        dialPadLayout.setDialPadType(2);
        
        deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        digitsField = (EditText) view.findViewById(R.id.digitsText);
        
        view.findViewById(R.id.dual_persona).setVisibility(View.GONE);
        view.findViewById(R.id.call_button_layout).setVisibility(View.GONE);
        
        // The field only displays what the keys type: no hint, cursor, focus or clicks, one
        // horizontally scrolling line, and its text kept across recreation through setFreezesText.
        digitsField.setHint("");
        digitsField.setFreezesText(true);
        digitsField.setCursorVisible(false);
        digitsField.setSingleLine(true);
        digitsField.setHorizontallyScrolling(true);
        digitsField.setFocusable(false);
        digitsField.setFocusableInTouchMode(false);
        digitsField.setClickable(false);
        deleteButton.setVisibility(View.GONE);
        // Uses the DTMF stream at half of ToneGenerator's maximum volume.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME / 2);
        
        // Every key press reaches this dialog through onTrigger.
        dialpad.setOnDialKeyListener(this);
        dialpad.findViewById(R.id.button1Img).setVisibility(View.GONE);
        
        view.findViewById(R.id.dialPadDisplayName).setVisibility(View.GONE);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    
    /**
     * Key codes 0 to 9 insert the digit itself, and the text goes in at the selection start.
     */
    @Override
    public void onTrigger(int row, int key) {
        AppLog.logDebug("DialPadDialogFragment", "onTrigger : " + String.valueOf(key));
        if (digitsField != null) {
            final int pos = digitsField.getSelectionStart();
            // Keys 10 and 11 are the star and pound keys
            if (key == 10) {
                digitsField.getText().insert(pos, "*");
            } else if (key == 11) {
                digitsField.getText().insert(pos, "#");
            } else {
                digitsField.getText().insert(pos, String.valueOf(key));
            }
            // Post Dtmf
            char dtmf = digitsField.getText().toString().charAt(digitsField.getText().length() - 1);
            CallingModuleManager.getInstance().sendDtmf(dtmf);
        }
        // The tone plays even when the digits field is not yet set up.
        playTone(key);
    }
    
    private void playTone(int key) {
        // The key doubles as the ToneGenerator tone type. TONE_DTMF_0 to TONE_DTMF_9 are 0 to 9,
        // and TONE_DTMF_S and TONE_DTMF_P are 10 and 11, so star and pound map straight through.
        // Each tone lasts 128 ms.
        toneGenerator.startTone(key, 128);
    }
    
    @Override
    public void onDestroyView() {
        // Releasing frees the generator's native resources, and clearing the field makes a
        // repeated pass skip the release.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        // Undoes the adjust-nothing mode set in onCreateView, so the activity resizes for the
        // keyboard again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroy();
    }
}
