/*
 * Validates common dimensions on save. checkFieldLegal runs its checks in a fixed order and stops
 * at the first failure, so each record gets at most one message. The value type must be "1" or
 * "2"; type "1" needs valuesource and type "2" needs assistanttype; then number and name must not
 * be used by another record; finally checkReference is called. checkReference compares the record
 * with its stored copy through getModifyField. When a tracked field changed and the dimension is
 * referenced, it builds a message that names the first changed field, using its FieldMapper label.
 */
package kd.fi.bd.opplugin.comassist;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.enums.MultiLangEnumBridge;
import kd.fi.bd.util.ComAssistRefChecker;

/**
 * 
 * 公共维度保存校验：值来源类型、值来源不能为空，编码与名称不能重复
 * 
 *
 */
public class CommonAssistSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// 校验值来源类型、值来源及编码、名称是否重复
			checkFieldLegal(dataEntity);
		}
	}

	protected void checkFieldLegal(ExtendedDataEntity dataEntity) {
		// 值来源类型仅支持基础资料和辅助资料
		List<String> valueTypes = Arrays.asList("1", "2");
		DynamicObject commAssistDy = dataEntity.getDataEntity();
		String valueType = commAssistDy.getString("valuetype");
		if (!valueTypes.contains(valueType)) {
			this.addMessage(dataEntity, ResManager.loadKDString("公共维度的值来源类型仅支持“基础资料”和“辅助资料”。", "CommonAssistSaveValidator_0",
					"fi-bd-opplugin"), ErrorLevel.Error);
			return;
		}
		// 若值来源类型为基础资料，值来源不能为空；若值来源类型为辅助资料，辅助值来源不能为空
		if ("1".equals(valueType) && Objects.isNull(commAssistDy.get("valuesource"))) {
			this.addMessage(dataEntity, ResManager.loadKDString("公共维度的值来源不能为空。", "CommonAssistSaveValidator_1",
					"fi-bd-opplugin"), ErrorLevel.Error);
			return;
		} else if ("2".equals(valueType) && Objects.isNull(commAssistDy.get("assistanttype"))) {
			this.addMessage(dataEntity, ResManager.loadKDString("公共维度的辅助值来源不能为空。", "CommonAssistSaveValidator_2",
					"fi-bd-opplugin"), ErrorLevel.Error);
			return;
		}
		//判断编码值是否重复
		if(checkNumberAndSourceExists(commAssistDy)) {
			String errMessage = ResManager.loadKDString("编码值已存在，请输入其他值。", "CommonAssistSaveValidator_3", "fi-bd-opplugin");
			this.addErrorMessage(dataEntity, errMessage);
			return;
		}
		//判断名称是否重复
		if(checkNameExists(commAssistDy)) {
			this.addMessage(dataEntity, ResManager.loadKDString("名称值已存在，请输入其他值。", "CommonAssistSaveValidator_4", "fi-bd-opplugin"), ErrorLevel.Error);
			return;
		}
		checkReference(commAssistDy).ifPresent(msg -> this.addMessage(dataEntity, msg, ErrorLevel.Error));
	}

	/**
	 * 公共维度关联的字段存在改变且已被引用时，返回错误提示
	 */
	protected Optional<String> checkReference(DynamicObject commAssistDy) {
		// 1.获取已存在的公共维度引用关联字段信息
		String selectFileds = "number, valuetype, valuesource, assistanttype";
		// Only the four tracked fields are loaded. A record with no stored copy has nothing to
		// compare against and gives an empty result.
		DynamicObject dbCommAssistDy = BusinessDataServiceHelper.loadSingleFromCache(commAssistDy.getPkValue(),
				"bd_comassist", selectFileds);
		if (dbCommAssistDy == null) {
			return Optional.empty();
		}
		// 2.获取要修改的字段，若没改变的字段，则返回空
		FieldMapper modifyField = getModifyField(commAssistDy, dbCommAssistDy);
		if (modifyField.getFiledName() == FieldMapper.NONE.getFiledName()) {
			return Optional.empty();
		}

		// 3.有被修改字段时，检查是否有引用关系
		Optional<String> refRes = ComAssistRefChecker.checkComAssistRef(commAssistDy.getString("number"),
				commAssistDy.getLong("id"));
		if (refRes.isPresent()) {
			// 公共维度已被引用，不允许修改公共维度设置（编码、值类型、值来源、辅助值来源）
			return Optional
					.of(ResManager.loadKDString("公共维度已被引用，不支持修改公共维度设置（%s）", "CommonAssistSaveValidator_5",
							"fi-bd-opplugin", FieldMapper.getFiledDesc(modifyField.getFiledName())));
		}
		return Optional.empty();
	}

	/**
	 * Fields are compared in a fixed order and the first difference wins. For example, changing
	 * both number and value type reports only NUMBER.
	 */
	protected FieldMapper getModifyField(DynamicObject commAssistDy, DynamicObject dbCommAssistDy) {
		if (!dbCommAssistDy.getString("number").equals(commAssistDy.getString("number"))) {
			return FieldMapper.NUMBER;
		}
		if (!dbCommAssistDy.getString("valuetype").equals(commAssistDy.getString("valuetype"))) {
			return FieldMapper.VALUE_TYPE;
		}
		if (!Objects.equals(dbCommAssistDy.getString("valuesource"), commAssistDy.getString("valuesource"))) {
			return FieldMapper.VALUE_SOURCE;
		}
		if (!Objects.equals(dbCommAssistDy.getString("assistanttype"), commAssistDy.getString("assistanttype"))) {
			return FieldMapper.ASSISTANTTYPE;
		}
		return FieldMapper.NONE;
	}

	/**
	 * Another record with the same number counts as a duplicate. Excluding the record's own id
	 * lets it be saved again with its unchanged number.
	 */
	protected boolean checkNumberAndSourceExists(DynamicObject commAssistDy) {
		String number = commAssistDy.getString("number");
		QFilter filter = new QFilter("number", "=", number);
		filter.and("id", "!=", commAssistDy.getLong("id"));
		return QueryServiceHelper.exists("bd_comassist", filter.toArray());
	}

	/**
	 * Works like the number check but matches on name.
	 */
	protected boolean checkNameExists(DynamicObject commAssistDy) {
		String name = commAssistDy.getString("name");
		QFilter filter = new QFilter("name", "=", name);
		filter.and("id", "!=", commAssistDy.getLong("id"));

		return QueryServiceHelper.exists("bd_comassist", filter.toArray());
	}

	/**
	 * 字段与提示名映射
	 *
	 */
	enum FieldMapper {
		/**
		 * 提示文本-没有改变字段
		 */
		NONE("0", null),
		/**
		 * 提示文本-编码
		 */
		NUMBER("1", new MultiLangEnumBridge("编码", "FieldMapper_0", "fi-bd-opplugin")),
		/**
		 * 提示文本-值类型
		 */
		VALUE_TYPE("2", new MultiLangEnumBridge("值类型", "FieldMapper_1", "fi-bd-opplugin")),
		/**
		 * 提示文本-值来源
		 */
		VALUE_SOURCE("3", new MultiLangEnumBridge("值来源", "FieldMapper_2", "fi-bd-opplugin")),
		/**
		 * 提示文本-辅助值来源
		 */
		ASSISTANTTYPE("4", new MultiLangEnumBridge("辅助值来源", "FieldMapper_3", "fi-bd-opplugin"));

		/**
		 * The code that getFiledDesc matches on; each constant has a distinct code from "0" to
		 * "4".
		 */
		private final String filedName;

		/**
		 * Supplies the localized field label used in the reference message; NONE has none.
		 */
		private final MultiLangEnumBridge bridge;

		FieldMapper(String filedName, MultiLangEnumBridge bridge) {
			this.filedName = filedName;
			this.bridge = bridge;
		}

		public String getFiledName() {
			return filedName;
		}

		/**
		 * Finds the constant with the given code, so "3" gives the value source label. NONE and
		 * any unknown code both return an empty string.
		 */
		public static String getFiledDesc(String filedName) {
			for (FieldMapper field : FieldMapper.values()) {
				if (field.getFiledName().equals(filedName)) {
					return field.bridge == null ? "" : field.bridge.loadKDString();
				}
			}

			return "";
		}
	}
}
