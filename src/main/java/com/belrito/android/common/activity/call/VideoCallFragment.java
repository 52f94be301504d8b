/*
 * Sizes and places a remote video view to fit the fragment's view at its aspect ratio, and a
 * smaller local preview that the user can drag. Layout changes, showVideo, aspect-ratio callbacks
 * from the SIP call manager and camera rotation all lead to the positioning methods. Before
 * positioning, the ready flags are cleared and a background poller is restarted. The poller waits
 * until both flags are true, then hands the two views to the call manager. Sizes come from
 * viewWidth/viewHeight, which the layout listener records, so nothing is positioned before the
 * first layout that changes the view's bounds.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.theme.ContactUtils;

import org.belrito.android.common.R;

/**
 * The call manager reports video aspect ratios through the VideoViewsAspectRatioListener methods;
 * this fragment registers for them in onViewCreated and unregisters in onDestroyView.
 */
public class VideoCallFragment extends BaseCallFragment implements View.OnClickListener, VideoViewsAspectRatioListener {

    protected static final String TAG = AppLog.getUiTag(VideoCallFragment.class);

    private RelativeLayout videoViewsContainer;
    private RelativeLayout remoteVideoView;
    private RelativeLayout localVideoView;
    private TextView holdStatusText;
    private ImageView videoMuteLight;

    private SipCallManager sipCallManager;
    private OrientationEventListener orientationListener;
    private DragTouchListener dragListener;

    /**
     * Display rotations are 0, 90, 180 or 270, so the first updateRotation always differs from -1
     * and always tries to rotate the camera.
     */
    private int currentRotation = -1; // -1 = never set

    /**
     * Width-to-height ratios used until the call manager reports real ones; being static, they are
     * shared by all instances and outlive a recreated fragment.
     */
    private static double remoteAspectRatio = 1.2222222;
    private static double localAspectRatio = 1.2222222;

    /**
     * Written on the UI thread and polled by WaitSurfacesThread, hence volatile.
     */
    private volatile boolean remoteSurfaceReady;
    private volatile boolean localSurfaceReady;
    private WaitSurfacesThread waitThread;

    /**
     * Stays -1 until the layout listener sees a bounds change; the positioning methods do nothing
     * while either value is -1.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppLog.logDebug(TAG, "[surfaces] onCreate");

        sipCallManager = CallController.getInstance().getSipCallManager();
        // On every known orientation reading the display rotation is read again; the listener
        // disables itself once updateRotation reports that the activity or view is gone.
        orientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    if (!updateRotation()) {
                        disable();
                    }
                }
            }
        };
        // Kept off until onViewCreated, because updateRotation needs a view.
        orientationListener.disable();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.call_fragment_video, container, false);
        // Records the view's size on each layout that changes its bounds; that size drives all
        // positioning.
        ret.addOnLayoutChangeListener(layoutChangeListener);
        return ret;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.logDebug(TAG, "[surfaces] onViewCreated");
        videoMuteLight = (ImageView) view.findViewById(R.id.video_mute_light);
        // The mute light lies below this spacer, which takes the security row's height.
        new SecurityRowSpacer(view.findViewById(R.id.videoSecuritySpacer));
        Call call = sipCallManager.getCurrentCall();
        if (call != null) {
            // With no current call the mute light keeps the visibility set in the layout.
            videoMuteLight.setVisibility(call.isMuted() ? View.VISIBLE : View.INVISIBLE);
        }
        holdStatusText = (TextView)view.findViewById(R.id.label_video_call_hold_status);
        holdStatusText.setBackgroundColor(CallController.getInstance().getColorProvider().getHoldLabelBackgroundColor(holdStatusText.getContext()));

        videoViewsContainer = (RelativeLayout) view.findViewById(R.id.videoViews);
        remoteVideoView = (RelativeLayout) view.findViewById(R.id.remoteVideoView);
        localVideoView = (RelativeLayout) view.findViewById(R.id.localVideoView);

        dragListener = new DragTouchListener();
        localVideoView.setOnTouchListener(dragListener);

        // Hidden until showVideo; the positioning methods skip views that are not VISIBLE.
        videoViewsContainer.setVisibility(View.INVISIBLE);
        localVideoView.setVisibility(View.INVISIBLE);
        remoteVideoView.setVisibility(View.INVISIBLE);

        sipCallManager.setVideoViewsListener(this);

        videoViewsContainer.setOnClickListener(this);

        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh poller, so the views are handed to the call manager again
        // after a pause.
        startWaitThread();
    }

    private void startWaitThread() {
        // cancel only sets a flag, and the old thread notices it within one 200 ms sleep;
        // replacing it keeps a single live poller per fragment.
        if (waitThread != null) {
            waitThread.cancel();
        }
        waitThread = new WaitSurfacesThread();
        waitThread.start();
    }

    @Override
    public void onPause() {
        stopWaitThread();

        super.onPause();
    }

    private void stopWaitThread() {
        if (waitThread != null) {
            waitThread.cancel();
            waitThread = null;
        }
    }

    /**
     * Polls every 200 ms until both surfaces have been positioned, then passes the views and the
     * click listener to the call manager from this background thread.
     */
    private class WaitSurfacesThread extends Thread {

