/*
 * Stand-in for the HR import library's import log: the row errors by sheet and start row.
 */
package kd.hr.impt.common.dto;

import java.util.concurrent.ConcurrentHashMap;

public class ImportLog {

    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowErrors.computeIfAbsent(sheetName, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(startIndex, k -> new ImportRowErrorLog()).getErrors().add(message);
    }
}
