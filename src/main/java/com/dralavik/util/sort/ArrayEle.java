package com.dralavik.util.sort;

/**
 * Pairs a table row index with the parsed value of its sort column.
 */
class ArrayEle {

    private int    index;
    private Object val;

    public ArrayEle(int index, Object val) {
        this.index = index;
        this.val = val;
    }

    public int getIndex() {
        return index;
    }

    public Object getVal() {
        return val;
    }
}
