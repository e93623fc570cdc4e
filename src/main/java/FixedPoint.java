/**
 * Fixed-point values with 12 fraction bits: 4096 is 1.0. Angles are radians, so 6434 is pi / 2
 * and 12868 is pi.
 */
public abstract class FixedPoint
{
    public static int sin(int angle)
    {
        return (int) Math.floor(Math.sin(angle / 4096.0) * 4096.0 + 0.5);
    }


    public static int cos(int angle)
    {
        return (int) Math.floor(Math.cos(angle / 4096.0) * 4096.0 + 0.5);
    }


    /**
     * x from -4096 to 4096 gives 0 to 12868. CLDC's Math has no acos, so this searches for the
     * smallest angle whose cosine is at most x, which cos falls through from 0 to pi; acos(0)
     * gives 6434.
     */
    public static int acos(int x)
    {
        int low = 0;
        int high = 12868;

        while(low < high)
        {
            int mid = (low + high) >> 1;

            if(Math.cos(mid / 4096.0) * 4096.0 > x)
            {
                low = mid + 1;
            }
            else
            {
                high = mid;
            }
        }

        return low;
    }


    /**
     * a / b keeping 12 fraction bits; the shift is done in long, so a may reach 2^31 - 1.
     */
    public static int div(int a, int b)
    {
        return (int) (((long) a << 12) / b);
    }
}
