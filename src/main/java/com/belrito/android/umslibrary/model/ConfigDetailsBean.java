/*
 * Holds the client configuration, filled by Simple XML from config XML and by Gson from JSON.
 * Every setting of the outer class is an object field (String, Integer, Boolean, nested bean or
 * List), so "not given" stays distinguishable. The getters fold a null flag to false and a null
 * port to 0, while mergeConfigDetailBeans reads the raw nulls to fill gaps from a second config.
 * The nested attachment, hub and voicemail beans use primitive fields, so a missing attribute
 * inside them reads as false or 0 instead of null. The root is not strict, so XML elements the
 * class does not name are ignored.
 */
package com.belrito.android.umslibrary.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The client config: where the messaging server is and the user's credentials on it, the
 * deployment, attachments, hub, voicemail, directory, calling, rooms, links and update settings.
 * Read from config XML (Simple XML) and from config.json or the stored copy (Gson). A setting
 * left out stays null, so two configs can be merged.
 */
@Root(name = "config", strict = false)
public class ConfigDetailsBean {

    @Path("messaging") @Element(name = "domain", required = false)
    private String domainName;
    @Path("messaging") @Element(name = "dns-method", required = false)
    private String domainDNSMethod;
    @Path("messaging") @Element(name = "port", required = false)
    private Integer domainPort;
    @Path("messaging") @Element(name = "service-type", required = false)
    private String serviceType;
    @Path("messaging") @Element(name = "username", required = false)
    private String username;
    @Path("messaging") @Element(name = "password", required = false)
    private String password;
    @Path("messaging") @Element(name = "gateway-enabled", required = false)
    private Boolean messageGatewayEnabled;

    /**
     * Whole sub-objects: when one is present in this config, merging keeps the entire object and
     * never mixes in fields from the other config's copy.
     */
    @Element(name = "deployment", required = false)
    private DeploymentModel deploymentModel;
    @Element(name = "attachments", required = false)
    private AttachmentDetail attachmentDetail;
    @Element(name = "hub", required = false)
    private HubConfigDetail hubConfigDetail;
    /**
     * The same VMConfigDetail type is read from two different elements, voicemail and
     * ucaas-voicemail, giving two independent settings.
     */
    @Element(name = "voicemail", required = false)
    private VMConfigDetail bkwsVMConfigDetail;
    @Element(name = "ucaas-voicemail", required = false)
    private VMConfigDetail uCaaSVMConfigDetail;
    @Element(name = "links", required = false)
    private LinkBean linkBean;

    /**
     * Kept as text, not numbers; any parsing into a count or an interval is left to whoever reads
     * them.
     */
    @Path("directory") @Element(name = "saved-contacts-limit", required = false)
    private String savedContactCachedLimit;
    @Path("directory") @Element(name = "saved-contacts-interval", required = false)
    private String savedContactCacheInterval;
    /**
     * Directory source switches; an absent element reads as off through on().
     */
    @Path("directory") @Element(name = "enterprise", required = false)
    private Boolean enterpriseSourceEnabled;
    @Path("directory") @Element(name = "personal", required = false)
    private Boolean personalSourceEnabled;
    @Path("directory") @Element(name = "enterprise-common", required = false)
    private Boolean enterpriseCommonSourceEnabled;
    @Path("directory") @Element(name = "group-common", required = false)
    private Boolean groupCommonSourceEnabled;

