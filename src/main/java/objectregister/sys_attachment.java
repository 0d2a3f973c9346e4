/*
 * Registers the attachment table with attachmentid as unique column and one folderpath column of
 * length 5000 whose last argument is "0/"; no seed data.
 */
package objectregister;

import common.YosException;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.util.ArrayList;

public class sys_attachment implements YosObject {

	@Override
	public String table_comment() {
		return "媒体资源表";
	}

	@Override
	public UniqueCol uniquecolumn() {
		return new UniqueCol("attachmentid","数据ID");
	}

	@Override
	public ArrayList<YosObjectCol> table_cols() {
		ArrayList<YosObjectCol> list = new ArrayList<>();
		list.add(new VarcharCol("folderpath", "文件路径", "文件路径", 5000, "0/"));
		return list;
	}

	@Override
	public void DataInit() throws YosException {
	}

}
