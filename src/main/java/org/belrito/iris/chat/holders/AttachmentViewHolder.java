package org.belrito.iris.chat.holders;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.bell.btcmobile.R;

import org.belrito.iris.async.ImageWorker;
import org.belrito.iris.async.ThumbnailImageWorker;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentManager.TransferState;
import org.belrito.iris.attachments.AttachmentUploadManager;
import org.belrito.iris.attachments.TransferProgress;
import org.belrito.iris.customviews.CircularProgressBar;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import com.belrito.android.util.AppLog;

/**
 * Chat row for an attachment. It shows the full image once the file is local, or else a thumbnail
 * with transfer progress, error or expiry indicators.
 */
public class AttachmentViewHolder extends ChatViewHolder {
    private static final String TAG = "org.belrito.iris.m.b";

    private View itemView;
    private View attachmentLayout2;
    private CircularProgressBar circleProgress;
    private ImageView downloadIcon;
    private ImageView attachmentImage;
    private ImageWorker imageLoader;
    private ThumbnailImageWorker thumbnailLoader;
    private ImageView rightAlert;
    private ImageView leftAlert;
    private ImageView clipIcon;
    private TextView titleView;
    private int maxWidth, maxHeight;
    private int minHeight;

    public AttachmentViewHolder(View itemView, int position, int maxWidth, int maxHeight, int minHeight) {
        super(itemView, position);
        this.itemView = itemView;
        this.attachmentLayout2 = itemView.findViewById(R.id.attachment_layout);
        if (attachmentLayout2 != null) {
            attachmentLayout2.setVisibility(View.VISIBLE);
            this.circleProgress = (CircularProgressBar) attachmentLayout2.findViewById(R.id.circle_progress);
            this.attachmentImage = (ImageView) attachmentLayout2.findViewById(R.id.attachment_image);
            this.downloadIcon = (ImageView) attachmentLayout2.findViewById(R.id.attachment_download_icon);
            this.rightAlert = (ImageView) attachmentLayout2.findViewById(R.id.attachment_right_alert);
            this.leftAlert = (ImageView) attachmentLayout2.findViewById(R.id.attachment_left_alert);
            this.clipIcon = (ImageView) attachmentLayout2.findViewById(R.id.attachment_clip_icon);
            this.titleView = (TextView) attachmentLayout2.findViewById(R.id.attachmentTitle);
        }
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minHeight = minHeight;
        // Full images and thumbnails use separate caches. Bounds are off, so size limits come only
        // from the values passed to each loadImage call.
        this.imageLoader = new ImageWorker(this.itemView.getContext(), AttachmentDownloadManager.getInstance().getFullCache());
        this.imageLoader.setBoundsEnabled(false);

        this.thumbnailLoader = new ThumbnailImageWorker(this.itemView.getContext(), AttachmentDownloadManager.getInstance().getThumbnailCache());
        this.thumbnailLoader.setBoundsEnabled(false);
        // Caps the file title at the bubble's maximum width so it wraps instead of widening the
        // row.
        this.titleView.setMaxWidth(maxWidth);
    }

    public CircularProgressBar getCircleProgress() {
        return circleProgress;
    }

