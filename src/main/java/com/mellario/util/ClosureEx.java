/*
 * Callback taking any number of arguments, with a flag to mark it canceled.
 */
package com.mellario.util;

public interface ClosureEx {
    void execute(Object... input);

    void setCanceled(boolean isCanceled);
}
