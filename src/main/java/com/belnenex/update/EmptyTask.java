/*
 * A Runnable whose run method does nothing.
 */
package com.belnenex.update;

class EmptyTask implements Runnable {

    @Override
    public void run() {
    }
}
