/*
 * Database kinds, each with its own single-bit value so kinds combine into one mask.
 */
package org.brivaza.narau.db;

public enum DatabaseType
{
    dictonary(0x01),
    kanji(0x02),
    history(0x04);

    private int value;

    private DatabaseType(final int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
