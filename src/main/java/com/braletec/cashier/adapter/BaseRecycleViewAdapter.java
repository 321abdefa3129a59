/*
 * Generic RecyclerView adapter base that keeps its items in one ArrayList, mDatas, whose size is
 * the item count. The set, add and remove helpers skip null items, empty inputs and out-of-range
 * positions without throwing. None of them calls a notify method, so a caller must tell the
 * RecyclerView about changes after editing the data.
 */
package com.braletec.cashier.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecycleViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getDatas returns this same list, so edits made through it bypass the null and range checks
     * below.
     */
    protected ArrayList<T> mDatas = new ArrayList<T>();
    protected Context mContext;

    public BaseRecycleViewAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces all contents; a null list leaves the adapter empty.
     */
    public void setData(List<T> datalist) {
        mDatas.clear();
        if (null != datalist) {
            mDatas.addAll(datalist);
        }
    }

    public void setData(T[] array) {
        mDatas.clear();
        if (null != array) {
            for (T t : array) {
                mDatas.add(t);
            }
        }
    }


    public void addData(List<T> datalist) {
        if (null != datalist && datalist.size() > 0) {
            mDatas.addAll(datalist);
        }
    }

    public void addData(T[] array) {
        if (null != array && array.length > 0) {
            for (T t : array) {
                mDatas.add(t);
            }
        }
    }

    public void addData(T data) {
        if (null != data) {
            mDatas.add(data);
        }
    }

    public void addData(int location, T data) {
        // location may equal the size, which appends. With 3 items, positions 0 to 3 are accepted,
        // while -1 or 4 is silently ignored.
        if (location >= 0 && location <= mDatas.size()) {
            if (null != data) {
                mDatas.add(location, data);
            }
        }
    }

    public void addData(int location, List<T> dataList) {
        if (location >= 0 && location <= mDatas.size()) {
            if (null != dataList && dataList.size() > 0) {
                mDatas.addAll(location, dataList);
            }
        }
    }

    /**
     * ArrayList.remove drops only the first element equal to data by equals().
     */
    public void removeData(T data) {
        if (null != data) {
            mDatas.remove(data);
        }
    }

    public void removeData(int location) {
        if (location >= 0 && location < mDatas.size()) {
            mDatas.remove(location);
        }
    }


    public void clearData() {
        mDatas.clear();
    }

    public ArrayList<T> getDatas() {
        return mDatas;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Returns null for an out-of-range position instead of throwing IndexOutOfBoundsException.
     */
    public T getItem(int location) {
        if (location >= 0 && location < mDatas.size()) {
            return mDatas.get(location);
        }
        return null;
    }
}
