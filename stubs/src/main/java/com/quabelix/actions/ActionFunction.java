// Stand-in for the maker's shared framework (not the original): the work of a QuickAction, as a lambda.
package com.quabelix.actions;

/**
 * The work done by a {@link QuickAction}.
 */
@FunctionalInterface
public interface ActionFunction {

    /**
     * @return whether the action did its work
     * @throws Exception shown to the user in an error dialog and logged
     */
    boolean perform() throws Exception;
}