    @Path("calling") @Element(name = "default-service", required = false)
    private String defaultCallingService;
    @Path("calling") @Element(name = "default-use-voip", required = false)
    private Boolean defaultUseVoipEnabled;
    @Path("calling") @Element(name = "callback", required = false)
    private Boolean callBackEnabled;
    @Path("calling") @Element(name = "callthrough", required = false)
    private Boolean callThroughEnabled;
    @Path("calling") @Element(name = "native", required = false)
    private Boolean nativeCallingEnabled;
    @Path("calling") @Element(name = "voip", required = false)
    private Boolean callVoipEnabled;
    @Path("calling") @Element(name = "call-pull", required = false)
    private Boolean callPullEnabled;
    @Path("calling") @Element(name = "dialpad-display", required = false)
    private Boolean dialpadDisplayEnabled;
    @Path("calling") @Element(name = "phone-number", required = false)
    private Boolean phoneNumberEnabled;
    @Path("calling") @Element(name = "preview-url-scheme-number", required = false)
    private Boolean previewUrlSchemeNumberToDialInDialPad;
    /**
     * String settings pass through their getters unchanged, so null reaches the caller when the
     * element is absent.
     */
    @Path("calling") @Element(name = "sip-username", required = false)
    private String sipUsername;
    @Path("calling") @Element(name = "anywhere-portal-number", required = false)
    private String broadWorksAnywherePortalPhoneNumber;
    @Path("calling") @Element(name = "web-call-settings-enabled", required = false)
    private Boolean webCallSettingsEnabled;
    @Path("calling") @Element(name = "web-call-settings-url", required = false)
    private String webCallSettingsUrl;
    @ElementList(name = "services", entry = "service", required = false)
    private List<ServiceSettings> services;
    @ElementList(name = "parameters", entry = "parameter", required = false)
    private List<CallSettingParameter> parameters;

    @Path("rooms") @Element(name = "enabled", required = false)
    private Boolean roomsEnabled;
    @Path("rooms") @Element(name = "my-room", required = false)
    private Boolean myRoomEnabled;
    @Path("rooms") @Element(name = "my-room-show", required = false)
    private Boolean myRoomShowEnabled;
    @Path("rooms") @Element(name = "guest-client", required = false)
    private Boolean guestClientEnabled;
    @Path("rooms") @Element(name = "guest-client-url", required = false)
    private String guestClientUrl;
    @Path("rooms") @Element(name = "webex-cross-launch", required = false)
    private Boolean webexCrossLaunch;

    @Path("login") @Element(name = "confirmation-dialog", required = false)
    private Boolean confirmationDialogEnabled;
    @Path("login") @Element(name = "confirmation-dialog-recurring", required = false)
    private Boolean confirmationDialogRecurring;
    /**
     * An Integer, so an absent value falls back to the caller's default in
     * getPasswordExpiryWarnBeforeDays instead of becoming 0.
     */
    @Path("login") @Element(name = "password-expiry-warn-days", required = false)
    private Integer passwordExpiryWarnBeforeDays;

    @Path("app-update") @Element(name = "enabled", required = false)
    private Boolean automaticUpdateEnabled;
    @Path("app-update") @Element(name = "mandatory-version", required = false)
    private String mandatoryAppVersion;
    @Path("app-update") @Element(name = "recommended-version", required = false)
    private String recommendedAppVersion;

