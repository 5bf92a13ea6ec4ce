/*
 * Validates account tables being saved, one entity at a time, comparing each edited form with the
 * rows already stored. validate() first loads, in batch, the stored common-dimension entries and
 * the set of used table ids for every table in the batch. It then runs a fixed chain of checks on
 * each table: the enable-flag change, presence and format of the level string, the separator rule,
 * level changes against existing accounts, the licence, required value sources, at least one row,
 * uniqueness, row counts, the position of the balance row, and changes on used tables. Several
 * checks end that table's chain at their first error, while the others add at most one message each
 * and let the chain go on.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.AccountTableService;
import kd.fi.bd.util.AccountTableUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FibdApp;
import kd.fi.bd.vo.CommonAssist;

/**
 * @Description 科目表保存校验器
 */
public class AccountTableSaveValidator extends AbstractValidator {

	/**
	 * Holds the level layout as parts joined by LEVELSPLIT, one part per level, so "4-2-2" splits
	 * into three levels.
	 */
	private static final String ACCOUNTLEVEL = "accountlevel";

	private static final String LEVELSPLIT = "-";

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// 科目表实体
		setEntityKey("bd_accounttable");
	}

	@Override
	public void validate() {
		// The ids are gathered first so that the stored rows and the usage information come from
		// two batched calls rather than one call per entity.
		Set<Long> accountTableIdSet = new HashSet<>(dataEntities.length);
		// 校验前拿到科目表主键
		for (ExtendedDataEntity dataEntity : dataEntities) {
			accountTableIdSet.add(dataEntity.getDataEntity().getLong("id"));
		}

		// Loads the common-dimension entry fields that are needed to rebuild the stored entries,
		// which checkHasLicense and checkComAssistChanged compare with the edited ones.
		String selectProperties = "id, comassistentry.seq, comassist, comassistnumber, comassistname, valuesourcetype, valuesource, assistantvaluesource.id, isbalance, isrequire, accheck";

		Map<Long, DynamicObject> accountTableIdToDyoMap = AccountTableUtil.getAccountTableFromDB(accountTableIdSet, selectProperties);

		// Only tables in this set are later blocked from adding, changing or removing common
		// dimensions.
		Set<Long> usedAccountTableSet = AccountTableUtil.getUsedAccountTableId(accountTableIdSet);

		// 逐个校验
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 校验启用公共维度参数的变更是否允许
			Optional<String> enableComAssistRes = validateEnableComAssistChange(dataEntity.getDataEntity());
			if (enableComAssistRes.isPresent()) {
				addMessage(dataEntity, enableComAssistRes.get(), ErrorLevel.Error);
				continue;
			}
			String accountlevel = dataEntity.getValue(ACCOUNTLEVEL).toString();

			if (StringUtils.isBlank(accountlevel)) {
				addMessage(dataEntity, ResManager.loadKDString("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c\u79d1\u76ee\u7ea7\u6b21\u201d\u3002",
						"AccountTableSaveValidator_18", FibdApp.instance.oppluginModule()), ErrorLevel.Error);
				continue;
			}

			Boolean isInternational = (Boolean) dataEntity.getValue("isinternational");

			// A present Optional carries the message to show, and an empty one means the level
			// string passed.
			Optional<String> checkRes = AccountTableService.isDigit(accountlevel);

			if (checkRes.isPresent()) {
				addMessage(dataEntity, checkRes.get(), ErrorLevel.Error);
				continue;
			}

			// The international flag is passed together with the level string to the maximum-level
			// check.
			checkRes = AccountTableService.checkAcctTableMaxLevel(accountlevel, isInternational);

			if (checkRes.isPresent()) {
				addMessage(dataEntity, checkRes.get(), ErrorLevel.Error);
				continue;
			}

			// True means an error: international is on and the separator is null or empty.
			if (checkCorrectConfig(dataEntity)) {
				addMessage(dataEntity,
						ResManager.loadKDString("\u542f\u7528\u56fd\u9645\u4f1a\u8ba1\u51c6\u5219\uff0c\u8bf7\u914d\u7f6e\u79d1\u76ee\u8868\u5206\u9694\u7b26\u3002", "AccountTableSaveValidator_17",
								"fi-bd-opplugin"),
						ErrorLevel.Error);
				continue;
			}

			DynamicObject table = dataEntity.getDataEntity();
			// Only a table loaded from the database can already have accounts, so the level
			// comparison against t_bd_account is skipped for new tables.
			boolean isFromdatabase = table.getDataEntityState().getFromDatabase();
			if (isFromdatabase) {
				queryAcctLevel(table, accountlevel, dataEntity); // 查询数据
			}
			// 先设置从数据库中查到的公共维度集合
			Map<Long, List<CommonAssist>> tableIdToComAssistsMap = getComAssistMap(accountTableIdToDyoMap);

			// 校验是否有公共维度的许可，有才能修改
			checkHasLicense(dataEntity, tableIdToComAssistsMap);
			// 校验公共维度的值来源或辅助值来源是否录入，如果没录入，提示用户
			checkComAssistMustInput(dataEntity);
			
			//校验启用公共维度是否录入公共维度数据
            Optional<String> comAssistRequiredRes = validateComAssistRequired(dataEntity.getDataEntity());
            // Ends this table's checks only when the enable flag is set and the entry has no rows.
            if (comAssistRequiredRes.isPresent()) {
                addMessage(dataEntity, comAssistRequiredRes.get(), ErrorLevel.Error);
                continue;
            }

			// 公共维度是否有重复录入的编码、名称、值来源或辅助值来源
			checkComAssistUnique(dataEntity);
			// 检查公共维度行数和平衡维度行数是否超过最大值
			checkComAssistCount(dataEntity);
			// 校验平衡维度是否第一行
			checkBalanceAssistIsFirst(dataEntity);
			// 校验科目表被引用时公共维度是否不能修改
			checkComAssistChanged(dataEntity, tableIdToComAssistsMap, usedAccountTableSet);
		}
	}

	/**
	 * For example, isinternational=true with seperator="" returns true, while
	 * isinternational=false returns false whatever the separator holds.
	 */
	private boolean checkCorrectConfig(ExtendedDataEntity dataEntity) {
		Boolean isinternational = (Boolean) dataEntity.getValue("isinternational");
		String seperator = (String) dataEntity.getValue("seperator");

		if (isinternational && StringUtils.isEmpty(seperator)) {
			return true;
		}

		return false;
	}

	/**
	 * Lets a saved table change its level layout only above its deepest existing account. The
	 * query takes the highest flevel among the table's accounts as l. The first l parts of the new
	 * string must then equal the stored parts. For example, with stored "4-2-2" and l=2, "4-2" and
	 * "4-2-3" pass, "4" fails because 1 < 2, and "4-3-2" fails at index 1, reporting level 2.
	 */
	private void queryAcctLevel(DynamicObject table, String accountlevel, ExtendedDataEntity dataEntity) {
		try (DataSet dt = DB.queryDataSet("", DBRoute.of("fibd"),
				String.format("select max(flevel) l from t_bd_account where faccounttableid=%d", table.getPkValue()))) {
			while (dt.hasNext()) {
				Row row = dt.next();
				// max() over no rows returns a single null row, so a table without accounts leaves
				// here with nothing to compare.
				if (row.get("l") == null) {
					return;
				}

				long l = row.getLong("l");// 当前科目表中科目的最大级次

				// A maximum level of 0 is treated like having no accounts.
				if (l != 0L) {
					DynamicObject tableInDB = QueryServiceHelper.queryOne("bd_accounttable",
							"accountlevel,maxlevel", new QFilter("id", "=", table.getPkValue()).toArray());

					String accountlevelDB = tableInDB.getString("accountlevel");
					String[] splitTableLevelDB = accountlevelDB.split(LEVELSPLIT);
					String[] splitTableLevel = accountlevel.split(LEVELSPLIT);
					if (splitTableLevel.length < l) {
						addMessage(dataEntity,
								String.format(
										ResManager.loadKDString(
												"\u5f53\u524d\u79d1\u76ee\u8868\u5df2\u6709\u7b2c%1$d\u7ea7\u6b21\u7684\u79d1\u76ee\uff0c\u65e0\u6cd5\u5220\u51cf\u79d1\u76ee\u8868\u7ea7\u6b21\u5230%2$d\u7ea7\u4ee5\u4e0b\u3002",
												"AccountTableSaveValidator_3", "fi-bd-opplugin"),
										l, l),
								ErrorLevel.Error);
						return;
					}
					// Parts beyond index l-1 are not compared, so deeper levels may still be
					// changed or added.
					for (int i = 0; i < l; i++) {
						String sDB = splitTableLevelDB[i];
						String s = splitTableLevel[i];
						if (!sDB.equals(s)) {
							addMessage(dataEntity, String.format(
									ResManager.loadKDString("\u5f53\u524d\u79d1\u76ee\u8868\u5df2\u6709\u7b2c%1$d\u7ea7\u6b21\u7684\u79d1\u76ee\uff0c\u65e0\u6cd5\u4fee\u6539\u79d1\u76ee\u8868\u7ea7\u6b21\u7684\u7b2c%2$d\u7ea7\u3002",
											"AccountTableSaveValidator_4", "fi-bd-opplugin"),
									i + 1, i + 1), ErrorLevel.Error);
							return;
						}
					}

				}

			}
		}

	}

	/**
	 * 判断级次是否为“数字-数字”的格式
	 *
	 * @param str
	 * @return
	 */
	private Boolean isCorrectFormat(String str) {
		// Accepts only single-digit parts: digits at even indexes, "-" at odd ones, and a digit at
		// the end. "4-2-2" passes, "42-2" fails at index 2, and "4-" fails on its last character.
		if (StringUtils.isEmpty(str)) {
			return false;
		}
		if (!isDigit(String.valueOf(str.charAt(str.length() - 1)))) {
			return false;
		}
		for (int i = 0; i < str.length(); i += 2) {
			if (!isDigit(String.valueOf(str.charAt(i)))) {
				return false;
			}
		}
		for (int i = 1; i < str.length() - 1; i += 2) {
			if (!LEVELSPLIT.equals(String.valueOf(str.charAt(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true for an empty string because the loop never runs.
	 */
	private Boolean isDigit(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 公共维度的值来源或辅助值来源是否为空
	 * 
	 * @param dataEntity
	 */
	private void checkComAssistMustInput(ExtendedDataEntity dataEntity) {
		// Value source type "1" needs valuesource and type "2" needs assistantvaluesource, and
		// other types are not checked. Only the first row found missing its source is reported.
		DynamicObjectCollection comAssistDyns = dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry");
		for (DynamicObject comAssistDyn : comAssistDyns) {
			if ("1".equals(comAssistDyn.getString("valuesourcetype"))
					&& Objects.isNull(comAssistDyn.get("valuesource"))) {
				addMessage(dataEntity,
						ResManager.loadKDString("\u516c\u5171\u7ef4\u5ea6\u7684\u503c\u6765\u6e90\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AccountTableSaveValidator_15",
								"fi-bd-opplugin"),
						ErrorLevel.Error);
				return;
			} else if ("2".equals(comAssistDyn.getString("valuesourcetype"))
					&& Objects.isNull(comAssistDyn.get("assistantvaluesource"))) {
				addMessage(dataEntity,
						ResManager.loadKDString("\u516c\u5171\u7ef4\u5ea6\u7684\u8f85\u52a9\u503c\u6765\u6e90\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AccountTableSaveValidator_16",
								"fi-bd-opplugin"),
						ErrorLevel.Error);
				return;
			}
		}
	}

	/**
	 * 公共维度的值来源，编码、名称是否唯一
	 * 
	 * @param dataEntity
	 */
	private void checkComAssistUnique(ExtendedDataEntity dataEntity) {
		// Each row is tested for a duplicate number, then name, then value source, and the first
		// duplicate found gives the only message. HashSet allows null, so two rows that both lack
		// a number count as a duplicate.
		List<CommonAssist> comAssistList = AccountTableUtil
				.createCommonAssist(dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry"));
		Set<String> comAssistNumberSet = new HashSet<>(8);
		Set<String> comAssistNameSet = new HashSet<>(8);
		Set<Object> comAssistValSourceSet = new HashSet<>(8);
		for (CommonAssist comAssist : comAssistList) {
			if (comAssistNumberSet.contains(comAssist.getNumber())) {
				addMessage(dataEntity,
						ResManager.loadKDString("\u516c\u5171\u7ef4\u5ea6\u7f16\u7801\u4e0d\u552f\u4e00\u3002", "AccountTableSaveValidator_12",
								"fi-bd-opplugin"),
						ErrorLevel.Error);
				return;
			}
			comAssistNumberSet.add(comAssist.getNumber());

			if (comAssistNameSet.contains(comAssist.getName())) {
				addMessage(dataEntity,
						ResManager.loadKDString("\u516c\u5171\u7ef4\u5ea6\u540d\u79f0\u4e0d\u552f\u4e00\u3002", "AccountTableSaveValidator_13",
								"fi-bd-opplugin"),
						ErrorLevel.Error);
				return;
			}
			comAssistNameSet.add(comAssist.getName());

			if (comAssistValSourceSet.contains(comAssist.getValueSource())) {
				addMessage(dataEntity,
						ResManager.loadKDString("\u516c\u5171\u7ef4\u5ea6\u503c\u6765\u6e90\u6216\u8f85\u52a9\u503c\u6765\u6e90\u4e0d\u552f\u4e00\u3002", "AccountTableSaveValidator_14",
								"fi-bd-opplugin"),
						ErrorLevel.Error);
				return;
			}
			comAssistValSourceSet.add(comAssist.getValueSource());
		}
	}

	/**
	 * 校验是否有修改公共维度的许可
	 * 
	 * @param dataEntity
	 * @param tableIdToComAssistsMap
	 */
	private void checkHasLicense(ExtendedDataEntity dataEntity, Map<Long, List<CommonAssist>> tableIdToComAssistsMap) {
		DynamicObject accountTable = dataEntity.getDataEntity();
		// 从前端取，当前操作下，修改的公共维度
		List<CommonAssist> curComAssistList = AccountTableUtil
				.createCommonAssist(accountTable.getDynamicObjectCollection("comassistentry"));

		// 从数据库取，取到之前的公共维度
		List<CommonAssist> comAssistList = tableIdToComAssistsMap.getOrDefault(accountTable.getLong("id"),
				new ArrayList<>(8));

		// List.equals needs the same size and pairwise equal CommonAssist objects in the same
		// order, so reordering rows counts as a change. A table with no stored entry is compared
		// with an empty list, so adding rows to a new table also requires the licence.
		if (!curComAssistList.equals(comAssistList) && !AccountTableUtil.getHasLicense().getHasLicense()) {
			addMessage(dataEntity,
					ResManager.loadKDString("\u6ca1\u6709\u8bb8\u53ef\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u516c\u5171\u7ef4\u5ea6\u3002", "AccountTableSaveValidator_10",
							"fi-bd-opplugin"),
					ErrorLevel.Error);
			return;
		}
	}

	/**
	 * 判断公共维度是否超出限制
	 * 
	 * @param dataEntity
	 */
	private void checkComAssistCount(ExtendedDataEntity dataEntity) {
		// Both limits are read under the same parameter key, with 2 and 1 passed as the fallback
		// values.
		Integer comAssistMaxCount = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.accounttable.comAssistMaxCount",
				2);
		DynamicObject accountTable = dataEntity.getDataEntity();
		DynamicObjectCollection comAssistEntry = accountTable.getDynamicObjectCollection("comassistentry");
		// 判断公共维度的数量是否超标，若超标提示
		if (CollectionUtils.isNotEmpty(comAssistEntry) && (comAssistEntry.size() > comAssistMaxCount)) {
			addMessage(dataEntity,
					ResManager.loadKDString("\u516c\u5171\u7ef4\u5ea6\u6700\u591a\u8bbe\u7f6e%s\u4e2a\u3002", "AccountTableSaveValidator_5",
							"fi-bd-opplugin", comAssistMaxCount),
					ErrorLevel.Error);
			return;
		}

		// balanceAssistMaxCount 平衡公共维度数量
		Integer balanceAssistMaxCount = BillParamUtil.getIntegerValue("P9H6JC5EVP1",
				"fi.bd.accounttable.balanceAssistMaxCount", 1);
		int balanceAssistCount = 0;

		// Rows flagged isbalance are counted in entry order, and the message appears as soon as
		// the count passes the limit, so with a limit of 1 it appears at the second flagged row.
		for (DynamicObject comAssistDyo : comAssistEntry) {
			if (comAssistDyo.getBoolean("isbalance")) {
				balanceAssistCount++;
				// 如果超出限制最大值，提示用户
				if (balanceAssistCount > balanceAssistMaxCount) {
					addMessage(dataEntity,
							ResManager.loadKDString("\u5e73\u8861\u516c\u5171\u7ef4\u5ea6\u53ea\u80fd\u8bbe\u7f6e%s\u4e2a\u3002", "AccountTableSaveValidator_6",
									"fi-bd-opplugin", balanceAssistMaxCount),
							ErrorLevel.Error);
					return;
				}
			}
		}
	}

	/**
	 * 校验科目表保存：已使用后，不能新增、修改、删除公共维度
	 * 
	 * @param dataEntity
	 * @param tableIdToComAssistsMap
	 * @param usedAccountTableSet
	 */
	private void checkComAssistChanged(ExtendedDataEntity dataEntity,
			Map<Long, List<CommonAssist>> tableIdToComAssistsMap, Set<Long> usedAccountTableSet) {
		DynamicObject accountTableDyo = dataEntity.getDataEntity();
		// 获取数据库中的公共维度集合
		List<CommonAssist> comAssistFromDBList = tableIdToComAssistsMap.get(accountTableDyo.getLong("id"));

		// Tables not in the used set skip this check, so their entries are limited only by the
		// licence check.
		if (usedAccountTableSet.contains(accountTableDyo.getLong("id"))) {
			// 获取当前录入中的公共维度
			List<CommonAssist> curComAssistList = AccountTableUtil
					.createCommonAssist(accountTableDyo.getDynamicObjectCollection("comassistentry"));

			if (isChangedComAssist(curComAssistList, comAssistFromDBList)) {
				addMessage(dataEntity,
						ResManager.loadKDString("\u79d1\u76ee\u8868\u5df2\u88ab\u5f15\u7528\uff0c\u4e0d\u80fd\u65b0\u589e\u3001\u4fee\u6539\u3001\u5220\u9664\u516c\u5171\u7ef4\u5ea6\u3002", "AccountTableSaveValidator_7",
								"fi-bd-opplugin"),
						ErrorLevel.Error);
				return;
			}
		}
	}

	/**
	 * Compares size first, then each position in order, so [A,B] against [B,A] counts as changed
	 * even though the contents match.
	 */
	private boolean isChangedComAssist(List<CommonAssist> comAssistList, List<CommonAssist> otherComAssistList) {
		if (comAssistList.size() != otherComAssistList.size())
			return Boolean.TRUE;

		for (int index = 0; index < comAssistList.size(); ++index)
			if (!comAssistList.get(index).equals(otherComAssistList.get(index)))
				return Boolean.TRUE;

		return Boolean.FALSE;
	}

	/**
	 * 平衡维度，判断是否第一行
	 * 
	 * @param dataEntity
	 */
	private void checkBalanceAssistIsFirst(ExtendedDataEntity dataEntity) {
		// Only the first balance row found matters: if its seq is 1 the method returns, otherwise
		// it reports an error. For example, a balance row at seq 2 fails. The seq values are
		// available because the save plugin adds "seq" to the loaded fields.
		DynamicObjectCollection comAssistEntry = dataEntity.getDataEntity().getDynamicObjectCollection("comassistentry");
		for (DynamicObject entryRow : comAssistEntry) {
			if (entryRow.getBoolean("isbalance") && entryRow.getInt("seq") != 1) {
				addMessage(dataEntity,
						ResManager.loadKDString("\u5e73\u8861\u7ef4\u5ea6\u5fc5\u987b\u8bbe\u7f6e\u5230\u7b2c\u4e00\u884c\u3002", "AccountTableSaveValidator_9",
								"fi-bd-opplugin"),
						ErrorLevel.Error);
				return;
			} else if (entryRow.getBoolean("isbalance") && entryRow.getInt("seq") == 1) {
				// 平衡维度已设置，且为第一行，直接返回
				return;
			}
		}
	}

	/**
	 * 科目表id，对应的公共维度集合映射
	 *
	 * @param accountTableIdToDyoMap
	 * @return
	 */
	private Map<Long, List<CommonAssist>> getComAssistMap(Map<Long, DynamicObject> accountTableIdToDyoMap) {
		// Builds one list per stored table. These lists are the baseline that the edited entries
		// are compared against.
		Map<Long, List<CommonAssist>> comAssistMap = new HashMap<>(8);
		for (Map.Entry<Long, DynamicObject> accountTableIdToDyoEntry : accountTableIdToDyoMap.entrySet()) {
			Long accountTableId = accountTableIdToDyoEntry.getKey();
			DynamicObject accountTableDyo = accountTableIdToDyoEntry.getValue();
			// 获取公共维度分录数据包
			DynamicObjectCollection comAssistEntry = accountTableDyo.getDynamicObjectCollection("comassistentry");
			// 数据包转变为公共维度对象
			comAssistMap.put(accountTableId, AccountTableUtil.createCommonAssist(comAssistEntry));
		}
		return comAssistMap;
	}

	// 启用公共维度,则必须录入
	private Optional<String> validateComAssistRequired(DynamicObject dataEntity) {
		// A false or null flag passes at once, and a true flag requires at least one
		// common-dimension row.
		Boolean enableComAssist = dataEntity.getBoolean("enablecomassist");
		if (!Boolean.TRUE.equals(enableComAssist)) {
			return Optional.empty();
		}
		DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("comassistentry");
		if (entries == null || entries.isEmpty()) {
			return Optional.of(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u5f55\u5165\u4e00\u884c\u516c\u5171\u7ef4\u5ea6\u3002", "AccountTableSaveValidator_19",
					FibdApp.instance.oppluginModule()));
		}
		return Optional.empty();
	}

	/**
	 * 校验启用公共维度是否变更
	 */
	private Optional<String> validateEnableComAssistChange(DynamicObject dataEntity) {
		Boolean currentEnable = dataEntity.getBoolean("enablecomassist");

		long id = dataEntity.getLong("id");
		// An id of 0 means the table has no stored row yet, so there is no earlier flag to compare
		// against.
		if (id == 0) {
			return Optional.empty();
		}

		// 从数据库查询原始数据
		DynamicObject originalData = QueryServiceHelper.queryOne("bd_accounttable", "enablecomassist",
				new QFilter[]{new QFilter("id", "=", id)});
		if (originalData == null) {
			return Optional.empty();
		}
		Boolean originalEnable = originalData.getBoolean("enablecomassist");

		// 如果值未变化，直接返回
		if (Objects.equals(currentEnable, originalEnable)) {
			return Optional.empty();
		}

		// The table number fills the %s placeholder in both messages below.
		String number = dataEntity.getString("number");

		// 场景1：从true改为false，检查本科目表是否有录入公共维度
		if (Boolean.TRUE.equals(originalEnable) && Boolean.FALSE.equals(currentEnable)) {
			DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("comassistentry");
			if (entries != null && !entries.isEmpty()) {
				return Optional.of(String.format(
						ResManager.loadKDString("\u79d1\u76ee\u8868'%s'\u5df2\u8bbe\u7f6e\u516c\u5171\u7ef4\u5ea6\u4fe1\u606f\uff0c\u4e0d\u5141\u8bb8\u53d8\u66f4\u53c2\u6570\u503c\u3002",
								"AccountTableEnableComAssistValidator_0",
								FibdApp.instance.oppluginModule()),
						number));
			}
		}

		// 场景2：从false改为true，检查引用科目表的会计账簿是否有录入公共维度
		if (Boolean.FALSE.equals(originalEnable) && Boolean.TRUE.equals(currentEnable)) {
			boolean hasBookWithComAssist = checkAccountBookHasComAssist(id);
			if (hasBookWithComAssist) {
				return Optional.of(String.format(
						ResManager.loadKDString("\u79d1\u76ee\u8868'%s'\u88ab\u5f15\u7528\u7684\u4f1a\u8ba1\u8d26\u7c3f\u5df2\u8bbe\u7f6e\u516c\u5171\u7ef4\u5ea6\u4fe1\u606f\uff0c\u4e0d\u5141\u8bb8\u53d8\u66f4\u53c2\u6570\u503c\u3002",
								"AccountTableEnableComAssistValidator_1",
								FibdApp.instance.oppluginModule()),
						number));
			}
		}

		return Optional.empty();
	}

	/**
	 * Runs on the "gl" route and returns true when at least one account book row with this table
	 * id joins a row in T_BD_ACCOUNTBOOKS_CAE. "top 1" stops at the first match, and the id is
	 * bound as a query parameter.
	 */
	private boolean checkAccountBookHasComAssist(long accountTableId) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select top 1 c.fid from T_BD_ACCOUNTBOOKS_CAE c inner join t_bd_accountbooks a on a.fid=c.fid ");
		sql.append("where a.FACCOUNTTABLEID = ? ", accountTableId);
		try (DataSet dataSet = DB.queryDataSet(AccountTableSaveValidator.class.getName(), DBRoute.of("gl"), sql)) {
			return dataSet.hasNext();
		}
	}
}
