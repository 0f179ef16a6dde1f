package com.cytenia.sgkms.util;

import javafx.concurrent.Task;

/**
 * TaskUpdateProgress.java
 * 
 * Extends Task class. 
 * 
 *
 */
public class TaskUpdateProgress extends Task<Void>
{    
    public TaskUpdateProgress() {
    }

    /**
     * @return Void
     * @throws Exception the exception
     */
    @Override 
    protected Void call() throws Exception {
        // Progress loops endlessly from 0 to 20 out of 20 and then wraps, acting as an
        // indeterminate progress bar until the task is cancelled.
        int iterations = 0;
        while (!isCancelled()) {
            updateProgress(iterations++, 20);
            // Reducing modulo 21 lets iterations reach 20, a full bar, before dropping back to 0.
            iterations %= 21;
            
            try {
                // Block the thread for a short time, but be sure
                // to check the InterruptedException for cancellation
                Thread.sleep(500);
            } catch (InterruptedException interrupted) {
                // An interrupt without cancellation is ignored and the loop keeps going.
                if (isCancelled()) {
                    break;
                }
            }
        }
        return null;
    }
}
