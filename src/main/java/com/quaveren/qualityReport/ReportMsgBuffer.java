/*
 * Buffers report messages in a bounded deque, with every access guarded by one lock. Ordinary
 * messages enter at the head and leave from the tail, so they come out in arrival order. A
 * REPORT_OP_INIT message enters at the tail, so it is taken next. Each push signals fullCondition
 * to wake a consumer blocked in getReportMsg.
 */
package com.quaveren.qualityReport;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReportMsgBuffer {
    private static final String TAG = "ReportMsgBuffer";
    //队列最大容量
    private final int MAX_SIZE = 300;

    /**
     * When a push finds 300 entries, 30 are dropped from the tail before the add, leaving 271
     * afterwards.
     */
    private final int LOST_SIZE = 30;
    private LinkedList<ReportBase> list;
    private final Lock lock;
    //有新消息入队时的条件，消费线程在队列为空时等待
    private final Condition fullCondition;
    //消息出队后的条件
    private final Condition emptyCondition;

    /**
     * These counters throttle logging and change only under the lock. Each resets after reaching
     * 15, so only every fifteenth data push, pop or empty wait is logged.
     */
    int pushCount = 0;
    int popCount = 0;
    int emptyCount = 0;

    public ReportMsgBuffer() {
        list = new LinkedList<ReportBase>();
        lock = new ReentrantLock();
        fullCondition = lock.newCondition();
        emptyCondition = lock.newCondition();
    }

    public void pushReportMsg(ReportBase base) throws InterruptedException {
        lock.lock(); //加锁
        try {
            if (list.size() == MAX_SIZE) {
                ReportUtils.report_logcallback.onLog(ReportUtils.logLevel.LS_ERROR.ordinal(),TAG,"【Push ReportBase 队列已满】" +
                  "list size:" + list.size());
                // The tail is where the consumer takes from, so the oldest queued messages are
                // lost here, along with any init queued there.
                for (int i = 0; i < LOST_SIZE;i++){
                    list.pollLast();
                }
            }
            if (base.type!=ReportType.REPORT_OP_INIT) {
                list.addFirst(base);
                if (base.type==ReportType.REPORT_OP_DATA) {
                    pushCount++;
                    if (pushCount == 15) {
                        ReportUtils.report_logcallback.onLog(ReportUtils.logLevel.LS_INFO.ordinal(), TAG,"【Push ReportData Data】" +
                          " type:" + base.type.name() + "  list size:" + list.size());
                        pushCount = 0;
                    }
                }else {
                    ReportUtils.report_logcallback.onLog(ReportUtils.logLevel.LS_INFO.ordinal(), TAG, "【Push ReportEvent Data】" +
                      " type:" + base.type.name() + "  list size:" + list.size());
                }
            }else {
                // Placed at the tail, an init jumps ahead of everything already queued.
                list.addLast(base);
                ReportUtils.report_logcallback.onLog(ReportUtils.logLevel.LS_INFO.ordinal(), TAG, "【Push ReportInit】" +
                  " type:" + base.type.name() + "    list size:" + list.size());
            }
            fullCondition.signal();//通知消费线程进行消费
        } finally {
            lock.unlock(); //解锁
        }
    }

    /**
     *
     * @return 返回消息队列中的头元素
     * @throws InterruptedException
     */
    public ReportBase getReportMsg() throws InterruptedException {
        ReportBase ret = null;
        lock.lock();//加锁
        try {
            // This is a loop, so a wakeup that still finds the list empty waits again. await
            // releases the lock while waiting.
            while (list.size() == 0) //队列中是否还有元素，没有挂起线程
            {
                emptyCount++;
                if (emptyCount == 15) {
                    ReportUtils.report_logcallback.onLog(ReportUtils.logLevel.LS_INFO.ordinal(), TAG, " 【Pop ReportBase 队列为空】" +
                      " list size:" + list.size());
                    emptyCount = 0;
                }
                fullCondition.await();
            }
            // This is never null here, since the loop above guarantees an entry.
            ret = list.pollLast();
            popCount++;
            if (popCount == 15) {
                ReportUtils.report_logcallback.onLog(ReportUtils.logLevel.LS_INFO.ordinal(),TAG," 【Pop ReportData】" +
                  " type:" + ret.type.name() + "  list size:" + list.size());
                popCount = 0;
            }
            emptyCondition.signal();//通知生产者线程进行生产此时队列有空位。
        } finally {
            lock.unlock();//解锁
        }
        return ret;
    }
}
