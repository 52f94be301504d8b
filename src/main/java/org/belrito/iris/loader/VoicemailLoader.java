/*
 * Runs voicemail server requests off the main thread as an AsyncTaskLoader, choosing the request
 * by the loader's id. execute does the work and wraps the outcome in a Result, whose isSuccess is
 * true only for code 100. The list request drops hidden entries, sorts the rest and starts a
 * contact lookup for each one. The download also reads fileType, so setFileType must be called
 * before the loader starts. Nothing is cached, so every start runs the request again.
 */
package org.belrito.iris.loader;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.core.VoicemailContent;
import com.belrito.android.xsilibrary.core.VoicemailMessage;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.debug.DebugFileHelper;
import org.belrito.iris.util.Utils;

public class VoicemailLoader extends AsyncTaskLoader {
    /**
     * Tag passed to AppLog when the download hits an IO error.
     */
    public static final String logTag = "d";
    private String messageId;
    /**
     * Passed to Utils.getRecordingPath to build the download path; it stays 0 unless setFileType
     * is called.
     */
    private int fileType;

    @Override
    public Object loadInBackground() {
        return execute();
    }

    /**
     * Instantiates and configures a new instance of a voicemail loader.
     * @param context The context.
     */
    public VoicemailLoader(Context context) {
        super(context);
    }

    /**
     * 1010 lists voicemails, and 1011 to 1015 change or download one voicemail or mark all heard.
     * Success is code 100, failure is -1 with a message, and any other id returns null. Ids
     * 1011 to 1014 use messageId, which must be set before the load starts.
     */
    public Result execute() {
        // getId is the id the loader was created with, so one class serves every request; any id
        // not handled below yields null rather than a Result.
        int loaderId = getId();
        if (loaderId == 1010) {
            // fetch the voicemail list

            XsiRequestManager requestManager = XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
            // Any XsiException from the list request becomes Result(-1, message).
            try {
                List<VoicemailMessage> items = requestManager.getVoicemails();
                // A null or empty list skips this processing and is still returned with code 100.
                if (items != null && items.size() > 0) {
                    // Hidden entries are removed before sorting, so both the lookup loop and the
                    // caller see only listed messages.
                    removeHidden(items);
                    sortList(items);
                    for (VoicemailMessage m : items) {
                        String participantId = m.getUserId();
                        // A user id is preferred. Otherwise the number is used: stripped of
                        // separators when it is a phone number, so "(555) 123-4567" is searched as
                        // "5551234567", and sent as a combination search when it is not.
                        if (!TextUtils.isEmpty(participantId)) {
                            ContactsManager.getInstance().fetchContactAsync(participantId, ContactsManager.SearchType.USER_ID, false);
                        } else {
                            String number = m.getNumber();
                            if (!TextUtils.isEmpty(number)) {
                                if (Utils.isPhoneNumber(number)) {
                                    ContactsManager.getInstance().fetchContactAsync(PhoneNumberUtils.stripSeparators(number), ContactsManager.SearchType.NUMBER, false);
                                } else {
                                    ContactsManager.getInstance().fetchContactAsync(number, ContactsManager.SearchType.COMBINATION_SEARCH, false);
                                }
                            }
                        }
                    }
                }

                return new Result(100, items);
            } catch (XsiException e) {
                return new Result(-1, e.getMessage());
            }
        } else if (loaderId == 1011 ||
                loaderId == 1012 ||
                loaderId == 1013 ||
                loaderId == 1014 ||
                loaderId == 1015) {
            // result starts at 0, which counts as success, so it changes only on a caught
            // exception or a failed download.
            int result = 0;
            String message = null;
            try {
                if (loaderId == 1011) {
                    // mark as new
                    XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).markVoicemailNew(messageId);
                } else if (loaderId == 1013) {
                    // delete one voicemail
                    XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).deleteVoicemail(messageId);
                } else if (loaderId == 1012) {
                    // mark as heard
                    XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).markVoicemailHeard(messageId);
                } else if (loaderId == 1014) {
                    // download the voicemail content to a local file
                    boolean requestFailed = true;
                    VoicemailContent content = XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials()).downloadVoicemail(messageId);
                    // requestFailed stays true when content is null, when its data is not a byte
                    // array, or when writing throws.
                    if (content != null) {
                        Object data = content.getData();
                        if (data instanceof byte[]) {
                            FileOutputStream fop = null;
                            File file = null;
                            try {
                                File dir = Utils.getVoicemailDirectory(getContext());
                                if (dir.exists()) {
                                    DebugFileHelper.deleteFiles(dir.toString(), false);
                                }
                                String mediaType = content.getMediaType();
                                if (!TextUtils.isEmpty(mediaType)) {
                                    // Stored lowercased under messageId in the shared
                                    // Utils.mediaTypes map, and only when the server reports a
                                    // type.
                                    Utils.mediaTypes.put(messageId, mediaType.toLowerCase());
                                }

                                file = new File(Utils.getRecordingPath(getContext(), messageId, fileType));
                                file.createNewFile();

                                // get the content in bytes
                                fop = new FileOutputStream(file, true);
                                // The stream was opened in append mode, so these bytes follow any
                                // content already at this path; requestFailed is cleared only
                                // after the whole write returns.
                                fop.write((byte[]) data);
                                requestFailed = false;

                            } catch (IOException e) {
                                AppLog.logException(logTag, e.getMessage(), e);
                                // Deleting the file means no partial recording is left at the
                                // path.
                                if (file != null) {
                                    file.delete();
                                }
                            } finally {
                                if (fop != null) {
                                    try {
                                        // A failed close is only logged and does not change
                                        // requestFailed.
                                        fop.close();
                                    } catch (IOException e) {
                                        AppLog.logException(logTag, "Error in close FileInputStream", e);
                                    }
                                }
                            }
                        }
                    }

