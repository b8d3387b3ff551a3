// Stand-in for com.ibm.ecc.updateservice.UpdatePackage of the ECC client library, which cannot be had.
package com.ibm.ecc.updateservice;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.internal.Catalog;
import com.ibm.ecc.protocol.Descriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** One file of an ordered update; download copies it from the catalog into the download path. */
public class UpdatePackage {

    private final String updateId;
    private final File source;
    private final Descriptor descriptor;
    private final Calendar dateTime = Calendar.getInstance();
    private final String description;
    private File downloadPathname;
    private UpdatePackageState state;

    /** spec: FILE, DESCRIPTOR, DATE, DESCRIPTION as in the catalog. */
    UpdatePackage(String updateId, String[] spec) throws ECCException {
        this.updateId = updateId;
        this.source = new File(new File(Catalog.getFolder(), Catalog.FILES), spec[0].trim());
        this.descriptor = new Descriptor(spec[1].trim());
        try {
            dateTime.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(spec[2].trim()));
        }
        catch (ParseException e) {
            throw new ECCException("Bad date of " + spec[0] + " in update " + updateId, e);
        }
        this.description = spec[3].trim();
        this.state = source.isFile() ? UpdatePackageState.available : UpdatePackageState.error;
    }

    /**
     * Copies the file into this package's download path, or else the order's, creating the folder
     * when it is missing.
     */
    public void download(UpdateOrderContext uoc) throws ECCException {
        File dir = downloadPathname != null ? downloadPathname : uoc.downloadPathname;
        if (state == UpdatePackageState.error) {
            throw new ECCException("Package " + source.getName() + " is not available", new IOException(source.getPath()));
        }
        if (dir == null) {
            throw new ECCException("No download path set for " + source.getName(), new IllegalStateException());
        }
        try {
            dir.mkdirs();
            Files.copy(source.toPath(), new File(dir, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new ECCException("Download of " + source.getName() + " failed", e);
        }
        state = UpdatePackageState.downloaded;
    }

    public void setDownloadPathname(File dir) {
        downloadPathname = dir;
    }

    public File getDownloadPathname() {
        return downloadPathname;
    }

    /** The file name, without folder. */
    public File getDownloadFilename() {
        return new File(source.getName());
    }

    public String getUpdateId() {
        return updateId;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public String getDescription() {
        return description;
    }

    public Calendar getDateTime() {
        return dateTime;
    }

    public long getSize() {
        return source.length();
    }

    public UpdatePackageState getState() {
        return state;
    }

    public boolean isDownloadEnabled() {
        return state != UpdatePackageState.error;
    }
}
