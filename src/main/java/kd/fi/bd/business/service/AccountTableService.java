/*
 * Checks of an account table's level layout ("4-2-2": the length of each level's code, joined by "-").
 */
package kd.fi.bd.business.service;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;

/**
 * Both checks return an empty Optional when the level passes and the localised error text
 * otherwise, so a caller can add the message directly to its error list.
 */
public class AccountTableService {
    /** 科目表最大级次 */
    public static final int MAX_LEVEL = 10;

    /** 启用国际会计准则的科目表最大级次 */
    public static final int INTERNATIONAL_MAX_LEVEL = 15;

    private static final String LEVELSPLIT = "-";

    /**
     * 级次须为以“-”连接的数字，如“4-2-2”
     */
    public static Optional<String> isDigit(String level) {
        // The whole text must be digit groups joined by single "-": "4-2-2" and "10" pass, while
        // "4--2", "4-", "-4", "4 2" and the empty string fail, and null fails too.
        if (level != null && level.matches("\\d+(" + LEVELSPLIT + "\\d+)*")) {
            return Optional.empty();
        }
        return Optional.of(ResManager.loadKDString("科目级次格式不正确，请输入以“-”连接的数字，如“4-2-2”。",
                "AccountTableService_0", "fi-bd-opplugin"));
    }

    /**
     * 级次数不能超过最大级次
     */
    public static Optional<String> checkAcctTableMaxLevel(String level, Boolean isInternational) {
        // Only Boolean.TRUE selects 15 levels; null and false both give 10.
        int max = Boolean.TRUE.equals(isInternational) ? INTERNATIONAL_MAX_LEVEL : MAX_LEVEL;
        // Levels are counted by splitting on "-", so "4-2-2" counts as 3; level must not be null,
        // and isDigit is the check that guarantees the digit-and-dash form.
        if (level.split(LEVELSPLIT).length > max) {
            return Optional.of(ResManager.loadKDString("科目表级次不能超过%s级。", "AccountTableService_1",
                    "fi-bd-opplugin", max));
        }
        return Optional.empty();
    }
}
