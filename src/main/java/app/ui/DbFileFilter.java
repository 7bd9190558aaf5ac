/*
 * Accepts a file name only when it ends in ".db", so a directory listing passed through this
 * filter shows only database files. The match is case-sensitive, so a name ending in ".DB" is
 * refused.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class DbFileFilter implements FilenameFilter
{
    public final int type;

    public DbFileFilter(int pType)
    {
        type = pType;
    }

    @Override
    public final boolean accept(File dir, String name)
    {
        switch (type)
        {
            case 1:
                return name.endsWith (".db");
            default:
                return name.endsWith (".db");
        }

    }

    public static final DbFileFilter dbFilter = new DbFileFilter (0);
    public static final DbFileFilter dbFilterAlt = new DbFileFilter (1);
}
