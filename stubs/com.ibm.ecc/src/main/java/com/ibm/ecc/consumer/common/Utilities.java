// Stand-in for com.ibm.ecc.consumer.common.Utilities of the ECC client library, which cannot be had.
package com.ibm.ecc.consumer.common;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.internal.Catalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the library: the root data directory's eccBase.properties names the connectivity folder
 * (CONNECTIVITY_CONFIG_DIR), whose eccConnect.properties names the update service
 * (ECC_SERVICE_URL). The service is a catalog folder on this machine, a file URL with no host,
 * localhost or 127.0.0.1; ${NAME} in the URL takes the Java system property NAME.
 */
public class Utilities {

    public static void initialize() throws ECCException {
        String root = System.getProperty(Config.ROOT_DATA_DIRECTORY);
        if (root == null) {
            throw new ECCException("No root data directory set", new IllegalStateException(Config.ROOT_DATA_DIRECTORY));
        }
        Properties base = read(new File(root, "eccBase.properties"));
        Properties connect = read(new File(base.getProperty("CONNECTIVITY_CONFIG_DIR", ""), "eccConnect.properties"));
        String url = expand(connect.getProperty("ECC_SERVICE_URL", ""));
        try {
            URI uri = new URI(url.replace(" ", "%20"));
            String host = uri.getHost() == null ? "" : uri.getHost();
            if (!"file".equalsIgnoreCase(uri.getScheme())
                    || !(host.isEmpty() || host.equals("localhost") || host.equals("127.0.0.1"))) {
                throw new ECCException("The update service must be a folder on this machine: " + url,
                        new IllegalArgumentException(url));
            }
            Catalog.setFolder(new File(uri.getPath()));
        }
        catch (Exception e) {
            if (e instanceof ECCException) {
                throw (ECCException) e;
            }
            throw new ECCException("Bad update service address: " + url, e);
        }
    }

    /** True when the catalog folder the service address names is there. */
    public static boolean healthCheck() {
        File folder = Catalog.getFolder();
        return folder != null && new File(folder, Catalog.UPDATES).isDirectory();
    }

    private static Properties read(File file) throws ECCException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        catch (IOException e) {
            throw new ECCException("Cannot read " + file, e);
        }
        return p;
    }

    private static String expand(String value) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