    /**
     * Boolean.TRUE.equals avoids unboxing, so a null setting gives false instead of a
     * NullPointerException; only an explicit true turns a flag on.
     */
    private static boolean on(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    public String getDomainName() {
        return domainName;
    }

    /** "SRV" to look the server up by DNS SRV records, anything else to use the domain as host. */
    public String getDomainDNSMethod() {
        return domainDNSMethod;
    }

    public int getDomainPort() {
        // Unboxing a null Integer would throw, so an absent port is reported as 0; callers cannot
        // tell an absent port from an explicit 0.
        return domainPort == null ? 0 : domainPort;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isMessageGatewayEnabled() {
        return on(messageGatewayEnabled);
    }

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public AttachmentDetail getAttachmentDetail() {
        return attachmentDetail;
    }

    public HubConfigDetail getHubConfigDetail() {
        return hubConfigDetail;
    }

    public VMConfigDetail getBkwsVMConfigDetail() {
        return bkwsVMConfigDetail;
    }

    public VMConfigDetail getuCaaSVMConfigDetail() {
        return uCaaSVMConfigDetail;
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public String getSavedContactCachedLimit() {
        return savedContactCachedLimit;
    }

    public String getSavedContactCacheInterval() {
        return savedContactCacheInterval;
    }

    public boolean getEnterpriseSourceEnabled() {
        return on(enterpriseSourceEnabled);
    }

    public boolean getPersonalSourceEnabled() {
        return on(personalSourceEnabled);
    }

    public boolean getEnterpriseCommonSourceEnabled() {
        return on(enterpriseCommonSourceEnabled);
    }

    public boolean getGroupCommonSourceEnabled() {
        return on(groupCommonSourceEnabled);
    }

    public String getDefaultCallingService() {
        return defaultCallingService;
    }

    public boolean isDefaultUseVoipEnabled() {
        return on(defaultUseVoipEnabled);
    }

    public boolean isCallBackEnabled() {
        return on(callBackEnabled);
    }

    public boolean isCallThroughEnabled() {
        return on(callThroughEnabled);
    }

    public boolean isNativeCallingEnabled() {
        return on(nativeCallingEnabled);
    }

    public boolean isCallVoipEnabled() {
        return on(callVoipEnabled);
    }

    public boolean isCallPullEnabled() {
        return on(callPullEnabled);
    }

    public boolean isDialpadDisplayEnabled() {
        return on(dialpadDisplayEnabled);
    }

    public boolean isPhoneNumberEnabled() {
        return on(phoneNumberEnabled);
    }

    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return on(previewUrlSchemeNumberToDialInDialPad);
    }

    public String getSipUsername() {
        return sipUsername;
    }

    /**
     * The BroadWorks Anywhere portal number the service provider configures.
     */
    public String getBroadWorksAnywherePortalPhoneNumber() {
        return broadWorksAnywherePortalPhoneNumber;
    }

    public boolean isWebCallSettingsEnabled() {
        return on(webCallSettingsEnabled);
    }

    public String getWebCallSettingsUrl() {
        return webCallSettingsUrl;
    }

    /**
     * Returns the held list or null; nothing here copies it or substitutes an empty list.
     */
    public List<ServiceSettings> getServices() {
        return services;
    }

    public List<CallSettingParameter> getParameters() {
        return parameters;
    }

    public boolean isRoomsEnabled() {
        return on(roomsEnabled);
    }

    public boolean isMyRoomEnabled() {
        return on(myRoomEnabled);
    }

    public boolean isMyRoomShowEnabled() {
        return on(myRoomShowEnabled);
    }

    public boolean isGuestClientEnabled() {
        return on(guestClientEnabled);
    }

    public String getGuestClientUrl() {
        return guestClientUrl;
    }

    public boolean getWebexCrossLaunch() {
        return on(webexCrossLaunch);
    }

    public boolean isConfirmationDialogEnabled() {
        return on(confirmationDialogEnabled);
    }

    public boolean isConfirmationDialogRecurring() {
        return on(confirmationDialogRecurring);
    }

    public int getPasswordExpiryWarnBeforeDays(int defaultDays) {
        // With no element and defaultDays 7 the result is 7; an explicit 0 is returned as 0, not
        // replaced by the default.
        return passwordExpiryWarnBeforeDays == null ? defaultDays : passwordExpiryWarnBeforeDays;
    }

    public boolean isAutomaticUpdateEnabled() {
        return on(automaticUpdateEnabled);
    }

    public String getMandatoryAppVersion() {
        return mandatoryAppVersion;
    }

    public String getRecommendedAppVersion() {
        return recommendedAppVersion;
    }

    /** Fills every setting this config leaves out with the other config's value. */
    public void mergeConfigDetailBeans(ConfigDetailsBean other) {
        // A null other leaves this config unchanged.
        if (other == null) {
            return;
        }
        // Reflection walks every field declared in this class, so a newly added setting takes part
        // in merging without changes here; the fields of the nested classes are not visited one by
        // one.
        for (Field field : ConfigDetailsBean.class.getDeclaredFields()) {
            // Static fields belong to the class, not to one config, so they are not settings and
            // are skipped.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Reading these private fields needs no setAccessible because the calling code is the
            // declaring class itself.
            try {
                // Only nulls are filled, so any value this config has wins, including false, 0 or
                // an empty list. If this config has domainName null and domainPort 5222 and other
                // has "a" and 443, the result has "a" and 5222. Nested beans and lists are copied
                // by reference, so both configs then share them.
                if (field.get(this) == null) {
                    field.set(this, field.get(other));
                }
            } catch (IllegalAccessException e) {
                // Wrapped as an unchecked exception, so the method needs no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Reads config.json with a plain Gson: the Gson it is registered with has adapters for other
     * types and would hand the bean back to this deserializer.
     */
    public static class Deserializer implements JsonDeserializer<ConfigDetailsBean> {
        @Override
        public ConfigDetailsBean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A default Gson ignores the Simple XML annotations and matches JSON keys to the Java
            // field names, so the JSON uses keys such as domainName, not domain. Keys missing from
            // the JSON leave their fields null, which keeps merging working.
            return new Gson().fromJson(json, ConfigDetailsBean.class);
        }
    }

    /** The attachment server: http(s)://host[:port]/path/. */
    public static class AttachmentDetail {
        /**
         * Primitive fields: an absent attribute leaves false or 0, so unlike the outer settings
         * these cannot be told apart from an explicit false or 0.
         */
        @Attribute(required = false)
        private boolean enabled;
        @Attribute(required = false)
        private boolean secure;
        @Attribute(required = false)
        private String host;
        /**
         * A port of 0 means the attribute was absent or set to 0.
         */
        @Attribute(required = false)
        private int port;
        @Attribute(required = false)
        private String path;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isSecure() {
            return secure;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getPath() {
            return path;
        }
    }

    /** The hub: token, heartbeat, client and settings URLs, and the ids sent with metrics. */
    public static class HubConfigDetail {
        /**
         * Attribute names such as token-url contain hyphens, so they are mapped onto the fields by
         * explicit names.
         */
        @Attribute(required = false)
        private boolean enabled;
        @Attribute(name = "token-url", required = false)
        private String tokenUrl;
        @Attribute(name = "hub-url", required = false)
        private String hubUrl;
        @Attribute(name = "client-url", required = false)
        private String clientUrl;
        @Attribute(name = "settings-url", required = false)
        private String settingsUrl;
        /**
         * Read from the attribute metrics; like enabled, it is false when absent.
         */
        @Attribute(name = "metrics", required = false)
        private boolean metricsEnabled;
        @Attribute(name = "service-provider-id", required = false)
        private String serviceProviderId;
        @Attribute(name = "reseller-id", required = false)
        private String resellerId;
        @Attribute(name = "company-id", required = false)
        private String companyId;

        public boolean isEnabled() {
            return enabled;
        }

        public String getTokenUrl() {
            return tokenUrl;
        }

        public String getHubUrl() {
            return hubUrl;
        }

        public String getClientUrl() {
            return clientUrl;
        }

        public String getSettingsUrl() {
            return settingsUrl;
        }

        public boolean isMetricsEnabled() {
            return metricsEnabled;
        }

        public String getServiceProviderId() {
            return serviceProviderId;
        }

        public String getResellerId() {
            return resellerId;
        }

        public String getCompanyId() {
            return companyId;
        }
    }

    /** Voicemail: whether it and visual voicemail are on, and the number of the voicemail center. */
    public static class VMConfigDetail {
        /**
         * enabled is read from an attribute of that name, while visual and center-number are
         * mapped onto differently named fields.
         */
        @Attribute(required = false)
        private boolean enabled;
        @Attribute(name = "visual", required = false)
        private boolean visualVMEnabled;
        @Attribute(name = "center-number", required = false)
        private String vmCenterNumber;

        public boolean isVmEnabled() {
            return enabled;
        }

        public boolean isVisualVMEnabled() {
            return visualVMEnabled;
        }

        public String getVmCenterNumber() {
            return vmCenterNumber;
        }
    }
}
