/*
 * Sets up batch import for common assist data: each batch holds a single record, and two radio
 * fields are locked while the import runs.
 */
package kd.fi.bd.opplugin.comassist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class CommonAssistBatchImportPlugin extends BatchImportPlugin {

	@Override
	protected int getBatchImportSize() {
		// 每批只处理一条数据
		return 1;
	}

	/**
	 * 导入时对组件加锁
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getDefaultLockUIs() {
		return new ArrayList(2) {
			{
				add("radiofield1");
				add("radiofield2");
			}
		};
	}
}
