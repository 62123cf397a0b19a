package com.tanla.db;

import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the licence manager SDK's record reader: the records of one RecordStore as
 * strings, or none when the store cannot be read.
 */
public class DBStore {
    private final String name;

    public DBStore(String name) {
        this.name = name;
    }

    public String[] getRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            String[] records = new String[store.getNumRecords()];
            int count = 0;
            for (int id = 1; count < records.length && id < store.getNextRecordID(); id++) {
                try {
                    records[count] = new String(store.getRecord(id));
                    count++;
                } catch (Exception deleted) {
                }
            }
            store.closeRecordStore();
            return records;
        } catch (Exception e) {
            return new String[0];
        }
    }
}
