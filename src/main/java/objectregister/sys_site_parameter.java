package objectregister;

import common.YosException;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * Describes the site parameter table of payment switch, payment scope, trial months, payment
 * notes, expiry reminder days and password validity period.
 */
public class sys_site_parameter implements YosObject {

	@Override
	public String table_comment() {
		return "站点参数设置";
	}

	@Override
	public UniqueCol uniquecolumn() {
		return new UniqueCol("sys_site_parameterid","数据ID");
	}

	@Override
	public ArrayList<YosObjectCol> table_cols() {
		ArrayList<YosObjectCol> arrayList = new ArrayList<>();
		arrayList.add(new SmallIntCol("sys_payswitch","系统付费开关",0));
		// The title states 1 for per account and 2 for per subject, and 1L is passed after it.
		arrayList.add(new IntCol("sys_payincidence","付费影响范围（付费类型）1，按账号，2按主体",1L));
		arrayList.add(new IntCol("sys_trialperiod","系统试用时间（月份）",0L));
		arrayList.add(new VarcharCol("sys_payinstructions","付费说明",500));
		arrayList.add(new IntCol("sys_payremind","到期提醒天数，0不提醒",0L));
		// Per its title, 0 means no password expiry control; 0L is passed after the title.
		arrayList.add(new IntCol("password_validityperiod","密码有效期，到期后将提醒用户进行密码修改，0表示不控制",0L));
		return arrayList;
	}

	@Override
	public void DataInit() throws YosException {
	}
}
