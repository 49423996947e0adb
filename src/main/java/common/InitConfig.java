package common;

/**
 * Settings handed to ShopBackend.initialize.
 */
public class InitConfig {
}
