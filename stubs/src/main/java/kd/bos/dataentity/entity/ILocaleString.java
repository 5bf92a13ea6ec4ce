/* Stand-in for the platform's multi-language text: locale -> text. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getDefaultItem();
}
