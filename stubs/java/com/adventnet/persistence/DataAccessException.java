// Stand-in for the persistence framework: a failed read or write (an SQL error, a unique key taken, ...).
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
