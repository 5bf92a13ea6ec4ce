/*
 * A delete operation that registers the reference check validator, so a common dimension that is
 * still referenced fails to delete.
 */
package kd.fi.bd.opplugin.comassist;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 删除公共维度操作插件
 *
 */
public class CommonAssistDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new CommonAssistDeleteValidator());
	}
}
