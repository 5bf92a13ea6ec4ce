/*
 * Holds a resource text of an enum constant and loads it in the current language when asked.
 */
package kd.fi.bd.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String module;

    public MultiLangEnumBridge(String text, String key, String module) {
        this.text = text;
        this.key = key;
        this.module = module;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, module);
    }
}