        private volatile boolean stopRequested;

        public WaitSurfacesThread() {
            super("WaitSurfacesThread");
        }

        @Override
        public void run() {
            while (!localSurfaceReady || !remoteSurfaceReady) {
                if (stopRequested) {
                    return;
                }
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
            // Checked again after the loop, since cancel may arrive in the same interval in which
            // both flags turn true.
            if (stopRequested) {
                return;
            }

            sipCallManager.setVideoViews(localVideoView, remoteVideoView, parentClickListener);
        }

        public void cancel() {
            stopRequested = true;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            // The local preview follows the fragment's hidden state; the remote view is left as it
            // is.
            localVideoView.setVisibility(View.INVISIBLE);
        } else {
            localVideoView.setVisibility(View.VISIBLE);
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.logDebug(TAG, "[surfaces] onConfigurationChanged ");

        super.onConfigurationChanged(newConfig);

        // A configuration change can change the display rotation, so the camera rotation is
        // checked here as well.
        updateRotation();
    }

    @Override
    public void onDestroyView() {
        if (orientationListener != null) {
            orientationListener.disable();
        }

        View v = getView();
        if (v != null) {
            v.removeOnLayoutChangeListener(layoutChangeListener);
        }

        // Detaches touch, click and aspect-ratio listeners so callbacks stop reaching views that
        // are being destroyed.
        if (localVideoView != null) {
            localVideoView.setOnTouchListener(null);
            dragListener = null;
        }
        if (videoViewsContainer != null) {
            videoViewsContainer.setOnClickListener(null);
        }
        sipCallManager.clearVideoViewsListener();

        super.onDestroyView();
    }

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Positioning calls requestLayout; ignoring passes with unchanged bounds keeps those
            // passes from resetting the surfaces again and again.
            if ((top == oldTop) && (right == oldRight) && (bottom == oldBottom) && (left == oldLeft)) {
                return;
            }

            AppLog.logDebug(TAG, "[surfaces] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top " + top + " oldTop " + oldTop + " right " + right + " oldRight " + oldRight + " bottom " + bottom + " oldBottom " + oldBottom);
            viewWidth = v.getWidth();
            viewHeight = v.getHeight();
            resetSurfaces();

        }

    };

    @Override
    protected View getFocusableView() {
        return null;
    }

    /**
     * Given to the call manager with the video views; a click on them toggles the call controls of
     * a parent CallFragment.
     */
    View.OnClickListener parentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment parent = getParentFragment();
            if ((parent != null) && (parent instanceof CallFragment)) {
                CallFragment callFragment = (CallFragment) parent;
                callFragment.updateCallControlVisibility();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Clicks on the video container toggle the parent's call controls; nothing happens unless
        // the parent is a CallFragment.
        if (v != localVideoView) {
            Fragment parent = getParentFragment();
            if ((parent != null) && (parent instanceof CallFragment)) {
                CallFragment callFragment = (CallFragment) parent;
                callFragment.updateCallControlVisibility();
            }
        }
    }

