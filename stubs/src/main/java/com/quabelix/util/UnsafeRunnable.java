// Stand-in for the maker's shared framework (not the original): a Runnable whose body may throw checked exceptions.
package com.quabelix.util;

/**
 * A {@link Runnable} written as a lambda that may throw any exception. {@link #run()} calls
 * {@link #runUnsafe()} and rethrows checked exceptions wrapped in a {@link RuntimeException}.
 */
@FunctionalInterface
public interface UnsafeRunnable extends Runnable {

    /**
     * The work to do.
     * @throws Exception any problem
     */
    void runUnsafe() throws Exception;

    @Override
    default void run() {
        try {
            runUnsafe();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
