package objectregister;

import common.YosException;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

/**
 * Describes form field settings: each row ties a column name and title to a form by formid, with
 * layout, validation, script, data conversion and selector options.
 */
public class sys_systemapp_formcols implements YosObject {

	@Override
	public String table_comment() {
		return "系统应用表单栏位设置表";
	}

	@Override
	public UniqueCol uniquecolumn() {
		return new UniqueCol("formcolid","数据ID");
	}

	@Override
	public ArrayList<YosObjectCol> table_cols() {
		ArrayList<YosObjectCol> list = new ArrayList<>();
		list.add(new BigIntCol("formid", "表单ID"));
		list.add(new VarcharCol("columnname", "字段名称", 50));
		list.add(new VarcharCol("title", "字段标题", 50));
		list.add(new LongTextCol("script", "执行脚本"));
		list.add(new SmallIntCol("required", "是否必填", 0));
		list.add(new SmallIntCol("hidden", "是否隐藏", 0));
		list.add(new IntCol("span", "占用宽度", 1L));
		list.add(new IntCol("sequence", "排序号", 1L));
		list.add(new JsonCol("dataformat", "数据转换"));
		// The description lists the component names Input to Switch, while the trailing argument
		// passed is "textfield".
		list.add(new VarcharCol("type", "组件类型", "Input、Textarea 、InputNumber 、Select 、DialogSelect 、DatePicker 、Switch", 50, "textfield"));
		list.add(new VarcharCol("dialogname", "选择框名称", 50));
		list.add(new JsonCol("request", "请求体"));
		// Selector rows read their display text and value from fields named by these two columns,
		// passed "label" and "value".
		list.add(new VarcharCol("select_labelfield", "选择器显示字段", 50, "label"));
		list.add(new VarcharCol("select_valuefield", "选择器取值字段", 50, "value"));
		return list;
	}

	@Override
	public void DataInit() throws YosException {
	}
}
