package com.ds.base.wa.cache;

/** A sum with the count of its parts and the largest part. */
public class SumStruct {
    private final long sum;
    private final long count;
    private final long max;

    public SumStruct(long sum, long count, long max) {
        this.sum = sum;
        this.count = count;
        this.max = max;
    }

    public long getSum() {
        return sum;
    }

    public long getCount() {
        return count;
    }

    public long getMax() {
        return max;
    }

    SumStruct add(SumStruct other) {
        return new SumStruct(sum + other.sum, count + other.count, Math.max(max, other.max));
    }
}
