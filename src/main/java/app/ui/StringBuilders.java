package app.ui;

/**
 * Starts a StringBuilder with the given text.
 */
public final class StringBuilders
{
    public static StringBuilder create(String s)
    {
        return new StringBuilder(s);
    }

    public static StringBuilder of(String s)
    {
        return create(s);
    }
}
