package sample;

import java.util.function.Function;

/**
 * Loaded by Main's plugin loader; calls back into Main, which its parent loader holds.
 */
public class Plugin implements Function<String, Integer>
{
    @Override
    public Integer apply(String text)
    {
        return Main.record(text.toUpperCase(), new int[] { 1, 2, 3 });
    }
}
