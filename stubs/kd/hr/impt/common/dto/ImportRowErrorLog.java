/*
 * Stand-in for the HR import library's errors of one row.
 */
package kd.hr.impt.common.dto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImportRowErrorLog {

    private final List<String> errors = new CopyOnWriteArrayList<>();

    public List<String> getErrors() {
        return errors;
    }
}
