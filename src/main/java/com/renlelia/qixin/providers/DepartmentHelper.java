/*
 * Reads and writes department rows (id, tid, parentID, name, version, count, sortnum) through the
 * content resolver at UserDataMeta.DepartmentTable.CONTENT_URI, and turns cursor rows into
 * Department objects. Departments form a tree by parentID, and a null or empty parentID marks a
 * root. getDepartmentTree collects each root's subtree depth-first with getAllDepartmentIdsByPid,
 * then loads all collected ids in one query through getDepartmentByIds. The map results use
 * LinkedHashMap, so iteration follows the sortnum order of the query. One instance is shared
 * through getHelperInstance, and only updateTopDepartmentName bypasses the resolver to run SQL on
 * UserDataProvider's writable database.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.Department;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DepartmentHelper {

    private static final String TAG = DepartmentHelper.class.getSimpleName();

    /**
     * Created lazily and assigned only by getHelperInstance.
     */
    private static DepartmentHelper mDepartmentHelper;

    private Context mContext;

    /**
     * Private, so instances come only from getHelperInstance, which passes the application
     * context.
     */
    private DepartmentHelper(Context Context) {
        this.mContext = Context;
    }

    /**
     * Double-checked creation: the first call builds the instance under the class lock, and later
     * calls return it without locking. Once the instance exists, the context passed by later calls
     * is ignored.
     */
    public static DepartmentHelper getHelperInstance(Context context) {
        if (mDepartmentHelper == null) {
            synchronized (DepartmentHelper.class) {
                if (mDepartmentHelper == null) {
                    // Keeps the application context rather than the caller's, so the long-lived
                    // instance does not hold a shorter-lived component.
                    mDepartmentHelper = new DepartmentHelper(context
                            .getApplicationContext());
                }
            }
        }
        return mDepartmentHelper;
    }

    /**
     * Inserts one row with all seven columns; the caller must pass a non-null Department.
     */
    public void addDepartment(Department Department) {
        ContentValues values = new ContentValues();
        values.put("tid", Department.getTid());
        values.put("parentID", Department.getParentID());
        values.put("id", Department.getID());
        values.put("name", Department.getName());
        values.put("version", Department.getVersion());
        values.put("count", Department.getCount());
        values.put("sortnum", Department.getSortnum());
        mContext.getContentResolver().insert(
                UserDataMeta.DepartmentTable.CONTENT_URI, values);
    }

    public void bulkInsert(List<Department> deparlist) {
        // The array is sized from the list, so an empty list sends an empty array to bulkInsert.
        // The loop fills the slots in list order through i.
        ContentValues[] valuesarr = new ContentValues[deparlist.size()];
        int i = 0;
        for (Department Department : deparlist) {
            ContentValues values = new ContentValues();
            values.put("tid", Department.getTid());
            values.put("parentID", Department.getParentID());
            values.put("id", Department.getID());
            values.put("name", Department.getName());
            values.put("version", Department.getVersion());
            values.put("count", Department.getCount());
            values.put("sortnum", Department.getSortnum());
            valuesarr[i++] = values;
        }
        // The provider behind CONTENT_URI decides how the array is stored and reports how many
        // rows were inserted.
        mContext.getContentResolver().bulkInsert(
                UserDataMeta.DepartmentTable.CONTENT_URI, valuesarr);
    }

    /**
     * 获取所有顶级部门下的部门和组织树
     *
     * @return key-->部门ID, value-->`Department`
     */
    public HashMap<String, Department> getDepartmentTree() {
        // Ids are appended root by root, and each root is followed by its whole subtree, so every
        // subtree stays grouped under its root.
        List<String> allDepartmentIds = new ArrayList<String>();
        List<String> topDepartmentIds = getTopDepartmentIds();
        Log.d(TAG, "TopDepartmentIds: " + topDepartmentIds.toString());
        // 递归遍历获得所有部门和组织节点ID
        for (String tpid : topDepartmentIds) {
            // For example, roots A and E, where A has children B and C and B has child D, give [A,
            // B, D, C] and then [E].
            List<String> departmentIds = getAllDepartmentIdsByPid(tpid);
            allDepartmentIds.addAll(departmentIds);
        }

        // 获取并返回部门和组织树
        return getDepartmentByIds(allDepartmentIds);

    }

    /**
     * 查询指定租户下的部门和组织树
     *
     * @param tid
     */
    public HashMap<String, Department> getTenementDepartTree(String tid) {
        // The LinkedHashMap keeps rows in the sortnum order of the query. A repeated id keeps its
        // first position but holds the later row's object.
        HashMap<String, Department> map = new LinkedHashMap<String, Department>();
        Cursor c = mContext.getContentResolver().query(
                UserDataMeta.DepartmentTable.CONTENT_URI, null, "tid"
                        + " = ?", new String[] {tid}, "sortnum");

        // Column indexes are looked up once before the loop rather than for every row.
        int index_id = c.getColumnIndex("id");
        int index_tid = c.getColumnIndex("tid");
        int index_pid = c.getColumnIndex("parentID");
        int index_name = c.getColumnIndex("name");
        int index_version = c.getColumnIndex("version");
        int index_count = c.getColumnIndex("count");
        int index_sortnum = c.getColumnIndex("sortnum");

        // An unknown tid yields an empty map.
        while (c.moveToNext()) {
            String Id = c.getString(index_id);
            Department Department = new Department(Id);
            Department.setTid(c.getString(index_tid));
            Department.setParentID(c.getString(index_pid));
            Department.setName(c.getString(index_name));
            Department.setVersion(c.getString(index_version));
            // count and sortnum are read as ints; the other fields are read as strings.
            Department.setCount(c.getInt(index_count));
            Department.setSortnum(c.getInt(index_sortnum));
            map.put(Id, Department);
        }
        c.close();
        return map;
    }

    /**
     * 根据 部门和组织 Id 批量获取 部门和组织 列表
     *
     * @param list <div>部门Id对象列表</div>
     */
    public HashMap<String, Department> getDepartmentByIds(List<String> list) {

        HashMap<String, Department> map = new LinkedHashMap<String, Department>();
        // A null or empty list returns an empty map without querying, which also avoids building
        // an empty "in ()" clause.
        if (list != null && !list.isEmpty()) {
            StringBuffer sb_sql = new StringBuffer();
            for (String gid : list) {
                // 转义单引号，防止拼接的SQL被篡改
                sb_sql.append("'").append(String.valueOf(gid).replace("'", "''")).append("',");
            }
            // Removes the trailing comma left by the loop. For ids a and o'k, the selection
            // becomes id in ('a','o''k').
            sb_sql.deleteCharAt(sb_sql.lastIndexOf(","));
            String selection = "id" + " in (" + sb_sql.toString()
                    + ")";
            // No selection arguments are passed because the ids are written into the selection
            // text.
            Cursor c = mContext.getContentResolver().query(
                    UserDataMeta.DepartmentTable.CONTENT_URI, null, selection, null,
                    "sortnum");
            int index_id = c.getColumnIndex("id");
            int index_tid = c.getColumnIndex("tid");
            int index_pid = c.getColumnIndex("parentID");
            int index_name = c.getColumnIndex("name");
            int index_version = c.getColumnIndex("version");
            int index_count = c.getColumnIndex("count");
            int index_sortnum = c.getColumnIndex("sortnum");

            // Rows come back in sortnum order, not in the order of the input list, and ids with no
            // row are simply absent from the map.
            while (c.moveToNext()) {
                String Id = c.getString(index_id);
                Department Department = new Department(Id);
                Department.setTid(c.getString(index_tid));
                Department.setParentID(c.getString(index_pid));
                Department.setName(c.getString(index_name));
                Department.setVersion(c.getString(index_version));
                Department.setCount(c.getInt(index_count));
                Department.setSortnum(c.getInt(index_sortnum));
                map.put(Id, Department);
            }
            c.close();
        }
        return map;
    }

    public int getCount() {
        // Only the id column is projected because only the number of rows is used.
        Cursor c = mContext.getContentResolver().query(
                UserDataMeta.DepartmentTable.CONTENT_URI, new String[] {"id"}, null,
                null, null);
        // Counts every department row across all tenants.
        int count = c.getCount();
        c.close();
        return count;
    }

    public void updateDepartment(Department Department) {
        // tid is not written, so the row keeps its existing tenant; the row to change is matched
        // by the department's id.
        ContentValues values = new ContentValues();
        values.put("parentID", Department.getParentID());
        values.put("id", Department.getID());
        values.put("name", Department.getName());
        values.put("version", Department.getVersion());
        values.put("count", Department.getCount());
        values.put("sortnum", Department.getSortnum());
        // The id is turned into a string with + "" so it can serve as the selection argument.
        mContext.getContentResolver().update(UserDataMeta.DepartmentTable.CONTENT_URI,
                values, "id" + "=?", new String[] {Department.getID() + ""});
    }

    /**
     * Sets the given name on every row whose name column equals the four-character text "null". A
     * row with an SQL NULL name does not satisfy an equality test and is left unchanged.
     */
    public void updateDefaultDepartment(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        mContext.getContentResolver().update(UserDataMeta.DepartmentTable.CONTENT_URI,
                values, "name" + "=?", new String[] {"null"});
    }

    public void deleteDepartment(String gid) {
        // Removes only the row whose id equals gid; rows that point to it through parentID are not
        // touched here.
        mContext.getContentResolver().delete(UserDataMeta.DepartmentTable.CONTENT_URI,
                "id" + "=?", new String[] {gid});
    }

    public void deleteDepartmentsByTid(String tid) {
        // Removes every department of one tenant.
        mContext.getContentResolver().delete(UserDataMeta.DepartmentTable.CONTENT_URI,
                "tid" + "=?", new String[] {tid});
    }

    public void deleteAll() {
        // A null selection deletes every row in the department table.
        mContext.getContentResolver().delete(UserDataMeta.DepartmentTable.CONTENT_URI,
                null, null);
    }

    /**
     * 获取部门名称
     *
     * @param Id
     * @return <div>null 表示未找到</div>
     */
    public String getDepartmentNameById(String Id) {
        String departmentname = null;
        // A null or empty id skips the query, so the method returns null.
        if (!TextUtils.isEmpty(Id)) {
            // 查询部门名称
            String[] projection = new String[] {"name"};
            Cursor cursor = mContext.getContentResolver().query(
                    UserDataMeta.DepartmentTable.CONTENT_URI, projection,
                    "id" + "=?", new String[] {Id}, null);
            // If several rows share the id, the name of the last one read is returned.
            while (cursor.moveToNext()) {
                departmentname = cursor.getString(0);
            }
            cursor.close();
        }
        return departmentname;
    }

    /**
     * 根据租户id获取该租户底下的部门id
     *
     * @param tid
     * @return 该租户下的部门id列表
     */
    public List<String> getDepartmentGidByTid(String tid) {
        List<String> list = new ArrayList<String>();
        // A null or empty tid returns an empty list without querying; otherwise the ids come back
        // in sortnum order.
        if (!TextUtils.isEmpty(tid)) {
            String sortOrder = "sortnum";
            String[] projection = new String[] {"id"};
            Cursor cursor = mContext.getContentResolver().query(
                    UserDataMeta.DepartmentTable.CONTENT_URI, projection,
                    "tid" + "=?", new String[] {tid},
                    sortOrder);
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 根据部门ID获取所属租户ID
     *
     * @param gid
     */
    public String getTenementIdByGid(String gid) {
        // Unlike getDepartmentNameById, a missing department gives the empty string rather than
        // null.
        String tenementId = "";
        if (!TextUtils.isEmpty(gid)) {
            String[] projection = new String[] {"tid"};
            Cursor cursor = mContext.getContentResolver().query(
                    UserDataMeta.DepartmentTable.CONTENT_URI, projection,
                    "id" + "=?", new String[] {gid}, null);
            // Only the first matching row is read.
            if (cursor.moveToNext()) {
                tenementId = cursor.getString(0);
            }
            cursor.close();
        }
        return tenementId;
    }

    /**
     * 根据上级部门或组织Id获取下级部门或组织ID
     *
     * @param Id
     */
    public List<String> getDepartmentIdsByPid(String Id) {
        List<String> list = new ArrayList<String>();
        // Returns direct children only, in ascending sortnum order; a leaf gives an empty list.
        String sortOrder = "sortnum" + " ASC";
        Cursor c = mContext
                .getContentResolver()
                .query(UserDataMeta.DepartmentTable.CONTENT_URI,
                        new String[] {"id"},
                        "parentID" + " = ?",
                        new String[] {Id}, sortOrder);
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();

        return list;
    }

    /**
     * 递归遍历获得指定部门和组织节点下所有子节点ID
     *
     * @param Id
     */
    public List<String> getAllDepartmentIdsByPid(String Id) {
        List<String> result = new ArrayList<String>();
        List<String> list = new ArrayList<String>();
        // The starting id is always added first, even when no row has it, so a leaf yields a
        // one-element list.
        result.add(Id);
        list = getDepartmentIdsByPid(Id);
        for (String gid : list) {
            // Each child's subtree is appended right after that child, which gives depth-first
            // pre-order. The recursion runs one query per node.
            result.addAll(getAllDepartmentIdsByPid(gid));
        }
        return result;
    }

    /**
     * 根据 部门和组织 Id 获取 部门和组织 对象
     *
     * @param gid
     */
    public Department getDepartmentBygid(String gid) {
        Department depart = null;
        // Returns null when no row matches; when several rows match, only the first is used.
        Cursor c = mContext.getContentResolver().query(
                UserDataMeta.DepartmentTable.CONTENT_URI, null, "id" + " = ?",
                new String[] {gid}, null);

        if (c.moveToNext()) {
            // Column indexes are looked up field by field here, since only one row is read.
            String Id = c.getString(c.getColumnIndex("id"));
            depart = new Department(Id);
            depart.setTid(c.getString(c
                    .getColumnIndex("tid")));
            depart.setParentID(c.getString(c
                    .getColumnIndex("parentID")));
            depart.setName(c.getString(c.getColumnIndex("name")));
            depart.setVersion(c.getString(c
                    .getColumnIndex("version")));
            depart.setCount(c.getInt(c.getColumnIndex("count")));
            depart.setSortnum(c.getInt(c
                    .getColumnIndex("sortnum")));
        }
        c.close();
        return depart;
    }

    /**
     * 获取所有租户下所有部门和组织节点的节点ID与节点中的version信息
     */
    public HashMap<String, String> getAllVersions() {
        // Maps every department id to its version across all tenants. It is a plain HashMap, so no
        // order is kept.
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c = mContext
                .getContentResolver()
                .query(UserDataMeta.DepartmentTable.CONTENT_URI,
                        new String[] {"id", "version"},
                        null, null, null);
        int index_gid = c.getColumnIndex("id");
        int index_version = c.getColumnIndex("version");
        while (c.moveToNext()) {
            String gid = c.getString(index_gid);
            String version = c.getString(index_version);
            map.put(gid, version);
        }
        c.close();
        return map;
    }

    /**
     * 更新SortNum值
     *
     * @param gid
     * @param sortnum
     */
    public void updateSortNum(String gid, int sortnum) {
        ContentValues values = new ContentValues();
        // Changes only the sortnum column of the row matched by id.
        values.put("sortnum", sortnum);
        mContext.getContentResolver().update(UserDataMeta.DepartmentTable.CONTENT_URI,
                values, "id" + " = ?", new String[] {gid});
    }

    /**
     * 获取顶级部门的id
     */
    public List<String> getTopDepartmentIds() {
        List<String> list = new ArrayList<String>();
        String[] columns = new String[] {"id", "parentID"};
        // Reads all rows and filters them in Java. Roots are kept in ascending sortnum order.
        String orderBy = "sortnum" + " ASC";
        Cursor cursor = mContext.getContentResolver().query(
                UserDataMeta.DepartmentTable.CONTENT_URI, columns, null, null, orderBy);
        while (cursor.moveToNext()) {
            String parentId = cursor.getString(cursor
                    .getColumnIndex("parentID"));
            // TextUtils.isEmpty treats both null and "" as empty, so either marks a root.
            if (TextUtils.isEmpty(parentId)) {
                String gid = cursor.getString(cursor
                        .getColumnIndex("id"));
                list.add(gid);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 根据租户id获取对应的顶级部门id
     *
     * @param tid
     */
    public String getTopDepartmentIdByTid(String tid) {
        String gid = "";
        String[] columns = new String[] {"id"};
        // This selection matches only a parentID that is exactly '', because an SQL NULL is not
        // equal to ''. If the tenant has no root, "" is returned; if it has several, the first row
        // the query yields is returned.
        Cursor cursor = mContext.getContentResolver().query(
                UserDataMeta.DepartmentTable.CONTENT_URI, columns,
                "parentID" + " = '' and " + "tid" + " = ?",
                new String[] {tid}, null);
        if (cursor.moveToFirst()) {
            gid = cursor.getString(0);
        }
        cursor.close();
        return gid;
    }

    public HashMap<String, Department> getAllDepartments() {
        // Returns every department of every tenant, keyed by id, in ascending sortnum order.
        HashMap<String, Department> map = new LinkedHashMap<String, Department>();
        String sortOrder = "sortnum" + " ASC";
        Cursor c = mContext.getContentResolver().query(
                UserDataMeta.DepartmentTable.CONTENT_URI, null, null, null, sortOrder);

        int index_id = c.getColumnIndex("id");
        int index_tid = c.getColumnIndex("tid");
        int index_pid = c.getColumnIndex("parentID");
        int index_name = c.getColumnIndex("name");
        int index_version = c.getColumnIndex("version");
        int index_count = c.getColumnIndex("count");
        int index_sortnum = c.getColumnIndex("sortnum");

        while (c.moveToNext()) {
            String Id = c.getString(index_id);
            Department Department = new Department(Id);
            Department.setTid(c.getString(index_tid));
            Department.setParentID(c.getString(index_pid));
            Department.setName(c.getString(index_name));
            Department.setVersion(c.getString(index_version));
            Department.setCount(c.getInt(index_count));
            Department.setSortnum(c.getInt(index_sortnum));
            map.put(Id, Department);
        }
        c.close();
        return map;
    }

    /**
     * 更新顶级部门
     */
    public void updateTopDepartmentName() {
        // Runs SQL directly on UserDataProvider's writable database rather than through the
        // content resolver.
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getWritableDatabase();
        // For each root row (parentID = '') whose tid has a row in tenements, sets name to that
        // tenement's name. The EXISTS clause limits the update to those rows, so every other row
        // keeps its name instead of getting the subquery's NULL.
        String sql = "UPDATE department SET name = (SELECT t1.name FROM tenements t1 WHERE department.tid = t1.tid AND department.parentID = '' ) WHERE EXISTS (SELECT t2.name FROM tenements t2 WHERE department.tid = t2.tid AND department.parentID = '' );";
        db.execSQL(sql);
    }

    public void deleteDepartments(List<String> list) {
        // A null or empty list deletes nothing. Otherwise the ids are quoted as in
        // getDepartmentByIds and joined into id in (...).
        if (list != null && !list.isEmpty()) {
            StringBuffer sb_sql = new StringBuffer();
            sb_sql.append("id").append(" in (");
            for (String gid : list) {
                // 转义单引号，防止拼接的SQL被篡改
                sb_sql.append("'").append(String.valueOf(gid).replace("'", "''")).append("',");
            }
            // Drops the trailing comma before closing the list; for ids a and b, the selection is
            // id in ('a','b').
            sb_sql.deleteCharAt(sb_sql.lastIndexOf(","));
            sb_sql.append(")");
            mContext.getContentResolver().delete(UserDataMeta.DepartmentTable.CONTENT_URI, sb_sql.toString(), null);
        }

    }

    public void preInsertDepartment(Department Department) {
        // Writes only id, tid, parentID, name and sortnum. version and count are not set here, so
        // they take whatever the table or provider supplies.
        ContentValues values = new ContentValues();
        values.put("id", Department.getID());
        values.put("tid", Department.getTid());
        values.put("parentID", Department.getParentID());
        values.put("name", Department.getName());
        values.put("sortnum", Department.getSortnum());
        mContext.getContentResolver().insert(
                UserDataMeta.DepartmentTable.CONTENT_URI, values);
    }

    public void preUpdateDepartment(Department Department) {
        // Updates tid, parentID, name and sortnum of the row with this id and leaves version and
        // count unchanged. Nothing changes if no such row exists.
        ContentValues values = new ContentValues();
        values.put("tid", Department.getTid());
        values.put("parentID", Department.getParentID());
        values.put("name", Department.getName());
        values.put("sortnum", Department.getSortnum());
        mContext.getContentResolver().update(
                UserDataMeta.DepartmentTable.CONTENT_URI, values,
                "id" + " = ?", new String[]{Department.getID()});
    }
}
