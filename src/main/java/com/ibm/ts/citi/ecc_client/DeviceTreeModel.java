package com.ibm.ts.citi.ecc_client;

import java.util.List;
import java.util.Vector;

/**
 * A node of the FixCentral device tree: devices, components and packages. The identify thread adds
 * children while the viewer reads them, so the children are kept in a Vector.
 */
public class DeviceTreeModel {

    public String name;
    public Object parent;
    protected List<DeviceTreeModel> children = new Vector<DeviceTreeModel>();

    public DeviceTreeModel(String name) {
        this.name = name;
    }

    public String getName() { return this.name;}

    public Object getParent() { return this.parent;}

    public void setParent(Object parent) { this.parent = parent;}

    public void addElement(DeviceTreeModel element) {
        children.add(element);
    }

    public Object[] getChildren() {
        return children.toArray();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
