/*
 * Holds one process-wide ThreadPool, created at class load and reachable only through
 * getThreadPool.
 */
package com.selnetec.flutter_exo_player;

/**
 * The players' shared thread pool.
 */
class ThreadManager {

    private static final ThreadPool THREAD_POOL = new ThreadPool();

    private ThreadManager() {
    }

    static ThreadPool getThreadPool() {
        return THREAD_POOL;
    }

    static final class ThreadPool {
        private ThreadPool() {
        }
    }
}
