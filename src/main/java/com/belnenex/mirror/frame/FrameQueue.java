package com.belnenex.mirror.frame;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bounded blocking queue on top of a lock-free queue; use putFrame and pollFrame so the count
 * limit and bufferedBytes stay consistent.
 */
public class FrameQueue extends ConcurrentLinkedQueue<FramePacket> { 
	/**
	 * Maximum number of frames held before putFrame blocks.
	 */
	private int capacity = 2;    //可扩充的池最大值
	/**
	 * Sum of getLength() over queued frames, changed only under lock.
	 */
	private int bufferedBytes = 0 ;     //已被使用的buffer大小
	
	/** Lock guarding puts and polls */
    final ReentrantLock lock = new ReentrantLock();

    /** Wait queue for waiting puts */
    final Condition notFull = lock.newCondition();
    
    /** Wait queue for waiting polls */
    final Condition notEmpty = lock.newCondition();
	
	public FrameQueue(int bufferNum){
		capacity = bufferNum;
	}
	
	 /**
     *  Dequeue the head, or wait until not empty or the timeout elapses.
     */
    public FramePacket pollFrame(long timeout) throws InterruptedException { 
    	/*添加锁用于同步多线程访问此队列的问题*/
    	final ReentrantLock lock = this.lock;
    	lock.lockInterruptibly();
    	try {
    		FramePacket fp = null;
    		/* 无数据时等待，超时则返回null */
    		while((fp = peek()) == null){     
    			// await returns false once the timeout in milliseconds runs out, so an empty queue
    			// yields null rather than blocking forever.
    			if (!notEmpty.await(timeout,TimeUnit.MILLISECONDS)) {
                    return null;
                }
    		}
			// Peek then remove under the lock, so the counted frame is the one removed.
			bufferedBytes -= fp.getLength();
			remove();
			notFull.signal();
            return fp;
    	}finally{
    		lock.unlock();     //出现异常或正常退出循环时都会执行语句
    	}
    }
    /**
     * Insert o at end of queue, or wait until not full.
     */
    public void putFrame(FramePacket frame) throws InterruptedException { 
    	/*添加锁用于同步多线程访问此队列的问题*/
    	final ReentrantLock lock = this.lock;
    	lock.lockInterruptibly();
    	try {
    		// Loop, not if, because a woken putter must recheck the count after other putters ran.
    		while(super.size() == capacity) {
    			/* 当队列满了后也暂停线程 */
			     notFull.await();
    		}
    		
			bufferedBytes += frame.getLength();
			offer(frame);
			notEmpty.signal();
    	}finally{
    		lock.unlock();
    	}
    }
    
    
    @Override
    public void clear(){
    	final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int k = super.size();
            super.clear();
            bufferedBytes = 0;
            // Wake at most as many blocked putters as frames were dropped, stopping early when
            // none wait.
            for (; k > 0 && lock.hasWaiters(notFull); k--)
                notFull.signal();
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Locked so the count matches the state seen by putFrame and pollFrame.
     */
    @Override
    public int size() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return super.size();
        } finally {
            lock.unlock();
        }
    }

}
