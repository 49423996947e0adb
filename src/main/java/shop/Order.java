package shop;

public class Order {
    public String productId;

    public String getProductId() {
        return productId;
    }
}
