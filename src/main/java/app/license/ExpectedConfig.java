/*
 * Holds the package name a stored licence is checked against.
 */
package app.license;

/**
 * 授权所绑定的预期配置
 */
public class ExpectedConfig {

    public final String packageName;

    public ExpectedConfig(String packageName) {
        this.packageName = packageName;
    }
}
