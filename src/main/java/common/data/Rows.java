/*
 * Rows is a list of Row records that also carries paging totals, an optional field order and
 * per-field metadata. It provides column sums, cached minimum and maximum values, extraction of a
 * column into arrays, lists or JSON, grouping into a RowsMap, XML export and sorting. min and max
 * cache their result per column on first use, so later calls return that value even if rows have
 * since been added or removed. sortby needs field metadata set first.
 */
package common.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/***
 * 一个简单的rows对象,
 * 内部是一个保存多个row对象的ArrayList
 * @see Row
 * @see Table
 */
public class Rows extends ArrayList<Row>{
	private static final long serialVersionUID = 1L;
	
	public long totalRows = 0;//分页查询时候,总记录数
	public long totalPage = 0;//分页查询时候,总页数
	public String listqueryid = "";//查询id,可以为空

	public long getTotalRows() {
		return totalRows;
	}
	public long getTotalPage() {
		return totalPage;
	}
	public Row getRow(int index){
		// index+1>size() is the same as index>=size(), so an index out of range gives null instead
		// of throwing; with 3 rows, index 3 gives 4>3 and returns null.
		if(index<0||index+1>size()) return null;
		return super.get(index);
	}
	/**
	 * Overrides ArrayList.get with the same null-on-out-of-range rule.
	 */
	@Override
	public Row get(int index){
		if(index<0||index+1>size()) return null;
		return super.get(index);
	}
	public Row getLastRow(){
		// On an empty list this asks for index -1, which returns null.
		return this.get(size()-1);
	}
	/**
	 * Rows without the column are skipped, and an empty list sums to 0.
	 */
	public BigDecimal sum(String column){
		BigDecimal t = new BigDecimal("0");
		for(Row row : this){
			if(row.containsKey(column)){
				t = t.add(row.getBigDecimal(column));
			}
		}
		return t;
	}
	/**
	 * Caches keyed by column name, filled only by caculate.
	 */
	private HashMap<String,BigDecimal> minValueMap = new HashMap();
	private HashMap<String,BigDecimal> maxValueMap = new HashMap();
	public BigDecimal min(String column){
		if(minValueMap.containsKey(column)){
			return minValueMap.get(column);
		}
		// caculate fills both caches at once, so a min call also caches max for the column.
		caculate(column);
		return minValueMap.get(column);
	}
	public BigDecimal max(String column){
		if(maxValueMap.containsKey(column)){
			return maxValueMap.get(column);
		}
		caculate(column);
		return maxValueMap.get(column);
	}
	
	// 计算并缓存该列的最小值和最大值
	private void caculate(String column) {
		BigDecimal minvalue = null;
		BigDecimal maxvalue = null;
		
		for(Row row : this){
			if(row.containsKey(column)){
				BigDecimal value = row.getBigDecimal(column);
				// The first value found seeds both bounds; for values 5, 2, 9 this ends with min 2
				// and max 9.
				minvalue = minvalue == null ? value : minvalue.min(value);
				maxvalue = maxvalue == null ? value : maxvalue.max(value);
			}
		}
		// If no row has the column, both bounds are cached as 0.
		if(minvalue == null) minvalue = new BigDecimal("0");
		if(maxvalue == null) maxvalue = new BigDecimal("0");
	
		minValueMap.put(column, minvalue);
		maxValueMap.put(column, maxvalue);
		
	}
	
	/**
	 * Changes each row in place and returns this so calls can be chained.
	 */
	public Rows removeColumn(String[] columns){
		for(Row row : this){
			for(String column : columns){
				row.remove(column);
			}
		}
		return this;
	}
	public JSONArray toJsonArray(){
		// Relies on fastjson turning a collection into a JSONArray.
		return (JSONArray) JSON.toJSON(this);
	}
	public JSONArray toJsonArray(String column){
		JSONArray array = new JSONArray();
		for(Row row : this){
			// A missing column adds null, so the array length always equals the row count.
			Object s = row.get(column);
			array.add(s);
		}
		return array;
	}
	public String[] toArray(String column){
		return toArrayList(column).toArray(new String[]{});
	}
	public String[] toArray(String column,boolean isdistinct){
		return toArrayList(column,isdistinct).toArray(new String[]{});
	}
	public ArrayList<String> toArrayList(String column){
		return toArrayList(column, false);
	}
	public ArrayList<String> toArrayList(String column,boolean isdistinct){
		ArrayList<String> list = new ArrayList();
		for(Row row : this){
			String s = row.getString(column);
			// The distinct check scans the list and keeps first-seen order, so a, b, a gives a, b.
			if(isdistinct && list.contains(s)){
				continue;
			}else{
				list.add(s);
			}
		}
		return list;
	}
	public ArrayList<ArrayList<Object>> toListList(){
		ArrayList<ArrayList<Object>> list = new ArrayList();
		for(Row row : this){
			// The field list set through setFieldList gives the column order of each inner list.
			list.add(row.toList(getFieldList()));
		}
		return list;
	}
	public <T> T[] toArray(String column, T[] t){
		return toArray(column, t,false);
	}
	public <T> T[] toArray(String column, T[] t,boolean isdistinct){

		// t serves as the element-type template for the result, as in Collection.toArray.
		return toArrayList(column, new ArrayList<T>(),isdistinct).toArray(t);
	}

