/*
 * Implementations cast the argument to SQLiteDatabase, as NextCallTimeWriter does.
 */
package eventstore;

/**
 * Work done against an SQLiteDatabase (passed as Object).
 */
public interface DatabaseFunction {
    Object apply(Object database);
}
