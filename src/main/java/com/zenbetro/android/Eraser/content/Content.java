/*
 * Defines the contract that each erasable item follows: scan() counts what is present, erase()
 * removes it and returns a count, and name(), version() and id() describe the item. The constants
 * below are the values that id() implementations return.
 */
package com.zenbetro.android.Eraser.content;

public interface Content {
    public int scan();
    public String report();
    public int erase();
    public String name();
    public String version();
    public int id();
    
    int EerAceEraseItemIdUndefined = 0;
    int EerAceEraseItemIdReleaseFileLocks = 1;
    int EerAceEraseItemIdUninstallApps = 2;
    int EerAceEraseItemIdCloseApps = 3;
    int EerAceEraseItemIdCalendar = 4;
    int EerAceEraseItemIdPhoneBook = 5;
    int EerAceEraseItemIdMessages = 6;
    int EerAceEraseItemIdIAP = 7;
    int EerAceEraseItemIdFiles = 8;
    int EerAceEraseItemIdWipe = 9;
    int EerAceEraseItemIdReportStatus = 10;
    int EerAceEraseItemIdEvent = 11;
    int EerAceEraseItemIdToDo = 12;

    /**
     * These three values sit apart from the item ids above, which run from 0 to 12.
     */
    final static int EerAceEraseItemIdPreTestContent = 100;
    final static int EerAceEraseItemIdBaseTestContent = 200;
    final static int EerAceEraseItemIdPostTestContent = 300;
    
}