    public void bind(AttachmentBean attachmentBean, View.OnClickListener onClickListener, boolean isOutgoing) {
        // The balloon_background tag must hold an Integer before bind; a missing tag throws on
        // unboxing.
        int maskId = (Integer) getChatMessageRoot().getTag(R.id.balloon_background);

        // The stored state is a TransferState ordinal, so reordering the enum constants changes
        // how saved rows are read.
        TransferState state = TransferState.values()[attachmentBean.getState()];
        getChatMessageRoot().setBackground(null);

        // The full image is shown only when the state says the transfer completed and the manager
        // also finds the file.
        boolean fileAvailable = (state == TransferState.STATE_DOWNLOAD_COMPLETED
                || state == TransferState.STATE_UPLOAD_COMPLETED);
        AppLog.logDebug(TAG, "DB Status : " + state);
        if(AttachmentDownloadManager.getInstance().isFileAvailable(attachmentBean) && fileAvailable){
        	getCircleProgress().setVisibility(View.GONE);
            getDownloadIcon().setVisibility(View.GONE);
            getAttachmentImage().setVisibility(View.VISIBLE);
            rightAlert.setVisibility(View.GONE);
            leftAlert.setVisibility(View.GONE);
            String loadingLocation = attachmentBean.getFileLocation();
            ContentValues cv = new ContentValues();
            // With no thumbnail the attachment is drawn as a file card: clip icon, title, and half
            // the height bounds. For example, maxHeight 400 becomes 200.
            if(TextUtils.isEmpty(attachmentBean.getThumbnail())){
                clipIcon.setVisibility(View.VISIBLE);
                titleView.setText(attachmentBean.getTitle());
                titleView.setVisibility(View.VISIBLE);
                cv.put("maxWidth", maxWidth);
                cv.put("maxHeight", (maxHeight/2));
                cv.put("minHeight", (minHeight/2));
                cv.put("bgColor", ColorUtils.getColor(itemView.getContext(), R.color.PrimaryBackground));
                RelativeLayout.LayoutParams clipIconlp = (RelativeLayout.LayoutParams)clipIcon.getLayoutParams();
                clipIconlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
            } else {
                clipIcon.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                cv.put("maxWidth", maxWidth);
                cv.put("maxHeight", maxHeight);
                cv.put("minHeight", minHeight);
                if(isOutgoing){
                    cv.put("bgColor", ColorUtils.getColor(itemView.getContext(), R.color.OutgoingChatBalloonBackground));
                } else {
                    cv.put("bgColor", ColorUtils.getColor(itemView.getContext(), R.color.IncomingChatBalloonBackground));
                }
            }
            cv.put("maskId", maskId);
            cv.put("imageRatio", attachmentBean.getImageRatio());
            // Only paths containing "%20" are decoded; any other path is passed to the loader
            // unchanged.
            if (loadingLocation.contains("%20")) {
                loadingLocation = Utils.urlDecode(loadingLocation);
            }
            imageLoader.loadImage(loadingLocation, attachmentBean.getAttachmentId(), attachmentImage, cv);
            attachmentImage.setOnClickListener(onClickListener);
            ((View) attachmentImage.getParent()).setTag(attachmentBean.getAttachmentId());
        }  else {
            //Thumbnail Loader
            String thumbnailLocation = attachmentBean.getThumbnail();
            // Returns -1 when neither transfer manager tracks this attachment.
            int progress = getAttachmentProgress(attachmentBean.getAttachmentId());
            AppLog.logDebug(TAG, "Progress : " + progress);
            if(TextUtils.isEmpty(thumbnailLocation)){
                ((View) attachmentImage.getParent()).setTag(attachmentBean.getAttachmentId());
                ContentValues thumbCV = new ContentValues();
                thumbCV.put("maxWidth", maxWidth);
                thumbCV.put("maxHeight", (maxHeight/2));
                thumbCV.put("minHeight", (minHeight/2));
                thumbCV.put("maskId", maskId);
                thumbCV.put("imageRatio", attachmentBean.getImageRatio());
                thumbCV.put("bgColor", ColorUtils.getColor(itemView.getContext(), R.color.PrimaryBackground));
                thumbnailLoader.loadImage(thumbnailLocation, attachmentBean.getAttachmentId(), attachmentImage, thumbCV);
                clipIcon.setVisibility(View.VISIBLE);
                titleView.setText(attachmentBean.getTitle());
                titleView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams clipIconlp = (RelativeLayout.LayoutParams) clipIcon.getLayoutParams();
                clipIconlp.removeRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (thumbnailLocation != null) {
                clipIcon.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                // The parent's tag holds the attachment id last loaded into it. The thumbnail is
                // reloaded only when there is no progress yet or the recycled row now shows a
                // different attachment, so an ongoing transfer does not restart the load.
                if ((progress <= 0) || !(attachmentBean.getAttachmentId().equals(((View) attachmentImage.getParent()).getTag()))) {
                    ((View) attachmentImage.getParent()).setTag(attachmentBean.getAttachmentId());
                    ContentValues cv = new ContentValues();
                    cv.put("maxWidth", maxWidth);
                    cv.put("maxHeight", maxHeight);
                    cv.put("minHeight", minHeight);
                    cv.put("maskId", maskId);
                    if (isOutgoing) {
                        cv.put("bgColor", ColorUtils.getColor(itemView.getContext(), R.color.OutgoingChatBalloonBackground));
                    } else {
                        cv.put("bgColor", ColorUtils.getColor(itemView.getContext(), R.color.IncomingChatBalloonBackground));
                    }
                    cv.put("imageRatio", attachmentBean.getImageRatio());
                    thumbnailLoader.loadImage(thumbnailLocation, attachmentBean.getAttachmentId(), attachmentImage, cv);
                }
            }
            if (thumbnailLocation != null) {
                if (fileAvailable) {
                    getAttachmentImage().setVisibility(View.VISIBLE);
                    getDownloadIcon().setVisibility(View.GONE);
                    getCircleProgress().setVisibility(View.GONE);
                    rightAlert.setVisibility(View.GONE);
                    leftAlert.setVisibility(View.GONE);
                } else {
                    if ((state == TransferState.STATE_DOWNLOAD_ERROR) || (state == TransferState.STATE_UPLOAD_ERROR)) {
                        AppLog.logDebug(TAG, "TRANSMISSION_STATE.STATE_ERROR");
                        getCircleProgress().setVisibility(View.GONE);
                        getDownloadIcon().setVisibility(View.VISIBLE);
                        if (isOutgoing) {
                            Utils.tintImage(rightAlert, R.color.SymbolicRed);
                            rightAlert.setVisibility(View.VISIBLE);
                        } else {
                            Utils.tintImage(leftAlert, R.color.SymbolicRed);
                            leftAlert.setVisibility(View.VISIBLE);
                        }
                        getDownloadIcon().setImageResource((state == TransferState.STATE_DOWNLOAD_ERROR) ? R.drawable.attachment_download_icon : R.drawable.attachment_upload_icon);
                        getDownloadIcon().setVisibility(View.VISIBLE);
                        setViewEnabled(getDownloadIcon(), true);
                    } else if ((state == TransferState.STATE_UPLOAD_INPROGRESS) || (state == TransferState.STATE_DOWNLOAD_INPROGRESS)) {
                        // -1 means no tracker exists, so the download icon is offered instead of a
                        // stalled progress ring.
                        if (progress != -1) {
                            rightAlert.setVisibility(View.GONE);
                            leftAlert.setVisibility(View.GONE);
                            getCircleProgress().setVisibility(View.VISIBLE);
                            getDownloadIcon().setVisibility(View.GONE);
                            getCircleProgress().setProgress(progress);
                        } else {
                            getCircleProgress().setVisibility(View.GONE);
                            getDownloadIcon().setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        
        // Expiry is compared in whole seconds: 1,000,500 ms becomes 1000 s. An unparsable expiry
        // gives -1 and skips the check. Once expired, this overrides the states set above with a
        // disabled download icon.
        if(attachmentBean.getLowRes() != null){
            long currentTimeStamp = System.currentTimeMillis()/1000;
            long expiredTimeStamp = Utils.parseIntOr(attachmentBean.getLowRes().getExpiry(), -1);
            if(expiredTimeStamp != -1 && currentTimeStamp > expiredTimeStamp){
                getCircleProgress().setVisibility(View.GONE);
                rightAlert.setVisibility(View.GONE);
                leftAlert.setVisibility(View.GONE);
                getDownloadIcon().setVisibility(View.VISIBLE);
                setViewEnabled(getDownloadIcon(), false);
            }
        }
    }

    private void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            // Half opacity marks the icon as disabled, alongside setEnabled.
            view.setAlpha(enabled ? 1.0f : 0.5f);
            view.setEnabled(enabled);
        }
    }

    /**
     * Checks the download manager first, then the upload manager, and returns -1 if neither tracks
     * the id.
     */
    public int getAttachmentProgress(String attachmentId) {
        TransferProgress transferProgress = AttachmentDownloadManager.getInstance().getUploadProgress(attachmentId);
        if (transferProgress == null)
            transferProgress = AttachmentUploadManager.getInstance().getDownloadProgress(attachmentId);

        if (transferProgress != null) {
             return transferProgress.getProgress();
        }
        return -1;
    }

    public ImageView getAttachmentImage() {
        return attachmentImage;
    }

    public ImageView getDownloadIcon() {
        return downloadIcon;
    }
}
