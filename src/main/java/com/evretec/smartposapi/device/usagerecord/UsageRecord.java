package com.evretec.smartposapi.device.usagerecord;

import java.util.List;

/**
 * 使用记录
 */

public class UsageRecord {

	/**
	 * 获取ic卡成功次数
	 *
	 * @return 几次就是几
	 */
	public static int getIcCardFindCounts() {
		// Returns the stored IC success counter.
		return UsageRecordManager.getInstance().getIcCardSuccCounts();
	}

	/**
	 * 获取ic卡操作次数
	 *
	 * @return 几次就是几
	 */
	public static int getIcCardOptCounts() {
		return UsageRecordManager.getInstance().getIcCardOptCounts();
	}

	/**
	 * 获取ic卡失败次数
	 *
	 * @return 几次就是几
	 */
	public static int getIcCardFailCounts() {
		// Operation count minus success count, clamped at 0; e.g. 7 operations and 5 successes
		// give 2.
		return getIcCardOptCounts() - getIcCardFindCounts() < 0 ? 0
				: (getIcCardOptCounts() - getIcCardFindCounts());
	}

	/**
	 * 获取磁卡寻卡次数
	 *
	 * @return 几次就是几
	 */
	public static int getMagCardOptCounts() {
		// Reads the magnetic find counter.
		return UsageRecordManager.getInstance().getMagCardFindCounts();
	}

	/**
	 * 获取磁卡成功次数
	 *
	 * @return 几次就是几
	 */
	public static int getMagCardSuccFindCounts() {
		return UsageRecordManager.getInstance().getMagCardSuccFindCounts();
	}

	/**
	 * 获取磁卡失败次数
	 *
	 * @return 几次就是几
	 */
	public static int getMagCardFailFindCounts() {
		// Find count minus success count, clamped at 0; e.g. 10 finds and 8 successes give 2.
		return getMagCardOptCounts() - getMagCardSuccFindCounts() < 0 ? 0
				: (getMagCardOptCounts() - getMagCardSuccFindCounts());
	}

	/**
	 * 获取非接卡寻卡次数
	 *
	 * @return 几次就是几
	 */
	public static int getRfCardFindCounts() {
		return UsageRecordManager.getInstance().getRfCardFindCounts();
	}

	/**
	 * 获取非接卡成功次数
	 *
	 * @return 几次就是几
	 */
	public static int getRfCardSuccFindCounts() {
		return UsageRecordManager.getInstance().getRfCardSuccFindCounts();
	}

	/**
	 * 获取非接卡失败次数
	 *
	 * @return 几次就是几
	 */
	public static int getRfCardFailCounts() {
		// Unlike IC and magnetic cards, the RF failure count is a stored counter, not derived.
		return UsageRecordManager.getInstance().getRfCardFailCounts();
	}

	/**
	 * 获取打印长度
	 *
	 * @return 几次就是几
	 */
	public static int getPrinterLength() {
		return UsageRecordManager.getInstance().getPrintLength();
	}

	/**
	 * 获取某个应用的打印长度
	 *
	 * @return 几次就是几
	 */
	public static int getAppPrinterLength(String packageName) {
		// Any key can be looked up; a key with no row reads as 0.
		return UsageRecordManager.getInstance().getUsageNumber(packageName);
	}

	/**
	 * The counter keys filtered out by UsageRecordManager.isTrackedKey are not in this list.
	 */
	public static List<Usage> getAllAppPrinterLength() {

		return UsageRecordManager.getInstance().getAllUsages();

	}
}
