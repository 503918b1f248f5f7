package com.fenlerel.msdict.viewer.content.product;

/** The product and site under which the content is sold. */
public class ProductInfo {
    private final int productId;
    private final int siteId;

    /**
     * Both ids are kept as given; nothing here checks their range or pairing.
     */
    public ProductInfo(int productId, int siteId) {
        this.productId = productId;
        this.siteId = siteId;
    }

    public int getProductId() {
        return productId;
    }

    public int getSiteId() {
        return siteId;
    }
}