    /**
     * Makes all three views visible before resetting, because positioning skips invisible views.
     */
    public void showVideo() {
        AppLog.logDebug(TAG, "[surfaces] showVideo");

        videoViewsContainer.setVisibility(View.VISIBLE);
        remoteVideoView.setVisibility(View.VISIBLE);
        localVideoView.setVisibility(View.VISIBLE);

        resetSurfaces();
    }

    public void setMuteLightVisible(boolean muted) {
        videoMuteLight.setVisibility(muted ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateHoldStatus(boolean holdEnabled, boolean held) {
        // With hold disabled and the call not held, the label is left as it is. The remote-hold
        // label is shown only when hold is disabled while the call is held.
        if (!holdEnabled && held) {
            // Held with hold disabled, as when held remotely
            Call currentCall = sipCallManager.getCurrentCall();
            // With no current call, the label is left unchanged.
            if (currentCall != null ) {
                if (currentCall.isRemoteHold()) {
                    // Remotely held
                    holdStatusText.setVisibility(View.VISIBLE);
                    holdStatusText.setText(R.string.btn_call_held_remote_value);
                } else {
                    holdStatusText.setVisibility(View.GONE);
                    holdStatusText.setText("");
                }
            }
        } else if (holdEnabled && held) {
            // Call is on hold
            holdStatusText.setVisibility(View.VISIBLE);
            holdStatusText.setText(R.string.onhold_uppercase);
        } else if (holdEnabled && !held) {
            holdStatusText.setVisibility(View.GONE);
            holdStatusText.setText("");
        }
    }

    @Override
    public void setLocalVideoViewAspectRatio(float aspectRatio) {
        // The float is widened to double for the comparison; an unchanged ratio skips the work
        // only once the surface is already positioned.
        if ((localAspectRatio == aspectRatio) && localSurfaceReady) {
            return;
        }

        // Posted through runOnUiThread because it changes views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppLog.logDebug(TAG, "[surfaces] setLocalSurfaceAspectRatio " + aspectRatio);

                localVideoView.setVisibility(View.VISIBLE);
                localAspectRatio = aspectRatio;
                // Clearing the flag and restarting the poller keep the views from going to the
                // call manager until positionLocalSurface has placed them and set the flag again.
                localSurfaceReady = false;
                startWaitThread();
                positionLocalSurface(aspectRatio);
            }
        });
    }

    @Override
    public void setRemoteVideoViewAspectRatio(float aspectRatio) {
        if ((remoteAspectRatio == aspectRatio) && remoteSurfaceReady) {
            return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppLog.logDebug(TAG, "[surfaces] setRemoteSurfaceAspectRatio " + aspectRatio);

                remoteVideoView.setVisibility(View.VISIBLE);
                remoteAspectRatio = aspectRatio;
                remoteSurfaceReady = false;
                startWaitThread();
                positionRemoteSurface(aspectRatio);
            }
        });
    }

    /**
     * Repositions both views with their stored ratios, for example after a size change or a camera
     * rotation.
     */
    private void resetSurfaces() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                remoteSurfaceReady = false;
                localSurfaceReady = false;
                startWaitThread();
                positionRemoteSurface(remoteAspectRatio);
                positionLocalSurface(localAspectRatio);
            }
        });
    }

    /**
     * Fits the remote view inside the fragment's view and centres it on the axis with spare room.
     * Example: a 1080x1920 view with ratio 1.5 gives a potential width of 2880, which is over
     * 1080. The view becomes 1080x720 at y=600. A 1920x1080 view gives 1620x1080 at x=150.
     */
    private void positionRemoteSurface(double aspectRatio) {
        if ((getView() == null) || (remoteVideoView.getVisibility() != View.VISIBLE)) {
            return;
        }

        int videoViewHeight = viewHeight;
        int videoViewWidth = viewWidth;

        AppLog.logDebug(TAG, "[surfaces] viewHeight: " + videoViewHeight + " viewWidth: " + videoViewWidth);
        // Returning before the ready flag is set keeps the poller waiting until a size is known.
        if ((videoViewHeight == -1) || (videoViewWidth == -1)) {
            return;
        }

        ViewGroup.LayoutParams remoteVideoViewParams = remoteVideoView.getLayoutParams();
        AppLog.logDebug(TAG, "[surfaces] setRemoteSurfacePosition LayoutParams before width: " + remoteVideoViewParams.width + " height: " + remoteVideoViewParams.height);

        int potentialWidth = (int)(videoViewHeight * aspectRatio);
        if (potentialWidth > videoViewWidth) {
            // Overflow is on the width
            remoteVideoViewParams.width = videoViewWidth;
            remoteVideoViewParams.height = (int)(videoViewWidth / aspectRatio);
            remoteVideoView.setLayoutParams(remoteVideoViewParams);
            remoteVideoView.setX(0);
            remoteVideoView.setY((videoViewHeight - remoteVideoViewParams.height) / 2);
        } else {
            // On the opposite, overflow is on the height
            remoteVideoViewParams.width = potentialWidth;
            remoteVideoViewParams.height = videoViewHeight;
            remoteVideoView.setLayoutParams(remoteVideoViewParams);
            remoteVideoView.setX((videoViewWidth - remoteVideoViewParams.width) / 2);
            remoteVideoView.setY(0);
        }
        videoViewsContainer.requestLayout();
        remoteSurfaceReady = true;
        AppLog.logDebug(TAG, "[surfaces] setRemoteSurfaceReady true");
    }

    /**
     * The preview takes a quarter of the view's height in landscape, or a quarter of its width in
     * portrait; the other side follows from the ratio. Example: 1080x1920 with ratio 1.5 gives
     * 270x180.
     */
    private void positionLocalSurface(double aspectRatio) {
        if ((getView() == null) || (localVideoView.getVisibility() != View.VISIBLE)) {
            return;
        }

        int videoViewHeight = viewHeight;
        int videoViewWidth = viewWidth;

        if ((videoViewHeight == -1) || (videoViewWidth == -1)) {
            return;
        }

        boolean landscape = videoViewHeight <= videoViewWidth;
        ViewGroup.LayoutParams params = localVideoView.getLayoutParams();

        if (landscape) {
            params.height = videoViewHeight / 4;
            params.width = (int)(params.height * aspectRatio);
            localVideoView.setLayoutParams(params);
        } else {
            // Portrait
            params.width = videoViewWidth / 4;
            params.height = (int)(params.width / aspectRatio);
            localVideoView.setLayoutParams(params);
        }
        AppLog.logDebug(TAG, "[surfaces] setLocalSurfacePosition width: " + params.width + " height: " + params.height + " isLandscape " + landscape);

        int offset = ContactUtils.getDimensionPixelOffset(CallController.getInstance().getContext(), R.dimen.viewOffsetMedium);
        // Largest x and y that keep the preview inside the view; y also leaves room for the video
        // control bar.
        int x = videoViewWidth - params.width;
        int y = videoViewHeight - params.height - ContactUtils.getDimensionPixelOffset(CallController.getInstance().getContext(), R.dimen.video_control_height);

        // Drag bounds run from offset to x horizontally and from 0 to y vertically.
        dragListener.setBounds(offset, x, 0, y);
        // dragging becomes true on the first move and is cleared only by ACTION_CANCEL. After a
        // drag the preview keeps its place and is only pulled back inside the new bounds.
        // Otherwise it is placed bottom-left, offset from the left edge.
        if (dragListener.isDragging()) {
            float currentX = localVideoView.getX();
            float currentY = localVideoView.getY();
            if (currentX > x) {
                localVideoView.setX(x);
            }
            if (currentY > y) {
                localVideoView.setY(y);
            }
        } else {
            localVideoView.setX(offset);
            localVideoView.setY(y);
        }

        videoViewsContainer.requestLayout();

        localSurfaceReady = true;
        AppLog.logDebug(TAG, "[surfaces] setLocalSurfaceReady true");
    }

    /**
     * Resets the surfaces first, since rotation changes the views. An exception counts as failure,
     * so currentRotation stays unchanged and the next orientation event retries.
     */
    private boolean applyCameraRotation(int angle) {
        AppLog.logDebug(TAG, "[surfaces] rotateCameraOnOrientationChange " + angle);

        resetSurfaces();

        try {
            return sipCallManager.rotateCamera(angle);
           } catch (Exception e) {
            AppLog.logException(AppLog.getCoreTag(getClass()), "", e);
        }
        return false;
    }

    /**
     * Returns false only when there is no activity, the fragment is detached or there is no view;
     * the orientation listener then disables itself.
     */
    private boolean updateRotation() {
        Activity activity = getActivity();
        if ((activity == null) || isDetached()|| (getView() == null)) {
            return false;
        }
        int deviceDefaultOrientation = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                deviceDefaultOrientation = 90;
                break;
            case Surface.ROTATION_180:
                deviceDefaultOrientation = 180;
                break;
            case Surface.ROTATION_270:
                deviceDefaultOrientation = 270;
                break;
            default:
        }

        boolean force = CallController.getInstance().isDefaultOrientationLandscape();
        // Example: ROTATION_270 on a landscape-default device gives 270+90=360, which wraps to 0.
        if (force) {
            // Devices whose natural orientation is landscape need an extra 90 degrees
            AppLog.logDebug(TAG, "[surfaces] Device is landscape by default");
            deviceDefaultOrientation += 90;
            if (deviceDefaultOrientation >= 360) {
                deviceDefaultOrientation -= 360;
            }
        }

        // The camera is rotated only when the angle changes, and the new angle is stored only if
        // the rotation succeeded.
        if (deviceDefaultOrientation != currentRotation) {
            if (applyCameraRotation(deviceDefaultOrientation)) {
                currentRotation = deviceDefaultOrientation;
            }
        }

        return true;
    }

    /**
     * Moves its view by raw screen deltas, clamped to bounds set by positionLocalSurface, and
     * tracks one pointer across a second finger lifting.
     */
    private static class DragTouchListener implements View.OnTouchListener {

        private float lastRawX;
        private float lastRawY;
        private boolean dragging;

        private int pointerId = MotionEvent.INVALID_POINTER_ID;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Raw coordinates are screen-based, so deltas stay correct while the view
                    // itself moves.
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    pointerId = event.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    int pointerIndex = event.getActionIndex();
                    int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == this.pointerId) {
                        // When the tracked finger lifts, tracking switches to the other of the
                        // first two pointers. Its raw position is estimated by adding the first
                        // pointer's raw-minus-local offset to the other pointer's local position.
                        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastRawX = event.getX(newPointerIndex) + event.getRawX() - event.getX();
                        lastRawY = event.getY(newPointerIndex) + event.getRawY() - event.getY();
                        this.pointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Lets the parent intercept touches again; dragging stays set, so the preview
                    // keeps its place.
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    pointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Keeps the parent from taking over the gesture while the preview is moving.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                    float currentX = event.getRawX();
                    float currentY = event.getRawY();
                    float dx = currentX - lastRawX;
                    float dy = currentY - lastRawY;
                    float newX = view.getX() + dx;
                    float newY = view.getY() + dy;
                    // Each axis moves only if the new position lies strictly inside the bounds, so
                    // a step that would reach or cross an edge is dropped for that axis. Example:
                    // with minX 24 and x at 30, dx -10 gives 20 and the view stays at 30.
                    if ((newX > minX) && (newX < maxX)) {
                        view.setX(view.getX() + dx);
                    }
                    if ((newY > minY) && (newY < maxY)) {
                        view.setY(view.getY() + dy);
                    }
                    view.invalidate();

                    lastRawX = currentX;
                    lastRawY = currentY;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    dragging = false;
                    pointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                default:
                    break;
            }

            // Every event is consumed, so the local preview never produces a click.
            return true;
        }

        /**
         * All four are 0 until setBounds is called, and then no move can pass the strict checks.
         */
        private int minX, maxX;
        private int minY, maxY;

        public boolean isDragging() {
            return dragging;
        }

        public void setBounds(int minX, int maxX, int minY, int maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }
    }

}