	public <T> ArrayList<T> toArrayList(String column,ArrayList<T> t){
		return toArrayList(column,t,false);
	}
	public <T> ArrayList<T> toArrayList(String column,ArrayList<T> t,boolean isdistinct){
		for(Row row : this){
			Object s = row.get(column);
			if(isdistinct && t.contains(s)){
				continue;
			}
			// The cast is unchecked, so a value of the wrong type shows up only later, for example
			// as an ArrayStoreException in toArray(column, t).
			t.add((T)s);
		}
		return t;
	}
	/**
	 * Groups rows by the string value of the field and keeps their order within each group.
	 */
	public RowsMap toRowsMap(String fieldname){
		RowsMap map = new RowsMap();
		for(Row row : this){
			String key = row.getString(fieldname);
			Rows subrows = null;
			if(map.containsKey(key)){
				subrows = map.get(key);
			}else {
				subrows = new Rows();
			}
			subrows.add(row);
			map.put(key, subrows);
		}
		return map;
	}
	public RowsMap toRowsMap(String[] fieldnames){
		RowsMap map = new RowsMap();
		for(Row row : this){
			StringBuffer key = new StringBuffer();
			for(String fieldname : fieldnames){
				// The key is the field values joined with no separator, so values a and bc give
				// the key abc.
				key.append(row.getString(fieldname));
			}
			Rows subrows = null;
			if(map.containsKey(key.toString())){
				subrows = map.get(key.toString());
			}else {
				subrows = new Rows();
			}
			subrows.add(row);
			map.put(key.toString(), subrows);
		}
		return map;
	}
	
	
	
	public String toXml(){
		Document doc = DocumentHelper.createDocument();
		if(this.size()>0){
			// Element names come from the first row's keys only, and a key missing in a later row
			// is written as null.
			Iterator<String> it = get(0).keySet().iterator();
			ArrayList<String> list = new ArrayList();
			while(it.hasNext()){
				list.add(it.next());
			}
			
			Element root = doc.addElement("rows");
			for(int i=0;i<size();i++){
				Row row = this.getRow(i);
				// Each row becomes an element named row0, row1 and so on.
				Element ele = root.addElement("row"+i);
				
				for(String key : list){
					Object v = row.get(key);
					Element e = ele.addElement(key);
					if(v==null){
						e.addText("null");
					}else{
						e.addText(row.get(key).toString());
					}
				}
			}
		}
		return doc.asXML();
	}
	public boolean isNotEmpty(){
		return !this.isEmpty();
	}
	/**
	 * Stored by reference, not copied.
	 */
	private ArrayList<String> fieldlist;
	public void setFieldList(ArrayList<String> fieldlist){
		this.fieldlist = fieldlist;
	}
	public ArrayList<String> getFieldList(){
		return fieldlist;
	}

	private HashMap<String,FieldMeta> fieldMetaMap;
	
	public HashMap<String, FieldMeta> getFieldMetaMap() {
		return fieldMetaMap;
	}
	public FieldMeta getFieldMeta(String fieldname){
		// fieldMetaMap must be set first, or this throws NullPointerException.
		return fieldMetaMap.get(fieldname);
	}
	public void setFieldMetaMap(HashMap<String, FieldMeta> fieldMetaMap)
	{
		this.fieldMetaMap = fieldMetaMap;
	}	
	@Deprecated
	public void setFieldTypeMap(HashMap<String,Class> keytypemap) {
		if(fieldMetaMap==null) fieldMetaMap = new HashMap();
		for(String fieldname : keytypemap.keySet()){
			FieldMeta fieldMeta = null;
			if(fieldMetaMap.containsKey(fieldname)){
				fieldMeta = fieldMetaMap.get(fieldname);
			}else{
				fieldMeta = new FieldMeta();
			}
			fieldMeta.setFieldtype(keytypemap.get(fieldname));
			fieldMetaMap.put(fieldname, fieldMeta);
		}
	}
	public void sortby(String fieldname) {
		// The type is read once before sorting, so the field must have a metadata entry.
		Class fieldclazztype = getFieldMeta(fieldname).getFieldtype();
		this.sort(new Comparator<Row>() {
			@Override
			public int compare(Row o1, Row o2) {
				if(fieldclazztype==Integer.class){
					return Integer.compare(o1.getInteger(fieldname), o2.getInteger(fieldname));
				}else if(fieldclazztype==Long.class){
					return Long.compare(o1.getLong(fieldname), o2.getLong(fieldname));
				}else if(fieldclazztype==Double.class){
					return Double.compare(o1.getDouble(fieldname), o2.getDouble(fieldname));
				}else if(fieldclazztype==Float.class){
					return Float.compare(o1.getFloat(fieldname), o2.getFloat(fieldname));
				}else if(fieldclazztype==BigDecimal.class||o1.get(fieldname) instanceof Double&&o2.get(fieldname) instanceof Double){
					return o1.getBigDecimal(fieldname).compareTo(o2.getBigDecimal(fieldname));
				}else if(fieldclazztype==Date.class){
					// Dates are compared by their epoch milliseconds.
					return Long.compare(o1.getDate(fieldname).getTime(), o2.getDate(fieldname).getTime());
				}
				// The fallback compares strings lexically, so "10" sorts before "9".
				return o1.getString(fieldname).compareTo(o2.getString(fieldname));
			}
		});
	}
}
