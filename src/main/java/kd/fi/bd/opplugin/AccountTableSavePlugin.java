/*
 * Registers the checks for saving account tables and makes sure the field "seq" is loaded, because
 * the balance-row check reads it. It also hands one shared map of distributed locks to
 * AccountTableComAsstEntryValidator. Every non-null lock found in that map is unlocked once the
 * operation returns.
 */
package kd.fi.bd.opplugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/**
 *
 * @description 科目表保存
 *
 */
public class AccountTableSavePlugin extends AbstractOperationServicePlugIn {

	/**
	 * One map lives for the whole operation, so the validator and onReturnOperation see the same
	 * locks.
	 */
	private final Map<String, DLock> dimensionLocks = new ConcurrentHashMap<>();

	/**
	 * 扩展字段属性
	 * 
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// 公共维度序号字段：为了排序
		fieldKeys.add("seq");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new AccountTableSaveValidator());
		e.getValidators().add(new AccountTableComAsstEntryValidator(dimensionLocks));
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		super.onReturnOperation(e);
		// 释放校验过程中持有的维度锁
		for (Map.Entry<String, DLock> dimensionLockEntry : dimensionLocks.entrySet()) {
			DLock dimensionLock = dimensionLockEntry.getValue();
			if (dimensionLock != null){ dimensionLock.unlock();}
		}
	}
}
