package com.talrinix.sdk.core.delaypos;

import java.util.ArrayList;
import java.util.List;

/**
 * A list written by the lazy config's update and download threads and read by the pages' bridges.
 */
public class ListHelper<T> {
    private List<T> mList = new ArrayList<>();

    public synchronized void add(T item) {
        mList.add(item);
    }

    public synchronized void set(List<T> list) {
        mList = new ArrayList<>(list);
    }

    public synchronized List<T> get() {
        return new ArrayList<>(mList);
    }
}
