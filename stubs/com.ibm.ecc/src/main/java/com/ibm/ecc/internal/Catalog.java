// Stand-in for the update service behind the ECC client library (com.ibm.ecc), which cannot be had.
package com.ibm.ecc.internal;

import com.ibm.ecc.common.ECCException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The catalog folder the service address names (set by Utilities.initialize()), read anew on
 * every request:
 * <pre>
 * updates/ID.properties   one update, ID is its update id:
 *     products    the product subjects it belongs to, separated by ';'
 *     component   the component it updates
 *     type        firmware or other
 *     license     its licence number (optional)
 *     requisites  update ids it requires, separated by ','
 *     supersedes  update ids it replaces, separated by ','
 *     error       an error the service reports for it (optional)
 *     package.N   FILE;DESCRIPTOR;DATE (yyyy-MM-dd);DESCRIPTION, N = 1, 2, ...
 * files/FILE              the package files; a package whose file is missing is in error
 * licenses/NUMBER         the licence pages
 * </pre>
 */
public class Catalog {

    public static final String UPDATES = "updates";
    public static final String FILES = "files";

    private static File folder;

    public static synchronized void setFolder(File f) {
        folder = f;
    }

    public static synchronized File getFolder() {
        return folder;
    }

    /** One update of the catalog. */
    public static class Update {
        public String id;
        public List<String> products;
        public String component;
        public String type;
        public String license;
        public String error;
        public List<String> requisites;
        public List<String> supersedes;
        /** FILE, DESCRIPTOR, DATE, DESCRIPTION of each package. */
        public List<String[]> packages = new ArrayList<String[]>();
    }

    /** Every update of the catalog, by file name. */
    public static List<Update> load() throws ECCException {
        File f = getFolder();
        File dir = f == null ? null : new File(f, UPDATES);
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".properties"));
        if (files == null) {
            throw new ECCException("The update service is not reachable: no catalog at " + dir,
                    new IOException(String.valueOf(dir)));
        }
        Arrays.sort(files);
        List<Update> updates = new ArrayList<Update>();
        for (File file : files) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
            catch (IOException e) {
                throw new ECCException("Cannot read " + file, e);
            }
            Update u = new Update();
            u.id = file.getName().substring(0, file.getName().length() - ".properties".length());
            u.products = list(p.getProperty("products"), ";");
            u.component = p.getProperty("component", "");
            u.type = p.getProperty("type", "other");
            u.license = p.getProperty("license");
            u.error = p.getProperty("error");
            u.requisites = list(p.getProperty("requisites"), ",");
            u.supersedes = list(p.getProperty("supersedes"), ",");
            for (int n = 1; p.getProperty("package." + n) != null; n++) {
                String[] spec = p.getProperty("package." + n).split(";", 4);
                if (spec.length < 4) {
                    throw new ECCException("Bad package." + n + " in " + file, new IllegalArgumentException(spec[0]));
                }
                u.packages.add(spec);
            }
            updates.add(u);
        }
        return updates;
    }

    private static List<String> list(String value, String separator) {
        List<String> list = new ArrayList<String>();
        if (value != null) {
            for (String s : value.split(separator)) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }
}
