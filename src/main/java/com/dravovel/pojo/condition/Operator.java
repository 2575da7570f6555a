package com.dravovel.pojo.condition;

public enum Operator {
	// 等于
	EQ,
	// 大于
	GT,
	// 大于等于
	GTEQ,
	// 小于等于
	LTEQ,
	// 小于
	LT,
	// 不等于
	NEQ,
	// 为空
	NIL,
	// 不为空
	NNIL,
	// 包含
	CONTAIN,
	// 日期类查询 - 今天
	TODAY,
	// 日期类查询 - 昨天
	YESTERDAY,
	// 日期类查询 - 本月
	THISMONTH,
	// 日期类查询 - 上月
	LASTMONTH,
	// 日期类查询 - 本年
	THISYEAR,
	// 日期类查询 - 去年
	LASTYEAR,
	// 日期类查询 - 最近X天
	RECENTLYDAY,
	// 日期类查询 - 最近X月
	RECENTLYMONTH,
	// 日期类查询 - 最近X年
	RECENTLYYEAR,
	// 查询当前用户
	SELF,
	// 查询当前用户所属部门
	THISDEPT;

	@Override
	public String toString() {
		return "Operator()";
	}
}
