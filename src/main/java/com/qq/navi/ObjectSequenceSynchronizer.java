package com.qq.navi;

/**
 * <li>用空间换时间哟
 * 
 * @param <T>
 */
public class ObjectSequenceSynchronizer<T>{

    /**
     * 默认最大超时的时间，会阻塞最大超时时间v而不会超时
     */
    private static final long MAX_TIMEOUT      = Long.MAX_VALUE;

    /**
     * 默认容量
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * 获取对象时的超时时间
     */
    private long              timeout;

    /**
     * 容量, 为2的幂
     */
    private int               capacity;

    /**
     * 所有的object锁
     */
    private ObjectSynchronizer<T>[] array;

    /**
     * 默认的timeout为最大超时时间, 容量为1024
     */
    public ObjectSequenceSynchronizer() {
        this(MAX_TIMEOUT, DEFAULT_CAPACITY);
    }

    /**
     * 默认的消除空间浪费的最小单元(推荐的最低并发)为1k
     * 
     * @param timeout
     */
    public ObjectSequenceSynchronizer(long timeout) {
        this(timeout, DEFAULT_CAPACITY);
    }

    /**
     * @param timeout 超时的时间
     * @param capacity 消除空间浪费的最小单元(推荐的最低并发)
     */
    @SuppressWarnings("unchecked")
    public ObjectSequenceSynchronizer(long timeout, int capacity) {
        this.timeout = timeout;

        // Rounds capacity up to a power of two, at least 2, e.g. 1000 gives 1024 and 1025 gives
        // 2048.
        int n = 2;

        while (n < capacity) {
            n <<= 1;
        }

        this.capacity = n;
        this.array = new ObjectSynchronizer[this.capacity];

        for (int i = 0; i < this.capacity; ++i) {
            this.array[i] = new ObjectSynchronizer<T>();
        }
    }

    /**
     * <li>初始化
     * 
     * @param seqid sequeue id 初始化的id
     */
    public void init(int seqid) {
        // The mask keeps only the low bits, so seqids differing by a multiple of capacity share
        // one slot; e.g. with 1024, ids 5 and 1029 collide.
        array[seqid & (capacity - 1)].init();
    }

    /**
     * <li>放置一个对象
     * 
     * @param seqid sequeue id 放置的id
     * @param obj 放置的对象
     */
    public void put(int seqid, T obj) {
        array[seqid & (capacity - 1)].put(obj);
    }

    /**
     * <li>同步&阻塞等待获取一个对象.
     * 
     * @param seqid sequeue id 需要获取的id
     * @return T
     */
    public T get(int seqid) {
        // Waits up to the configured timeout; the default Long.MAX_VALUE waits indefinitely.
        return array[seqid & (capacity - 1)].get(timeout);
    }
}
