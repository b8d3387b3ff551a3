package com.ibm.ts.citi.xml;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.util.CitiProperties;

import java.io.File;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a bean from, or writes it to, its XML file (config ACTION READ or WRITE). The file
 * follows from the content bean: with ABS_PATH it is DATABEAN_ID in that folder, an id
 * #HOME#_NAME is NAME.xml in the citi directory, any other id is a config file.
 * The file holds one element per value, in order:
 * {@code <databean><value key="KEY">text</value>...</databean>}.
 */
public class XmlCommand implements CitiCommand {

    public static final String HOME_PREFIX = "#HOME#_";
    public static final String KEY_ABS_PATH = "ABS_PATH";

    @Override
    public void execute(DataBean configBean, DataBean contentBean) {
        String action = configBean.getStringValue("ACTION", 0);
        File file = getFile(contentBean);
        if (file == null || action == null) {
            return;
        }
        try {
            if (action.equalsIgnoreCase("READ")) {
                read(file, contentBean);
            }
            else if (action.equalsIgnoreCase("WRITE")) {
                write(file, contentBean);
            }
        }
        catch (Exception e) {
            LoggerCommand.getInstance().execute("SEVERE", "XmlCommand", "execute",
                    action + " " + file + ": " + e);
        }
    }

    /** The file of the bean, or null without DATABEAN_ID. */
    public static File getFile(DataBean bean) {
        String id = bean.getStringValue("DATABEAN_ID", 0);
        if (id == null) {
            return null;
        }
        String absPath = bean.getStringValue(KEY_ABS_PATH, 0);
        if (absPath != null) {
            return new File(absPath, id);
        }
        return new File(getCitiConfigFilename(id));
    }

    /** The path of the file for a bean id: NAME.xml in the citi directory for #HOME#_NAME, else ID.xml in the config directory. */
    public static String getCitiConfigFilename(String id) {
        if (id.startsWith(HOME_PREFIX)) {
            return CitiProperties.getCitiDir() + File.separator + id.substring(HOME_PREFIX.length()) + ".xml";
        }
        return System.getProperty("citi.config.dir") + File.separator + id + ".xml";
    }

    /** Puts the file's keys into the bean, each replacing the bean's values; DATABEAN_ID and ABS_PATH stay. */
    private void read(File file, DataBean bean) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList nodes = doc.getDocumentElement().getElementsByTagName("value");
        DataBean read = new DataBean();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            read.addValue(e.getAttribute("key"), e.getTextContent());
        }
        read.clear("DATABEAN_ID");
        read.clear(KEY_ABS_PATH);
        bean.merge(read);
    }

    private void write(File file, DataBean bean) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("databean");
        doc.appendChild(root);
        for (Enumeration keys = bean.getAllKeys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (key.equals(KEY_ABS_PATH)) {
                continue;
            }
            for (Object value : bean.getAllValues(key)) {
                Element e = doc.createElement("value");
                e.setAttribute("key", key);
                e.setTextContent(value == null ? "" : value.toString());
                root.appendChild(e);
            }
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(file));
    }
}
