/*
 * Blocks deletion of common dimensions that are still referenced. Each record's number and id are
 * passed to ComAssistRefChecker. Any message it returns is attached to that record at error level,
 * and records with no message pass.
 */
package kd.fi.bd.opplugin.comassist;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bd.util.ComAssistRefChecker;

/**
 * 
 * 公共维度目前存在引用关系，则提示删除失败
 * 
 *
 */
public class CommonAssistDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject commAssistDy = dataEntity.getDataEntity();
			String number = commAssistDy.getString("number");
			long id = commAssistDy.getLong("id");
			Optional<String> refResult = ComAssistRefChecker.checkComAssistRef(number, id);
			if (refResult.isPresent()) {
				this.addMessage(dataEntity, refResult.get(), ErrorLevel.Error);
			}
		}
	}
}
