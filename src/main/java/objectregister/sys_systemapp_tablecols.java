package objectregister;

import common.YosException;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * Describes table column settings with unique tablecolid and four columns: freeze mode, alignment,
 * script and data conversion.
 */
public class sys_systemapp_tablecols implements YosObject {

	@Override
	public String table_comment() {
		return "系统应用表格栏位设置表";
	}

	@Override
	public UniqueCol uniquecolumn() {
		return new UniqueCol("tablecolid","数据ID");
	}

	@Override
	public ArrayList<YosObjectCol> table_cols() {
		ArrayList<YosObjectCol> arrayList = new ArrayList<>();
		arrayList.add(new VarcharCol("freezetype", "冻结方式", 50));
		// Length 20 with "left" as the trailing argument.
		arrayList.add(new VarcharCol("align", "对齐方式", "对齐方式", 20, "left"));
		arrayList.add(new LongTextCol("script", "执行脚本"));
		arrayList.add(new JsonCol("dataformat", "数据转换"));
		return arrayList;
	}

	@Override
	public void DataInit() throws YosException {
	}

}
