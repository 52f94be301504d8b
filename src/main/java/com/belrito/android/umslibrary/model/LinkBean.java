package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

/**
 * Web links of the config. Type "direct" puts each link in the menu; any other type shows one
 * entry that lists them.
 */
public class LinkBean {

    @Attribute(required = false)
    private String type;
    @Attribute(required = false)
    private boolean enabled;
    @ElementList(entry = "link", inline = true, required = false)
    private List<Link> links;

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Link> getLinks() {
        return links;
    }

    public int getLinkSize() {
        return links == null ? 0 : links.size();
    }

    /**
     * One link: its URL (with %(...) placeholders), target ("main" in the app, "ext" in the
     * browser), reference name for deep links and whether placeholder values are URL-encoded.
     */
    public static class Link implements Serializable {

        @Attribute(required = false)
        private String url;
        @Attribute(required = false)
        private String target;
        @Attribute(required = false)
        private String title;
        @Attribute(required = false)
        private String description;
        @Attribute(required = false)
        private String ref;
        @Attribute(required = false)
        private boolean enabled = true;
        @Attribute(required = false)
        private boolean encode;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTarget() {
            return target;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getRef() {
            return ref;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isEncode() {
            return encode;
        }
    }
}
