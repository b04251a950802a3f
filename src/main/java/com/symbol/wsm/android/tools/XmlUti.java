/*
 * Provides static helpers that convert between XML text, files and DOM Documents, and that run
 * XPath queries on nodes. Every parse goes through newBuilderFactory, which turns off external
 * entity resolution where the parser allows it, and parsed documents are normalized. Most helpers
 * log failures to Log.te and report them as null, an empty string or false instead of throwing.
 * xmlFileToDocument is the exception: it returns null for a missing file but lets parse errors
 * propagate.
 */
package com.symbol.wsm.android.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUti {

    public static InputStream stringToInputStream(String text)
            throws IOException {
        // The text is encoded with the platform default charset; a null text throws
        // NullPointerException.
        InputStream stream = new ByteArrayInputStream(text.getBytes());

        return stream;
    }

    // factory that does not resolve external entities where the parser supports it
    private static DocumentBuilderFactory newBuilderFactory() {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        try {
            // If the first feature is not supported, the exception skips the second setFeature
            // call, and the factory is returned without either feature set.
            docBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        return docBuilderFactory;
    }

    public static Document xmlFileToDocument(String file_name)
            throws IOException, ParserConfigurationException, SAXException {

        Document doc;

        File xml_file = new File(file_name);
        // A missing file yields null rather than an exception, so callers must check for null as
        // well as catch parse errors.
        if (!xml_file.exists()) {
            doc = null;
        } else {
            DocumentBuilderFactory docBuilderFactory = newBuilderFactory();
            DocumentBuilder docBuilder = docBuilderFactory
                    .newDocumentBuilder();
            doc = docBuilder.parse(xml_file);
            // Normalizing merges adjacent text nodes, so each run of text is a single node for
            // later reads.
            doc.getDocumentElement().normalize();
        }

        return doc;
    }

    /**
     * 
     * validates the document is a valid xml document or not
     * 
     * @param f
     *            document to validate
     * @return true - valid document , false - invalid document
     */
    public static boolean isValidDocument(File f) {
        // Any Throwable during parsing counts as invalid. Only well-formedness is checked, because
        // the factory's validation is left at its default, which is off.
        boolean isValid = false;

        if (!f.exists()) {
            isValid = false;
        } else {
            DocumentBuilderFactory docBuilderFactory = newBuilderFactory();
            try {
                DocumentBuilder docBuilder = docBuilderFactory
                        .newDocumentBuilder();
                docBuilder.parse(f);
                isValid = true;

            } catch (Throwable e) {
                // This logs through the Android platform logger, not through this package's Log.
                android.util.Log.d("PTT.XML", "Error in Validating "
                        + f.getAbsolutePath(), e);
            }
        }
        return isValid;
    }
    /**
     * Returns null if the builder cannot be created or the text fails to parse.
     */
    public static Document xmlStringToDocumnet(String text) {
        Document doc = null;

        DocumentBuilderFactory docBuilderFactory = newBuilderFactory();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Log.te.wrn(e.getMessage());
            Log.te.pe(e);
            return doc;
        }

        try {
            // This single catch covers parse errors, read errors and a null text.
            doc = docBuilder.parse(stringToInputStream(text));
        } catch (Exception e) {
            e.printStackTrace();
            Log.te.pe(e);
            Log.te.wrn(e.getMessage());
            return doc;
        }

        doc.getDocumentElement().normalize();

        return doc;
    }
    /**
     * No output properties are set, so the transformer writes its default format. An empty string
     * is returned if the transformer cannot be created or the transform fails.
     */
    public static String documentToXmlString(Document doc) {
        // Output to string
        DOMSource dom_source = new DOMSource(doc);
        StringWriter string_writer = new StringWriter();
        StreamResult stream_result = new StreamResult(string_writer);

        TransformerFactory transformer_factory = TransformerFactory
                .newInstance();

        Transformer transformer;
        try {
            transformer = transformer_factory.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
            Log.te.pe(e);
            Log.te.wrn(e.getMessage());
            return "";
        }

        try {
            transformer.transform(dom_source, stream_result);
        } catch (TransformerException e) {
            e.printStackTrace();
            Log.te.pe(e);
            Log.te.wrn(e.getMessage());
            return "";
        }

        return string_writer.toString();
    }

    public static boolean documentToXmlFile(Document doc, String file_name) {
        String xml_str;
        try {
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            // Unlike documentToXmlString, this output is indented before it is written to the
            // file.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            xml_str = result.getWriter().toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.te.pe(e);
            Log.te.wrn(e.getMessage());
            return false;
        }

        // The file is written only after the whole document has been serialized, so a transform
        // failure leaves any existing file untouched.
        return XmlUti.writeToFile(file_name, xml_str);
    }

    public static boolean writeToFile(String file_name, String xml_str) {
        try {
            // FileWriter truncates an existing file and uses the default charset; the finally
            // block closes the file even if the write fails.
            FileWriter xml_file = new FileWriter(file_name);

            try {
                xml_file.write(xml_str);
                xml_file.flush();
            } finally {
                xml_file.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.te.pe(e);
            Log.te.wrn(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * A new XPath is built for every call. The result is null if the expression fails to compile
     * or does not evaluate to a node set.
     */
    public static NodeList xpathResult(Node node, String xpathExpression) {
        NodeList nodes = null;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile(xpathExpression);
            Object result = expr.evaluate(node, XPathConstants.NODESET);
            nodes = (NodeList) result;
        } catch (Exception e) {
            Log.te.dbg("Failed to parse XML " + xpathExpression + " for "
                    + node.getLocalName(), "XML");
        }
        return nodes;
    }
    /**
     * The constant chooses the result type, which the caller must cast: for example,
     * XPathConstants.STRING gives a String and XPathConstants.NUMBER gives a Double. On failure
     * the result is null.
     */
    public static Object xpathResult(Node node, String xpathExpression,
            QName constant) {
        Object result = null;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile(xpathExpression);
             result = expr.evaluate(node, constant);
             
        } catch (Exception e) {
            Log.te.dbg("Failed to parse XML " + xpathExpression + " for "
                    + node.getLocalName(), "XML");
        }
        return result;
    }
}
