/*
 * An untyped function from one object to another.
 */
package functions;

/**
 * A function from one value to another.
 */
public interface Transform {

    Object apply(Object x);
}
