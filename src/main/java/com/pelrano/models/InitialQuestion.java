/*
 * Marks a dynamic question as initial by overriding isInitial to return true.
 */
package com.pelrano.models;

public class InitialQuestion extends DynamicQuestion {

    @Override
    public boolean isInitial() {
        return true;
    }
}
