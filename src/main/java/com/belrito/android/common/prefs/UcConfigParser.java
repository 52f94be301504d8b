package com.belrito.android.common.prefs;

import com.belrito.android.theme.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;

/**
 * Reads the UC configuration XML:
 * <pre>
 * &lt;config&gt;
 *   &lt;sip username="1001" password="..." domain="voip.example.net"/&gt;
 *   &lt;setting name="audio-calls" value="true"/&gt;   (one per UcConfiguration setting)
 *   &lt;test-call number="*55" name="Echo test"/&gt;
 * &lt;/config&gt;
 * </pre>
 * Other elements are left to the other readers of the same document.
 */
public final class UcConfigParser {

    private UcConfigParser() {
    }

    public static UcConfiguration parse(String xml) throws IOException {
        UcConfiguration config = new UcConfiguration();
        NodeList elements = XmlUtils.parseXml(xml, false).getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            String tag = element.getTagName();
            if ("sip".equals(tag)) {
                config.setSipSettings(new UcConfiguration.SipSettings(element.getAttribute("username"),
                        element.getAttribute("password"), element.getAttribute("domain")));
            } else if ("setting".equals(tag)) {
                config.put(element.getAttribute("name"), element.getAttribute("value"));
            } else if ("test-call".equals(tag)) {
                config.addTestCall(element.getAttribute("number"), element.getAttribute("name"));
            }
        }
        return config;
    }
}
