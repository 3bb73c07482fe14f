/*
 * Lets one thread wait up to waitingTime milliseconds until do1 has been called Config.PACKET_SIZE
 * times, or until skip releases it early. Each await replaces the latch with a fresh one, so
 * counts apply to the next wait. init must run before do1 or skip, which use the latch without a
 * null check.
 */
package com.prineren.gps.tracker.library.utils;

import com.prineren.gps.tracker.library.config.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Waiter {

    public static void setWaitingTime(int waitingTime){
        Waiter.waitingTime = waitingTime;
    }

    public static int waitingTime = Config.PACKET_TIMEOUT;

    private static volatile CountDownLatch countDownLatch;

    public static void init(){
        if(countDownLatch == null){
            countDownLatch = new CountDownLatch(Config.PACKET_SIZE);
        }
    }

    public static void await(){
        try {
            Log._assert("Lock to " + waitingTime + TimeUnit.MILLISECONDS.name() + " count=" + Config.PACKET_SIZE);
            boolean isLocked = false;
            if(countDownLatch != null) {
                // True when the count reached zero, false when the timeout ran out.
                isLocked = countDownLatch.await(waitingTime, TimeUnit.MILLISECONDS);
                Log._assert("Unlock by " + (isLocked ? "count" : "time"));
            }
            // Replaced even when no latch existed, so every later await has one.
            countDownLatch = new CountDownLatch(Config.PACKET_SIZE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void do1(){
        countDownLatch.countDown();
    }

    public static void skip(){
        // Counts down whatever remains, releasing a waiting await at once.
        long count = countDownLatch.getCount();
        for (int i = 0; i < count; i++) {
            countDownLatch.countDown();
        }
    }
}
