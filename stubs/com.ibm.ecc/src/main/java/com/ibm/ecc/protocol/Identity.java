// Stand-in for com.ibm.ecc.protocol.Identity of the ECC client library, which cannot be had.
package com.ibm.ecc.protocol;

/** Who orders (name) or what is ordered for (product, component, type). */
public class Identity {

    private String name;
    private String product;
    private String component;
    private IdentityType type;

    public void setName(String name) {
        this.name = name;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getComponent() {
        return component;
    }

    public void setType(IdentityType type) {
        this.type = type;
    }

    public IdentityType getType() {
        return type;
    }
}
