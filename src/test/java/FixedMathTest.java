import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest
{
    @Test
    public void knownPoints()
    {
        // 1024 is a quarter turn and 2048 a half turn.
        assertEquals(4096, FixedMath.sin(1024), 2);
        assertEquals(-4096, FixedMath.cos(2048), 2);
        assertEquals(10, FixedMath.sqrt(100));
        assertEquals(10, FixedMath.sqrt(-100));
    }
}
