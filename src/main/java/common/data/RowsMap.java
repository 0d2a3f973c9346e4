/*
 * Maps a field value to the Rows that share it, as built by toRowsMap in the code shown.
 */
package common.data;

import java.util.HashMap;

/**
 * 按字段值分组的Rows，不存在的key返回空Rows
 */
public class RowsMap extends HashMap<String, Rows> {
    private static final long serialVersionUID = 1L;

    @Override
    public Rows get(Object key) {
        Rows rows = super.get(key);
        // The empty Rows returned for an unknown key is not stored, so adding to it leaves the map
        // unchanged.
        return rows == null ? new Rows() : rows;
    }
}
