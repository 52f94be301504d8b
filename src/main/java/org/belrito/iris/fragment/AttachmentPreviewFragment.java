package org.belrito.iris.fragment;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;

import org.belrito.iris.attachments.AttachmentUtils;
import org.belrito.iris.http.HttpResponseListener;

/**
 * Dialog that previews the image at the "attachment_image_path" argument, with cancel and send
 * buttons.
 */
public class AttachmentPreviewFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener, HttpResponseListener {
    public static final String TAG = "g";
    private View rootView;
    private TextView doneButton;
    private TextView cancelButton;
    private ImageView previewImage;
    private boolean sendOnDismiss = true;
    private DialogInterface.OnDismissListener dismissListener;

    public AttachmentPreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    /**
     * Inflates the preview layout and sets up its toolbar.
     *
     * @param inflater           The LayoutInflater object that is used to inflate
     *                           the preview layout.
     * @param container          Not used.
     * @param savedInstanceState A previous saved state.
     * @return Returns the view hierarchy.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Applied only when setDismissListener was called before the content view is created.
        // onDismiss also forwards to the same listener.
        if (dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
        rootView = inflater.inflate(R.layout.attachment_preview_layout, null, false);
        Toolbar toolbar = rootView.findViewById(R.id.content_tool_bar);
        setToolbar(toolbar);
        return rootView;
    }

    /**
     * Binds the views and sets up the listeners.
     *
     * @param view               The created content view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    public void bindViews(View view) {

        cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        doneButton = (TextView) view.findViewById(R.id.done);
        doneButton.setText(R.string.send);
        doneButton.setOnClickListener(this);
        previewImage = (ImageView) view.findViewById(R.id.attachment_preview);
        // Posted so the decode runs after layout. Before that the view's width and height are 0.
        previewImage.post(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug(TAG , "PreviewImage :: " + previewImage.getHeight() + " :: " + previewImage.getWidth());
                loadPreviewBitmap(previewImage.getWidth(), previewImage.getHeight());
            }
        });
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.cancel:
                // Cancel sets true and done sets false. Any other id keeps the current value, but
                // the dialog still closes.
                sendOnDismiss = true;
                break;
            case R.id.done:
                sendOnDismiss = false;
                break;
        }
        dismiss();
    }

    // Returns false only when the dialog was closed with the send button
    public boolean adjustWindowSize() {
        return sendOnDismiss;
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs before the superclass handles the dismiss.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStatusChanged(int status) {

    }

    /**
     * The arguments must be set, because that lookup is outside the try. A null path or a failed
     * decode is caught and logged, and the image is left unchanged.
     */
    public void loadPreviewBitmap(int reqWidth, int reqHeight) {
        // To get image path
        String path = getArguments().getString("attachment_image_path");
        Bitmap bitmap = null;
        try {
            // Try to get bitmap
            bitmap = AttachmentUtils.decodeSampledBitmap(getContext(), Uri.parse(path), reqWidth, reqHeight);

        } catch (Exception e) {
            AppLog.logException(TAG, "Error in to get bitmap ", e);
        }
        if (bitmap != null) {
            previewImage.setImageBitmap(bitmap);
        }
    }
}
