/*
 * Settings of the account import, read from Java system properties.
 */
package kd.fi.bd.accountimport;

public enum AccountImportConfig {
    /**
     * 按列导入使用新的解析方式（默认关闭）
     */
    IMPORT_NEW_BY_COLUMN("fi.bd.account.import.newbycolumn");

    private final String key;

    AccountImportConfig(String key) {
        this.key = key;
    }

    public boolean getBoolean() {
        return Boolean.getBoolean(key);
    }
}
