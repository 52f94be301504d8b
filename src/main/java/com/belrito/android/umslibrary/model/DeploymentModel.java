package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * How the service is deployed for the user: the components it has (e.g. "messaging") and the
 * landing page, with its link when the landing page is a web view.
 */
public class DeploymentModel {

    /** Landing pages. Their ordinals are stored, so constants are only ever added at the end. */
    public enum TargetType { MESSAGING, RECENT_CALLS, DIAL_PAD, WEB_VIEW }

    @Attribute(name = "landing-page", required = false)
    private String landingPage;
    @ElementList(entry = "component", inline = true, required = false)
    private List<String> components;
    @Element(name = "landing-page-link", required = false)
    private LinkBean.Link landingPageLink;

    public TargetType getTargetType() {
        for (TargetType target : TargetType.values()) {
            if (target.name().equalsIgnoreCase(landingPage)) {
                return target;
            }
        }
        return null;
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }

    /** Whether the component is deployed; defaultValue when the config lists no components. */
    public boolean isComponentPresent(String name, boolean defaultValue) {
        if (components == null || components.isEmpty()) {
            return defaultValue;
        }
        for (String component : components) {
            if (component.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
