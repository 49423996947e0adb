// Stand-in for Google Play Billing's QueryPurchasesParams under its shortened names (a = newBuilder /
// build, b = setProductType).
package q2;

public final class m_2 {
    public final String productType;

    private m_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public m_2 a() {
            return new m_2(productType);
        }
    }
}
