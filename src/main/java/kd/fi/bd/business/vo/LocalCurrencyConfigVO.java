/*
 * One local-currency configuration (bd_localcurrencyconfig): its number, the currency field of the
 * entity it configures, and whether it is enabled.
 */
package kd.fi.bd.business.vo;

public class LocalCurrencyConfigVO {
    private final String number;
    private final String currencyField;
    private final boolean enabled;

    public LocalCurrencyConfigVO(String number, String currencyField, boolean enabled) {
        this.number = number;
        this.currencyField = currencyField;
        this.enabled = enabled;
    }

    public String getNumber() {
        return number;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