                    if (requestFailed) {
                        // -1099 is neither 0 nor 1113, so this ends as Result(-1) carrying the
                        // localized download error.
                        result = -1099;
                        message = getContext().getString(R.string.unable_to_download_voicemail);
                    }
                } else if (loaderId == 1015) {
                    // mark all voicemails as heard
                    XsiRequestManager requestManager = XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
                    // Each message is marked heard in turn. An exception stops the loop, and marks
                    // already made are not undone here.
                    for (VoicemailMessage m : requestManager.getVoicemails()) {
                        requestManager.markVoicemailHeard(m.getMessageId());
                    }
                }
            } catch (XsiRequestException e) {
                // The server's own code is kept. For example, a ServiceResult with code 1113
                // passes the check below and yields Result(100).
                ServiceResult serviceResult = e.getServiceResult();
                message = serviceResult.getMessage();
                result = serviceResult.getCode();
            } catch (UnauthorizedXsiException uae) {
                result = -2;
                message = uae.getMessage();
            } catch (MissingCredentialsException mce) {
                result = -2;
                message = mce.getMessage();
            } catch (XsiException xe) {
                // Any other XsiException maps to -3.
                result = -3;
                message = xe.getMessage();
            }

            // codes 0 and 1113 count as success
            if (result != 0 && result != 1113) {
                // Every failure collapses to code -1 here, so the specific code is dropped and
                // only the message survives.
                return new Result(-1, message);
            }

            return new Result(100);
        }

        return null;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        // Always reloads, even after an earlier delivery, because no result is kept between
        // starts.
        forceLoad();
    }

    /**
     * The result of executing a task.
     */
    public static class Result {
        private int code;
        private String message;
        private List<VoicemailMessage> items;

        /**
         * Chains to the code-only constructor, so message stays null; the (code, message) form
         * instead leaves items null.
         */
        public Result(int code, List<VoicemailMessage> items) {
            this(code);
            this.items = items;
        }

        public Result(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public Result(int code) {
            this.code = code;
        }

        public List<VoicemailMessage> getItems() {
            return items;
        }

        /**
         * Only 100 counts as success. The message carried by -1 results has no getter in this
         * class.
         */
        public boolean isSuccess() {
            return code == 100;
        }
    }

    private void removeHidden(List<VoicemailMessage> items) {
        if (items != null) {
            // The iterator's remove drops entries during iteration without a
            // ConcurrentModificationException.
            Iterator it = items.iterator();
            while (it.hasNext()) {
                VoicemailMessage visual = (VoicemailMessage) it.next();
                // entries in state 1024 are not listed
                if (visual.getState() == 1024) {
                    it.remove();
                }
            }
        }
    }

    private void sortList(List<VoicemailMessage> items) {
        if (items != null && items.size() > 0) {
            // The order comes from VoicemailMessage's own compareTo, which Collections.sort
            // requires.
            Collections.sort(items);
        }
    }

    /**
     * Not cleared after a load, so a reused loader keeps acting on the last id.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Only the download request (id 1014) reads this value.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
