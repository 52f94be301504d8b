package org.belrito.iris.calls;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.http.HashUtils;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.belrito.android.umslibrary.model.attachment.Location;
import com.belrito.android.umslibrary.model.attachment.Resolution;
import com.belrito.android.umslibrary.request.MessageListRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.AttachmentRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.GroupMember2;
import org.belrito.iris.datamodel.db.LocationRecord;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class MessageHistoryManager {

    private static final String TAG = "MessageHistoryManager";

    private static MessageHistoryManager instance;
    private Context context;
    private int downloadLimit;

    private MessageHistoryManager(Context context) {
        downloadLimit = (int) (context.getResources().getInteger(R.integer.download_limit) * 1.048576E06F);
        this.context = context;
    }

    public void storeMessages(List<Message> messages) {
        if(context == null) {
            return;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if(messages == null) {
            databaseManager.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
            ((IrisApp) context.getApplicationContext()).updateVoicemailBadge();
            updateHeadsUp();
            return;
        }
        try {
            List<MessageBean> windowMessageList = new ArrayList<>();
            List<MessageBean> nonWindowMessageList = new ArrayList<>();
            int autoDownloadPref = PreferenceUtil.getIntPreference("AUTODOWNLOAD_OPTIONS", 0);
            boolean autoDownload = autoDownloadPref != 0;
            if(autoDownloadPref == 1) { //Wifi only. check wifi
                autoDownload = NetworkUtils.getInstance().isOnWifi(context);
            }
            List<String> markReadFor = new ArrayList<>();

            for(Message message : messages) {
                MessageBean messageBean = new MessageBean(message);
                int state = 4;
                if(message.isRead()) {
                    state = 2;
                }
                messageBean.setMsgStatus(state);
                String type = messageBean.getType();
                if(type != null) {
                    assignWindow(messageBean);
                    if (TextUtils.isEmpty(messageBean.getWindowId())) {
                        continue;
                    }
                    messageBean.setBody(StatusFormatter.format(message.getBody()));
                    windowMessageList.add(messageBean);
                } else {
                    messageBean.setContactId(message.getContactId());
                    nonWindowMessageList.add(messageBean);
                }
                String smsDomain = Utils.getSmsDomainSuffix();
                if("SMS".equalsIgnoreCase(messageBean.getCustomType()) || !TextUtils.isEmpty(smsDomain)) {
                    if (!TextUtils.isEmpty(messageBean.getFrom()) && messageBean.getFrom().endsWith(smsDomain)) {
                        //saving without domain suffix.
                        messageBean.setType("SMS");
                        messageBean.setFrom(messageBean.getFrom().replace(smsDomain, ""));
                    }
                    if (!TextUtils.isEmpty(messageBean.getTo()) && messageBean.getTo().endsWith(smsDomain)) {
                        messageBean.setType("SMS");
                        messageBean.setTo(messageBean.getTo().replace(smsDomain, ""));
                    }
                }
                //attachments
                saveAttachments(messageBean, autoDownload);

                //mark thread read if not already added
                if(message.isRead() && !TextUtils.isEmpty(messageBean.getWindowId()) && !markReadFor.contains(messageBean.getWindowId())) {
                    markReadFor.add(messageBean.getWindowId());
                    databaseManager.updateMessageState(messageBean.getWindowId(), 2);
                }
            }
            //save  separately
            databaseManager.saveMessages(windowMessageList, nonWindowMessageList);

        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        } finally {
            databaseManager.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
            ((IrisApp) context.getApplicationContext()).updateVoicemailBadge();
            updateHeadsUp();
        }
    }

    private void autoDownloadAttachment(AttachmentBean attachmentBean) {
        //download original if within the download limit, else low res. ignore anything above download limit
        AttachmentRecord original = attachmentBean.getOriginal();
        if(original != null) {
            int size = Utils.parseIntOr(original.getSize(), Integer.MAX_VALUE);

            if (size <= downloadLimit) {//download original
                AttachmentDownloadManager.getInstance().download(attachmentBean, original.getDownloadUrl(), true);
            } else {
                AttachmentRecord lowResAttachmentRecord = attachmentBean.getLowRes();
                if (lowResAttachmentRecord != null) {
                    int lowResSize = Utils.parseIntOr(lowResAttachmentRecord.getSize(), Integer.MAX_VALUE);
                    if (lowResSize < downloadLimit) {//download low res
                        AttachmentDownloadManager.getInstance().download(attachmentBean, lowResAttachmentRecord.getDownloadUrl(), true);
                    }
                }
            }
        } else {
            AttachmentRecord lowResAttachmentRecord = attachmentBean.getLowRes();
            if (lowResAttachmentRecord != null) {
                int lowResSize = Utils.parseIntOr(lowResAttachmentRecord.getSize(), Integer.MAX_VALUE);
                if (lowResSize < downloadLimit) {//download low res
                    AttachmentDownloadManager.getInstance().download(attachmentBean, lowResAttachmentRecord.getDownloadUrl(), true);
                }
            }
        }
    }

    public void updateHeadsUp() {
        if(context == null) {
            return;
        }
        //update headsup
        if (PermissionHelper.hasOverlayPermission(context) &&
                PreferenceUtil.getBooleanPreference("IS_HEADSUP", false) && !((IrisApp) context.getApplicationContext()).isHomeScreenVisible()) {
            Intent intent = new Intent(context, IMHeadService.class);
            intent.setAction(context.getString(R.string.imhead_update_unreadcount));
            Bundle extras = new Bundle();
            intent.putExtras(extras);
            context.startService(intent);
        }
    }

    public void saveAttachments(MessageBean messageBean, boolean autoDownload) {
        List<Attachment> attachmentsList = messageBean.getAttachmentsList();
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if(attachmentsList != null && attachmentsList.size() > 0) {
            ArrayList<AttachmentBean> resolvedAttachments = new ArrayList<>();
            for (Attachment attachment : attachmentsList) {
                if(attachment == null) {
                    continue;
                }
                AttachmentBean attachmentBean = new AttachmentBean(attachment);
                attachmentBean.setAttachmentId(UUID.randomUUID().toString());
                attachmentBean.setMsgId(messageBean.getMsgId());
                AttachmentManager.TransferState initialState = AttachmentManager.TransferState.STATE_DOWNLOAD_INPROGRESS;
                attachmentBean.setState(initialState.ordinal());
                //decode image bounds and store ratio to enhance scroll performance of the conversations
                Rect bounds = AttachmentDownloadManager.getInstance().decodeImageBounds((Object) attachment.getThumbnail());
                if(bounds != null) {
                    float ratio = (float) (bounds.right - bounds.left) / (bounds.bottom - bounds.top);
                    attachmentBean.setImageRatio(ratio);
                }

                Resolution original = attachment.getOriginalResolution();
                if(original != null) {
                    AttachmentRecord originalRecord = new AttachmentRecord(original);
                    originalRecord.setAttachmentId(attachmentBean.getAttachmentId());
                    originalRecord.setResolutionType("original");
                    databaseManager.saveAttachmentRecord(originalRecord);
                }
                Resolution lowRes = attachment.getLowResolution();
                if(lowRes != null) {
                    AttachmentRecord lowRecord = new AttachmentRecord(lowRes);
                    lowRecord.setAttachmentId(attachmentBean.getAttachmentId());
                    lowRecord.setResolutionType("lowRes");
                    databaseManager.saveAttachmentRecord(lowRecord);
                }

                //location attachment
                Location location = attachment.getLocation();
                if(location != null) {
                    LocationRecord locationRecord = new LocationRecord(location);
                    locationRecord.setLabel(attachmentBean.getAttachmentId());
                    databaseManager.saveFavoriteRecord(locationRecord);
                }

                databaseManager.saveAttachment(attachmentBean);
                resolvedAttachments.add(attachmentBean);
                if(autoDownload) {
                    autoDownloadAttachment(attachmentBean);
                }
            }
            messageBean.setAttachments(resolvedAttachments);
        }
    }

    public void assignWindow(MessageBean bean) {
        resolveWindow(bean, null);
    }

    /**
     * Stores a message started on this device in its window, so the chat can open it.
     */
    public void saveMessage(MessageBean bean) {
        assignWindow(bean);
        sendMessage(bean, null);
    }

    public void resolveWindow(MessageBean bean, String participant) {
        String windowId = null;
        String type = bean.getType();
        if(type.equals("groupchat")) {

            String from = bean.getFrom();
            String to = bean.getTo();

            String newJid = resolveRoomAddress(bean, from);
            if(newJid != null) {
                bean.setFrom(newJid);
            } else {
                newJid = resolveRoomAddress(bean, to);
                bean.setTo(newJid);
            }

            if(bean.isSender()) {
                bean.setParticipant(bean.getFrom());
            }
        } else if(type.equalsIgnoreCase("chat")) {
            //if I sent the message set indicator for window

            if(!bean.isSender()) {
                windowId = bean.getFrom();
            } else {
                windowId = bean.getTo();
            }
            bean.setContactId(windowId);
            if("SMS".equalsIgnoreCase(bean.getCustomType()) && !TextUtils.isEmpty(windowId) && windowId.indexOf('@') == -1) {
                //add domain suffix for consolidating sms window
                windowId+=Utils.getSmsDomainSuffix();
            }
            bean.setWindowId(windowId.toLowerCase()); //please dont mess with keys
            bean.setParticipant(windowId);
        } else if(type.equalsIgnoreCase("SMS")) {
            //if I sent the message set indicator for window
            if(!bean.isSender()) {
                windowId = bean.getFrom();
            } else {
                windowId = bean.getTo();
            }

            if(!TextUtils.isEmpty(windowId) && windowId.indexOf('@') == -1) {
                //add domain suffix for consolidating sms window
                windowId+=Utils.getSmsDomainSuffix();
            }

            bean.setWindowId(windowId.toLowerCase()); //please dont mess with keys
            bean.setParticipant(windowId);

        } else if(type.equalsIgnoreCase("groupalias") || type.equalsIgnoreCase("groupbroadcast") || type.equalsIgnoreCase("groupalert")) {
            if (!bean.isSender()) {
                if (!bean.getType().equals("groupalias")) {
                    windowId = bean.getFrom() + "-" + type;
                } else{
                    windowId = bean.getWindowId();
                }
            }
            ArrayList<JID> members = bean.getMembers();
            if(TextUtils.isEmpty(bean.getWindowId())) {
                if(members != null) {
                    //sort members
                    Collections.sort(members);
                    StringBuilder windowIdTag = new StringBuilder();
                    windowIdTag.append(type);
                    for (JID jid : members) {
                        windowIdTag.append(jid.getJid());
                    }
                    //hash for window id
                    windowId = HashUtils.hash(windowIdTag.toString().toLowerCase());

                } else {
                    AppLog.logDebug(TAG, "Both windowId and member list is null");
                }
            } else {
                if(bean.isSender()) {
                    windowId = bean.getWindowId();
                }
            }
            if (!bean.getType().equals("groupalias") && bean.isSender() && !windowId.contains(type)) {
                windowId = windowId + "-" + type;
            }
            bean.setWindowId(windowId);

            if(members != null) {
                DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabase();
                for (JID jid : members) {
                    GroupMember2 member = new GroupMember2();
                    member.setWindowId(windowId);
                    member.setUserId(jid.getJid());
                    member.setId(windowId + "_" + jid.getJid());
                    databaseManager.saveRecord(member);
                }
            }
            if(!TextUtils.isEmpty(participant)) {
                bean.setParticipant(participant);
            } else {
                bean.setParticipant(bean.getFrom());
            }
        }
        if(bean.getParticipant() == null) {
            bean.setParticipant(windowId);
        }
    }

    private String resolveRoomAddress(MessageBean bean, String input) {
        String newAddress = null;
        String windowId;
        boolean myRoom = true;
        int index = input.indexOf("-myroom-");
        boolean isAdvertisment = false;
        if (index == -1) {
            //try unique domain
            index = input.indexOf("-unique-");
            myRoom = false;
            isAdvertisment = true;
        }

        if (index != -1) {
            //try resolve name first
            newAddress = MUCManager.getInstance().resolveRoomName(input);

            windowId = input.substring(0, index);

            bean.setWindowId(myRoom ? input : windowId);

            if(isAdvertisment) {
                bean.setType("groupchatad");
            }
        }
        return newAddress;
    }

    public int getUnreadCount() {
        if(context == null) {
            return 0;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.getUnreadTotal();
        }
        return 0;
    }

    public int getTotalCount() {
        if(context == null) {
            return 0;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.getUnreadThreadCount();
        }
        return 0;
    }

    public int getMessageCountForWindow(String windowId) {
        if(context == null) {
            return 0;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.getUnreadCount(windowId);
        }
        return 0;
    }

    public int getUnreadCountForWindow(String windowId) {
        if(context == null) {
            return 0;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.getUnreadCountForConversation(windowId);
        }
        return 0;
    }

    public ArrayList<MessageBean> getMessagesForWindow(String windowId) {
        if(context == null) {
            return null;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.getMessagesForWindow(windowId);
        }
        return null;
    }

    public ArrayList<MUCInfo> getMucInfos(String roomJid) {
        if(context == null) {
            return null;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.getMucInfosByRoom(roomJid);
        }
        return null;
    }

    public List<MessageBean> getAllMessages() {
        List<MessageBean> messageBeans = null;
        try {
            DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (databaseManager != null) {
                messageBeans = databaseManager.getLatestMessages();
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
        return messageBeans;
    }

    public void registerObserver(String windowId, ContentObserver observer) {
        if(context == null) {
            return;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if(databaseManager != null) {
            databaseManager.addAsyncListenerOnce(windowId, observer);
        }
    }

    public void clearWindow(String windowId) {
        try {
            if(context == null) {
                return;
            }
            DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
            if(databaseManager != null) {
                databaseManager.unregisterNamedObserver(windowId);
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    public void sendAttachmentMessage(Message message, AttachmentBean attachmentBean) {
        if(attachmentBean == null || message == null) {
            return;
        }
        MessageBean messageBean = new MessageBean(message);
        messageBean.setIsSender(true);
        messageBean.setMsgStatus(16);

        messageBean.setBody(StatusFormatter.format(messageBean.getBody()));

        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if(databaseManager != null) {
            databaseManager.saveAttachment(attachmentBean);
            assignWindow(messageBean);
            ArrayList<MessageBean> messageBeanList = new ArrayList<>();
            messageBeanList.add(messageBean);
            databaseManager.saveMessagesBulk(messageBeanList, null, true);
            databaseManager.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate_send)));
        }
    }

    public void updateAttachments(Message message, List<AttachmentBean> attachmentBeans) {
        if(attachmentBeans == null || message == null) {
            return;
        }

        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if(databaseManager != null) {
            databaseManager.saveAttachments(attachmentBeans);
        }
    }

    public void sendMessage(Message message, String participant) {
        MessageBean messageBean = new MessageBean(message);
        if("SMS".equalsIgnoreCase(messageBean.getCustomType())) {
            messageBean.setType("SMS");
        }
        messageBean.setBody(StatusFormatter.format(messageBean.getBody()));

        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if(databaseManager != null) {
            resolveWindow(messageBean, participant);
            ArrayList<MessageBean> messageBeanList = new ArrayList<>();
            messageBeanList.add(messageBean);
            databaseManager.saveMessagesBulk(messageBeanList, null, true);
            databaseManager.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate_send)));
        }
    }

    public ArrayList<MessageBean> getRecentMessages(String number) {
        if(context == null) {
            return null;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.searchMessages(number);
        }
        return null;
    }

    public MessageBean getMessageById(String conversationId) {
        if(context == null) {
            return null;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.findMessage(conversationId);
        }
        return null;
    }

    public void markWindowRead(String windowId, int state) {
        if(context == null) {
            return;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            if(windowId == null) {
                HttpManager.getInstance().requestAllMessages();
                cancelMessageNotifications();
            } else {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(windowId, 5001);
                PreferenceUtil.setIntPreference("notification_unread_count_" + windowId, 0);
                MessageListRequest messageListRequest = databaseManager.getMessageListRequest(windowId);
                HttpManager.getInstance().markMessagesRead(messageListRequest);
            }
            databaseManager.updateMessageState(windowId, state);
            ((IrisApp) context.getApplicationContext()).updateVoicemailBadge();
        }
    }

    public void cancelMessageNotifications() {
        List<String> preferenceKeys = PreferenceUtil.getPreferenceKeys();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification statusBarNotification : activeNotifications) {
                if (statusBarNotification != null && statusBarNotification.getId() == 5001) {
                    AppLog.logDebug(TAG, "Message notification canceled " + statusBarNotification.getTag());
                    notificationManager.cancel(statusBarNotification.getTag(), statusBarNotification.getId());
                }
            }
        } else if (preferenceKeys != null) {
            for (String preferenceKey : preferenceKeys) {
                if (!preferenceKey.equalsIgnoreCase("notification_unread_count")) {
                    String windowId = preferenceKey.replace("notification_unread_count_", "");
                    if (!TextUtils.isEmpty(windowId)) {
                        AppLog.logDebug(TAG, "Message notification canceled " + windowId);
                        notificationManager.cancel(windowId, 5001);
                    }
                }
            }
        }
        if(preferenceKeys != null) {
            PreferenceUtil.removePreferences(preferenceKeys);
        }
    }

    public void markAllRead(int state) {
        markWindowRead(null, state);
    }

    public static MessageHistoryManager getInstance() {
        if (instance == null) {
            instance = new MessageHistoryManager(Utils.getContext());
        }
        return instance;
    }

    public void release() {
        context = null;
        instance = null;
    }

    public boolean deleteWindow(String windowId) {
        if(context == null) {
            return false;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            boolean success = databaseManager.deleteMessagesForWindow(windowId);
            databaseManager.dispatchChange(false, Uri.parse(context.getString(R.string.messageupdate)));
            return success;
        }
        return false;
    }

    public int getUnreadCountFor(String type) {
        if(context == null) {
            return 0;
        }
        DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            return databaseManager.getUnreadTotal();
        }
        return 0;
    }

    public void recordOfflineRead(MessageListRequest messageListRequest) {
        if(messageListRequest != null) {
            String savedIds = PreferenceUtil.getStringPreference("MessageReadOffline", null);
            //returning if everyone is selected. save as is if request asks for all specifically
            if(TextUtils.isEmpty(savedIds) || !savedIds.equalsIgnoreCase("all")) {
                String from = messageListRequest.getFrom();
                if (!TextUtils.isEmpty(from) && from.equalsIgnoreCase("all")) {
                    savedIds = from;
                } else {
                    List<MessageListRequest.MessageId> messages = messageListRequest.getMessages();
                    if (messages != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (!TextUtils.isEmpty(savedIds)) {
                            stringBuilder.append(savedIds);
                        }
                        for (MessageListRequest.MessageId messageId : messages) {
                            String id = messageId.getMsgId();
                            if (!TextUtils.isEmpty(id)) {
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.append(',');
                                }
                                stringBuilder.append(id);
                            }
                        }
                        if (stringBuilder.length() > 0) {
                            savedIds = stringBuilder.toString();
                        }
                    }
                }
                PreferenceUtil.setStringPreference("MessageReadOffline", savedIds);
            }
        }
    }

    public void syncOfflineReads() {
        String savedIds = PreferenceUtil.getStringPreference("MessageReadOffline", null);
        if(!TextUtils.isEmpty(savedIds)) {
            AppLog.logDebug(TAG, "data:: "+ savedIds);
            if(savedIds.equalsIgnoreCase("all")) {
                HttpManager.getInstance().requestAllMessages();
            } else {
                String[] ids = savedIds.split(",");
                List<MessageListRequest.MessageId> messageIds = new ArrayList<>();
                if(ids != null && ids.length>0) {
                    for (String id : ids) {
                        messageIds.add(new MessageListRequest.MessageId(id));
                    }
                    MessageListRequest messageListRequest = new MessageListRequest();
                    messageListRequest.setMessages(messageIds);
                    HttpManager.getInstance().markMessagesRead(messageListRequest);
                }
            }
        }
    }
}
