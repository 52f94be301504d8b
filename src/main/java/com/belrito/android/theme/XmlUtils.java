/*
 * Parses an XML string into a DOM Document. parseXml gets a new DocumentBuilder on every call from
 * createDocumentBuilder, which turns off external entity and external DTD loading on parsers that
 * support those features. Any parse failure is logged and rethrown as an IOException.
 */
package com.belrito.android.theme;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import com.belrito.android.util.AppLog;

public final class XmlUtils {

    /**
     * Parser configuration failures surface as IOException, the same type parseXml throws for bad
     * input.
     */
    private static DocumentBuilder createDocumentBuilder(boolean namespaceAware) throws IOException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(namespaceAware);
        setFeatureIfSupported(builderFactory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(builderFactory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeatureIfSupported(builderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            return builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * A parser that doesn't recognise a feature throws ParserConfigurationException. It is ignored
     * here so the builder can still be created.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory builderFactory, String feature, boolean value) {
        try {
            builderFactory.setFeature(feature, value);
        } catch (ParserConfigurationException ex) {
            // feature not supported by this parser implementation
        }
    }

    public static Document parseXml(String source, boolean namespaceAware) throws IOException {
        DocumentBuilder builder = createDocumentBuilder(namespaceAware);
        Document document;
        ByteArrayInputStream inputStream = null;
        try {
            // The text is encoded as UTF-8 bytes before parsing. A null source throws inside this
            // try and is handled like any other parse error.
            inputStream = new ByteArrayInputStream(source.getBytes("utf-8"));
            document = builder.parse(inputStream);
        } catch (Exception ex) {
            logLines("XMLUtils", "Failed to parse XML source(" + ex.getMessage() + ") [" + source + "]");
            throw new IOException(ex.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return document;
    }

    /**
     * Splitting on "\r\n" before the single characters keeps a Windows line break from producing
     * an extra empty entry. Each line becomes its own info entry.
     */
    private static void logLines(String tag, String content) {
        String[] lines = content.split("\r\n|\r|\n");
        for (String line : lines) {
            AppLog.logInfo(tag, line);
        }
    }
}
