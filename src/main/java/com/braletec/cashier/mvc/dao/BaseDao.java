package com.braletec.cashier.mvc.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.braletec.cashier.database.DBHelper;
import com.braletec.utils.LoggerUtils;

import org.xutils.DbManager;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.db.table.ColumnEntity;
import org.xutils.db.table.TableEntity;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据访问基类：按实体的 xUtils 表注解，在 DBHelper 的数据库上做带参数的查询、增删改
 */
public abstract class BaseDao<T> {
    protected Context context;
    private final Class<T> entityClass;

    @SuppressWarnings("unchecked")
    public BaseDao(Context context) {
        this.context = context;
        entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    private DbManager db() {
        return DBHelper.getDb();
    }

    private TableEntity<T> table() {
        try {
            TableEntity<T> table = db().getTable(entityClass);
            table.createTableIfNotExists();
            return table;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<T> findAll() {
        return query(null, null, null, null);
    }

    public T findById(long id) {
        List<T> list = query(table().getId().getName() + "=?", new String[]{String.valueOf(id)}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> query(String orderBy, String limit) {
        return query(null, null, orderBy, limit);
    }

    public List<T> query(String where, String[] args, String orderBy) {
        return query(where, args, orderBy, null);
    }

    /**
     * 分页查询
     *
     * @param page 从 1 开始的页号
     */
    public List<T> query(T entity, String orderBy, int pageSize, int page) {
        return query(null, null, orderBy, pageSize + " offset " + (page - 1) * pageSize);
    }

    private List<T> query(String where, String[] args, String orderBy, String limit) {
        TableEntity<T> table = table();
        StringBuilder sql = new StringBuilder("SELECT * FROM \"" + table.getName() + "\"");
        if (where != null && where.trim().length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && orderBy.trim().length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        SqlInfo info = new SqlInfo(sql.toString());
        if (args != null) {
            for (String arg : args) {
                info.addBindArg(new org.xutils.common.util.KeyValue("", arg));
            }
        }
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db().execQuery(info)) {
            while (cursor.moveToNext()) {
                T item = table.createEntity();
                for (ColumnEntity column : table.getColumnMap().values()) {
                    int index = cursor.getColumnIndex(column.getName());
                    if (index >= 0) {
                        column.setValueFromCursor(item, cursor, index);
                    }
                }
                list.add(item);
            }
        } catch (Throwable e) {
            LoggerUtils.e("query " + table.getName() + ": " + e.getMessage());
            throw new IllegalStateException(e);
        }
        return list;
    }

    public int delete(String where, String[] args) {
        return db().getDatabase().delete(table().getName(), where, args);
    }

    public int delete(long id) {
        return delete(table().getId().getName() + "=?", new String[]{String.valueOf(id)});
    }

    public int getRowCount() {
        return (int) DatabaseUtils.queryNumEntries(db().getDatabase(), table().getName());
    }

    /**
     * @return 新记录的 id，失败为 -1
     */
    public long insert(T entity) {
        try {
            table();
            db().saveBindingId(entity);
            Object id = table().getId().getColumnValue(entity);
            return id == null ? -1 : ((Number) id).longValue();
        } catch (Exception e) {
            LoggerUtils.e("insert: " + e.getMessage());
            return -1;
        }
    }

    /**
     * @return 更新的记录数
     */
    public int update(T entity) {
        try {
            db().update(entity);
            return 1;
        } catch (Exception e) {
            LoggerUtils.e("update: " + e.getMessage());
            return 0;
        }
    }

    /**
     * 自增 id 从头开始
     */
    public void revertSeq() {
        db().getDatabase().delete("sqlite_sequence", "name=?", new String[]{table().getName()});
    }
}
