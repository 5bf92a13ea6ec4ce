/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.util;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionUtil {
    public static boolean isNameChanged(DynamicObject account, DynamicObject dbObj) { return false; }
    public static boolean isShareCtrlStrategy(DynamicObject account) { return false; }
    public static boolean isVersionAddLeaf(boolean isVersioning, DynamicObject account) { return false; }
    public static boolean isAccountVersionalized(DynamicObject account) { return false; }
    public static Date getInitBeginDate() { return new Date(0); }
    public static Date getEndDate() { return new Date(0); }
    public static List<Long> getAllSubAccts(Object accountId) { return new ArrayList<>(); }
    public static void clearBaseDataCache(boolean all, Set<Long> orgIds) { }
    public static boolean isRebuildDataUseRangeSystemProperty() { return false; }
    public static Map<Long, Long> getAssignAcctUseOrgId(Long accountId, Set<Long> orgIds) { return new HashMap<>(); }
    public static List<Object[]> getUseregParams(List<Object[]> params, Map<Long, Long> orgToAcct, long accountId, long useOrgId, String ctrlStrategy, boolean isSelf) { return new ArrayList<>(); }
    public static List<Object[]> getExcParams(List<Object[]> params, Set<Long> orgIds, Long accountId, Long createOrgId) { return new ArrayList<>(); }
    public static void doAssign(List<Object[]> excParams, List<Object[]> useRegParams) { }
    public static void refreshBaseDataUseRange(List<Object[]> excRegs, List<Object[]> useRegs) { }
    public static void refreshBaseDataUseRange(List<Object[]> shareParams) { }
}
