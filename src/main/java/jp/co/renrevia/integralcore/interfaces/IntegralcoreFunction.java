/*
 * Single-method function from T to R, used as the type of the measure DTO's callback field.
 */
package jp.co.renrevia.integralcore.interfaces;

public interface IntegralcoreFunction<T, R> {
    R apply(T t);
}
