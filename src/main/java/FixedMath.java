/**
 * Integer math helpers: sin and cos multiply their argument by 12868 and shift it right by 11
 * before passing it to FixedPoint, and sqrt returns the square root of |n| after sixteen Newton
 * steps from (n + 1) / 2.
 */
public abstract class FixedMath
{
    public static int sin(int a)
    {
        return FixedPoint.sin((a * 12868) >> 11);
    }


    public static int cos(int a)
    {
        return FixedPoint.cos((a * 12868) >> 11);
    }


    public static int sqrt(int n)
    {
        if((n = Math.abs(n)) == 0)
        {
            return 0;
        }
        else
        {
            int x = (n + 1) >> 1;

            for(int i = 0; i < 16; ++i)
            {
                x = (x + n / x) >> 1;
            }

            if(x < 0)
            {
                throw new ArithmeticException("sqrt Overflow");
            }
            else
            {
                return x;
            }
        }
    }
}
