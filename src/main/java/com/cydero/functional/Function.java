/*
 * A single-method function type; FP.applyCosliceMorphism evaluates it on each map value.
 */
package com.cydero.functional;

public interface Function<T, R> {
    R evaluate(T t);
}
