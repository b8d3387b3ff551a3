// Stand-in for com.ibm.ecc.updateservice.UpdateOrderContext of the ECC client library, which cannot be had.
package com.ibm.ecc.updateservice;

import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.internal.Catalog;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.IdentityType;
import com.ibm.ecc.protocol.MetaData;
import com.ibm.ecc.protocol.updateorder.DeliveryPreference;
import com.ibm.ecc.protocol.updateorder.Requisite;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One request to the update service. The subject's product selects the catalog's updates, its
 * component (ignoring case) and type narrow them, the update ids ("all" or ids) too; superseded
 * updates are left out with setIncludeSupersedes(false) or SelectSupersedes.lastSupersedingOnly.
 * identifyUpdates gives one expansion detail per update, orderUpdates the packages of the updates
 * and, with setIncludeRequisites(true), those of the updates they require.
 */
public class UpdateOrderContext {

    private Identity submitter;
    private Identity subject;
    private String[] updateIds = { "all" };
    private boolean includeData;
    private boolean includeMetaData;
    private boolean includeUpdateIdExpansionDetail;
    private boolean includeRequisites;
    private boolean includeSupersedes = true;
    private SelectSupersedes selectSupersedes;
    private DeliveryPreference[] deliveryPreference;
    private boolean expandGroups;
    private String[] updateScopes;
    private String state = "new";
    private UpdateIdExpansionDetail[] details;
    private UpdatePackage[] packages;
    File downloadPathname;

    public void identifyUpdates() throws ECCException {
        List<UpdateIdExpansionDetail> list = new ArrayList<UpdateIdExpansionDetail>();
        for (Catalog.Update u : select(Catalog.load())) {
            List<Identity> subjects = new ArrayList<Identity>();
            for (String product : u.products) {
                Identity id = new Identity();
                id.setProduct(product);
                id.setComponent(u.component);
                id.setType(IdentityType.valueOf(u.type));
                subjects.add(id);
            }
            Requisite[] reqs = new Requisite[u.requisites.size()];
            for (int i = 0; i < reqs.length; i++) {
                reqs[i] = new Requisite(u.requisites.get(i));
            }
            Identity[] ids = subjects.toArray(new Identity[0]);
            UpdateMetaData[] nested = { new UpdateMetaData(ids, reqs, u.license, u.error, new UpdateMetaData[0]) };
            list.add(new UpdateIdExpansionDetail(u.id,
                    new MetaData[] { new UpdateMetaData(ids, reqs, u.license, u.error, nested) }));
        }
        details = list.isEmpty() ? null : list.toArray(new UpdateIdExpansionDetail[0]);
        state = "identified";
    }

    public void orderUpdates() throws ECCException {
        List<Catalog.Update> all = Catalog.load();
        List<Catalog.Update> selected = select(all);
        if (includeRequisites) {
            Set<String> wanted = new HashSet<String>();
            for (Catalog.Update u : selected) {
                for (String r : u.requisites) {
                    wanted.add(r.toLowerCase());
                }
            }
            for (Catalog.Update u : all) {
                if (wanted.contains(u.id.toLowerCase()) && !selected.contains(u)) {
                    selected.add(u);
                }
            }
        }
        List<UpdatePackage> list = new ArrayList<UpdatePackage>();
        for (Catalog.Update u : selected) {
            for (String[] spec : u.packages) {
                list.add(new UpdatePackage(u.id, spec));
            }
        }
        packages = list.isEmpty() ? null : list.toArray(new UpdatePackage[0]);
        state = "ordered";
    }

    private List<Catalog.Update> select(List<Catalog.Update> all) throws ECCException {
        if (subject == null || subject.getProduct() == null) {
            throw new ECCException("No product subject given", new IllegalArgumentException("subject"));
        }
        Set<String> superseded = new HashSet<String>();
        if (!includeSupersedes || selectSupersedes == SelectSupersedes.lastSupersedingOnly) {
            for (Catalog.Update u : all) {
                for (String s : u.supersedes) {
                    superseded.add(s.toLowerCase());
                }
            }
        }
        List<String> ids = Arrays.asList(updateIds);
        String component = subject.getComponent();
        List<Catalog.Update> list = new ArrayList<Catalog.Update>();
        for (Catalog.Update u : all) {
            if (u.products.contains(subject.getProduct())
                    && (component == null || component.isEmpty() || component.equalsIgnoreCase(u.component))
                    && (subject.getType() == null || subject.getType().name().equals(u.type))
                    && (ids.contains("all") || ids.contains(u.id))
                    && !superseded.contains(u.id.toLowerCase())) {
                list.add(u);
            }
        }
        return list;
    }

    /** The details of identifyUpdates, or null when no update matched. */
    public UpdateIdExpansionDetail[] getUpdateIdExpansionDetail() {
        return details;
    }

    /** The packages of orderUpdates, or null when no update matched. */
    public UpdatePackage[] getUpdatePackages() {
        return packages;
    }

    /** new, identified, ordered or closed. */
    public String getState() {
        return state;
    }

    public void close() {
        state = "closed";
    }

    public boolean getExpandGroups() {
        return expandGroups;
    }

    public String[] getUpdateScopes() {
        return updateScopes;
    }

    public void setSubmitter(Identity submitter) {
        this.submitter = submitter;
    }

    public void setSubject(Identity subject) {
        this.subject = subject;
    }

    public void setUpdateIds(String[] updateIds) {
        this.updateIds = updateIds;
    }

    public void setIncludeData(boolean includeData) {
        this.includeData = includeData;
    }

    public void setIncludeMetaData(boolean includeMetaData) {
        this.includeMetaData = includeMetaData;
    }

    public void setIncludeUpdateIdExpansionDetail(boolean include) {
        this.includeUpdateIdExpansionDetail = include;
    }

    public void setIncludeRequisites(boolean includeRequisites) {
        this.includeRequisites = includeRequisites;
    }

    public void setIncludeSupersedes(boolean includeSupersedes) {
        this.includeSupersedes = includeSupersedes;
    }

    public void setSelectSupersedes(SelectSupersedes selectSupersedes) {
        this.selectSupersedes = selectSupersedes;
    }

    public void setDeliveryPreference(DeliveryPreference[] deliveryPreference) {
        this.deliveryPreference = deliveryPreference;
    }

    /** Where download puts a package that has no download path of its own. */
    public void setDownloadPathname(File dir) {
        this.downloadPathname = dir;
    }
}
